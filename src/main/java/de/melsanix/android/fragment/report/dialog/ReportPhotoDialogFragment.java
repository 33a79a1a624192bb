/*
 * Shows one report picture full-screen, with a zoomable image and an optional caption. onCreate
 * looks up the picture content by the id argument and sets a title-less light dialog style. When
 * the content exists, onViewCreated builds the picture URL, sizes the image view to the screen and
 * loads the bitmap through the inherited image loader.
 */
package de.melsanix.android.fragment.report.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.ReportPictureContent;
import de.melsanix.android.fragment.dialog.LemonadeDialogFragment;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.view.overlay.LemonadeImageViewTouch;

import roboguice.inject.InjectView;

public class ReportPhotoDialogFragment extends LemonadeDialogFragment {

    // Properties
    private ReportPictureContent content;
    /**
     * Returned unchanged by getScaleFactor; nothing in this class changes it.
     */
    private float scaleFactor = 1f;

    @InjectView(R.id.report_picture_imageview)
    LemonadeImageViewTouch pictureImageView;

    @InjectView(R.id.report_picture_textview)
    TextView pictureTextView;

    public static ReportPhotoDialogFragment newInstance(int contentId){
        ReportPhotoDialogFragment fragment = new ReportPhotoDialogFragment();
        Bundle args = new Bundle();

        args.putInt("picture_id", contentId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder builder) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if (getArguments() != null){
            int contentId = getArguments().getInt("picture_id");
            // When no content matches, content stays null and onViewCreated leaves the views as
            // inflated.
            content = ReportPictureContent.getReportPhotoContentById(contentId);
        }

        int style = STYLE_NO_TITLE, theme = R.style.Lemonade_Dialog_Light;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final ViewGroup rootView = getRootView(R.layout.fragment_report_picture);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        if (content != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The URL asks for a 400 by 400 image of the content's picture id.
            String pictureUrl = PictureRequest.buildUrl("moment", 400, 400, content.pictureId);

            // Example: on a 1080 by 1920 screen the view gets those pixel dimensions, while the
            // requested image is still 400 by 400.
            pictureImageView.setDimensionsLemonade(metrics.widthPixels, metrics.heightPixels);
            pictureImageView.setFixedMinimumScale(true);

            imageLoader.get(pictureUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's ImageLoader can call this first with isImmediate true and a null
                    // bitmap when the image isn't cached, then again once the image has loaded.
                    pictureImageView.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) { /* Do nothing */ }
            });

            // The caption view is hidden for an empty text, so only captioned pictures take up
            // that space.
            if (!content.text.isEmpty()){
                pictureTextView.setVisibility(View.VISIBLE);
                pictureTextView.setText(content.text);
            } else {
                pictureTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected float getScaleFactor() {
        return scaleFactor;
    }
}
