package com.transsion.palmsdk.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.transsion.palmsdk.PalmAuthParam;

/**
 * Stand-in for the palm SDK's auth request: it travels in the intent as the extra "auth_request",
 * and the result or error set on it goes back to the calling app through its ResultReceiver
 * (code 0 with the result, or 1 with "error_code" and "error_message").
 */
public class PalmAuthRequest implements Parcelable {
    public static final String EXTRA = "auth_request";

    private final String authRequestId;
    private final PalmAuthParam authParam;
    private final ResultReceiver receiver;

    public PalmAuthRequest(String authRequestId, PalmAuthParam authParam, ResultReceiver receiver) {
        this.authRequestId = authRequestId;
        this.authParam = authParam;
        this.receiver = receiver;
    }

    public String getAuthRequestId() {
        return authRequestId;
    }

    public PalmAuthParam getAuthParam() {
        return authParam;
    }

    public void setResult(Bundle result) {
        receiver.send(0, result);
    }

    public void setException(int code, String message) {
        Bundle error = new Bundle();
        error.putInt("error_code", code);
        error.putString("error_message", message);
        receiver.send(1, error);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(authRequestId);
        out.writeParcelable(authParam, flags);
        out.writeParcelable(receiver, flags);
    }

    public static final Creator<PalmAuthRequest> CREATOR = new Creator<PalmAuthRequest>() {
        @Override
        public PalmAuthRequest createFromParcel(Parcel in) {
            return new PalmAuthRequest(in.readString(),
                    in.readParcelable(PalmAuthParam.class.getClassLoader()),
                    in.readParcelable(ResultReceiver.class.getClassLoader()));
        }

        @Override
        public PalmAuthRequest[] newArray(int size) {
            return new PalmAuthRequest[size];
        }
    };
}
