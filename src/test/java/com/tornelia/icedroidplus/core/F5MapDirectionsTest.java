package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.GuestServicesHost.idle;
import static com.tornelia.icedroidplus.core.GuestServicesHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.tornelia.icedroidplus.core.fragments.MapDirectionsFragment;
import com.tornelia.icedroidplus.core.fragments.MapSearchDialogFragment;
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
 * F5 map and directions: the directions screen asks the directions service for a route by travel mode and
 * lists its steps; from the home screen's menu with a searched route, else hosted in a test screen with the
 * route handed in (the map screen gives none). The map itself needs
 * Play services' renderer, which is not here: the request and the listed result are checked.
 */
@RunWith(RobolectricTestRunner.class)
public class F5MapDirectionsTest {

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
        GuestServicesHost.startSession(app, server);
    }

    private MapDirectionsFragment open(String destinationName, String destinationAddress) {
        Bundle args = new Bundle();
        args.putString("originName", "Harbour View Hotel");
        args.putString("originAddress", "1 Harbour Way, Boston, MA 02110");
        args.putString("originCoordinates", "42.3601,-71.0512");
        args.putString("destinationName", destinationName);
        args.putString("destinationAddress", destinationAddress);
        args.putString("titleText", "Map & Directions");
        args.putString("mapsKey", "maps-key");
        MapDirectionsFragment fragment = new MapDirectionsFragment();
        GuestServicesHost.start().add(fragment, args);
        return fragment;
    }

    private List<StandInServer.Call> directionCalls() {
        return server.callsTo("/directions/json");
    }

    @Test
    public void f5WalkingDirectionsAreRequestedAndListed() throws Exception {
        MapDirectionsFragment fragment = open("Aquarium", "1 Central Wharf, Boston, MA 02110");
        View root = fragment.requireView();
        int calls = directionCalls().size();
        root.findViewById(R.id.mapsactivity_walk).performClick();
        ListView steps = root.findViewById(R.id.mapsdirectionsfragment_directions);
        waitFor(() -> steps.getAdapter() != null);

        StandInServer.Call call = directionCalls().get(calls);
        assertEquals("walking", call.query.get("mode"));
        assertEquals("maps-key", call.query.get("key"));
        assertEquals("42.3601,-71.0512", call.query.get("origin"));
        assertEquals("1 Central Wharf Boston MA 02110", call.query.get("destination"));
        assertEquals("metric", call.query.get("units"));

        assertEquals(2, steps.getAdapter().getCount());
        assertEquals("Aquarium", ((TextView) root.findViewById(R.id.mapsdirectionsfragment_directionsendlocation)).getText().toString());
        assertEquals("0.2 km - 2 mins", ((TextView) root.findViewById(R.id.mapsdirectionsfragment_directionsoverview)).getText().toString());
        root.findViewById(R.id.mapsdirectionsfragment_directionstoggle).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.mapsdirectionsfragment_directionswrapper).getVisibility());

        // the route can be shared by e-mail
        root.findViewById(R.id.mapsdirectionsfragment_share).performClick();
        idle();
        ShareDialogFragment share = (ShareDialogFragment) fragment.getParentFragmentManager().findFragmentByTag("ShareDialogFragment");
        assertTrue(share.requireArguments().getString("content").startsWith("<b>Aquarium</b><br>1 Central Wharf, Boston, MA 02110"));
    }

    @Test
    public void f5TheRouteBetweenTheSearchedPlacesFromTheMenu() throws Exception {
        // the home screen's menu opens the screen without a route; the guest searches one
        MapSearchDialogFragment search = LaunchSupport.openTo(server, "Map & Directions > mapsdirectionsfragment_search", MapSearchDialogFragment.class);
        FragmentActivity map = search.requireActivity();
        search.origin.setText("1 Harbour Way, Boston, MA 02110");
        search.destination.setText("Boston Common");
        int calls = directionCalls().size();
        search.requireView().findViewById(R.id.mapsearchdialog_search).performClick();
        ListView steps = map.findViewById(R.id.mapsdirectionsfragment_directions);
        waitFor(() -> steps.getAdapter() != null);
        assertEquals("1 Harbour Way Boston MA 02110", directionCalls().get(calls).query.get("origin"));
        assertEquals("139 Tremont St, Boston, MA 02111", ((TextView) map.findViewById(R.id.mapsdirectionsfragment_directionsendaddress)).getText().toString());
    }

    @Test
    public void f5NoRouteShowsTheError() throws Exception {
        MapDirectionsFragment fragment = open("Atlantis", "Nowhere");
        fragment.requireView().findViewById(R.id.mapsactivity_bus).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("No directions were found.", ((TextView) alert.findViewById(R.id.alertdialog_message)).getText().toString());
        assertEquals("transit", directionCalls().get(directionCalls().size() - 1).query.get("mode"));
    }
}
