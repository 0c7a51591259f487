package com.facebook.react.views.progressbar;

import android.util.SparseIntArray;
import android.view.View;

import com.facebook.yoga.YogaNodeJNIBase;

import java.util.HashSet;

import t.MeasureFunction;
import t.MeasureMode;
import t.MeasureOutput;
import t.PropAnnotation;
import t.Preconditions;
import t.ShadowNodeBase;
import t.ThemedContext;

public final class ProgressBarShadowNode extends ShadowNodeBase implements MeasureFunction {
    public final SparseIntArray measuredHeights = new SparseIntArray();
    public final SparseIntArray measuredWidths = new SparseIntArray();
    public final HashSet<Integer> measuredStyles = new HashSet<>();
    public String style;

    public ProgressBarShadowNode() {
        setMeasureFunction(this);
        this.style = "Normal";
    }

    @Override
    public final long measure(YogaNodeJNIBase node, float width, MeasureMode widthMode, float height, MeasureMode heightMode) {
        int styleInt = ReactProgressBarViewManager.Companion.getStyleFromString(this.style);
        // Each style is measured once with a throwaway progress bar and cached by its style int.
        // Later calls reuse that size and ignore the constraints passed in.
        if (!this.measuredStyles.contains(Integer.valueOf(styleInt))) {
            ThemedContext themedContext = this.themedContext;
            // Measuring fails if no themed context has been set.
            Preconditions.checkNotNull(themedContext);
            View progressBarContainer = ReactProgressBarViewManager.Companion.createProgressBar(themedContext, styleInt);
            // Mode 0 is UNSPECIFIED and ignores the size, so the bar reports its natural size.
            int spec = View.MeasureSpec.makeMeasureSpec(-2, 0);
            progressBarContainer.measure(spec, spec);
            this.measuredHeights.put(styleInt, progressBarContainer.getMeasuredHeight());
            this.measuredWidths.put(styleInt, progressBarContainer.getMeasuredWidth());
            this.measuredStyles.add(Integer.valueOf(styleInt));
        }
        return MeasureOutput.make(this.measuredWidths.get(styleInt), this.measuredHeights.get(styleInt));
    }

    @PropAnnotation(name = "styleAttr")
    public final void setStyle(String value) {
        if (value == null) {
            // Null falls back to the default style, so style is never null.
            value = "Normal";
        }
        this.style = value;
    }
}
