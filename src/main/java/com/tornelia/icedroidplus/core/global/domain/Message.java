/*
 * A guest message parsed from a JSON array by parseJsonList. Two derived fields are computed from
 * the raw strings: parseDateTime fills sendDateTime and parseContent fills parsedContent. The
 * Parcelable form writes only the four raw strings, and reading rebuilds both derived fields, so a
 * message that crosses a Bundle comes back complete.
 */
package com.tornelia.icedroidplus.core.global.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message to the guest from the property server (keys MessageId, MessageSubject, MessageContent,
 * SendDate in "M/d/yyyy h:mm:ss a", hotel time). The content is HTML.
 */
public class Message implements Parcelable {

    public String messageId;
    public String messageSubject;
    public String messageContent;
    public String sendDate;
    /**
     * Derived from sendDate and not parcelled; null when sendDate does not match the format.
     */
    public DateTime sendDateTime;
    /**
     * Rendered from messageContent; rebuilt, not parcelled.
     */
    public CharSequence parsedContent;

    public Message() {
    }

    protected Message(Parcel in) {
        messageId = in.readString();
        messageSubject = in.readString();
        messageContent = in.readString();
        sendDate = in.readString();
        // Must follow the reads above, since both parses work on the restored strings.
        parseDateTime();
        parseContent();
    }

    /**
     * Throws JSONException when the text is not an array or an element is not an object; missing
     * keys become empty strings.
     */
    public static List<Message> parseJsonList(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<Message> messages = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            Message message = new Message();
            message.messageId = item.optString("MessageId");
            message.messageSubject = item.optString("MessageSubject");
            message.messageContent = item.optString("MessageContent");
            message.sendDate = item.optString("SendDate");
            message.parseDateTime();
            message.parseContent();
            messages.add(message);
        }
        return messages;
    }

    public void parseContent() {
        parsedContent = IceHtmlRenderer.fromHtml(messageContent);
    }

    /** Leaves sendDateTime null when the date can't be read. */
    public void parseDateTime() {
        try {
            // The pattern allows one-digit month, day and hour, with an AM/PM marker.
            sendDateTime = IceCalendarManager.getDateTimeFormatICS("M/d/yyyy h:mm:ss a").parseDateTime(sendDate);
        } catch (RuntimeException e) {
            sendDateTime = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeString(messageId);
        dest.writeString(messageSubject);
        dest.writeString(messageContent);
        dest.writeString(sendDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
