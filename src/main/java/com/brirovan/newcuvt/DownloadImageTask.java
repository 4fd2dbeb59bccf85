/*
 * Fetches a bitmap off the UI thread and delivers it to one of two targets, chosen by which
 * constructor ran: the avatar constructor leaves imageView null and the view constructor leaves
 * imageType null. doInBackground resolves urls[0] against ConnectionController.serverUrl and
 * decodes the response body. Any failure is logged and yields null, which onPostExecute ignores,
 * so the target keeps its current image. The avatar path writes the shared static avatarIcon and,
 * when a screen has set currentAvatar, pushes the bitmap into that view too.
 */
package com.brirovan.newcuvt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image (a link relative to the server's base URL, or a full URL) and shows it in
 * the given view. The avatar is also kept in avatarIcon and shown in currentAvatar.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = DownloadImageTask.class.getSimpleName();

    public enum ImageType {
        Avatar
    }

    public static Bitmap avatarIcon;
    public static ImageView currentAvatar;

    private ImageView imageView;
    private ImageType imageType;

    public DownloadImageTask(ImageView _imageView) {
        imageView = _imageView;
    }

    public DownloadImageTask(ImageType _imageType) {
        imageType = _imageType;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap = null;
        try {
            // The two-argument URL constructor resolves a relative urls[0] against serverUrl,
            // while an absolute urls[0] replaces the base. Only the first argument is read.
            URL url = new URL(new URL(ConnectionController.serverUrl), urls[0]);
            Log.d(TAG, "download " + url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                InputStream in = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } finally {
                // Disconnecting in finally releases the connection even when reading or decoding
                // throws.
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.d(TAG, "Fail " + e.toString());
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (imageType == ImageType.Avatar) {
            avatarIcon = bitmap;
            if (currentAvatar != null) {
                currentAvatar.setImageBitmap(bitmap);
            }
        } else if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
