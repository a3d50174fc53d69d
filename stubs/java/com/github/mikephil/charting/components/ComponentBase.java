// Stand-in for MPAndroidChart's ComponentBase (the real library cannot be had here): only what this app calls.
package com.github.mikephil.charting.components;

/**
 * What legends and axes share: on/off, text colour and text size. Nothing is drawn, so the
 * settings are not kept.
 */
public abstract class ComponentBase {

    public void setEnabled(boolean enabled) {
    }

    public void setTextColor(int color) {
    }

    public void setTextSize(float size) {
    }
}
