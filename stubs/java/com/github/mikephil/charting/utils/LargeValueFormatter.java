// Stand-in for MPAndroidChart's LargeValueFormatter (the real library cannot be had here): only what this app calls.
package com.github.mikephil.charting.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Shortens large values with a suffix, e.g. 1000 as "1k" and 1500000 as "1.5m".
 */
public class LargeValueFormatter implements ValueFormatter {
    private static final String[] SUFFIXES = {"", "k", "m", "b", "t"};

    private final DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));

    public LargeValueFormatter() {
    }

    @Override
    public String getFormattedValue(float value) {
        double scaled = value;
        int i = 0;
        while (Math.abs(scaled) >= 1000 && i < SUFFIXES.length - 1) {
            scaled /= 1000;
            i++;
        }
        return format.format(scaled) + SUFFIXES[i];
    }
}
