package com.facebook.react.views.switchview;

import android.view.View;

import com.facebook.yoga.YogaNodeJNIBase;

import t.MeasureFunction;
import t.MeasureMode;
import t.MeasureOutput;
import t.Preconditions;
import t.ShadowNodeBase;
import t.SwitchWidget;
import t.ThemedContext;

public final class SwitchShadowNode extends ShadowNodeBase implements MeasureFunction {
    public boolean measured;
    public int width;
    public int height;

    public SwitchShadowNode() {
        setMeasureFunction(this);
    }

    @Override
    public final long measure(YogaNodeJNIBase node, float width, MeasureMode widthMode, float height, MeasureMode heightMode) {
        // Each node measures once with a temporary switch and then reuses the cached size. The
        // width and height constraints are ignored.
        if (!this.measured) {
            ThemedContext themedContext = this.themedContext;
            Preconditions.checkNotNull(themedContext);
            SwitchWidget tempSwitch = new SwitchWidget(themedContext);
            tempSwitch.setShowText(false);
            // Mode 0 is UNSPECIFIED, so the switch reports its natural size.
            int spec = View.MeasureSpec.makeMeasureSpec(0, 0);
            tempSwitch.measure(spec, spec);
            this.width = tempSwitch.getMeasuredWidth();
            this.height = tempSwitch.getMeasuredHeight();
            this.measured = true;
        }
        return MeasureOutput.make(this.width, this.height);
    }
}
