/*
 * Sensor reading made of an id, temperature, humidity, NO2 and voltage. It is exposed to Gson and
 * travels as a Parcelable, including nested inside PositionData. The parcel constructor reads the
 * same five values in the same order writeToParcel writes them, id first, then the double, then
 * the three ints.
 */
package it.weltenex.elise.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class Sensor implements Parcelable{

    /**
     * Creator that readParcelable uses when a parent such as PositionData reads a nested Sensor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new Sensor(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new Sensor[size];
        }
    };

    @Expose
    String id;
    @Expose
    Double temperature;
    @Expose
    Integer humidity;
    @Expose
    Integer no2;
    @Expose
    Integer voltage;

    public Sensor(){

    }

    public Sensor(String id, Double temperature, Integer humidity, Integer no2, Integer voltage) {
        this.id = id;
        this.temperature = temperature;
        this.humidity = humidity;
        this.no2 = no2;
        this.voltage = voltage;
    }

    // constructor that takes a Parcel and gives you an object populated with its values
    public Sensor(Parcel in) {
        // readDouble and readInt return primitives that are boxed into the wrapper fields, so a
        // sensor rebuilt from a parcel never has null numbers.
        this.id = in.readString();
        this.temperature = in.readDouble();
        this.humidity = in.readInt();
        this.no2 = in.readInt();
        this.voltage = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order of variables written here MUST be same as in the creator
        dest.writeString(id);
        // Each boxed value is unboxed on write, so temperature, humidity, no2 and voltage must all
        // be set before parcelling; a null one throws NullPointerException.
        dest.writeDouble(temperature);
        dest.writeInt(humidity);
        dest.writeInt(no2);
        dest.writeInt(voltage);
    }

    @Override
    public String toString() {
        // String concatenation prints any unset field as "null" instead of failing.
        return "id: " +this.getId()+ ", temperature: " +this.getTemperature()+ ", humidity: " +this.getHumidity()+ ", no2: " +this.getNo2()+ ", voltage: " +this.getVoltage();
    }


    public String getId() {
        return id;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Integer getHumidity() {
        return humidity;
    }

    public Integer getNo2() {
        return no2;
    }

    public Integer getVoltage() {
        return voltage;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public void setHumidity(Integer humidity) {
        this.humidity = humidity;
    }

    public void setNo2(Integer no2) {
        this.no2 = no2;
    }

    public void setVoltage(Integer voltage) {
        this.voltage = voltage;
    }
}
