/*
 * Shows remote pictures in ImageViews. A hit in the shared memory map is set at once. A miss is
 * loaded on one of three pool threads, from the cache file or the network, stored in memory and
 * posted back to the main thread. There the picture is set only if the view's tag still equals the
 * URL, so callers must set the tag before calling.
 */
package com.garlelio.yoyo.imgload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from their URLs into ImageViews off the main thread. Each picture is kept in
 * memory, and with fileCache also in the app's cache folder. A view whose tag no longer names the
 * URL (it was bound to another item meanwhile) is left alone.
 */
public class ImageLoader {
    /**
     * Static, so all loaders share one map. Entries are only ever added, never removed.
     */
    private static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final File cacheDir;

    public ImageLoader(Context context, boolean fileCache) {
        cacheDir = fileCache ? context.getCacheDir() : null;
    }

    public void DisplayImage(final String url, final ImageView imageView, int position) {
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // If several views miss the same URL, each starts its own load, and the later put replaces
        // the earlier bitmap.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                if (bitmap == null) {
                    return;
                }
                memoryCache.put(url, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url) {
        // With no cache folder, every load goes to the network.
        File file = cacheDir == null ? null : new File(cacheDir, String.valueOf(url.hashCode()));
        try {
            InputStream in = file != null && file.exists() ? new FileInputStream(file) : new URL(url).openStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // The bytes are written to the file only when they came from the network. Any read,
            // write or decode failure returns null, and the view keeps its old picture.
            if (file != null && !file.exists()) {
                FileOutputStream out = new FileOutputStream(file);
                bytes.writeTo(out);
                out.close();
            }
            return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
