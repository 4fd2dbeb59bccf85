/*
 * Stand-in for pl.droidsonroids.gif's GifDrawable (android-gif-drawable; its native decoder can't
 * load on this host): a Drawable that decodes a GIF itself (logical screen, colour tables, the
 * Graphic Control Extensions' delays and transparency, LZW image data), shows its frames in turn on
 * the main looper and tells its AnimationListeners at the end of each loop.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * An animated GIF. Each frame shows for its delay divided by the speed, so a loop lasts the sum of
 * the frame delays divided by the speed. The animation starts when the drawable is made.
 */
public class GifDrawable extends Drawable {

    /** Delay of a frame whose Graphic Control Extension gives 0 or that has none, in ms. */
    private static final int DEFAULT_DELAY = 100;

    private final int mWidth;
    private final int mHeight;
    private final List<Bitmap> mFrames = new ArrayList<Bitmap>();
    private final List<Integer> mDelays = new ArrayList<Integer>();
    private final List<AnimationListener> mListeners = new ArrayList<AnimationListener>();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private float mSpeed = 1f;
    private int mFrame;

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            mFrame = (mFrame + 1) % mFrames.size();
            invalidateSelf();
            if (mFrame == 0) {
                for (int i = 0; i < mListeners.size(); i++)
                    mListeners.get(i).onAnimationCompleted();
            }
            scheduleNextFrame();
        }
    };

    /**
     * Decodes the GIF resource id and starts its animation.
     *
     * @throws IOException when the resource is not a GIF or holds no image
     */
    public GifDrawable(Resources res, int id) throws IOException {
        InputStream in = res.openRawResource(id);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
            bytes.write(buffer, 0, n);
        in.close();

        ByteBuffer gif = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        if (gif.remaining() < 13 || gif.get() != 'G' || gif.get() != 'I' || gif.get() != 'F')
            throw new IOException("not a GIF");
        gif.position(6);
        mWidth = gif.getShort() & 0xffff;
        mHeight = gif.getShort() & 0xffff;
        int screenFlags = gif.get() & 0xff;
        gif.get(); // background colour index
        gif.get(); // pixel aspect ratio
        int[] globalColors = (screenFlags & 0x80) != 0 ? readColorTable(gif, screenFlags) : new int[256];

        int[] screen = new int[mWidth * mHeight];
        int delay = 0;
        int transparent = -1;
        int disposal = 0;
        while (gif.hasRemaining()) {
            int block = gif.get() & 0xff;
            if (block == 0x21) { // extension
                int label = gif.get() & 0xff;
                if (label == 0xF9) { // Graphic Control Extension
                    int size = gif.get() & 0xff;
                    int start = gif.position();
                    int flags = gif.get() & 0xff;
                    delay = (gif.getShort() & 0xffff) * 10;
                    int index = gif.get() & 0xff;
                    transparent = (flags & 1) != 0 ? index : -1;
                    disposal = (flags >> 2) & 7;
                    gif.position(start + size);
                }
                readSubBlocks(gif);
            } else if (block == 0x2C) { // image
                int left = gif.getShort() & 0xffff;
                int top = gif.getShort() & 0xffff;
                int w = gif.getShort() & 0xffff;
                int h = gif.getShort() & 0xffff;
                int flags = gif.get() & 0xff;
                int[] colors = (flags & 0x80) != 0 ? readColorTable(gif, flags) : globalColors;
                int minCodeSize = gif.get() & 0xff;
                byte[] pixels = decodeLzw(readSubBlocks(gif), minCodeSize, w * h);

                // Interlaced images store rows 0, 8, 16.., then 4, 12.., then 2, 6.., then 1, 3..
                int[] rows = new int[h];
                int r = 0;
                int[][] passes = (flags & 0x40) != 0
                        ? new int[][]{{0, 8}, {4, 8}, {2, 4}, {1, 2}} : new int[][]{{0, 1}};
                for (int[] pass : passes)
                    for (int y = pass[0]; y < h; y += pass[1])
                        rows[r++] = y;

                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int index = pixels[y * w + x] & 0xff;
                        if (index != transparent)
                            screen[(top + rows[y]) * mWidth + left + x] = colors[index];
                    }
                }
                mFrames.add(Bitmap.createBitmap(screen, mWidth, mHeight, Bitmap.Config.ARGB_8888));
                mDelays.add(delay > 0 ? delay : DEFAULT_DELAY);

                // Disposal 2 clears the frame's area before the next frame is drawn.
                if (disposal == 2) {
                    for (int y = top; y < top + h; y++)
                        for (int x = left; x < left + w; x++)
                            screen[y * mWidth + x] = 0;
                }
                delay = 0;
                transparent = -1;
                disposal = 0;
            } else { // 0x3B, the trailer
                break;
            }
        }
        if (mFrames.isEmpty())
            throw new IOException("no image in GIF");
        scheduleNextFrame();
    }

    /**
     * Sets how fast the animation runs: the frame delays are divided by factor.
     */
    public void setSpeed(float factor) {
        mSpeed = factor;
    }

    /**
     * Tells listener at the end of every loop.
     */
    public void addAnimationListener(AnimationListener listener) {
        mListeners.add(listener);
    }

    private void scheduleNextFrame() {
        mHandler.removeCallbacks(mNextFrame);
        mHandler.postDelayed(mNextFrame, (long) (mDelays.get(mFrame) / mSpeed));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mFrames.get(mFrame), null, getBounds(), mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Reads a colour table of the size flags' low 3 bits give, into 256 opaque ARGB colours.
     */
    private static int[] readColorTable(ByteBuffer gif, int flags) {
        int[] colors = new int[256];
        int size = 2 << (flags & 7);
        for (int i = 0; i < size; i++)
            colors[i] = 0xff000000 | (gif.get() & 0xff) << 16 | (gif.get() & 0xff) << 8 | (gif.get() & 0xff);
        return colors;
    }

    /**
     * Reads data sub-blocks up to their 0 terminator and returns their bytes joined.
     */
    private static byte[] readSubBlocks(ByteBuffer gif) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int size = gif.get() & 0xff; size > 0; size = gif.get() & 0xff) {
            byte[] block = new byte[size];
            gif.get(block);
            data.write(block, 0, size);
        }
        return data.toByteArray();
    }

    /**
     * GIF's variable-length LZW: codes start at minCodeSize + 1 bits and grow up to 12 bits; the
     * clear code resets the table. Returns count colour indexes (missing ones stay 0).
     */
    private static byte[] decodeLzw(byte[] data, int minCodeSize, int count) {
        byte[] out = new byte[count];
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        int clear = 1 << minCodeSize;
        for (int i = 0; i < clear; i++)
            suffix[i] = (byte) i;
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        byte first = 0;
        int bits = 0;
        int datum = 0;
        int pos = 0;
        int n = 0;
        while (n < count) {
            while (bits < codeSize) {
                if (pos >= data.length)
                    return out;
                datum |= (data[pos++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1) // end of information
                break;
            if (old == -1) {
                first = suffix[code];
                out[n++] = first;
                old = code;
                continue;
            }
            int in = code;
            int top = 0;
            if (code >= next) { // the code being defined now: old's string plus its first byte
                stack[top++] = first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code];
            stack[top++] = first;
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = first;
                next++;
                if (next == 1 << codeSize && codeSize < 12)
                    codeSize++;
            }
            old = in;
            while (top > 0 && n < count)
                out[n++] = stack[--top];
        }
        return out;
    }
}
