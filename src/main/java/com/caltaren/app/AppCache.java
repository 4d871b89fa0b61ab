/*
 * Loads images into ImageViews in the background, using a memory cache and a disk cache. Each
 * assignAsync call builds an ImageInfo key. assignInternalAsync then either shows a bitmap from
 * the soft-reference memory map at once, or shows a placeholder, records the view in viewImageMap
 * and queues the key on a looper thread. That thread checks the file named by getFileName in the
 * app cache directory and downloads it there on a miss. It then decodes the file and posts the
 * result to a handler bound to the creating thread, where deliverBitmap sets it on the waiting
 * view. onCreate must start the loader thread before any assignAsync call.
 */
package com.caltaren.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.widget.ImageView;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import okio.BufferedSink;
import okio.Okio;

/**
 * As the Application subclass it is created once per process, and sInstance gives the static
 * assignAsync helpers and clearCache access to it.
 */
public class AppCache extends Application {
    protected static AppCache sInstance;

    private ImageLoaderThread imageThread;

    /**
     * Type codes passed on to TVApp.getImageUri. ThumbnailInfo maps the three full-screenshot
     * codes onto their base screenshot codes with size 0.
     */
    public static final int IMAGE_TYPE_VOD = 1;
    public static final int IMAGE_TYPE_VOD_SCREENSHOT = 3;
    public static final int IMAGE_TYPE_CHANNEL = 4;
    public static final int IMAGE_TYPE_CHANNEL_FOR_PLAYER = 10;
    public static final int IMAGE_TYPE_ARCPLUS_SCREENSHOT = 16;
    public static final int IMAGE_TYPE_GUIDE_FULL_SCREENSHOT = 27;
    public static final int IMAGE_TYPE_GUIDE_COVER = 28;
    public static final int IMAGE_TYPE_ARCPLUS_TV_ICON = 29;
    public static final int IMAGE_TYPE_VOD_FULL_SCREENSHOT = 31;
    public static final int IMAGE_TYPE_ARCPLUS_FULL_SCREENSHOT = 32;

    // The loader thread adds to it while the main thread reads and removes.
    private Map<ImageInfo, SoftReference<Bitmap>> bitmapCache = new ConcurrentHashMap<>();

    /**
     * Maps each view to the image it is still waiting for. The weak keys let discarded views drop
     * out. A later assignAsync on the same view replaces its entry, so a result for the older
     * image no longer reaches that view.
     */
    private WeakHashMap<ImageView, ImageInfo> viewImageMap = new WeakHashMap<>();

    /**
     * Key for both cache levels: equals and hashCode decide memory-cache hits, and getFileName
     * names the disk file.
     */
    public interface ImageInfo {
        String getImageUrl();
        String getFileName();
    }

    public interface ImageLoadedInterface {
        void onImageLoaded(Bitmap bitmap);
    }

    /**
     * Key for an image given either by an http URL or by the "<drawable id>,<package name>" form
     * that downloadToDisk reads.
     */
    public static class UrlItemInfo implements ImageInfo {
        protected String mUrl;

        public UrlItemInfo(String url) {
            mUrl = url;
        }

        @Override
        public String getImageUrl() {
            return mUrl;
        }

        @Override
        public String getFileName() {
            // The disk name is the hex of the URL string's hash plus ".png".
            return Integer.toHexString(mUrl.hashCode()) + ".png";
        }

        @Override
        public boolean equals(Object o) {
            return hashCode() == o.hashCode();
        }

        @Override
        public int hashCode() {
            return mUrl.hashCode();
        }
    }

    /**
     * Key for server images that TVApp.getImageUri addresses by item id, type, variant and size.
     */
    private static class ThumbnailInfo implements ImageInfo {
        private final int iconSize = 90;
        private final int thumbSize = 200;

        protected int itemId;
        protected int variant;
        protected int imageType;
        protected int imageSize;
        protected final String fileName;

        public ThumbnailInfo(int itemId, int imageType) {
            this(itemId, imageType, 0);
        }

        public ThumbnailInfo(int itemId, int type, int variant) {
            // The variant is stored one higher than given, so variant 0 becomes "n1" in the file
            // name and 1 in the URL.
            variant += 1;
            // Icon types get size 90. The full-screenshot types are requested under their base
            // type with size 0. Every other type gets 200.
            switch (type) {
                default:
                    imageSize = thumbSize;
                    break;
                case IMAGE_TYPE_CHANNEL:
                case IMAGE_TYPE_ARCPLUS_TV_ICON:
                    imageSize = iconSize;
                    break;
                case IMAGE_TYPE_ARCPLUS_FULL_SCREENSHOT:
                    type = IMAGE_TYPE_ARCPLUS_SCREENSHOT;
                    imageSize = 0;
                    break;
                case IMAGE_TYPE_VOD_FULL_SCREENSHOT:
                    type = IMAGE_TYPE_VOD_SCREENSHOT;
                    imageSize = 0;
                    break;
                case IMAGE_TYPE_GUIDE_FULL_SCREENSHOT:
                    type = IMAGE_TYPE_GUIDE_COVER;
                    imageSize = 0;
                    break;
            }
            this.itemId = itemId;
            imageType = type;
            // Example: itemId 42, IMAGE_TYPE_CHANNEL, variant 0 gives "1icon42type4n1w90.png".
            // IMAGE_TYPE_VOD_FULL_SCREENSHOT gives "1icon42type3n1w0.png", which is kept apart
            // from the 200-wide type-3 thumbnail by its size.
            fileName = String.format("1icon%stype%sn%sw%s.png", itemId, imageType, variant, imageSize);
            this.variant = variant;
        }

        @Override
        public String getImageUrl() {
            return TVApp.getImageUri(imageType, itemId, variant, imageSize);
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public boolean equals(Object o) {
            // Two keys are equal when their file names match. The size is part of the file name,
            // so the extra size check never changes the result.
            return o != null && o instanceof ThumbnailInfo &&
                    fileName.equals(((ThumbnailInfo)o).fileName) &&
                    imageSize == ((ThumbnailInfo)o).imageSize;
        }

        @Override
        public int hashCode() {
            return fileName.hashCode();
        }
    }

    public static AppCache getInstance() {
        return sInstance;
    }

    /**
     * Set here as well as in onCreate so that getInstance works as soon as the framework
     * constructs the Application.
     */
    public AppCache() {
        sInstance = this;
    }

    @Override
    public void onCreate() {
        sInstance = this;
        super.onCreate();

        // enqueue blocks until run has created the request handler, so the thread must be started
        // here, before any view asks for an image.
        imageThread = new ImageLoaderThread();
        imageThread.start();
    }

    /**
     * Overloads without a visibility argument pass 0, which is View.VISIBLE, and 0 for the
     * placeholder, meaning none.
     */
    public static void assignAsync(ImageView view, int itemId, int type) {
        getInstance().assignInternalAsync(view, new ThumbnailInfo(itemId, type), 0, 0, null);
    }

    public static void assignAsync(ImageView view, int itemId, int type, int variant) {
        getInstance().assignInternalAsync(view, new ThumbnailInfo(itemId, type, variant), 0, 0, null);
    }

    public static void assignAsync(ImageView view, int itemId, int type, int visibility, ImageLoadedInterface ili) {
        getInstance().assignInternalAsync(view, new ThumbnailInfo(itemId, type), 0, visibility, ili);
    }

    public static void assignAsync(ImageView view, int itemId, int type, int visibility, int variant, ImageLoadedInterface ili) {
        getInstance().assignInternalAsync(view, new ThumbnailInfo(itemId, type, variant), 0, visibility, ili);
    }

    public static void assignAsync(ImageView view, String url, int defaultDrawable, int visibility) {
        getInstance().assignInternalAsync(view, new UrlItemInfo(url), defaultDrawable, visibility, null);
    }

    protected void assignInternalAsync(ImageView view, ImageInfo info, int defaultDrawable, int visibility, ImageLoadedInterface ili) {
        Bitmap bmp = getFromCache(info);

        // On a memory hit the bitmap is set at once and any pending request for this view is
        // dropped, so an older load still in flight cannot overwrite it.
        if (bmp != null) {
            view.setImageBitmap(bmp);
            if (ili != null) ili.onImageLoaded(bmp);
            viewImageMap.remove(view);
        } else {
            // On a miss the old picture is cleared first, so a reused view does not show stale
            // content while loading. Only positive resource ids count as a placeholder.
            if (defaultDrawable > 0) {
                view.setImageResource(defaultDrawable);
            } else {
                view.setImageBitmap(null);
            }

            // The visibility is applied only on a miss. The view is then registered before the
            // request is queued, so the result always finds it.
            view.setVisibility(visibility);
            viewImageMap.put(view, info);
            imageThread.enqueue(info, ili);
        }
    }

    public Bitmap getFromCache(ImageInfo info) {
        Bitmap bmp = null;
        // The GC may clear soft references. An emptied entry is removed so that later lookups skip
        // it.
        if (bitmapCache.containsKey(info)) {
            bmp = bitmapCache.get(info).get();
            if (bmp == null) bitmapCache.remove(info);
        }
        return bmp;
    }

    public static void clearCache() {
        // Empties only the memory map; files in the cache directory stay and are decoded again on
        // the next request.
        sInstance.bitmapCache.clear();
    }

    /**
     * Runs on the loader thread. A missing or undecodable file gives null and leaves the memory
     * map unchanged. A successful decode is added to the memory map for later getFromCache calls.
     */
    protected Bitmap getFromDiskCache(ImageInfo info) {
        Bitmap bitmap = null;
        File file = new File(sInstance.getCacheDir(), info.getFileName());

        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.toString());
        }

        if (bitmap != null) {
            bitmapCache.put(info, new SoftReference<>(bitmap));
        }

        return bitmap;
    }

    // Shows the bitmap on the first view still waiting for this image
    private void deliverBitmap(ImageInfo info, Bitmap bmp, ImageLoadedInterface ili) {
        if (viewImageMap.containsValue(info)) {
            for (Map.Entry<ImageView, ImageInfo> e : viewImageMap.entrySet()) {
                if (e.getValue().equals(info)) {
                    // A null bitmap, from a failed load, still removes the view's entry, so the
                    // view keeps its placeholder.
                    if (bmp != null) {
                        // With DENSITY_NONE the bitmap is drawn at its pixel size instead of being
                        // scaled for screen density.
                        bmp.setDensity(Bitmap.DENSITY_NONE);
                        e.getKey().setImageBitmap(bmp);
                        if (ili != null) ili.onImageLoaded(bmp);
                    }
                    // The method returns right after changing the map, so the loop's iterator is
                    // never advanced after the change.
                    viewImageMap.remove(e.getKey());
                    return;
                }
            }
        }
    }

    /**
     * Runs its own Looper. Requests arrive through requestHandler on this thread. Results go back
     * through resultHandler, which binds to the looper of the thread that constructs the loader,
     * the main thread when built in onCreate.
     */
    @SuppressLint("HandlerLeak")
    private class ImageLoaderThread extends Thread {
        private Handler requestHandler;
        private Handler resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Pair<Pair<ImageLoadedInterface, ImageInfo>, Bitmap> result =
                        (Pair<Pair<ImageLoadedInterface, ImageInfo>, Bitmap>)msg.obj;

                deliverBitmap(result.first.second, result.second, result.first.first);
            }
        };

        @SuppressLint("HandlerLeak")
        public ImageLoaderThread() {
            super();
        }

        @SuppressLint("HandlerLeak")
        @Override
        public void run() {
            // Looper.prepare must run before a Handler is created on this thread, or the Handler
            // constructor throws.
            Looper.prepare();

            requestHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    if (msg.obj != null) {
                        Pair<ImageLoadedInterface, ImageInfo> m =
                                (Pair<ImageLoadedInterface, ImageInfo>) msg.obj;

                        ImageInfo info = m.second;
                        ImageLoadedInterface ili = m.first;

                        // The disk cache is tried first. Only on a miss is the file downloaded,
                        // then decoded from disk, so both paths produce the bitmap the same way.
                        Bitmap bmp = getFromDiskCache(info);

                        if (bmp == null) {
                            downloadToDisk(info);
                            bmp = getFromDiskCache(info);
                        }

                        // The result is sent even when bmp is null, so deliverBitmap can release
                        // the waiting view.
                        Message lm = new Message();
                        Pair<ImageLoadedInterface, ImageInfo> mi =
                                new Pair<>(ili, info);
                        lm.obj = new Pair<>(mi, bmp);

                        resultHandler.sendMessage(lm);
                    }
                }
            };
            // Wakes any enqueue callers that were waiting for requestHandler to exist.
            synchronized (this) {
                notifyAll();
            }

            Looper.loop();
        }

        // Non-http urls have the form "<drawable id>,<package name>"
        private void downloadToDisk(ImageInfo info) {
            // All exceptions are printed and swallowed, so the caller sees a failure only as a
            // null decode afterwards.
            try {
                File file = new File(getCacheDir(), info.getFileName());
                if (!info.getImageUrl().startsWith("http")) {
                    OutputStream os = new FileOutputStream(file);
                    try {
                        String[] split = info.getImageUrl().split(",");
                        String resIdText = split[0];
                        String pkg = split[1];
                        int resId = Integer.parseInt(resIdText);
                        PackageManager pm = getPackageManager();
                        Resources resources = pm.getResourcesForApplication(pkg);
                        // The drawable is loaded from the other package's resources at xhigh
                        // density and written into the cache file as a PNG at quality 100.
                        Drawable drawable = resources.getDrawableForDensity(resId, DisplayMetrics.DENSITY_XHIGH);
                        // A drawable that is not a BitmapDrawable throws ClassCastException here,
                        // which the outer catch absorbs.
                        Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        os.close();
                    }
                } else {
                    Request request = new Request.Builder()
                            .url(info.getImageUrl())
                            .get()
                            .build();
                    // A synchronous OkHttp call on the loader thread. The response body is
                    // streamed straight into the cache file.
                    Response response = TVApp.sImageHttpClient.newCall(request).execute();
                    BufferedSink sink = Okio.buffer(Okio.sink(file));
                    try {
                        sink.writeAll(response.body().source());
                    } finally {
                        sink.close();
                        response.body().close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Called on the caller's thread. Wraps the listener and the key in a Pair that
         * requestHandler unpacks.
         */
        public void enqueue(ImageInfo info, ImageLoadedInterface ili) {
            Message msg = new Message();
            Pair<ImageLoadedInterface, ImageInfo> m = new Pair<>(ili, info);
            msg.obj = m;
            // The first requests may come before run has made the handler.
            synchronized (this) {
                // The while loop re-checks after each wake-up, since wait can return early or be
                // interrupted.
                while (requestHandler == null) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            // Posting at the front means the newest request is served before older queued ones.
            requestHandler.sendMessageAtFrontOfQueue(msg);
        }
    }

}
