package com.tornelia.icedroidplus.core.global.utility;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A deep link walked level by level through the menus: each screen consumes the entry at its level
 * (e.g. "menu", then a menu id, then an item id) and hands incIndex() on to the screen it opens.
 * The entries are the link's path segments, after the host for app links (icedroidplus://menu/13
 * gives "menu", "13"). An entry is consumed once.
 */
public class DeepLinkStack implements Parcelable {

    private final Uri link;
    private final int index;
    private boolean consumed;

    public DeepLinkStack(Uri link) {
        this(link, 0);
    }

    private DeepLinkStack(Uri link, int index) {
        this.link = link;
        this.index = index;
    }

    public Uri getLink() {
        return link;
    }

    private List<String> entries() {
        List<String> entries = new ArrayList<>();
        String scheme = link.getScheme();
        boolean web = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        if (!web && !Utility.isStringNullOrEmpty(link.getHost())) {
            entries.add(link.getHost());
        }
        entries.addAll(link.getPathSegments());
        return entries;
    }

    public boolean isCurrentEntryConsumed() {
        return consumed || index >= entries().size();
    }

    /** The entry at this level (null when the link has none), marked consumed. */
    public String consume() {
        consumed = true;
        List<String> entries = entries();
        return index < entries.size() ? entries.get(index) : null;
    }

    /** The stack for the next level, or null when the link ends here. */
    public DeepLinkStack incIndex() {
        return index + 1 < entries().size() ? new DeepLinkStack(link, index + 1) : null;
    }

    /** Arguments for the screen this stack goes to (key "deep-link-stack"). */
    public Bundle serialize() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("deep-link-stack", this);
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(link, flags);
        dest.writeInt(index);
        dest.writeInt(consumed ? 1 : 0);
    }

    public static final Creator<DeepLinkStack> CREATOR = new Creator<DeepLinkStack>() {
        @Override
        public DeepLinkStack createFromParcel(Parcel in) {
            DeepLinkStack stack = new DeepLinkStack(in.readParcelable(Uri.class.getClassLoader()), in.readInt());
            stack.consumed = in.readInt() == 1;
            return stack;
        }

        @Override
        public DeepLinkStack[] newArray(int size) {
            return new DeepLinkStack[size];
        }
    };
}
