/*
 * Parses a survey body into a card and its questions, each question keeping only its id, text and
 * type.
 */
package com.tornelia.icedroidplus.core.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The hotel's comment card (guest survey): a title and its questions.
 */
public class CommentCard {

    public String title;
    public String subtitle;
    /**
     * Starts empty and is filled only by parseJson, in body order.
     */
    public List<CommentCardQuestion> questions = new ArrayList<>();

    // ICS keys: Title, Subtitle, Questions [{QuestionId, Question, Type}]; null when the body is no card
    public static CommentCard parseJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            CommentCard card = new CommentCard();
            card.title = object.optString("Title");
            card.subtitle = object.optString("Subtitle");
            // Questions is required: without it, or with an entry that is not an object, the whole
            // parse gives null. A missing Title or Subtitle only gives empty text.
            JSONArray items = object.getJSONArray("Questions");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                CommentCardQuestion question = new CommentCardQuestion();
                question.id = item.optString("QuestionId");
                question.question = item.optString("Question");
                question.type = item.optString("Type");
                card.questions.add(question);
            }
            return card;
        } catch (Exception e) {
            return null;
        }
    }
}
