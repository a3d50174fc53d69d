// Stand-in for MPAndroidChart's LargeValueFormatter (the real library cannot be had here): only what this app calls.
package com.github.mikephil.charting.utils;

/**
 * The formatter for large axis values (1000 as "1k"); nothing is drawn, so it formats nothing.
 */
public class LargeValueFormatter implements ValueFormatter {

    public LargeValueFormatter() {
    }
}
