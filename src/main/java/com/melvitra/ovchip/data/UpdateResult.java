package com.melvitra.ovchip.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvitra.ovchip.database.User;

/**
 * The outcome of updating one account, sent with the update-complete broadcast. Only the user's
 * name travels in a parcel, never the password.
 */
public class UpdateResult implements Parcelable {
    private User user;
    private int resultCode;
    private String message;

    public UpdateResult() {
    }

    private UpdateResult(Parcel in) {
        user = new User();
        user.setUsername(in.readString());
        resultCode = in.readInt();
        message = in.readString();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user.getUsername());
        dest.writeInt(resultCode);
        dest.writeString(message);
    }

    public static final Parcelable.Creator<UpdateResult> CREATOR = new Parcelable.Creator<UpdateResult>() {
        @Override
        public UpdateResult createFromParcel(Parcel in) {
            return new UpdateResult(in);
        }

        @Override
        public UpdateResult[] newArray(int size) {
            return new UpdateResult[size];
        }
    };
}
