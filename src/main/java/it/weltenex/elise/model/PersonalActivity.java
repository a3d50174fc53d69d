/*
 * Holds a chosen activity label with its confidence, plus the other candidate activities, and is
 * passed between components as a Parcelable. The main constructor turns a list of DetectedActivity
 * results into Activity entries using ActivityRecognitionService.getActivityTypeString, leaving
 * out the chosen label itself. The parcel is written and read in the same order: candidate list,
 * then label, then confidence.
 */
package it.weltenex.elise.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.DetectedActivity;
import com.google.gson.annotations.Expose;

import it.weltenex.elise.services.ActivityRecognitionService;

import java.util.ArrayList;
import java.util.List;

public class PersonalActivity implements Parcelable {

    @Expose
    private String finalActivity;
    @Expose
    private int finalConfidence;
    @Expose
    List<Activity> activities;


    public PersonalActivity(String activity, int confidence, List<DetectedActivity> otherAct) {
        this.finalActivity = activity;
        this.finalConfidence = confidence;
        // The size is only a capacity hint; the list can end up shorter because the chosen
        // activity is skipped.
        this.activities = new ArrayList<>(otherAct.size());

        for(DetectedActivity dect : otherAct) {
            String activS = ActivityRecognitionService.getActivityTypeString(dect.getType(), otherAct);
            // Entries are matched by label string, not by type, so every candidate whose label
            // equals activity is dropped. This needs getActivityTypeString to return non-null.
            if (!activS.equals(activity)) {
                this.activities.add(new Activity(activS, dect.getConfidence()));
            }
        }
    }

    /**
     * Must read in exactly the order writeToParcel writes: typed list, then label, then
     * confidence.
     */
    public PersonalActivity(Parcel in) {
        this.activities = new ArrayList<>();
        in.readTypedList(activities, Activity.CREATOR);
        this.finalActivity = in.readString();
        this.finalConfidence = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(activities);
        dest.writeString(finalActivity);
        dest.writeInt(finalConfidence);


    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creator that Parcel-based readers such as Bundle.getParcelable use to rebuild instances.
     */
    public static final Creator CREATOR = new Creator() {
        public PersonalActivity createFromParcel(Parcel in) {
            return new PersonalActivity(in);
        }

        public PersonalActivity[] newArray(int size) {
            return new PersonalActivity[size];
        }
    };

    /**
     * Leaves activities null until setActivities is called.
     */
    public PersonalActivity(){
    }

    public String getFinalActivity() {
        return finalActivity;
    }

    public void setFinalActivity(String finalActivity) {
        this.finalActivity = finalActivity;
    }

    public List<Activity> getActivities() {
        return this.activities;
    }

    public int getFinalConfidence() {
        return finalConfidence;
    }

    public void setActivities(List<Activity> activities) {
        this.activities = activities;
    }

    public void setFinalConfidence(int finalConfidence) {
        this.finalConfidence = finalConfidence;
    }

    @Override
    public String toString() {
        return "activity: " +this.finalActivity+ ", confidence: " + this.finalConfidence;
    }


}
