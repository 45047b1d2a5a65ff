/*
 * Opens the In-Room Dining store at a fixed noon through StoreTestSupport and walks its menus, its
 * items and an item's detail dialog. It checks option picking, the delivery-time dialog and the
 * cart the choices fill. One StandInServer with property, guest-services and store services serves
 * the whole class, and a fresh store activity is opened before each test. Tests that need other
 * settings or another store open their own activity, and the menu-filter test uses its own server.
 * The cart is always read from activity.mStoreIceViewModel.mStoreIceModel.CART, so assertions see
 * the model rather than only the screen.
 */
package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.StoreTestSupport.NOON;
import static com.tornelia.icedroidplus.core.StoreTestSupport.click;
import static com.tornelia.icedroidplus.core.StoreTestSupport.idleUntil;
import static com.tornelia.icedroidplus.core.StoreTestSupport.shown;
import static com.tornelia.icedroidplus.core.StoreTestSupport.tapEntry;
import static com.tornelia.icedroidplus.core.StoreTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.fragments.StoreDateTimeDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreItemAvailabilityDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreItemDetailDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreMenusFragment;
import com.tornelia.icedroidplus.core.fragments.StoreOptionSelectionDialogFragment;
import java.util.List;
import org.joda.time.DateTimeUtils;
import org.junit.After;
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
import standin.StoreServer;

/**
 * The store screen, browsing its menus and items, an item's detail and options, the delivery
 * time asked for the first item: the dining store as the "Dining Store V2" menu opens it, against the
 * property server's store services.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreBrowseTest {

    private static StandInServer server;
    private Application app;
    private StoreIceActivity activity;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        PropertyServer.install(server);
        GuestServicesServer.install(server); // the home screen's dining sub-menu
        StoreServer.install(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openStore() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DateTimeUtils.setCurrentMillisFixed(NOON.getMillis());
        // Opened after the clock is fixed, so lead times are counted from noon.
        activity = StoreTestSupport.open(server, "In-Room Dining > In-Room Dining");
    }

    @After
    public void clock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    private ListView subMenus(String menu) {
        return StoreTestSupport.subMenus(activity, menu);
    }

    private GridView items(String subMenu) {
        // The menu name is fixed; only the sub-menu varies.
        return StoreTestSupport.items(activity, "All Day Dining", subMenu);
    }

    private StoreItemDetailDialogFragment openItem(String name) {
        return StoreTestSupport.openItem(activity, "All Day Dining", "Mains", name);
    }

    @Test
    public void menusListTheStoreMenusAndASubMenuItsItems() {
        assertEquals("In-Room Dining", ((TextView) activity.findViewById(R.id.storeactivity_title)).getText().toString());
        assertEquals(2, subMenus("All Day Dining").getAdapter().getCount());

        GridView grid = items("Mains");
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Club Sandwich", ((StoreItem) grid.getAdapter().getItem(0)).name);
        // The second item's price cell shows a dollar amount with two decimals.
        assertEquals("$32.00", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.storeitem_price)).getText().toString());
        // Opening a menu's items changes the screen title from the store name to the menu name.
        assertEquals("All Day Dining", ((TextView) activity.findViewById(R.id.storeactivity_title)).getText().toString());
        // The latest getDiningItems call is the one for the sub-menu just opened.
        StandInServer.Call call = server.callsTo(".*getDiningItems").get(server.callsTo(".*getDiningItems").size() - 1);
        // The request names both the menu and the store it belongs to.
        assertTrue(call.text(), call.text().contains("\"menuId\":\"311\"") && call.text().contains("\"storeId\":\"31\""));
    }

    @Test
    public void menusNotServedNowAreLeftOutWhenTheSettingsSaySo() throws Exception {
        // A separate server carries the filter setting, so the shared server keeps its defaults;
        // it is stopped at the end.
        StandInServer filtering = StandInServer.start();
        PropertyServer.install(filtering).setting("filter_menus_by_availability", "true");
        GuestServicesServer.install(filtering);
        StoreServer.install(filtering);
        activity = StoreTestSupport.open(filtering, "In-Room Dining > In-Room Dining");
        StoreMenusFragment menus = shown(activity, StoreMenusFragment.class);
        // Waits until both menu sections exist before looking for their headers.
        idleUntil(() -> menus.getChildFragmentManager().getFragments().size() == 2);
        View sections = menus.requireView().findViewById(R.id.storemenus_sections);
        // each menu's section holds the menu fragment's view, which holds its header
        assertEquals(View.VISIBLE, ((View) withText(sections, "All Day Dining").getParent().getParent()).getVisibility());
        assertEquals(View.GONE, ((View) withText(sections, "Breakfast").getParent().getParent()).getVisibility());
        filtering.stop();
    }

    @Test
    public void anItemsOptionsArePickedBeforeItGoesInTheCart() {
        StoreItemDetailDialogFragment detail = openItem("Steak Frites");
        View form = detail.requireView();
        TextView cooking = withText(form, "Cooking");
        assertNotNull(withText(form, "Extras"));

        click(form, R.id.storeitemdetaildialog_add);
        // Adding without the required cooking choice shows the error beside that set and leaves
        // the cart empty.
        assertEquals("Required 1", ((TextView) ((View) cooking.getParent()).findViewById(R.id.storeoptionsetfield_error)).getText().toString());
        assertEquals(0, activity.mStoreIceViewModel.mStoreIceModel.CART.getItemCount());

        ((View) cooking.getParent()).findViewById(R.id.storeoptionsetfield_field).performClick();
        StoreOptionSelectionDialogFragment options = shown(activity, StoreOptionSelectionDialogFragment.class);
        pick(options, "Medium");
        // The selection applies only once Done is clicked and the dialog is gone.
        click(options.requireView(), R.id.storeoptionselection_done);
        idleUntil(() -> StoreTestSupport.find(activity.getSupportFragmentManager(), StoreOptionSelectionDialogFragment.class) == null);
        assertEquals("Medium", ((TextView) ((View) cooking.getParent()).findViewById(R.id.storeoptionsetfield_field)).getText().toString());
        // opened again, the maximum of one holds: the other choices cannot be ticked
        ((View) cooking.getParent()).findViewById(R.id.storeoptionsetfield_field).performClick();
        StoreOptionSelectionDialogFragment again = shown(activity, StoreOptionSelectionDialogFragment.class);
        // With Medium ticked and a maximum of one, trying to tick Rare fails inside pick with an
        // AssertionError.
        assertThrows(AssertionError.class, () -> pick(again, "Rare"));
        click(again.requireView(), R.id.storeoptionselection_done);
        idleUntil(() -> StoreTestSupport.find(activity.getSupportFragmentManager(), StoreOptionSelectionDialogFragment.class) == null);

        ((View) withText(form, "Extras").getParent()).findViewById(R.id.storeoptionsetfield_field).performClick();
        options = shown(activity, StoreOptionSelectionDialogFragment.class);
        pick(options, "Pepper sauce (+$2.50)");
        // Ticking the sauce reveals its own nested set of choices.
        assertNotNull(withText(options.requireView(), "Heat (Pepper sauce)"));
        pick(options, "Hot");
        click(options.requireView(), R.id.storeoptionselection_done);

        ((TextView) form.findViewById(R.id.storeitemdetaildialog_specialinstructions)).setText("No salt");
        // One click on plus brings the quantity from 1 to 2.
        click(form, R.id.storeitemdetaildialog_plusquantity);
        click(form, R.id.storeitemdetaildialog_add);
        // The first item in the cart asks for a delivery time, and the item is added only on Done.
        click(shown(activity, StoreDateTimeDialogFragment.class).requireView(), R.id.storedatetimedialog_done);

        List<StoreItem> cart = activity.mStoreIceViewModel.mStoreIceModel.CART.getItems();
        assertEquals(1, cart.size());
        StoreItem steak = cart.get(0);
        assertEquals(2, steak.quantity);
        assertEquals("No salt", steak.getUserInstructions());
        // Medium is the second choice of the first set; Hot is the second choice of the sauce's
        // nested set.
        assertTrue(steak.optionSets.get(0).modifiers.get(1).selected);
        assertTrue(steak.optionSets.get(1).modifiers.get(0).modifierOptionSets.get(0).modifiers.get(1).selected);
        // 2 × (32.00 + 2.50) = 69.00: the quantity multiplies the item price together with the
        // priced sauce.
        assertEquals("69.00", steak.getItemTotalPrice().toExactString());
        // The button counts units, two steaks, not cart lines.
        assertEquals("Order (2)", ((TextView) activity.findViewById(R.id.storeactivity_order)).getText().toString());
    }

    @Test
    public void theFirstItemAsksForTheDeliveryTimeFromTheStoresLeadTime() {
        StoreItemDetailDialogFragment detail = openItem("Club Sandwich");
        click(detail.requireView(), R.id.storeitemdetaildialog_add);
        StoreDateTimeDialogFragment when = shown(activity, StoreDateTimeDialogFragment.class);
        // 30 minutes of lead time from noon, on the next 5 minutes
        assertEquals("12:35 PM", ((TextView) when.requireView().findViewById(R.id.storedatetimedialog_time)).getText().toString());
        // Nothing is in the cart while the time dialog is open.
        assertEquals(0, activity.mStoreIceViewModel.mStoreIceModel.CART.getItemCount());

        click(when.requireView(), R.id.storedatetimedialog_done);
        assertEquals(1, activity.mStoreIceViewModel.mStoreIceModel.CART.getItemCount());
        // The chosen time is kept on the cart as orderDateTime, at noon plus 35 minutes.
        assertEquals(NOON.plusMinutes(35).getMillis(), activity.mStoreIceViewModel.mStoreIceModel.CART.orderDateTime.getMillis());

        // the next item goes in at the same time without asking
        detail = openItem("Steak Frites");
        // Steak Frites needs its cooking choice before it can be added.
        pick(detail, "Cooking", "Rare");
        click(detail.requireView(), R.id.storeitemdetaildialog_add);
        assertEquals(2, activity.mStoreIceViewModel.mStoreIceModel.CART.getItemCount());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void closingTheTimeDialogAddsTheItemOnlyAtAValidTime() {
        // the tablet's Close with 12:35 offered, but the clock gone on past it: nothing added
        click(openItem("Club Sandwich").requireView(), R.id.storeitemdetaildialog_add);
        StoreDateTimeDialogFragment when = shown(activity, StoreDateTimeDialogFragment.class);
        // At 12:10 the earliest time is 12:40, so the offered 12:35 is no longer valid.
        DateTimeUtils.setCurrentMillisFixed(NOON.plusMinutes(10).getMillis());
        click(when.requireView(), R.id.storedatetimedialog_close);
        idleUntil(() -> StoreTestSupport.find(activity.getSupportFragmentManager(), StoreDateTimeDialogFragment.class) == null);
        assertEquals(0, activity.mStoreIceViewModel.mStoreIceModel.CART.getItemCount());

        // closed otherwise (back) with the valid 12:35: added at that time
        DateTimeUtils.setCurrentMillisFixed(NOON.getMillis());
        click(openItem("Club Sandwich").requireView(), R.id.storeitemdetaildialog_add);
        // cancel stands in for the back button.
        shown(activity, StoreDateTimeDialogFragment.class).requireDialog().cancel();
        idleUntil(() -> activity.mStoreIceViewModel.mStoreIceModel.CART.getItemCount() == 1);
        assertEquals(NOON.plusMinutes(35).getMillis(), activity.mStoreIceViewModel.mStoreIceModel.CART.orderDateTime.getMillis());
    }

    @Test
    public void anIntegratedSpaBooksTheTreatmentOrOffersOtherTimes() throws Exception {
        activity = StoreTestSupport.open(server, "Spa");
        StoreItemDetailDialogFragment detail = StoreTestSupport.openItem(activity, "Treatments", "Massages", "Swedish Massage");
        View form = detail.requireView();
        // an hour of lead time from noon, on the next 5 minutes, inside the spa's hours
        assertEquals("1:05 PM", ((TextView) form.findViewById(R.id.storeitemdetaildialog_time)).getText().toString());
        assertNotNull(withText(form, "No preference"));
        ((TextView) form.findViewById(R.id.storeitemdetaildialog_reservationname)).setText("Ada Lovelace");
        ((TextView) form.findViewById(R.id.storeitemdetaildialog_reservationemail)).setText("ada@example.org");
        click(form, R.id.storeitemdetaildialog_add);
        idleUntil(() -> activity.mStoreIceViewModel.mStoreIceModel.CART.getItemCount() == 1);

        StoreItem massage = activity.mStoreIceViewModel.mStoreIceModel.CART.getItems().get(0);
        assertEquals("SPA-1", massage.reservationId);
        // 65 minutes after noon is the 1:05 PM shown in the form.
        assertEquals(NOON.plusMinutes(65).getMillis(), massage.itemDateTime.getMillis());
        StandInServer.Call check = server.callsTo(".*CheckActivityAvailabilityInfo").get(server.callsTo(".*CheckActivityAvailabilityInfo").size() - 1);
        // 1:05 PM local is sent as 18:05 UTC, and "No preference" goes out as Therapist N.
        assertTrue(check.text(), check.text().contains("\"SelectDateTime\":\"Tue Mar 4 18:05:00 2025 UTC\"") && check.text().contains("\"Therapist\":\"N\""));

        // the same time again is taken: the spa offers the next free ones
        detail = StoreTestSupport.openItem(activity, "Treatments", "Massages", "Swedish Massage");
        View again = detail.requireView();
        ((TextView) again.findViewById(R.id.storeitemdetaildialog_reservationname)).setText("Ada Lovelace");
        ((TextView) again.findViewById(R.id.storeitemdetaildialog_reservationemail)).setText("ada@example.org");
        click(again, R.id.storeitemdetaildialog_add);
        StoreItemAvailabilityDialogFragment others = shown(activity, StoreItemAvailabilityDialogFragment.class);
        // The next free time offered is an hour after the taken one.
        tapEntry((ListView) others.requireView().findViewById(R.id.storeavailabilitydialog_times), "3/4/25 2:05 PM");
        assertEquals("2:05 PM", ((TextView) again.findViewById(R.id.storeitemdetaildialog_time)).getText().toString());
        // Add stays disabled until the newly picked time has been checked.
        idleUntil(() -> again.findViewById(R.id.storeitemdetaildialog_add).isEnabled());
        click(again, R.id.storeitemdetaildialog_add);
        idleUntil(() -> activity.mStoreIceViewModel.mStoreIceModel.CART.getItemCount() == 2);
        // The second booking gets its own reservation id.
        assertEquals("SPA-2", activity.mStoreIceViewModel.mStoreIceModel.CART.getItems().get(1).reservationId);
    }

    private static void pick(StoreOptionSelectionDialogFragment options, String label) {
        // Delegates to StoreTestSupport; an AssertionError from here is what the option-limit
        // check expects.
        StoreTestSupport.pick(options, label);
    }

    private void pick(StoreItemDetailDialogFragment detail, String set, String label) {
        // Picks a choice by set name inside the detail dialog, through the current activity.
        StoreTestSupport.pick(activity, detail, set, label);
    }
}
