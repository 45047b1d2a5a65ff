/*
 * Base of the API's resources, holding id and type; ToOne and ToMany are the shapes of
 * relationship members. As a Parcelable it writes only those two strings, id before type, and
 * since a Parcel holds no field names, reading must follow that order.
 */
package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

/**
 * A JSON:API resource identifier; the resources of the API extend it with their attributes.
 */
public class Entity implements Parcelable {
    public String id;
    public String type;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * An entity travels by reference: its id and type.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
    }

    /** A to-one relationship. */
    public static class ToOne {
        public Entity data;
    }

    /** A to-many relationship. */
    public static class ToMany {
        public List<Entity> data;
    }
}
