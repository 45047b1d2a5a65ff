/*
 * Splits a deep link into per-level entries and tracks whether one level's entry has been
 * consumed. A screen gets the stack from its arguments (serialize), takes its entry with consume()
 * and passes incIndex() on. Every level's stack keeps the same Uri and rebuilds the entries from
 * it. It travels between screens as a Parcelable holding the link, the level and the consumed
 * flag.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A deep link walked one level per screen: icedroidplus://menu/12/411/9001 holds the entries
 * "menu", "12", "411", "9001" (for http(s) links only the path's). Each screen consumes its
 * entry and hands incIndex() (the next level) on to the screen it opens.
 */
public class DeepLinkStack implements Parcelable {

    private final Uri link;
    private final List<String> entries;
    private final int index;
    /**
     * Starts true when the level lies past the entries, so a null or pathless link reads as
     * consumed at once.
     */
    private boolean consumed;

    public DeepLinkStack(Uri link) {
        this(link, 0);
    }

    private DeepLinkStack(Uri link, int index) {
        this.link = link;
        this.index = index;
        entries = new ArrayList<>();
        if (link != null) {
            String scheme = link.getScheme();
            if (link.getHost() != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                entries.add(link.getHost());
            }
            entries.addAll(link.getPathSegments());
        }
        consumed = index >= entries.size();
    }

    protected DeepLinkStack(Parcel in) {
        this(in.readParcelable(Uri.class.getClassLoader()), in.readInt());
        // Overrides the flag the constructor derived, so a stack consumed before parceling stays
        // consumed.
        consumed = in.readInt() != 0;
    }

    public Uri getLink() {
        return link;
    }

    public boolean isCurrentEntryConsumed() {
        return consumed;
    }

    /** This level's entry (null past the end); from now on it counts as consumed. */
    public String consume() {
        consumed = true;
        return index < entries.size() ? entries.get(index) : null;
    }

    /** The stack of the next level, or null when the link has none. */
    public DeepLinkStack incIndex() {
        // With entries "menu", "12": level 0 yields a level-1 stack, and level 1 yields null.
        return index + 1 < entries.size() ? new DeepLinkStack(link, index + 1) : null;
    }

    /** Arguments for the next screen, with this stack under "deep-link-stack". */
    public Bundle serialize() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("deep-link-stack", this);
        return bundle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(link, flags);
        dest.writeInt(index);
        dest.writeInt(consumed ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeepLinkStack> CREATOR = new Creator<DeepLinkStack>() {
        @Override
        public DeepLinkStack createFromParcel(Parcel in) {
            return new DeepLinkStack(in);
        }

        @Override
        public DeepLinkStack[] newArray(int size) {
            return new DeepLinkStack[size];
        }
    };
}
