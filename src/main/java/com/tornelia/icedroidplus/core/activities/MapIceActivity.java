/*
 * Builds the fragment's arguments from a copy of the launch extras plus "titleText" and "mapsKey",
 * then hosts MapDirectionsFragment in the shared fragment host layout. The view hooks are empty
 * because the fragment owns the views.
 */
package com.tornelia.icedroidplus.core.activities;

import android.os.Bundle;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.fragments.MapDirectionsFragment;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * "Map & Directions": the map and directions screen (MapDirectionsFragment) on its own, titled with
 * the menu's title ("title", else the map texts'), with the property's maps key; the guest searches
 * the route from there. The menu's deep link extras go on to the fragment.
 */
public class MapIceActivity extends BaseIceActivity {

    public static final String TAG = "MapIceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.fragment_host_activity_layout);
        // On recreation the restored fragment keeps its own arguments, so nothing is rebuilt.
        if (savedInstanceState == null) {
            // The extras are copied so the fragment's arguments do not share the intent's Bundle;
            // with no extras the arguments start empty.
            Bundle arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            String title = getIntent().getStringExtra("title");
            // Only a null "title" falls back to the maps description; an empty string is kept as
            // the title.
            arguments.putString("titleText", title != null ? title : IceDescriptions.get("maps", "mapsLabel"));
            arguments.putString("mapsKey", GlobalSettings.getInstance().bingMapsKey);
            MapDirectionsFragment fragment = new MapDirectionsFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmenthost_content, fragment, MapDirectionsFragment.TAG).commit();
        }
    }

    @Override
    protected void getViews() {
    }

    @Override
    protected void setListeners() {
    }

    @Override
    protected void setIceDescriptions() {
    }
}
