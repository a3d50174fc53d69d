/*
 * Wraps any payload in one @Expose field named positionData, so Gson writes it under that key.
 */
package it.weltenex.elise.model;

import com.google.gson.annotations.Expose;

public class GenericSendBox<T> {

    @Expose
    private T positionData;

    public GenericSendBox(T positionData) {
        this.positionData = positionData;
    }

    public T getPositionData() {
        return positionData;
    }
}
