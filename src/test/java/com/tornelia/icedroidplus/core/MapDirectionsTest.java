package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.CoreTestSupport.idle;
import static com.tornelia.icedroidplus.core.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.tornelia.icedroidplus.core.fragments.MapDirectionsFragment;
import com.tornelia.icedroidplus.core.fragments.ShareDialogFragment;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import standin.GuestServicesServer;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * Map and directions: the home screen's menu opens the directions screen, where the guest searches a route; the
 * directions service is asked for it by travel mode and its steps are listed. The map itself needs Play services'
 * renderer, which is not here: the request and the listed result are checked.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDirectionsTest {

    /**
     * Static: started once for the class and shared by both tests.
     */
    private static StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        PropertyServer.install(server);
        GuestServicesServer.install(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void session() throws Exception {
        CoreTestSupport.startSession(app, server);
    }

    /** The directions screen from the home screen's menu, once the guest has searched a route from the hotel there. */
    private static MapDirectionsFragment search(String destination) throws InterruptedException {
        // The steps in order: open the menu, tap the search button by id, type origin and
        // destination into the dialog's fields as id=text, then tap search.
        return LaunchSupport.openTo(server, "Map & Directions > mapsdirectionsfragment_search > mapsearchdialog_origin=1 Harbour Way, Boston, MA 02110"
                + " > mapsearchdialog_destination=" + destination + " > mapsearchdialog_search", MapDirectionsFragment.class);
    }

    private List<StandInServer.Call> directionCalls() {
        return server.callsTo("/directions/json");
    }

    @Test
    public void searchedRouteIsRequestedByTravelModeAndListed() throws Exception {
        // Calls from earlier tests stay recorded, so this test's requests start at index calls.
        int calls = directionCalls().size();
        MapDirectionsFragment fragment = search("Aquarium");
        View root = fragment.requireView();
        TextView overview = root.findViewById(R.id.mapsdirectionsfragment_directionsoverview);
        // The overview fills in once the first route answer arrives, and that first request is the
        // driving one.
        waitFor(() -> overview.getText().length() > 0);
        assertEquals("driving", directionCalls().get(calls).query.get("mode"));
        // Switching to walking sends a second request, at index calls + 1.
        root.findViewById(R.id.mapsactivity_walk).performClick();
        // Waits for the walking answer itself, since the driving overview is already shown.
        waitFor(() -> "0.2 km - 2 mins".contentEquals(overview.getText()));

        StandInServer.Call call = directionCalls().get(calls + 1);
        assertEquals("walking", call.query.get("mode"));
        assertEquals("maps-key", call.query.get("key"));
        assertEquals("1 Harbour Way, Boston, MA 02110", call.query.get("origin"));
        assertEquals("Aquarium", call.query.get("destination"));
        assertEquals("metric", call.query.get("units"));

        // Checked after the walking answer: two steps are listed, along with the destination's
        // name and address.
        ListView steps = root.findViewById(R.id.mapsdirectionsfragment_directions);
        assertEquals(2, steps.getAdapter().getCount());
        assertEquals("Aquarium", ((TextView) root.findViewById(R.id.mapsdirectionsfragment_directionsendlocation)).getText().toString());
        assertEquals("1 Central Wharf, Boston, MA 02110", ((TextView) root.findViewById(R.id.mapsdirectionsfragment_directionsendaddress)).getText().toString());
        // The toggle shows the wrapper that holds the step list.
        root.findViewById(R.id.mapsdirectionsfragment_directionstoggle).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.mapsdirectionsfragment_directionswrapper).getVisibility());

        // the route can be shared by e-mail
        root.findViewById(R.id.mapsdirectionsfragment_share).performClick();
        // Lets the share dialog's fragment transaction commit before the dialog is looked up by
        // tag.
        idle();
        ShareDialogFragment share = (ShareDialogFragment) fragment.getParentFragmentManager().findFragmentByTag("ShareDialogFragment");
        // The shared content starts with the destination name in bold, followed by its address.
        assertTrue(share.requireArguments().getString("content").startsWith("<b>Aquarium</b><br>1 Central Wharf, Boston, MA 02110"));
    }

    @Test
    public void noRouteShowsTheError() throws Exception {
        // An unknown destination gets no route, and the screen answers with its alert dialog.
        search("Atlantis");
        // Both parts are checked, so only a dialog holding the app's alert message view ends the
        // wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_message) != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("No directions were found.", ((TextView) alert.findViewById(R.id.alertdialog_message)).getText().toString());
        // The last recorded call is the one this search made.
        assertEquals("Atlantis", directionCalls().get(directionCalls().size() - 1).query.get("destination"));
    }
}
