/*
 * Shows the photos of one stored report, looked up by the report_id argument, in a list. The photo
 * list is read once in onCreate, and the same list object is handed to the adapter. A tapped row's
 * position therefore indexes it directly to find the picture content id for the dialog.
 */
package de.melsanix.android.fragment.report.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.ReportPictureContent;
import de.melsanix.android.fragment.BaseFragment;
import de.melsanix.android.fragment.report.dialog.ReportPhotoDialogFragment;
import de.melsanix.android.view.adapter.ReportPhotoAdapter;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Lists all photos of a stored report with their captions. Tapping one shows it zoomable in
 * ReportPhotoDialogFragment.
 */
public class ReportPhotoListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	@InjectView(R.id.report_photo_list)
	ListView photoListView;

	/**
	 * Starts empty so the adapter and the click handler have a list even when the report or its
	 * photos are missing.
	 */
	private List<ReportPictureContent> photos = new ArrayList<ReportPictureContent>();

	public static ReportPhotoListFragment newInstance(int reportId) {
		ReportPhotoListFragment fragment = new ReportPhotoListFragment();
		Bundle args = new Bundle();
		args.putInt("report_id", reportId);
		fragment.setArguments(args);
		// The id travels in the arguments, so a recreated fragment reloads the same report.
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An unknown report leaves the list empty.
		Report report = Report.getReportById(getArguments().getInt("report_id"));
		if (report != null && report.photoContents() != null) {
			photos = report.photoContents();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_report_photo_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		photoListView.setAdapter(new ReportPhotoAdapter(activity, activity.getSupportFragmentManager(), photos));
		photoListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position comes from the same list the adapter shows, so it stays within the list's
		// range.
		showDialogFragment(ReportPhotoDialogFragment.newInstance(photos.get(position).pictureContentId),
				"photoDialog", true);
	}
}
