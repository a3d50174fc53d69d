// Stand-in for Google Play services' ActivityRecognitionResult (the real library cannot be had here): only what this app calls.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The activities detected at one moment. It travels as a Parcelable Intent extra: put it under
 * EXTRA_ACTIVITY_RESULT (hasResult and extractResult also find it under any other key).
 */
public class ActivityRecognitionResult implements Parcelable {
    public static final String EXTRA_ACTIVITY_RESULT =
            "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;
    private final long time;
    private final long elapsedRealtimeMillis;

    /**
     * probable must hold at least one activity.
     */
    public ActivityRecognitionResult(List<DetectedActivity> probable, long time, long elapsedRealtimeMillis) {
        if (probable == null || probable.isEmpty()) {
            throw new IllegalArgumentException("Must have at least 1 detected activity");
        }
        this.probableActivities = Collections.unmodifiableList(new ArrayList<>(probable));
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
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
        for (String key : extras.keySet()) {
            value = extras.get(key);
            if (value instanceof ActivityRecognitionResult) {
                return (ActivityRecognitionResult) value;
            }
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

    public long getTime() {
        return time;
    }

    public long getElapsedRealtimeMillis() {
        return elapsedRealtimeMillis;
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
        dest.writeLong(time);
        dest.writeLong(elapsedRealtimeMillis);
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
            long time = in.readLong();
            long elapsedRealtimeMillis = in.readLong();
            return new ActivityRecognitionResult(probable, time, elapsedRealtimeMillis);
        }

        @Override
        public ActivityRecognitionResult[] newArray(int size) {
            return new ActivityRecognitionResult[size];
        }
    };
}
