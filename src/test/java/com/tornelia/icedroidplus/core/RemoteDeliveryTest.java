/*
 * Drives the pool bar's checkout in a StoreIceActivity built by Robolectric, against one
 * StandInServer that all tests share and that serves the property, guest-services and store
 * services. The checks cover what reaches the store's order list and the receipt database. Every
 * test fixes the Joda clock, and checkout resets it, so the four-hour memory of a delivery
 * location can be stepped through by opening each checkout at a later time. The helper checkout
 * opens the store, adds a lemonade, opens the order form, waits out the upsell dialog and picks a
 * delivery option. The helper submit fills the guest fields and waits for the confirmation. Orders
 * collect in store.orders, which is cleared before each test, so index 0 is always the test's own
 * first order.
 */
package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.StoreTestSupport.NOON;
import static com.tornelia.icedroidplus.core.StoreTestSupport.addToCart;
import static com.tornelia.icedroidplus.core.StoreTestSupport.click;
import static com.tornelia.icedroidplus.core.StoreTestSupport.find;
import static com.tornelia.icedroidplus.core.StoreTestSupport.idleUntil;
import static com.tornelia.icedroidplus.core.StoreTestSupport.pickInPopup;
import static com.tornelia.icedroidplus.core.StoreTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import com.acker.simplezxing.activity.CaptureActivity;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.fragments.StoreOrderDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreRemoteDeliveryLocationDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreRemoteDeliveryLocationRememberedDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreUpsellDialogFragment;
import com.tornelia.icedroidplus.core.utility.db.DatabaseClient;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import standin.GuestServicesServer;
import standin.PropertyServer;
import standin.StandInServer;
import standin.StoreServer;

/**
 * The guest's location for a poolside delivery (typed, or from the lounger's QR code), the location
 * remembered for four hours, a pick-up order kept as a receipt on the device: the pool bar, whose details
 * link to its remote-delivery pages.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDeliveryTest {

    /**
     * Started once for the whole class and stopped in stopServer, so every test talks to the same
     * server and its recorded calls.
     */
    private static StandInServer server;
    /**
     * Handle returned by StoreServer.install, kept so tests can read the orders the app posted.
     */
    private static StoreServer store;
    private Application app;
    /**
     * Replaced on every checkout call, because each checkout opens a new store activity; later
     * lookups always go through the latest one.
     */
    private StoreIceActivity activity;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        PropertyServer.install(server);
        GuestServicesServer.install(server); // the home screen's dining sub-menu
        store = StoreServer.install(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // codeInView is static on CaptureActivity and is set by the scan test, so it is cleared
        // here rather than left for other test classes running in the same JVM.
        CaptureActivity.codeInView = null;
    }

    @Before
    public void session() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Fixes Joda time at NOON so that order, receipt and delivery times come out the same on
        // every run.
        DateTimeUtils.setCurrentMillisFixed(NOON.getMillis());
        // Orders from earlier tests are dropped, which lets each test read its own orders from
        // index 0.
        store.orders.clear();
    }

    @After
    public void clock() throws Exception {
        // Hands Joda back to the system clock so a fixed time does not leak into unrelated tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** The pool bar with a lemonade in the cart, at {@code now}; its checkout with the delivery option picked. */
    private View checkout(DateTime now, String deliveryOption) throws InterruptedException {
        // The clock is set before the activity opens, so the whole checkout, including any
        // remembered-location check, runs at this time.
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        activity = StoreTestSupport.open(server, "In-Room Dining > Pool Bar");
        addToCart(activity, "Pool Bar", "Drinks", "Lemonade");
        click(activity.findViewById(android.R.id.content), R.id.storeactivity_order);
        View form = shown(activity, StoreOrderDialogFragment.class).requireView();
        // The order form can be covered by an upsell dialog; waiting until none is registered
        // keeps the following clicks on the form itself.
        idleUntil(() -> find(activity.getSupportFragmentManager(), StoreUpsellDialogFragment.class) == null);
        click(form, R.id.storeorderdialog_deliveryoption);
        pickInPopup(deliveryOption);
        return form;
    }

    private void submit(View form) {
        click(form, R.id.storeorderdialog_plusquantity);
        ((TextView) form.findViewById(R.id.storeorderdialog_name)).setText("Lovelace");
        ((TextView) form.findViewById(R.id.storeorderdialog_room)).setText("101");
        ((TextView) form.findViewById(R.id.storeorderdialog_accesscode)).setText("4711");
        // Submitting finishes asynchronously; the confirmation view turning visible is the signal
        // that the order was posted and can be read from store.orders.
        click(form, R.id.storeorderdialog_submit);
        idleUntil(() -> form.findViewById(R.id.storeorderdialog_confirmation).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPoolsideOrderGoesToTheLocationTheGuestTypes() throws Exception {
        View form = checkout(NOON, "At the pool");
        // Choosing "At the pool" brings up the location dialog above the order form.
        View capture = shown(activity, StoreRemoteDeliveryLocationDialogFragment.class).requireView();
        assertEquals("Where are you?", ((TextView) capture.findViewById(R.id.store_remote_delivery_location_dialog_title)).getText().toString());
        ((TextView) capture.findViewById(R.id.store_remote_delivery_location_dialog_manual_edittext)).setText("L12");
        click(capture, R.id.store_remote_delivery_location_dialog_submit);
        // The typed location is copied back into the order form's own location field.
        assertEquals("L12", ((TextView) form.findViewById(R.id.store_delivery_location_field_location)).getText().toString());

        submit(form);
        StoreServer.Order order = store.orders.get(0);
        assertEquals("L12", order.value("Location"));
        // The whole instruction is passed as the failure message, so a mismatch shows what was
        // actually sent.
        assertTrue(order.value("instruction"), order.value("instruction").endsWith("Order type: At the pool"));
    }

    @Test
    public void theLocationCanBeScannedFromTheLoungersCode() throws Exception {
        // CAMERA is granted before checkout begins, since the QR path is driven through the camera
        // scanner activity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        View form = checkout(NOON, "At the pool");
        View capture = shown(activity, StoreRemoteDeliveryLocationDialogFragment.class).requireView();
        click(capture, R.id.store_remote_delivery_location_dialog_qr_layout);

        // Robolectric only records the activity start; the test takes the recorded intent and
        // returns the scanner's result by hand.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Set before the scanner is created, so its create step finishes at once with this code
        // and RESULT_OK.
        CaptureActivity.codeInView = "L7";
        ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class, scan.intent).create();
        Intent result = shadowOf(scanner.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
        // Delivers the scanner's result to the store activity under the intent it started, as the
        // system would on return.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result);
        // The result is applied asynchronously; waiting on the cart's deliverLocation keeps the
        // field from being read before the scan has taken effect.
        idleUntil(() -> "L7".equals(activity.mStoreIceViewModel.mStoreIceModel.CART.deliverLocation));
        assertEquals("L7", ((TextView) form.findViewById(R.id.store_delivery_location_field_location)).getText().toString());
    }

    @Test
    public void theLocationIsOfferedAgainForFourHours() throws Exception {
        View form = checkout(NOON, "At the pool");
        View capture = shown(activity, StoreRemoteDeliveryLocationDialogFragment.class).requireView();
        ((TextView) capture.findViewById(R.id.store_remote_delivery_location_dialog_manual_edittext)).setText("L12");
        click(capture, R.id.store_remote_delivery_location_dialog_submit);
        submit(form);

        // an hour later the guest is asked whether the order goes to the same place
        form = checkout(NOON.plusHours(1), "At the pool");
        View remembered = shown(activity, StoreRemoteDeliveryLocationRememberedDialogFragment.class).requireView();
        assertEquals("L12", ((TextView) remembered.findViewById(R.id.store_remote_delivery_location_remembered_dialog_location)).getText().toString());
        // Keeping the remembered location puts L12 on the second order without any typing.
        click(remembered, R.id.store_remote_delivery_location_remembered_dialog_keep_location);
        submit(form);
        // Index 1 is the second order, because orders collect across the whole test.
        assertEquals("L12", store.orders.get(1).value("Location"));

        // five hours after the first order the location is asked for anew
        checkout(NOON.plusHours(5), "At the pool");
        shown(activity, StoreRemoteDeliveryLocationDialogFragment.class);
        assertTrue(find(activity.getSupportFragmentManager(), StoreRemoteDeliveryLocationRememberedDialogFragment.class) == null);
    }

    @Test
    public void aPickUpOrderPaidAtPickUpIsKeptAsAReceipt() throws Exception {
        View form = checkout(NOON, "I will pick it up");
        click(form, R.id.storeorderdialog_payment_optionbg);
        pickInPopup("Pay at pick-up");
        click(form, R.id.storeorderdialog_plusquantity);
        ((TextView) form.findViewById(R.id.storeorderdialog_username)).setText("Ada Lovelace");
        ((TextView) form.findViewById(R.id.storeorderfield_text)).setText("+1 555 0101");
        // The verification calls are counted before submit; the same count afterwards shows that a
        // pick-up order paid at pick-up triggers no verifyGuestAuthentication call.
        int checks = server.callsTo(".*verifyGuestAuthentication").size();
        click(form, R.id.storeorderdialog_submit);
        idleUntil(() -> form.findViewById(R.id.storeorderdialog_confirmation).getVisibility() == View.VISIBLE);

        assertEquals(checks, server.callsTo(".*verifyGuestAuthentication").size());
        StoreServer.Order order = store.orders.get(0);
        assertEquals("Ada Lovelace", order.value("GuestName"));
        assertTrue(order.value("instruction"), order.value("instruction").contains("Order type: I will pick it up\nPay at pick-up"));
        // Reads the receipt table with raw SQL through the database's open helper;
        // try-with-resources closes the cursor even when an assertion fails.
        try (Cursor receipts = DatabaseClient.getInstance(app).getReceiptDatabase().getOpenHelper().getReadableDatabase()
                .query("SELECT storeName, receipt, requestDate FROM requested_info_items")) {
            assertEquals(1, receipts.getCount());
            receipts.moveToFirst();
            assertEquals("Pool Bar", receipts.getString(0));
            // The room number is never typed in this form, yet it follows the name in the stored
            // receipt.
            assertTrue(receipts.getString(1), receipts.getString(1).startsWith("Ada Lovelace\nRoom: 101"));
            // requestDate is stored as epoch milliseconds, 20 minutes after the fixed noon.
            assertEquals(NOON.plusMinutes(20).getMillis(), receipts.getLong(2));
        }
    }
}
