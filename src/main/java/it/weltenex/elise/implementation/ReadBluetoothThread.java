package it.weltenex.elise.implementation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.Gson;

import it.weltenex.elise.R;
import it.weltenex.elise.activities.CoreActivity;
import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.model.Sensor;
import it.weltenex.elise.utility.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Connects to a paired device over RFCOMM, sends each command string and reads back one ASCII
 * reply ending at the delimiter byte. In onPostExecute the reply is either stored as sensor JSON
 * or broadcast as a battery voltage.
 */
public class ReadBluetoothThread extends AsyncTask<String, Integer, String> {

    public static final String INVALID_READING = "error_in_reading";
    public BluetoothSocket mmSocket;
    private final String TAG = this.getClass().getSimpleName();
    BluetoothDevice device;
    private InputStream mmInputStream;
    private OutputStream mmOutputStream;
    private boolean isVoltage;
    private Gson gson = new Gson();
    private Context ctx;
    private byte[] packetBytes;
    byte delimiter = 43;
    /**
     * The read position is kept across commands and is reset only when a delimiter arrives.
     */
    int readBufferPosition = 0;
    private byte[] readBuffer = new byte[1024];
    private BluetoothSocket sockFallback = null;
    private boolean useFallback = false;

    public ReadBluetoothThread(BluetoothDevice device, Context ctx, boolean isVoltage) {
        this.device = device;
        this.ctx = ctx;
        this.isVoltage = isVoltage;
    }

    public void connectBT() {
        // This is the well-known Serial Port Profile UUID.
        String uuid = "00001101-0000-1000-8000-00805f9b34fb";
        UUID id = UUID.fromString(uuid);

        if (device == null) {
            Log.e(TAG, "Device NOT found. Probably it is not paired");
        } else {
            try {
                // Discovery is cancelled first, because an ongoing scan slows down or breaks
                // connect().
                BluetoothManager.getmBluetoothAdapter().cancelDiscovery();
                mmSocket = device.createRfcommSocketToServiceRecord(id);
                Log.d(TAG, "SOCKET CREATO");
                if (!mmSocket.isConnected()) {
                    Log.d(TAG, "STO PER CONNETTERE");
                    mmSocket.connect();
                    useFallback = false;
                    Log.d(TAG, "Bluetooth Socket Connected!!");
                }
            } catch (IOException e) {
                Log.w(TAG, "There was an error while establishing Bluetooth connection. Falling back.." + e.getLocalizedMessage());
                Class<?> clazz = device.getClass();
                Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};

                // fallback: socket RFCOMM sul canale 1 tramite reflection
                Method m;
                try {
                    m = clazz.getMethod("createRfcommSocket", paramTypes);
                    Object[] params = new Object[]{Integer.valueOf(1)};

                    sockFallback = (BluetoothSocket) m.invoke(device, params);
                    Thread.sleep(500);
                    // The first socket is closed; mmSocket now points to the fallback socket, so
                    // later writes, reads and closeSocket all use it.
                    closeSocket();
                    mmSocket = sockFallback;
                    mmSocket.connect();
                    useFallback = true;
                    Log.d(TAG, "FALLBACK CONNECTED!!!!!!");
                } catch (Exception e1) {
                    Log.e(TAG, "Couldn't fallback while establishing Bluetooth connection. Closing socket..." + e1.getLocalizedMessage());
                    // On fallback failure the socket is closed and set to null, and the
                    // BLUETOOTH_ERROR action is broadcast.
                    closeSocket();
                    Intent i = new Intent("it.weltenex.elise.activities.BLUETOOTH_ERROR");
                    EliseActivity.eliseActivityReference.sendBroadcast(i);
                }
            } catch (Exception e) {
                Log.e(TAG, "Generic Exception in connectBT method");
                closeSocket();
                EliseActivity.eliseActivityReference.runOnUiThread(new Runnable() {
                    public void run() {
                        CoreActivity.showToast(R.string.btManTurnSensor, Toast.LENGTH_LONG);
                    }
                });
            }
        }
    }

    /**
     * Closes the socket and sets mmSocket to null; a failure while closing is only logged.
     */
    private void closeSocket() {
        if (mmSocket != null) {
            try {
                mmSocket.close();
            } catch (IOException e2) {
                Log.d(TAG, "Error in Closing Socket");
                e2.printStackTrace();
            }
            mmSocket = null;
        }
    }

    /**
     * Writes the string using the platform default charset. Nothing is written when the socket is
     * null or not connected. Errors are logged instead of thrown, and cancel the task, so that no
     * reply is awaited for a command that was not sent.
     */
    public void sendBtMsg(String msg2send) {
        try {
            if (mmSocket != null && mmSocket.isConnected()) {
                Log.d(TAG, "STO PER SCRIVERE");
                mmOutputStream = mmSocket.getOutputStream();
                mmOutputStream.write(msg2send.getBytes());
                Log.d(TAG, "HO SCRITTO");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in sendBtMsg(): " + e.getLocalizedMessage());
            e.printStackTrace();
            cancel(false);
        }
    }

    /**
     * For each command: send it, wait 500 ms, then poll the input stream until a delimiter arrives,
     * the stream fails or the task is cancelled. Returns the last reply, or INVALID_READING if none
     * arrived.
     */
    @Override
    protected String doInBackground(String... params) {
        Log.d(TAG, "THREAD STARTED!!!!");
        String stringData = INVALID_READING;

        for (String param : params) {
            sendBtMsg(param);

            try {
                // Waiting Serial to write back
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            /*
             * byteAvailable could never be useful to stop the thread computation,
             * when insecure method is used to read data
             * */
            //Listening to the serial
            while (!isCancelled()) {

                boolean workDone = false;

                // Todo - sostituire reading letture buffer
                try {
                    mmInputStream = mmSocket.getInputStream();
                    int bytesAvailable = mmInputStream.available();

                    // There are subtle problems with available() on the bluetooth stream itself
                    Log.d(TAG, "BYTEAVAILABLE: " + bytesAvailable);
                    if (bytesAvailable > 0) {

                        packetBytes = new byte[bytesAvailable];

                        // read may return fewer bytes than available() reported.
                        bytesAvailable = mmInputStream.read(packetBytes);
                        Log.d(TAG, "STO PER LEGGERE");
                        //TODO put a timeout here
                        for (int i = 0; i < bytesAvailable; i++) {

                            byte b = packetBytes[i];
                            if (b == delimiter) {
                                // The bytes collected before the delimiter form the reply. Bytes
                                // after the delimiter in the same packet are not kept.
                                byte[] encodedBytes = new byte[readBufferPosition];
                                System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                        encodedBytes.length);
                                String data = new String(encodedBytes, "US-ASCII");
                                Log.d(TAG, "HO LETTO: " + data);
                                readBufferPosition = 0;

                                // The final b received from the sensor
                                stringData = data;
                                workDone = true;

                                break;
                            } else if (readBufferPosition < readBuffer.length) {
                                readBuffer[readBufferPosition++] = b;
                            }
                        }

                        if (workDone) {
                            break;
                        }
                    }
                } catch (IOException ex) {
                    try {
                        mmInputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException in closing mmInputStream: " + e.getLocalizedMessage());
                    }
                    // The stream is gone, so no reply can come for this command.
                    break;
                }
            }

            if (isCancelled()) {
                return stringData;
            }
        }
        return stringData;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // If one close fails, the remaining ones are skipped and the failure is only logged.
        try {
            Log.d(TAG, "Closing SOCKET...");
            mmOutputStream.close();
            mmSocket.close();
            mmInputStream.close();
            Log.d(TAG, "SOCKET Closed!");
        } catch (Exception e) {
            Log.e(TAG, "Exception in closing socket: " + e.getLocalizedMessage());
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        // The reply is split on ';'. Sensor mode reads fields 1 to 4, with field 2 as a double,
        // and stores them only when fields 1 and 4 are non-zero. Voltage mode reads field 1 only.
        String[] splittedData = s.split(";");
        String sensorId = null;

        try {
            if (!isVoltage) {
                // The sensor id comes from the "result_qr_code" preference and stays null when that
                // preference is not set.
                String qrCode = prefs.getString("result_qr_code", null);
                if (qrCode != null) {
                    sensorId = qrCode;
                }

                // Verifying sensor data is not empty
                // TODO Here we could also verify all received data are in [0,100] Range (realistic range)
                if (Integer.parseInt(splittedData[1]) != 0
                        && Integer.parseInt(splittedData[4]) != 0) {
                    Sensor sensor = new Sensor(sensorId, Double.parseDouble(splittedData[2]),
                            Integer.parseInt(splittedData[3]), Integer.parseInt(splittedData[4]),
                            Integer.parseInt(splittedData[1]));

                    String sensorJson = this.gson.toJson(sensor, Sensor.class);
                    // ReadBufferThread reads this key to build the next position record.
                    editor.putString("sensorJson", sensorJson);
                    editor.apply();
                }
            } else {
                // voltage
                int voltage = Integer.parseInt(splittedData[1]);
                Intent i = new Intent("it.weltenex.eliseactivity.sensor.SENSOR_BATTERY_LEVEL");
                i.putExtra("SensorVoltage", voltage);
                ctx.sendBroadcast(i);
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // No reply (INVALID_READING) or one with missing or non-numeric fields: nothing is
            // stored or broadcast.
            Log.e(TAG, "Invalid reading: " + s);
        }

        Log.d(TAG, "onPostExecute FINISHED!!!");
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.d(TAG, "CANCELLED - OnCancelled!!!!");
        // onPostExecute, which closes the socket otherwise, does not run for a cancelled task.
        closeSocket();
    }
}
