/*
 * Holds ID verification settings that Gson fills from the JSON keys named in the @SerializedName
 * annotations, and lets Android pass them between components as a Parcelable. writeToParcel and
 * the Parcel constructor must stay in step: both handle enabled, provider, nameMatchMode,
 * minimumAgeRequirement and incodeMinimumPassingOverallScore in that order, so adding or moving a
 * field means changing both. The getters and setters give plain access to the same fields, and
 * toString prints each one on its own line for logging.
 */
package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class IdVerificationConfiguration implements Parcelable
{
    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("provider")
    private IdVerificationProvider provider;

    @SerializedName("name_match_mode")
    private String nameMatchMode;

    /**
     * Boxed rather than int, so a key absent from the JSON stays null instead of becoming 0;
     * incodeMinimumPassingOverallScore below is boxed for the same reason.
     */
    @SerializedName("minimum_age_requirement")
    private Integer minimumAgeRequirement;

    @SerializedName("incode_minimum_passing_overall_score")
    private Float incodeMinimumPassingOverallScore;


    public IdVerificationConfiguration() {
    }

    IdVerificationConfiguration(Parcel in) {
        // Decodes the 1 or 0 written for enabled; any other int also reads as false.
        enabled = (in.readInt() == 1);
        int tmpProvider = in.readInt();
        // -1 stands for a null provider, and any other int is used as an ordinal index into
        // values(), so the writer and reader must agree on the order of the IdVerificationProvider
        // constants; a value outside 0..1 throws ArrayIndexOutOfBoundsException.
        provider = tmpProvider != -1 ? IdVerificationProvider.values()[tmpProvider] : null;
        nameMatchMode = in.readString();

        // readValue reads the type tag that writeValue stored, so a null written for an unset
        // value comes back as null rather than 0; the cast throws if the tag names a type other
        // than Integer.
        minimumAgeRequirement = (Integer) in.readValue(getClass().getClassLoader());
        incodeMinimumPassingOverallScore = (Float) in.readValue(getClass().getClassLoader());

    }

    /**
     * Android calls createFromParcel to rebuild an instance from a Parcel, and newArray to
     * allocate a typed array when it unparcels several of them.
     */
    public static final Parcelable.Creator<IdVerificationConfiguration> CREATOR = new Parcelable.Creator<IdVerificationConfiguration>() {
        public IdVerificationConfiguration createFromParcel(Parcel in) {
            return new IdVerificationConfiguration(in);
        }

        @Override
        public IdVerificationConfiguration[] newArray(int size) {
            return new IdVerificationConfiguration[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return Returns enabled
     */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return Returns provider
     */
    public IdVerificationProvider getProvider() {
        return provider;
    }

    public void setProvider(IdVerificationProvider provider) {
        this.provider = provider;
    }

    /**
     * @return Returns nameMatchMode
     */
    public String getNameMatchMode() {
        return nameMatchMode;
    }

    public void setNameMatchMode(String nameMatchMode) {
        this.nameMatchMode = nameMatchMode;
    }

    /**
     * @return Returns minimumAgeRequirement
     */
    public Integer getMinimumAgeRequirement() {
        return minimumAgeRequirement;
    }

    public void setMinimumAgeRequirement(Integer minimum_age_requirement) {
        this.minimumAgeRequirement = minimum_age_requirement;
    }

    /**
     * @return Returns incodeMinimumPassingOverallScore
     */
    public Float getIncodeMinimumPassingOverallScore() {
        return incodeMinimumPassingOverallScore;
    }

    public void setIncodeMinimumPassingOverallScore(Float incodeMinimumPassingOverallScore) {
        this.incodeMinimumPassingOverallScore = incodeMinimumPassingOverallScore;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("IdVerificationConfiguration: {\n");

        sb.append("  enabled=\"").append(enabled).append("\",\n");
        sb.append("  provider=\"").append(provider).append("\",\n");
        sb.append("  nameMatchMode=\"").append(nameMatchMode).append("\",\n");
        sb.append("  minimumAgeRequirement=\"").append(minimumAgeRequirement).append("\",\n");
        sb.append("  incodeMinimumPassingOverallScore=\"").append(incodeMinimumPassingOverallScore).append("\"\n");

        sb.append("}");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(enabled ? 1 : 0);
        // Writes the ordinal, or -1 for null, to match the decoding in the Parcel constructor;
        // INCODE, for example, is written as 1 and SIMPLEIDCAPTURE as 0.
        parcel.writeInt((provider != null) ? provider.ordinal() : -1);
        parcel.writeString(nameMatchMode);
        parcel.writeValue(minimumAgeRequirement);
        parcel.writeValue(incodeMinimumPassingOverallScore);

    }
}
