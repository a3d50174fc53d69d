/*
 * Registers the user: the button checks the form and, if it passes, sends the email, the device
 * IMEI and a four-digit PIN to the server. Checks run in a fixed order (email format, both PIN
 * fields filled, PIN length and digits, confirmation length and digits, then equality), and a
 * failing check shows a toast and stops the click. Each check stores its outcome in a boolean
 * field read through a getter. A passing form becomes a RegistrationBean, serialized with Gson
 * under the key "registration" and routed through the server manager held by EliseActivity. Back
 * and the options menu are disabled.
 */
package it.weltenex.elise.activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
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
 * {@link Activity} RegistrationActivity
 * <p/>
 * A UI component that registers a new user on the platform.
 */
public class RegistrationActivity extends CoreActivity {

    private String TAG = this.getClass().getSimpleName();
    public static Context context;
    /**
     * Check outcomes from the latest click; a check not reached because an earlier one failed
     * keeps its value from a previous click or its initial value.
     */
    private boolean emailValid = false;
    private boolean repeatPasswordAndPasswordFilledUp = false;
    private boolean repeatPasswordAndPasswordAligned = false;
    /**
     * Starts as true, as does confirmPasswordLengthWrong, so the length getters report a wrong
     * length until a click gets that far with a four-character entry.
     */
    private boolean passwordLengthWrong = true;
    private boolean passwordOnlyNumbers = false;
    private boolean confirmPasswordLengthWrong = true;
    private boolean confirmPasswordOnlyNumbers = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        setDataActionBar("Registrazione");

        // Consente le chiamate di rete sul thread principale
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        context = this;

        Button registrationButton = (Button) findViewById(R.id.button_registration);
        registrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Registration button pressed");
                // check if datas over user input are ok
                EditText email = (EditText) findViewById(R.id.email);
                EditText password = (EditText) findViewById(R.id.password);
                EditText confirmPassword = (EditText) findViewById(R.id.rpassword);
                Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(email.getText().toString());
                // controllo Formato dell'email tramite espressioni regolari
                if (matcher.matches()) {
                    emailValid = true;
                } else {
                    emailValid = false;
                }
                if (!emailValid) {
                    showToast(R.string.registrationEmailFault, Toast.LENGTH_LONG);
                    return; // esci dall'esecuzione
                }
                // check user has inserted a password/r_password
                if (password.getText().toString().equals("") || confirmPassword.getText().toString().equals("")) {
                    repeatPasswordAndPasswordFilledUp = false;
                    showToast(R.string.registrationPwdFault, Toast.LENGTH_LONG);
                } else {
                    repeatPasswordAndPasswordFilledUp = true;

                    // The PIN must be exactly 4 characters.
                    if(password.getText().toString().length() != 4) {
                        passwordLengthWrong = true;
                        showToast(R.string.registrationPwdLengthNotCorrect, Toast.LENGTH_LONG);
                        return;
                    }else
                        passwordLengthWrong = false;

                    // String.matches needs the whole string to match, so any non-digit character
                    // fails.
                    if(!password.getText().toString().matches(new String("[0-9]+"))) {
                        showToast(R.string.registrationPwdNotOnlyNumbers, Toast.LENGTH_LONG);
                        passwordOnlyNumbers = false;
                        return;
                    }else
                        passwordOnlyNumbers = true;

                    // The confirmation is checked only after the first PIN has passed both checks.
                    if(confirmPassword.getText().toString().length() != 4) {
                        showToast(R.string.registrationCPwdLengthNotCorrect, Toast.LENGTH_LONG);
                        confirmPasswordLengthWrong = true;
                        return;
                    }else
                        confirmPasswordLengthWrong = false;

                    if(!confirmPassword.getText().toString().matches(new String("[0-9]+"))) {
                        showToast(R.string.registrationCPwdNotOnlyNumbers, Toast.LENGTH_LONG);
                        confirmPasswordOnlyNumbers = false;
                        return;
                    }else
                        confirmPasswordOnlyNumbers = true;

                    // check if two fields are same
                    if (!(password.getText().toString().equals(confirmPassword.getText().toString()))) {
                        repeatPasswordAndPasswordAligned = false;
                        showToast(R.string.registrationPwdNotSame, Toast.LENGTH_LONG);
                    } else {
                        repeatPasswordAndPasswordAligned = true;
                        // take the IMEI
                        String imei = PhoneDevice.getImei(context);

                        String emailStr = email.getText().toString();
                        String pin = password.getText().toString();

                        RegistrationBean registrationBean = new RegistrationBean(emailStr, imei, pin);
                        try {
                            Gson gson = new Gson();

                            // The payload is {"registration": <bean as JSON>}, carrying the PIN as
                            // typed.
                            JsonElement je = gson.toJsonTree(registrationBean);
                            JsonObject dataSend = new JsonObject();
                            dataSend.add("registration", je);

                            //Call Webservice invia l'oggetto tramite json
                            EliseActivity.serverManager.setCtx(context);
                            EliseActivity.serverManager.routeToServer(P.getProperty("ENDPOINT_API_REGISTRATION"), dataSend);
                        } catch (Exception e) {
                            Log.e(TAG, "Error during Json creation");
                            showToast(R.string.registrationGenError, Toast.LENGTH_LONG);
                        }
                    }
                }
            }
        });
    }

    /**
     * These getters report the flags from the latest click, not a fresh check of the current field
     * contents.
     */
    public boolean getPasswordOnlyNumbers(){
        return this.passwordOnlyNumbers;
    }

    public boolean getPasswordLengthWrong(){
        return this.passwordLengthWrong;
    }
    public boolean getConfirmPasswordOnlyNumbers(){
        return this.confirmPasswordOnlyNumbers;
    }

    public boolean getConfirmPasswordLengthWrong(){
        return this.confirmPasswordLengthWrong;
    }
    public boolean getRepeatPasswordAndPasswordAligned(){
        return this.repeatPasswordAndPasswordAligned;
    }

    public boolean getRepeatPasswordAndPasswordFilledUp(){
        return this.repeatPasswordAndPasswordFilledUp;
    }

    public boolean getEmailValid(){
        return this.emailValid;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(it.weltenex.elise.R.menu.menu_registration, menu);
        // Returning false keeps the menu hidden.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Empty override: Back is ignored on this screen.
        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == it.weltenex.elise.R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
