// Small working replacement for com.google.android.imageloader, which no registry here serves.
// It loads an image URL in the background, decodes it with the given handler, keeps the bitmap in
// a memory cache of the given size, and binds it to an ImageView or tells an adapter to redraw.
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.net.ContentHandler;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    public enum BindResult {
        OK, LOADING, ERROR
    }

    public interface Callback {
        void onImageLoaded(ImageView view, String url);

        void onImageError(ImageView view, String url, Throwable error);
    }

    private final ExecutorService executor;
    private final URLStreamHandlerFactory factory;
    private final ContentHandler bitmapHandler;
    private final Handler handler;
    private final LruCache<String, Bitmap> bitmaps;
    private final Map<String, Throwable> errors = new HashMap<String, Throwable>();
    private final Map<ImageView, String> boundUrls = new HashMap<ImageView, String>();

    /**
     * prefetchHandler is ignored, since this stub has no prefetch methods; the library keeps it
     * for its prefetch calls.
     */
    public ImageLoader(int taskLimit, URLStreamHandlerFactory streamFactory, ContentHandler bitmapHandler,
            ContentHandler prefetchHandler, long cacheSize, Handler handler) {
        this.executor = Executors.newFixedThreadPool(taskLimit);
        this.factory = streamFactory;
        this.bitmapHandler = bitmapHandler;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        this.bitmaps = new LruCache<String, Bitmap>((int) Math.min(cacheSize, Integer.MAX_VALUE)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /** Sets the bitmap at once when it is cached; otherwise loads it and tells the callback. */
    public BindResult bind(final ImageView view, final String url, final Callback callback) {
        boundUrls.put(view, url);
        Bitmap bitmap = url == null ? null : bitmaps.get(url);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return BindResult.OK;
        }
        view.setImageDrawable(null);
        load(url, new Runnable() {
            @Override
            public void run() {
                if (!url.equals(boundUrls.get(view))) {
                    return;
                }
                Bitmap loaded = bitmaps.get(url);
                if (loaded != null) {
                    view.setImageBitmap(loaded);
                    if (callback != null) {
                        callback.onImageLoaded(view, url);
                    }
                } else if (callback != null) {
                    callback.onImageError(view, url, errors.get(url));
                }
            }
        });
        return url == null ? BindResult.ERROR : BindResult.LOADING;
    }

    /** Sets the bitmap at once when it is cached; otherwise loads it and redraws the adapter. */
    public BindResult bind(final BaseAdapter adapter, ImageView view, String url) {
        Bitmap bitmap = url == null ? null : bitmaps.get(url);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return BindResult.OK;
        }
        if (url == null || errors.containsKey(url)) {
            return BindResult.ERROR;
        }
        load(url, new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        return BindResult.LOADING;
    }

    private void load(final String url, final Runnable done) {
        if (url == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL address = factory == null ? new URL(url)
                            : new URL(null, url, factory.createURLStreamHandler(new URL(url).getProtocol()));
                    URLConnection connection = address.openConnection();
                    Bitmap bitmap = (Bitmap) bitmapHandler.getContent(connection);
                    synchronized (ImageLoader.this) {
                        bitmaps.put(url, bitmap);
                        errors.remove(url);
                    }
                } catch (Throwable error) {
                    synchronized (ImageLoader.this) {
                        errors.put(url, error);
                    }
                }
                handler.post(done);
            }
        });
    }
}
