// Stand-in for MPAndroidChart's XAxis (the real library cannot be had here): only what this app calls.
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {

    public enum XAxisPosition {
        BOTTOM
    }

    public void setPosition(XAxisPosition position) {
    }
}
