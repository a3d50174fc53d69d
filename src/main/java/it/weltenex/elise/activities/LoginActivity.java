/*
 * Re-login screen whose click handler checks the e-mail format and that the PIN is exactly four
 * digits, stopping at the first failed check with its own toast. A valid pair goes into a
 * RegistrationBean with the device IMEI. Gson turns the bean into JSON, which is nested under
 * "login" and handed to the shared EliseActivity.serverManager for the login endpoint read from P.
 * This screen does not handle the answer itself.
 */
package it.weltenex.elise.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.weltenex.elise.R;
import it.weltenex.elise.model.RegistrationBean;
import it.weltenex.elise.utility.Log;
import it.weltenex.elise.utility.PhoneDevice;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link android.app.Activity} LoginActivity
 * <p/>
 * A UI component that logs a registered user in again with e-mail and 4-digit PIN, when the
 * stored token is no longer valid.
 */
public class LoginActivity extends CoreActivity {

    private String TAG = this.getClass().getSimpleName();
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setDataActionBar("Accesso");

        // Kept in a static field because the click listener uses it for the IMEI lookup and as the
        // server manager's context.
        context = this;

        Button loginButton = (Button) findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Login button pressed");
                EditText email = (EditText) findViewById(R.id.email);
                EditText password = (EditText) findViewById(R.id.password);
                // controllo Formato dell'email tramite espressioni regolari
                Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(email.getText().toString());
                if (!matcher.matches()) {
                    showToast(R.string.registrationEmailFault, Toast.LENGTH_LONG);
                    return;
                }
                String pin = password.getText().toString();
                // Checked before the length, so an empty field gets its own message rather than
                // the length one.
                if (pin.equals("")) {
                    showToast(R.string.registrationPwdFault, Toast.LENGTH_LONG);
                    return;
                }
                // The PIN must be exactly four ASCII digits.
                if (pin.length() != 4) {
                    showToast(R.string.registrationPwdLengthNotCorrect, Toast.LENGTH_LONG);
                    return;
                }
                // After the length check this fails only on non-digits: 12a4 fails here, while 123
                // already failed above.
                if (!pin.matches("[0-9]+")) {
                    showToast(R.string.registrationPwdNotOnlyNumbers, Toast.LENGTH_LONG);
                    return;
                }

                // take the IMEI
                String imei = PhoneDevice.getImei(context);
                // The e-mail is read again from the field, so it is the same text the pattern
                // accepted.
                RegistrationBean loginBean = new RegistrationBean(email.getText().toString(), imei, pin);
                try {
                    Gson gson = new Gson();
                    JsonElement je = gson.toJsonTree(loginBean);
                    JsonObject dataSend = new JsonObject();
                    // The bean is nested under the "login" key.
                    dataSend.add("login", je);

                    // setCtx comes first so that the routing call that follows runs with this
                    // screen's context.
                    EliseActivity.serverManager.setCtx(context);
                    EliseActivity.serverManager.routeToServer(P.getProperty("ENDPOINT_API_LOGIN"), dataSend);
                } catch (Exception e) {
                    // Any exception from building the JSON or starting the request ends here with
                    // a generic error toast.
                    Log.e(TAG, "Error during Json creation");
                    showToast(R.string.registrationGenError, Toast.LENGTH_LONG);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed, so login cannot be left with the back button.
        return;
    }
}
