/*
 * Loads bitmaps on a three-thread pool and delivers them through the main looper. The display
 * methods read the target's size on the calling thread, decode() picks a source by the address
 * prefix and samples the image down to that size, and a posted runnable hands the result to the
 * ImageAware. The placeholder overload records the latest address per target id in pendingTargets
 * and drops results whose address was replaced; the listener overload skips that check.
 */
package com.solsabex.framework.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import com.solsabex.framework.image.ImageAware;
import com.solsabex.framework.image.ImageLoadListener;
import com.solsabex.framework.image.LoadedFrom;
import com.solsabex.framework.image.view.ViewImageAware;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from http(s)://, file:// and drawable://&lt;resId&gt; addresses on background threads
 * and hands them to an {@link ImageAware} on the UI thread. When one target is given a new address
 * before the old load ends, only the newest image is shown.
 */
public class ImageLoader {

    private static final int TIMEOUT_MS = 15000;

    private static final ImageLoader INSTANCE = new ImageLoader();

    /**
     * At most three decodes run at once, and further calls queue until a thread is free.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Latest address asked for each target, keyed by ImageAware.getId().
     */
    private final Map<Integer, String> pendingTargets = new ConcurrentHashMap<>();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void display(String url, ImageView imageView, int placeholderResId) {
        display(url, new ViewImageAware(imageView.getContext(), imageView), placeholderResId);
    }

    /**
     * Shows placeholderResId (0 for none) at once, then the loaded image. On failure the
     * placeholder stays.
     */
    public void display(final String url, final ImageAware aware, int placeholderResId) {
        if (placeholderResId != 0) {
            // The placeholder is set on the calling thread before any loading starts.
            aware.setImageDrawable(ContextCompat.getDrawable(BaseApp.getAppContext(), placeholderResId));
        }
        final int targetId = aware.getId();
        // String.valueOf turns a null url into "null" because ConcurrentHashMap rejects null
        // values; the check below uses the same conversion.
        pendingTargets.put(targetId, String.valueOf(url));
        // The size is read now, on the caller's thread, and passed to decode as the sampling
        // bounds.
        final int width = aware.getWidth();
        final int height = aware.getHeight();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(url, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If display ran again for the same target id, the map holds the newer
                        // address and this result is dropped; for example, after A and then B, A's
                        // late result sees B and returns.
                        if (!String.valueOf(url).equals(pendingTargets.get(targetId))) {
                            return;
                        }
                        // Removing the entry keeps finished targets out of the map; a second load
                        // of the same address for that target then finds no entry and is dropped.
                        pendingTargets.remove(targetId);
                        // A null bitmap leaves the placeholder in place, and a target whose
                        // isCollected() is true is skipped.
                        if (bitmap != null && !aware.isCollected()) {
                            aware.setImageBitmap(bitmap, loadedFrom(url));
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads url and hands the result to listener on the loader's background thread; the bitmap is
     * null when loading failed. A non-null aware also receives the image on the UI thread.
     */
    public void display(final String url, final ImageAware aware, final ImageLoadListener listener) {
        // With no aware the sizes are 0, which decodes at full size. This overload never touches
        // pendingTargets, so it neither replaces other loads nor is replaced by them.
        final int width = aware != null ? aware.getWidth() : 0;
        final int height = aware != null ? aware.getHeight() : 0;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(url, width, height);
                if (aware != null && bitmap != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            aware.setImageBitmap(bitmap, loadedFrom(url));
                        }
                    });
                }
                // listener is called without a null check, and it may run before the posted
                // setImageBitmap does.
                listener.onLoadComplete(url, bitmap, null);
            }
        });
    }

    /**
     * Loads url at full size on the calling thread; returns null on failure.
     */
    public Bitmap loadBitmap(String url) {
        return decode(url, 0, 0);
    }

    private static LoadedFrom loadedFrom(String url) {
        return url.startsWith("http") ? LoadedFrom.NETWORK : LoadedFrom.DISC_CACHE;
    }

    /**
     * Decodes url, shrinking by powers of two while the image stays at least reqWidth x
     * reqHeight (0 keeps full size).
     */
    private static Bitmap decode(String url, int reqWidth, int reqHeight) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (url.startsWith("drawable://")) {
                int resId = Integer.parseInt(url.substring("drawable://".length()));
                // Resource images ignore the requested size; a non-numeric id throws
                // NumberFormatException, which is caught below as a RuntimeException.
                return BitmapFactory.decodeResource(BaseApp.getAppContext().getResources(), resId);
            } else if (url.startsWith("file://")) {
                String path = url.substring("file://".length());
                // This first decode only fills outWidth and outHeight, so the sample size can be
                // chosen before any pixels are loaded.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeFile(path, options);
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                // The whole body is held in memory because the bytes are decoded twice, once for
                // the bounds and once for the pixels.
                byte[] data = fetch(url);
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return null;
    }

    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        // Doubling stops once either side would drop below the request. For 4000x3000 decoded to
        // 500x500 it stops at 4, because 8 would give 500x375, so a 1000x750 bitmap is decoded.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 status becomes an IOException, which decode turns into null.
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
