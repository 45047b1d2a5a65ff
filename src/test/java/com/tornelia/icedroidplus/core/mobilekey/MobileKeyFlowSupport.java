/*
 * Drives the mobile-key flow activity for the tests. The constructor resets process-wide state and
 * loads settings and texts; start and its sign-in and reservation helpers bring the flow to a
 * given screen; small helpers find views, fragments and texts and click them. Because the SDK and
 * the database answer on other threads, tests wait through await, which idles the main looper
 * between checks. load and submit play the sign-in web view's part over HTTP, and redirect hands
 * each URL to the web view's client. start sets controller, every view helper reads it, and stop
 * releases it along with the server.
 */
package com.tornelia.icedroidplus.core.mobilekey;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.allatro.mobilesdk.digitalkey.AllatroSdkFixture;
import com.tornelia.icedroidplus.core.CoreTestSupport;
import com.tornelia.icedroidplus.core.LaunchSupport;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.application.IceApp;
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsFragment;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.PropertyServer;
import standin.device.AndroidKeyStoreProvider;

/**
 * The mobile-key flow as the guest opens it from the app's start (the home screen's menu or an invite link), with
 * the property settings and texts from the property-server stand-in and the key server of
 * AllatroSdkFixture (one guest, one hotel).
 */
final class MobileKeyFlowSupport {
    /** The OAuth client and redirect of the property settings (hotel.json). */
    static final String APP_CLIENT_ID = "ice-guest-app";
    static final String APP_REDIRECT_URL = "icedroidplus://oauth";

    final AllatroSdkFixture f = new AllatroSdkFixture();
    /**
     * Cast to IceApp because the persister is reached through its glue.
     */
    final IceApp app = (IceApp) RuntimeEnvironment.getApplication();
    /**
     * Null until start runs; every view, fragment and text helper reads it.
     */
    ActivityController<MobileKeyFlowActivity> controller;

    MobileKeyFlowSupport() throws Exception {
        // lifecycle's AndroidViewModelFactory keeps the first Application it is given (one per process on a
        // device); each test has its own
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        // Rx's shared threads are the process's: work an earlier test left running (pollers of servers now gone)
        // must not hold them
        io.reactivex.schedulers.Schedulers.shutdown();
        io.reactivex.schedulers.Schedulers.start();
        AndroidKeyStoreProvider.install();
        // PropertyServer is installed on the server before loadSettings is handed that server, and
        // the OAuth client is added before any sign-in asks for APP_CLIENT_ID.
        PropertyServer.install(f.server);
        f.kcs.addOAuthClient(APP_CLIENT_ID, "");
        CoreTestSupport.loadSettings(app, f.server);
        IceDescriptions.loadICEDescriptions(app, "1");
    }

    MobileKeyFlowStatePersister persister() {
        // Comes from the app's glue, so tests read and write the same state the flow uses.
        return app.getIceAllatroGlue().getMobileKeyStatePersister();
    }

    /** Opens the flow from the app's start as the guest does: the home screen's menu, or the link of an invite. */
    MobileKeyFlowActivity start(Bundle invite) throws InterruptedException {
        // Marked first so the launch does not stop at the welcome video.
        LaunchSupport.welcomeVideoSeen();
        MobileKeyFlowActivity activity;
        if (invite == null) {
            activity = (MobileKeyFlowActivity) LaunchSupport.open(f.server, "Mobile Key", screen -> screen instanceof MobileKeyFlowActivity);
        } else {
            Intent link = LaunchSupport.link("icedroidplus://mobilekey?token=" + invite.getString("token")
                    + "&invite_code=" + invite.getString("invite_code"));
            activity = (MobileKeyFlowActivity) LaunchSupport.launch(f.server, link, screen -> screen instanceof MobileKeyFlowActivity);
        }
        // Adopts the activity the launch produced, so later calls can reach it and stop can
        // destroy it.
        controller = LaunchSupport.controller(activity);
        idle();
        return activity;
    }

    /** Starts the flow at its sign-in page and signs the guest in there; ends on the reservation list. */
    MobileKeyFlowActivity startSignedIn() throws Exception {
        // Saving the LOGIN state before the start makes the flow open at its sign-in page.
        persister().saveState(MobileKeyFlowStatePersister.MobileKeyFlowState.LOGIN);
        MobileKeyFlowActivity activity = start(null);
        // The page is never loaded; its URL goes straight to the web view's client.
        redirect(f.signInPage(APP_CLIENT_ID, APP_REDIRECT_URL));
        await("the reservation list", () -> top() instanceof com.tornelia.icedroidplus.core.mobilekey.creation.ReservationSelectFragment);
        return activity;
    }

    /** Signs in and opens the guest's only reservation from the list; waits for its details. */
    MobileKeyFlowActivity openOnlyReservation() throws Exception {
        MobileKeyFlowActivity activity = startSignedIn();
        // Does the same as IdAndKeySupport.openDetails, but finds the row as a CardView and also
        // waits for the action button to be shown.
        RecyclerView list = view(R.id.reservationList);
        await("the reservation in the list", () -> row(list) != null);
        row(list).performClick();
        await("its details", () -> top() instanceof ReservationDetailsFragment && view(R.id.actionBtn).isShown());
        return activity;
    }

    /**
     * The first child that is a CardView counts as the reservation row; the result is null until
     * the adapter has laid one out.
     */
    private static View row(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof CardView) return list.getChildAt(i);
        }
        return null;
    }

    /** The sign-in web view goes to this URL (what the page it shows links or redirects to). */
    void redirect(String url) {
        WebView webView = view(R.id.webView);
        // Calls the client's shouldOverrideUrlLoading directly, as the web view would on
        // navigation, so the app's client sees the URL; the return value is ignored.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
    }

    /** Loads a page of the account server as the web view would, handing each redirect to the app first; its HTML. */
    String load(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed automatically, so each Location header is seen here;
        // getHeaderField is what sends the request.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        // Each redirect target goes to the app's client first and is then loaded in turn; the
        // recursion stops at the first response without a Location header, and that response's
        // body is returned.
        if (location != null) {
            redirect(location);
            return load(location);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Submits the page's form as the web view would, its hidden fields with the typed ones; returns where the server
     * sends the web view on to, else the page it answers with.
     */
    static String submit(String page, String typed) throws Exception {
        // Only the first form's action counts, and the pattern expects attribute values in single
        // quotes.
        Matcher action = Pattern.compile("action='([^']*)'").matcher(page);
        if (!action.find()) throw new AssertionError("No form on " + page);
        // typed comes first as name=value pairs that are already encoded and joined by &, and each
        // hidden field is appended after it.
        StringBuilder form = new StringBuilder(typed);
        Matcher hidden = Pattern.compile("name='(\\w+)' type='hidden' value='([^']*)'").matcher(page);
        while (hidden.find()) {
            // &amp; is undone last so an escaped entity stays literal: a&amp;lt;b becomes a&lt;b
            // rather than a<b, which then encodes as a%26lt%3Bb.
            String value = hidden.group(2).replace("&#39;", "'").replace("&lt;", "<").replace("&amp;", "&");
            form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(action.group(1)).openConnection();
        connection.setInstanceFollowRedirects(false);
        // Asking for output makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        // A redirect answer is returned as its target without following it, so the caller decides
        // where it goes next.
        if (connection.getHeaderField("Location") != null) return connection.getHeaderField("Location");
        // Statuses of 400 and above are read from the error stream, so a refused form returns its
        // page instead of throwing an IOException.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    Fragment top() {
        // Returns the fragment in the flow's one container, or null before one is placed there.
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.mobileKeyFragment);
    }

    @SuppressWarnings("unchecked")
    <V extends View> V view(int id) {
        // The cast is unchecked, so a wrong V shows up as a ClassCastException where the caller
        // assigns the result; the result is null when the id is absent.
        return (V) controller.get().findViewById(id);
    }

    CharSequence text(int id) {
        return ((android.widget.TextView) view(id)).getText();
    }

    void type(int id, String text) {
        ((android.widget.EditText) view(id)).setText(text);
        // Idles after setText so work that the text change posted runs before the next step.
        idle();
    }

    <F extends Fragment> F fragment(Class<F> type) {
        return find(type, controller.get().getSupportFragmentManager().getFragments());
    }

    /**
     * Searches depth-first, checking each fragment before its children, and visits children only
     * for added fragments, since getChildFragmentManager throws on a fragment that is not
     * attached. The first match wins, and the result is null when nothing matches.
     */
    private static <F extends Fragment> F find(Class<F> type, java.util.List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            F child = fragment.isAdded() ? find(type, fragment.getChildFragmentManager().getFragments()) : null;
            if (child != null) return child;
        }
        return null;
    }

    void click(int id) {
        View v = view(id);
        // Fails here where performClick alone would fire on a hidden or disabled view and let the
        // test go on on the wrong screen.
        if (!v.isEnabled() || !v.isShown()) throw new AssertionError(v.getResources().getResourceEntryName(id) + " can't be clicked");
        v.performClick();
        idle();
    }

    /** Whether some text view of the screen shows this text. */
    boolean shows(String text) {
        // Compares whole texts, so a partial match fails; only this activity's window is searched.
        return texts(controller.get().getWindow().getDecorView()).contains(text);
    }

    /** The texts of the text views under this view. */
    static java.util.List<String> texts(View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        // isShown also requires every ancestor to be visible; Button is a TextView, so button
        // labels count as well.
        if (view instanceof android.widget.TextView && view.isShown()) texts.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static void idle() {
        // Runs only the tasks already due on the main looper without moving its clock; delayed
        // tasks need IdAndKeySupport.pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the SDK and the database work on other threads). */
    static void await(String what, BooleanSupplier done) {
        // Uses a wall-clock deadline of 60 seconds, polled every 20 ms. The condition is checked
        // after each idle, so callbacks posted by other threads run first, and it is checked
        // before the deadline, so a condition met on the last round still passes.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turns an interruption into an unchecked failure that ends the wait.
                throw new IllegalStateException(e);
            }
        }
    }

    void stop() {
        // controller is null if start never ran.
        if (controller != null) controller.pause().stop().destroy();
        f.server.stop();
    }
}
