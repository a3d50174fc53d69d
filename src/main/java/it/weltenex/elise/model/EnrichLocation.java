/*
 * Parcelable snapshot of an Android Location that keeps latitude, longitude, accuracy, bearing and
 * speed, plus a timestamp given by the caller. Every field is marked @Expose, so a Gson configured
 * to honour that annotation writes all six. Instances travel in Intents and Bundles through
 * writeToParcel and the Parcel constructor, which must keep the same field order. CREATOR is what
 * Android uses to rebuild them, as when LocationReceiver reads the LocationInfo extra.
 */
package it.weltenex.elise.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * A location fix reduced to the values stored in the database and sent to the server, with the
 * time the app took it.
 */
public class EnrichLocation implements Parcelable {

    @Expose
    private double latitude;
    @Expose
    private double longitude;
    @Expose
    private long timestamp;
    @Expose
    private float accuracy;
    @Expose
    private float bearing;
    @Expose
    private float speed;

    /**
     * Leaves every field at zero so an instance can be built empty and filled through the setters.
     */
    public EnrichLocation() {

    }

    /**
     * Copies the fix; the timestamp is the given one, not the fix's own time.
     */
    public EnrichLocation(long timestamp, Location location) {
        this.timestamp = timestamp;
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        // Units follow Location: accuracy in metres, bearing in degrees and speed in metres per
        // second, each 0 when the fix has none.
        this.accuracy = location.getAccuracy();
        this.bearing = location.getBearing();
        this.speed = location.getSpeed();
    }

    /**
     * Reads in writeToParcel order: latitude, longitude, timestamp, accuracy, bearing, speed.
     */
    public EnrichLocation(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.timestamp = in.readLong();
        this.accuracy = in.readFloat();
        this.bearing = in.readFloat();
        this.speed = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order of variables written here MUST be same as in the Parcel constructor
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // The long sits between the doubles and the floats, so reading it as another type would
        // shift every later value.
        dest.writeLong(timestamp);
        dest.writeFloat(accuracy);
        dest.writeFloat(bearing);
        dest.writeFloat(speed);
    }

    /**
     * Required by Parcelable, and newArray lets Android build arrays of this type when
     * unparcelling.
     */
    public static final Creator<EnrichLocation> CREATOR = new Creator<EnrichLocation>() {
        public EnrichLocation createFromParcel(Parcel in) {
            return new EnrichLocation(in);
        }

        public EnrichLocation[] newArray(int size) {
            return new EnrichLocation[size];
        }
    };

    @Override
    public String toString() {
        // Used for log lines such as LocationReceiver's.
        return "latitude: " + this.latitude + ", longitude: " + this.longitude + ", timestamp: " + this.timestamp
                + ", accuracy: " + this.accuracy + ", bearing: " + this.bearing + ", speed: " + this.speed;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
