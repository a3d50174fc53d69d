package it.weltenex.elise.implementation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.weltenex.elise.model.EnrichLocation;
import it.weltenex.elise.model.OperationalPositionData;
import it.weltenex.elise.model.OperationalTrip;
import it.weltenex.elise.model.PersonalActivity;
import it.weltenex.elise.model.PositionData;
import it.weltenex.elise.model.Sensor;
import it.weltenex.elise.utility.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps position samples, an error log and the queue of trip ids still to be sent in one SQLite
 * file. Each method opens the writable connection itself, and most close it before returning.
 */
public class DatabaseManager extends SQLiteOpenHelper {
	private final String TAG = this.getClass().getSimpleName();

	// Database Version
	private static final int DATABASE_VERSION = 20;
	// Database Name
	private static final String DATABASE_NAME = "PositionDataDB";
	// Table name
	private static final String TABLE_POSITIONDATA = "position_data";
	private static final String TABLE_UNSENTTRIP = "unsent_trip";
	private static final String ERROR_TABLE = "errortable";

	// position data Table Columns names
	private static final String KEY_ID_PRIM = "id";
	/**
	 * Same column as KEY_ID_PRIM. Position rows are inserted with their own id, so a PositionData
	 * id is also the row key used to update or delete that row.
	 */
	private static final String KEY_ID_OPDATA = "id";
	private static final String KEY_TRIP_ID = "trip_id";
	private static final String KEY_LAT = "latitude";
	private static final String KEY_LNG = "longitude";
	private static final String KEY_BEARING = "bearing";
	private static final String KEY_TIME = "timestamp";
	private static final String KEY_ACCURACY = "accuracy";
	private static final String KEY_SPEED = "speed";
	private static final String KEY_ACTIVITY = "activity";
	private static final String KEY_CONF = "confidence";
	private static final String KEY_ID_SENSOR = "sensor_id";
	private static final String KEY_TEMP = "temperature";
	private static final String KEY_HUMIDITY = "humidity";
	private static final String KEY_NO2 = "no2";
	private static final String KEY_VOLTAGE = "voltage";
	/**
	 * Stored as integer 0 or 1. The column default of 0 makes every newly inserted row count as
	 * unsent.
	 */
	private static final String KEY_SENT_TO_SERVER = "sent";
	private static final String KEY_VALID_GEO = "validgeo";
	private static final String KEY_VALID_ACTIVITY = "validact";
	private static final String KEY_ERROR = "error";

	public DatabaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// SQLite assigns affinity from the declared type: FLOAT and DOUBLE become REAL and LONG
		// becomes NUMERIC, so millisecond timestamps are kept as integers.
		String CREATE_POSITIONDATA_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_POSITIONDATA + "( " + KEY_ID_PRIM
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_TRIP_ID
				+ " INTEGER, " + KEY_TIME + " LONG, " + KEY_ACCURACY
				+ " FLOAT, " + KEY_LAT + " DOUBLE, " + KEY_LNG + " DOUBLE, "
				+ KEY_BEARING + " FLOAT, " + KEY_SPEED + " FLOAT, "
				+ KEY_ACTIVITY + " TEXT, " + KEY_CONF + " INTEGER, "
				+ KEY_ID_SENSOR + " TEXT, " + KEY_TEMP + " DOUBLE, "
				+ KEY_HUMIDITY + " INTEGER, " + KEY_NO2 + " INTEGER, "
				+ KEY_VOLTAGE + " INTEGER, " + KEY_VALID_GEO + " INTEGER, "
				+ KEY_VALID_ACTIVITY + " INTEGER, " + KEY_SENT_TO_SERVER
				+ " INTEGER DEFAULT 0" + " )";
		db.execSQL(CREATE_POSITIONDATA_TABLE);

		// Unlike the other two tables, this statement fails if the table already exists, so
		// onCreate must only run on a new database or after onUpgrade has dropped this table.
		String CREATE_ERROR_REPORT_TABLE = "CREATE TABLE " + ERROR_TABLE
				+ " ( " + KEY_ID_PRIM + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_ERROR + " TEXT, " + KEY_TIME + " LONG" + " )";

		db.execSQL(CREATE_ERROR_REPORT_TABLE);

		String CREATE_UNSENTTRIP_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_UNSENTTRIP + "( " + KEY_ID_PRIM
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_TRIP_ID
				+ " INTEGER" + " )";
		db.execSQL(CREATE_UNSENTTRIP_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_POSITIONDATA);
		// unsent_trip is not dropped here and is kept by the IF NOT EXISTS in onCreate, so queued
		// trip ids outlive an upgrade while the position rows are discarded.
		db.execSQL("DROP TABLE IF EXISTS " + ERROR_TABLE);

		// Create tables again
		onCreate(db);
	}
	
	public void deleteAllErrors()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(ERROR_TABLE, null, null);
	}

	/*
	 * This method delete operation data
	 */
	public void deleteOperationData(PositionData posData) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Matches on the id column, which equals posData.getId() because addPositionData inserts
		// that id explicitly.
		db.delete(TABLE_POSITIONDATA, KEY_ID_OPDATA + " = ?",
				new String[] { String.valueOf(posData.getId()) });
		db.close(); // Closing database connection
	}

	/**
	 * Stamps the message with the current time in milliseconds; a failed insert is only logged.
	 */
	public void addError(String error) {
		Log.d(TAG, "addError: " + error);
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ERROR, error);
		values.put(KEY_TIME, System.currentTimeMillis());

		try {
			db.insertOrThrow(ERROR_TABLE, null, values);
		} catch (Exception e) {
			Log.e(TAG, "Error INSERT DB");
		} finally {
			db.close();
		}
	}

	/**
	 * Each entry reads "dd/MM/yyyy HH:mm:ss :message" in the device time zone, with the 24-hour
	 * field, so 03:30 and 15:30 stay apart.
	 */
	public List<String> getAllErrors() {
		List<String> errors = new LinkedList<String>();
		String query = "SELECT  * FROM " + ERROR_TABLE;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				long time = cursor.getLong(cursor.getColumnIndex(KEY_TIME));
				DateFormat formatter = new SimpleDateFormat(
						"dd/MM/yyyy HH:mm:ss", Locale.ITALY);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(time);
				String dateS = formatter.format(calendar.getTime());

				String error = dateS
						+ " :"
						+ cursor.getString(cursor.getColumnIndex(KEY_ERROR));

				errors.add(error);

			} while (cursor.moveToNext());
		}
		Log.d(TAG, "getAllPositionData Error:" + errors.toString());
		cursor.close();
		db.close();
		return errors;
	}

	/*
	 * This method sets the sent field of an Operational position data
	 */
	public void setSentPositionData(PositionData posData, boolean yesOrNo) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();
		// The string is converted to an integer by the column's INTEGER affinity, which lets the
		// "= 0" filter in getAllUnsentActivities match it.
		cv.put(KEY_SENT_TO_SERVER, yesOrNo ? "1" : "0");
		String whereClause = "" + KEY_ID_OPDATA + "=?";
		String[] updData = { Integer.toString(posData.getId()) };

		try {
			db.update(TABLE_POSITIONDATA, cv, whereClause, updData);
		} catch (Exception e) {
			Log.d(TAG,"setSentActivity"+e.getMessage());
		} finally {
			db.close();
		}
	}

	/*
	 * This function saves an operational position data in DB
	 */
	public void addPositionData(OperationalPositionData posData) {
		Log.d(TAG, "addOperationData" + posData.toString());
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

		// check if a posData with input ID is already present (ID is the same
		// of position data)
		ContentValues valuesGetId = new ContentValues();
		valuesGetId.put(KEY_ID_OPDATA, posData.getId());

		String selectQuery = "SELECT * FROM " + TABLE_POSITIONDATA
				+ " WHERE " + KEY_ID_OPDATA + " = " + posData.getId();

		// If a row with this id already exists, the sample was stored before and nothing is
		// written.
		Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, null);

		// if the count of the queried data is zero the posData id is not
		// present
		if (cursor.getCount() == 0) {
			// creating content values
			ContentValues values = createContentValuesFromOperationData(posData);

			// inserting values in db
			try {
				sqLiteDatabase.insertOrThrow(TABLE_POSITIONDATA, null, values);
				Log.d(TAG, "Server Information Saved to DB");
			} catch (Exception e) {
				Log.e(TAG, "Error in INSERT DB: " + e.getLocalizedMessage());
			} finally {
				cursor.close();
				sqLiteDatabase.close();
			}

		} else {
			cursor.close();
			sqLiteDatabase.close();
		}
	}

	/*
	 * This function returns all the OperationalPositionData inserted in DB
	 */
	public List<OperationalPositionData> getAllPositionData() {
		// Returns every stored sample, whether sent or not.
		List<OperationalPositionData> activities = new LinkedList<OperationalPositionData>();

		// Select all query
		String query = "SELECT  * FROM " + TABLE_POSITIONDATA;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		// going over all tuples
		if (cursor.moveToFirst()) {
			do {
				OperationalPositionData posData = new OperationalPositionData();
				getPositionDataFromDBRecord(posData, cursor);

				activities.add(posData);
			} while (cursor.moveToNext());
		}

		Log.d(TAG, "getAllPositionData: " + activities.toString());

		cursor.close();
		// close the database connection
		db.close();

		return activities;
	}

	/*
	 * This function deletes Activity Data inserted in DB
	 */
	public void deleteAllActivityEntries() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Only position_data is cleared; trip ids in unsent_trip stay queued.
		db.delete(TABLE_POSITIONDATA, null, null);
	}

	/*
	 * This methods retrieves all OperationalPositionData from a database record
	 */
	private void getPositionDataFromDBRecord(OperationalPositionData posData,
			Cursor cursor) {
		// Fills posData in place. Any failure, such as a NULL trip_id reaching parseInt, is logged
		// and ends the fill here, so the remaining fields keep their defaults and the caller still
		// adds the object.
		try {
			posData.setId(Integer.parseInt(cursor.getString(cursor
					.getColumnIndex(KEY_ID_PRIM))));
			posData.setTripId(Integer.parseInt(cursor.getString(cursor
					.getColumnIndex(KEY_TRIP_ID))));

			posData.setLocation(new EnrichLocation());

			posData.getLocation().setLatitude(
					cursor.getDouble(cursor.getColumnIndex(KEY_LAT)));
			posData.getLocation().setLongitude(
					cursor.getDouble(cursor.getColumnIndex(KEY_LNG)));

			posData.getLocation().setTimestamp(
					cursor.getLong(cursor.getColumnIndex(KEY_TIME)));

			posData.getLocation().setAccuracy(
					cursor.getFloat(cursor.getColumnIndex(KEY_ACCURACY)));

			posData.getLocation().setBearing(
					cursor.getFloat(cursor.getColumnIndex(KEY_BEARING)));

			posData.getLocation().setSpeed(
					cursor.getFloat(cursor.getColumnIndex(KEY_SPEED)));

			posData.setActivity(new PersonalActivity());

			posData.getActivity().setFinalActivity(
					cursor.getString(cursor.getColumnIndex(KEY_ACTIVITY)));

			posData.getActivity().setFinalConfidence(
					cursor.getInt(cursor.getColumnIndex(KEY_CONF)));
			posData.setSensorData(new Sensor());
			posData.getSensorData().setHumidity(
					cursor.getInt(cursor.getColumnIndex(KEY_HUMIDITY)));
			posData.getSensorData().setId(
					cursor.getString(cursor.getColumnIndex(KEY_ID_SENSOR)));
			posData.getSensorData().setNo2(
					cursor.getInt(cursor.getColumnIndex(KEY_NO2)));
			posData.getSensorData().setTemperature(
					cursor.getDouble(cursor.getColumnIndex(KEY_TEMP)));
			posData.getSensorData().setVoltage(
					cursor.getInt(cursor.getColumnIndex(KEY_VOLTAGE)));

			// Any non-zero value counts as true.
			posData.setValidLocation(cursor.getInt(cursor
					.getColumnIndex(KEY_VALID_GEO)) == 0 ? false : true);

			posData.setValidActivity(cursor.getInt(cursor
					.getColumnIndex(KEY_VALID_ACTIVITY)) == 0 ? false : true);

			posData.setSentToServer(cursor.getInt(cursor
					.getColumnIndex(KEY_SENT_TO_SERVER)) == 0 ? false : true);

		} catch (Exception e) {
			Log.d(TAG, "getPositionDataFromDBRecord - Error extracting from DB record: "
					+ e.getLocalizedMessage());
		}
	}

	/*
	 * This methods retrieves all OperationalTrip data from a database record
	 */
	private void getTripFromDBRecord(OperationalTrip trip, Cursor cursor) {
		try {
			// A NULL trip_id makes parseInt throw; the trip is then returned with its tripId
			// unset.
			trip.setTripId(Integer.parseInt(cursor.getString(cursor
					.getColumnIndex(KEY_TRIP_ID))));

		} catch (Exception e) {
			Log.d(TAG, "getTripFromDBRecord - Error extracting from DB record: "
					+ e.getLocalizedMessage());
		}
	}

	/*
	 * This Function creates ContentValues from OperationData
	 */
	private ContentValues createContentValuesFromOperationData(
			OperationalPositionData posData) {

		// getLocation, getActivity and getSensorData must be non-null, or this throws. The sent
		// column is left out, so the insert takes its default of 0.
		ContentValues values = new ContentValues();

		values.put(KEY_ID_OPDATA, posData.getId());
		values.put(KEY_TRIP_ID, posData.getTripId());
		values.put(KEY_LAT, posData.getLocation().getLatitude());
		values.put(KEY_LNG, posData.getLocation().getLongitude());
		values.put(KEY_TIME, posData.getLocation().getTimestamp());
		values.put(KEY_ACCURACY, posData.getLocation().getAccuracy());
		values.put(KEY_BEARING, posData.getLocation().getBearing());
		values.put(KEY_SPEED, posData.getLocation().getSpeed());
		values.put(KEY_ACTIVITY, posData.getActivity().getFinalActivity());

		values.put(KEY_CONF, posData.getActivity().getFinalConfidence());
		values.put(KEY_ID_SENSOR, posData.getSensorData().getId());
		values.put(KEY_NO2, posData.getSensorData().getNo2());
		values.put(KEY_TEMP, posData.getSensorData().getTemperature());
		values.put(KEY_HUMIDITY, posData.getSensorData().getHumidity());
		values.put(KEY_VOLTAGE, posData.getSensorData().getVoltage());
		values.put(KEY_VALID_GEO, (posData.isValidLocation() ? 1 : 0));
		values.put(KEY_VALID_ACTIVITY, (posData.isValidActivity() ? 1 : 0));

		return values;
	}

	/*
	 * This function returns all the unsent Operational Position data inserted
	 * in DB
	 */
	List<OperationalPositionData> getAllUnsentActivities() {
		List<OperationalPositionData> positionDatas = new LinkedList<>();

		SQLiteDatabase db = null;
		Cursor cursor = null;

		// Selects only rows whose sent flag is 0. On an exception, the rows read so far are still
		// returned.
		String query = "SELECT * FROM " + TABLE_POSITIONDATA + " WHERE "
				+ KEY_SENT_TO_SERVER + " = 0";

		try {
			db = this.getWritableDatabase();
			cursor = db.rawQuery(query, null);

			// going over all tuples
			if (cursor.moveToFirst()) {
				do {
					OperationalPositionData posData = new OperationalPositionData();
					getPositionDataFromDBRecord(posData, cursor);

					positionDatas.add(posData);
				} while (cursor.moveToNext());
			}

			Log.d(TAG, "getAllUnsentPositionsData: " + positionDatas.size());
		} catch (Exception e) {
			Log.e(TAG,
					"Exception getAllUnsentActivities: "
							+ e.getLocalizedMessage());
		} finally {
			if (db != null) {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return positionDatas;
	}
	
	/*
	 * This function return row count by trip id
	 */
	public int getPositionDataCountPerTrip(int trip_id)
	{
		int retVal = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// Counts every row of the trip regardless of its sent flag. Returns 0 when nothing matches
		// or the query fails.
		String query = "SELECT count(*) AS COUNTER FROM " + TABLE_POSITIONDATA + " WHERE "
				+ KEY_TRIP_ID + " = " + trip_id;

		try {
			db = this.getWritableDatabase();
			cursor = db.rawQuery(query, null);

			if (cursor.moveToFirst()) {
				retVal = cursor.getInt(cursor.getColumnIndex("COUNTER"));
				
			}
			Log.d(TAG, "getPositionDataCountPerTrip: " + retVal);
		} catch (Exception e) {
			Log.e(TAG, "Exception getPositionDataCountPerTrip: "
					+ e.getLocalizedMessage());
		} finally {
			if (db != null) {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}
		
		return retVal;
	}

	/*
	 * This function returns all the Operational Position data of a trip
	 * inserted in DB
	 */
	public List<OperationalPositionData> getAllUnsentPositionDataPerTrip(int trip_id) {
		List<OperationalPositionData> positionDatas = new LinkedList<>();

		SQLiteDatabase db = null;
		Cursor cursor = null;

		// Rows are chosen by trip id alone; the sent flag is not checked here.
		String query = "SELECT * FROM " + TABLE_POSITIONDATA + " WHERE "
				+ KEY_TRIP_ID + " = " + trip_id;

		try {
			db = this.getWritableDatabase();
			cursor = db.rawQuery(query, null);

			// going over all tuples
			if (cursor.moveToFirst()) {
				do {
					OperationalPositionData posData = new OperationalPositionData();
					getPositionDataFromDBRecord(posData, cursor);

					positionDatas.add(posData);
				} while (cursor.moveToNext());
			}

			Log.d(TAG, "getAllUnsentPositionsData: " + positionDatas.size());
		} catch (Exception e) {
			Log.e(TAG,
					"Exception getAllUnsentActivities: "
							+ e.getLocalizedMessage());
		} finally {
			if (db != null) {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return positionDatas;
	}

	/*
	 * This function saves an UnsentTrip in DB
	 */
	public void saveUnsentTrip(int tripId) {
		Log.d(TAG, "saveUnsentTrip: " + tripId);
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

		// check if a trip with input Id is already present
		ContentValues valuesGetId = new ContentValues();
		valuesGetId.put(KEY_TRIP_ID, tripId);

		String selectQuery = "SELECT * FROM " + TABLE_UNSENTTRIP + " WHERE "
				+ KEY_TRIP_ID + " = " + tripId;

		// As in addTripId, a trip id that is already queued is not inserted a second time.
		Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, null);

		// if the count of the queried data is zero the tripId is not
		// present
		if (cursor.getCount() == 0) {
			// creating content values
			ContentValues values = new ContentValues();
			values.put(KEY_TRIP_ID, tripId);

			// inserting values in db
			try {
				sqLiteDatabase.insertOrThrow(TABLE_UNSENTTRIP, null, values);
			} catch (Exception e) {
				Log.e(TAG, "Error in INSERT DB: " + e.getLocalizedMessage());
			} finally {
				cursor.close();
				sqLiteDatabase.close();
			}

		} else {
			cursor.close();
			sqLiteDatabase.close();
		}
	}

	/*
	 * This function returns all the unsent trip inserted in DB
	 */
	public List<OperationalTrip> getAllUnsentTrip() {
		List<OperationalTrip> trips = new LinkedList<>();

		SQLiteDatabase db = null;
		Cursor cursor = null;

		// Returns one OperationalTrip per queued row, carrying only the trip id.
		String query = "SELECT * FROM " + TABLE_UNSENTTRIP + " ";

		try {
			db = this.getWritableDatabase();
			cursor = db.rawQuery(query, null);

			// going over all tuples
			if (cursor.moveToFirst()) {
				do {
					OperationalTrip trip = new OperationalTrip();
					getTripFromDBRecord(trip, cursor);

					trips.add(trip);
				} while (cursor.moveToNext());
			}

			Log.d(TAG, "getAllUnsentTrip: " + trips.size());
		} catch (Exception e) {
			Log.e(TAG,
					"Exception getAllUnsentTrip: " + e.getLocalizedMessage());
		} finally {
			if (db != null) {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return trips;
	}

	public void deleteTrip(int tripId) {
		Log.d(TAG, "deleteUnsentTrip: " + tripId);
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		// Only the queue entry is removed. If position rows for the trip remain,
		// adjustStoreAndForward will queue it again.
		sqLiteDatabase.delete(TABLE_UNSENTTRIP, KEY_TRIP_ID + " = ?",
				new String[] { String.valueOf(tripId) });
		sqLiteDatabase.close();

	}

	/*
	 * This function saves Trip ID in DB
	 */
	public void addTripId(Integer tripId) {
		// tripId must be non-null; calling toString on null throws before anything is stored.
		Log.d(TAG, "TripID: " + tripId.toString());

		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

		// check if a trip with input Id is already present
		String selectQuery = "SELECT * FROM " + TABLE_UNSENTTRIP + " WHERE "
				+ KEY_TRIP_ID + " = " + tripId;

		Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, null);

		// if the count of the queried data is zero the tripId is not
		// present
		if (cursor.getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put(KEY_TRIP_ID, tripId);
			// inserting values in db
			try {
				sqLiteDatabase.insertOrThrow(TABLE_UNSENTTRIP, null, values);
			} catch (Exception e) {
				Log.e(TAG, "Error in INSERT DB: " + e.getLocalizedMessage());
			} finally {
				cursor.close();
				sqLiteDatabase.close();
			}
		} else {
			cursor.close();
			sqLiteDatabase.close();
		}
	}

	/*
	 * This function adds to the unsent trip table every trip of the position
	 * data that is not yet present there
	 */
	public void adjustStoreAndForward() {
		Log.d(TAG, "adjustSF");
		SQLiteDatabase sqLiteDatabase = null;
		Cursor cursor = null;
		try {
			sqLiteDatabase = this.getWritableDatabase();

			// Selects trip ids that have position rows but no queue entry. With NOT IN, a single
			// NULL trip_id in unsent_trip makes the condition never true, so no trip is added.
			String selectQuery = " SELECT DISTINCT "
					+ TABLE_POSITIONDATA
					+ "."
					+ KEY_TRIP_ID
					+ " FROM "
					+ TABLE_POSITIONDATA
					+ " WHERE "
					+ TABLE_POSITIONDATA
					+ "."
					+ KEY_TRIP_ID
					+ " NOT IN ( SELECT "
					+ KEY_TRIP_ID
					+ " FROM "
					+ TABLE_UNSENTTRIP
					+ ")";

			cursor = sqLiteDatabase.rawQuery(selectQuery, null);

			// insert each missing trip id
			if (cursor.moveToFirst()) {
				do {
					int tripId = Integer.parseInt(cursor.getString(cursor
							.getColumnIndex(KEY_TRIP_ID)));
					// An insert failure jumps to the catch and ends the loop. Ids inserted before
					// it are kept, since each insert commits on its own.
					ContentValues values = new ContentValues();
					values.put(KEY_TRIP_ID, tripId);
					// inserting values in db
					sqLiteDatabase.insertOrThrow(TABLE_UNSENTTRIP, null, values);

					Log.d(TAG, "UnsentTripTable aligned!");
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Log.e(TAG, "Exception: ", e);
		} finally {
			if (sqLiteDatabase != null) {
				if (cursor != null) {
					cursor.close();
				}
				sqLiteDatabase.close();
			}
		}

	}

	/* runs the given query and returns its result and a status message */

	public ArrayList<Cursor> getData(String Query) {
		// get writable database
		SQLiteDatabase sqlDB = this.getWritableDatabase();
		// The single status column is spelled "mesage"; callers must read it by that name.
		String[] columns = new String[] { "mesage" };
		// an array list of cursor to save two cursors one has results from the
		// query
		// other cursor stores error message if any errors are triggered
		ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
		MatrixCursor Cursor2 = new MatrixCursor(columns);
		// Slot 0 holds the query result, or stays null when the result is empty or the query
		// fails. Slot 1 always ends up holding the one-row status cursor.
		alc.add(null);
		alc.add(null);

		try {
			// execute the query results
			Cursor c = sqlDB.rawQuery(Query, null);
			Cursor2.addRow(new Object[] { "Success" });
			alc.set(1, Cursor2);
			// Only a non-empty result is returned, already moved to its first row. Closing it, and
			// the connection left open here, is up to the caller; an empty result is closed here.
			if (null != c && c.getCount() > 0) {

				alc.set(0, c);
				c.moveToFirst();

				return alc;
			} else {
				if (null != c) c.close();
				return alc;
			}
		} catch (Exception ex) {

			Log.d("printing exception", ex.getMessage());

			// if any exceptions are triggered save the error message to cursor
			Cursor2.addRow(new Object[] { "" + ex.getMessage() });
			alc.set(1, Cursor2);
			return alc;
		}

	}

}
