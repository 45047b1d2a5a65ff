/*
 * Carries the interview ID that is posted to a reservation's Incode verification endpoint,
 * serialized by Gson under the key interview_id, and can be passed between Android components as a
 * Parcelable. writeToParcel writes that one string and the Parcel constructor reads it back, so
 * any new field has to be added to both methods in the same position.
 */
package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class IncodeVerificationRequest implements Parcelable
{

    @SerializedName("interview_id")
    private String interviewId;

    public IncodeVerificationRequest() {

    }

    IncodeVerificationRequest(Parcel in) {
        // writeString and readString both accept null, so an unset interviewId survives the round
        // trip as null instead of turning into an empty string.
        interviewId = in.readString();

    }

    public static final Parcelable.Creator<IncodeVerificationRequest> CREATOR = new Parcelable.Creator<IncodeVerificationRequest>() {
        public IncodeVerificationRequest createFromParcel(Parcel in) {
            return new IncodeVerificationRequest(in);
        }

        @Override
        public IncodeVerificationRequest[] newArray(int size) {
            return new IncodeVerificationRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return Returns interviewId
     */
    public String getInterviewId() {
        return interviewId;
    }

    public void setInterviewId(String interviewId) {
        this.interviewId = interviewId;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("IncodeVerificationRequest: {\n");

        sb.append("  interviewId=\"").append(interviewId).append("\"\n");

        sb.append("}");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(interviewId);

    }
}
