/*
 * Reads the post card pictures from an ICS body into a list of objects holding thumbnail and full
 * image URLs.
 */
package com.tornelia.icedroidplus.core.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A post card picture the guest can send, as a thumbnail and a full image.
 */
public class PostCard {

    public String smallImageUrl;
    public String largeImageUrl;

    // ICS keys: SmallImageUrl, LargeImageUrl (array or {"Items": [...]}); a bad body gives an empty list
    public static List<PostCard> parseJsonList(String json) {
        List<PostCard> cards = new ArrayList<>();
        try {
            JSONArray array = GenericMenu.parseArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                PostCard card = new PostCard();
                card.smallImageUrl = item.optString("SmallImageUrl");
                card.largeImageUrl = item.optString("LargeImageUrl");
                cards.add(card);
            }
        } catch (Exception e) {
            // Cards already read are dropped, so a failure gives an empty list, never a partial
            // one; the returned list may be changed.
            cards.clear();
        }
        return cards;
    }
}
