/*
 * Yoga measure function for progress bars that sizes a node from a real native progress bar of the
 * current style. Each style is measured once, and its width and height are cached in per-style
 * maps. The style string arrives from JS through setStyle and is mapped to an int key on each
 * measure call. Yoga's width and height constraints are ignored.
 */
package com.facebook.react.views.progressbar;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNodeJNIBase;

import java.util.HashSet;

import t.Preconditions;

public final class ProgressBarShadowNode extends LayoutShadowNode implements YogaMeasureFunction {
    public final SparseIntArray measuredHeights = new SparseIntArray();
    public final SparseIntArray measuredWidths = new SparseIntArray();
    /**
     * Tracks which styles are cached, since SparseIntArray.get returns 0 for a missing key and 0
     * cannot mark an unmeasured style.
     */
    public final HashSet<Integer> measuredStyles = new HashSet<>();
    public String style;

    public ProgressBarShadowNode() {
        setMeasureFunction(this);
        this.style = "Normal";
    }

    @Override
    public final long measure(YogaNodeJNIBase node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode) {
        int styleInt = ReactProgressBarViewManager.Companion.getStyleFromString(this.style);
        if (!this.measuredStyles.contains(Integer.valueOf(styleInt))) {
            ThemedReactContext themedContext = this.themedContext;
            // themedContext must be attached before a style is first measured.
            Preconditions.checkNotNull(themedContext);
            View progressBarContainer = ReactProgressBarViewManager.Companion.createProgressBar(themedContext, styleInt);
            // Unspecified mode lets the bar report its natural size.
            int spec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
            progressBarContainer.measure(spec, spec);
            this.measuredHeights.put(styleInt, progressBarContainer.getMeasuredHeight());
            this.measuredWidths.put(styleInt, progressBarContainer.getMeasuredWidth());
            this.measuredStyles.add(Integer.valueOf(styleInt));
        }
        return YogaMeasureOutput.make(this.measuredWidths.get(styleInt), this.measuredHeights.get(styleInt));
    }

    @ReactProp(name = "styleAttr")
    public final void setStyle(String value) {
        // A null prop resets the node to the default style.
        if (value == null) {
            value = "Normal";
        }
        this.style = value;
    }
}
