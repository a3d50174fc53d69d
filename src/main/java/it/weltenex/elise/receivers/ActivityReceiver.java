/*
 * Broadcast receiver that takes a PersonalActivity parcelled under the "Activity" extra and
 * forwards its final activity label to the running EliseActivity through that class's static
 * reference. Nothing is forwarded when the intent has no extras, the label is null or no
 * EliseActivity reference is set.
 */
package it.weltenex.elise.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.model.PersonalActivity;
import it.weltenex.elise.utility.Log;

public class ActivityReceiver extends BroadcastReceiver {

    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        if (data != null) {
            Log.d(TAG, "ActivityReceiver: Data NOT null!");
            // The extra must be present under this key, since toString is called on the result on
            // the next line.
            PersonalActivity actAndConf = data.getParcelable("Activity");
            Log.d(TAG, "Activity Type and Confidence: " +actAndConf.toString());

            String act = actAndConf.getFinalActivity();

            if (act != null) {
                // The static reference is null when no EliseActivity is registered, and the label
                // is then dropped.
                if (EliseActivity.eliseActivityReference != null) {
                    EliseActivity.eliseActivityReference.implementActivityActions(act);
                }
            }
        }
    }
}
