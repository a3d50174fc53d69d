/*
 * Lets the user scan a QR code and sends its text to the server. The button launches a scan
 * through ZXing's IntentIntegrator, bound to the static qrCodeActivityRef set in onCreate, and the
 * scanner's answer comes back in onActivityResult. A non-empty result is stored in the static
 * contents field and routed as JSON through the server manager held by EliseActivity. A cancelled
 * or empty scan shows a toast and brings this activity back to the front. The Back key is ignored
 * and the options menu is never shown.
 */
package it.weltenex.elise.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import it.weltenex.elise.R;
import it.weltenex.elise.model.QrCodeBean;
import it.weltenex.elise.utility.Log;

/**
 * {@link Activity} QRCode Verification
 * <p/>
 * An activity that reads a QRCode.
 */
public class QRCodeActivity extends CoreActivity {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Set in onCreate; the click listener hands it to IntentIntegrator so the scan result is
     * delivered to this instance's onActivityResult.
     */
    public static QRCodeActivity qrCodeActivityRef;
    private Context context;
    private Button qrCode;
    /**
     * Last non-empty scan text, overwritten by each successful scan and left unchanged by a failed
     * one.
     */
    public static String contents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        setDataActionBar("QRCode Scanner");
        qrCodeActivityRef = this;
        context = this;

        qrCode = (Button) findViewById(R.id.button_qrcode);

        qrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    IntentIntegrator scanIntegrator = new IntentIntegrator(qrCodeActivityRef);
                    scanIntegrator.initiateScan();
                }catch(Exception e){
                    // A failure to launch the scanner is only logged; the user gets no message.
                    Log.e(TAG, "Exception in QRCode Activity: " + e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns null for results whose request code is not the integrator's, and a cancelled
        // scan yields null contents, so both fall to the else branch below.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null && scanResult.getContents() != null && !scanResult.getContents().equals("")) {

            Log.d("SCAN_RESULTS", scanResult.toString());

            contents = scanResult.getContents();

            QrCodeBean iotModel = new QrCodeBean(contents);

            JsonObject dataSend = new JsonObject();
            // The payload sent is {"QRCode": <scanned text>}; nothing here waits for or reads a
            // reply.
            dataSend.addProperty("QRCode", contents);
            // send QRCODE to the server
            EliseActivity.serverManager.setCtx(context);
            EliseActivity.serverManager.routeToServer(P.getProperty("ENDPOINT_CHECK_QRCODE"), dataSend);
        } else {
            Log.d("Result", "Nothing");
            showToast(R.string.qrCodeNotCorrect, Toast.LENGTH_SHORT);

            Intent qrCodeIntent = new Intent(context, QRCodeActivity.class);
            qrCodeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Relaunching with FLAG_ACTIVITY_SINGLE_TOP while this activity is on top reuses it
            // rather than stacking a new one, so the user stays on the scan screen to try again.
            startActivity(qrCodeIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_qrcode, menu);
        // Returning false keeps the inflated menu from being displayed.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Empty override: pressing Back does nothing on this screen.
        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
