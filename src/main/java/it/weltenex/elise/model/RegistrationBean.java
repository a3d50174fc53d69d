package it.weltenex.elise.model;

import com.google.gson.annotations.Expose;

/**
 * Credentials Gson writes as {"email": ..., "imei": ..., "pin": ...}, nested under "registration"
 * or "login" by the caller.
 */
public class RegistrationBean {

    @Expose
    private String email;
    @Expose
    private String imei;
    @Expose
    private String pin;

    public RegistrationBean(String email, String imei, String pin) {
        this.email = email;
        this.imei = imei;
        this.pin = pin;
    }
}
