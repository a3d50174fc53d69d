/*
 * Sets up shared state when the app process starts: it keeps itself for getInstance, loads
 * production properties into static fields on CoreActivity, then opens the database and adds any
 * missing trips to its unsent trip table.
 */
package it.weltenex.elise.implementation;

import android.app.Application;

import it.weltenex.elise.activities.CoreActivity;

public class EliseApplication extends Application {

	private  static EliseApplication mInstance = null;
	public static boolean wasCalled = false;
	
	public DatabaseManager databaseManager;

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Runtime.getRuntime().gc();
		Runtime.getRuntime().runFinalization();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		
		// read properties file
        CoreActivity.propertiesReader = new PropertiesReader(this);
        CoreActivity.P = CoreActivity.propertiesReader.getProperties("production.properties");
		
        databaseManager = new DatabaseManager(this);
		databaseManager.adjustStoreAndForward();
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static EliseApplication getInstance() {
		return mInstance;
	}
}
