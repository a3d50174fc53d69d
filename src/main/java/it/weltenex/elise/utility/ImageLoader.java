package it.weltenex.elise.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the trip preview images of the trip list. Each image is downloaded once into the app's
 * cache directory, decoded on a worker thread and set on its row's ImageView on the UI thread.
 */
public class ImageLoader {

    private final String TAG = this.getClass().getSimpleName();
    private File cacheDir;
    /**
     * The URL each ImageView waits for, so an image that arrives late is not set on a view that
     * has since been asked for another one.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Shared by every loader: the trip list builds a new adapter, and so a new loader, for each
     * page, and a pool per loader would leave its threads running.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        cacheDir = context.getCacheDir();
    }

    /**
     * A null or empty URL leaves the ImageView as it is, showing the row's placeholder.
     */
    public void DisplayImage(String url, ImageView imageView) {
        if (url == null || url.equals("")) {
            imageViews.remove(imageView);
            return;
        }
        imageViews.put(imageView, url);
        executorService.submit(new ImageLoad(url, imageView));
    }

    /**
     * Returns the cached image, downloading it first when it is not cached yet. Returns null when
     * the download or the decoding fails.
     */
    private Bitmap getBitmap(String url) {
        File file = new File(cacheDir, String.valueOf(url.hashCode()));
        if (file.exists()) {
            Bitmap cached = BitmapFactory.decodeFile(file.getPath());
            if (cached != null)
                return cached;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Preview not downloaded (HTTP " + connection.getResponseCode() + "): " + url);
                return null;
            }
            InputStream is = connection.getInputStream();
            OutputStream os = new FileOutputStream(file);
            try {
                Utility.CopyStream(is, os);
            } finally {
                os.close();
                is.close();
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            // A file that does not decode (a partial copy or not an image) is not kept.
            if (bitmap == null)
                file.delete();
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Error loading preview " + url + ": " + e.getLocalizedMessage());
            file.delete();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean imageViewReused(String url, ImageView imageView) {
        String wanted = imageViews.get(imageView);
        return wanted == null || !wanted.equals(url);
    }

    /**
     * Worker-thread task: fetch, then post the bitmap to the UI thread.
     */
    private class ImageLoad implements Runnable {
        private final String url;
        private final ImageView imageView;

        ImageLoad(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            if (imageViewReused(url, imageView))
                return;
            final Bitmap bitmap = getBitmap(url);
            if (bitmap == null)
                return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!imageViewReused(url, imageView)) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }
}
