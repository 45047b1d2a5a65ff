/*
 * Loads images through IceImageManager from a shared StandInServer and checks the result on a real
 * ImageView. A served image is decoded into a bitmap, a missing one is requested twice before the
 * error callback, and an empty URL sets the theme's placeholder at once without waiting. Native
 * graphics mode makes Robolectric decode real pixels, so a pixel can be compared.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;
import com.squareup.picasso.Callback;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import standin.StandInServer;

/** Images come from the property server through IceImageManager (Picasso + its own OkHttp client). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadingTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.startAll();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Waits on the main looper (Picasso delivers there) until the callback has answered. */
    private static String load(ImageView view, String url) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        // A separate activity supplies the context for the load call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IceImageManager.getInstance().loadImage(activity, url, view, false, null, new Callback() {
            @Override public void onSuccess() { result.set("loaded"); }
            @Override public void onError(Exception e) { result.set("error"); }
        });
        // Up to 200 rounds, each with 25 ms of sleep and 25 ms of main-looper time, about five
        // seconds. The looper has to be advanced or the posted callback never runs. Returns null
        // if neither callback fires in time.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        return result.get();
    }

    @Test
    public void hotelImageIsLoadedIntoTheView() throws Exception {
        ImageView view = new ImageView(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("loaded", load(view, server.baseUrl() + "/images/lobby.png"));
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // One pixel inside the image is compared as an ARGB int with the colour the server's image
        // holds.
        assertEquals(0xFFC8A96E, bitmap.getPixel(10, 10));
    }

    @Test
    public void failedImageIsAskedForTwiceThenReportedAsError() throws Exception {
        ImageView view = new ImageView(Robolectric.buildActivity(Activity.class).setup().get());
        // The shared server keeps counting across tests, so only the increase caused by this load
        // is checked.
        int before = server.callsTo("/images/missing.png").size();
        assertEquals("error", load(view, server.baseUrl() + "/images/missing.png"));
        assertEquals(2, server.callsTo("/images/missing.png").size() - before);
    }

    @Test
    public void emptyUrlShowsTheThemePlaceholderAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the view is created, so the placeholder is resolved from this
        // theme.
        activity.setTheme(R.style.AppTheme);
        ImageView view = new ImageView(activity);
        IceImageManager.getInstance().loadImage(activity, "", view);
        // No waiting is needed because the placeholder is set during the call itself.
        assertEquals(0xFF333333, ((ColorDrawable) view.getDrawable()).getColor());
    }
}
