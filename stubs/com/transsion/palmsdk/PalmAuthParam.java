package com.transsion.palmsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the palm SDK's auth parameters that a calling app sends with its request.
 */
public class PalmAuthParam implements Parcelable {
    private final String appid;
    private final String pkgName;
    private final String state;
    private final String scope;
    private final boolean reqToken;

    public PalmAuthParam(String appid, String pkgName, String state, String scope, boolean reqToken) {
        this.appid = appid;
        this.pkgName = pkgName;
        this.state = state;
        this.scope = scope;
        this.reqToken = reqToken;
    }

    public String getAppid() {
        return appid;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getState() {
        return state;
    }

    public boolean isReqToken() {
        return reqToken;
    }

    /**
     * The OAuth query parameters of the request.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("client_id", appid);
        map.put("state", state);
        map.put("scope", scope);
        map.put("package_name", pkgName);
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(appid);
        out.writeString(pkgName);
        out.writeString(state);
        out.writeString(scope);
        out.writeInt(reqToken ? 1 : 0);
    }

    public static final Creator<PalmAuthParam> CREATOR = new Creator<PalmAuthParam>() {
        @Override
        public PalmAuthParam createFromParcel(Parcel in) {
            return new PalmAuthParam(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt() == 1);
        }

        @Override
        public PalmAuthParam[] newArray(int size) {
            return new PalmAuthParam[size];
        }
    };
}
