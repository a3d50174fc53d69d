package it.weltenex.elise.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import it.weltenex.elise.R;
import it.weltenex.elise.implementation.ActivityRecognitionScan;
import it.weltenex.elise.implementation.BluetoothManager;
import it.weltenex.elise.implementation.EliseApplication;
import it.weltenex.elise.implementation.PositionDataServerManager;
import it.weltenex.elise.implementation.SaveTripIdToDb;
import it.weltenex.elise.implementation.ServerManager;
import it.weltenex.elise.services.LocationService;
import it.weltenex.elise.services.ReadDataBufferService;
import it.weltenex.elise.services.ReadSensorService;
import it.weltenex.elise.services.UnsentPositionDataService;
import it.weltenex.elise.timer.SensorBatteryTimer;
import it.weltenex.elise.timer.TripStateTimer;
import it.weltenex.elise.utility.Constants;
import it.weltenex.elise.utility.Log;
import it.weltenex.elise.utility.Utility;

/**
 * Home screen of the app. Its static fields hold state shared with the services, timers and other
 * activities. onStart sends the user through registration, QR code and pairing before any
 * background service is started.
 */
public class EliseActivity extends CoreActivity {

    /**
     * Context used to perform modifications to the ui elements.
     */
    public static Context ctx;

    /**
     * Set in onCreate, so other classes can reach the current instance.
     */
    public static EliseActivity eliseActivityReference;

    /**
     * Class used to implement all the methods that provide data to the server manager.
     */
    public static ServerManager serverManager;

    /**
     * Class used to send position data to the server.
     */
    public static PositionDataServerManager positionDataServerManager;

    /**
     * Timer signalling the end of the current trip.
     */
    public static CountDownTimer endTripTimer;

    /**
     * Null until initSensorBatteryTimer runs. stopSensorBatteryTimer sets it back to null, so the
     * next initialisations builds a new one.
     */
    public static SensorBatteryTimer sensorBatteryTimer;

    /**
     * Class used to instantiate the Google Activity Recognition client object.
     */
    public static ActivityRecognitionScan arclient;

    /**
     * When false, initialisations never builds btIntentService, so it stays null.
     */
    public static boolean useBTdeviceActive = true;

    /**
     * Variables used to set the frequency of updates of the various frames by the Google Activity Recognition API.
     */
    public static long activityUpdateInterval = 45000;

    /**
     * Variables used to set the frequency of updates of the various frames by the Google Location API.
     */
    public static long locationUpdateInterval = 20000;

    /**
     * Variables used to set the frequency of updates of the various frames by the Bluetooth service.
     */
    public static long readSensorUpdateInterval = 60000;

    public static long readBufferUpdateInterval = 25000;

    /**
     * Variables used to set the timeout corresponding to the exit from the trip state.
     */
    public static long countDownEndTripInterval = 480000;

    public static long readUnsentPositionInterval = 300000;

    /**
     * Authentication token read from the preferences.
     */
    public static String token;

    /**
     * Set to this activity in onCreate.
     */
    public static Object cityActivityClass;

    /**
     * Boolean variable set while the activity is in the foreground.
     */
    public static boolean appInFront;

    /**
     * Boolean variable set if user is enabled to register or not.
     */
    public static boolean canRegister = false;

    /**
     * Intents used to start and stop the background services.
     */
    public static Intent locationIntentService = null;
    /**
     * Each intent is null until its init method builds it. The stop methods, except
     * stopLocationService, reset them to null so initialisations or the start methods rebuild them.
     */
    public static Intent btIntentService = null;
    public static Intent rbIntentService = null;
    public static Intent upIntentService = null;

    public final String TAG = this.getClass().getSimpleName();

    /**
     * On any uncaught exception this clears the session, offers a restart dialog, and then always
     * hands the exception to the handler that was installed before.
     */
    public final Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.d(TAG, "UncaughtException Handler");
            try {
                // Cleanup runs before the dialog, so session data is cleared even when no dialog
                // can be shown.
                cleanApp();
                if (coreActivity != null) {
                    new AlertDialog.Builder(coreActivity)
                            .setTitle(R.string.eliseDlgExcTitle)
                            .setMessage(R.string.eliseDlgExc)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    PendingIntent myActivity = PendingIntent.getActivity(
                                            getBaseContext(),
                                            192837,
                                            new Intent(ctx, EliseActivity.class),
                                            PendingIntent.FLAG_ONE_SHOT);

                                    AlarmManager alarm = (AlarmManager) EliseActivity.this.getSystemService(Context.ALARM_SERVICE);
                                    alarm.set(
                                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                            SystemClock.elapsedRealtime() + 15000,
                                            myActivity);
                                    // Ends the process. The one-shot pending intent set on the
                                    // alarm is what reopens EliseActivity.
                                    System.exit(2);
                                }
                            }).show();
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception on UncaughtExceptionHandler method");
            }
            // Reached even when cleanup or the dialog throws, because that exception is caught and
            // only logged.
            defaultUEH.uncaughtException(thread, ex);
        }

    };

    public Thread.UncaughtExceptionHandler defaultUEH;

    /**
     * True while the startup checks in onStart still have to run.
     */
    public static boolean init;

    public static boolean moving = false;

    public BroadcastReceiver locationReceiver;
    public static final boolean useGPS = true;

    public static void setCityActivityClass(Object activityClass) {
        cityActivityClass = activityClass;
    }

    public static void setServerManager(ServerManager serverManager) {
        EliseActivity.serverManager = serverManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        setDataActionBar("Attività Corrente");

        // permitAll disables StrictMode thread checks for the main thread, so blocking calls made
        // there, such as the .get() in cleanApp, are not flagged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Makes the next onStart run the registration, QR code and pairing checks.
        init = true;

        // The static context and references must be set before the receivers, ServerManager and
        // PositionDataServerManager below receive ctx.
        eliseActivityReference = this;
        ctx = this;

        activityReference = this;

        Utility.enableReceiver(ctx);
        Utility.enableSensorBatteryReceiver(ctx);

        setCityActivityClass(this);
        setServerManager(new ServerManager(eliseActivityReference));

        positionDataServerManager = new PositionDataServerManager(ctx);

        // The current default must be saved before it is replaced. If the order were reversed,
        // defaultUEH would be this activity's own handler, and its final call would recurse into
        // itself.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);

        Log.d(TAG, "onCreate ELISE ACTIVITY");


    }

    /**
     * Method used to start the LocationService through its launcher
     */
    public void startLocationService() {
        // Needs locationIntentService to be built by initLocationService first. The running check
        // prevents a second start.
        if (!Utility.isMyServiceRunning(LocationService.class)) {
            startService(locationIntentService);
        }
    }

    /**
     * Method used to start the BluetoothService through its launcher
     */
    public void startBluetoothService() {
        if (btIntentService == null) initReadSensorService();
        if (!Utility.isMyServiceRunning(ReadSensorService.class)) {
            startService(btIntentService);
        }
    }

    /**
     * Method used to start the ReadDataBufferService through its launcher
     */
    public void startReadBufferService() {
        if (rbIntentService == null) initReadBufferService();
        if (!Utility.isMyServiceRunning(ReadDataBufferService.class)) {
            startService(rbIntentService);
        }
    }

    /**
     * Launcher used to start the CountDownTimer
     */
    public void startCountDownTimer() {
        // stopCountDownTimer sets endTripTimer back to null, so each trip builds it again.
        if (endTripTimer == null) initCountDownTimer();
        endTripTimer.start();
    }

    public void startUnsentPositionDataService() {
        if (!Utility.isMyServiceRunning(UnsentPositionDataService.class)) {
            startService(upIntentService);
        }
    }

    public static void startActivityRecognitionService() {
        // Needs arclient from initActivityService.
        if (!ActivityRecognitionScan.isConnected())
            arclient.startActivityRecognitionScan();
    }

    public static void startSensorBatteryTimer() {
        // Does nothing after stopSensorBatteryTimer has set the timer to null, and nothing while
        // it is already running.
        if (sensorBatteryTimer != null && !sensorBatteryTimer.isRunning()) {
            sensorBatteryTimer.startVoltageTimer();
        }
    }

    /**
     * This sets the corresponding image and text to the activity that the Google Activity Recognition API displays.
     *
     * @param txt The text that the API displays.
     * @param id  The image that the API displays.
     */
    protected void setData(String txt, int id) {
        TextView tv = (TextView) findViewById(R.id.info_activity);
        tv.setText(txt);

        ImageView img = (ImageView) findViewById(R.id.img_activity);
        img.setImageResource(id);
    }

    /**
     * This initializes Client object.
     */
    protected void initActivityService() {
        arclient = new ActivityRecognitionScan(eliseActivityReference);
    }

    /**
     * Overridden method -> back navigation is disabled.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Overridden method -> it shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        MenuItem databaseItem = menu.findItem(R.id.sqlite_db);
        // The database item is shown only when debugMode parses as "true" (any case). A missing
        // property gives false.
        if (Boolean.parseBoolean(P.getProperty("debugMode"))) {
            databaseItem.setVisible(true);
        }
        return true;
    }

    /**
     * Overridden method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.real_time_activity:

                Intent realTimeActivityIntent = new Intent(ctx, RealTimeActivity.class);
                // SINGLE_TOP reuses the activity if it is already on top instead of stacking a
                // copy.
                realTimeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(realTimeActivityIntent);
                break;

            case R.id.diary:

                Intent tripActivityIntent = new Intent(ctx, TripListActivity.class);
                tripActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(tripActivityIntent);
                break;

            case R.id.configuration:

                // Resets the configuration in place; no activity is started.
                Utility.resetConfiguration(ctx);

                break;

            case R.id.dashboard:

                Intent dashboardIntent = new Intent(ctx, Dashboard.class);
                dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(dashboardIntent);

                break;
            // Open SQlite Debug Interface
            case R.id.sqlite_db:

                Intent dbmanager = new Intent(ctx, AndroidDatabaseManager.class);
                startActivity(dbmanager);

                break;
            default:
                break;
        }
        // Reports every item as handled, including unknown ids, so super never sees them.
        return true;
    }

    /**
     * Overridden method -> it clears the session data, stops the services and timers and unregisters the receivers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler saved in onCreate is put back, so a new EliseActivity does not chain this one.
        if (Thread.getDefaultUncaughtExceptionHandler() == _unCaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(defaultUEH);
        }
        try {
            // Cleanup errors are only logged, because destruction must not fail.
            cleanApp();

        } catch (Exception e) {
            Log.e(TAG, "Exception on OnDestroy method");
        }
    }

    /**
     * Ends the session. It removes the session keys, stores any open trip id, resets the static
     * startup and trip state, stops services and receivers (only if arclient was built), stops both timers
     * and turns off an enabled Bluetooth adapter.
     */
    private void cleanApp() throws Exception {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("validToken");
        editor.remove("login");
        editor.remove("sensorJson");
        editor.remove("locationJson");
        editor.remove("activityJson");
        // -1 marks "no trip in progress".
        Integer tripId = sharedPreferences.getInt("tripId", -1);
        if (tripId != -1) {
            SaveTripIdToDb saveTripIdToDb = new SaveTripIdToDb(ctx);
            try {
                // get() blocks until the trip id is saved, before the preference removals are
                // applied. If saving fails, the error is printed and the tripId key is kept.
                saveTripIdToDb.execute(tripId).get();
                editor.remove("tripId");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        editor.apply();

        // init makes the next onStart repeat the startup checks. wasCalled lets initialisations
        // run Bluetooth initialisation again.
        init = true;
        EliseApplication.wasCalled = false;
        token = null;
        moving = false;

        // arclient is built only by initialisations, so it marks that the receivers and services
        // were set up.
        if (arclient != null) {


            ActivityRecognitionScan.stopActivityUpdate();
            Utility.unregisterReceiver(ctx);
            Utility.unregisterBTReceiver(ctx);
            Utility.unregisterBTFindReceiver(ctx);
            Utility.unregisterSensorBatteryReceiver(ctx);

            stopLocationService();
            stopBluetoothService();
            stopReadBufferService();
            stopUnsentPositionDataService();
        }

        stopCountDownTimer();
        stopSensorBatteryTimer();

        if (BluetoothManager.getmBluetoothAdapter() != null && BluetoothManager.getmBluetoothAdapter().isEnabled()) {
            BluetoothManager.getmBluetoothAdapter().disable();
        }

    }

    /**
     * Unlike the other stop methods, this keeps locationIntentService, so the same intent is
     * reused on the next start.
     */
    public void stopLocationService() {
        if (Utility.isMyServiceRunning(LocationService.class)) {
            stopService(locationIntentService);
            LocationService.stopGoogleApiClient();
            locationReceiver = null;
        }
    }

    public void stopBluetoothService() {
        // Clearing the intent lets startBluetoothService or initialisations build a fresh one.
        if (btIntentService != null && Utility.isMyServiceRunning(ReadSensorService.class)) {
            stopService(btIntentService);
            btIntentService = null;
        }
    }

    public void stopReadBufferService() {
        if (rbIntentService != null && Utility.isMyServiceRunning(ReadDataBufferService.class)) {
            stopService(rbIntentService);
            rbIntentService = null;
        }
    }

    public void stopUnsentPositionDataService() {
        if (upIntentService != null && Utility.isMyServiceRunning(UnsentPositionDataService.class)) {
            stopService(upIntentService);
            upIntentService = null;
        }
    }

    public void stopCountDownTimer() {
        Log.d(TAG, "CountDownTimer STOPPED!!!");
        if (endTripTimer != null) {
            endTripTimer.cancel();
            endTripTimer = null;
        }
    }

    public void stopSensorBatteryTimer() {
        Log.d(TAG, "SensorBatteryTimer STOPPED!!!");
        if (sensorBatteryTimer != null) {
            sensorBatteryTimer.stopTimerTask();
            sensorBatteryTimer = null;
        }
    }


    /**
     * This method associates a specific method with the user activity.
     *
     * @param currentlyDisplayedActivity Returns a specific string associated with the activity.
     */
    public void implementActivityActions(String currentlyDisplayedActivity) {
        // Maps the short activity codes to screen updates. Any code not listed shows the unknown
        // state. WLK and FOT use the same image.
        if (currentlyDisplayedActivity.equals("STL"))
            stillActivityActions();
        else if (currentlyDisplayedActivity.equals("WLK"))
            walkingActions();
        else if (currentlyDisplayedActivity.equals("FOT"))
            onFootActions();
        else if (currentlyDisplayedActivity.equals("TLT"))
            tiltingAction();
        else if (currentlyDisplayedActivity.equals("RNG"))
            runningActions();
        else if (currentlyDisplayedActivity.equals("VHL"))
            vehicleActions();
        else if (currentlyDisplayedActivity.equals("BKG"))
            bikingActions();
        else {
            unknownActivityActions();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "ON START APPLICATION!!");

        // init stays true until every check passes, so each onStart repeats the checks until the
        // user is registered, scanned and paired.
        if (init) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            boolean qrCode = sharedPreferences.getBoolean("qrCode", false);
            boolean paired = sharedPreferences.getBoolean("paired", false);
            // Defaults to true, so without a stored flag the user is always sent to registration
            // first.
            boolean registration = sharedPreferences.getBoolean("registration", true);
            if (registration) {
                Intent registerIntent = new Intent(this, RegistrationActivity.class);
                registerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(registerIntent);
            } else {
                token = sharedPreferences.getString("token", null);
                Boolean isValidToken = sharedPreferences.getBoolean("validToken", false);
                Boolean isLogged = sharedPreferences.getBoolean("login", false);
                if (token != null) {
                    // Either flag is enough. The non-short-circuit | evaluates both unboxed
                    // values.
                    if (isValidToken | isLogged) {
                        // Checks run in a fixed order: QR code, then pairing, then service
                        // start-up. Only the last step clears init.
                        if (!qrCode) {
                            startActivity(new Intent(this, QRCodeActivity.class));
                        } else if (!paired) {
                            // The Bluetooth receivers are enabled before pairing starts.
                            // PairingActivity unregisters them if the user cancels.
                            Utility.enableBTReceiver(ctx);
                            Utility.enableBTFReceiver(ctx);
                            startActivity(new Intent(this, PairingActivity.class));
                        } else {
                            Log.d(TAG, "INSIDE START");
                            initialisations();
                            init = false;
                        }
                    } else {
                        // A stored token that is neither valid nor logged in is sent to the server
                        // for a validity check. serverManager was set in onCreate.
                        serverManager.setCtx(ctx);
                        serverManager.routeToServer(P.getProperty("ENDPOINT_API_TOKEN_VALIDITY"), null);
                    }
                } else {
                    // Registration is done but there is no token: nothing is started.
                    Log.d(TAG, "TOKEN NULL!!!!");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "ON RESUME ACTIVITY!!");
        appInFront = true;
        Log.d(TAG, "AppInFront = TRUE");
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean restartEliseActivity = intent.getBooleanExtra("restartEliseActivity", false);
        if (restartEliseActivity) {
            // Calls onStart directly to rerun the startup checks. It has an effect only while init
            // is still true.
            onStart();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "ON PAUSE ACTIVITY!!");
        appInFront = false;
        Log.d(TAG, "AppInFront = FALSE");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "ON STOP ACTIVITY!!");
        super.onStop();
    }

    /**
     * Builds each missing intent, client and timer only when it is null, so repeated calls create
     * no duplicates. It then starts the battery timer, activity recognition, location and
     * unsent-data service. The sensor and buffer services are not started here.
     */
    public void initialisations() {
        canRegister = true;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        Boolean pairedByHand = sharedPreferences.getBoolean("pairedByHand", false);
        // Bluetooth initialisation runs once per session. cleanApp resets wasCalled.
        if (!EliseApplication.wasCalled) {
            BluetoothManager.bluetoothInitialization();
            EliseApplication.wasCalled = true;
        }
        // pairedByHand is a one-shot flag. The battery is read once, and then the flag is removed.
        if (pairedByHand) {
            Utility.ReadSensorBattery(ctx);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("pairedByHand");
            editor.apply();
        }
        if (useBTdeviceActive && btIntentService == null) {
            initReadSensorService();
        }
        if (locationIntentService == null) {
            initLocationService();
        }
        if (arclient == null) {
            initActivityService();
        }
        if (rbIntentService == null) {
            initReadBufferService();
        }
        if (upIntentService == null) {
            initUnsentPositionDataService();
        }
        if (endTripTimer == null) {
            initCountDownTimer();
        }
        if (sensorBatteryTimer == null) {
            initSensorBatteryTimer();
        }
        startSensorBatteryTimer();
        startActivityRecognitionService();
        startLocationService();
        startUnsentPositionDataService();
    }

    /**
     * Method that initializes the CountDownTimer, using countDownEndTripInterval
     * both as duration and as tick interval.
     */
    protected void initCountDownTimer() {
        // 480000 ms = 8 minutes for both the duration and the tick interval.
        endTripTimer = new TripStateTimer(countDownEndTripInterval, countDownEndTripInterval, ctx);
    }

    protected void initSensorBatteryTimer() {
        sensorBatteryTimer = new SensorBatteryTimer(getApplicationContext());
        sensorBatteryTimer.initializeTimerTask();
    }

    public void stillActivityActions() {
        setData("Fermo", R.drawable.uomo_still);
    }

    public void unknownActivityActions() {
        setData("Non Riconosciuta", R.drawable.question_mark);
    }

    public void tiltingAction() {
        setData("Tilting", R.drawable.tilt_shake);
    }

    public void bikingActions() {
        setData("In Bici", R.drawable.uomo_bike);
    }

    public void vehicleActions() {
        setData("In Macchina", R.drawable.uomo_car);
    }

    public void runningActions() {
        setData("Correndo", R.drawable.uomo_corre);
    }

    public void walkingActions() {
        setData("Camminando", R.drawable.uomo_cammina);
    }

    public void onFootActions() {
        setData("A Piedi", R.drawable.uomo_cammina);
    }

    public void initLocationService(){
        locationIntentService = new Intent(this, it.weltenex.elise.services.LocationService.class);
        locationIntentService.setAction(Constants.ACTION.STARTFOREGROUND_LOCATION_ACTION);
    }

    protected void initReadSensorService() {
        btIntentService = new Intent(this, ReadSensorService.class);
        btIntentService.setAction(Constants.ACTION.STARTFOREGROUND_READSENSOR_ACTION);
    }

    protected void initReadBufferService() {
        rbIntentService = new Intent(this, ReadDataBufferService.class);
        rbIntentService.setAction(Constants.ACTION.STARTFOREGROUND_READBUFFER_ACTION);
    }

    protected void initUnsentPositionDataService() {
        upIntentService = new Intent(this, UnsentPositionDataService.class);
        upIntentService.setAction(Constants.ACTION.STARTFOREGROUND_UNSENTPOSDATA_ACTION);
    }
}
