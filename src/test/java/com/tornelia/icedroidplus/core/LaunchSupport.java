/*
 * Drives the app the way a guest would in a Robolectric test. launch prepares process-wide state
 * and the cached settings URLs, and start builds an activity from an intent and records its
 * controller in STARTED. follow, tap and waitFor form a polling loop that advances the paused main
 * looper in 20 ms slices while starting each in-app screen the newest one asked for. Views are
 * found by shown text or resource entry name, searched recursively through the newest window, with
 * RecyclerViews scrolled row by row; STARTED is static, so one launch at a time is tracked.
 */
package com.tornelia.icedroidplus.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.tornelia.icedroidplus.core.activities.DashboardIceActivity;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.utility.BatteryStatusMonitor;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInServer;

/**
 * The start as the system makes it: the providers the app needs, the settings pointed at the stand-in's https
 * documents (the settings screen's "remoteSettingsURL", and "brandSettingsURL"), then the manifest's launcher
 * activity, following every screen it starts until {@code done} holds for the newest one.
 */
public final class LaunchSupport {

    /** The controllers of the screens started since the last launch (a test ends one as the system would). */
    private static final java.util.List<ActivityController<? extends Activity>> STARTED = new java.util.ArrayList<>();

    private LaunchSupport() {
    }

    /** Launches the app against {@code server}; returns the screen on which {@code done} holds. */
    public static Activity launch(StandInServer server, java.util.function.Predicate<Activity> done) throws InterruptedException {
        // Uses the manifest's launcher intent, so the start matches a tap on the app icon.
        Application app = RuntimeEnvironment.getApplication();
        return launch(server, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), done);
    }

    /** As above, from {@code intent} (e.g. a deep link or a notification's launch) to the launcher. */
    public static Activity launch(StandInServer server, Intent intent, java.util.function.Predicate<Activity> done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Controllers from an earlier launch are dropped, so controller() only finds screens of
        // this launch.
        STARTED.clear();
        // a new process: no battery monitor of an earlier test's application (its receiver is gone with it)
        try {
            // The singleton is cleared through reflection on its private static field; a missing
            // field fails the launch with IllegalStateException rather than leaving the old
            // instance in place.
            java.lang.reflect.Field monitor = BatteryStatusMonitor.class.getDeclaredField("sInstance");
            monitor.setAccessible(true);
            monitor.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        CoreTestSupport.startFirebase();
        // Both URLs are cached before start() builds the first screen, so they are in place from
        // its first lifecycle call on.
        IceCache.put(app, "remoteSettingsURL", server.httpsUrl() + "/settings/property.json");
        IceCache.put(app, "brandSettingsURL", server.httpsUrl() + "/settings/brand.json");
        return follow(start(intent), done);
    }

    /** Follows the screens {@code from} starts until {@code done} holds for the newest one. */
    public static Activity follow(Activity from, java.util.function.Predicate<Activity> done) throws InterruptedException {
        // A one-element array lets the lambda replace the screen it is tracking.
        Activity[] current = {from};
        waitFor(() -> {
            // Each polling round first starts any screen the tracked one asked for, then tests
            // done on that newest one; waitFor advances the looper between rounds and its
            // 30-second timeout applies.
            current[0] = startNext(current[0]);
            return done.test(current[0]);
        });
        return current[0];
    }

    /** The home screen is up with the menus this server sent. */
    public static boolean homeWithMenus(Activity activity, StandInServer server) {
        RecyclerView menus = activity.findViewById(R.id.mainmenu_list);
        // Rows alone are not enough: this server must also have received a getUserMainMenus call.
        return menus != null && menus.getAdapter() != null && menus.getAdapter().getItemCount() > 0
                && !server.callsTo(".*getUserMainMenus").isEmpty();
    }

    /**
     * Opens a job's screen as a guest does: launches the app to its home screen (or the dashboard), then taps each
     * step in turn (" > " between: the menu, list row, button or view id showing that text, or "id=text" typed into
     * that field) on the newest screen, and returns that screen once {@code done} holds for it.
     */
    public static Activity open(StandInServer server, String steps, java.util.function.Predicate<Activity> done) throws InterruptedException {
        welcomeVideoSeen();
        // The launch stops at whichever comes first: a home screen with this server's menus, or
        // the dashboard.
        Activity screen = launch(server, activity -> homeWithMenus(activity, server) || activity instanceof DashboardIceActivity);
        // With no steps nothing is tapped; otherwise "profile > profilefragmentlayout_folioitem"
        // taps profile, then the folio item on whatever screen that first tap left on top.
        for (String step : steps.isEmpty() ? new String[0] : steps.split(" > ")) {
            screen = tap(screen, step);
        }
        // Each step only waits for its own view; done then gets a polling round of its own.
        return follow(screen, done);
    }

    /** As {@link #open}, to the screen that shows a fragment or dialog of {@code type}; returns that fragment. */
    public static <F extends Fragment> F openTo(StandInServer server, String steps, Class<F> type) throws InterruptedException {
        // The predicate casts every screen it sees, so each screen followed here must be a
        // FragmentActivity.
        FragmentActivity screen = (FragmentActivity) open(server, steps,
                activity -> StoreTestSupport.find(((FragmentActivity) activity).getSupportFragmentManager(), type) != null);
        // The fragment is looked up again on the returned screen, because the predicate's result
        // is not kept.
        return StoreTestSupport.find(screen.getSupportFragmentManager(), type);
    }

    /** The launcher's intent for a link to the app ({@code icedroidplus://...}), as the system hands it on. */
    public static Intent link(String uri) {
        // start() loads the activity by this class name, so it must name an Activity class the
        // test classpath can load.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setClassName(RuntimeEnvironment.getApplication(), "com.tornelia.icedroidplus.core.activities.IceApplication");
    }

    /** The stand-in guest's welcome video played on an earlier start (else it plays over the home screen first). */
    public static void welcomeVideoSeen() {
        // These are the same guest and video ids that MainMenuDispatchTest puts in place before
        // its launches.
        IceCache.put(RuntimeEnvironment.getApplication(), "welcomeVideoID", "v-1");
        IceCache.put(RuntimeEnvironment.getApplication(), "welcomeVideoUser", "5001");
    }

    /** Taps the view showing {@code step} on the newest window of {@code screen} (waits for it to show); follows what it starts. */
    public static Activity tap(Activity screen, String step) throws InterruptedException {
        // the menus' click listener takes one tap a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Any screen still pending from the previous step is started before the search begins.
        Activity[] current = {follow(screen, activity -> true)};
        try {
            waitFor(() -> {
                current[0] = startNext(current[0]);
                // The view tap answers false until a matching view is visible, so the search
                // repeats on each looper slice against whichever window is newest at that moment.
                return tap(window(current[0]), step);
            });
        } catch (AssertionError e) {
            // waitFor's bare "timed out" is replaced by the step, the screen and every visible
            // text, to show what was there instead.
            throw new AssertionError("no \"" + step + "\" on " + current[0].getClass().getSimpleName() + ": " + texts(window(current[0])));
        }
        // Runs the work the click posted, so any screen it starts is queued before follow looks.
        shadowOf(Looper.getMainLooper()).idle();
        return follow(current[0], activity -> true);
    }

    /** The root of the newest window on {@code screen}: a dialog shown over it, else the screen. */
    public static View window(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so isShowing decides; without a showing dialog
        // the activity's decor view is used.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
    }

    /**
     * Clicks the view under {@code view} that shows {@code text} or has it as its id's name, or types into a field
     * ("id=text"); lists are scrolled through.
     */
    private static boolean tap(View view, String text) {
        // A hidden view and all its children are skipped, so matching text inside a gone layout is
        // never clicked.
        if (view.getVisibility() != View.VISIBLE) return false;
        int typed = text.indexOf('=');
        // typed > 0 requires a non-empty id before the first '=', and text after it may itself
        // contain '='. For example, "mapsearchdialog_destination=Aquarium" sets that field to
        // "Aquarium".
        if (typed > 0 && view instanceof EditText && text.substring(0, typed).equals(idName(view))) {
            ((EditText) view).setText(text.substring(typed + 1));
            return true;
        }
        // This is an exact, case-sensitive match on the full text or on the resource entry name; a
        // TextView may match either way.
        if ((view instanceof TextView && text.equals(((TextView) view).getText().toString())) || text.equals(idName(view))) {
            View clicked = view;
            // Walks up to the first clickable ancestor. A non-clickable view whose parent is an
            // AdapterView is instead clicked through the list's item click, with its position and
            // item id.
            while (!clicked.isClickable() && clicked.getParent() instanceof View) {
                if (clicked.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) clicked.getParent();
                    int position = list.getPositionForView(clicked);
                    return list.performItemClick(clicked, position, list.getItemIdAtPosition(position));
                }
                clicked = (View) clicked.getParent();
            }
            // a checkable view without a click listener (a radio button) answers false, yet takes the click when enabled
            return clicked.performClick() || (clicked instanceof Checkable && clicked.isEnabled());
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            RecyclerView list = (RecyclerView) view;
            // Only bound rows exist as child views, so each position is scrolled to and the looper
            // given 50 ms to lay it out before its holder is searched. A null holder is passed
            // over.
            for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
                list.scrollToPosition(position);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
                if (row != null && tap(row.itemView, text)) return true;
            }
            // A RecyclerView is always answered here and never reaches the ViewGroup loop below.
            return false;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static String idName(View view) {
        try {
            // Returns null for a view without an id, and for an id that has no resource entry.
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** Starts the app's screen that {@code current} asked for, if any (a page or app outside is left to the caller). */
    private static Activity startNext(Activity current) {
        // Peeks first, so an intent for another package, or one without a component, stays queued
        // for the caller to read.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next == null || next.getComponent() == null
                || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return current;
        }
        // Only now is the intent taken off the queue.
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The controller of a screen the launch started. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> ActivityController<A> controller(A activity) {
        for (ActivityController<? extends Activity> controller : STARTED) {
            // Matched by identity; an activity not built by start() since the last launch throws.
            if (controller.get() == activity) return (ActivityController<A>) controller;
        }
        throw new IllegalStateException(activity + " was not started by the launch");
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible, so its views
            // exist when it is returned.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            STARTED.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (and its delayed work) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is 30 seconds of real time. Each round sleeps 20 ms so real threads such as
        // server responses can run, then advances the paused looper's clock by 20 ms so delayed
        // posts run too.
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
        // For example, two visible labels "A" and "B" give "A|B|"; an EditText counts as a
        // TextView.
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
                // Falls back to the numeric id when the id has no resource entry.
                id = " #" + view.getId();
            }
        }
        // A line reads like: TextView #title 411x56 "Hotel", indented two spaces per level of
        // depth.
        out.append(indent).append(view.getClass().getSimpleName()).append(id)
                .append(" ").append(view.getWidth()).append('x').append(view.getHeight());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // Only visible children are printed, so hidden subtrees are left out of the dump.
                if (child.getVisibility() == View.VISIBLE) printTree(child, indent + "  ", out);
            }
        }
    }

    /** Draws the window into a PNG file. */
    static File writePng(View root, File file) throws Exception {
        // Bitmap.createBitmap rejects zero sizes, so a view that was never laid out still yields a
        // 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target directory on a first run so the stream can open.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
