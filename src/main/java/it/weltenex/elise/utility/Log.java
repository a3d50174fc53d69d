/*
 * Replacement for android.util.Log that appends every message, with a timestamp, to logs.txt in
 * the public Downloads directory and optionally mirrors it to logcat. Info and debug calls are
 * written only when getProperty("debugMode") on CoreActivity.P returns "true", ignoring case.
 * Error, verbose and warning calls are always written. Overloads with a Throwable append its stack
 * trace after a newline. Class loading creates the file if needed and records device model and
 * Android release details.
 */
package it.weltenex.elise.utility;

import android.os.Build;
import android.os.Environment;

import it.weltenex.elise.activities.CoreActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {

    private static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * Public and mutable; when false, messages still go to the file but not to logcat.
     */
    public static boolean mLogcatAppender = true;
    private static File mLogFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "logs.txt");

    static {
        // A failed creation is only printed; each appendLog call still opens the file on its own.
        if (!mLogFile.exists()) {
            try {
                mLogFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs once per process, the first time the class is used, so each app start adds the six
        // device lines.
        logDeviceInfo();
    }

    public static void i(String TAG, String message) {
        // Boolean.valueOf yields false for null or any text other than "true", so a missing
        // property suppresses these messages.
        if(Boolean.valueOf(CoreActivity.P.getProperty("debugMode"))) {
            appendLog(TAG + " : " + message);
            if (mLogcatAppender) {
                android.util.Log.i(TAG, message);
            }
        }
    }

    public static void d(String TAG, String message) {
        if(Boolean.valueOf(CoreActivity.P.getProperty("debugMode"))) {
            appendLog(TAG + " : " + message);
            if (mLogcatAppender) {
                android.util.Log.d(TAG, message);
            }
        }
    }

    public static void e(String TAG, String message) {
            appendLog(TAG + " : " + message);
            if (mLogcatAppender) {
                android.util.Log.e(TAG, message);
            }
    }

    public static void v(String TAG, String message) {
            appendLog(TAG + " : " + message);
            if (mLogcatAppender) {
                android.util.Log.v(TAG, message);
            }
    }

    public static void w(String TAG, String message) {
            appendLog(TAG + " : " + message);
            if (mLogcatAppender) {
                android.util.Log.w(TAG, message);
            }
    }

    /**
     * Gated on debugMode like the plain i overload; the trace text comes from
     * android.util.Log.getStackTraceString.
     */
    public static void i(String TAG, String message, Throwable tr) {
        if(Boolean.valueOf(CoreActivity.P.getProperty("debugMode"))) {
            appendLog(TAG + " : " + message + "\n" + android.util.Log.getStackTraceString(tr));
            if (mLogcatAppender) {
                android.util.Log.i(TAG, message + "\n" + android.util.Log.getStackTraceString(tr));
            }
        }
    }

    public static void d(String TAG, String message, Throwable tr) {
        if(Boolean.valueOf(CoreActivity.P.getProperty("debugMode"))) {
            appendLog(TAG + " : " + message + "\n" + android.util.Log.getStackTraceString(tr));
            if (mLogcatAppender) {
                android.util.Log.d(TAG, message + "\n" + android.util.Log.getStackTraceString(tr));
            }
        }
    }

    public static void e(String TAG, String message, Throwable tr) {
            appendLog(TAG + " : " + message + "\n" + android.util.Log.getStackTraceString(tr));
            if (mLogcatAppender) {
                android.util.Log.e(TAG, message + "\n" + android.util.Log.getStackTraceString(tr));
            }
    }

    public static void v(String TAG, String message, Throwable tr) {
            appendLog(TAG + " : " + message + "\n" + android.util.Log.getStackTraceString(tr));
            if (mLogcatAppender) {
                android.util.Log.v(TAG, message + "\n" + android.util.Log.getStackTraceString(tr));
            }
    }

    public static void w(String TAG, String message, Throwable tr) {
            appendLog(TAG + " : " + message + "\n" + android.util.Log.getStackTraceString(tr));
            if (mLogcatAppender) {
                android.util.Log.w(TAG, message + "\n" + android.util.Log.getStackTraceString(tr));
            }
    }

    /**
     * Synchronized so lines from different threads do not interleave. The file is opened in append
     * mode and closed on every call, and an IOException is printed and otherwise ignored.
     */
    private static synchronized void appendLog(String text)
    {
        // set the format of the date and time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try
        {
            FileWriter fileOut = new FileWriter(mLogFile, true);
            // writing to a file through a stream
            fileOut.append(sdf.format(new Date()) + " : " + text + NEW_LINE);
            fileOut.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private static void logDeviceInfo() {
        appendLog("Model: " + Build.MODEL);
        appendLog("Brand: " + Build.BRAND);
        appendLog("Product: " + Build.PRODUCT);
        appendLog("Device: " + Build.DEVICE);
        appendLog("Codename: " + Build.VERSION.CODENAME);
        appendLog("Release: " + Build.VERSION.RELEASE);
    }
}
