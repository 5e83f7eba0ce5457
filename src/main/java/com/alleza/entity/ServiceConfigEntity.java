/*
 * Holds three nested groups of integer settings plus a logger URL string, all transportable
 * through an Android Parcel. Each nested bean parcels its own ints in declaration order. The outer
 * writeToParcel writes loggerUrl first and then the three beans in a fixed order that the Parcel
 * constructor mirrors. Adding a field means adding it at the same spot in both the write method
 * and the read constructor of the same class.
 */
package com.alleza.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceConfigEntity implements Parcelable {

    /**
     * Any of the three beans may be null; writeParcelable records the null and readParcelable
     * returns null for it.
     */
    private GingerDynamicRouteBean ginger_dynamic_route;
    private GingerAppSdkBean ginger_app_sdk;
    private GingerSdkBean ginger_sdk;

    public GingerDynamicRouteBean getGinger_dynamic_route() {
        return ginger_dynamic_route;
    }

    public void setGinger_dynamic_route(GingerDynamicRouteBean ginger_dynamic_route) {
        this.ginger_dynamic_route = ginger_dynamic_route;
    }

    public GingerAppSdkBean getGinger_app_sdk() {
        return ginger_app_sdk;
    }

    public void setGinger_app_sdk(GingerAppSdkBean ginger_app_sdk) {
        this.ginger_app_sdk = ginger_app_sdk;
    }

    public GingerSdkBean getGinger_sdk() {
        return ginger_sdk;
    }

    public void setGinger_sdk(GingerSdkBean ginger_sdk) {
        this.ginger_sdk = ginger_sdk;
    }

    /**
     * Two ints parcelled as log_level then force_renew; both are 0 when built with the no-arg
     * constructor.
     */
    public static class GingerDynamicRouteBean implements Parcelable {

        private int log_level;
        private int force_renew;

        public GingerDynamicRouteBean() {
        }

        public int getLog_level() {
            return log_level;
        }

        public void setLog_level(int log_level) {
            this.log_level = log_level;
        }

        public int getForce_renew() {
            return force_renew;
        }

        public void setForce_renew(int force_renew) {
            this.force_renew = force_renew;
        }


        /**
         * readParcelable in the outer constructor finds this CREATOR through the class loader it
         * is given.
         */
        public static final Creator<GingerDynamicRouteBean> CREATOR = new Creator<GingerDynamicRouteBean>() {
            @Override
            public GingerDynamicRouteBean createFromParcel(Parcel in) {
                return new GingerDynamicRouteBean(in);
            }

            @Override
            public GingerDynamicRouteBean[] newArray(int size) {
                return new GingerDynamicRouteBean[size];
            }
        };

        /**
         * Reads ints in the order writeToParcel wrote them. Reading force_renew first would swap
         * the values: a written log_level 3 and force_renew 1 would come back as 1 and 3.
         */
        protected GingerDynamicRouteBean(Parcel in) {
            log_level = in.readInt();
            force_renew = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(log_level);
            parcel.writeInt(force_renew);
        }
    }

    /**
     * A single int setting, parcelled on its own.
     */
    public static class GingerAppSdkBean implements Parcelable {

        private int log_level;

        public GingerAppSdkBean() {
        }

        public int getLog_level() {
            return log_level;
        }

        public void setLog_level(int log_level) {
            this.log_level = log_level;
        }


        public static final Creator<GingerAppSdkBean> CREATOR = new Creator<GingerAppSdkBean>() {
            @Override
            public GingerAppSdkBean createFromParcel(Parcel in) {
                return new GingerAppSdkBean(in);
            }

            @Override
            public GingerAppSdkBean[] newArray(int size) {
                return new GingerAppSdkBean[size];
            }
        };

        protected GingerAppSdkBean(Parcel in) {
            log_level = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(log_level);
        }
    }

    /**
     * Two ints parcelled as is_auto_upload_crash_log then log_level; both default to 0.
     */
    public static class GingerSdkBean implements Parcelable {

        private int is_auto_upload_crash_log;
        private int log_level;

        public GingerSdkBean() {
        }

        public int getIs_auto_upload_crash_log() {
            return is_auto_upload_crash_log;
        }

        public void setIs_auto_upload_crash_log(int is_auto_upload_crash_log) {
            this.is_auto_upload_crash_log = is_auto_upload_crash_log;
        }

        public int getLog_level() {
            return log_level;
        }

        public void setLog_level(int log_level) {
            this.log_level = log_level;
        }


        public static final Creator<GingerSdkBean> CREATOR = new Creator<GingerSdkBean>() {
            @Override
            public GingerSdkBean createFromParcel(Parcel in) {
                return new GingerSdkBean(in);
            }

            @Override
            public GingerSdkBean[] newArray(int size) {
                return new GingerSdkBean[size];
            }
        };

        /**
         * Same order as writeToParcel below. The ints carry no type tag, so a mismatch goes
         * undetected and just misassigns the values.
         */
        protected GingerSdkBean(Parcel in) {
            is_auto_upload_crash_log = in.readInt();
            log_level = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(is_auto_upload_crash_log);
            parcel.writeInt(log_level);
        }
    }

    /**
     * Starts as an empty string for objects built with the no-arg constructor; a null set through
     * the setter is written and read back as null.
     */
    private String loggerUrl = "";

    public String getLoggerUrl() {
        return loggerUrl;
    }

    public void setLoggerUrl(String loggerUrl) {
        this.loggerUrl = loggerUrl;
    }

    public ServiceConfigEntity() {
    }

    /**
     * Reads loggerUrl first, then the three beans, matching writeToParcel. Each readParcelable
     * uses that bean's class loader to resolve the CREATOR named in the parcel.
     */
    protected ServiceConfigEntity(Parcel in) {
        this.loggerUrl = in.readString();
        ginger_dynamic_route = in.readParcelable(GingerDynamicRouteBean.class.getClassLoader());
        ginger_app_sdk = in.readParcelable(GingerAppSdkBean.class.getClassLoader());
        ginger_sdk = in.readParcelable(GingerSdkBean.class.getClassLoader());
    }

    public static final Parcelable.Creator<ServiceConfigEntity> CREATOR = new Parcelable.Creator<ServiceConfigEntity>() {
        @Override
        public ServiceConfigEntity createFromParcel(Parcel source) {
            return new ServiceConfigEntity(source);
        }

        @Override
        public ServiceConfigEntity[] newArray(int size) {
            return new ServiceConfigEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel holds the loggerUrl string, then each bean as its class name followed by its
     * ints. Changing this order without changing the constructor above would make it misread the
     * data.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(loggerUrl);
        parcel.writeParcelable(ginger_dynamic_route, flags);
        parcel.writeParcelable(ginger_app_sdk, flags);
        parcel.writeParcelable(ginger_sdk, flags);
    }
}
