/*
 * Holds four lists of strings and moves them through an Android Parcel. writeToParcel writes the
 * lists one after another, and the Parcel constructor reads them in the same order. Getters and
 * setters hand the list objects in and out directly.
 */
package com.alleza.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GingerEndpointsEntity implements Parcelable {
    private ArrayList<String> ws;
    private ArrayList<String> wss;
    private ArrayList<String> http;
    private ArrayList<String> https;

    public GingerEndpointsEntity() {
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller's edits change this object.
     */
    public ArrayList<String> getWs() {
        return ws;
    }

    public void setWs(ArrayList<String> ws) {
        this.ws = ws;
    }

    public ArrayList<String> getWss() {
        return wss;
    }

    public void setWss(ArrayList<String> wss) {
        this.wss = wss;
    }

    public ArrayList<String> getHttp() {
        return http;
    }

    public void setHttp(ArrayList<String> http) {
        this.http = http;
    }

    public ArrayList<String> getHttps() {
        return https;
    }

    public void setHttps(ArrayList<String> https) {
        this.https = https;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeStringList stores a length followed by each string. A null list is recorded so that
     * createStringArrayList returns null, while an empty list comes back empty.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.ws);
        dest.writeStringList(this.wss);
        dest.writeStringList(this.http);
        dest.writeStringList(this.https);
    }

    /**
     * Order must match writeToParcel: ws, wss, http, https.
     */
    protected GingerEndpointsEntity(Parcel in) {
        this.ws = in.createStringArrayList();
        this.wss = in.createStringArrayList();
        this.http = in.createStringArrayList();
        this.https = in.createStringArrayList();
    }

    public static final Parcelable.Creator<GingerEndpointsEntity> CREATOR = new Parcelable.Creator<GingerEndpointsEntity>() {
        @Override
        public GingerEndpointsEntity createFromParcel(Parcel source) {
            return new GingerEndpointsEntity(source);
        }

        @Override
        public GingerEndpointsEntity[] newArray(int size) {
            return new GingerEndpointsEntity[size];
        }
    };

    /**
     * Uses ArrayList.toString for each list; a null list prints as null.
     */
    @Override
    public String toString() {
        return "GingerEndpointsEntity{" +
                "ws=" + ws +
                ", wss=" + wss +
                ", http=" + http +
                ", https=" + https +
                '}';
    }
}
