package it.weltenex.elise.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The scanned sensor code; Gson writes it under "QRCode", the key the QR code check sends.
 */
public class QrCodeBean {

    @Expose
    @SerializedName("QRCode")
    private String contents;

    public QrCodeBean(String contents) {
        this.contents = contents;
    }
}
