/*
 * Holds a trip identifier as a nullable Integer behind an int getter.
 */
package it.weltenex.elise.model;

public class OperationalTrip {

    private Integer tripId;

    /**
     * The Integer is unboxed to int, so setTripId must have been called with a non-null value
     * first.
     */
    public int getTripId() {
        return tripId;
    }

    public void setTripId(Integer tripId) {
        this.tripId = tripId;
    }

}
