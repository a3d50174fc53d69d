// Stand-in for MPAndroidChart's YAxis (the real library cannot be had here): only what this app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis extends ComponentBase {

    public void setLabelCount(int count) {
    }

    public void setStartAtZero(boolean startAtZero) {
    }

    public void setValueFormatter(ValueFormatter formatter) {
    }

    /**
     * Headroom above the highest value, in percent of the full range.
     */
    public void setSpaceTop(float percent) {
    }
}
