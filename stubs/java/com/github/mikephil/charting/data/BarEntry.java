// Stand-in for MPAndroidChart's BarEntry (the real library cannot be had here): only what this app calls.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
