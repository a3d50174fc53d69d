/*
 * Sends the app's REST calls and reacts to their results. routeToServer and
 * routeToServerSynchronous wrap a URL and an optional JSON body in a ServerAsyncTask. That task's
 * doInBackground chooses the request shape by comparing the URL with endpoint properties read from
 * CoreActivity.P. The HTTP response is kept in a task field, and onPostExecute matches the same
 * URL again on the main thread to decide what to write to the default SharedPreferences, which
 * activities to start and which dialogs or toasts to show. State is shared through static fields
 * of other activities, such as EliseActivity.token, EliseActivity.moving and
 * QRCodeActivity.contents. A URL that matches no endpoint sends nothing and gets no reaction.
 */
package it.weltenex.elise.implementation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.weltenex.elise.R;
import it.weltenex.elise.activities.CoreActivity;
import it.weltenex.elise.activities.Dashboard;
import it.weltenex.elise.activities.DiaryActivity;
import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.activities.LoginActivity;
import it.weltenex.elise.activities.QRCodeActivity;
import it.weltenex.elise.activities.TripListActivity;
import it.weltenex.elise.model.Trip;
import it.weltenex.elise.services.ActivityRecognitionService;
import it.weltenex.elise.timer.TripStateTimer;
import it.weltenex.elise.utility.Log;
import it.weltenex.elise.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * This class manages requests to/responses from the server
 * Actually it uses HttpPost and HttpGet
 */
public class ServerManager {

    // LOG TAG
    private final String TAG = this.getClass().getSimpleName();
    // CONTEXT
    private Context ctx;

    /**
     * Constructor
     * @param ctx
     */
    public ServerManager(Context ctx) {
        // This context is used for the progress dialog, the network check, the default
        // SharedPreferences, the vibrator and every startActivity call in the inner task. It is
        // read when the task runs, not when it is created, so a later setCtx also affects tasks
        // that are already queued.
        this.ctx = ctx;
    }

    /**
     * This method shall be use in almost all cases when an asynchronous call to API is needed
     * @param URL is the complete URL of the API
     * @param dataSend is a request body data. It may be empty/null
     *                 that means that there are no data sent to server
     */
    public void routeToServer(String URL, JsonObject dataSend) {
        // The task captures EliseActivity.token at this moment, and the branches that read
        // this.token use this captured value. The call returns at once, and the outcome is handled
        // later in onPostExecute on the main thread.
        ServerAsyncTask sAsyncTask = new ServerAsyncTask(dataSend, EliseActivity.token, URL);
        sAsyncTask.execute();
    }

    /**
     * This method shall be use in emergency cases when a synchronous call to API is needed
     * note: it SHALL be used with CAUTION because UI THREAD BLOCKS, and a APP NOT RESPONDING ALERT can appear.
     * @param URL is the complete URL of the API
     * @param dataSend is a request body data. It may be empty/null
     *                 that means that there are no data sent to server
     */
    public void routeToServerSynchronous(String URL, JsonObject dataSend) {
        ServerAsyncTask sAsyncTask = new ServerAsyncTask(dataSend, EliseActivity.token, URL);
        try {
            // get() blocks the calling thread until doInBackground returns its value.
            // onPostExecute is still posted to the main thread, so when the caller is the main
            // thread itself, the post-processing runs only after this method has returned.
            sAsyncTask.execute().get();
        }
        catch(Exception e) {
            // Interruption or execution failures are only logged. The caller gets no signal and
            // cannot tell success from failure.
            Log.d(TAG, "Error: "+e.getLocalizedMessage());
        }
    }

    /**
     * INNER CLASS - POST/GET Data on server
     */
    public class ServerAsyncTask extends AsyncTask<URL, Integer, Long> {

        /**
         * Request body or parameter holder. The registration, login and QR branches serialise it
         * with toString, so they need it non-null. The trip-list and position-data branches read
         * single fields from it ("from", "tripId"), while the end-trip branch accepts null and
         * then falls back to SharedPreferences.
         */
        JsonObject sendData;
        /**
         * Written only by doInBackground and read by onPostExecute. It stays null when the network
         * is unavailable, when a branch skips the request, or when an exception is thrown before
         * execute returns, and every response == null check treats all these cases as "server
         * unreachable".
         */
        HttpResponse response;
        /**
         * apiURL must equal one of the configured endpoint strings exactly. Both callbacks
         * dispatch on it, so any path suffix or query string is added only to local copies and the
         * field itself is never changed.
         */
        String apiURL, token;
        /**
         * Created only in onPreExecute for the trip-list, position-data and dashboard endpoints.
         * Only the onPostExecute branches for those same three endpoints dismiss it, so it is
         * non-null wherever it is used.
         */
        private ProgressDialog dialog;

        // Constructor
        public ServerAsyncTask(JsonObject sendData, String token, String apiURL) {
            this.sendData = sendData;
            this.apiURL = apiURL;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A progress dialog appears only for the three endpoints that fill a screen with
            // downloaded data. The other calls run without visible progress.
            if(apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_POSDATA_LIST_PER_TRIP")) || apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_TRIP_LIST")) || apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_DASHBOARD"))) {
                dialog = new ProgressDialog(ctx);
                dialog.setMessage("Attendere prego...");
                dialog.show();
            }
        }

        @Override
        protected Long doInBackground(URL... params) {

            try {
                // A single client instance from Utility serves whichever request this run builds.
                // Any exception from here on is caught by the handlers at the end of the method.
                HttpClient httpClient = Utility.getHttpClient();
                HttpPost httppost = null;
                HttpGet httpGet = null;

                // TODO 1: add a parameter to make difference between HttpPost and HttpGet request, its actually made by checking the apiURL String (dirty code)
                // TODO 2: break this if into a number of smaller method, one for each API call in order to make the code more readable

                // REGISTER
                if(apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_API_REGISTRATION"))) {
                    // Registration posts the JSON body without an Authorization header, because
                    // the token is what the server returns in the success branch of onPostExecute.
                    httppost = new HttpPost(apiURL);
                    httppost.setHeader("Content-type", "application/json");
                    // When the check fails, no request is sent and response stays null, so
                    // onPostExecute also shows its own "not registered" toast after this one.
                    if (Utility.isNetworkAvailable(ctx)) {
                        // The body is the text form of sendData, sent with the JSON content type
                        // set above. A null sendData throws here, and the generic catch at the end
                        // logs it.
                        httppost.setEntity(EntityBuilder.create().setText(sendData.toString()).build());
                        response = httpClient.execute(httppost);
                    } else {
                        Log.e(TAG, "Network Unavailable at the moment. Impossible to Register");
                        CoreActivity.showToast(R.string.srvManNetUnav, Toast.LENGTH_LONG);
                    }
                }
                // CHECK TOKEN VALIDITY
                else if(apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_API_TOKEN_VALIDITY"))) {
                    httpGet = new HttpGet(apiURL);
                    // Every authenticated call uses the header form "Token token=<value>". For
                    // example, a token abc123 gives "Token token=abc123".
                    String tokenRequest = "Token token=" + this.token;
                    httpGet.setHeader("Authorization", tokenRequest);
                    if (Utility.isNetworkAvailable(ctx)) {
                        response = httpClient.execute(httpGet);
                    } else {
                        Log.e(TAG, "Network Unavailable at the moment.\nImpossible to Authenticate");
                    }
                }
                // LOGIN
                else if (apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_API_LOGIN"))) {
                    // Login posts the JSON credentials without a token. The returned token is
                    // parsed and stored in onPostExecute.
                    httppost = new HttpPost(apiURL);
                    httppost.setHeader("Content-type","application/json");
                    if (Utility.isNetworkAvailable(ctx)) {
                        httppost.setEntity(EntityBuilder.create().setText(sendData.toString()).build());
                        response = httpClient.execute(httppost);
                    }
                    else {
                        Log.e(TAG, "Network Unavailable at the moment. Impossible to Login");
                    }
                }
                // CHECK QRCODE
                else if (apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_CHECK_QRCODE"))) {
                    // The QR check is the only POST that carries both the token header and a JSON
                    // body.
                    httppost = new HttpPost(apiURL);
                    String tokenRequest = "Token token=" + this.token;
                    httppost.setHeader("Authorization", tokenRequest);
                    httppost.setHeader("Content-type","application/json");
                    if (Utility.isNetworkAvailable(ctx)) {
                        httppost.setEntity(EntityBuilder.create().setText(sendData.toString()).build());
                        response = httpClient.execute(httppost);
                    }
                    else {
                        Log.e(TAG, "Network Unavailable at the moment. Impossible to Login");
                    }
                }
                // START TRIP
                else if(apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_START_TRIP"))) {
                    // Starting a trip is a body-less GET. The new trip id comes back in the
                    // response and is stored under "tripId" by onPostExecute.
                    httpGet = new HttpGet(apiURL);
                    String tokenRequest = "Token token="+this.token;
                    httpGet.setHeader("Authorization", tokenRequest);
                    if(Utility.isNetworkAvailable(ctx)) {
                        response = httpClient.execute(httpGet);
                    } else {
                        Log.e(TAG, "Network Unavailable at the moment");
                        CoreActivity.showToast(R.string.srvManNotTrip, Toast.LENGTH_LONG);
                    }
                }
                // GET TRIP LIST
                else if(apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_TRIP_LIST"))) {
                    // "from" is read as an int and must be present; a missing key makes
                    // jsonElement null and the next line throws.
                    JsonElement jsonElement = sendData.getAsJsonObject().get("from");
                    Integer from = jsonElement.getAsInt();
                    NameValuePair param = new BasicNameValuePair("from", from.toString());
                    // BasicNameValuePair's text form is name=value, so from = 20 yields apiURL +
                    // "?from=20". Only the local string is extended, so apiURL still matches in
                    // onPostExecute.
                    String apiComplete = apiURL+"?"+param;
                    httpGet = new HttpGet(apiComplete);
                    String tokenRequest = "Token token="+this.token;
                    httpGet.setHeader("Authorization", tokenRequest);
                    if(Utility.isNetworkAvailable(ctx)) {
                        response = httpClient.execute(httpGet);
                    } else {
                        Log.e(TAG, "Network Unavailable at the moment");
                        CoreActivity.showToast(R.string.srvManNotTrip, Toast.LENGTH_LONG);
                    }
                }
                // END TRIP
                else if(apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_END_TRIP"))) {
                    // Integer trip ID
                    Integer tripId = -1;
                    // -1 is the sentinel for "no trip id" in both sources. A trip id of -1 is
                    // therefore never sent.
                    Integer tripIDSent = -1, tripIdUnsent = -1;
                    // If tripId is passed by jsonObject
                    // i.e. UnsentPositionDataService
                    if (this.sendData != null && this.sendData.get("tripUnsent") != null) {
                        // With this trip id we lookup unsent trip position date from
                        // OperationalTripData SQLite DB.
                        // Therefore, we must consider the true trip ID from tripEnded field too
                        Log.d(TAG, "End Trip Called from UnsentPositionDataService");
                        // tripId JSON param
                        JsonElement jsonElement = this.sendData.getAsJsonObject().get("tripId");
                        // Any request that has a "tripUnsent" key, whatever its value, takes the
                        // id from sendData's "tripId", which must then be present.
                        tripIdUnsent = jsonElement.getAsInt();
                        // Otherwise
                        if(tripIdUnsent != -1)
                            tripId = tripIdUnsent;
                    } else {
                        // If tripId is NOT passed by jsonObject
                        // i.e. TripStateTimer
                        Log.d(TAG, "End Trip Called from TripStateTimer");
                        // Without a "tripUnsent" key, or with sendData null, the id is the one
                        // that the start-trip branch of onPostExecute stored under "tripId".
                        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                        // Get the TripID from SharedPreferences
                        tripIDSent = mPrefs.getInt("tripId", -1);
                        // Otherwise
                        if(tripIDSent != -1)
                             tripId = tripIDSent;

                    }
                    // If Trip ID is valid
                    if(tripId != -1) {
                        // The id is appended as a path segment. For example, tripId 42 posts to
                        // apiURL + "/42" with no body.
                        String completeAPI = apiURL + "/" + tripId;
                        Log.d(TAG, "Going to End Trip: " + completeAPI);
                        HttpPost httpPost = new HttpPost(completeAPI);
                        String tokenRequest = "Token token="+this.token;
                        httpPost.setHeader("Authorization", tokenRequest);
                        if(Utility.isNetworkAvailable(ctx)) {
                            response = httpClient.execute(httpPost);
                        } else {
                            Log.e(TAG, "Network Unavailable at the moment");
                            CoreActivity.showToast(R.string.srvManNotEndTrip, Toast.LENGTH_LONG);
                        }
                    } else
                        Log.e(TAG, "Trip ID not valid");
                }
                // POSITION DATA LIST PER TRIP
                else if (apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_POSDATA_LIST_PER_TRIP"))) {
                    // sendData and its "tripId" must be non-null here. A tripId of -1 skips the
                    // request, so response stays null and onPostExecute ends in its catch and
                    // dismisses the dialog.
                    JsonElement jsonElement = this.sendData.getAsJsonObject().get("tripId");
                    Integer tripId = jsonElement.getAsInt();
                    if(tripId != -1) {
                        String api = apiURL + "/" + tripId;
                        HttpGet get = new HttpGet(api);
                        // This branch and the dashboard branch read EliseActivity.token when the
                        // task runs, not the token captured at construction.
                        get.addHeader("Authorization", "Token token=" + EliseActivity.token);
                        if (Utility.isNetworkAvailable(ctx)) {
                            response = httpClient.execute(get);
                        } else {
                            Log.e(TAG, "Network Unavailable at the moment. Impossible to Register");
                            CoreActivity.showToast(R.string.srvManNetUnav, Toast.LENGTH_LONG);
                        }
                    }
                }
                // DASHBOARD
                else if (apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_DASHBOARD"))) {
                    HttpGet get = new HttpGet(apiURL);
                    get.addHeader("Authorization", "Token token="+EliseActivity.token);
                    if(Utility.isNetworkAvailable(ctx)) {
                        response = httpClient.execute(get);
                    } else {
                        Log.e(TAG, "Network Unavailable at the moment");
                        CoreActivity.showToast(R.string.srvManNetUnav, Toast.LENGTH_LONG);
                    }
                }
            } catch (ClientProtocolException ce) {
                // All three handlers only log, and execution continues to the constant return.
                // onPostExecute learns of the failure only through whatever is in response.
                Log.e(TAG, "Client Protocol Exception: " + ce.getLocalizedMessage());
            } catch (IOException e) {
                Log.e(TAG, "Unable to reach server: " + e.getLocalizedMessage());
            } catch (Exception e) {
                Log.e(TAG, "Deepest Exception during sending data: " + e.getLocalizedMessage());
            }
            // The returned value is never examined. onPostExecute decides everything from the
            // response field and apiURL.
            return 100L;
        }
        @Override
        protected void onPostExecute(Long aLong) {
            // REGISTER
            if(apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_API_REGISTRATION"))) {
                // Registration accepts only 201 Created as success. 401, 500 and any other non-201
                // code each get their own toast.
                if (response == null) {
                    Log.e(TAG, "onPostExecute - Server unreachable!!!");
                    CoreActivity.showToast(R.string.srvManNotReg, Toast.LENGTH_LONG);
                }
                else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    Log.e(TAG, "onPostExecute - Unauthorized: " + response.getStatusLine().getReasonPhrase() + "\n\n\n");
                    CoreActivity.showToast(R.string.srvManNotRegCred, Toast.LENGTH_LONG);
                }
                else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                    Log.e(TAG, "onPostExecute - Internal Server Error: " + response.getStatusLine().getReasonPhrase() + "\n\n\n");
                    CoreActivity.showToast(R.string.srvManNotRegGenError, Toast.LENGTH_LONG);
                }
                else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                    Log.e(TAG, "onPostExecute - User Not created: " + response.getStatusLine().getReasonPhrase() + "\n\n\n");
                    CoreActivity.showToast(R.string.srvManNotRegGenError2, Toast.LENGTH_LONG);
                }
                else {
                    Log.d(TAG, "onPostExecute - Sent to server");

                    try {
                        // Obtain response from server
                        HttpEntity entity = response.getEntity();
                        String json = EntityUtils.toString(entity, "UTF-8");
                        // The accessToken value is a String, so the map is read as holding
                        // Objects. It is serialized back to JSON and then parsed as a String.
                        // Example: value abc becomes "\"abc\"" and is read back as abc.
                        Map<String, Object> jsonResponseMap = (Map<String, Object>) Utility.ConvertJsonToObject.getFromJSON(json, Map.class);
                        // jsonResponseMap.get("accessToken") is null when the key is missing. That
                        // null is passed on to serialisation and parsing as it is.
                        String accessTokenJson = Utility.ConvertJsonToObject.toJSON(jsonResponseMap.get("accessToken"));
                        // Store Token in SharedPreferences
                        String token = Utility.ConvertJsonToObject.getFromJSON(accessTokenJson, String.class);
                        // A successful registration marks the token as valid and clears the
                        // "registration" flag. Unlike login, it does not assign
                        // EliseActivity.token, so later calls use the static value until something
                        // else refreshes it.
                        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                        SharedPreferences.Editor mEditor = mPrefs.edit();
                        mEditor.putString("token", token);
                        mEditor.putBoolean("registration", false);
                        mEditor.putBoolean("validToken", true);
                        mEditor.apply();

                        CoreActivity.showToast(R.string.srvManRegOK, Toast.LENGTH_SHORT);
                        // EliseActivity is brought up again only while its static reference is
                        // set. SINGLE_TOP reuses the instance if it is already on top.
                        if (EliseActivity.eliseActivityReference != null) {
                            Intent implEliseIntent = new Intent(EliseActivity.eliseActivityReference, EliseActivity.class);
                            implEliseIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            ctx.startActivity(implEliseIntent);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        CoreActivity.showToast(R.string.srvManNotRegGenError2, Toast.LENGTH_LONG);
                    }
                }
            }
            // CHECK TOKEN VALIDITY
            else if (apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_API_TOKEN_VALIDITY"))) {
                // The token check treats 401 and 404 as an invalid token, any other non-200 code
                // as a fatal error, and 200 as valid. A null response only logs and leaves the
                // preferences unchanged.
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                if (response == null) {
                    Log.e(TAG, "onPostExecute - Server unreachable!!!");
                }
                else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED || response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    // The token is marked invalid before LoginActivity starts, so code that reads
                    // "validToken" on the next start sees false.
                    Log.e(TAG, "onPostExecute - Unauthorized: " + response.getStatusLine().getReasonPhrase()+"\n\n\n");
                    SharedPreferences.Editor mEditor1 = mPrefs.edit();
                    mEditor1.putBoolean("validToken", false);
                    mEditor1.apply();
                    Intent loginIntent = new Intent(ctx, LoginActivity.class);
                    ctx.startActivity(loginIntent);
                }
                else if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    Log.e(TAG, "onPostExecute - Validation Token Error: " + response.getStatusLine().getReasonPhrase()+"\n\n\n");
                    // The error dialog needs the static CoreActivity.coreActivity as its window
                    // context. When that is null, the non-200 case is only logged.
                    if(CoreActivity.coreActivity != null) {
                        new AlertDialog.Builder(CoreActivity.coreActivity)
                                .setTitle(R.string.srvManDlgGenErrorTitle)
                                .setMessage(R.string.srvManDlgGenError)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Confirming the non-cancelable dialog ends the whole app
                                        // process. The dialog offers no other exit.
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                })
                                .show();
                    }
                }
                else {
                    // On 200, validToken becomes true and the "login" flag is cleared.
                    // EliseActivity is reordered to the front with the restartEliseActivity extra
                    // so it can tell this entry apart from a normal launch.
                    Log.d(TAG, "onPostExecute - Token Accepted");
                    SharedPreferences.Editor mEditor2 = mPrefs.edit();
                    mEditor2.putBoolean("validToken", true);
                    mEditor2.putBoolean("login", false);
                    mEditor2.apply();
                    if (EliseActivity.eliseActivityReference != null) {
                        Intent eliseIntent = new Intent(EliseActivity.eliseActivityReference, EliseActivity.class);
                        eliseIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        eliseIntent.putExtra("restartEliseActivity", true);
                        ctx.startActivity(eliseIntent);
                    }
                }
            }
            // LOGIN
            else if (apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_API_LOGIN"))) {
                // Like registration, login accepts only 201 Created. 401 is reported as a PIN
                // problem and any other code as a generic login error.
                if (response == null) {
                    Log.e(TAG, "onPostExecute - Server unreachable!!!");
                    CoreActivity.showToast(R.string.srvManLoginGenError, Toast.LENGTH_LONG);
                }
                else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    Log.e(TAG, "onPostExecute - Unauthorized: " + response.getStatusLine().getReasonPhrase() + "\n\n\n");
                    CoreActivity.showToast(R.string.srvManLoginChkPin, Toast.LENGTH_LONG);
                }
                else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                    Log.e(TAG, "onPostExecute - Login Error: " + response.getStatusLine().getReasonPhrase() + "\n\n\n");
                    CoreActivity.showToast(R.string.srvManLoginGenError2, Toast.LENGTH_LONG);
                }
                else {
                    Log.d(TAG, "onPostExecute - Login Response");
                    try {
                        // Obtain response from server
                        HttpEntity entity = response.getEntity();
                        String json = EntityUtils.toString(entity, "UTF-8");
                        // The accessToken value goes through the same serialise-and-parse round
                        // trip as in the registration branch.
                        Map<String, Object> jsonResponseMap = (Map<String, Object>) Utility.ConvertJsonToObject.getFromJSON(json, Map.class);
                        String accessTokenJson = Utility.ConvertJsonToObject.toJSON(jsonResponseMap.get("accessToken"));
                        // Store Token in SharedPreferences
                        String token = Utility.ConvertJsonToObject.getFromJSON(accessTokenJson, String.class);
                        // After login the new token is stored but marked not yet valid, with
                        // "login" set. The token-validity call later flips these flags to
                        // validToken true and login false.
                        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                        SharedPreferences.Editor mEditor = mPrefs.edit();
                        mEditor.putString("token", token);
                        mEditor.putBoolean("validToken", false);
                        mEditor.putBoolean("login", true);
                        mEditor.apply();
                        // Refresh the new global token
                        EliseActivity.token = token;
                        // Show a nice Toast
                        CoreActivity.showToast(R.string.srvManLoginOK, Toast.LENGTH_SHORT);
                        // If eliseActivity is still on
                        if (EliseActivity.eliseActivityReference != null) {
                            Intent implEliseIntent = new Intent(EliseActivity.eliseActivityReference, EliseActivity.class);
                            implEliseIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            ctx.startActivity(implEliseIntent);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error during parsing HTTP Response: " + e.getLocalizedMessage());
                        CoreActivity.showToast(R.string.srvManLoginGenError2, Toast.LENGTH_LONG);
                    }
                }
            }
            // CHECK QRCODE
            else if (apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_CHECK_QRCODE"))) {
                // A failed QR check clears the scanned contents and reopens QRCodeActivity for a
                // new scan. The intent is built from EliseActivity.ctx but started through this
                // manager's ctx.
                if (response == null) {
                    Log.e(TAG, "onPostExecute - Server unreachable!!!");
                    CoreActivity.showToast(R.string.srvManQrNotChked, Toast.LENGTH_LONG);
                    // Reset QR_CODE contents
                    QRCodeActivity.contents = null;
                    Intent qrCodeIntent = new Intent(EliseActivity.ctx, QRCodeActivity.class);
                    qrCodeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ctx.startActivity(qrCodeIntent);
                }
                else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    Log.w(TAG, "onPostExecute - QRCode NOT valid: " + response.getStatusLine().getReasonPhrase());
                    CoreActivity.showToast(R.string.srvManQrNotValid, Toast.LENGTH_LONG);
                    // Reset QR_CODE contents
                    QRCodeActivity.contents = null;
                    Intent qrCodeIntent = new Intent(EliseActivity.ctx, QRCodeActivity.class);
                    qrCodeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ctx.startActivity(qrCodeIntent);
                }
                else {
                    // Store QR_CODE contents in SharedPreferences
                    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                    // The QR text is read from QRCodeActivity.contents at this moment. That field
                    // must still hold the value sent in the request.
                    SharedPreferences.Editor mEditor = mPrefs.edit();
                    mEditor.putBoolean("qrCode", true);
                    mEditor.putString("result_qr_code", QRCodeActivity.contents);
                    mEditor.apply();
                    Log.d(TAG, "Result: " + QRCodeActivity.contents);
                    CoreActivity.showToast(R.string.srvManQrOK, Toast.LENGTH_SHORT);

                    // Both answers return to EliseActivity. Only "NO" also writes the "paired" and
                    // "pairedByHand" flags first.
                    new AlertDialog.Builder(CoreActivity.coreActivity)
                            .setTitle(R.string.srvManDlgAutoPairTitle)
                            .setMessage(R.string.srvManDlgAutoPair)
                            .setCancelable(false)
                            .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The "SI" answer changes no preferences and only opens
                                    // EliseActivity when its static context exists.
                                    if (EliseActivity.ctx != null) {
                                        Intent eliseIntent = new Intent(EliseActivity.ctx, EliseActivity.class);
                                        eliseIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        ctx.startActivity(eliseIntent);
                                    }
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // This listener reads preferences through EliseActivity.ctx
                                    // before the null check on the line below, while the intent is
                                    // started through the manager's ctx.
                                    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(EliseActivity.ctx);
                                    SharedPreferences.Editor mEditor1 = mPrefs.edit();
                                    mEditor1.putBoolean("paired", true);
                                    mEditor1.putBoolean("pairedByHand", true);
                                    mEditor1.apply();
                                    if (EliseActivity.ctx != null) {
                                        Intent eliseIntent = new Intent(EliseActivity.ctx, EliseActivity.class);
                                        eliseIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        ctx.startActivity(eliseIntent);
                                    }
                                }
                            })
                            .show();
                }
            }
            // START TRIP
            else if(apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_START_TRIP"))) {
                // For the start-trip call, every failure path sets EliseActivity.moving to false.
                // Only a parsed trip id sets it to true.
                if (response == null) {
                    Log.e(TAG, "onPostExecute - Server unreachable!!!");
                    EliseActivity.moving = false;
                }
                else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED || response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    // 401 or 404 means the token is no longer accepted. The Bluetooth, buffer,
                    // timer, location and unsent-data services are stopped through the
                    // EliseActivity instance, which must be non-null here.
                    Log.w(TAG, "onPostExecute - Token EXPIRED: " + response.getStatusLine().getReasonPhrase());
                    EliseActivity.eliseActivityReference.stopBluetoothService();
                    EliseActivity.eliseActivityReference.stopReadBufferService();
                    EliseActivity.eliseActivityReference.stopCountDownTimer();
                    EliseActivity.eliseActivityReference.stopLocationService();
                    EliseActivity.eliseActivityReference.stopUnsentPositionDataService();
                    if(EliseActivity.arclient != null)
                        ActivityRecognitionScan.stopActivityUpdate();
                    EliseActivity.moving = false;
                    // When appInFront is false, a dialog with a vibration asks for login.
                    // Otherwise the "validToken" key is removed and LoginActivity opens directly.
                    if (!EliseActivity.appInFront) {
                        new AlertDialog.Builder(CoreActivity.coreActivity)
                                .setTitle(R.string.srvManDlgLoginTitle)
                                .setMessage(R.string.srvManDlgLogin)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent loginIntent = new Intent(ctx, LoginActivity.class);
                                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        ctx.startActivity(loginIntent);
                                    }
                                })
                                .show();
                        // Vibrates for 1000 milliseconds to draw attention to the login dialog.
                        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(1000);
                    } else {
                        // remove() deletes "validToken" instead of setting it false, so later
                        // reads return whatever default the caller supplies.
                        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                        SharedPreferences.Editor mEditor1 = mPrefs.edit();
                        mEditor1.remove("validToken");
                        mEditor1.apply();
                        Intent loginIntent = new Intent(ctx, LoginActivity.class);
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        ctx.startActivity(loginIntent);
                    }
                }
                else if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    Log.e(TAG, "onPostExecute - Exception during retrieving TRIP ID: " + response.getStatusLine().getReasonPhrase()+"\n\n\n");
                    EliseActivity.moving = false;
                    CoreActivity.showToast(R.string.srvManGenError ,Toast.LENGTH_SHORT);
                }
                else {
                    try {
                        Integer tripId;
                        // Obtain response from server
                        HttpEntity entity = response.getEntity();
                        String json = EntityUtils.toString(entity, "UTF-8");
                        // The cast assumes the numeric "tripId" arrives as a Double. intValue
                        // truncates it, so 17.0 is stored as 17, and a missing key throws a
                        // NullPointerException that the IOException catch below does not handle.
                        Map<String, Double> jsonResponseMap = (Map<String, Double>) Utility.ConvertJsonToObject.getFromJSON(json, Map.class);
                        // Store TripID under "tripId" key in sharedPreference
                        tripId = jsonResponseMap.get("tripId").intValue();
                        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                        SharedPreferences.Editor mEditor = mPrefs.edit();
                        // The stored id is what the end-trip call later reads from
                        // SharedPreferences when no id is passed in sendData.
                        mEditor.putInt("tripId", tripId);
                        mEditor.apply();
                        // Bluetooth starts only when a device is in use. The buffer reader and
                        // countdown timer start for every trip, and then the trip is flagged as
                        // moving and not to be stopped.
                        if (EliseActivity.useBTdeviceActive)
                            EliseActivity.eliseActivityReference.startBluetoothService();
                        EliseActivity.eliseActivityReference.startReadBufferService();
                        EliseActivity.eliseActivityReference.startCountDownTimer();
                        EliseActivity.moving = true;
                        TripStateTimer.toStop = false;
                    } catch(IOException e) {
                        Log.e(TAG, "Error during parsing HTTP Response: " + e.getLocalizedMessage());
                    }
                }
            }
            // END TRIP
            else if(apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_END_TRIP"))) {
                // The end-trip call cleans up local data only on 200. A null response or any other
                // code leaves the stored trip and the "tripId" key in place.
                if (response == null) {
                    Log.e(TAG, "onPostExecute - Server unreachable!!!");
                }
                else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                    Log.e(TAG, "onPostExecute - Exception during ending TRIP: " + response.getStatusLine().getReasonPhrase() + "\n\n\n");
                else {
                    Log.d(TAG, "onPostExecute - Trip Ended!");
                    // Now delete the tripID from SQLite DB
                    if (sendData != null) {
                        // Unlike doInBackground, which checks only that the key is present,
                        // deletion here requires "tripUnsent" to be true. When sendData is
                        // non-null and the flag is absent or false, nothing is deleted.
                        JsonElement jsonElement = this.sendData.getAsJsonObject().get("tripUnsent");
                        boolean tripUnsentBool = false;
                        if(jsonElement != null)
                            tripUnsentBool = jsonElement.getAsBoolean();
                        if (tripUnsentBool) {
                            Log.d(TAG, "End Trip Called from UnsentPositionDataService");
                            JsonElement jsonElement2 = this.sendData.getAsJsonObject().get("tripId");
                            Integer tripIdUnsent = jsonElement2.getAsInt();
                            // The unsent trip's rows are deleted from the database. The "tripId"
                            // preference is removed only if it holds this same id, so a newer
                            // active trip keeps its id.
                            if (tripIdUnsent != -1) {
                                Log.d(TAG, "Let's DELETE OperationalTrip from DB");
                                ActivityRecognitionService.database.deleteTrip(tripIdUnsent);
                                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                                SharedPreferences.Editor mEditor = mPrefs.edit();
                                // And Remove the trip id Key from SharedPreferences
                                if(mPrefs.getInt("tripId", -1) == tripIdUnsent) {
                                    mEditor.remove("tripId");
                                    mEditor.apply();
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "End Trip Called from TripStateTimer");
                        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                        SharedPreferences.Editor mEditor = mPrefs.edit();
                        Log.d(TAG, "Let's delete TripID from DB");
                        // The timer path deletes the trip named by the stored "tripId" and also
                        // clears the cached sensor, location and activity JSON. Nothing happens
                        // when no id is stored.
                        Integer tripId = mPrefs.getInt("tripId", -1);
                        if(tripId != -1) {
                            ActivityRecognitionService.database.deleteTrip(tripId);
                            // And Remove the trip id Key from SharedPreferences
                            mEditor.remove("tripId");
                            mEditor.remove("sensorJson");
                            mEditor.remove("locationJson");
                            mEditor.remove("activityJson");
                            mEditor.apply();
                        }
                    }
                }
            }
            // TRIP LIST
            else if(apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_TRIP_LIST"))) {
                // On a null response the user is also sent back to EliseActivity when its static
                // context exists. On other failures the user stays on the current screen.
                if(response == null) {
                    Log.e(TAG, "onPostExecute - Server unreachable!!!");
                    CoreActivity.showToast(R.string.srvManGenError, Toast.LENGTH_SHORT);
                    // Every outcome of this branch dismisses the dialog.
                    dialog.dismiss();
                    if(EliseActivity.ctx != null) {
                        Intent eliseIntent = new Intent(EliseActivity.ctx, EliseActivity.class);
                        eliseIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        ctx.startActivity(eliseIntent);
                    }
                }
                else if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    Log.e(TAG, "onPostExecute - Exception during getting TRIP List: " + response.getStatusLine().getReasonPhrase()+"\n\n\n");
                    CoreActivity.showToast(R.string.srvManGenError, Toast.LENGTH_SHORT);
                    dialog.dismiss();
                }
                else {
                    // Obtain Trip List
                    try {
                        ArrayList<Trip> tripList;
                        // Obtain response from server
                        HttpEntity entity = response.getEntity();
                        String json = EntityUtils.toString(entity, "UTF-8");
                        // The body is expected to hold a "trip" array of objects with numeric
                        // fields. The array is serialised again and parsed into an ArrayList of
                        // maps before Utility converts it to Trip objects.
                        Map<String, ArrayList<Map<String, Double>>> jsonResponseMap = (Map<String, ArrayList<Map<String, Double>>>) Utility.ConvertJsonToObject.getFromJSON(json, Map.class);
                        // Convert the json to list
                        String tripJsonList = Utility.ConvertJsonToObject.toJSON(jsonResponseMap.get("trip"));
                        ArrayList<Map<String, Double>> trips = Utility.ConvertJsonToObject.getFromJSON(tripJsonList, ArrayList.class);
                        // Convert Map to Trip POJO
                        tripList = Utility.fromMapToTrips(trips);
                        // The list is handed to the static TripListActivity reference. Any failure
                        // up to here, including a null reference, falls into the catch, which also
                        // dismisses the dialog.
                        TripListActivity.tripListActivityRef.printTripListView(tripList);
                        dialog.dismiss();

                    } catch (Exception e) {
                        e.printStackTrace();
                        dialog.dismiss();
                    }
                }
            }
            // POSITION DATA LIST PER TRIP
            else if (apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_POSDATA_LIST_PER_TRIP"))) {
                try {
                    // A null response makes this line throw. The catch below absorbs that, and the
                    // dialog is dismissed after the try in every case.
                    int responseCode = response.getStatusLine().getStatusCode();
                    if (responseCode == HttpStatus.SC_OK) {
                        InputStream inputStream = response.getEntity().getContent();
                        // The parsed points are stored in DiaryActivity's static field before
                        // initGraph runs, so the graph is drawn from this download.
                        DiaryActivity.dataPoints = DiaryActivity.jsonParseDataPoints(inputStream);
                        inputStream.close();
                        DiaryActivity.diaryActivityReference.initGraph();
                    } else {
                        throw new Exception("failed to download JSON (err " + responseCode + ")");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Dismissing after the try-catch guarantees the dialog closes on success, on a
                // non-200 code and on any exception.
                dialog.dismiss();
            }
            // DASHBOARD
            else if (apiURL.equals(CoreActivity.P.getProperty("ENDPOINT_DASHBOARD"))) {
                try {
                    // As in the position-data branch, a null response or a non-200 code ends in
                    // the catch. Here the message is logged under its own tag, and the dialog is
                    // dismissed afterwards.
                    int responseCode = response.getStatusLine().getStatusCode();
                    if (responseCode == HttpStatus.SC_OK) {
                        InputStream inputStream = response.getEntity().getContent();
                        // parse Info
                        Dashboard.dashboardActivityReference.parseJsonStream(inputStream);
                        // Alla fine
                        inputStream.close();
                        // Charts are initialised only after the stream has been parsed and closed,
                        // so they draw from the data parseJsonStream just read.
                        Dashboard.dashboardActivityReference.initAllCharts();
                    } else {
                        throw new Exception("failed to download JSON (err " + responseCode + ")");
                    }
                } catch (Exception e) {
                    Log.e("DASHBOARD API", e.getMessage());
                }
                dialog.dismiss();
            }
        }
    }

    // GETTER AND SETTER
    public Context getCtx() {
        // Returns the context that tasks use when they run.
        return ctx;
    }

    public void setCtx(Context ctx) {
        // Replaces the context for this manager and for every task created from it, including
        // tasks that have not run yet.
        this.ctx = ctx;
    }
}
