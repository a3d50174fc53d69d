// Stand-in for MPAndroidChart's ValueFormatter (the real library cannot be had here): only what this app calls.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
