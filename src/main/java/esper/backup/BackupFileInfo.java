/*
 * Carries one backup file's name, size and creation time across Binder. The Parcel constructor
 * must read the fields in exactly the order writeToParcel writes them (string, long, long).
 * Otherwise every later value shifts.
 */
package esper.backup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One backup file of a package, as the backup service lists it.
 */
public class BackupFileInfo implements Parcelable {

    public String fileName;
    public long size;
    public long createdAt;

    protected BackupFileInfo(Parcel in) {
        fileName = in.readString();
        size = in.readLong();
        createdAt = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeLong(size);
        dest.writeLong(createdAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable entry point, which IBackupManager's Proxy passes to createTypedArrayList to
     * rebuild each element.
     */
    public static final Creator<BackupFileInfo> CREATOR = new Creator<BackupFileInfo>() {
        @Override
        public BackupFileInfo createFromParcel(Parcel in) {
            return new BackupFileInfo(in);
        }

        @Override
        public BackupFileInfo[] newArray(int size) {
            return new BackupFileInfo[size];
        }
    };
}
