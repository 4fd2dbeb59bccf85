/*
 * Stand-in for pl.droidsonroids.gif's GifImageView (android-gif-drawable; its native decoder can't
 * load on this host): an ImageView that shows a GIF resource, given as android:src or through
 * setImageResource, as a GifDrawable, and any other resource as a plain ImageView does.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import java.io.IOException;

/**
 * An ImageView whose GIF resources animate.
 */
public class GifImageView extends ImageView {
    private static final String TAG = GifImageView.class.getSimpleName();
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int src = attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (src != 0)
            setGifResource(src);
    }

    @Override
    public void setImageResource(int resId) {
        if (!setGifResource(resId))
            super.setImageResource(resId);
    }

    /**
     * Shows resId as a GifDrawable when it is a .gif file; returns whether it did.
     */
    private boolean setGifResource(int resId) {
        TypedValue value = new TypedValue();
        getResources().getValue(resId, value, true);
        if (value.string == null || !value.string.toString().endsWith(".gif"))
            return false;
        try {
            setImageDrawable(new GifDrawable(getResources(), resId));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "cannot decode " + value.string, e);
            return false;
        }
    }
}
