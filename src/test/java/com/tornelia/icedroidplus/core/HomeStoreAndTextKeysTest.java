/*
 * Checks what a session start fetches from the routes PropertyServer installs on one shared
 * server: HomeInfo's images and weather zip, and the description texts looked up by IDNodes group
 * and key. startSession loads the settings, starts Session on this test's thread pool and polls
 * until a home image and a known description have both arrived, because both arrive
 * asynchronously. The last test needs no server: it gives StoreInfo.parseJsonObj a store object
 * and checks how the rates and flags come out.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.tornelia.icedroidplus.core.constants.IDNodes;
import com.tornelia.icedroidplus.core.domain.HomeInfo;
import com.tornelia.icedroidplus.core.domain.StoreInfo;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.Session;
import java.math.BigDecimal;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * Home info and the description keys, as the session start loads them from the property server; a
 * store's settings in the form the property server's store service answers (its stand-in comes with the store).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeStoreAndTextKeysTest {

    private static StandInServer server;
    /**
     * A new pool for each test instance, shut down after each test so session threads do not keep
     * running into the next one.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        PropertyServer.install(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void stopExecutor() {
        executor.shutdownNow();
    }

    private void startSession() throws InterruptedException {
        CoreTestSupport.loadSettings(app, server);
        Session.init(app, true, executor, null);
        // Polls up to 400 times at 25 ms, about ten seconds. String.valueOf turns a missing image
        // into "null", so the check never throws before it arrives. On timeout the method simply
        // returns and the assertions report what is missing.
        for (int i = 0; i < 400 && (!String.valueOf(HomeInfo.getInstance().getImage(0)).startsWith(server.baseUrl())
                || IceDescriptions.get(IDNodes.ID_GLOBAL_GROUP, IDNodes.ID_GLOBAL_OK).isEmpty()); i++) {
            Thread.sleep(25);
        }
    }

    @Test
    public void homeImageIsTheExtraLargeOneElseTheOriginal() throws Exception {
        startSession();
        HomeInfo home = HomeInfo.getInstance();
        assertEquals("02110", home.WeatherZip);
        // Image 0 comes out as the extra-large variant, while image 1 has only its original.
        assertEquals(server.baseUrl() + "/images/lobby_xl.png", home.getImage(0));
        assertEquals(server.baseUrl() + "/images/pool.png", home.getImage(1));
        // Only two images are served, so index 2 gives null.
        assertNull(home.getImage(2));
    }

    @Test
    public void catalogueKeysFindTheServedTexts() throws Exception {
        startSession();
        assertEquals("OK", IceDescriptions.get(IDNodes.ID_GLOBAL_GROUP, IDNodes.ID_GLOBAL_OK));
        assertEquals("Your digital key is ready.",
                IceDescriptions.get(IDNodes.ID_MOBILE_KEY_GROUP, IDNodes.ID_MOBILE_KEY_NOTIFICATION_KEY_AVAILABLE));
        assertEquals("Added to your order",
                IceDescriptions.get(IDNodes.ID_STORE_GROUP, IDNodes.ID_STORE_ADD_ITEM_NOTIFICATION_TITLE));
    }

    @Test
    public void ratesArePercentagesUnlessTheSignSaysAmount() {
        StoreInfo store = StoreInfo.parseJsonObj("{\"__type\":\"StoreFront\",\"StoreId\":\"31\",\"StoreName\":\"dining\","
                + "\"StoreTitle\":\"In-Room Dining\",\"NotifyGroup\":\"kitchen\",\"LeadTime\":\"30\",\"TaxRate\":\"8.875\","
                + "\"ServiceFeeSign\":\"%\",\"ServiceFeeValue\":\"18\",\"ServiceFeeTaxable\":\"1\",\"GratuitySign\":\"$\","
                + "\"GratuityValue\":\"5.00\",\"GratuityTaxable\":\"null\",\"Integrate\":0,\"HideZeroValues\":true}");
        // A "%" sign divides by 100: 8.875 becomes 0.08875 and 18 becomes 0.18. The "$" gratuity
        // keeps 5.00 as an amount. A taxable flag of "1" reads as true and "null" as false.
        assertEquals(new BigDecimal("0.08875"), store.tax.value);
        assertEquals(new BigDecimal("0.18"), store.serviceFee.value);
        assertTrue(store.serviceFeeTaxable);
        assertEquals(new BigDecimal("5.00"), store.gratuity.value);
        assertFalse(store.gratuityTaxable);
        assertEquals(30, store.leadTime);
        assertTrue(store.hideIfZero);
        // a store without the fields the cart needs is no store
        assertNull(StoreInfo.parseJsonObj("{\"__type\":\"StoreFront\",\"StoreName\":\"dining\"}"));
    }
}
