/*
 * Yoga measure function that sizes a switch node by measuring a throwaway ReactSwitch once. Every
 * later call returns the cached width and height, and Yoga's constraints are ignored.
 */
package com.facebook.react.views.switchview;

import android.view.View;

import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNodeJNIBase;

import t.Preconditions;

public final class SwitchShadowNode extends LayoutShadowNode implements YogaMeasureFunction {
    /**
     * Set after the first measurement; width and height are valid only once it is true.
     */
    public boolean measured;
    public int width;
    public int height;

    public SwitchShadowNode() {
        setMeasureFunction(this);
    }

    @Override
    public final long measure(YogaNodeJNIBase node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode) {
        if (!this.measured) {
            ThemedReactContext themedContext = this.themedContext;
            Preconditions.checkNotNull(themedContext);
            ReactSwitch tempSwitch = new ReactSwitch(themedContext);
            // Text is hidden so the cached size is that of the bare switch.
            tempSwitch.setShowText(false);
            // Unspecified mode yields the switch's natural size.
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            tempSwitch.measure(spec, spec);
            this.width = tempSwitch.getMeasuredWidth();
            this.height = tempSwitch.getMeasuredHeight();
            this.measured = true;
        }
        return YogaMeasureOutput.make(this.width, this.height);
    }
}
