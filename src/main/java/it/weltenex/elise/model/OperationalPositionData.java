/*
 * A PositionData with two local bookkeeping flags: whether it may be sent to the server and
 * whether it is stored in a database. Neither flag has @Expose, and the inherited writeToParcel
 * does not write them.
 */
package it.weltenex.elise.model;

public class OperationalPositionData extends PositionData {

    /**
     * Defaults to true, so a new point counts as sendable until this is cleared.
     */
    private boolean okToSendToServer = true;
    private boolean storedInDb = false;

    public OperationalPositionData() {

    }

    /**
     * Delegates to the parent constructor, which also assigns the next sequential id.
     */
    public OperationalPositionData(Integer tripId,
                                   EnrichLocation locationBean, PersonalActivity activity, Sensor sensorBean) {
        super(tripId, locationBean, activity, sensorBean);
    }

    public void setOkToSendToServer(boolean okToSendToServer) {
        this.okToSendToServer = okToSendToServer;
    }

    public boolean isStoredInDb() {
        return storedInDb;
    }

    public void setStoredInDb(boolean storedInDb) {
        this.storedInDb = storedInDb;
    }

    public boolean getOkToSendToServer() {
        return okToSendToServer;
    }

    @Override
    public String toString() {
        // Calls toString on location, activity and sensor data, so all three must be non-null.
        return "PositionData: tripID: " + this.getTripId() + " Location: { " + this.getLocation().toString() + "} Activity: {"
                + this.getActivity().toString() + "}Sensor: {" + this.getSensorData().toString() + "}";
    }
}
