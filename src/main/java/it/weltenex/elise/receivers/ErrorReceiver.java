/*
 * Broadcast receiver that ignores the intent's content and shows a long generic error toast
 * through CoreActivity.showToast for every broadcast it gets.
 */
package it.weltenex.elise.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import it.weltenex.elise.R;
import it.weltenex.elise.activities.CoreActivity;
import it.weltenex.elise.utility.Log;

public class ErrorReceiver extends BroadcastReceiver {

    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any exception from showing the toast is logged and swallowed, so onReceive still returns
        // normally.
        try {
            CoreActivity.showToast(R.string.errRcvGenError, Toast.LENGTH_LONG);
        } catch (Exception e) {
            Log.d(TAG, "Exception in BT BroadcastReceiver: " +e.getLocalizedMessage());
        }
    }
}
