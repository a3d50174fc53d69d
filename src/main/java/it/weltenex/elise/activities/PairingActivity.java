/*
 * Shows a progress dialog that cannot be dismissed while the Bluetooth sensor is paired.
 * EliseActivity.onStart opens this screen after enabling the Bluetooth receivers, when the
 * "qrCode" preference is set but "paired" is not. onCreate starts Bluetooth, waits one second,
 * shows the dialog and runs the Bluetooth initialisation. The dialog's cancel button undoes the
 * pairing setup and goes back to QRCodeActivity. progress and closeDialog are static, and onStop
 * dismisses the dialog only when closeDialog was set by that button.
 */
package it.weltenex.elise.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import it.weltenex.elise.R;
import it.weltenex.elise.implementation.BluetoothManager;
import it.weltenex.elise.utility.Utility;

public class PairingActivity extends CoreActivity {

	public static PairingActivity pairingActivityRef;
	public final String TAG = this.getClass().getSimpleName();

	private Context ctx;
	public static boolean closeDialog;
	public static ProgressDialog progress;

	/**
	 * ctx is set here, before onCreate runs, so the ProgressDialog can be built from it.
	 */
	public PairingActivity() {
		this.ctx = this;
	}

    /* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pairing);
		setDataActionBar("Accoppiamento");
		progress = new ProgressDialog(ctx);
		BluetoothManager.startBluetooth();
		closeDialog = false;
		pairingActivityRef = this;

		activityReference = this;

		try {
			// Blocks the UI thread for one second after startBluetooth, before the dialog is shown
			// and bluetoothInitialization runs.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		progress.setMessage("Accoppiamento in corso...\nRicorda di accendere il sensore");
		progress.setCanceledOnTouchOutside(false);
		progress.setCancelable(false);
		progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancella",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(EliseActivity.ctx);
						// Unregisters the two Bluetooth receivers that EliseActivity.onStart
						// enabled before opening this screen, using EliseActivity's static
						// context.
						Utility.unregisterBTReceiver(EliseActivity.ctx);
						Utility.unregisterBTFindReceiver(EliseActivity.ctx);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						boolean paired = sharedPreferences.getBoolean("paired",
								false);
						if (paired) {
							editor.remove("paired");
							editor.apply();
						}
						// Lets onStop dismiss the dialog once QRCodeActivity covers this screen.
						closeDialog = true;
						Intent qrCodeIntent = new Intent(EliseActivity.ctx,
								QRCodeActivity.class);
						qrCodeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(qrCodeIntent);

					}

				});
		progress.show();
		BluetoothManager.bluetoothInitialization();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_pairing, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// When the cancel button was not pressed, the dialog stays up across the stop.
		if(closeDialog){
			progress.dismiss();
		}
	}

}
