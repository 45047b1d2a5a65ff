package com.tornelia.icedroidplus.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * The start as the system makes it: the providers the app needs, the settings pointed at the stand-in
 * (the settings screen's "remoteSettingsURL"), then the manifest's launcher activity, following every
 * screen it starts until {@code done} holds for the newest one.
 */
public final class LaunchSupport {

    private LaunchSupport() {
    }

    /** Launches the app against {@code server}; returns the screen on which {@code done} holds. */
    public static Activity launch(StandInServer server, java.util.function.Predicate<Activity> done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        return launch(server, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), done);
    }

    /** As above, from {@code intent} (e.g. a deep link or a notification's launch) to the launcher. */
    public static Activity launch(StandInServer server, Intent intent, java.util.function.Predicate<Activity> done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        CoreTestSupport.startFirebase();
        IceCache.put(app, "remoteSettingsURL", PropertyServer.settingsUrl(server));
        return follow(start(intent), done);
    }

    /** Follows the screens {@code from} starts until {@code done} holds for the newest one. */
    public static Activity follow(Activity from, java.util.function.Predicate<Activity> done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Activity[] current = {from};
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                current[0] = start(next);
            }
            return done.test(current[0]);
        });
        return current[0];
    }

    /** The home screen is up with the menus this server sent. */
    public static boolean homeWithMenus(Activity activity, StandInServer server) {
        RecyclerView menus = activity.findViewById(R.id.mainmenu_list);
        return menus != null && menus.getAdapter() != null && menus.getAdapter().getItemCount() > 0
                && !server.callsTo(".*getUserMainMenus").isEmpty();
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (and its delayed work) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Every text shown under {@code view}, "|" between. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** The view tree, one view a line: type, id, size, text. */
    static void printTree(View view, String indent, StringBuilder out) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = " #" + view.getId();
            }
        }
        out.append(indent).append(view.getClass().getSimpleName()).append(id)
                .append(" ").append(view.getWidth()).append('x').append(view.getHeight());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) printTree(child, indent + "  ", out);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    static File writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
