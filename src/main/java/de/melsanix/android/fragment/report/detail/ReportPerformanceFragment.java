/*
 * Shows a report's performance data as swipeable pages, with an optional route map above them.
 * onCreate loads the report, its performance data and its stat from the id argument, and
 * onViewCreated picks the pager's pages from the splits and laps that are present. When the map is
 * shown, onResume waits for the map to load and then calls getRoute. The route response is stored
 * in routePoints and handed to setupHeatMapRoute. That starts a background task which turns the
 * points into heat-map polyline items, draws them and centres the map; onStop cancels the task.
 */
package de.melsanix.android.fragment.report.detail;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Lap;
import de.melsanix.android.data.database.model.PerformanceData;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.Split;
import de.melsanix.android.data.database.model.Stat;
import de.melsanix.android.data.memory.HeatMapPolylineItem;
import de.melsanix.android.data.memory.RoutePoint;
import de.melsanix.android.fragment.AbstractMapFragment;
import de.melsanix.android.logic.PerformanceDataLogic;
import de.melsanix.android.request.report.RouteRequest;
import de.melsanix.android.util.CompatibleUtility;
import de.melsanix.android.view.AutosizeLinePageIndicator;
import de.melsanix.android.view.adapter.ReportPerformanceDataPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReportPerformanceFragment extends AbstractMapFragment {
    public static final String TAG = ReportPerformanceFragment.class.getSimpleName();

    /**
     * Loaded once in onCreate and read both on the main thread and on the heat-map task's
     * background thread, hence volatile. Each is null when the report, its performance data or its
     * stat is missing.
     */
    private volatile Report report;
    private volatile PerformanceData performanceData;
    private volatile Stat stat;

    /**
     * Null until the route response arrives. onResume asks for the route only while this is null
     * or empty, so a non-empty response stops later resumes from requesting it again.
     */
    private volatile List<RoutePoint> routePoints;

    /**
     * Both are read from the arguments in onCreate and keep these defaults when no arguments were
     * set.
     */
    private boolean showBackground = false;
    private boolean showMap         = false;

    private ViewPager viewPager;
    private AutosizeLinePageIndicator indicator;
    private LinearLayout mapContainer;
    private LinearLayout rootLayout;

    /**
     * Null until the first route response, then kept, so setupHeatMapRoute can tell whether a task
     * already exists.
     */
    private ReportHeatMapAsyncTask heatMapAsyncTask;

    /**
     * Packs the report id and the two display flags into the arguments bundle, which onCreate
     * reads back under the same keys.
     */
    public static ReportPerformanceFragment newInstance(final int id, final boolean showBackground,
                                                        final boolean showMap) {
        ReportPerformanceFragment fragment = new ReportPerformanceFragment();
        Bundle args = new Bundle();

        args.putInt("report_id", id);
        args.putBoolean("show_background", showBackground);
        args.putBoolean("show_map", showMap);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null){
            report = Report.getReportById(args.getInt("report_id"));
            showBackground = args.getBoolean("show_background");
            showMap = args.getBoolean("show_map");

            performanceData = report != null ? report.performanceData() : null;
            stat = performanceData != null ? performanceData.stat() : null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The superclass creates the map view, which is moved into map_container of this
        // fragment's own layout. The returned view is therefore the layout, not the bare map.
        View mapView = super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_report_performance,
            container, false);

        LinearLayout mapContainer = (LinearLayout) linearLayout.findViewById(R.id.map_container);
        mapContainer.addView(mapView);

        return linearLayout;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootLayout = (LinearLayout) view.findViewById(R.id.report_performance_root);
        indicator = (AutosizeLinePageIndicator) view.findViewById(R.id.report_performance_indicator);
        viewPager = (ViewPager) view.findViewById(R.id.report_performance_viewpager);
        mapContainer = (LinearLayout) view.findViewById(R.id.map_container);

        if (showBackground){
            view.setBackgroundResource(R.drawable.application_background_darkest);
        } else {
            view.setBackgroundResource(R.drawable.fully_transparent);
        }

        // With the map hidden the container takes no space, and onResume skips all map setup.
        mapContainer.setVisibility(showMap ? View.VISIBLE : View.GONE);

        if (report != null && report.performanceData() != null){
            List<ReportPerformanceDataPagerAdapter.PERFORMANCE_PAGE> pages = new ArrayList<
                ReportPerformanceDataPagerAdapter.PERFORMANCE_PAGE>();

            // Only show Elevation and/or Heartrate pages if available
            List<Split> splits = report.performanceData().splits();
            // The elevation page needs at least one split. The heart-rate page is added only when
            // the first split has a positive average or maximum heart rate, so the first split
            // alone decides it.
            if (splits != null && !splits.isEmpty()) {
                pages.add(ReportPerformanceDataPagerAdapter.PERFORMANCE_PAGE.SPLITS_ELEVATION);

                Split firstSplit = report.performanceData().splits().get(0);
                if (firstSplit.avgHeartrate > 0.0 || firstSplit.maxHeartrate > 0.0){
                    pages.add(ReportPerformanceDataPagerAdapter.PERFORMANCE_PAGE.SPLITS_HEARTRATE);
                }
            }

            List<Lap> laps = report.performanceData().laps();
            if (laps != null && !laps.isEmpty()){
                pages.add(ReportPerformanceDataPagerAdapter.PERFORMANCE_PAGE.LAPS);
            }

            // Example: splits with heart rate and no laps give two pages, so the indicator is
            // shown. Splits without heart rate and no laps give one page, and the indicator is
            // hidden. With no pages, no adapter is set at all.
            if (!pages.isEmpty()){
                viewPager.setAdapter(new ReportPerformanceDataPagerAdapter(getChildFragmentManager(), report.reportId,
                    pages));

                if (pages.size() > 1){
                    indicator.setVisibility(View.VISIBLE);
                    indicator.setViewPager(viewPager);
                } else {
                    indicator.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (showMap){
            GoogleMap googleMap = getMap();
            if (googleMap != null) {
                // Turns off the my-location layer, its button and the compass, while keeping zoom
                // gestures on.
                googleMap.setMyLocationEnabled(false);

                UiSettings uiSettings = googleMap.getUiSettings();
                uiSettings.setMyLocationButtonEnabled(false);
                uiSettings.setCompassEnabled(false);
                uiSettings.setZoomGesturesEnabled(true);
            }

            // The route is requested only after the map has loaded, so the response can be drawn
            // at once. When routePoints already holds points, nothing is requested.
            if (googleMap != null && (routePoints == null || routePoints.isEmpty())) {
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        getRoute();
                    }
                });
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling also lets setupHeatMapRoute start a fresh task later, since it only replaces
        // a task that is null or cancelled.
        if (heatMapAsyncTask != null) {
            heatMapAsyncTask.cancel(true);
        }
    }

    /**
     * Request for route points
     */
    public void getRoute(){
        // Nothing is requested without a report.
        if (report == null) {
            return;
        }
        PerformanceData performanceData = report.performanceData();
        if (performanceData != null) {
            // The request is keyed by the report id and the performance data's content id. Its own
            // error listener ignores failures, and networkErrorListener is passed to doRequest
            // separately.
            RouteRequest routeRequest = new RouteRequest(activity, report.reportId,
                    performanceData.performanceContentId, new Response.Listener<List<RoutePoint>>() {
                @Override
                public void onResponse(List<RoutePoint> response) {
                    // The response is stored even when it can't be drawn, so onResume won't
                    // request the route again once it holds points.
                    routePoints = response;

                    GoogleMap map = getMap();

                    // Drawing is skipped when the activity is destroyed, the map isn't available,
                    // or the route is null or empty.
                    if (!CompatibleUtility.isActivityDestroyed(activity) && map != null && response != null &&
                        !response.isEmpty()) {
                        setupHeatMapRoute(routePoints);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Do nothing
                }
            });

            doRequest(routeRequest, true, false, networkErrorListener);
        }
    }

    /**
     * Asynchronously setup the heat map route for the activity
     * @param routePoints - the route points
     */
    public void setupHeatMapRoute(List<RoutePoint> routePoints){
        // A new task is started only when none exists or the last one was cancelled. While a task
        // exists that wasn't cancelled, further calls do nothing, even after that task has
        // finished.
        if (heatMapAsyncTask == null || heatMapAsyncTask.isCancelled()) {
            heatMapAsyncTask = new ReportHeatMapAsyncTask();
            heatMapAsyncTask.execute(routePoints);
        }
    }

    /**
     * Background task to generate the item that represent the route on the map
     */
    private class ReportHeatMapAsyncTask extends AsyncTask<List<RoutePoint>, Void, List<HeatMapPolylineItem>> {
        @Override
        protected List<HeatMapPolylineItem> doInBackground(List<RoutePoint>... params) {
            List<RoutePoint> routePoints = params[0];
            List<HeatMapPolylineItem> rtn = null;

            // Returns null instead of items when the activity or the points are missing, which
            // onPostExecute treats as nothing to draw.
            if (activity != null && routePoints != null && !routePoints.isEmpty()) {
                // Without a stat, the maximum speed passed to the heat-map logic is 0.0.
                double maxSpeed = stat != null ? stat.maxSpeed : 0.0;
                rtn =  PerformanceDataLogic.getHeatMapPolylineItems(activity, maxSpeed, params[0]);
            }

            return rtn;
        }

        @Override
        public void onPostExecute(List<HeatMapPolylineItem> heatMapPolylineItems) {
            if (heatMapPolylineItems != null && !heatMapPolylineItems.isEmpty()) {
                // Runs on the main thread. Centring uses the fragment's routePoints field rather
                // than the task's parameter, and the geofence flag defaults to true when there is
                // no performance data.
                boolean geofence = performanceData != null ? performanceData.geofence : true;

                drawHeatMapRoute(heatMapPolylineItems);
                setRouteCenter(routePoints, geofence);
            }
        }
    }
}
