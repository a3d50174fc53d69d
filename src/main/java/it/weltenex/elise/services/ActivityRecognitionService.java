/*
 * Takes activity-recognition results from Google Play services, turns the most probable detected
 * activity into a PersonalActivity with a three-letter code, and publishes it. onHandleIntent
 * picks a path from the static useGPS flag: detectActivity, which also restarts LocationService or
 * slows the recognition interval through ActivityRecognitionScan, or detectActivityWithoutGPS,
 * which smooths weak or undetermined readings using the previous result. Each accepted result
 * moves currentActivity into previousActivity, is saved as JSON in the default SharedPreferences
 * and is broadcast. The tuning values and the two-step activity history are static, so every
 * instance of the service and any caller of the setters share them.
 */
package it.weltenex.elise.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.Gson;

import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.implementation.ActivityRecognitionScan;
import it.weltenex.elise.implementation.DatabaseManager;
import it.weltenex.elise.implementation.EliseApplication;
import it.weltenex.elise.model.Activity;
import it.weltenex.elise.model.PersonalActivity;
import it.weltenex.elise.utility.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ActivityRecognitionService extends IntentService {

    private static final String TAG = "ActivityRecognition";

    /**
     * Static so the last two accepted results carry over from one service instance to the next;
     * both paths compare the new reading with previousActivity.
     */
    private static PersonalActivity previousActivity;
    private static PersonalActivity currentActivity;

    private static double SIGNIFICANT_DISTANCE_TRAVELLED = 10.0;

    /**
     * Base recognition interval in milliseconds (5 * 1000 = 5 s); detectActivity uses it during
     * the day and when location updates restart.
     */
    private static long updateInterval = 5 * 1000;

    /**
     * Threshold for guessRealActivity: a current reading below it can be replaced by a previous
     * reading above it, and both comparisons are strict, so exactly 65 qualifies for neither.
     */
    private static int MIN_CONFIDENCE = 65;
    private static int maxConsecutiveTimesOfStillActivityBeforeStoppingGPS = 2;

    private static boolean useGPS = true;

    /**
     * Length of the current run of equal readings; detectActivityWithoutGPS counts it up or resets
     * it, and detectActivity resets it when the user moves or location restarts.
     */
    private static int consecutiveActivity = 0;

    public static boolean useDatabase = true;
    /**
     * Taken from the application singleton when the class loads; error handling here and in
     * LocationService.storeErrors builds a new DatabaseManager when it is null.
     */
    public static DatabaseManager database = EliseApplication.getInstance().databaseManager;
    /**
     * Reset by each new instance and by detectActivityWithoutGPS whenever the smoothed activity
     * changes.
     */
    private static long lastActivityChangeTime;
    /**
     * Interval last requested from ActivityRecognitionScan on the GPS path, starting at 0;
     * detectActivity compares it with the wanted interval so it requests a slower one only once.
     */
    private static long currentUpdateInterval;
    /**
     * Static; the constructor and setContext overwrite it, and onHandleIntent reads preferences
     * through it.
     */
    private static Context context;
    private Gson gson = new Gson();

    public ActivityRecognitionService() {
        super("My Activity Recognition Service");
        Log.d(TAG, "ActivityRecognitionService() Started...");
        ActivityRecognitionService.context = this;
        lastActivityChangeTime = System.currentTimeMillis();
    }

    public static boolean isUseDatabase() {
        return useDatabase;
    }

    public static void setUseDatabase(boolean useDatabase) {
        ActivityRecognitionService.useDatabase = useDatabase;
    }

    public static DatabaseManager getDatabase() {
        return database;
    }

    public static void setDatabase(DatabaseManager database) {
        ActivityRecognitionService.database = database;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Activity Recognition Detection....");
        PersonalActivity actRec = null;

        // Intents that carry no recognition result are ignored, so nothing is stored or broadcast
        // for them.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            List<DetectedActivity> detectedActivities = result.getProbableActivities();
            // Any exception from detection leaves actRec null, so a failed reading is only
            // recorded in the error table and never published.
            try {
                if (useGPSForActivityRecognition()) {
                    //Call Detection
                    actRec = detectActivity(result.getMostProbableActivity(), detectedActivities);

                } else {
                    actRec = detectActivityWithoutGPS(result.getMostProbableActivity(), detectedActivities);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception onHandleActivity(Store in DB the exception) : " + ex.getLocalizedMessage());

                // A DatabaseManager built here is kept in the static field, so later errors reuse
                // it.
                database = getDatabase();
                if (database == null) {
                    database = new DatabaseManager(this);
                }
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                String stack = sw.toString();
                database.addError(ex.getMessage() + " from: " + stack);
            }

            // Null also comes from detectActivity when location updates are off and the reading is
            // still or undetermined; such readings do not advance previousActivity.
            if (actRec != null) {
                // The shift must come before the assignment, or previousActivity would end up
                // pointing at the new result.
                previousActivity = currentActivity;
                currentActivity = actRec;

                String activityJson = gson.toJson(currentActivity, PersonalActivity.class);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("activityJson", activityJson);
                // apply() writes asynchronously; the stored JSON keeps the latest activity for
                // readers that missed the broadcast.
                editor.apply();

                Log.d("ACTIVITY: ", "SEND ACTIVITY DATA");

                final Intent i = new Intent("it.weltenex.eliseactivity.activityrecognition.ACTIVITY_RECOGNITION_DATA");

                // The putExtra overload used here needs PersonalActivity to be Serializable or
                // Parcelable.
                i.putExtra("Activity", currentActivity);

                sendBroadcast(i);
            }
        }
    }

    public static double getSIGNIFICANT_DISTANCE_TRAVELLED() {
        return SIGNIFICANT_DISTANCE_TRAVELLED;
    }

    public static long getUpdateInterval() {
        return updateInterval;
    }

    public static long getCurrentUpdateInterval() {
        return currentUpdateInterval;
    }

    //Default MIN_CONFIDENCE
    public static int getMIN_CONFIDENCE() {
        return MIN_CONFIDENCE;
    }

    //Default MaxConsecutive before stopping GPS
    public static int getMaxConsecutive() {
        return maxConsecutiveTimesOfStillActivityBeforeStoppingGPS;
    }

    /*
    Set methods
     */

    public static void setSIGNIFICANT_DISTANCE_TRAVELLED(double SIGNIFICANT_DISTANCE_TRAVELLED) {
        ActivityRecognitionService.SIGNIFICANT_DISTANCE_TRAVELLED = SIGNIFICANT_DISTANCE_TRAVELLED;
    }

    /**
     * Also sets currentUpdateInterval, so detectActivity treats the new base interval as already
     * requested.
     */
    public static void setUpdateInterval(long NEW_UPDATE_INTERVAL) {
        ActivityRecognitionService.updateInterval = NEW_UPDATE_INTERVAL;
        ActivityRecognitionService.currentUpdateInterval = NEW_UPDATE_INTERVAL;
    }

    public static void setMIN_CONFIDENCE(int MIN_CONFIDENCE) {
        ActivityRecognitionService.MIN_CONFIDENCE = MIN_CONFIDENCE;
    }

    public static void setMaxConsecutive(int max) {
        ActivityRecognitionService.maxConsecutiveTimesOfStillActivityBeforeStoppingGPS = max;
    }

    public static void setContext(Context context) {
        ActivityRecognitionService.context = context;
    }

    public static String getCurrentUTCTime() {
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat formatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
        formatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatUTC.format(new Date());
    }

    public static void setUseGPS(boolean useGPS) {
        ActivityRecognitionService.useGPS = useGPS;
    }

    public static long getLastActivityChangeTime() {
        return lastActivityChangeTime;
    }

    /**
     * Selects the detection path in onHandleIntent; setUseGPS changes it for all later results.
     */
    static boolean useGPSForActivityRecognition() {
        return useGPS;
    }

    /*
     * Detects the current activity of the user.
     */
    PersonalActivity detectActivity(DetectedActivity mostProbableAct, List<DetectedActivity> detectedActivities) {
        // Returns the new reading unchanged when there is no previous one, and returns null only
        // in the location-off branch for still or undetermined readings.
        long howFrequently;
        PersonalActivity actConfidence;
        int confidence;
        String activityStr;

        //Get String type of the most probable activity
        activityStr = getActivityTypeString(mostProbableAct.getType(), detectedActivities);

        confidence = mostProbableAct.getConfidence();

        actConfidence = new PersonalActivity(activityStr, confidence, detectedActivities);

        Log.d(TAG, "NEW ACTIVITY: " + actConfidence.getFinalActivity());

        if (previousActivity == null) {
            Log.d(TAG, "No previous activity - return");
            return actConfidence;
        }

        // Hours 6 through 22 inclusive use updateInterval; any other hour, e.g. 23 or 5, uses
        // 300000 ms.
        int timeNow = hourOfTheDay();
        if (timeNow <= 22 && timeNow >= 6) {
            howFrequently = updateInterval;
        } else {
            //at night: every 5 minutes
            howFrequently = 5 * 60 * 1000;
        }

        // With location updates off, a still or undetermined reading keeps them off, and any other
        // reading turns them back on at the base interval.
        if (!LocationService.locationUpdatesAreRequested) {
            if (stillActivity(actConfidence.getFinalActivity()) || undeterminedActivity(actConfidence.getFinalActivity())) {
                Log.d(TAG, "location updates still stopped  no changes");
                //when the activity is still let's raise the update interval
                if (currentUpdateInterval < howFrequently) {
                    ActivityRecognitionScan.requestActivityUpdatesWithInterval(Math.max(howFrequently, updateInterval));
                    currentUpdateInterval = howFrequently;
                }
                actConfidence = null;
            } else {
                // Set before starting the service so LocationService.performOperations sees
                // updates as wanted on its next fix.
                LocationService.locationUpdatesAreRequested = true;

                // If LocationService is already running, this only delivers another start command
                // to it.
                startService(EliseActivity.locationIntentService);

                ActivityRecognitionScan.requestActivityUpdatesWithInterval(updateInterval);
                currentUpdateInterval = updateInterval;
                consecutiveActivity = 0;
                Log.d(TAG, "Restart location updates");
            }
        } else if (!stillActivity(actConfidence.getFinalActivity())) {
            consecutiveActivity = 0;
            Log.d(TAG, "User is moving...");
        } else {
            if (actConfidence.getFinalActivity().equals(previousActivity.getFinalActivity())) {
                Log.d(TAG, "Still activity and it has not changed");
            } else {
                Log.d(TAG, "from movement to still");
            }
        }
        return actConfidence;
    }

    /*detectActivity method used to understand what the User is doing without
    Use of GPS for Activity Recognition
     */
    PersonalActivity detectActivityWithoutGPS(DetectedActivity mostProbableAct, List<DetectedActivity> detectedActivities) {
        // Never returns null; the result is smoothed by guessRealActivity before the run counter
        // is updated, so a TLT reading rewritten to the previous WLK continues the WLK run.
        PersonalActivity currentPersActivity;
        int confidence;

        //Get String type of the most probable activity
        String activityStr = getActivityTypeString(mostProbableAct.getType(), detectedActivities);

        confidence = mostProbableAct.getConfidence();

        currentPersActivity = new PersonalActivity(activityStr, confidence, detectedActivities);

        //In some cases when activity confidence is less than a certain value also: Tilted and Unknown
        //is returned.
        //If this Activity are received when the real User activity is Still than we want to mantain that result
        //If the User is moving and receive Tilted - Unknown like result than we want to receive this as results
        guessRealActivity(previousActivity, currentPersActivity);

        // The first reading, with no previous one, also counts as a change and sets
        // lastActivityChangeTime.
        if (previousActivity != null && currentPersActivity.getFinalActivity() == previousActivity.getFinalActivity()) {
            consecutiveActivity++;
        } else {
            consecutiveActivity = 0;
            lastActivityChangeTime = System.currentTimeMillis();
        }

        return currentPersActivity;
    }

    /**
     * Rewrites currentActivity in place and keeps it unchanged when there is no previous reading
     * or no rule applies.
     */
    private void guessRealActivity(PersonalActivity previousActivity, PersonalActivity currentActivity) {

        if (previousActivity == null) {
            currentActivity.setFinalActivity(currentActivity.getFinalActivity());
        } else if (currentActivity.getFinalConfidence() < MIN_CONFIDENCE && previousActivity.getFinalConfidence() > MIN_CONFIDENCE
                && isAPossibleActivity(previousActivity.getFinalActivity(), currentActivity.getActivities())) {
            // Example with MIN_CONFIDENCE 65: current WLK at 40, previous STL at 80, and STL among
            // the current reading's activities gives STL at 80.
            currentActivity.setFinalConfidence(previousActivity.getFinalConfidence());
            currentActivity.setFinalActivity(previousActivity.getFinalActivity());
        } else if (undeterminedActivity(currentActivity.getFinalActivity()) && !undeterminedActivity(previousActivity.getFinalActivity())) {
            //and the possible activity for the undetermined (tilted or unknown) is
            //the previousActivity then assign to current activity the previous activity type
            currentActivity.setFinalActivity(previousActivity.getFinalActivity());
            if (previousActivity.getFinalConfidence() > currentActivity.getFinalConfidence()
                    && isAPossibleActivity(previousActivity.getFinalActivity(), currentActivity.getActivities())) {
                currentActivity.setFinalConfidence(previousActivity.getFinalConfidence());
            }
        } else {
            currentActivity.setFinalActivity(currentActivity.getFinalActivity());
        }
    }

    /**
     * Maps a DetectedActivity type to a three-letter code. ON_FOOT is refined by scanning the list
     * in order, and the first WALKING or RUNNING entry wins: [ON_FOOT, RUNNING, WALKING] gives
     * "RNG", and with neither present it gives "FOT".
     */
    public static String getActivityTypeString(int type, List<DetectedActivity> detectedActivities) {
        String activity = "";

        if (type == DetectedActivity.UNKNOWN) {
            activity = "UKN";
        } else if (type == DetectedActivity.IN_VEHICLE) {
            activity = "VHL";
        } else if (type == DetectedActivity.ON_BICYCLE) {
            activity = "BKG";
        } else if (type == DetectedActivity.ON_FOOT) {
            for (DetectedActivity detectedActivity : detectedActivities) {
                if (detectedActivity.getType() == DetectedActivity.WALKING) {
                    activity = "WLK"; //Walking
                    return activity;
                } else if (detectedActivity.getType() == DetectedActivity.RUNNING) {
                    activity = "RNG"; //Running
                    return activity;
                }
            }
            activity = "FOT";//On Foot
        } else if (type == DetectedActivity.WALKING) {
            //Walking
            activity = "WLK";
        } else if (type == DetectedActivity.STILL) {
            activity = "STL";
        } else if (type == DetectedActivity.TILTING) {
            activity = "TLT";
        } else if (type == DetectedActivity.RUNNING) {
            activity = "RNG";
        }

        return activity;
    }

    int hourOfTheDay() {
        // The calendar's millisecond value is UTC, so the zone and daylight offsets are added
        // before taking the remainder of a day. Example: 22:30 UTC with a +2 h offset gives 00:30,
        // so sinceMidnight is 1800000 and the hour is 0.
        Calendar rightNow = Calendar.getInstance();

        // Adding daylight savings - Definition: 24 hours a day
        long offset = rightNow.get(Calendar.ZONE_OFFSET) + rightNow.get(Calendar.DST_OFFSET);

        // number of milliseconds elapsed in day so far
        long sinceMidnight = (rightNow.getTimeInMillis() + offset) % (24 * 60 * 60 * 1000);

        // number of hours elapsed in day so far
        int currentHour = (int) ((sinceMidnight / (60 * 60 * 1000)) % 24);

        return currentHour;
    }

    /**
     * "STL" is the code getActivityTypeString gives for STILL.
     */
    private boolean stillActivity(String type) {
        return type == "STL";
    }

    //Check if there is a potential activity
    private boolean isAPossibleActivity(String finalActivity, List<Activity> otherActivities) {
        // Returns true when any listed Activity carries the same code, and false for an empty
        // list.
        boolean result = false;
        for (Activity dectAct : otherActivities) {
            if (dectAct.getActivity().equals(finalActivity)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean undeterminedActivity(String type) {
        // UKN and TLT are the codes for UNKNOWN and TILTING.
        return type.equals("UKN") || type.equals("TLT");
    }
}
