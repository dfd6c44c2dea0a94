/*
 * Multiplies a dp value by the system display density; for example, 50 dp at density 2.0 gives 100
 * px.
 */
package util;

import android.content.res.Resources;

/**
 * Turns the saved ad-space scale, in dp, into a pixel height.
 */
public final class ScaleConverter {
    private ScaleConverter() {
    }

    public static float convert(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
