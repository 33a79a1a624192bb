/*
 * Shows a compact preview of one report's photos: the first photo at 400x400 and, when there are
 * more, a 100x100 thumbnail of the second photo with a count of the rest. The report id travels in
 * the fragment arguments. onCreate splits the report's photos into a main item and the remainder,
 * and onViewCreated binds those fields to the injected views, so onCreate must run first. Tapping
 * anywhere on the root layout opens the full photo list for the same report id.
 */
package de.melsanix.android.fragment.report.summary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.ReportPictureContent;
import de.melsanix.android.fragment.BaseFragment;
import de.melsanix.android.fragment.report.detail.ReportPhotoListFragment;
import de.melsanix.android.request.PictureRequest;

import java.util.List;

import roboguice.inject.InjectView;

public class ReportPhotoSummaryFragment extends BaseFragment {

    public static final String TAG = ReportPhotoSummaryFragment.class.getSimpleName();

    private static final String REPORT_ID = "report_id";

    @InjectView(R.id.report_photo_summary_layout)
    RelativeLayout rootLayout;

    @InjectView(R.id.report_photo_summary_imageview)
    NetworkImageView imageView;

    @InjectView(R.id.report_photo_summary_extra_pictures_layout)
    LinearLayout extraPicturesLayout;

    @InjectView(R.id.report_photo_summary_extra_pictures_imageview)
    NetworkImageView extraPicturesImageView;

    @InjectView(R.id.report_photo_summary_extra_pictures_textview)
    TextView extraPicturesTextView;

    List<ReportPictureContent> reportPictureContents;

    ReportPictureContent mainContent;

    List<ReportPictureContent> reportSubContents;

    private int reportId;

    /**
     * Stores the id in the arguments bundle rather than a field, so onCreate can read it back
     * after the framework re-creates the fragment.
     */
    public static ReportPhotoSummaryFragment newInstance(int reportId) {
        ReportPhotoSummaryFragment fragment = new ReportPhotoSummaryFragment();

        Bundle args = new Bundle();
        args.putInt(REPORT_ID, reportId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, an unknown report or an empty photo list, mainContent and
        // reportSubContents stay null. The view then shows no main image and hides the extra
        // layout. Without arguments, reportId also stays 0 for the click handler.
        if (getArguments() != null) {
            reportId = getArguments().getInt(REPORT_ID);
            Report report = Report.getReportById(reportId);
            if (report != null) {
                reportPictureContents = report.photoContents();
                if (reportPictureContents != null && !reportPictureContents.isEmpty()) {
                    mainContent = reportPictureContents.get(0);
                    if (reportPictureContents.size() > 1) {
                        // The remainder skips the main photo. For example, 4 photos give indices 1
                        // to 3, so 3 sub items. subList returns a view over reportPictureContents,
                        // not a copy.
                        reportSubContents = reportPictureContents.subList(1, reportPictureContents.size());
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_photo_summary, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundResource(R.drawable.fully_transparent);

        if (mainContent != null) {
            imageView.setImageUrl(PictureRequest.buildUrl("moment", 400, 400, mainContent.pictureId), imageLoader);
        }

        // With a single photo, reportSubContents is null, so this takes the GONE branch.
        if (reportSubContents != null && !reportSubContents.isEmpty()) {
            extraPicturesLayout.setVisibility(View.VISIBLE);
            extraPicturesImageView.setImageUrl(PictureRequest.buildUrl("moment", 100, 100, reportSubContents.get(0).pictureId), imageLoader);

            if (reportSubContents.size() > 1) {
                // The count leaves out the photo already shown as the thumbnail. With 4 photos,
                // the remainder holds 3, one is the thumbnail, and the text reads "+2 more". With
                // exactly one sub item, the text view keeps whatever the layout gives it.
                extraPicturesTextView.setText(String.format("+%s more", reportSubContents.size() - 1));
            }
        } else {
            extraPicturesLayout.setVisibility(View.GONE);
        }

        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.replaceFragment(R.id.container, ReportPhotoListFragment.newInstance(reportId), "photoFragment", true);
            }
        });
    }
}
