package it.weltenex.elise.utility;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import it.weltenex.elise.R;
import it.weltenex.elise.activities.CoreActivity;
import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.implementation.ActivityRecognitionScan;
import it.weltenex.elise.implementation.BluetoothManager;
import it.weltenex.elise.implementation.ReadBluetoothThread;
import it.weltenex.elise.implementation.SaveTripIdToDb;
import it.weltenex.elise.model.Sensor;
import it.weltenex.elise.model.Trip;
import it.weltenex.elise.receivers.ActivityReceiver;
import it.weltenex.elise.receivers.ErrorReceiver;
import it.weltenex.elise.receivers.FindBluetoothReceiver;
import it.weltenex.elise.receivers.LocationReceiver;
import it.weltenex.elise.receivers.PairBluetoothReceiver;
import it.weltenex.elise.receivers.SensorBatteryReceiver;
import it.weltenex.elise.services.LocationService;
import it.weltenex.elise.services.ReadDataBufferService;
import it.weltenex.elise.services.ReadSensorService;
import it.weltenex.elise.services.UnsentPositionDataService;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * In questa classe ci sono i principali metodi utili per l'applicazione
 */

public class Utility {

	/**
	 * Metodo che permette di resettare la configurazione
	 * @param ctx
	 */
	public static void resetConfiguration(final Context ctx){
		new AlertDialog.Builder(ctx)
		.setTitle(R.string.utlDialogResetTitle)
		.setMessage(R.string.utlDialogReset)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				try{

					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// The preferences are applied before the services stop, so a later exception
					// still leaves the configuration cleared. tripId is not removed here.
					editor.remove("paired");
					editor.remove("qrCode");

					editor.remove("sensorJson");
					editor.remove("locationJson");
					editor.remove("activityJson");
					editor.apply();

					// Every stop goes through eliseActivityReference, which must be set, as must
					// EliseActivity.eliseActivityReference inside isMyServiceRunning.
					if(isMyServiceRunning(ReadSensorService.class)){
						EliseActivity.eliseActivityReference.stopBluetoothService();
					}

					if(isMyServiceRunning(ReadDataBufferService.class)){
						EliseActivity.eliseActivityReference.stopReadBufferService();
					}

					if(EliseActivity.endTripTimer!=null)
						EliseActivity.eliseActivityReference.stopCountDownTimer();

					if(EliseActivity.sensorBatteryTimer!=null && EliseActivity.sensorBatteryTimer.isRunning())
						EliseActivity.eliseActivityReference.stopSensorBatteryTimer();

					if(isMyServiceRunning(LocationService.class)){
						EliseActivity.eliseActivityReference.stopLocationService();
					}

					if(isMyServiceRunning(UnsentPositionDataService.class)){
						EliseActivity.eliseActivityReference.stopUnsentPositionDataService();
					}

					if(EliseActivity.arclient!=null)
						ActivityRecognitionScan.stopActivityUpdate();

					EliseActivity.canRegister = false;
					// -1 means no trip in progress, so nothing is closed.
					int tripIdSharedPref = sharedPreferences.getInt("tripId", -1); //se c'è un viaggio in corso
					if(tripIdSharedPref != -1) {
						Log.d("Reset Configuration","Richiesto: Reset configurazione mentre il viaggio \u00e8 in corso.");

						// Esegui il check per vedere se sono presenti dei PositionData ancora da inviare
						boolean arePosData = EliseActivity.positionDataServerManager.checkPositionDataPerTrip(tripIdSharedPref);

						// With position data still unsent, the trip is only recorded for later.
						// sendUnsentTrip will close it once the data has gone.
						if(arePosData) {
							// Se sono presenti dei PositionData non inviati, allora salvo il tripId
							Log.d("Reset Configuration","PositionData unsent presenti: Salvo l'id del viaggio");
							EliseActivity.positionDataServerManager.saveUnsentTrip(tripIdSharedPref);
						}
						else {
							//Salvo il trip id nel db
							SaveTripIdToDb saveTripId = new SaveTripIdToDb(ctx);
							saveTripId.execute(tripIdSharedPref);

							// Invio al server la richiesta di End Trip
							EliseActivity.serverManager.setCtx(EliseActivity.eliseActivityReference);
							// The End Trip request is sent with no body, unlike the tripUnsent
							// call in sendUnsentTrip.
							EliseActivity.serverManager.routeToServerSynchronous(CoreActivity.P.getProperty("ENDPOINT_END_TRIP"), null);
						}
					}

					//Starto l'activity
					if(EliseActivity.ctx != null){
						Intent implEliseIntent = new Intent(EliseActivity.ctx, EliseActivity.class);
						implEliseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The dialog is dismissed before starting the activity with NEW_TASK,
						// which is required because the start comes from a stored context rather
						// than this click.
						dialog.dismiss();
						EliseActivity.ctx.startActivity(implEliseIntent);
					}

				}catch(Exception e){
					// Any failure in the steps above lands here, so the reset may be partial.
					// Earlier steps are not undone.
					Log.e("Reset Configuration","Error during Reset Configuration");
					CoreActivity.showToast(R.string.utlErrorReset, Toast.LENGTH_SHORT);
				}

			}
		})
		.setNegativeButton(android.R.string.no, null).show(); //non fare niente
	}


	/**
	 * Metodo che mi permette di sapere se un servizio è in esecuzione
	 * @param serviceClass
	 * @return
	 */
	public static boolean isMyServiceRunning(Class<?> serviceClass) {

		// Matches by fully qualified class name against every running service, since
		// Integer.MAX_VALUE puts no limit on the list.
		ActivityManager manager = (ActivityManager) EliseActivity.eliseActivityReference.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}

		return false;
	}



	/**
	 * Metodo per vedere se posso usare il dato e quindi se hai wi-fi oppure mobile
	 * @param ctx
	 * @return
	 */
	public static boolean isNetworkAvailable(Context ctx) {

		ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		// Returns false when there is no active network.
		if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
			return true;
		}
		return false;
	}

	/**
	 * Metodo che imposta alcuni parametri per la connessione
	 * @return HttpClient
	 */
	public static HttpClient getHttpClient(){

		HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts are in milliseconds: 50 seconds to connect and 50 seconds of silence on
		// the socket.
		int timeoutConnection = 50000; 
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 50000; 
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		return httpclient;
	}

	/**
	 * Metodo per disabilitare i receiver di errore, posizione e attività
	 * @param context
	 */
	public static void unregisterReceiver(Context context){

		//devo controllare se il Receiver è acceso o spento
		ComponentName errorReciverComp = new ComponentName(context, ErrorReceiver.class);
		ComponentName locationReciverComp = new ComponentName(context, LocationReceiver.class);
		ComponentName activityReciverComp = new ComponentName(context, ActivityReceiver.class);

		// DEFAULT counts as enabled because the manifest state then applies, so both states are
		// switched to DISABLED. DONT_KILL_APP keeps the running process alive.
		if(context.getPackageManager().getComponentEnabledSetting(errorReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				|| context.getPackageManager().getComponentEnabledSetting(errorReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT){
			//disabilito l'intent receiver
			context.getPackageManager().setComponentEnabledSetting(errorReciverComp, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}

		if(context.getPackageManager().getComponentEnabledSetting(locationReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				|| context.getPackageManager().getComponentEnabledSetting(locationReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT){
			//disabilito l'intent receiver
			context.getPackageManager().setComponentEnabledSetting(locationReciverComp, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}

		if(context.getPackageManager().getComponentEnabledSetting(activityReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				|| context.getPackageManager().getComponentEnabledSetting(activityReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT){
			//disabilito l'intent receiver
			context.getPackageManager().setComponentEnabledSetting(activityReciverComp, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
	}

	/**
	 * Metodo che disabilita il receiver relativo al bluetooth
	 * @param context
	 */
	public static void unregisterBTReceiver(Context context){

		//devo controllare se il Receiver è acceso o spento
		ComponentName btReciverComp = new ComponentName(context, PairBluetoothReceiver.class);
		if(context.getPackageManager().getComponentEnabledSetting(btReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				|| context.getPackageManager().getComponentEnabledSetting(btReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT){
			//disabilito l'intent receiver
			context.getPackageManager().setComponentEnabledSetting(btReciverComp, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
	}

	/**
	 * Metodo che disabilita il receiver relativo al bluetooth quando si cerca il sensore
	 */
	public static void unregisterBTFindReceiver(Context context){

		//devo controllare se il Receiver è acceso o spento
		ComponentName findBtReciverComp = new ComponentName(context, FindBluetoothReceiver.class);
		if(context.getPackageManager().getComponentEnabledSetting(findBtReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				|| context.getPackageManager().getComponentEnabledSetting(findBtReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT){
			//disabilito l'intent receiver
			context.getPackageManager().setComponentEnabledSetting(findBtReciverComp, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
	}

	/**
	 * Metodo che disabilita il receiver relativo alla batteria del sensore
	 */
	public static void unregisterSensorBatteryReceiver(Context context){

		//devo controllare se il Receiver è acceso o spento
		ComponentName sensorBattReceiverComp = new ComponentName(context, SensorBatteryReceiver.class);
		if(context.getPackageManager().getComponentEnabledSetting(sensorBattReceiverComp) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				|| context.getPackageManager().getComponentEnabledSetting(sensorBattReceiverComp) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT){
			//disabilito l'intent receiver
			context.getPackageManager().setComponentEnabledSetting(sensorBattReceiverComp, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
	}

	/**
	 * Metodo per abilitare i receiver di errore, posizione e attività
	 * @param context
	 */
	public static void enableReceiver(Context context){

		//devo controllare se il Receiver è acceso o spento
		ComponentName errorReciverComp = new ComponentName(context, ErrorReceiver.class);
		ComponentName locationReciverComp = new ComponentName(context, LocationReceiver.class);
		ComponentName activityReciverComp = new ComponentName(context, ActivityReceiver.class);

		// Only an explicit DISABLED is switched back. A receiver in DEFAULT state is left to the
		// manifest.
		if(context.getPackageManager().getComponentEnabledSetting(errorReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED){
			//abilito l'intent receiver
			context.getPackageManager().setComponentEnabledSetting(errorReciverComp, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}

		if(context.getPackageManager().getComponentEnabledSetting(locationReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED){
			//abilito l'intent receiver
			context.getPackageManager().setComponentEnabledSetting(locationReciverComp, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}

		if(context.getPackageManager().getComponentEnabledSetting(activityReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED){
			//abilito l'intent receiver
			context.getPackageManager().setComponentEnabledSetting(activityReciverComp, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
	}

	/**
	 * Metodo che abilita il receiver relativo alla batteria del sensore
	 * @param context
	 */
	public static void enableSensorBatteryReceiver(Context context){

		//devo controllare se il Receiver è acceso o spento
		ComponentName sensorBatteryReciverComp = new ComponentName(context, SensorBatteryReceiver.class);
		if(context.getPackageManager().getComponentEnabledSetting(sensorBatteryReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED){
			//abilito l'intent receiver
			context.getPackageManager().setComponentEnabledSetting(sensorBatteryReciverComp, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
	}


	/**
	 * Metodo per abilitare il receiver relativo al bluetooth
	 * @param context
	 */
	public static boolean enableBTReceiver(Context context){

		//devo controllare se il Receiver è acceso o spento
		ComponentName btReciverComp = new ComponentName(context, PairBluetoothReceiver.class);
		// Returns true only when this call changed the state. False means it was already ENABLED
		// or in DEFAULT.
		if(context.getPackageManager().getComponentEnabledSetting(btReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED){
			//abilito l'intent receiver
			context.getPackageManager().setComponentEnabledSetting(btReciverComp, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			return true;
		}else return false;
	}

	/**
	 * Metodo per abilitare il receiver relativo al bluetooth quando si cerca il sensore
	 * @param context
	 */
	public static boolean enableBTFReceiver(Context context){

		//devo controllare se il Receiver è acceso o spento
		ComponentName findBtReciverComp = new ComponentName(context, FindBluetoothReceiver.class);
		// Same rule as enableBTReceiver: true only if the receiver was DISABLED and has just been
		// enabled.
		if(context.getPackageManager().getComponentEnabledSetting(findBtReciverComp) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED){
			//abilito l'intent receiver
			context.getPackageManager().setComponentEnabledSetting(findBtReciverComp, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			return true;
		} else return false;
	}


	/**
	 * Copies the data from one InputStream to an OutputStream
	 */
	public static void CopyStream(InputStream is, OutputStream os)
	{
		// Any exception ends the copy and is thrown on, so a partial copy is not taken for a full
		// one. Neither stream is closed here; the caller owns both.
		try{

			final int buffer_size = 1024;
			byte[] bytes = new byte[buffer_size];
			for(;;)
			{
				// read may return fewer than 1024 bytes, so only count bytes are written. -1 marks
				// end of stream.
				int count = is.read(bytes, 0, buffer_size); // checks for EOF
				if(count == -1) break; //esco dal ciclo
				os.write(bytes, 0, count); // copy the data to the outputstream
			}

		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Creo un arraylist di trip a partire da un arraylist di mappe
	 * @param tripMaps
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static ArrayList<Trip> fromMapToTrips(ArrayList tripMaps) {

		ArrayList<Trip> trips = new ArrayList<Trip>();

		for(int i = 0; i < tripMaps.size(); i++){

			// Every element must be a LinkedTreeMap, as Gson produces for untyped objects, or the
			// cast throws.
			LinkedTreeMap<String, Object>tripMap = (LinkedTreeMap) tripMaps.get(i);

			Trip trip = new Trip();

			// Entries without departureTime are skipped, so the result can be shorter than the
			// input.
			if(tripMap.get("departureTime") != null){
				trip.setDepartureTime(tripMap.get("departureTime") != null ? tripMap.get("departureTime").toString() : null);
				trip.setDuration(tripMap.get("duration") != null ? tripMap.get("duration").toString() : null);
				trip.setDurationUnit(tripMap.get("durationUnit") != null ? tripMap.get("durationUnit").toString() : null);
				trip.setPathLength(tripMap.get("pathLength") != null ? tripMap.get("pathLength").toString() : null);
				trip.setPathLengthUnit(tripMap.get("pathLengthUnit") != null ? tripMap.get("pathLengthUnit").toString() : null);
				trip.setPreview(tripMap.get("preview") != null ? tripMap.get("preview").toString() : null);
				// Gson stores untyped JSON numbers as Double, so "12.0" is parsed as a double and
				// truncated to 12. A missing tripId becomes 0.
				trip.setTripId(tripMap.get("tripId") != null ? Double.valueOf(tripMap.get("tripId").toString()).intValue() : 0);

				trips.add(trip);
			}
		}

		return trips;
	}

	/**
	 * Fills the info window views. The three ids and the semaphore image must exist in v's layout.
	 */
	public static void setDataInfoWindow(View v, String no2, String temperature, String umidita) {
		TextView temperatureText = (TextView) v.findViewById(R.id.txt_temperature);
		temperatureText.setText(temperature);
		TextView humidityText = (TextView) v.findViewById(R.id.txt_humidity);
		humidityText.setText(umidita);

		ImageView img_temperature = (ImageView) v.findViewById(R.id.img_temperature);
		img_temperature.setImageResource(R.drawable.sun_img);

		ImageView img = (ImageView) v.findViewById(R.id.img_semaphore);

		// Only NumberFormatException is caught, so "-" and non-numeric text both end grey, but no2
		// must not be null.
		try {

			if(no2.equals("-")) {
				img.setImageResource(R.drawable.semaphore_grey_img);
			}
			else {
				int emissioneNO2 = Utility.getPollutionLevel(Integer.parseInt(no2));

				// Level 10 matches the green branch first, so yellow effectively covers 11 to 20
				// and red anything above 20. A negative level matches no branch and leaves the
				// image unchanged.
				if(emissioneNO2 <= Constants.LEVEL.NO2_THRESHOLD_MEDIUM && emissioneNO2 >= Constants.LEVEL.NO2_THRESHOLD_LOW) img.setImageResource(R.drawable.semaphore_green_img);
				else if(emissioneNO2 >= Constants.LEVEL.NO2_THRESHOLD_MEDIUM && emissioneNO2 <= Constants.LEVEL.NO2_THRESHOLD_HIGH) img.setImageResource(R.drawable.semaphore_yellow_img);
				else if(emissioneNO2 >= Constants.LEVEL.NO2_THRESHOLD_HIGH) img.setImageResource(R.drawable.semaphore_red_img);
			}
		} catch (NumberFormatException nfe) {
			img.setImageResource(R.drawable.semaphore_grey_img);
		}
	}	


	/**
	 * Maps a raw NO2 reading to a small integer level through a piecewise linear curve. Readings
	 * below 28000 give 0, and from 48987 on it is 0.006 * value, so 50000 gives 300 and then level
	 * 30.
	 */
	public static int getPollutionLevel(Integer no2Value) {

		long no2Long = no2Value.longValue();

		double retValDouble = 0;
		int retVal = 0; 

		// Each range includes its lower bound, so every reading falls in one linear segment.
		// Example: 40000 gives 0.00275*40000 - 77 = 33, and 33 / 10 truncates to level 3.
		if(no2Long < 28000) {
			retValDouble = 0;
		}
		else if((no2Long >= 28000)&&(no2Long < 46184)) {
			retValDouble = 0.00275*no2Long - 77;
		}
		else if((no2Long >= 46184)&&(no2Long < 48191)) {
			retValDouble = 0.0249*no2Long - 1100;
		}
		else if((no2Long >= 48191)&&(no2Long < 48704)) {
			retValDouble = 0.0975*no2Long - 4597;

		}
		else if((no2Long >= 48704)&&(no2Long < 48935)) {
			retValDouble = 0.2164*no2Long - 10392;

		}
		else if((no2Long >= 48935)&&(no2Long < 48940)) {
			retValDouble = 10*no2Long - 489150;
		}
		else if((no2Long >= 48940)&&(no2Long < 48987)) {
			retValDouble = 1.0638*no2Long - 51814;

		}
		else if((no2Long >= 48987)) retValDouble = 0.006*no2Long;

		// The int cast truncates toward zero, so any scaled value below 10 becomes level 0.
		if (retValDouble != 0) retVal = (int) (retValDouble / 10.0);

		return retVal;
	}

	/**
	 * Only when checkAndSendUnsentTrip reports success are the stored trip ids cleared and an End
	 * Trip call sent for each, flagged with tripUnsent.
	 */
	public static void sendUnsentTrip(Context ctx) {

		// Controllo se ci sono dei PositionData e nel caso li invio
		boolean retVal = EliseActivity.positionDataServerManager.checkAndSendUnsentTrip();

		if(retVal) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			Set<String> unsentTrips = prefs.getStringSet("UnsentTrips", null);
			SharedPreferences.Editor editor = prefs.edit();

			editor.remove("UnsentTrips");
			editor.apply();

			// The set was read before the key was removed, so the loop still has every id. Each
			// entry must parse as an int.
			for(String unsentTrip : unsentTrips) {
				Log.d("Utility - sendUnsentTrip","PositionData unsent ALL sent. Let's call End Trip API");
				JsonObject jsonObject = new JsonObject();
				jsonObject.addProperty("tripUnsent",true); //si passa automaticamente true
				jsonObject.addProperty("tripId", Integer.parseInt(unsentTrip));
				EliseActivity.serverManager.setCtx(ctx);
				EliseActivity.serverManager.routeToServerSynchronous(CoreActivity.P.getProperty("ENDPOINT_END_TRIP"), jsonObject);
			}

		}
	}

	/**
	 * Metodo che legge il livello della batteria del sensore
	 */
	public static void ReadSensorBattery(Context context) {
		/**
		 * Se sto viaggiando leggo il livello della batteria dalle SharedPreferences facendolo poi arrivare al controller.
         * Altrimenti inizializzo il bluetooth, mi connetto al sensore e lancio la richiesta di lettura della batteria.
		 */

		if(EliseActivity.moving && isMyServiceRunning(ReadSensorService.class) && context != null) {
			// During a trip with ReadSensorService running, the battery level comes from the last
			// stored sensor JSON instead of a new Bluetooth connection. With nothing stored, no
			// broadcast is sent.
			Log.d("Utility Class","Read Sensor Battery from Shared Preferences");

			String sensorJson = PreferenceManager.getDefaultSharedPreferences(context).getString("sensorJson", null);
			if(sensorJson != null) {
				Gson gson = new Gson();
				Sensor sensor = gson.fromJson(sensorJson, Sensor.class);
				// The action string must match the filter of whoever listens for the battery
				// level.
				Intent i = new Intent("it.weltenex.eliseactivity.sensor.SENSOR_BATTERY_LEVEL");
				i.putExtra("SensorVoltage", sensor.getVoltage());
				context.sendBroadcast(i);
			}

		}
		else {
			// Initializes Bluetooth only if no device is known yet. The read command is sent only
			// when the socket actually connected; otherwise nothing happens.
			if(BluetoothManager.getmDevice() == null) BluetoothManager.bluetoothInitialization();
			ReadBluetoothThread readBTth = new ReadBluetoothThread(BluetoothManager.getmDevice(), context, true);
			readBTth.connectBT();
			if(readBTth.mmSocket != null && readBTth.mmSocket.isConnected()) {
				Log.d("Utility Class","Read Sensor Battery from Sensor");
				readBTth.execute("*D+");
			}
		}
	}

	/**
	 * Holds one Gson instance built once and shared by all calls. Gson instances can be used from
	 * several threads.
	 */
	public static class ConvertJsonToObject {

		private static Gson gson;
		static {
			gson = new GsonBuilder().create();
		}
		
		public static final <T> T getFromJSON(String json, Class<T> clazz) {
			return gson.fromJson(json, clazz);
		}
		
		public static final <T> String toJSON(T object) {
			return gson.toJson(object);
		}
		
	}
}
