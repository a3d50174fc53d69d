// Stand-in for MPAndroidChart's RadarDataSet (the real library cannot be had here): only what this app calls.
package com.github.mikephil.charting.data;

import java.util.List;

public class RadarDataSet extends DataSet<Entry> {

    public RadarDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setDrawFilled(boolean filled) {
    }

    public void setLineWidth(float width) {
    }
}
