/*
 * Carries one string value between Android components as a Parcelable, written to the parcel and
 * read back as a single string.
 */
package com.alleza.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class AppConfigEntity implements Parcelable {
    /**
     * Assigned only by the Parcel constructor in this class, so it is null on objects built with
     * the no-arg constructor and carried through a parcel as null.
     */
    private String baseic;

    public AppConfigEntity() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.baseic);
    }

    protected AppConfigEntity(Parcel in) {
        this.baseic = in.readString();
    }

    public static final Parcelable.Creator<AppConfigEntity> CREATOR = new Parcelable.Creator<AppConfigEntity>() {
        @Override
        public AppConfigEntity createFromParcel(Parcel source) {
            return new AppConfigEntity(source);
        }

        @Override
        public AppConfigEntity[] newArray(int size) {
            return new AppConfigEntity[size];
        }
    };

    @Override
    public String toString() {
        return "AppConfigEntity{" +
                "baseic='" + baseic + '\'' +
                '}';
    }
}
