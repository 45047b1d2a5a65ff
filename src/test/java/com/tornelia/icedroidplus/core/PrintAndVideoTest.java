/*
 * Tests the tablet browser's print dialog and the video dialog against a local server carrying
 * property and guest-services handlers. The server is started once per class, while each test gets
 * a fresh session from CoreTestSupport.startSession. The print dialog's location fix is handed to
 * it by reflection, and its printer list then comes from the server's DirSearch call. Sent print
 * jobs and reported video plays are read back from the shared services object. These lists build
 * up across tests, so tests read the last entry or compare counts taken beforehand.
 */
package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.CoreTestSupport.idle;
import static com.tornelia.icedroidplus.core.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.google.gson.JsonObject;
import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
import com.tornelia.icedroidplus.core.fragments.PrintDialogFragment;
import com.tornelia.icedroidplus.core.fragments.VideoDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import android.app.Dialog;
import android.widget.VideoView;
import org.robolectric.shadows.ShadowDialog;
import com.tornelia.icedroidplus.core.global.location.IceLocationManager;
import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.GuestServicesServer;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * Printing a page through PrinterOn (the tablet browser's print, from the Internet menu) and the welcome video,
 * against the PrinterOn and property-server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintAndVideoTest {

    private static StandInServer server;
    /**
     * Held so tests can read back the print jobs and video plays that the app sent to the server.
     */
    private static GuestServicesServer services;
    /**
     * Qualifiers for a 1280x800 landscape screen with smallest width 800dp. Print tests use them
     * so the Internet menu opens the tablet browser, which has the print button.
     */
    private static final String TABLET = "sw800dp-w1280dp-h800dp-land";
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        PropertyServer.install(server);
        services = GuestServicesServer.install(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void session() throws Exception {
        // Each test starts from a new session opened against this class's server.
        CoreTestSupport.startSession(app, server);
    }

    /**
     * Records a 200 by 300 picture filled blue, so the dialog has a non-empty page to send; that
     * is why the job's document is later expected to be non-empty.
     */
    private static Picture page() {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(200, 300);
        canvas.drawColor(Color.BLUE);
        picture.endRecording();
        return picture;
    }

    /**
     * Play services' fused location is not available here: the fix the dialog asked IceLocationManager for is
     * handed to the dialog's own listener.
     */
    private static void deliverLocation(PrintDialogFragment dialog, double lat, double lng) throws Exception {
        // The private field is looked up by the name locationListener, so renaming it in
        // PrintDialogFragment makes this throw NoSuchFieldException.
        Field field = PrintDialogFragment.class.getDeclaredField("locationListener");
        field.setAccessible(true);
        // The provider name only labels the Location; what the dialog uses is the latitude and
        // longitude set next.
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        ((IceLocationManager.OnLocationRetrievedListener) field.get(dialog)).locationRetrieved(location);
    }

    /** The print dialog on the tablet browser (the Internet menu), with location on and allowed: its print button's, else one for {@code page}. */
    private PrintDialogFragment openPrintDialog(Picture page) throws InterruptedException {
        // Permission and enabled location must be in place before the dialog opens.
        // withoutLocationPermissionNoSearchIsMade skips them and gets the "Turn on location"
        // message instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // A null page takes the real button path, which only suits tests that never check the
        // printed document.
        if (page == null) {
            return LaunchSupport.openTo(server, "Internet > browseractivity_print", PrintDialogFragment.class);
        }
        // the button hands the dialog WebView.capturePicture(), which Robolectric's WebView leaves null (nothing to
        // print): the dialog is shown with a drawn page on the browser from the start, as the button shows it
        FragmentActivity browser = (FragmentActivity) LaunchSupport.open(server, "Internet", screen -> screen instanceof BrowserIceActivity);
        // The constructor taking the picture is the one the print button uses; the tag matches the
        // one it shows the dialog under.
        PrintDialogFragment dialog = new PrintDialogFragment(page);
        dialog.show(browser.getSupportFragmentManager(), "PrintDialogFragment");
        // Idling lets the fragment create its view before callers use requireView.
        idle();
        return dialog;
    }

    @Test
    @Config(qualifiers = TABLET)
    public void pageIsPrintedOnAPrinterNearTheGuest() throws Exception {
        PrintDialogFragment dialog = openPrintDialog(page());
        View root = dialog.requireView();
        // These coordinates reach the dialog as if from the location service, and the DirSearch
        // query below is built from them.
        deliverLocation(dialog, 42.3600, -71.0510);
        ListView printers = root.findViewById(R.id.printdialog_printerlist);
        waitFor(() -> printers.getAdapter() != null);
        // the airport printer is beyond the 2 km search radius
        assertEquals(2, printers.getAdapter().getCount());
        // The query begins with 42.36,-71.051 because the doubles 42.3600 and -71.0510 print
        // without trailing zeros.
        assertTrue(server.callsTo("/printeron/DirSearch").get(0).query.get("geoLocation").startsWith("42.36,-71.051"));

        // Picks the row at position 1, which the recorded job below names as printer hv-business.
        printers.performItemClick(printers.getAdapter().getView(1, null, printers), 1, 1);
        ((EditText) root.findViewById(R.id.printdialog_emailaddress)).setText("ada@example.org");
        root.findViewById(R.id.printdialog_print).performClick();

        TextView message = root.findViewById(R.id.printdialog_message);
        // The upload runs in the background, so the test polls until the dialog writes its result
        // message.
        waitFor(() -> message.getText().length() > 0);
        assertEquals("Your document was sent to the printer.", message.getText().toString());
        // The last job is taken because jobs from other tests on the shared services object stay
        // in the list.
        GuestServicesServer.PrintJob job = services.printJobs.get(services.printJobs.size() - 1);
        assertEquals("hv-business", job.printer);
        assertEquals("ada@example.org", job.userEmail);
        // The recorded page is sent as a PNG image.
        assertEquals("image/png", job.mimeType);
        assertTrue(job.document.length > 0);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void noPrinterNearbyEndsWithTheMessage() throws Exception {
        PrintDialogFragment dialog = openPrintDialog(null);
        // Coordinates with none of the server's printers within the search radius.
        deliverLocation(dialog, 40.7580, -73.9855);
        TextView message = dialog.requireView().findViewById(R.id.printdialog_message);
        waitFor(() -> message.getText().length() > 0);
        assertEquals("No printers were found near you.", message.getText().toString());
        // With no printers the list is hidden, leaving only the message.
        assertEquals(View.GONE, dialog.requireView().findViewById(R.id.printdialog_printerlist).getVisibility());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void withoutLocationPermissionNoSearchIsMade() throws Exception {
        // DirSearch calls from earlier tests stay recorded, so the count taken here is what proves
        // no new search is made.
        int searches = server.callsTo("/printeron/DirSearch").size();
        // No location permission is granted in this test, unlike openPrintDialog.
        PrintDialogFragment dialog = LaunchSupport.openTo(server, "Internet > browseractivity_print", PrintDialogFragment.class);
        TextView message = dialog.requireView().findViewById(R.id.printdialog_message);
        waitFor(() -> message.getText().length() > 0);
        assertEquals("Turn on location to find printers near you.", message.getText().toString());
        assertEquals(searches, server.callsTo("/printeron/DirSearch").size());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void anInvalidEmailIsNotSent() throws Exception {
        PrintDialogFragment dialog = openPrintDialog(null);
        View root = dialog.requireView();
        deliverLocation(dialog, 42.3600, -71.0510);
        ListView printers = root.findViewById(R.id.printdialog_printerlist);
        waitFor(() -> printers.getAdapter() != null);
        printers.performItemClick(printers.getAdapter().getView(0, null, printers), 0, 0);
        ((EditText) root.findViewById(R.id.printdialog_emailaddress)).setText("ada at example");
        // Taken before the click so an unchanged count afterwards shows that nothing reached the
        // upload endpoint.
        int uploads = server.callsTo("/printeron/DocApi").size();
        root.findViewById(R.id.printdialog_print).performClick();
        // A plain idle is used because the expected result is that nothing is sent, so there is no
        // change to wait for.
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.printdialog_emailerror).getVisibility());
        assertEquals(uploads, server.callsTo("/printeron/DocApi").size());
    }

    /** The guest's welcome video as the home screen plays it on the first start, else the video menu's. */
    private VideoDialogFragment openVideo(boolean welcome) throws InterruptedException {
        // Without the welcome flag the dialog comes from the Welcome Video menu entry.
        if (!welcome) {
            return LaunchSupport.openTo(server, "Welcome Video", VideoDialogFragment.class);
        }
        // The launch only completes once the home screen has shown a VideoDialogFragment by
        // itself, without any menu being opened.
        FragmentActivity home = (FragmentActivity) LaunchSupport.launch(server,
                screen -> StoreTestSupport.find(((FragmentActivity) screen).getSupportFragmentManager(), VideoDialogFragment.class) != null);
        return StoreTestSupport.find(home.getSupportFragmentManager(), VideoDialogFragment.class);
    }

    @Test
    public void watchedWelcomeVideoIsRememberedAndReported() throws Exception {
        VideoDialogFragment dialog = openVideo(true);
        VideoView video = dialog.requireView().findViewById(R.id.videodialog_video);
        // The video URI is built from the server's base URL plus /videos/welcome.mp4.
        assertEquals(server.baseUrl() + "/videos/welcome.mp4", shadowOf(video).getVideoURIString());
        // Robolectric's VideoView never prepares by itself, so the prepared callback is fired by
        // hand to let the dialog start playback.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        idle();
        assertTrue(video.isPlaying());
        // The video id and the guest's user id are stored in IceCache under welcomeVideoID and
        // welcomeVideoUser.
        assertEquals("v-1", IceCache.get(app, "welcomeVideoID", null));
        assertEquals("5001", IceCache.get(app, "welcomeVideoUser", null));
        // The play report is sent in the background, so the test waits until at least one has
        // arrived.
        waitFor(() -> !services.videoPlays.isEmpty());
        // The last report is the one from this test, since earlier reports may remain in the list.
        JsonObject play = services.videoPlays.get(services.videoPlays.size() - 1);
        assertEquals("v-1", play.get("videoId").getAsString());
        assertEquals("5001", play.get("userId").getAsString());
        assertEquals("1", play.get("languageId").getAsString());
    }

    @Test
    public void videoThatCannotPlayIsClosedFromTheAlert() throws Exception {
        // Taken first so the final check can show that this playback added no report.
        int plays = services.videoPlays.size();
        VideoDialogFragment dialog = openVideo(false);
        VideoView video = dialog.requireView().findViewById(R.id.videodialog_video);
        // Fires the video's error callback as a failed playback would.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        idle();
        // The alert is the latest dialog shown, found through Robolectric's dialog tracking.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("This video can't be played.", ((TextView) alert.findViewById(R.id.alertdialog_message)).getText().toString());
        // The gray button dismisses the alert and the video dialog with it.
        alert.findViewById(R.id.alertdialog_graybutton).performClick();
        idle();
        assertFalse(dialog.isAdded());
        // not the welcome video: nothing is reported
        assertEquals(plays, services.videoPlays.size());
    }
}
