/*
 * Holds four string lists with the same layout as GingerEndpointsEntity and carries them through
 * an Android Parcel, writing and reading them in the same fixed order.
 */
package com.alleza.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StaticGingerEndpointsEntity implements Parcelable {

    private ArrayList<String> ws;
    private ArrayList<String> wss;
    private ArrayList<String> http;
    private ArrayList<String> https;

    public StaticGingerEndpointsEntity() {
    }

    /**
     * Must read ws, wss, http, https in the order writeToParcel writes them; a null list comes
     * back as null, an empty one as empty.
     */
    protected StaticGingerEndpointsEntity(Parcel in) {
        ws = in.createStringArrayList();
        wss = in.createStringArrayList();
        http = in.createStringArrayList();
        https = in.createStringArrayList();
    }

    public static final Creator<StaticGingerEndpointsEntity> CREATOR = new Creator<StaticGingerEndpointsEntity>() {
        @Override
        public StaticGingerEndpointsEntity createFromParcel(Parcel in) {
            return new StaticGingerEndpointsEntity(in);
        }

        @Override
        public StaticGingerEndpointsEntity[] newArray(int size) {
            return new StaticGingerEndpointsEntity[size];
        }
    };

    /**
     * Hands out the stored list itself, so a caller that modifies it changes this object's state
     * and anything parcelled later.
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
     * Each writeStringList writes a count and then the strings, so a list of two entries takes one
     * int plus two strings in the parcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStringList(ws);
        parcel.writeStringList(wss);
        parcel.writeStringList(http);
        parcel.writeStringList(https);
    }
}
