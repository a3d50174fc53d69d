/*
 * Display-oriented trip record that adds path length, departure time, duration, their units and a
 * preview image reference or text to the trip id inherited from OperationalTrip. Every value is
 * stored as the string given, with no parsing, validation or unit conversion, so callers format
 * and interpret them.
 */
package it.weltenex.elise.model;

public class Trip extends OperationalTrip{
    private String pathLength;
    private String pathLengthUnit;
    private String departureTime;
    private String duration;
    private String durationUnit;
    private String preview;

    /**
     * Leaves every field null and tripId unset, so getTripId fails until setTripId is called.
     */
    public Trip(){

    }

    /**
     * Does not touch tripId; the inherited setter must be used before the int getter is read.
     */
    public Trip(String pathLength, String pathLengthUnit, String departureTime, String duration, String durationUnit, String preview){
        this.pathLength = pathLength;
        this.pathLengthUnit = pathLengthUnit;
        this.departureTime = departureTime;
        this.duration = duration;
        this.durationUnit = durationUnit;
        this.preview = preview;
    }

    public String getPathLength() {
        return pathLength;
    }

    public void setPathLength(String pathLength) {
        this.pathLength = pathLength;
    }

    public String getPathLengthUnit() {
        return pathLengthUnit;
    }

    public void setPathLengthUnit(String pathLengthUnit) {
        this.pathLengthUnit = pathLengthUnit;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDurationUnit() {
        return durationUnit;
    }

    public void setDurationUnit(String durationUnit) {
        this.durationUnit = durationUnit;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }
}
