package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.GuestServicesHost.idle;
import static com.tornelia.icedroidplus.core.GuestServicesHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.fragments.PayWallDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PinDialogFragment;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.AbsClickListener;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * G9's gates: the premium paywall and the PIN dialog the menu dispatchers open (the dispatchers themselves
 * compile with the home screens; here the menu action they re-run is recorded).
 */
@RunWith(RobolectricTestRunner.class)
public class G9PremiumAndPinGatesTest {

    private static StandInServer server;
    private static PropertyServer property;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> opened = new ArrayList<>();
    private final AbsClickListener dispatcher = new AbsClickListener() {
        @Override
        public boolean determineMenuAction(GenericMenu menu, boolean overridePinCheck) {
            opened.add(menu.title);
            return true;
        }
    };

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        property = PropertyServer.install(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void session() throws Exception {
        GuestServicesHost.startSession(app, server);
    }

    private static GenericMenu menu(String title) {
        for (GenericMenu m : Session.getInstance().mMenus) {
            if (m.title.equals(title)) return m;
        }
        throw new AssertionError(title);
    }

    @Test
    public void g9PaywallOpensThePremiumMenuOnlyOnceTheServerGivesPremium() throws Exception {
        Session.getInstance().update(app, true, "menus");
        waitFor(() -> Session.getInstance().mMenus != null && !Session.getInstance().mMenus.isEmpty());
        GenericMenu cruise = menu("Harbour Cruise");
        assertTrue(cruise.isPremium);
        assertFalse(GuestUserInfo.getInstance().isPremiumAllowed());

        Bundle args = new Bundle();
        args.putParcelable("menu", cruise);
        PayWallDialogFragment payWall = new PayWallDialogFragment();
        payWall.setMenuListener(dispatcher);
        GuestServicesHost host = GuestServicesHost.start().show(payWall, args, "PayWallDialogFragment");
        View refresh = payWall.requireView().findViewById(R.id.paywalldialog_refresh);

        // without premium from the server the wall stays shut
        int logins = server.callsTo(".*getGuestUserInfo").size();
        refresh.performClick();
        waitFor(() -> server.callsTo(".*getGuestUserInfo").size() > logins);
        Thread.sleep(1100);
        idle();
        assertTrue(payWall.isAdded());
        assertTrue(opened.isEmpty());

        // the front desk adds premium to the stay
        property.setPremiumExpireTime("5001", System.currentTimeMillis() + 3_600_000L);
        refresh.performClick();
        waitFor(() -> !opened.isEmpty());
        assertEquals("Harbour Cruise", opened.get(0));
        assertFalse(payWall.isAdded());
        assertTrue(GuestUserInfo.getInstance().isPremiumAllowed());
        property.setPremiumExpireTime("5001", 0);
    }

    @Test
    public void g9PinDialogLetsTheMenuOpenOnlyWithItsPin() throws Exception {
        Bundle args = new Bundle();
        args.putString("pin", "4321");
        PinDialogFragment pin = new PinDialogFragment();
        pin.setOnIceDialogDismissListener(() -> {
            if (pin.isPinSubmitted()) opened.add("Wake-up Call");
        });
        GuestServicesHost.start().show(pin, args, "PinDialogFragment");
        EditText field = pin.requireView().findViewById(R.id.pindialog_pin);
        field.setText("1234");
        pin.requireView().findViewById(R.id.pindialog_submit).performClick();
        idle();
        assertEquals(View.VISIBLE, pin.requireView().findViewById(R.id.pindialog_error).getVisibility());
        assertEquals("", field.getText().toString());
        assertTrue(pin.isAdded());

        field.setText("4321");
        pin.requireView().findViewById(R.id.pindialog_submit).performClick();
        idle();
        assertFalse(pin.isAdded());
        assertEquals("Wake-up Call", opened.get(0));
    }
}
