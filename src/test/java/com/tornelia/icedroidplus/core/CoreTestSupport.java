package com.tornelia.icedroidplus.core;

import android.content.Context;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceClient;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import okhttp3.CacheControl;
import standin.PropertyServer;
import standin.StandInServer;

/** The start as the launcher does it: settings from the property server's settings document. */
public final class CoreTestSupport {

    private CoreTestSupport() {
    }

    /** GlobalSettings.init, then the remote settings fetched and parsed as the settings screen's refresh does. */
    public static void loadSettings(Context context, StandInServer server) {
        loadSettings(context, server, null);
    }

    /** As above, with the settings document changed by {@code edit} ("key": value pairs replaced or added). */
    static void loadSettings(Context context, StandInServer server, String extraJson) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("ice").build());
        }
        GlobalSettings.getInstance().init(context);
        ServiceResponse settings = Utility.getIceClient().get(PropertyServer.settingsUrl(server), IceClient.JSON,
                false, CacheControl.FORCE_NETWORK);
        String json = settings.mResponse;
        if (extraJson != null) {
            json = json.substring(0, json.lastIndexOf('}')) + "," + extraJson + "}";
        }
        GlobalSettings.getInstance().parsePropertyJson(json);
    }
}
