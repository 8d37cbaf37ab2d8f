package com.selteto.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An extra agreement shown next to the user agreement and privacy policy, e.g. in
 * AgreementConfirmFragment, where its name is the link text. Parcelable so that it can travel in
 * fragment arguments and results.
 */
public class Agreement implements Parcelable {

    private final String name;

    public Agreement(String name) {
        this.name = name;
    }

    protected Agreement(Parcel in) {
        name = in.readString();
    }

    /**
     * The title shown to the user; may be null or blank, in which case the agreement is not shown.
     */
    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Agreement> CREATOR = new Creator<Agreement>() {
        @Override
        public Agreement createFromParcel(Parcel in) {
            return new Agreement(in);
        }

        @Override
        public Agreement[] newArray(int size) {
            return new Agreement[size];
        }
    };
}
