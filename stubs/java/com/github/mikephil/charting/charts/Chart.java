// Stand-in for MPAndroidChart's Chart (the real library cannot be had here): only what this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;

/**
 * A plain View that keeps the data and settings given to it and draws nothing.
 */
public abstract class Chart<T extends ChartData<?>> extends View {
    private T data;
    private String description = "";
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private int animateXDuration;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /**
     * Nothing is computed from the data, so there is nothing to refresh.
     */
    public void notifyDataSetChanged() {
    }

    public void animateX(int durationMillis) {
        this.animateXDuration = durationMillis;
    }

    /**
     * The duration of the last animateX call, 0 if none.
     */
    public int getAnimateXDuration() {
        return animateXDuration;
    }
}
