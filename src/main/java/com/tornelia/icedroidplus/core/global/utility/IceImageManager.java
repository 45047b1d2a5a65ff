package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.VideoView;

import com.tornelia.android.widget.PicassoImageSwitcher;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;

/**
 * Singleton manager, this class caches images from the network and assigns them to an ImageView.
 * A Memory Cache is also maintained to expose already-downloaded images right away
 */
public class IceImageManager {
    /**
     * Disk cache limits are in bytes: 100 MiB is 104857600 and 5 MiB is 5242880.
     */
    private final static String TAG = "IceImageManager";
    /**
     * We shouldn't cache more than 100mb and not less than 5mb on disk
     */
    private static final int MAX_DISK_CACHE_SIZE = 100 * 1024 * 1024;
    private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024;
    /**
     * Singleton instance
     */
    private static IceImageManager mInstance;
    /**
     * Image theme utils
     */
    private IceThemeUtils mTheme;
    /**
     * Picasso instance
     */
    private Picasso mPicasso;
    /**
     * Pending auto-cache requests keyed by url
     */
    private final Map<String, ImageCacheRequest> mPendingRequests;
    /**
     * Strong references to Targets that Picasso would otherwise hold only weakly
     */
    private final Map<Object, Target> mHeldTargets = Collections.synchronizedMap(new HashMap<Object, Target>());

    public IceImageManager() {
        // Synchronized because entries are added on the calling thread and removed in
        // onPostExecute.
        mPendingRequests = Collections.synchronizedMap(new HashMap<String, ImageCacheRequest>());
        mTheme = new IceThemeUtils();
    }

    /**
     * Singleton method
     *
     * @return the singleton instance of IceImageManager
     */
    public synchronized static IceImageManager getInstance() {
        if (mInstance == null) {
            mInstance = new IceImageManager();
        }
        return mInstance;
    }

    /**
     * Synchronized so that concurrent first calls cannot both build the Picasso singleton.
     */
    private synchronized void init(Context context) {
        if (mPicasso == null) {
            try {
                File cacheDir = createDefaultCacheDir(context);
                long maxSize = calculateDiskCacheSize(cacheDir);
                // The OkHttp disk cache lives in its own IceImageManager subdirectory of the app
                // cache directory.
                Cache cache = new Cache(cacheDir, maxSize);


                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .cache(cache)
                        .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                        .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                        .connectTimeout(10 * 1000, TimeUnit.MILLISECONDS)
                        .addInterceptor(chain -> {
                            // StrictMode on Android O and later flags untagged sockets; the tag is
                            // the thread id made non-negative.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                final int threadId = (int) Thread.currentThread().getId();
                                final int trafficStatsThreadId = threadId >= 0 ? threadId : threadId * -1;
                                TrafficStats.setThreadStatsTag(trafficStatsThreadId);
                            }
                            Request request = chain.request();
                            // A failed response is closed before the retry so that its connection
                            // is released; the second response is returned whether or not it
                            // succeeds.
                            Response response = chain.proceed(request);
                            // Retry once on an unsuccessful response
                            if (!response.isSuccessful()) {
                                response.close();
                                response = chain.proceed(request);
                            }
                            return response;
                        }).build();
                // setSingletonInstance throws IllegalStateException once a singleton already
                // exists; that is ignored and Picasso.get() picks up the existing one.
                Picasso.setSingletonInstance(new Picasso.Builder(context.getApplicationContext())
                        .downloader(new OkHttp3Downloader(okHttpClient))
                        .build());
            } catch (IllegalStateException e) {
                //ignore
            }
            mPicasso = Picasso.get();
        }
    }

    private static File createDefaultCacheDir(Context context) {
        File cache = new File(context.getApplicationContext().getCacheDir(), "IceImageManager");
        if (!cache.exists()) {
            cache.mkdirs();
        }
        return cache;
    }

    private static long calculateDiskCacheSize(File dir) {
        long size = MIN_DISK_CACHE_SIZE;

        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // Block count times block size is total capacity, not free space, so half of a 32 GB
            // volume clamps to the 100 MiB cap.
            long available = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            // Target half of the total space.
            size = available / 2;
        } catch (IllegalArgumentException ignored) {
        }
        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

    public Picasso picasso(Context context){
        init(context);
        return mPicasso;
    }

    public Bitmap getRemoteImage(Context context, String imageUrl) {
        // With no context, the call proceeds only if Picasso was already initialised; init then
        // receives a null context and skips setup.
        if ((context == null && mPicasso == null) || Utility.isStringNullOrEmpty(imageUrl)) {
            return null;
        }

        init(context);
        try {
            // Picasso's get() is synchronous and must not be called on the main thread.
            return mPicasso.load(imageUrl).get();
        } catch (IOException ex) {
            IceLogger.d(TAG, "unable to connect to: " + imageUrl);
        }

        return null;
    }

    public void cacheImage(Context context, String url, Callback callback) {
        if ((context == null && mPicasso == null) || Utility.isStringNullOrEmpty(url)) {
            if (callback != null)
                callback.onError(null);
        } else {
            init(context);
            // fetch only warms the caches; no view is updated.
            mPicasso.load(url).priority(Picasso.Priority.NORMAL).fetch(callback);
        }
    }

    /**
     * Method used to load an image to an ImageView.
     *
     * @param context should be the with the view you are attaching to.
     */
    public void loadImage(final Context context, final String url, final ImageView destinationView) {
        loadImage(context, url, destinationView, false);
    }

    public void loadImage(final Context context, final String url, final ImageSwitcher destinationView) {
        if (context == null) {
            return;
        }
        init(context);

        if (!Utility.isStringNullOrEmpty(url)) {
            Target target;
            // A PicassoImageSwitcher is itself a Target; any other switcher gets an anonymous
            // Target.
            if (destinationView instanceof PicassoImageSwitcher) {
                target = (PicassoImageSwitcher)destinationView;
            } else {
                // Picasso holds Targets weakly, so this anonymous Target is kept in mHeldTargets
                // until the bitmap arrives or fails.
                target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        mHeldTargets.remove(this);
                        // Set it in the ImageView
                        destinationView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        mHeldTargets.remove(this);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        mHeldTargets.put(this, this);
                    }
                };
            }
            // Load the target
            mPicasso.load(url)
                    .noFade()
                    .noPlaceholder()
                    .into(target);
        }
    }

    /**
     * Method used to load an image to an ImageView.
     *
     * @param context            should be the with the view you are attaching to.
     * @param resDefaultPlaceHolder color used as a place holder if the image is not yet retrieved.
     */
    public void loadImage(final Context context, final String url, final ImageView destinationView, int resDefaultPlaceHolder) {
        loadImage(context, url, destinationView, false, resDefaultPlaceHolder);
    }

    /**
     * Method used to load an image to an ImageView.
     *
     * @param context  should be the with the view you are attaching to.
     * @param withFade whether the image fades in when displayed
     */
    public void loadImage(final Context context, final String url, final ImageView destinationView, boolean withFade) {
        if (context == null) {
            return;
        }

        // The placeholder is the theme's image_bg color, read from the calling context.
        loadImage(context, url, destinationView, withFade, mTheme.getStyleColor(context, R.attr.image_bg));
    }

    /**
     * Method used to load an image to an ImageView.
     *
     * @param context                should be the with the view you are attaching to.
     * @param withFade               whether the image fades in when displayed
     * @param resDefaultPlaceHolder color used as a place holder if the image is not yet retrieved.
     */
    public void loadImage(final Context context, final String url, final ImageView destinationView, boolean withFade, int resDefaultPlaceHolder) {
        loadImage(context, url, destinationView, withFade, new ColorDrawable(resDefaultPlaceHolder));
    }

    /**
     * Method used to load an image to an ImageView.
     *
     * @param context                should be the with the view you are attaching to.
     * @param withFade               whether the image fades in when displayed
     * @param defaultImageDrawable used to set a place holder image if the image is not yet retrieved.
     */
    public void loadImage(final Context context, final String url, final ImageView destinationView, boolean withFade, Drawable defaultImageDrawable) {
        loadImage(context, url, destinationView,withFade,defaultImageDrawable,null);
    }

    public void loadImage(final Context context, final String url, final ImageView destinationView, boolean withFade, Drawable defaultImageDrawable, Callback callback) {
        if (context == null) {
            if (callback != null)
                callback.onError(new IllegalArgumentException("Context is null"));
            return;
        }

        init(context);

        if (!Utility.isStringNullOrEmpty(url)) {
            RequestCreator request = mPicasso.load(url).placeholder(defaultImageDrawable);
            if (!withFade) {
                request.noFade();
            }

            // fit() resizes to the view's measured size, so the view must be laid out or the
            // request waits until it is.
            if (destinationView.getScaleType() == ImageView.ScaleType.CENTER_CROP) {
                request.centerCrop();
                request.fit();
            } else if (destinationView.getScaleType() == ImageView.ScaleType.CENTER_INSIDE) {
                request.centerInside();
                request.fit();
            } else if (destinationView.getScaleType() == ImageView.ScaleType.FIT_XY) {
                request.fit();
            }

            request.into(destinationView, callback);
        } else {
            // With an empty URL the placeholder is shown at once and the callback still receives
            // onError.
            destinationView.setImageDrawable(defaultImageDrawable);
            if(callback != null )
                callback.onError(new IllegalArgumentException("URL is null"));
        }
    }

    /**
     * Load video from a URL
     * (or tap into the locally cached file if possible)
     *
     * @param context       current context
     * @param url           URL of the video
     * @param destinationVideo VideoView to add the video to
     */
    public void loadVideo(final Context context, final String url, final VideoView destinationVideo) {
        // The first call for a URL streams from the network while a copy downloads; later calls
        // play the local file once it exists.
        final File videoCacheFile = getOrCacheMedia(context, url);
        if (videoCacheFile != null) {
            destinationVideo.setVideoPath(videoCacheFile.getAbsolutePath());
        } else {
            destinationVideo.setVideoURI(Uri.parse(url));
        }
    }

    /**
     * This method simplifies the logic in converting a Picture to a bitmap for Picasso
     *
     * @param picture - The Picture to draw
     * @return A Bitmap that can be loaded into an ImageView
     */
    public Bitmap convertPictureToBitmap(Picture picture) {
        // ARGB_8888 takes 4 bytes per pixel; a 1000x1000 picture needs about 4 MB.
        Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(picture);

        return bitmap;
    }

    /**
     * Get an existing cached file, or cache the media
     *
     * @param context   current context
     * @param remoteUrl Remote URL to the media file
     * @return The cached file, if it exists, null otherwise
     */
    private File getOrCacheMedia(Context context, String remoteUrl) {
        // Fail-safe for empty/null cases
        File cachedFile = null;
        if (!Utility.isStringNullOrEmpty(remoteUrl)) {
            File videoDataDir = context.getCacheDir();
            Uri uri = Uri.parse(remoteUrl);
            String filename = uri.getLastPathSegment();
            // The file name is the last path segment only, so two URLs ending in the same name
            // share one cache file.
            cachedFile = new File(videoDataDir.getPath() + "/" + filename);
            // If the video exists, play it. Otherwise, cache it.
            if (cachedFile.exists()) {
                // The pending map guards against starting two downloads for the same URL at once.
                return cachedFile;
            } else if (mPendingRequests.get(remoteUrl) == null) {
                // Start an ImageCacheRequest and add it to the pending requests.
                // Keying on the url may lead to eventual weirdness with widgets
                // needing two requests of the same url. In this case, key on
                // the ID of the ImageView etc.
                ImageCacheRequest req = new ImageCacheRequest(remoteUrl, cachedFile, mPendingRequests);
                mPendingRequests.put(remoteUrl, req);
                req.executeRequest();
            }
        }
        // This is the path we'll take on the first time through for any given
        // file.
        return null;
    }

    public void writeMediaToExternalGlobalStorage(final Context context, final String remoteUrl, final OnImageCachedListener listener) {
        if (!Utility.isStringNullOrEmpty(remoteUrl)) {
            final Uri uri = Uri.parse(remoteUrl);
            String filename = uri.getLastPathSegment();
            // A missing external storage gives a null directory, and the file then resolves
            // relative to the process working directory.
            final File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename);
            if (!file.exists()) {
                // Cancels any earlier request with the same tag so that only one write to this
                // file is in flight.
                picasso(context).cancelTag(remoteUrl);
                picasso(context)
                        .load(remoteUrl)
                        .tag(remoteUrl)
                        .noFade()
                        .noPlaceholder()
                        .into(new Target() {
                            @Override
                            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                mHeldTargets.remove(remoteUrl);
                                // Compression and disk writes run off the main thread; the
                                // listener is therefore called on a pool thread.
                                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                                    try (OutputStream out = new FileOutputStream(file);) {
                                        if (file.getName().toLowerCase(Locale.US).endsWith(".png")) {
                                            // The quality value 90 matters only for JPEG; PNG is
                                            // lossless and ignores it.
                                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                                        } else {
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                        }
                                        out.close();
                                        if (listener != null)
                                            listener.imageCached(file);
                                    } catch (Throwable th) {
                                        IceLogger.e(TAG, "Unable to cache an image", th);
                                        // A partial file is deleted so that the exists() check
                                        // does not later mistake it for a cached image.
                                        file.delete();
                                    }
                                });
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                mHeldTargets.remove(remoteUrl);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                mHeldTargets.put(remoteUrl, this);
                            }
                        });
            } else {
                // An existing file is reported straight away with no download.
                if (listener != null)
                    listener.imageCached(file);
            }
        }
    }


    public interface OnImageCachedListener {
        void imageCached(File file);
    }

    /**
     * This class asynchronously does the requests to cache the image which would be used later
     */
    private static class ImageCacheRequest {

        public File cacheFile;
        public String requestUrl;
        public Map<String, ImageCacheRequest> pendingRequests;
        public DateTime cacheStart;
        public DateTime cacheEnd;

        public ImageCacheRequest(String url, File cacheFile, Map<String, ImageCacheRequest> pendingRequests) {
            this.requestUrl = url;
            this.cacheFile = cacheFile;
            this.pendingRequests = pendingRequests;
        }

        public void executeRequest() {
            executeRequest(null);
        }

        public void executeRequest(final OnImageCachedListener listener) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    IceLogger.d(TAG, "caching media: " + requestUrl);
                    cacheStart = DateTime.now();
                    try {
                        URL url = new URL(requestUrl);
                        // openConnection follows the default handler for the scheme; the stream is
                        // not closed here.
                        InputStream response = url.openConnection().getInputStream();
                        // Interesting we have to buffer the response this way.
                        ByteArrayOutputStream rsp_bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        for (int len = response.read(buffer); len != -1; len = response.read(buffer)) {
                            rsp_bytes.write(buffer, 0, len);
                        }
                        // The whole body is held in memory before writing, so a large video needs
                        // heap for its full size.
                        byte[] bytes = rsp_bytes.toByteArray();
                        FileOutputStream fos = new FileOutputStream(cacheFile);
                        fos.write(bytes);
                        fos.close();
                    } catch (MalformedURLException ex) {
                        IceLogger.e(TAG, "invalid url: " + requestUrl);
                    } catch (IOException ex) {
                        IceLogger.e(TAG, "failed caching: " + requestUrl);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    cacheEnd = DateTime.now();
                    double seconds = (double) (cacheEnd.getMillis() - cacheStart.getMillis()) / 1000.0;
                    IceLogger.d(TAG, Double.toString(seconds) + "s to cache media: " + requestUrl);
                    // The entry is removed even when the download failed, so a later call can
                    // retry.
                    pendingRequests.remove(requestUrl);
                    if (listener != null) {
                        // The listener is called even after a failure, when cacheFile may be
                        // missing or only partly written.
                        listener.imageCached(cacheFile);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

}
