/*
 * Buffers position records, serializes them to JSON and posts them to the position-data endpoint
 * through AsyncTask uploads, keeping the local store-and-forward database in step with the
 * outcome. Live records enter through sendToServerAndStoreIntoDB, which queues a database insert
 * when ActivityRecognitionService.useDatabase is set and then sends. The backlog is drained either
 * by sendAllUnsentActivities, which does not wait, or per trip by
 * sendAllUnsentPositionDataPerTrip, which waits for each upload. A 201 reply deletes the uploaded
 * records from the database, while a transport or other failure marks them as not sent, and
 * checkAndSendUnsentTrip records fully drained trips in shared preferences.
 */
package it.weltenex.elise.implementation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.model.GenericSendBox;
import it.weltenex.elise.model.OperationalPositionData;
import it.weltenex.elise.model.OperationalTrip;
import it.weltenex.elise.model.PositionData;
import it.weltenex.elise.services.ActivityRecognitionService;
import it.weltenex.elise.utility.Log;
import it.weltenex.elise.utility.Utility;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionDataServerManager {

    private final String TAG = this.getClass().getSimpleName();
    private Context ctx;
    private static final int BUCKET_SIZE = 20; // capacità del buffer delle posizioni
    /**
     * Process-wide flag that starts as true; the code here only stores and returns it through the
     * static accessors below.
     */
    private static boolean sendUnsentActivities = true;
    /**
     * Static, so every instance appends to and replaces the same array, while positionDatas below
     * belongs to one instance; the send step swaps in a fresh array before the upload starts.
     */
    private static JSONArray observations = new JSONArray();
    /**
     * Records whose JSON is waiting in observations; the list is handed to UploadResult so that
     * the matching database rows can be deleted once the server answers 201.
     */
    private List<PositionData> positionDatas = new ArrayList<PositionData>(BUCKET_SIZE);

    public PositionDataServerManager(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Spedisce al server le PositionData presenti nel DB.
     */
    public void sendAllUnsentActivities() {

        // The shared DatabaseManager lives on ActivityRecognitionService and is created lazily
        // with this manager's context; each public method repeats this check so it works even
        // while that field is still null.
        if (ActivityRecognitionService.database == null) {
            ActivityRecognitionService.database = new DatabaseManager(ctx);
        }

        List<OperationalPositionData> posDataList = ActivityRecognitionService.database.getAllUnsentActivities();

        // Uses the asynchronous send, so this returns once every upload has been started, not
        // finished; a JSONException on one record is logged and the loop moves on to the next.
        for (OperationalPositionData opPosData : posDataList) {
            try {
                sendCurrentPositionData(opPosData);
            } catch (JSONException e) {
                Log.e(TAG, "Exception in sendAllUnsentActivities: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns true when getPositionDataCountPerTrip reports any rows for tripId (the log calls
     * them not sent), false when the count is zero.
     */
    public boolean checkPositionDataPerTrip(int tripId) {
        Log.d(TAG, "Conto il numero di PositionData NON inviate");
        boolean retVal;

        if (ActivityRecognitionService.database == null) {
            ActivityRecognitionService.database = new DatabaseManager(ctx);
        }

        int posDataCount = ActivityRecognitionService.database.getPositionDataCountPerTrip(tripId);

        if (posDataCount != 0) {
            Log.d(TAG, "PositionData non inviate: " + posDataCount);
            retVal = true;
        } else {
            Log.d(TAG, "Nessuna PositionData non inviata. OK!");
            retVal = false;
        }

        return retVal;
    }

    public void saveUnsentTrip(int tripId) {
        if (ActivityRecognitionService.database == null) {
            ActivityRecognitionService.database = new DatabaseManager(ctx);
        }

        ActivityRecognitionService.database.saveUnsentTrip(tripId);
    }

    /**
     * For each trip from getAllUnsentTrip, uploads its pending positions and keeps the trip id
     * only when none remain afterwards; kept ids are written as the "UnsentTrips" string set, and
     * the method returns true if at least one was kept. Example: trips 3 and 7, where both of trip
     * 3's positions get a 201 and trip 7's single upload fails, store {"3"} and return true.
     */
    public boolean checkAndSendUnsentTrip() {
        // TreeSet keeps the ids unique and sorted as strings, so "10" comes before "9".
        Set<String> unsentTrips = new TreeSet<String>();
        boolean retVal;
        int tripId;
        int posDataCount;

        Log.d(TAG, "Conto il numero di PositionData NON inviate");

        if (ActivityRecognitionService.database == null) {
            ActivityRecognitionService.database = new DatabaseManager(ctx);
        }

        List<OperationalTrip> trips = ActivityRecognitionService.database.getAllUnsentTrip();

        for (OperationalTrip trip : trips) {
            tripId = trip.getTripId();
            posDataCount = ActivityRecognitionService.database.getPositionDataCountPerTrip(tripId);
            if (posDataCount != 0) {
                Log.d(TAG, "PositionData non inviate PRESENTI: " + posDataCount + ", Invio PositionData UNSENT");
                // Needs the synchronous drain: the recount below only sees the deletions once each
                // upload's background work has finished.
                sendAllUnsentPositionDataPerTrip(tripId);
                // dopo l'invio controllo se sono state inviate tutte le posizioni
                if (ActivityRecognitionService.database.getPositionDataCountPerTrip(tripId) != 0) {
                    Log.w(TAG, "PositionData unsent presenti: NON elimino il Trip dal DB");
                }
                else {
                    unsentTrips.add(String.valueOf(tripId));
                }
            } else {
                Log.d(TAG, "Nessuna PositionData non inviata: OK!");
                unsentTrips.add(String.valueOf(tripId));
            }
        }

        // When no trip qualifies nothing is written, so any earlier "UnsentTrips" value stays as
        // it was.
        if (unsentTrips.size() > 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("UnsentTrips", unsentTrips);
            // apply writes in the background and reports no failure.
            editor.apply();

            retVal = true;
        } else {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Blocks the calling thread while each record's upload runs in turn, so it belongs on a worker
     * thread; a JSONException skips only that record.
     */
    public void sendAllUnsentPositionDataPerTrip(int trip_id) {
        if (ActivityRecognitionService.database == null) {
            ActivityRecognitionService.database = new DatabaseManager(ctx);
        }

        List<OperationalPositionData> posDataList = ActivityRecognitionService.database.getAllUnsentPositionDataPerTrip(trip_id);

        for (OperationalPositionData opPosData : posDataList) {
            try {
                sendCurrentPositionDataSynchronous(opPosData);
            } catch (JSONException e) {
                Log.e(TAG, "Exception in sendAllUnsentActivities: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * With the database enabled, the record is flagged as stored and its insert is queued before
     * the upload starts; the upload then deletes it on a 201 or marks it unsent on failure.
     * Without the database the record only goes to the server.
     */
    public void sendToServerAndStoreIntoDB(OperationalPositionData opPositionData) {
        Log.d(TAG, "Storing Information into Database...");

        if (ActivityRecognitionService.useDatabase) {
            opPositionData.setStoredInDb(true);
            SaveToDb stdb = new SaveToDb();
            stdb.execute(opPositionData);
        }

        try {
            Log.d(TAG, "Sending Information to the Server...");
            sendCurrentPositionData(opPositionData);
        } catch (JSONException e) {
            // A JSON error while building the payload is only printed; the queued database insert
            // still goes ahead.
            e.printStackTrace();
        }
    }

    /**
     * Appends the record's JSON to observations, then posts the first element and starts over with
     * empty containers. Because the array is replaced on every send, it holds only the new record
     * at this point, so each call uploads one record. With a null opData nothing is appended, and
     * get(0) on the empty array throws JSONException to the caller.
     */
    private void sendCurrentPositionData(OperationalPositionData opData) throws JSONException {
        JSONObject dataSend;
        Gson gson;
        String gsonObject;

        // salvo i campi necessari a creare l'oggetto json per l'invio al server
        if (opData != null) {
            // excludeFieldsWithoutExposeAnnotation makes Gson write only fields marked @Expose;
            // the box wraps a fresh PositionData built from opData, and its JSON is reparsed into
            // a JSONObject for the array.
            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            GenericSendBox<PositionData> sendBox = new GenericSendBox<PositionData>(new PositionData(opData));
            gsonObject = gson.toJson(sendBox, GenericSendBox.class);
            observations.put((new JSONObject(gsonObject)));
            // OperationalPositionData goes into a List<PositionData>, so it is a PositionData
            // subtype; the same object is kept so UploadResult can delete its database row.
            positionDatas.add(opData);
        }

        // finché il buffer non supera la soglia invio al server il primo elemento
        if (observations.length() <= BUCKET_SIZE) {
            // UploadResult asynch invia i dati e, in caso di risposta corretta,
            // cancella dal DB le posizioni inviate
            dataSend = (JSONObject) observations.get(0);
            observations = new JSONArray();
            // The list reference goes to the task before positionDatas is replaced, so the running
            // upload keeps its own list while new records go into a fresh one.
            new UploadResult(dataSend, positionDatas, EliseActivity.P.getProperty("ENDPOINT_API_SEND_POSITIONDATA")).execute();
            positionDatas = new ArrayList<PositionData>(BUCKET_SIZE);
        }
    }

    /**
     * Same buffering as sendCurrentPositionData, but it waits on the upload with get(), which
     * returns only after doInBackground has finished; that is what lets callers recount database
     * rows straight afterwards.
     */
    private void sendCurrentPositionDataSynchronous(OperationalPositionData opData) throws JSONException {
        JSONObject dataSend;
        Gson gson;
        String gsonObject;

        // salvo i campi necessari a creare l'oggetto json per l'invio al server
        if (opData != null) {
            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            GenericSendBox<PositionData> sendBox = new GenericSendBox<PositionData>(new PositionData(opData));
            gsonObject = gson.toJson(sendBox, GenericSendBox.class);
            observations.put((new JSONObject(gsonObject)));
            positionDatas.add(opData);
        }

        // finché il buffer non supera la soglia invio al server il primo elemento
        if (observations.length() <= BUCKET_SIZE) {
            // UploadResult invia i dati e attende la fine; in caso di risposta corretta
            // cancella dal DB le posizioni inviate
            dataSend = (JSONObject) observations.get(0);
            observations = new JSONArray();
            try {
                new UploadResult(dataSend, positionDatas, EliseActivity.P.getProperty("ENDPOINT_API_SEND_POSITIONDATA")).execute().get();
                positionDatas = new ArrayList<PositionData>(BUCKET_SIZE);
            } catch (Exception e) {
                Log.d(TAG, "Error: " + e.getLocalizedMessage());
            }

        }
    }

    public static boolean isSendUnsentActivities() {
        return sendUnsentActivities;
    }

    public static void setSendUnsentActivities(boolean localSendUnsentActivities) {
        sendUnsentActivities = localSendUnsentActivities;
    }

    /**
     * Posts one JSON object to apiURL on a background thread and applies the reply to the records
     * in positionDatas; the response field carries the result from doInBackground to onPostExecute
     * and stays null when no request was sent or sending threw.
     */
    private class UploadResult extends AsyncTask<URL, Integer, Long> {
        JSONObject sendData;
        List<PositionData> positionDatas;
        String apiURL;
        HttpResponse response;

        private UploadResult(JSONObject sendPosData, List<PositionData> objData, String api) {
            super();
            this.positionDatas = objData;
            this.apiURL = api;
            this.sendData = sendPosData;
        }

        @Override
        protected Long doInBackground(URL... uris) {

            try {

                //1. create HttpClient
                HttpClient httpClient = Utility.getHttpClient();

                //2. make POST request to the given URL
                HttpPost httppost = new HttpPost(apiURL);
                httppost.setHeader("Content-type", "application/json");
                // The token is read from EliseActivity when the upload runs, so a token replaced
                // later applies to later uploads.
                String authTokenStr = "Token token=" + EliseActivity.token;
                httppost.setHeader("Authorization", authTokenStr);
                Log.d(TAG, "PositionDataServerManager - About To Send: " + sendData.toString());
                //3. check if Network is Available
                if (Utility.isNetworkAvailable(ctx)) {
                    //4. set json to the entity
                    // TODO vedere ulteriori valori da properties
                    if (apiURL.equals(EliseActivity.P.getProperty("ENDPOINT_API_SEND_POSITIONDATA"))) {
                        // Callers in this class pass that same property as apiURL, so the body is
                        // attached for them.
                        httppost.setEntity(EntityBuilder.create().setText(sendData.toString()).build());
                    }
                    //5. Send post to server
                    response = httpClient.execute(httppost);

                    // Se sono in modalità store&forward devo cancellare tutte le posizioni una ad una
                    if (positionDatas != null && positionDatas.size() != 0 && ActivityRecognitionService.useDatabase) {
                        // All records in the batch share one status, read once before the loop:
                        // only 201 Created deletes them, and any other code leaves them in the
                        // database unchanged.
                        int statusCode = (response != null ? response.getStatusLine().getStatusCode() : 0);

                        for (PositionData pos : positionDatas) {
                            if (response != null && statusCode == HttpStatus.SC_CREATED) {
                                ActivityRecognitionService.database.deleteOperationData(pos);
                                Log.i(TAG, "Record sent to sever - Deleted from DB");
                            }
                        }
                    }
                } else {
                    // No request is made, so response stays null and no row is deleted or
                    // re-marked; rows already stored wait for a later drain.
                    Log.e(TAG, "Network Unavailable at the moment. Stored into DB for Store&Forward");
                }

            } catch (ClientProtocolException ce) {
                Log.e(TAG, "Client Protocol Exception: " + ce.getLocalizedMessage());
                // Se sono in modalità store&forward devo cancellare tutte le posizioni una ad una
                if (positionDatas != null && positionDatas.size() != 0 && ActivityRecognitionService.useDatabase) {

                    int statusCode = (response != null ? response.getStatusLine().getStatusCode() : 0);

                    for (PositionData pos : positionDatas) {
                        if (response != null && statusCode == HttpStatus.SC_CREATED) { //TODO - verificare se il comando sopra funziona e capire come agisce sul DB
                            ActivityRecognitionService.database.deleteOperationData(pos);
                            Log.i(TAG, "Record sent to sever - Deleted from DB");
                        }
                    }
                }
            } catch (IOException e) { // HttpHostConnectException: graceful failure - server unreachable
                // Reached for IOExceptions other than ClientProtocolException, which the previous
                // catch takes first; each record is marked not sent so it stays eligible for
                // resending. If marking throws, the task returns 400 instead of 100, but
                // onPostExecute decides from response, not from this value.
                Log.e(TAG, "Unable to reach server: " + e.getLocalizedMessage());
                try {
                    if (positionDatas.size() != 0 && ActivityRecognitionService.useDatabase) {
                        // Se sono in modalità store&forward devo marcare tutte le posizioni una ad una
                        // come non inviate
                        for (PositionData pos : positionDatas) {
                            ActivityRecognitionService.database.setSentPositionData(pos, false);
                        }
                    }
                } catch (Exception e1) {
                    Log.e(TAG, "Exception during Storing data: " + e1.getLocalizedMessage());
                    response = null;
                    return 400L;
                }
            } catch (Exception e) {
                // Any other failure, including runtime errors while building the request, gets the
                // same not-sent marking.
                Log.e(TAG, "Deepest Exception during sending data: " + e.getLocalizedMessage());
                // Se sono in modalità store&forward devo marcare tutte le posizioni una ad una
                // come non inviate
                if (positionDatas != null && positionDatas.size() != 0 && ActivityRecognitionService.useDatabase) {

                    for (PositionData pos : positionDatas) {
                        ActivityRecognitionService.database.setSentPositionData(pos, false);
                    }
                }
            }

            return 100L;
        }

        @Override
        protected void onPostExecute(Long result) {
            // The outcome is judged from response alone: null means no reply arrived, and any code
            // other than 201 is logged with its reason phrase.
            if (response == null) {
                Log.e(TAG, "onPostExecute - Server unreachable!!!");
            } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {

                Log.e(TAG, "onPostExecute - Error in posting to server: " + response.getStatusLine().getReasonPhrase() + "\n\n\n");

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    // 401: token scaduto, serve un nuovo login
                }
            } else {
                Log.d(TAG, "onPostExecute - Sent to server");
            }
        }
    }

    //TODO renderlo unico al posto di quello in DatabaseManager.
    private class SaveToDb extends AsyncTask<OperationalPositionData, Integer, Long> {
        /**
         * Shadows the outer TAG, so this task's log lines carry its own class name.
         */
        private final String TAG = this.getClass().getSimpleName();

        /**
         * Inserts each given record into the shared database on a background thread, creating the
         * database first if needed; sendToServerAndStoreIntoDB does not read the returned 100.
         */
        @Override
        protected Long doInBackground(OperationalPositionData... operationalPositionDatas) {
            if (ActivityRecognitionService.database == null) {
                ActivityRecognitionService.database = new DatabaseManager(ctx);
            }
            for (OperationalPositionData opData : operationalPositionDatas) {
                Log.d(TAG, "Saving to DB: " + opData.toString());
                ActivityRecognitionService.database.addPositionData(opData);
            }
            return 100L;
        }
    }

}
