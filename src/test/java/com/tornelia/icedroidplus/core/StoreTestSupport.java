/*
 * Test helpers that drive the store screens under Robolectric's paused main looper. idleUntil is
 * the base of every lookup: it repeatedly runs due main-thread work and sleeps, so that network
 * replies posted back from background threads get handled. shown and find locate fragments through
 * nested fragment managers, while withText, tapEntry and grids walk view trees. items, openItem
 * and addToCart chain from the menu list to an item in the cart, and the pick methods answer
 * option dialogs and popups.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.fragments.StoreDateTimeDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreItemDetailDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreItemsFragment;
import com.tornelia.icedroidplus.core.fragments.StoreMenusFragment;
import com.tornelia.icedroidplus.core.fragments.StoreOptionSelectionDialogFragment;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** The store as the home screen's menus open it, for the guest of room 101 on a day of her stay. */
final class StoreTestSupport {

    /** Tuesday 4 March 2025, noon at the hotel (New York): the guest stays from the 2nd to the 6th. */
    static final DateTime NOON = new DateTime(2025, 3, 4, 12, 0, DateTimeZone.forID("America/New_York"));

    private StoreTestSupport() {
    }

    /** The store as the guest opens it from the app's start ({@code steps}: the taps from the home screen), its details in. */
    static StoreIceActivity open(StandInServer server, String steps) throws InterruptedException {
        // Waits for the launch to land on a StoreIceActivity; LaunchSupport replays the home
        // screen taps given in steps.
        StoreIceActivity activity = (StoreIceActivity) LaunchSupport.open(server, steps, screen -> screen instanceof StoreIceActivity);
        // STORE_INFO is set once the store's details have loaded, so callers never see a
        // half-loaded store.
        idleUntil(() -> activity.mStoreIceViewModel.mStoreIceModel.STORE_INFO != null);
        return activity;
    }

    /** Runs the main thread until {@code condition} holds (background work answered), at most 10 s. */
    static void idleUntil(BooleanSupplier condition) {
        // The deadline uses the wall clock, since idleFor advances only the looper's simulated
        // clock.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // idleFor advances the simulated clock by 20 ms, so delayed posts that fall due also
            // run, which plain idle() would leave pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // delayed posts too
            if (condition.getAsBoolean()) return;
            try {
                // A real sleep gives background threads time to post their results before the next
                // check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The shown fragment of a type, anywhere in the activity (dialogs of dialogs too), once it is there. */
    static <T extends Fragment> T shown(StoreIceActivity activity, Class<T> type) {
        // A one-element array lets the lambda store its find result, since lambdas capture only
        // effectively final locals.
        Object[] found = new Object[1];
        idleUntil(() -> (found[0] = find(activity.getSupportFragmentManager(), type)) != null);
        return type.cast(found[0]);
    }

    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            // A match must be added, not being removed, and have its view, so a dialog that is
            // being dismissed is skipped.
            if (type.isInstance(f) && f.isAdded() && !f.isRemoving() && f.getView() != null) return type.cast(f);
            // Searches depth-first into the child managers of added fragments, returning the first
            // match in fragment order.
            T inChild = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inChild != null) return inChild;
        }
        return null;
    }

    /** The view under {@code root} showing {@code text}. */
    static TextView withText(View root, String text) {
        // contentEquals compares the whole text, spans and all, so a substring does not match.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the entry of a list or grid whose item has {@code toString}/title {@code label}. */
    static void tapEntry(AdapterView<?> list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh, detached row with a null convertView, just to read its texts.
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            if (withText(row, label) != null) {
                // Passes the position as the id as well.
                list.performItemClick(row, i, i);
                return;
            }
        }
        fail("no entry " + label);
    }

    static void click(View root, int id) {
        View view = root.findViewById(id);
        // Fails on a missing or disabled view instead of silently doing nothing.
        assertTrue("clickable " + view, view != null && view.isEnabled());
        view.performClick();
        // idle() runs only work that is already due; delayed or background results need idleUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sub menu list of the store's menu {@code menu}. */
    static ListView subMenus(StoreIceActivity activity, String menu) {
        StoreMenusFragment menus = shown(activity, StoreMenusFragment.class);
        // Each section of the menu list is a child fragment, added once the menus have loaded.
        idleUntil(() -> !menus.getChildFragmentManager().getFragments().isEmpty());
        for (Fragment f : menus.getChildFragmentManager().getFragments()) {
            // Matches a section by its exact header text and returns that section's list.
            if (menu.contentEquals(((TextView) f.requireView().findViewById(R.id.menusection_header)).getText())) {
                return f.requireView().findViewById(R.id.menusection_list);
            }
        }
        throw new AssertionError("no menu " + menu);
    }

    /**
     * True once the menu list fragment exists and has its sections.
     */
    private static boolean menusListed(StoreIceActivity activity) {
        StoreMenusFragment menus = find(activity.getSupportFragmentManager(), StoreMenusFragment.class);
        return menus != null && !menus.getChildFragmentManager().getFragments().isEmpty();
    }

    /** The items of a sub menu, opened from the menu list. */
    static GridView items(StoreIceActivity activity, String menu, String subMenu) {
        // a store of one menu with one sub menu opens its items at once
        idleUntil(() -> find(activity.getSupportFragmentManager(), StoreItemsFragment.class) != null || menusListed(activity));
        // With a single menu and sub menu the items are shown at once, so the sub menu tap is
        // skipped.
        if (find(activity.getSupportFragmentManager(), StoreItemsFragment.class) == null) {
            tapEntry(subMenus(activity, menu), subMenu);
        }
        StoreItemsFragment items = shown(activity, StoreItemsFragment.class);
        GridView grid = items.requireView().findViewById(R.id.storeitemsfragment_items);
        // The adapter is set only once the items have loaded.
        idleUntil(() -> grid.getAdapter() != null);
        return grid;
    }

    /** Opens the item's detail from the items shown (else from the sub menu), its options loaded. */
    static StoreItemDetailDialogFragment openItem(StoreIceActivity activity, String menu, String subMenu, String name) {
        GridView grid = items(activity, menu, subMenu);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Items are matched by exact name through the adapter's StoreItem objects.
            if (((StoreItem) grid.getAdapter().getItem(i)).name.equals(name)) {
                // The Add button of a detached row still runs its click listener and opens the
                // item's detail.
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.storeitem_add).performClick();
            }
        }
        StoreItemDetailDialogFragment detail = shown(activity, StoreItemDetailDialogFragment.class);
        // Add is enabled once the item's options have loaded.
        idleUntil(() -> detail.requireView().findViewById(R.id.storeitemdetaildialog_add).isEnabled());
        return detail;
    }

    /** Adds an item without options to the cart, taking the first delivery time offered. */
    static void addToCart(StoreIceActivity activity, String menu, String subMenu, String name) {
        // Counting first lets the wait below work whatever the cart already holds.
        int before = activity.mStoreIceViewModel.mStoreIceModel.CART.getItemCount();
        click(openItem(activity, menu, subMenu, name).requireView(), R.id.storeitemdetaildialog_add);
        // The delivery time dialog only sometimes follows Add; find does not wait, so it is
        // handled only if already shown.
        StoreDateTimeDialogFragment when = find(activity.getSupportFragmentManager(), StoreDateTimeDialogFragment.class);
        // Done accepts the time preselected in the dialog.
        if (when != null) click(when.requireView(), R.id.storedatetimedialog_done);
        idleUntil(() -> activity.mStoreIceViewModel.mStoreIceModel.CART.getItemCount() > before);
    }

    /** Checks the modifier {@code label} in the option dialog (a disabled one cannot be checked). */
    static void pick(StoreOptionSelectionDialogFragment options, String label) {
        // Looks in the dialog's own views first, then in rows built from each grid's adapter.
        TextView check = withText(options.requireView(), label);
        for (GridView grid : grids(options.requireView())) {
            // Stops at the first grid row showing the label.
            for (int i = 0; i < grid.getAdapter().getCount() && check == null; i++) {
                check = withText(grid.getAdapter().getView(i, null, grid), label);
            }
        }
        // Fails with the label as the message when it is missing or disabled.
        assertTrue(label, check != null && check.isEnabled());
        check.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks {@code label} of the option set {@code set} of the item's detail dialog. */
    static void pick(StoreIceActivity activity, StoreItemDetailDialogFragment detail, String set, String label) {
        ((View) withText(detail.requireView(), set).getParent()).findViewById(R.id.storeoptionsetfield_field).performClick();
        // Tapping the option set's field opens the selection dialog.
        StoreOptionSelectionDialogFragment options = shown(activity, StoreOptionSelectionDialogFragment.class);
        pick(options, label);
        // Done closes the selection and applies the choice to the item.
        click(options.requireView(), R.id.storeoptionselection_done);
    }

    private static List<GridView> grids(View root) {
        List<GridView> found = new ArrayList<>();
        // The root itself counts, and grids inside grids are collected too.
        if (root instanceof GridView) found.add((GridView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(grids(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    /** Picks {@code label} in the options popup the last tap opened. */
    static void pickInPopup(String label) {
        // Robolectric records the latest popup window shown in the application, here the one the
        // previous tap opened.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The picker's first child is the list of options.
        ListView list = (ListView) ((ViewGroup) popup.getContentView().findViewById(R.id.optionspicker_picker)).getChildAt(0);
        tapEntry(list, label);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
