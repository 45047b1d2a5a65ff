package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.StoreTestSupport.NOON;
import static com.tornelia.icedroidplus.core.StoreTestSupport.addToCart;
import static com.tornelia.icedroidplus.core.StoreTestSupport.click;
import static com.tornelia.icedroidplus.core.StoreTestSupport.find;
import static com.tornelia.icedroidplus.core.StoreTestSupport.idleUntil;
import static com.tornelia.icedroidplus.core.StoreTestSupport.shown;
import static com.tornelia.icedroidplus.core.StoreTestSupport.tapEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.fragments.IceModalDialog;
import com.tornelia.icedroidplus.core.fragments.StoreCategoryItemsDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreItemDetailDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreOrderDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreUpsellDialogFragment;
import com.tornelia.icedroidplus.core.fragments.SubmitConfirmationDialogFragment;
import com.tornelia.icedroidplus.core.fragments.TermsAndConditionsDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import java.util.Arrays;
import org.joda.time.DateTimeUtils;
import org.junit.After;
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
import standin.StoreServer;

/**
 * Upsell categories, checkout and placing the order, the store's terms, the submit
 * confirmation, the cart's totals, the order sent as XML: the dining store of the guest of room 101
 * (a public venue: the guest confirms last name, room and access code), against the property server.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreOrderTest {

    private static StandInServer server;
    /**
     * Kept to read the orders the store endpoint received, as parsed Order objects.
     */
    private static StoreServer store;
    private Application app;
    private StoreIceActivity activity;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        PropertyServer.install(server);
        GuestServicesServer.install(server); // the home screen's dining sub-menu
        // The returned StoreServer is the only handle on the recorded orders.
        store = StoreServer.install(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openStore() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Fixes Joda's clock so store hours, delivery times and the order's RequestDateTime are
        // the same on every run; @After undoes it so other test classes see the real clock.
        DateTimeUtils.setCurrentMillisFixed(NOON.getMillis());
        // Orders pile up across tests on the shared server, so each test starts with none.
        store.orders.clear();
        activity = StoreTestSupport.open(server, "In-Room Dining > In-Room Dining");
        // Every test begins with this one Mains item in the cart, which is why the upsell offers
        // only the other categories.
        addToCart(activity, "All Day Dining", "Mains", "Club Sandwich");
    }

    @After
    public void clock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** The checkout, opened with the cart button (with the upsell dialog over it, which is closed). */
    private View checkout() {
        // The cart button does not open the order form directly: the upsell dialog comes first.
        click(activity.findViewById(android.R.id.content), R.id.storeactivity_order);
        StoreUpsellDialogFragment upsell = shown(activity, StoreUpsellDialogFragment.class);
        // Waits until the upsell content is shown, i.e. its data has arrived, before closing it
        // with Done.
        idleUntil(() -> upsell.requireView().findViewById(R.id.storeupselldialog_content).getVisibility() == View.VISIBLE);
        click(upsell.requireView(), R.id.storeupselldialog_done);
        // Closing the upsell is what brings up the order form, so the returned view is the form's.
        return shown(activity, StoreOrderDialogFragment.class).requireView();
    }

    /**
     * Sets the text directly, without key events, which is enough for the form to read it on
     * submit.
     */
    private static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    private void fillInAndSubmit(View form, String accessCode) {
        // Each tap on plus raises the party size; two taps give the NumPeople of 2 seen in the
        // sent order.
        click(form, R.id.storeorderdialog_plusquantity);
        click(form, R.id.storeorderdialog_plusquantity);
        type(form, R.id.storeorderdialog_name, "Lovelace");
        type(form, R.id.storeorderdialog_room, "101");
        // "4711" is the code the tests submit for an accepted order; "1234" is rejected.
        type(form, R.id.storeorderdialog_accesscode, accessCode);
        click(form, R.id.storeorderdialog_submit);
    }

    @Test
    public void upsellOffersTheCategoriesNotInTheCartAndAddsFromThem() {
        click(activity.findViewById(android.R.id.content), R.id.storeactivity_order);
        StoreUpsellDialogFragment upsell = shown(activity, StoreUpsellDialogFragment.class);
        GridView categories = upsell.requireView().findViewById(R.id.storeupselldialog_categories);
        idleUntil(() -> categories.getAdapter() != null);
        // Three categories minus Mains, already in the cart, leaves 2.
        assertEquals(2, categories.getAdapter().getCount()); // Mains is in the cart already

        tapEntry(categories, "Something sweet");
        StoreCategoryItemsDialogFragment desserts = shown(activity, StoreCategoryItemsDialogFragment.class);
        GridView items = desserts.requireView().findViewById(R.id.storecategoryitemsdialog_categoryitems);
        idleUntil(() -> items.getAdapter() != null);
        // getView with a null convertView builds a detached row for the first dessert;
        // performClick still runs its listener.
        items.getAdapter().getView(0, null, items).performClick();
        StoreItemDetailDialogFragment cheesecake = shown(activity, StoreItemDetailDialogFragment.class);
        // The Add button is enabled only once the item's options have loaded.
        idleUntil(() -> cheesecake.requireView().findViewById(R.id.storeitemdetaildialog_add).isEnabled());
        click(cheesecake.requireView(), R.id.storeitemdetaildialog_add);
        click(desserts.requireView(), R.id.storecategoryitemsdialog_done);
        // Done in the category dialog also closes the upsell, after which the order form is shown.
        idleUntil(() -> find(activity.getSupportFragmentManager(), StoreUpsellDialogFragment.class) == null);

        assertEquals(2, activity.mStoreIceViewModel.mStoreIceModel.CART.getItemCount());
        // Index 1 is the item added after the sandwich, so this checks that an item added from the
        // upsell is flagged as such.
        assertTrue(activity.mStoreIceViewModel.mStoreIceModel.CART.getItems().get(1).upsell);
        assertEquals(2, ((android.widget.ListView) shown(activity, StoreOrderDialogFragment.class).requireView()
                .findViewById(R.id.storeorderdialog_items)).getAdapter().getCount());
    }

    @Test
    public void thePlacedOrderReachesThePropertyServerAsXml() {
        View form = checkout();
        fillInAndSubmit(form, "4711");
        TextView confirmation = form.findViewById(R.id.storeorderdialog_confirmation);
        // The confirmation appears only after the server has answered, so it is waited for.
        idleUntil(() -> confirmation.getVisibility() == View.VISIBLE);
        assertEquals("Thank you! Your order is on its way.", confirmation.getText().toString());
        // After success the submit button turns into Done; tapping it again ends the store and
        // empties the cart.
        assertEquals("Done", ((TextView) form.findViewById(R.id.storeorderdialog_submit)).getText().toString());

        assertEquals(1, store.orders.size());
        StoreServer.Order order = store.orders.get(0);
        assertEquals("DINING", order.type);
        assertEquals("31", order.value("StoreId"));
        assertEquals("5001", order.value("GuestId"));
        assertEquals("Lovelace", order.value("GuestName"));
        assertEquals("101", order.value("RoomNumber"));
        assertEquals("2", order.value("NumPeople"));
        assertEquals(Arrays.asList("9001"), order.itemIds());
        // Derived from the fixed clock and the delivery time chosen when the item was added.
        assertEquals("Tue Mar 4 17:35:00 2025 UTC", order.value("RequestDateTime"));

        click(form, R.id.storeorderdialog_submit);
        assertTrue(activity.isFinishing());
        assertEquals(0, activity.mStoreIceViewModel.mStoreIceModel.CART.getItemCount());
    }

    @Test
    public void theCheckoutTotalsGratuityTaxAndDeliveryFee() {
        // The totals are already on the form before any field is filled in, so they depend only on
        // the cart.
        View form = checkout();
        // 16.00, 18% gratuity (taxed), 8% tax, 3.50 delivery fee
        assertEquals("$2.88", ((TextView) form.findViewById(R.id.storeorderdialog_gratuity)).getText().toString());
        // Gratuity is 18% of 16.00 = 2.88; tax is 8% of 16.00 + 2.88 = 18.88, giving 1.5104, shown
        // as $1.51; the delivery fee is not taxed.
        assertEquals("$1.51", ((TextView) form.findViewById(R.id.storeorderdialog_tax)).getText().toString());
        assertEquals("$3.50", ((TextView) form.findViewById(R.id.storeorderdialog_servicefee)).getText().toString());
        // 16.00 + 2.88 + 1.51 + 3.50 = 23.89.
        assertEquals("$23.89", ((TextView) form.findViewById(R.id.storeorderdialog_total)).getText().toString());

        fillInAndSubmit(form, "4711");
        // Submission is asynchronous, so the test waits for the order to be recorded.
        idleUntil(() -> !store.orders.isEmpty());
        StoreServer.Order order = store.orders.get(0);
        // The XML carries the same amounts as the form, without currency sign and with two
        // decimals.
        assertEquals(Arrays.asList("16.00", "2.88", "3.50", "1.51", "23.89"), Arrays.asList(order.value("SubTotal"),
                order.value("Gratuity"), order.value("DeliveryFee"), order.value("Tax"), order.value("TotalPrice")));
    }

    @Test
    public void aWrongAccessCodeSendsNoOrder() {
        View form = checkout();
        fillInAndSubmit(form, "1234");
        TextView codeError = form.findViewById(R.id.storeorderdialog_accesscodeerror);
        // A re-enabled submit button together with the visible error shows that the guest check
        // has answered.
        idleUntil(() -> codeError.getVisibility() == View.VISIBLE && form.findViewById(R.id.storeorderdialog_submit).isEnabled());
        assertEquals("Does not match our records", codeError.getText().toString());
        // The name error staying hidden shows that only the access code was rejected.
        assertEquals(View.GONE, form.findViewById(R.id.storeorderdialog_nameerror).getVisibility());
        assertTrue(store.orders.isEmpty());
        // The cart is kept after the rejection, so the guest can correct the code and retry.
        assertEquals(1, activity.mStoreIceViewModel.mStoreIceModel.CART.getItemCount());
    }

    @Test
    public void anInRoomOrderGoesWithoutTheGuestCheckAndAFailedOneEndsTheStore() {
        // An in-room venue hides the last name, room and access code section and skips the guest
        // check.
        CoreTestSupport.loadSettings(app, server, "\"venue\": \"inroom\"");
        View form = checkout();
        assertEquals(View.GONE, form.findViewById(R.id.storeorderdialog_globalusercredentials).getVisibility());
        click(form, R.id.storeorderdialog_plusquantity);
        // Calls to the guest check made so far; the same count after submitting proves none was
        // added.
        int checks = server.callsTo(".*verifyGuestAuthentication").size();
        // Points the property server at a port nothing listens on, so placing the order fails.
        GlobalSettings.getInstance().icsUrl = "http://127.0.0.1:1/ics/"; // the property server can't be reached
        click(form, R.id.storeorderdialog_submit);

        IceModalDialog error = shown(activity, IceModalDialog.class);
        assertEquals(checks, server.callsTo(".*verifyGuestAuthentication").size());
        assertTrue(StoreTestSupport.withText(error.requireView(), "Your order could not be placed.") != null);
        // Confirming the error leads straight to the prompt to leave the store.
        StoreTestSupport.withText(error.requireView(), "OK").performClick();
        // leaving with the items still in the cart asks first
        android.app.Dialog clear = ShadowDialog.getLatestDialog();
        // The prompt is a plain Dialog, not a fragment, so it is taken from ShadowDialog and
        // searched through its decor view.
        assertTrue(StoreTestSupport.withText(clear.getWindow().getDecorView(), "Leave and clear your order?") != null);
        // The red button confirms leaving, which finishes the activity and clears the cart.
        click(clear.getWindow().getDecorView(), R.id.alertdialog_redbutton);
        assertTrue(activity.isFinishing());
        assertEquals(0, activity.mStoreIceViewModel.mStoreIceModel.CART.getItemCount());
    }

    @Test
    public void theTermsShowTheStoresPolicy() {
        View form = checkout();
        click(form, R.id.storeorderdialog_viewtermsbutton);
        View terms = shown(activity, TermsAndConditionsDialogFragment.class).requireView();
        assertEquals("Room service terms", ((TextView) terms.findViewById(R.id.storetermsdialog_title)).getText().toString());
        assertEquals("Orders are charged to your room with an 18% gratuity and a delivery fee.",
                ((TextView) terms.findViewById(R.id.storetermsdialog_description)).getText().toString());
    }

    @Test
    public void theSubmitConfirmationShowsItsTextsAndCloses() {
        // Built and shown directly through its Kotlin companion, independent of the cart and the
        // order form.
        SubmitConfirmationDialogFragment.Companion.createSubmitConfirmationDialog("Thank you", "We got your card.")
                .show(activity.getSupportFragmentManager(), SubmitConfirmationDialogFragment.TAG);
        View dialog = shown(activity, SubmitConfirmationDialogFragment.class).requireView();
        assertEquals("Thank you", ((TextView) dialog.findViewById(R.id.phonerequestsubmitted_title)).getText().toString());
        assertEquals("We got your card.", ((TextView) dialog.findViewById(R.id.phonerequestsubmitted_subtitle)).getText().toString());
        click(dialog, R.id.phonerequestsubmitted_done);
        // Dismissal goes through the fragment manager asynchronously, so the test waits for the
        // fragment to be gone.
        idleUntil(() -> find(activity.getSupportFragmentManager(), SubmitConfirmationDialogFragment.class) == null);
        assertNull(find(activity.getSupportFragmentManager(), SubmitConfirmationDialogFragment.class));
    }
}
