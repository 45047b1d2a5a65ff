package com.tornelia.icedroidplus.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.tornelia.icedroidplus.core.activities.BaseIceActivity;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionCreatedListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import standin.StandInServer;

/**
 * A minimal screen to host a guest-service fragment or dialog with what a test hands it: content the app's
 * screens give it only elsewhere than the stand-in hotel (a route to map, a page's picture to print, a folio
 * at a guest's own device, a link of each kind, a menu's gate); plus the session start the launcher makes
 * (settings from the stand-in, the guest's session). The jobs' own tests open their screens from the start
 * (LaunchSupport).
 */
public class GuestServicesHost extends BaseIceActivity {

    static final int CONTAINER = 0x7f0a7777;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        setContentView(container);
    }

    @Override
    protected void getViews() {
    }

    @Override
    protected void setListeners() {
    }

    @Override
    protected void setIceDescriptions() {
    }

    /** Settings from the stand-in's settings document, then the guest's session (guest, texts). */
    static void startSession(Application app, StandInServer server) throws InterruptedException {
        CoreTestSupport.loadSettings(app, server);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Boolean[] created = new Boolean[1];
        OnSessionCreatedListener listener = success -> created[0] = success;
        Session.addOnSessionCreatedListener(listener);
        Session.init(app, true, executor, null);
        waitFor(() -> created[0] != null);
        Session.removeOnSessionCreatedListener(listener);
        executor.shutdown();
        if (!created[0]) {
            throw new AssertionError("no session");
        }
    }

    /** Leaves no started session and no hotel time zone to the tests that follow (they are static). */
    static void endSession() {
        Session.setSessionFactory(Session::new);
        HotelInformation.getInstance().timeZone = null;
        HotelInformation.getInstance().timeZoneOffset = null;
    }

    static GuestServicesHost start() {
        GuestServicesHost host = Robolectric.buildActivity(GuestServicesHost.class).setup().get();
        idle();
        return host;
    }

    GuestServicesHost show(DialogFragment dialog, Bundle arguments, String tag) {
        dialog.setArguments(arguments);
        dialog.show(getSupportFragmentManager(), tag);
        idle();
        return this;
    }

    GuestServicesHost add(Fragment fragment, Bundle arguments) {
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().add(CONTAINER, fragment, fragment.getClass().getSimpleName()).commitNow();
        idle();
        return this;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background calls to the stand-in finish meanwhile). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
