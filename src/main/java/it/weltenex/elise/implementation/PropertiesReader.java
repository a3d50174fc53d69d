/*
 * Loads a key/value Properties set from a named file in the app's assets, using the Context given
 * at construction.
 */
package it.weltenex.elise.implementation;

import android.content.Context;

import it.weltenex.elise.utility.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a properties file from the app's assets.
 */
public class PropertiesReader {
    private final String TAG = this.getClass().getSimpleName();
    private Context context;

    public PropertiesReader(Context context) {
        this.context = context;
    }

    /**
     * A read failure is only logged and an empty Properties is returned, so later lookups give
     * null instead of throwing.
     */
    public Properties getProperties(String fileName) {
        Properties properties = new Properties();
        try {
            InputStream inputStream = context.getAssets().open(fileName);
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Unable to read " + fileName + ": " + e.getLocalizedMessage());
        }
        return properties;
    }
}
