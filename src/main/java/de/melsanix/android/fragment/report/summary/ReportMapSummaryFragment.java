package de.melsanix.android.fragment.report.summary;

import android.os.Bundle;

import com.android.volley.Response;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;

import de.melsanix.android.data.database.model.PerformanceData;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.memory.RoutePoint;
import de.melsanix.android.fragment.AbstractMapFragment;
import de.melsanix.android.request.report.RouteRequest;
import de.melsanix.android.util.CompatibleUtility;

import java.util.List;

/**
 * The MAP page of a report's summary pager: the report's route, loaded with RouteRequest once the
 * map is ready, drawn as a plain line and centred. With geofence on, masked points are left out.
 */
public class ReportMapSummaryFragment extends AbstractMapFragment {

	private Report report;

	private List<RoutePoint> routePoints;

	public static ReportMapSummaryFragment newInstance(int reportId) {
		ReportMapSummaryFragment fragment = new ReportMapSummaryFragment();
		Bundle args = new Bundle();
		args.putInt("report_id", reportId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		report = Report.getReportById(getArguments().getInt("report_id"));
	}

	@Override
	public void onResume() {
		super.onResume();

		GoogleMap googleMap = getMap();
		if (googleMap != null) {
			// The summary shows the route only, not the user's own position.
			googleMap.setMyLocationEnabled(false);
			UiSettings uiSettings = googleMap.getUiSettings();
			uiSettings.setMyLocationButtonEnabled(false);
			uiSettings.setCompassEnabled(false);

			// Fetched once; later resumes keep the drawn route.
			if (routePoints == null) {
				googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						getRoute();
					}
				});
			}
		}
	}

	private void getRoute() {
		final PerformanceData performanceData = report != null ? report.performanceData() : null;
		if (performanceData == null) {
			return;
		}
		RouteRequest routeRequest = new RouteRequest(activity, report.reportId, performanceData.performanceContentId,
				new Response.Listener<List<RoutePoint>>() {
					@Override
					public void onResponse(List<RoutePoint> response) {
						routePoints = response;
						if (isAdded() && !CompatibleUtility.isActivityDestroyed(activity) && getMap() != null
								&& response != null && !response.isEmpty()) {
							drawRoutePointRoute(routePoints, performanceData.geofence);
							setRouteCenter(routePoints, performanceData.geofence);
						}
					}
				}, null); // on an error the map stays empty
		doRequest(routeRequest, true, false, networkErrorListener);
	}
}
