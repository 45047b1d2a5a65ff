/*
 * Holds the server's answer to an Incode verification, a single id_valid flag that Gson reads from
 * JSON, and can cross Android component boundaries as a Parcelable. The flag travels through the
 * parcel as an int, 1 for true and 0 for false, so writeToParcel and the Parcel constructor must
 * keep that same encoding.
 */
package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class IncodeVerificationResponse implements Parcelable
{

    @SerializedName("id_valid")
    private boolean idValid;

    public IncodeVerificationResponse() {

    }

    IncodeVerificationResponse(Parcel in) {
        // Only 1 decodes as true and every other int as false; because idValid is a primitive, a
        // reply with no id_valid key also leaves it false.
        idValid = (in.readInt() == 1);

    }

    public static final Parcelable.Creator<IncodeVerificationResponse> CREATOR = new Parcelable.Creator<IncodeVerificationResponse>() {
        public IncodeVerificationResponse createFromParcel(Parcel in) {
            return new IncodeVerificationResponse(in);
        }

        @Override
        public IncodeVerificationResponse[] newArray(int size) {
            return new IncodeVerificationResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return Returns idValid
     */
    public boolean getIdValid() {
        return idValid;
    }

    public void setIdValid(boolean idValid) {
        this.idValid = idValid;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("IncodeVerificationResponse: {\n");

        sb.append("  idValid=\"").append(idValid).append("\"\n");

        sb.append("}");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(idValid ? 1 : 0);

    }
}
