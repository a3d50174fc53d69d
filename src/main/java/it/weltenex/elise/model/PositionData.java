/*
 * One sample tying a trip id to a location, an activity and a sensor reading. It is serialised to
 * JSON through its @Expose fields and passed between components as a Parcelable. The validity and
 * sent flags are local state: none reaches Gson output, and sentToServer is not parcelled. Ids
 * come from a static counter that only the four-argument constructor advances; the copy and no-arg
 * constructors leave id at 0, and the parcel constructor takes whatever id was written.
 */
package it.weltenex.elise.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class PositionData implements Parcelable {

    /**
     * Process-wide counter; the post-increment in the four-argument constructor hands out 0, 1, 2
     * and so on, and it starts again at 0 in a new process.
     */
    static int idCounter = 0;

    private int id = 0;
    @Expose
    private Integer tripId;
    @Expose
    EnrichLocation location;
    @Expose
    PersonalActivity activity;
    @Expose
    Sensor sensorData;

    boolean validLocation = true;
    boolean validActivity = true;

    boolean sentToServer = false;

    public PositionData(){

    }

    /**
     * Reads the fields in the order writeToParcel writes them. The booleans arrive as strings, and
     * Boolean.valueOf turns anything other than "true" (ignoring case) into false.
     */
    public PositionData(Parcel in){
        this.id = in.readInt();
        // readInt returns a primitive that is boxed here, so a parcelled point always has a
        // non-null tripId.
        this.tripId = in.readInt();
        this.location = in.readParcelable(EnrichLocation.class.getClassLoader());
        this.activity = in.readParcelable(PersonalActivity.class.getClassLoader());
        this.sensorData = in.readParcelable(Sensor.class.getClassLoader());
        this.validLocation = Boolean.valueOf(in.readString());
        this.validActivity = Boolean.valueOf(in.readString());

    }

    /**
     * Copies the four payload references, not their contents. id, the validity flags and
     * sentToServer keep their defaults, so id stays 0.
     */
    public PositionData(OperationalPositionData opData) {
        this.tripId = opData.getTripId();
        this.location = opData.getLocation();
        this.activity = opData.getActivity();
        this.sensorData = opData.getSensorData();
    }

    public PositionData(Integer tripId, EnrichLocation location, PersonalActivity activity, Sensor sensor){
        // Post-increment: the first instance built this way gets 0, the next 1, and so on.
        this.id = PositionData.idCounter++;
        this.tripId = tripId;
        this.location = location;
        this.activity = activity;
        this.sensorData = sensor;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        // tripId is unboxed here, so it must be non-null before parcelling.
        dest.writeInt(this.tripId);
        dest.writeParcelable(this.location,0);
        dest.writeParcelable(this.activity,0);
        dest.writeParcelable(this.sensorData,0);
        // Booleans are written as "true"/"false" strings, which Boolean.valueOf parses back on the
        // reading side.
        dest.writeString(""+this.validLocation);
        dest.writeString(""+this. validActivity);
    }

    public static final Creator CREATOR = new Creator() {
        public PositionData createFromParcel(Parcel in) {
            return new PositionData(in);
        }

        public PositionData[] newArray(int size) {
            return new PositionData[size];
        }
    };


    public EnrichLocation getLocation() {
        return location;
    }

    public void setLocation(EnrichLocation location) {
        this.location = location;
    }

    public boolean isValidLocation() {
        return validLocation;
    }

    public void setValidLocation(boolean validLocation) {
        this.validLocation = validLocation;
    }

    public boolean isValidActivity() {
        return validActivity;
    }

    public void setValidActivity(boolean validActivity) {
        this.validActivity = validActivity;
    }

    public boolean isSentToServer() {
        return sentToServer;
    }

    public void setSentToServer(boolean sentToServer) {
        this.sentToServer = sentToServer;
    }

    public Sensor getSensorData() {
        return sensorData;
    }

    public void setSensorData(Sensor sensorData) {
        this.sensorData = sensorData;
    }

    public Integer getTripId() {
        return tripId;
    }

    public void setTripId(Integer tripId) {
        this.tripId = tripId;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public PersonalActivity getActivity() {
        return activity;
    }

    public void setActivity(PersonalActivity activity) {
        this.activity = activity;
    }
}
