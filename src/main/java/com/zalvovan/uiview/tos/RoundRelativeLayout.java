/*
 * RelativeLayout that clips its own drawing and its children to a rounded rectangle. The
 * two-argument constructor reads the corner radius once from an unnamespaced "radius" XML
 * attribute. onSizeChanged rebuilds the clip path at each new size, and onDraw and dispatchDraw
 * both clip to that path.
 */
package com.zalvovan.uiview.tos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

public class RoundRelativeLayout extends RelativeLayout {

    private Path path = new Path();
    private RectF rect = new RectF();
    /**
     * Radius in pixels; it stays 0, giving square corners, when the view is built with the
     * one-argument constructor.
     */
    private float radius;

    public RoundRelativeLayout(Context context) {
        super(context);
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context == null || attrs == null)
            return;

        // Accepts "dp", "dip" or "px" suffixes; an empty, unparsable or unsuffixed value falls
        // back to 15dp.
        String value = attrs.getAttributeValue(null, "radius");
        if (!TextUtils.isEmpty(value)) {
            if (value.endsWith("dp")) {
                try {
                    radius = dpToPixel(Float.parseFloat(value.replace("dp", "")), context);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    radius = dpToPixel(15.f, context);
                }
            } else if (value.endsWith("dip")) {
                try {
                    radius = dpToPixel(Float.parseFloat(value.replace("dip", "")), context);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    radius = dpToPixel(15.f, context);
                }
            } else if (value.endsWith("px")) {
                try {
                    radius = Float.parseFloat(value.replace("px", ""));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    radius = dpToPixel(15.f, context);
                }
            } else {
                radius = dpToPixel(15.f, context);
            }
        } else {
            radius = dpToPixel(15.f, context);
        }
    }

    public static int dpToPixel(float dp, Context context){
        // Scales by densityDpi over the 160 dpi baseline and truncates, e.g. 15dp at 480 dpi gives
        // 15 * 3 = 45 px.
        return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // addRoundRect appends to the path, so without this reset, outlines from earlier sizes
        // would stay in the clip.
        path.reset();
        rect.set(0, 0, w, h);
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring limits the clip to this drawing pass, so later drawing on the
        // canvas is not clipped.
        final int count = canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // This pass draws the children, so clipping here rounds their corners too, which onDraw
        // alone would not do.
        final int count = canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }
}
