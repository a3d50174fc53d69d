/*
 * Static device helpers: a check on whether the screen size class is normal, the telephony device
 * id, and per-density layout tweaks for a view.
 */
package it.weltenex.elise.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

public class PhoneDevice {

    public static final String TAG = "PhoneDevice";


    /**
     * Only SCREENLAYOUT_SIZE_NORMAL gives true; small, large, xlarge and undefined all give false,
     * so a large or xlarge configuration is not treated as a smartphone here.
     */
    public static Boolean checkDeviceIsSmartphone(Context context) {

        Configuration config = context.getResources().getConfiguration();
        Field f = null;
        int screenSize=Configuration.SCREENLAYOUT_SIZE_SMALL;
        // screenLayout is read through reflection; on failure the device counts as small
        try {
            f = config.getClass().getDeclaredField("screenLayout");
            screenSize= f.getInt(config);
        } catch (Exception e) {
            screenSize=Configuration.SCREENLAYOUT_SIZE_SMALL;
        }


        // The mask keeps only the size bits of screenLayout and drops the other layout flags
        // packed into the same int.
        switch (screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:

                return false; //Device is small
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:

                return true; //Device is normal/medium
            case Configuration.SCREENLAYOUT_SIZE_LARGE:

                return false; //Device is large;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:

                return false; //Device is xlarge
            default:

                return false; // screen configuration undefined");
        }


    }


    public static String getImei(Context ctx){
        TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission and throws
        // SecurityException without it.
        return tm.getDeviceId();
    }


    // Metodi per adattare le view alla densità dello schermo

    public static void densityLow(View v) {
        Log.d(TAG, "BASSO");
    }

    public static void densityMedium(View v) {

        Log.d(TAG, "MEDIO");
        // Sizes are in pixels and replace the view's whole layout params with a LinearLayout type.
        // Only the medium and extra-extra-high variants change the view; the others only log.
        v.setLayoutParams (new LinearLayout.LayoutParams( 220, 200));
    }

    public static void densityHigh(View v) {
        Log.d(TAG, "HIGH");
    }

    public static void densityXHigh(View v) {
        Log.d(TAG, "XHIGH");
    }

    public static void densityXXHigh(View v) {
        Log.d(TAG, "XXHIGH");
        v.setLayoutParams (new LinearLayout.LayoutParams( 720, 720));
    }

    public static void densityXXXHigh(View v) {
        Log.d(TAG, "XXXHigh");
    }

} // END CLASS
