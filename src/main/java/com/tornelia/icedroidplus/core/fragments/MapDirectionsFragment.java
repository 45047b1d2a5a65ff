/*
 * Shows a route between two places, both on a Google map and as a list of steps, using data
 * fetched from a directions web service. onCreate reads the endpoints from the arguments.
 * loadFragment wires up the header, the map/list toggles and the travel-mode buttons, then
 * attaches a SupportMapFragment; its onMapReady starts the first load. loadDirections builds the
 * query URL, runs the request in the background and, on success, stores the result in directions,
 * fills the text views and step list, and calls drawRoute to place markers, fit the camera and
 * draw the decoded step polylines. The fields map, directions, travelMode and directionsLoaded are
 * shared by these steps, and createShareContent turns the first route into HTML for the share
 * dialog.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.MapDirectionsAdapter;
import com.tornelia.icedroidplus.core.global.domain.GoogleDirections;
import com.tornelia.icedroidplus.core.global.domain.GoogleDirectionsRouteStep;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads view, context and mTheme from BaseIceFragment, and receives the map through onMapReady
 * because it implements OnMapReadyCallback.
 */
public class MapDirectionsFragment extends BaseIceFragment implements OnMapReadyCallback
{
    public static final String TAG = "MapDirectionsFragment";

    /**
     * A non-null coordinates field, a "lat,lng" string sent unencoded, takes precedence over the
     * address when the query is built. The names are used only for display and marker titles.
     */
    private String originName, originAddress, originCoordinates;
    private String destinationName, destinationAddress, destinationCoordinates;
    private String titleText, mapsApiKey;
    /**
     * Sent as the mode query parameter. The mode buttons set it to "driving", "transit" or
     * "walking", and loadFragment checks the button that matches it.
     */
    private String travelMode = "driving";
    private RadioButtonPlus mapToggle, directionsToggle, driving;
    private GoogleMap map;
    /**
     * Becomes true after the first route is shown. It decides whether a failed load falls back to
     * driving or closes the fragment.
     */
    private boolean directionsLoaded;
    /**
     * The last result that had a route, or null before the first one. drawRoute and
     * createShareContent read only its first route.
     */
    private GoogleDirections directions;
    private ImageButton share;
    private TextViewPlus directionsStartLocation, directionsStartAddress, directionsOverview, directionsEndLocation, directionsEndAddress;
    private ListView directionsList;
    private LinearLayout directionsWrapper;


    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Without arguments every endpoint stays null, and the query then carries the text "null"
        // for both ends.
        if (getArguments() != null)
        {
            originName          = getArguments().getString("originName");
            originAddress       = getArguments().getString("originAddress");
            originCoordinates   = getArguments().getString("originCoordinates");
            destinationName = getArguments().getString("destinationName");
            destinationAddress  = getArguments().getString("destinationAddress");
            destinationCoordinates = getArguments().getString("destinationCoordinates");
            titleText           = getArguments().getString("titleText");
            mapsApiKey          = getArguments().getString("mapsKey");

            // Logs only whether a key exists, so the key itself never reaches the log.
            IceLogger.d(TAG, "API Key present: " + (mapsApiKey != null));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, R.layout.map_directions_layout);

        return view;
    }


    @Override
    public void loadFragment()
    {
        view.findViewById(R.id.mapsdirectionsfragment_header).setBackground(mTheme.colorHeaderBgGradient(context));
        ((TextViewPlus)view.findViewById(R.id.mapsdirectionsfragment_title)).setText(titleText);
        share = (ImageButton)view.findViewById(R.id.mapsdirectionsfragment_share);
        share.setImageDrawable(mTheme.browserShareSelector(context));
        // An empty share string means there is no route to share, so no dialog is opened in that
        // case.
        share.setOnClickListener(clickView ->
        {
            Bundle bundle = new Bundle();
            String shareContent = createShareContent();

            if (!Utility.isStringNullOrEmpty(shareContent))
            {
                bundle.putString("content", shareContent);

                ShareDialogFragment fragment = new ShareDialogFragment();
                fragment.setArguments(bundle);
                fragment.show(getParentFragmentManager(), "ShareDialogFragment");
            }
        });

        ((ImageButton)view.findViewById(R.id.mapsdirectionsfragment_search)).setOnClickListener(clickView ->
        {
            // Prefills the search dialog with the current origin address.
            Bundle bundle = new Bundle();
            bundle.putString("defaultAddress", originAddress);

            MapSearchDialogFragment fragment = new MapSearchDialogFragment();
            fragment.setArguments(bundle);
            fragment.show(getParentFragmentManager(), "MapSearchDialogFragment");

            // The listener is attached after show(), and the typed values are used only when
            // fragment.dialogClosed is false.
            fragment.setOnIceDialogDismissListener(() ->
            {
                if (!fragment.dialogClosed)
                {
                    // The typed text becomes both the name and the address. Clearing the
                    // coordinates makes later mode changes, which go through the no-argument
                    // loadDirections, use the new addresses instead of the old coordinates.
                    originAddress = originName = fragment.origin.getText().toString();
                    originCoordinates = null;

                    destinationAddress = destinationName = fragment.destination.getText().toString();
                    destinationCoordinates = null;

                    // Encoded here because the two-argument loadDirections expects values that are
                    // ready to place in the URL.
                    loadDirections(Uri.encode(originAddress),
                                   Uri.encode(destinationAddress));
                }
            });
        });

        mapToggle = (RadioButtonPlus)view.findViewById(R.id.mapsdirectionsfragment_maptoggle);
        mapToggle.setTextColor(mTheme.buttonTextCheckedSelectorToActive(context));
        mapToggle.setChecked(true);
        // Checking the map toggle hides the directions list so the map shows through.
        mapToggle.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (isChecked)
            {
                directionsWrapper.setVisibility(View.GONE);
                // This can run before any directions have loaded, so the route is drawn only
                // when one exists.
                if (directions != null && directions.routes != null && !directions.routes.isEmpty())
                    drawRoute();
            }
        });
        directionsToggle = (RadioButtonPlus)view.findViewById(R.id.mapsdirectionsfragment_directionstoggle);
        directionsToggle.setTextColor(mTheme.buttonTextCheckedSelectorToActive(context));
        directionsToggle.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (isChecked)
                directionsWrapper.setVisibility(View.VISIBLE);
        });

        // Each mode button's background layers a left, center or right checked-state background
        // under its scaled icon. setLevel(1) is needed because a ScaleDrawable draws nothing at
        // level 0.
        ScaleDrawable scaleDrawable = new ScaleDrawable(mTheme.directionsDrivingSelector(context), Gravity.CENTER, 0.8f, 0.5f);
        scaleDrawable.setLevel(1);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { mTheme.buttonLightBgLeftCheckedSelector(context), scaleDrawable });
        driving = (RadioButtonPlus)view.findViewById(R.id.mapsactivity_drive);
        driving.setBackground(layerDrawable);

        scaleDrawable = new ScaleDrawable(mTheme.directionsBusSelector(context), Gravity.CENTER, 0.8f, 0.5f);
        scaleDrawable.setLevel(1);
        layerDrawable = new LayerDrawable(new Drawable[] { mTheme.buttonLightBgCenterCheckedSelector(context), scaleDrawable });
        RadioButtonPlus bus = view.findViewById(R.id.mapsactivity_bus);
        bus.setBackground(layerDrawable);

        scaleDrawable = new ScaleDrawable(mTheme.directionsWalkingSelector(context), Gravity.CENTER, 0.8f, 0.5f);
        scaleDrawable.setLevel(1);
        layerDrawable = new LayerDrawable(new Drawable[] { mTheme.buttonLightBgRightCheckedSelector(context), scaleDrawable });
        RadioButtonPlus walk = view.findViewById(R.id.mapsactivity_walk);
        walk.setBackground(layerDrawable);

        // The initial checked state is set before the listeners are attached, so restoring it does
        // not start a load.
        driving.setChecked(travelMode.equals("driving"));
        bus.setChecked(travelMode.equals("transit"));
        walk.setChecked(travelMode.equals("walking"));

        // Each mode change refetches with the stored endpoints. Only a change to checked triggers
        // this, so tapping the mode already selected does nothing.
        driving.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (isChecked)
            {
                travelMode = "driving";

                loadDirections();
            }
        });
        bus.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (isChecked)
            {
                travelMode = "transit";

                loadDirections();
            }
        });
        walk.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (isChecked)
            {
                travelMode = "walking";

                loadDirections();
            }
        });

        ImageView startIcon = view.findViewById(R.id.mapsdirectionsfragment_directionsstarticon);

        ImageView endIcon = view.findViewById(R.id.mapsdirectionsfragment_directionsendicon);

        directionsStartLocation = (TextViewPlus)view.findViewById(R.id.mapsdirectionsfragment_directionsstartlocation);
        directionsStartAddress = (TextViewPlus)view.findViewById(R.id.mapsdirectionsfragment_directionsstartaddress);
        directionsEndLocation = (TextViewPlus)view.findViewById(R.id.mapsdirectionsfragment_directionsendlocation);
        directionsEndAddress = (TextViewPlus)view.findViewById(R.id.mapsdirectionsfragment_directionsendaddress);
        directionsOverview = (TextViewPlus)view.findViewById(R.id.mapsdirectionsfragment_directionsoverview);
        directionsList = (ListView) view.findViewById(R.id.mapsdirectionsfragment_directions);
        directionsWrapper = (LinearLayout)view.findViewById(R.id.mapsdirectionsfragment_directionswrapper);

        ((LinearLayout)view.findViewById(R.id.mapsdirectionsfragment_directionsheader)).setBackground(mTheme.colorActiveBgGradient(context));

        // The map is created in code and placed into the layout container. getMapAsync later calls
        // onMapReady, which starts the first load only once the map exists.
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.rotateGesturesEnabled(true);
        mapOptions.zoomControlsEnabled(false);

        SupportMapFragment fragment = SupportMapFragment.newInstance(mapOptions);

        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.mapsdirectionsfragment_mapfragment, fragment);
        transaction.commit();
        fragment.getMapAsync(this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // The map is stored before loading so that drawRoute, called from onPostExecute, finds it
        // set.
        map = googleMap;

        loadDirections();
    }


    @Override
    protected void setIceDescriptions()
    {
        // Fills the toggle labels from the localized descriptions for the "maps" group.
        mapToggle.setText(IceDescriptions.get("maps", "mapsLabel"));
        directionsToggle.setText(IceDescriptions.get("maps", "directionsLabel"));
    }



    /**
     * Picks, for each endpoint, the coordinates if present, otherwise the percent-encoded address,
     * otherwise null. For example, originCoordinates "45.5,-73.6" is used as is, while an address
     * "12 Main St" becomes "12%20Main%20St".
     */
    private void loadDirections()
    {
        String encodedOrig;
        String encodedDest;

        if (originCoordinates != null)
            encodedOrig = originCoordinates;
        else if (originAddress != null)
            encodedOrig = Uri.encode(originAddress);
        else
            encodedOrig = null;

        if (destinationCoordinates != null)
            encodedDest = destinationCoordinates;
        else if (destinationAddress != null)
            encodedDest = Uri.encode(destinationAddress);
        else
            encodedDest = null;

        loadDirections(encodedOrig, encodedDest);
    }



    /**
     * Both endpoints must already be URL-ready, either "lat,lng" coordinates or a percent-encoded
     * address. A null endpoint becomes the literal text "null"
     * in the query.
     */
    private void loadDirections(final String encOrigin, final String encDestination)
    {
        // A true cached "distanceUnit" flag requests metric units, and false requests imperial.
        final String units = IceCache.get(context, "distanceUnit", true) ? "metric" : "imperial";
        // Gives, for example,
        // directionsUrl?key=K&origin=12%20Main%20St&destination=45.5,-73.6&sensor=false&units=metric&mode=walking.
        final String url = GlobalSettings.getInstance().directionsUrl + "?key=" + mapsApiKey +
                "&origin=" + encOrigin +
                "&destination=" + encDestination + "&sensor=false" +
                "&units=" + units +
                "&mode=" + travelMode;

        // Masks the key before the URL is logged.
        IceLogger.d(TAG, "Directions URL = " + url.replace("key=" + mapsApiKey, "key=***"));

        // The request runs on the thread pool, not the serial executor, so it is not queued behind
        // other AsyncTasks. Overlapping requests can finish in any order, and the last one to
        // finish with a route sets directions.
        new AsyncTask<Object,Object,Boolean>()
        {
            private GoogleDirections loaded;

            @Override
            protected Boolean doInBackground(Object... params)
            {
                // The network call runs here, off the UI thread. The views and the directions
                // field are touched only in onPostExecute.
                ServiceResponse serviceResponse = Utility.post(url, null, true);

                if (serviceResponse.success())
                {
                    // The result is kept in the task and assigned to directions in onPostExecute,
                    // only when it has a route.
                    loaded = GoogleDirections.parseJson(serviceResponse.mResponse);
                    // Reports success only when parsing produced at least one route.
                    return loaded != null && loaded.routes != null && !loaded.routes.isEmpty();
                }

                return false;
            }


            @Override
            protected void onPostExecute(Boolean success)
            {
                // The fragment is no longer attached to an activity, so the views and the fragment
                // manager are not used.
                if (getActivity() == null)
                    return;

                if (success)
                {
                    directions = loaded;

                    if (directions.routes != null && directions.routes.size() > 0)
                    {
                        // Overwrites the route's destination with destinationName, so the end
                        // marker title and the shared heading show the name rather than a service
                        // value.
                        directions.routes.get(0).destination = destinationName;

                        directionsStartLocation.setText(originName);
                        directionsStartAddress.setText(directions.routes.get(0).startAddress);
                        directionsEndLocation.setText(destinationName);
                        directionsEndAddress.setText(directions.routes.get(0).endAddress);
                        directionsOverview.setText(directions.routes.get(0).distance + " - " + directions.routes.get(0).duration);
                        // The step list shows the steps of the first route only.
                        directionsList.setAdapter(new MapDirectionsAdapter(getActivity(), directions.routes.get(0).steps));
                        share.setVisibility(View.VISIBLE);

                        drawRoute();
                        // Set after the first successful draw, so later failures keep this screen
                        // open instead of popping it.
                        directionsLoaded = true;
                    }
                    else
                    {
                        if (directionsLoaded)
                        {
                            driving.setChecked(true);
                            travelMode = "driving";
                        }
                        else
                            getParentFragmentManager().popBackStackImmediate();
                    }
                }
                else
                {
                    // On failure, a screen that already shows a route falls back to driving.
                    // Checking driving reloads only if it was not already checked, because the
                    // listener fires only on a change. A screen with no route yet is popped off
                    // the back stack.
                    showErrorDialog(IceDescriptions.get("directions", "noDirectionsErrorText"));

                    if (directionsLoaded)
                    {
                        driving.setChecked(true);
                        travelMode = "driving";
                    }
                    else
                        getParentFragmentManager().popBackStackImmediate();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void drawRoute()
    {
        IceLogger.d(TAG, "DrawRoute in progress");

        if (map != null)
        {
            List<MarkerOptions> routeMarkers = new ArrayList<>();

            // Clearing first removes the previous markers and polyline, so a mode change does not
            // stack routes on the map.
            map.clear();

            MarkerOptions startMarker = new MarkerOptions();
            startMarker.draggable(false);
            startMarker.position(new LatLng(directions.routes.get(0).startLat, directions.routes.get(0).startLng));
            startMarker.title(originName);
            startMarker.snippet(originAddress);
            // The start marker is green, and the end marker keeps the default color.
            startMarker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
            routeMarkers.add(startMarker);
            map.addMarker(startMarker);

            MarkerOptions endMarker = new MarkerOptions();
            endMarker.draggable(false);
            endMarker.position(new LatLng(directions.routes.get(0).endLat, directions.routes.get(0).endLng));
            endMarker.title(directions.routes.get(0).destination);
            endMarker.snippet(directions.routes.get(0).endAddress);
            routeMarkers.add(endMarker);
            map.addMarker(endMarker);

            //Builds bounds object to set zoom level
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // The camera bounds cover only the two endpoint markers, padded by 75 pixels, so parts
            // of a curving route can fall outside the view.
            for (MarkerOptions to : routeMarkers)
                builder.include(to.getPosition());
            LatLngBounds bounds = builder.build();
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 75));

            PolylineOptions polylineOptions = new PolylineOptions();
            // All step polylines are appended in step order into one line, so the steps must be
            // ordered from start to end.
            for (GoogleDirectionsRouteStep step : directions.routes.get(0).steps)
            {
                IceLogger.d(TAG, "polyline: " + step.polyline);

                List<LatLng> points = decodePolyline(step.polyline);

                for (LatLng point : points)
                    polylineOptions.add(point);
            }
            polylineOptions.width(10);
            // ARGB value: roughly half-opaque blue.
            polylineOptions.color(0x7F0000FF);
            map.addPolyline(polylineOptions);

            IceLogger.d(TAG, "DrawRoute is done");
        }
        else
        {
            //an error occurred loading the map
            IceLogger.e(TAG, "Error getting map");
        }
    }


    /**
     * Decodes the encoded polyline format. Each value is a delta from the previous point, in 1e-5
     * degrees, stored in 5-bit chunks offset by 63, with 0x20 marking that more chunks follow. For
     * example, "A@" gives the chars 65 and 64, so b is 2 and then 1. The first value decodes to +1
     * and the second to -1, giving the point (0.00001, -0.00001).
     */
    private List<LatLng> decodePolyline(String encoded)
    {
        List<LatLng> polyline = new ArrayList<>();

        try
        {
            int index = 0;
            int length = encoded.length();
            int lat = 0;
            int lng = 0;

            while (index < length)
            {
                int b;
                int shift = 0;
                int result = 0;
                do
                {
                    // Each character contributes 5 bits, low bits first. A chunk below 0x20 ends
                    // the value.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zigzag sign: an odd result is negative, so 2 becomes +1 and 1 becomes ~0, which
                // is -1.
                int delta = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                // Running sums turn the deltas into absolute values.
                lat += delta;

                shift = 0;
                result = 0;
                do
                {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                lng += delta;

                // Converts the integer units to degrees by dividing by 1E5.
                LatLng point = new LatLng((double)lat / 1E5, (double)lng / 1E5);

                polyline.add(point);
            }
        }
        catch(Exception e)
        {
            // A truncated or null string lands here, and the points decoded so far are still
            // returned.
            IceLogger.e(TAG, "Parsing failure", e);
        }

        IceLogger.d(TAG, "returning " + polyline.size() + " points");

        return polyline;
    }



    /**
     * Builds an HTML summary of the first route: a bold destination, the end address, the distance
     * and duration, a table of steps, and a Google Maps link. It returns "" when there is no
     * route, which the share click handler treats as nothing to share.
     */
    private String createShareContent()
    {
        String html = "";

        if (directions.routes != null && directions.routes.size() > 0)
        {
            html = html + "<b>" + directions.routes.get(0).destination + "</b>";
            html = html + "<br>";
            html = html + directions.routes.get(0).endAddress;
            html = html + "<br>";
            html = html + directions.routes.get(0).distance + " - " + directions.routes.get(0).duration;
            html = html + "<br>";
            html = html + "<br>";
            html = html + "<table cellspacing=0 cellpadding=5>";

            html = html + "<tr>";

            html = html + "<th align=left>Instruction</th>";
            html = html + "<th align=left>Distance</th>";
            html = html + "<th align=left>Time</th>";
            html = html + "</tr>";

            // Steps are numbered from 1 in the instruction column, so the first step shows as "1.
            // ".
            for (int i = 0; i < directions.routes.get(0).steps.size(); i++)
            {
                html = html + "<tr>";
                html = html + "<td>" + (i + 1) + ". " + directions.routes.get(0).steps.get(i).instructions + "</td>";
                html = html + "<td>" + directions.routes.get(0).steps.get(i).distance + "</td>";
                html = html + "<td>" + directions.routes.get(0).steps.get(i).duration + "</td>";
                html = html + "</tr>";
            }

            html = html + "</table>";
            html = html + "<br>";
            // Both addresses are percent-encoded so that spaces and commas keep the link intact.
            html = html + "<a href=http://maps.google.com/maps?saddr=" + Uri.encode(directions.routes.get(0).startAddress) + "&daddr=" + Uri.encode(directions.routes.get(0).endAddress) + ">Show on Google Maps</a>";
            html = html + "<br>";
            html = html + "<br>";
        }

        return html;
    }
}
