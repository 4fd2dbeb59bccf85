/*
 * Stand-in for MPAndroidChart's component base (JitPack only, unreachable here): the on/off switch
 * that a chart's axes and legend share.
 */
package com.github.mikephil.charting.components;

/**
 * A part of a chart that can be switched off; a switched-off part is not drawn.
 */
public abstract class ComponentBase {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
