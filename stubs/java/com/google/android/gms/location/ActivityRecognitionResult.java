// Stand-in for Google Play services' ActivityRecognitionResult (the real library cannot be had here): what this app calls, plus the constructor and EXTRA_ACTIVITY_RESULT, with which the tests send a result.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities detected at one moment. It travels as a Parcelable Intent extra under
 * EXTRA_ACTIVITY_RESULT.
 */
public class ActivityRecognitionResult implements Parcelable {
    public static final String EXTRA_ACTIVITY_RESULT =
            "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;

    /**
     * probable must hold at least one activity; the times are not kept.
     */
    public ActivityRecognitionResult(List<DetectedActivity> probable, long time, long elapsedRealtimeMillis) {
        this.probableActivities = probable;
    }

    public static boolean hasResult(Intent intent) {
        return extractResult(intent) != null;
    }

    /**
     * The result carried by the intent, or null when it carries none.
     */
    @SuppressWarnings("deprecation")
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        intent.setExtrasClassLoader(ActivityRecognitionResult.class.getClassLoader());
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        Object value = extras.get(EXTRA_ACTIVITY_RESULT);
        if (value instanceof ActivityRecognitionResult) {
            return (ActivityRecognitionResult) value;
        }
        return null;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    /**
     * The activity with the highest confidence; the first one listed wins a tie.
     */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = probableActivities.get(0);
        for (DetectedActivity activity : probableActivities) {
            if (activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(probableActivities.size());
        for (DetectedActivity activity : probableActivities) {
            dest.writeInt(activity.getType());
            dest.writeInt(activity.getConfidence());
        }
    }

    public static final Creator<ActivityRecognitionResult> CREATOR = new Creator<ActivityRecognitionResult>() {
        @Override
        public ActivityRecognitionResult createFromParcel(Parcel in) {
            int count = in.readInt();
            List<DetectedActivity> probable = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                int type = in.readInt();
                int confidence = in.readInt();
                probable.add(new DetectedActivity(type, confidence));
            }
            return new ActivityRecognitionResult(probable, 0, 0);
        }

        @Override
        public ActivityRecognitionResult[] newArray(int size) {
            return new ActivityRecognitionResult[size];
        }
    };
}
