// Stand-in for MPAndroidChart's ValueFormatter (the real library cannot be had here): only the type, which is all this app uses.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
}
