/*
 * Builds a form for writing an event timeline post: either a new one with an optional photo picked
 * from recent thumbnails, or an edit of an existing post's text and photo. onCreate loads the
 * event by id and the feed to edit from the arguments. A null feedToEdit is what makes every
 * method treat the form as a new post. onCreateDialog wires up the buttons and the text watcher,
 * and createLayout fills in the views for the current mode. switchPostButtonState runs on text
 * changes and thumbnail taps so posting is enabled only when there is text or a photo, and onClick
 * sends a post or update request, then closes the form while a progress dialog waits for the
 * server.
 */
package de.melsanix.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.SportsEventFeed;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.request.event.EventTimelinePostRequest;
import de.melsanix.android.request.event.EventTimelineUpdateRequest;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.util.ImageUtility;
import de.melsanix.android.view.adapter.CameraThumbnailListAdapter;
import de.melsanix.android.view.event.CheckableThumbnailView;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class EventTimelineFeedFormDialog extends LemonadeDialogFragment implements View.OnClickListener, TextWatcher {
    private static final String TAG = EventTimelineFeedFormDialog.class.getSimpleName();
    /**
     * Null when composing a new post; set from the "event_feed" argument in onCreate.
     */
    private SportsEventFeed feedToEdit;//nullable
    private SportsEvent sportsEvent;
    /**
     * Set by setOnPostEventTimelineFeedCallback and may stay null, so both success handlers check
     * it before notifying.
     */
    private PostEventTimelineFeedCallback callback;


    public static EventTimelineFeedFormDialog newInstance(int sportsEventId, SportsEventFeed feed) {
        EventTimelineFeedFormDialog eventTimelineFeedForm = new EventTimelineFeedFormDialog();
        Bundle argument = new Bundle();
        argument.putInt("event_id", sportsEventId);
        // A null feed is stored as is and read back as null, which selects new-post mode.
        argument.putSerializable("event_feed", feed);
        eventTimelineFeedForm.setArguments(argument);
        return eventTimelineFeedForm;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle argument = getArguments();
        if(argument != null){
            int eventId = argument.getInt("event_id");
            // The event is fetched by id through SportsEvent.getSportsEventById each time the
            // fragment is created; only the id is kept in the arguments.
            sportsEvent = SportsEvent.getSportsEventById(eventId);
            feedToEdit = (SportsEventFeed)argument.getSerializable("event_feed");
        }
    }

    @Override
    protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder builder) {

        View contentView = getRootView(R.layout.event_timeline_feed_form);
        builder.setView(contentView);


        //post button
        contentView.findViewById(R.id.event_timeline_feed_form_post_button).setOnClickListener(this);
        contentView.findViewById(R.id.event_timeline_feed_form_cancel_button).setOnClickListener(this);

        //post message edittext
        EditText editText = (EditText)contentView.findViewById(R.id.event_timeline_feed_form_edittext);
        // The watcher is registered before createLayout runs, so setting the edited message there
        // already triggers onTextChanged.
        editText.addTextChangedListener(this);

        createLayout(contentView);




        return builder.create();
    }

    private void createLayout(View contentView) {
        TextView titleView = (TextView) contentView.findViewById(R.id.event_timeline_feed_form_title);
        HListView listView = (HListView) contentView.findViewById(R.id.event_timeline_feed_form_listview);
        TextView noImage = (TextView) contentView.findViewById(R.id.event_timeline_feed_form_no_images);
        final CheckableThumbnailView postedImage = (CheckableThumbnailView) contentView.findViewById(R.id.event_timeline_feed_form_selected_image);
        Button postButton = (Button)contentView.findViewById(R.id.event_timeline_feed_form_post_button);

        if(isNewPost()){//新規の場合
            titleView.setText(R.string.event_timeline_feed_form_title_new);

            // Thumbnails are chosen using the start time of the track being recorded, or -1 when
            // none is recorded; a null or empty result hides the list and shows the no-images
            // text.
            List<String> pictures = ImageUtility.updateThumbnailPictures(getActivity(), getTrackerStartTime());
            if(pictures == null || pictures.size() < 1){
                listView.setVisibility(View.GONE);
                noImage.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                noImage.setVisibility(View.GONE);
            }
            // The adapter is set up for single selection, and getImagePathIfSelected reads only
            // the first selected path.
            CameraThumbnailListAdapter thumbnailsViewPagerAdapter = new CameraThumbnailListAdapter(getActivity(), pictures);
            thumbnailsViewPagerAdapter.setSelectStyle(CameraThumbnailListAdapter.SelectStyle.SINGLE);

            listView.setAdapter(thumbnailsViewPagerAdapter);
            thumbnailsViewPagerAdapter.setOnThumbnailClickListener(new CameraThumbnailListAdapter.OnThumbnailClickListener() {
                @Override
                public void onThumbnailClick(String imagePath) {
                    switchPostButtonState();
                }
            });
            postedImage.setVisibility(View.GONE);

            // Starts disabled because a new form has neither text nor a picked photo yet.
            postButton.setEnabled(false);
        } else {//編集の場合
            titleView.setText(R.string.event_timeline_feed_form_title_edit);
            String pictureId = feedToEdit.pictureId;

            //投稿メッセージを反映
            EditText et = (EditText) contentView.findViewById(R.id.event_timeline_feed_form_edittext);
            et.setOnEditorActionListener(editorActionListener);
            et.setText(feedToEdit.message);

            //投稿画像の反映
            if (pictureId != null && !pictureId.isEmpty()) {
                // Only a non-empty pictureId shows the existing picture, checked, as a 100 by 100
                // thumbnail. Tapping it toggles the check, and an unchecked picture is left out of
                // the update.
                String url = PictureRequest.buildUrl("eventfeed", 100, 100, pictureId);
                postedImage.setImageUrl(url);
                postedImage.setChecked(true);
                postedImage.setVisibility(View.VISIBLE);
                postedImage.setOnClickListener(new CheckableThumbnailView.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postedImage.setChecked(!postedImage.isChecked());
                        switchPostButtonState();
                    }
                });
            } else {
                // Without a picture the hidden view stays unchecked, so hasPhoto is false and only
                // text can enable posting.
                postedImage.setChecked(false);
                postedImage.setVisibility(View.GONE);
            }

            listView.setVisibility(View.GONE);
            noImage.setVisibility(View.GONE);

            // Set directly, because the onTextChanged fired by setText above ran before the dialog
            // existed and changed nothing.
            postButton.setEnabled(true);
        }
    }


    private long getTrackerStartTime() {
        // Returns -1 unless a recording track id is stored; for example, a stored id of 42 returns
        // the start time of track 42 in milliseconds.
        long trackStartDate = -1;
        final long recordingTrackid = PreferencesUtils.getLong(getActivity(), R.string.recording_track_id_key);
        if (recordingTrackid != -1) {
            Track track = Track.getById(recordingTrackid);
            trackStartDate = track.startTime.getTime();
        }
        return trackStartDate;
    }

    public void setOnPostEventTimelineFeedCallback(PostEventTimelineFeedCallback callback){
        this.callback = callback;
    }

    private String getMessageFromEditText() {
        // Uses getDialog(), so it works only after the dialog exists; the same holds for the other
        // lookups below.
        EditText editText = (EditText)getDialog().findViewById(R.id.event_timeline_feed_form_edittext);
        return editText.getText().toString();
    }

    /**
     * Only a new post can have a selected path, so edits always get null here; their photo is
     * handled through the checked thumbnail instead.
     */
    private String getImagePathIfSelected() {
        String path = null;
        if(isNewPost()){
            HListView listView = (HListView)getDialog().findViewById(R.id.event_timeline_feed_form_listview);
            CameraThumbnailListAdapter adapter = (CameraThumbnailListAdapter)listView.getAdapter();
            List<String> selectedImagePath = adapter.getSelectedPicturePath();
            if(selectedImagePath != null && selectedImagePath.size() > 0){
                path = selectedImagePath.get(0);
            }
        }

        return path;
    }

    private void postNewTimelineFeed(String message) throws UnsupportedEncodingException {
        // Shown on the activity's fragment manager so it stays up after onClick dismisses this
        // form; each response handler dismisses it.
        final LemonadeProgressDialog progress = LemonadeProgressDialog.newInstance(true);
        progress.setMessage(R.string.dialog_progress_default);
        progress.show(getActivity().getSupportFragmentManager(), null);

        File picture = null;
        final String picturePath = getImagePathIfSelected();
        // Without a selection, picture stays null and setParams receives no file.
        if(picturePath != null){
            picture = new File(picturePath);
        }

        EventTimelinePostRequest eventTimelinePostRequest = new EventTimelinePostRequest(activity, sportsEvent, new Response.Listener<SportsEventFeed>() {
            @Override
            public void onResponse(SportsEventFeed response) {
                if(callback != null) {
                    callback.onPostEventTimelineFeed();
                }
                // Text-only posts and posts with a picture track different analytics events.
                if (picturePath == null){
                    GAnalyticsUtility.trackEvent(activity, R.array.E090601);
                } else {
                    GAnalyticsUtility.trackEvent(activity, R.array.E090602);
                }
                progress.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse: StatusCode = " + error.getStackTrace());
                progress.dismiss();
            }
        });

        eventTimelinePostRequest.setParams(message, picture);
        doRequest(eventTimelinePostRequest, false, true, networkErrorListener);
    }

    private void updateTimelineFeed(String feedId, String newMessage, String pictureId){
        final LemonadeProgressDialog progress = LemonadeProgressDialog.newInstance(true);
        progress.setMessage(R.string.dialog_progress_default);
        progress.show(getActivity().getSupportFragmentManager(), null);

        // The event id is sent as a string, and pictureId is null when the old picture was
        // unchecked or there was none.
        EventTimelineUpdateRequest request = new EventTimelineUpdateRequest(activity, String.valueOf(sportsEvent.sportsEventId), feedId, newMessage, pictureId, new Response.Listener<SportsEventFeed>() {
            @Override
            public void onResponse(SportsEventFeed response) {
                progress.dismiss();
                if(callback != null) {
                    callback.onPostEventTimelineFeed();
                }
                GAnalyticsUtility.trackEvent(activity, R.array.E090701);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                Log.d(TAG, "onErrorResponse: StatusCode = " + error.getStackTrace());
            }
        });
        doRequest(request, false, true, networkErrorListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.event_timeline_feed_form_post_button:
                String message = getMessageFromEditText();
                // Whitespace-only text becomes an empty string, while other text is sent
                // unchanged, surrounding spaces included.
                message = trimIfBlank(message);
                if(isNewPost()) {
                    try {
                        postNewTimelineFeed(message);
                    } catch (UnsupportedEncodingException e) {
                        // The checked exception from postNewTimelineFeed is rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                } else {
                    CheckableThumbnailView view = (CheckableThumbnailView) getDialog().findViewById(R.id.event_timeline_feed_form_selected_image);
                    String pictureId = null;
                    // The visibility test matters: an edit without a picture has a hidden,
                    // unchecked view, and only a visible, checked view keeps the old pictureId.
                    if(view.getVisibility() == View.VISIBLE && view.isChecked()){
                        pictureId = feedToEdit.pictureId;
                    }
                    updateTimelineFeed(feedToEdit.feed_id, message, pictureId);
                }
                // The form closes right after the request starts; the result arrives later through
                // the progress dialog and the callback.
                dismiss();
                break;
            case R.id.event_timeline_feed_form_cancel_button:
                dismiss();
                break;
            default:
        }
    }

    public interface PostEventTimelineFeedCallback{
        void onPostEventTimelineFeed();
    }

    /**
     * For example, "   " returns "" while " hi " stays " hi "; only text that is blank after
     * trimming is changed.
     */
    private String trimIfBlank(String message) {
        String ret = message;
        if(message.trim().isEmpty()){
            ret = message.trim();
        }

        return ret;
    }



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, so clearing all the text of a new post without a photo disables
        // posting again.
        switchPostButtonState();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void switchPostButtonState() {
        // getDialog() is null while onCreateDialog is still running, for example when setText in
        // createLayout fires onTextChanged, so this check skips those calls.
        if(getDialog() != null) {
            Button postButton = (Button) getDialog().findViewById(R.id.event_timeline_feed_form_post_button);
            // A photo alone or non-blank text alone is enough; text made only of spaces with no
            // photo leaves the button disabled.
            if (hasPhoto()) {
                postButton.setEnabled(true);
            } else if (hasMessage()) {
                postButton.setEnabled(true);
            } else  {
                postButton.setEnabled(false);
            }
        }
    }

    private boolean hasMessage() {
        EditText et = (EditText)getDialog().findViewById(R.id.event_timeline_feed_form_edittext);
        Editable editable = et.getText();
        boolean has = editable != null && !editable.toString().trim().isEmpty();
        return has;
    }

    /**
     * New posts count a selected thumbnail, and edits count the checked state of the existing
     * picture.
     */
    private boolean hasPhoto() {
        boolean has = false;
        if(isNewPost()) {//新規の場合
            String imagePath = getImagePathIfSelected();
            if(imagePath != null){
                has = true;
            }
        } else {//編集の場合
            CheckableThumbnailView ctv = (CheckableThumbnailView) getDialog().findViewById(R.id.event_timeline_feed_form_selected_image);
            has = ctv.isChecked();
        }

        return has;
    }

    private boolean isNewPost() {
        return feedToEdit == null;
    }
}
