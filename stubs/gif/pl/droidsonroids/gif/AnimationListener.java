/*
 * Stand-in for pl.droidsonroids.gif's AnimationListener (android-gif-drawable; its native decoder
 * can't load on this host): told by a GifDrawable each time its animation ends a loop.
 */
package pl.droidsonroids.gif;

/**
 * Listens for the end of each loop of a GifDrawable.
 */
public interface AnimationListener {

    /**
     * Called on the main thread when the last frame of a loop has been shown for its delay.
     */
    void onAnimationCompleted();
}
