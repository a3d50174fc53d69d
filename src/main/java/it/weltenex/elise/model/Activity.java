package it.weltenex.elise.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * One alternative detected activity (three-letter code) with its confidence, kept in
 * PersonalActivity's list.
 */
public class Activity implements Parcelable {

    @Expose
    private String activity;
    @Expose
    private int confidence;

    public Activity(String activity, int confidence) {
        this.activity = activity;
        this.confidence = confidence;
    }

    /**
     * Reads in the same order writeToParcel writes: name, then confidence.
     */
    public Activity(Parcel in) {
        this.activity = in.readString();
        this.confidence = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(activity);
        dest.writeInt(confidence);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Typed, because PersonalActivity reads the list back with readTypedList.
     */
    public static final Creator<Activity> CREATOR = new Creator<Activity>() {
        public Activity createFromParcel(Parcel in) {
            return new Activity(in);
        }

        public Activity[] newArray(int size) {
            return new Activity[size];
        }
    };

    public String getActivity() {
        return activity;
    }
}
