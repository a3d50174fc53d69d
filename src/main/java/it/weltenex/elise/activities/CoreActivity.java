/*
 * Base activity that gives each screen a custom action bar with a title and a battery icon, and
 * static handles to the most recently constructed instance for showing toasts. onCreate inflates
 * the custom view but does not attach it. setDataActionBar and showBatteryLevel each fill that
 * view and attach it, so either one must run after onCreate. The last battery reading is kept in a
 * static field, so an activity created later shows the same icon as soon as it sets its title.
 */
package it.weltenex.elise.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.weltenex.elise.R;
import it.weltenex.elise.implementation.PropertiesReader;

import java.util.Properties;

public class CoreActivity extends ActionBarActivity {

    public static PropertiesReader propertiesReader;
    public static Properties P;
    public ActionBarActivity activityReference;
    /**
     * Overwritten by every constructor call, so it points to the newest instance, which need not
     * be the one on screen.
     */
    public static CoreActivity coreActivity;
    public static Context coreActivityContext;
    private ActionBar mActionBar;
    private View mCustomView;
    /**
     * Last voltage passed to showBatteryLevel. The value -1 means no reading yet and makes
     * setDataActionBar skip the icon.
     */
    private static int batteryLevel = -1;

    public CoreActivity() {
        coreActivityContext = this;
        coreActivity = this;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(this);
        // Inflated without a parent and not yet displayed; it becomes visible only once
        // setDataActionBar or showBatteryLevel attaches it.
        mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
    }

    /**
     * Uses the context of the last constructed CoreActivity, so callers need no activity of their
     * own; message is a string resource id.
     */
    public static void showToast(int message, int duration) {
        Toast.makeText(coreActivityContext, message, duration).show();
    }

    public void setDataActionBar(String title_activity) {
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
        mTitleTextView.setText(title_activity);

        // Uses the same thresholds as showBatteryLevel; a value above 4200 matches no branch and
        // leaves whatever icon the layout already shows.
        if (batteryLevel != -1) {
            ImageView img_battery = (ImageView) mCustomView.findViewById(R.id.imageBattery);
            if (batteryLevel >= 3900 && batteryLevel <= 4200) {
                img_battery.setImageResource(R.drawable.battery_full);
            } else if (batteryLevel >= 3400 && batteryLevel <= 3899) {
                img_battery.setImageResource(R.drawable.battery_half);
            } else if (batteryLevel >= 3000 && batteryLevel <= 3399) {
                img_battery.setImageResource(R.drawable.battery_low);
            } else if (batteryLevel < 3000) {
                img_battery.setImageResource(R.drawable.battery_zero);
            }
        }

        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
    }


    /**
     * Show battery icon associated with battery level
     *
     * @param voltage : battery 'level' represented as voltage
     */
    public void showBatteryLevel(int voltage) {
        // Stored before drawing so that later title updates in any subclass reuse it. For example,
        // 3650 selects battery_half, while 4300 changes nothing.
        batteryLevel = voltage;
        ImageView img_battery = (ImageView) mCustomView.findViewById(R.id.imageBattery);
        if (voltage >= 3900 && voltage <= 4200) {
            img_battery.setImageResource(R.drawable.battery_full);
        } else if (voltage >= 3400 && voltage <= 3899) {
            img_battery.setImageResource(R.drawable.battery_half);
        } else if (voltage >= 3000 && voltage <= 3399) {
            img_battery.setImageResource(R.drawable.battery_low);
        } else if (voltage < 3000) {
            img_battery.setImageResource(R.drawable.battery_zero);
        }

        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
    }
}
