/*
 * ImageView that tells RecyclingBitmapDrawable instances whether they are on screen. Each
 * setImageDrawable call marks the new drawable as displayed and the replaced one as not displayed.
 * Detaching from the window sets a null drawable, so the last image is also marked as not
 * displayed.
 */
package jp.co.dorrario.android.app.quick;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.common.RecyclingBitmapDrawable;

public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Recurses through LayerDrawable layers so that nested RecyclingBitmapDrawables are flagged as
     * well. Null and all other drawable types fall through both instanceof checks untouched.
     */
    private static void setRecycleFlagRecursive(Drawable drawable, boolean flag) {
        if (drawable instanceof RecyclingBitmapDrawable) {
            ((RecyclingBitmapDrawable) drawable).setIsDisplayed(flag);
        } else if (drawable instanceof LayerDrawable ld) {
            for (int idx = 0; idx < ld.getNumberOfLayers(); idx++) {
                setRecycleFlagRecursive(ld.getDrawable(idx), flag);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Goes through the override below, so the current drawable is flagged as not displayed
        // before the view detaches.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable newDrawable) {
        // The old drawable must be read before super replaces it.
        Drawable oldDrawable = getDrawable();
        super.setImageDrawable(newDrawable);
        setRecycleFlagRecursive(newDrawable, true);
        setRecycleFlagRecursive(oldDrawable, false);
    }
}
