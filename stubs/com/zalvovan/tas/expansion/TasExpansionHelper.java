// Stand-in for the TAS manager expansion's helper (see TasExpansion.java): the screen size is the
// real size, in pixels, of the context's display.
package com.zalvovan.tas.expansion;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class TasExpansionHelper {
    public static Point getPhysicalScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        System.out.println("TasExpansionHelper.getPhysicalScreenSize " + size.x + "x" + size.y);
        return size;
    }
}
