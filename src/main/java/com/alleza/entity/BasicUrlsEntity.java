/*
 * Groups four endpoint and config objects so they travel together through an Android Parcel. Each
 * child is itself Parcelable. writeToParcel nests them in a fixed order, and the Parcel
 * constructor reads them back in that same order, so the two methods must stay in step.
 */
package com.alleza.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class BasicUrlsEntity implements Parcelable {

    private AppConfigEntity appConfig;
    private GingerEndpointsEntity gingerEndpoints;
    private StaticGingerEndpointsEntity staticGingerEndpoints;
    private LoggerEndpointsEntity loggerEndpoints;

    /**
     * Reads in the exact order writeToParcel writes: app config, ginger, static ginger, logger.
     * Swapping two lines would hand one child's bytes to another child's creator.
     */
    protected BasicUrlsEntity(Parcel in) {
        // readParcelable needs a class loader to resolve each child's CREATOR from the class name
        // that writeParcelable stored; a null child comes back as null.
        appConfig = in.readParcelable(AppConfigEntity.class.getClassLoader());
        gingerEndpoints = in.readParcelable(GingerEndpointsEntity.class.getClassLoader());
        staticGingerEndpoints = in.readParcelable(StaticGingerEndpointsEntity.class.getClassLoader());
        loggerEndpoints = in.readParcelable(LoggerEndpointsEntity.class.getClassLoader());
    }

    public BasicUrlsEntity() {
    }

    /**
     * A new field must be appended here and at the same position in the Parcel constructor, or
     * every later child is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(appConfig, flags);
        dest.writeParcelable(gingerEndpoints, flags);
        dest.writeParcelable(staticGingerEndpoints, flags);
        dest.writeParcelable(loggerEndpoints, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AppConfigEntity getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(AppConfigEntity appConfig) {
        this.appConfig = appConfig;
    }

    public GingerEndpointsEntity getGingerEndpoints() {
        return gingerEndpoints;
    }

    public void setGingerEndpoints(GingerEndpointsEntity gingerEndpoints) {
        this.gingerEndpoints = gingerEndpoints;
    }

    public LoggerEndpointsEntity getLoggerEndpoints() {
        return loggerEndpoints;
    }

    public StaticGingerEndpointsEntity getStaticGingerEndpoints() {
        return staticGingerEndpoints;
    }

    public void setStaticGingerEndpoints(StaticGingerEndpointsEntity staticGingerEndpoints) {
        this.staticGingerEndpoints = staticGingerEndpoints;
    }

    public void setLoggerEndpoints(LoggerEndpointsEntity loggerEndpoints) {
        this.loggerEndpoints = loggerEndpoints;
    }

    public static final Parcelable.Creator<BasicUrlsEntity> CREATOR = new Parcelable.Creator<BasicUrlsEntity>() {
        @Override
        public BasicUrlsEntity createFromParcel(Parcel in) {
            return new BasicUrlsEntity(in);
        }

        @Override
        public BasicUrlsEntity[] newArray(int size) {
            return new BasicUrlsEntity[size];
        }
    };
}
