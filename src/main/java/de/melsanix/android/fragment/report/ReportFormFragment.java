/*
 * Shows an editable form for a sports report and turns it into queued server requests when saved.
 * The report is either one already stored locally, looked up by numeric id, or a new one
 * identified by a hash and a time range. setupArguments fills the mode fields in onCreate,
 * onViewCreated fills the widgets from the stored report or from saved preferences, and the switch
 * listeners keep the sharing switches consistent with each other. Saving stores the switch
 * defaults, sends analytics events, queues report, performance data and photo requests through
 * RequestManagerService, and finishes the activity. A Facebook Session is kept active across the
 * lifecycle, and its status callback posts new tokens to the server, which is what lets the
 * Facebook switch turn on.
 */
package de.melsanix.android.fragment.report;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;

import de.melsanix.android.R;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.data.database.model.PerformanceData;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.data.database.model.SocialSetting;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.data.memory.LocalPicture;
import de.melsanix.android.data.memory.Picture;
import de.melsanix.android.data.memory.RemotePicture;
import de.melsanix.android.fragment.BaseFragment;
import de.melsanix.android.fragment.dialog.PictureCropDialog;
import de.melsanix.android.fragment.report.dialog.ReportDeleteAlertDialog;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.request.auth.TwitterAssociateRequest;
import de.melsanix.android.request.report.PerformanceDataUpdateRequest;
import de.melsanix.android.request.report.PhotoCreateRequest;
import de.melsanix.android.request.report.PhotoUpdateRequest;
import de.melsanix.android.request.report.ReportRequest;
import de.melsanix.android.request.setting.SocialSettingsRequest;
import de.melsanix.android.service.RequestManagerService;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.DateUtility;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.util.ImageUtility;
import de.melsanix.android.util.PreferenceUtility;
import de.melsanix.android.util.StringUtility;
import de.melsanix.android.util.apiadapter.ApiAdapterFactory;
import de.melsanix.android.util.apiadapter.BaseApiAdapter;
import de.melsanix.android.view.adapter.ThumbnailListAdapter;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Picture thumbnails are shown in a horizontal list whose adapter calls back into
 * onThumbnailClick. The adapter's selected and unselected pictures decide which photo requests are
 * sent on save.
 */
public class ReportFormFragment extends BaseFragment implements ThumbnailListAdapter.ThumbnailClickListener {

	private static final String TAG = ReportFormFragment.class.getSimpleName();

	/**
	 * These views are bound by RoboGuice to the layout inflated in onCreateView.
	 */
	@InjectView(R.id.report_form_title)
	EditText titleEditText;

	@InjectView(R.id.report_form_note)
	EditText noteEditText;

	@InjectView(R.id.share_lemonade_friends_switch)
	Switch friendsSwitch;

	@InjectView(R.id.share_lemonade_world_switch)
	Switch worldSwitch;

	@InjectView(R.id.report_form_data_stats)
	Switch statsSwitch;

	@InjectView(R.id.report_form_data_performance)
	Switch performanceSwitch;

	@InjectView(R.id.report_form_data_map)
	Switch mapSwitch;

	@InjectView(R.id.report_form_data_geofence)
	Switch geofenceSwitch;

	@InjectView(R.id.share_facebook_switch)
	Switch facebookSwitch;

	@InjectView(R.id.share_twitter_switch)
	Switch twitterSwitch;

	@InjectView(R.id.report_form_positive)
	Button positiveButton;

	@InjectView(R.id.report_form_negative)
	Button negativeButton;

	@InjectView(R.id.report_form_photo_list)
	HListView photoHorizontalListView;

	/**
	 * Backing list shared with thumbnailListAdapter. It is assigned in initViewFromReport or
	 * initViewFromHash before the adapter is built, and later appended to in place, so the adapter
	 * must be notified after each addition.
	 */
	private List<Picture> pictures;

	private ThumbnailListAdapter thumbnailListAdapter;

	/**
	 * Identifier sent with the report, performance data and photo requests. In id mode it is the
	 * decimal form of the local report id; in hash mode it is the report hash.
	 */
	private String reportUpdateId;

	private PerformanceData performanceData;

	private Report report;

	/**
	 * Set only in hash mode, and passed as the content identifier when a performance data record
	 * is created.
	 */
	private String contentHash;

	private SocialSetting facebookSetting;

	private SocialSetting twitterSetting;

	/**
	 * startDate, endDate and sportsTypeId keep -1 unless the fragment was created by
	 * newInstanceByHash.
	 */
	private long startDate = -1;

	private long endDate = -1;

	private int sportsTypeId = -1;

	private boolean storeDefaultSwitchValues = false;

	/**
	 * A single callback instance, so the object added in onStart is the same one removed in onStop
	 * and passed to the session open requests.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	/**
	 * Any id other than -1 selects id mode in setupArguments, which then loads the report and its
	 * performance data from the local database.
	 */
	public static ReportFormFragment newInstanceById(int reportId) {
		ReportFormFragment reportFormFragment = new ReportFormFragment();
		Bundle argumentsBundle = new Bundle();
		argumentsBundle.putInt("report_id", reportId);
		argumentsBundle.putString("report_hash", null);
		reportFormFragment.setArguments(argumentsBundle);
		return reportFormFragment;
	}

	/**
	 * Hash mode: report_id is set to -1, the marker setupArguments checks before reading the hash,
	 * content hash, time range and sports type instead of looking up a stored report.
	 */
	public static ReportFormFragment newInstanceByHash(String reportHash, String contentHash, long startDate, long endDate, int sportsTypeId) {
		ReportFormFragment reportFormFragment = new ReportFormFragment();
		Bundle argumentsBundle = new Bundle();
		argumentsBundle.putInt("report_id", -1);
		argumentsBundle.putString("report_hash", reportHash);
		argumentsBundle.putString("content_hash", contentHash);
		argumentsBundle.putLong("start_date", startDate);
		argumentsBundle.putLong("end_date", endDate);
		argumentsBundle.putInt("sports_type_id", sportsTypeId);
		reportFormFragment.setArguments(argumentsBundle);
		return reportFormFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are read before any view exists, because onViewCreated relies on report,
		// performanceData and the mode fields being set.
		setupArguments();
		setHasOptionsMenu(true);

		// An already active Facebook session is reused. Otherwise the one saved by
		// onSaveInstanceState is restored, and a fresh session is created only when nothing could
		// be restored, so an active session exists for onStart, onStop and the switch listeners.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(activity);
			}
			Session.setActiveSession(session);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Attaches the shared status callback while the fragment is started; onStop removes the
		// same instance again.
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Writes the session into the bundle so that onCreate can pass the bundle to
		// Session.restoreSession after the fragment is recreated.
		Session session = Session.getActiveSession();
		Session.saveSession(session, savedInstanceState);
	}

	/**
	 * Only the two opened states act. OPENED posts the token with refresh true, and
	 * OPENED_TOKEN_UPDATED posts it with refresh false, so a failed post after a token update does
	 * not refresh permissions again. The other states are only logged.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (state.equals(SessionState.OPENED)) {
				Log.i(TAG, "Session opened...");
				authFacebookToken(session.getAccessToken(), true);
			} else if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				Log.i(TAG, "Session opened token updated...");
				authFacebookToken(session.getAccessToken(), false);
			} else if (state.equals(SessionState.OPENING)) {
				Log.i(TAG, "Session opening...");
			} else if (state.equals(SessionState.CLOSED)) {
				Log.i(TAG, "Session closed...");
			} else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
				Log.i(TAG, "Session closed login failed...");
			}
		}
	}

	/**
	 * Posts the Facebook access token to the settings endpoint while a progress dialog is shown.
	 * On success the Facebook switch is turned on only if the session already holds the publish
	 * permission, so a session with read permissions alone leaves it off. On failure the error is
	 * shown over the switch, and when refresh is set and the session is not closed, the session's
	 * permissions are refreshed.
	 */
	private void authFacebookToken(String token, final boolean refresh) {
		showProgress(R.string.dialog_progress_connect, true);
		SocialSettingsRequest settingsRequest = new SocialSettingsRequest(activity, "facebook", Request.Method.POST,
			new Response.Listener<Setting>() {

				@Override
				public void onResponse(Setting response) {
					String publishActionsPermission = getResources().getString(R.string.facebook_publish_actions_permission);
					Session session = Session.getActiveSession();
					if (session.isPermissionGranted(publishActionsPermission)) {
						// The listener is detached around setChecked so that turning the switch on
						// here does not rerun facebookChecked and start another login.
						facebookSwitch.setOnCheckedChangeListener(null);
						facebookSwitch.setChecked(true);
						facebookSwitch.setOnCheckedChangeListener(facebookChecked);
					}
					dismissProgress();
					Log.d(TAG, "Settings updated: " + response.toString());
				}
			},
			new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					dismissProgress();
					showErrorOnViewTop(facebookSwitch, error, Toast.LENGTH_SHORT);
					Log.d(TAG, "Show error for auth failed: " + error.getMessage());

					Session session = Session.getActiveSession();
					if (refresh && !session.isClosed()) {
						session.refreshPermissions();
					}
				}
			}
		);
		// The token is added to the request parameters before the request is dispatched.
		settingsRequest.setTokenParams(token);
		doRequest(settingsRequest, networkErrorListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only successful gallery picks that return an intent are handled; any other request code,
		// or a cancelled pick, is ignored.
		if (resultCode == activity.RESULT_OK) {
			switch (requestCode) {
				case ConstUtility.REQUEST_CODE_GALLERY:
					if (intent != null) {
					    handleGalleryResult(intent);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Turns the picked gallery items into file paths and lets the user crop them in
	 * PictureCropDialog. The API adapter extracts the URIs from the intent, which can hold several
	 * items because the picker allows multiple selection. A null or empty result returns early and
	 * opens no dialog.
	 */
	public void handleGalleryResult(Intent intent) {
		BaseApiAdapter baseApiAdapter = ApiAdapterFactory.getApiAdapter();
		List<Uri> uris = baseApiAdapter.getUris(intent);

		if (uris == null || uris.isEmpty()) {
			return;
		}

		ArrayList<String> imagePaths = new ArrayList<String>();
		for (Uri uri : uris) {
		    imagePaths.add(ImageUtility.getRealPathFromURI(activity, uri));
		}

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		PictureCropDialog cropDialog = PictureCropDialog.newInstance(imagePaths);
		cropDialog.setListener(new PictureCropDialog.PictureCropListener() {

			@Override
			public void onPictureCropped(List<String> imagePaths) {
				// Each cropped path becomes a LocalPicture appended to the shared list, and
				// notifyDataSetChanged makes the new thumbnails appear.
				for (String path : imagePaths) {
					pictures.add(new LocalPicture(activity, path, true));
				}

				thumbnailListAdapter.notifyDataSetChanged();
				GAnalyticsUtility.trackEvent(getActivity(), R.array.E140201);
			}

			@Override
			public void onPictureCropFailed() {
				showErrorOnBottom(R.string.picture_crop_failed, Toast.LENGTH_SHORT);
			}

		});
		cropDialog.show(fragmentManager, null);
	}

	/**
	 * Chooses the mode from report_id: any value other than -1 is a local report id, while -1
	 * means the remaining arguments describe a new report. For example, report_id 42 gives
	 * reportUpdateId "42". If that id matches no stored report, report stays null and
	 * onViewCreated falls back to initViewFromHash with the -1 defaults.
	 */
	public void setupArguments() {
		if (getArguments() != null) {
			int reportId = getArguments().getInt("report_id");
			if (reportId != -1) {
				reportUpdateId = Integer.toString(reportId);
				report = Report.getReportById(reportId);
				if (report != null) {
					performanceData = report.performanceData();
				}
			} else {
				reportUpdateId = getArguments().getString("report_hash");
				contentHash = getArguments().getString("content_hash");
				startDate = getArguments().getLong("start_date");
				endDate = getArguments().getLong("end_date");
				sportsTypeId = getArguments().getInt("sports_type_id");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_report_form, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The view is filled before any checked-change listener is attached, so the setChecked
		// calls made during filling trigger none of the cross-switch rules. The enabled states are
		// therefore set directly at the end of this method.
		if (!initViewFromReport()) {
			initViewFromHash();
		}

		positiveButton.setOnClickListener(onSaveClick);

		// Built after the init step, because the init methods assign the pictures list that the
		// adapter wraps.
		thumbnailListAdapter = new ThumbnailListAdapter(activity, pictures, this);
		createListFooter();
		photoHorizontalListView.setAdapter(thumbnailListAdapter);

		titleEditText.setOnEditorActionListener(editorActionListener);

		mapSwitch.setOnCheckedChangeListener(mapChecked);
		friendsSwitch.setOnCheckedChangeListener(friendsChecked);
		worldSwitch.setOnCheckedChangeListener(worldChecked);
		facebookSwitch.setOnCheckedChangeListener(facebookChecked);
		twitterSwitch.setOnCheckedChangeListener(twitterChecked);

	    // Loaded here and read by the Facebook and Twitter listeners to decide whether an account
	    // still needs connecting.
	    facebookSetting = SocialSetting.getSocialSettingByService("facebook");
	    twitterSetting = SocialSetting.getSocialSettingByService("twitter");

		// Geofence follows the map switch, and the two social switches are enabled only while
		// world sharing is on, which matches mapChecked and updateSocialSwitches.
		geofenceSwitch.setEnabled(mapSwitch.isChecked());
		facebookSwitch.setEnabled(worldSwitch.isChecked());
		twitterSwitch.setEnabled(worldSwitch.isChecked());
	}

	/**
	 * Fills the form from the stored report and returns true, or returns false without touching
	 * the view when no report was loaded. A reported report shows its server pictures and offers
	 * Delete. An unreported one builds local pictures from ImageUtility.updateThumbnailPictures
	 * for its posted time and offers Cancel. It then applies the saved switch defaults, which
	 * overwrite the values just copied from the report and its performance data.
	 */
	public boolean initViewFromReport() {
		if (report != null) {
			setCustomActionBarTitle(R.layout.custom_action_bar_text, R.id.text_action_bar_textview, report.getTrackerTypeText());

			titleEditText.setText(report.title);
			noteEditText.setText(report.note);
			friendsSwitch.setChecked(report.isSharedFriends());
			worldSwitch.setChecked(report.isSharedWorld());

			if (performanceData != null) {
				statsSwitch.setChecked(performanceData.displayStats);
				performanceSwitch.setChecked(performanceData.displayGraph);
				mapSwitch.setChecked(performanceData.displayMap);
				geofenceSwitch.setChecked(performanceData.geofence);
			}

			if (report.isReported) {
				pictures = RemotePicture.createList(report, true);

				negativeButton.setText(R.string.dialog_delete);
				negativeButton.setOnClickListener(onDeleteClick);
			} else {
				pictures = LocalPicture.createList(getActivity(),
						ImageUtility.updateThumbnailPictures(getActivity(), report.postedAt.getTime()), true);

				negativeButton.setText(R.string.dialog_cancel);
				negativeButton.setOnClickListener(onCancelClick);

				loadDefaultSwitchValues();
			}

			return true;
		}

		return false;
	}

	public void initViewFromHash() {
		// Used for new reports and for ids with no stored report. The title comes from the sports
		// type, and the switches always start from the saved defaults.
		setCustomActionBarTitle(R.layout.custom_action_bar_text, R.id.text_action_bar_textview,
				StringUtility.getSportsTypeString(SportsType.getBySportsTypeId(sportsTypeId)));

		// With startDate -1 the pictures list starts empty.
		if (startDate != -1) {
			pictures = LocalPicture.createList(getActivity(),
					ImageUtility.updateThumbnailPictures(getActivity(), startDate), true);
		} else {
			pictures = new ArrayList<Picture>();
		}

		negativeButton.setText(R.string.dialog_cancel);
		negativeButton.setOnClickListener(onCancelClick);

		loadDefaultSwitchValues();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Clearing first drops items added by the activity or by other fragments, so only the
		// report form menu is shown.
		menu.clear();
		menuInflater.inflate(R.menu.report_form, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_report_save) {
			// Saving finishes the activity, but the event is still tracked and the superclass
			// still receives the item.
			saveReport();
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140101);
		}
		return super.onOptionsItemSelected(item);
	}

	/*************************************
	 * OnClick Listener
	 *************************************/

	public CompoundButton.OnCheckedChangeListener mapChecked = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			geofenceSwitch.setEnabled(isChecked);
		}
	};

	/**
	 * Turning the switch on never keeps it on directly: it is reset to off first, and turned back
	 * on here only when the publish permission is already granted. Without a connected Facebook
	 * account, a read session is opened with the connect permissions. With an account but no
	 * publish permission, publishing is requested instead. In those cases the switch is turned on
	 * later by authFacebookToken. Turning the switch off needs no further action.
	 */
	public CompoundButton.OnCheckedChangeListener facebookChecked = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				buttonView.setOnCheckedChangeListener(null);
				buttonView.setChecked(false);
				buttonView.setOnCheckedChangeListener(this);
			} else {
				return;
			}

			Session session = Session.getActiveSession();
			String publishActionsPermission = getResources().getString(R.string.facebook_publish_actions_permission);
			String[] connectPermissions = getResources().getStringArray(R.array.facebook_connect_permissions);
			String[] publishPermissions = getResources().getStringArray(R.array.facebook_publish_permissions);

			if (!facebookSetting.isConnected()) {
				// A session that is neither opened nor closed, such as a newly created one, can be
				// opened in place; otherwise openActiveSession makes a new active session and
				// allows the login UI.
				if (!session.isOpened() && !session.isClosed()) {
					session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback).setPermissions(connectPermissions));
				} else {
					Session.openActiveSession(activity, true, Arrays.asList(connectPermissions), statusCallback);
				}
				return;
			} else if (!session.isPermissionGranted(publishActionsPermission)) {
				if (!session.isOpened() && !session.isClosed()) {
					session.openForPublish(new Session.OpenRequest(activity).setCallback(statusCallback).setPermissions(publishPermissions));
				} else if (session.isOpened() && !session.isPermissionGranted(publishActionsPermission)) {
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, publishPermissions));
				} else {
					// Reached only for a closed session, since the opened case is handled above. A
					// closed session is not reopened, so a new session is opened for publishing
					// and made active.
					session = new Session(activity);
					session.openForPublish(new Session.OpenRequest(activity).setCallback(statusCallback).setPermissions(publishPermissions));
					Session.setActiveSession(session);
				}
			} else {
				buttonView.setOnCheckedChangeListener(null);
				buttonView.setChecked(true);
				buttonView.setOnCheckedChangeListener(this);
			}
		}
	};

	public CompoundButton.OnCheckedChangeListener twitterChecked = new CompoundButton.OnCheckedChangeListener() {
		// Only an attempt to turn the switch on without a connected Twitter account acts here: the
		// switch is reset to off and an association request is started with the activity's return
		// intent string. When the account is connected, or when the switch is turned off, the
		// change stands as made.
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked && !twitterSetting.isConnected()) {
				buttonView.setOnCheckedChangeListener(null);
				buttonView.setChecked(false);
				buttonView.setOnCheckedChangeListener(this);
			} else {
				return;
			}

			TwitterAssociateRequest settingsRequest = new TwitterAssociateRequest(activity, activity.getReturnIntentString(),
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG, "Show error for twitter failed: " + error.getMessage());
					}

				}
			);
			doRequest(settingsRequest, networkErrorListener);
		}
	};

	/**
	 * Together with worldChecked, keeps world sharing a subset of friends sharing. Unchecking
	 * friends also unchecks world and clears the social switches, with worldChecked detached so
	 * the two listeners do not call each other.
	 */
	public CompoundButton.OnCheckedChangeListener friendsChecked = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!isChecked && worldSwitch.isChecked()) {
				worldSwitch.setOnCheckedChangeListener(null);
				worldSwitch.setChecked(false);
				worldSwitch.setOnCheckedChangeListener(worldChecked);

				updateSocialSwitches(false);
			}
		}
	};

	/**
	 * Checking world also checks friends, with friendsChecked detached during the change. The
	 * social switches then follow the new world state in both directions.
	 */
	public CompoundButton.OnCheckedChangeListener worldChecked = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked && !friendsSwitch.isChecked()) {
				friendsSwitch.setOnCheckedChangeListener(null);
				friendsSwitch.setChecked(true);
				friendsSwitch.setOnCheckedChangeListener(friendsChecked);
			}

			updateSocialSwitches(isChecked);
		}
	};

	/**
	 * Leaves the form without queuing any request; only an analytics event is sent.
	 */
	public View.OnClickListener onCancelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140501);
			activity.finish();
		}
	};

	public View.OnClickListener onSaveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveReport();
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140102);
		}

	};

	/**
	 * Deleting goes through a confirmation dialog. With no stored report there is nothing to
	 * delete, so the fragment is popped from the back stack instead.
	 */
	public View.OnClickListener onDeleteClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (report != null) {
				ReportDeleteAlertDialog deleteAlertDialog = ReportDeleteAlertDialog.newInstance(report.reportId);
				deleteAlertDialog.setListener(new ReportDeleteAlertDialog.ReportDeleteAlertDialogListener() {

					@Override
					public void onDelete() {
						deleteReport();
					}

					@Override
					public void onCancel() {
						// do nothing
					}

				});
				showDialogFragment(deleteAlertDialog, "reportDeleteDialog", true);
			} else {
				Log.d(TAG, "Report is null when trying to delete.");
				activity.getSupportFragmentManager().popBackStackImmediate();
			}
		}
	};

	/**
	 * The footer works as an add-photo button at the end of the thumbnail list. It opens the image
	 * picker for multiple local images, and the result returns to onActivityResult under
	 * REQUEST_CODE_GALLERY. It is added before onViewCreated calls setAdapter.
	 */
	public void createListFooter() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = inflater.inflate(R.layout.footer_layout, null, false);
        ImageView footerImageView = (ImageView) footer.findViewById(R.id.footer_imageview);

        footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
				    Intent.ACTION_PICK,
				    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
				);
			    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				intent.setType("image/*");

				startActivityForResult(intent, ConstUtility.REQUEST_CODE_GALLERY);
			}
		});

        photoHorizontalListView.addFooterView(footer);
    }

	/**
	 * The defaults are stored and the analytics events sent from the switch states before the
	 * requests are queued, and all requests are queued before the activity finishes. A new report
	 * has no stored record, so MeActivity is started with its parent stack before the activity
	 * finishes.
	 */
	public void saveReport() {
		storeDefaultSwitchValues();
		trackDefaultSwitchValues();

		updateAll();

		if (report == null) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MeActivity.class);
			TaskStackBuilder.create(getActivity())
			.addParentStack(MeActivity.class)
			.addNextIntent(intent)
			.startActivities();
		}

		activity.setResult(ConstUtility.RESULT_CODE_REPORT_FORM_UPDATE);
		activity.finish();
	}

	/**
	 * Queues four kinds of request in this order: the report fields, its performance data,
	 * deletions of remote photos, and uploads of new local photos.
	 */
	public void updateAll() {
		updateReport();
		updatePerformanceData();
		updateRemotePhotos();
		updateLocalPhotos();
	}

	public void updateReport() {
		// Sends a PUT to the report named by reportUpdateId, with no response listeners. Privacy
		// is built from the friends and world switches, and the share targets from the Facebook
		// and Twitter switches.
		ReportRequest updateRequest = new ReportRequest(activity, Request.Method.PUT, reportUpdateId, null, null);
		updateRequest.setTitle(titleEditText.getText().toString());
		updateRequest.setNote(noteEditText.getText().toString());
		updateRequest.setPrivacy(StringUtility.createPrivacyString(friendsSwitch.isChecked(), worldSwitch.isChecked()));
		updateRequest.setToShare(StringUtility.createToShareString(facebookSwitch.isChecked(), twitterSwitch.isChecked()));

		// Only a new report, one without a stored record, gets a posted time of now and the
		// device's time zone offset in minutes.
		if (report == null) {
			updateRequest.setPostedAt(new Date(System.currentTimeMillis()));
			updateRequest.setTimeDelta(DateUtility.getMinutesTimeZoneOffset());
		}

		RequestManagerService.addRequest(activity, updateRequest);
	}

	public void updatePerformanceData() {
		PerformanceDataUpdateRequest updateRequest;

		// Without a stored record or its performance data, the request uses the content hash, time
		// range and sports type from the arguments. With them, it reuses the stored content id,
		// sports type and start and end times. In both cases the four display switches come from
		// the form.
		if (report == null || report.performanceData() == null) {
			updateRequest = new PerformanceDataUpdateRequest(activity, reportUpdateId, contentHash, null, null);
			updateRequest.setParams(sportsTypeId, new Date(startDate), new Date(endDate),
					mapSwitch.isChecked(), performanceSwitch.isChecked(), statsSwitch.isChecked(),
					geofenceSwitch.isChecked());
		} else {
			PerformanceData performanceData = report.performanceData();

			updateRequest = new PerformanceDataUpdateRequest(activity, reportUpdateId,
					String.valueOf(performanceData.performanceContentId), null, null);
			updateRequest.setParams(performanceData.sportsType.sportsTypeId, performanceData.startTime, performanceData.endTime,
					mapSwitch.isChecked(), performanceSwitch.isChecked(), statsSwitch.isChecked(),
					geofenceSwitch.isChecked());
		}

		RequestManagerService.addRequest(activity, updateRequest);
	}

	public void updateRemotePhotos() {
		// Remote photos that are unselected in the thumbnail list are removed on the server, with
		// one DELETE per picture content id.
		List<RemotePicture> selectedRemotePhotos = thumbnailListAdapter.getUnselectedPictures(RemotePicture.class);
		for (RemotePicture remotePicture : selectedRemotePhotos) {
			PhotoUpdateRequest updateRequest = new PhotoUpdateRequest(activity, Request.Method.DELETE, reportUpdateId,
					remotePicture.getContent().pictureContentId, null, null);
			RequestManagerService.addRequest(activity, updateRequest);
		}
	}

	public void updateLocalPhotos() {
		// Each selected local picture is uploaded to the report from its file path, stamped with
		// the current time.
		List<LocalPicture> selectedLocalPhotos = thumbnailListAdapter.getSelectedPictures(LocalPicture.class);
		for (LocalPicture localPicture : selectedLocalPhotos) {
			PhotoCreateRequest createRequest = new PhotoCreateRequest(activity, reportUpdateId, null, null);
			createRequest.setParams(localPicture.getImagePath(), new Date(System.currentTimeMillis()));
			RequestManagerService.addRequest(activity, createRequest);
		}
	}

	@Override
	public void onThumbnailClick(Picture picture) {
		// Thumbnail clicks are only logged, for either kind of picture.
		if (picture instanceof RemotePicture) {
			Log.d(TAG, "Remote Thumbnail clicked");
		} else if (picture instanceof LocalPicture) {
			Log.d(TAG, "Local Thumbnail clicked");
		}
	}

	/**
	 * Enables both social switches only while world sharing is on. When it goes off, both are also
	 * unchecked, with their listeners detached so no connect or publish flow starts.
	 */
	public void updateSocialSwitches(boolean isChecked) {
		facebookSwitch.setEnabled(isChecked);
		twitterSwitch.setEnabled(isChecked);

		if (isChecked) {
			return;
		}

		facebookSwitch.setOnCheckedChangeListener(null);
		facebookSwitch.setChecked(false);
		facebookSwitch.setOnCheckedChangeListener(facebookChecked);

		twitterSwitch.setOnCheckedChangeListener(null);
		twitterSwitch.setChecked(false);
		twitterSwitch.setOnCheckedChangeListener(twitterChecked);
	}

	/**
	 * Sends a DELETE for the stored report. On success the activity finishes with
	 * RESULT_CODE_REPORT_FORM_DELETE and the deleted id in the result data; on failure the
	 * progress dialog is dismissed and the error is logged. Within this file it is called from the
	 * delete dialog, which is shown only when report is non-null.
	 */
	public void deleteReport() {
		showProgress(R.string.dialog_progress_delete, false);

		BaseRequest<Report> deleteRequest = new ReportRequest(activity, Request.Method.DELETE, String.valueOf(report.reportId),
			new Response.Listener<Report>() {

				@Override
				public void onResponse(Report response) {
					dismissProgress();

					Intent data = new Intent();
					if (report != null) {
						data.putExtra("report_id", report.reportId);
					}
					activity.setResult(ConstUtility.RESULT_CODE_REPORT_FORM_DELETE, data);

					GAnalyticsUtility.trackEvent(getActivity(), R.array.E210601);
					activity.finish();
				}
			},
			new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					dismissProgress();
					Log.d(TAG, "Report delete failed : " + error);
				}
			}
		);

		doRequest(deleteRequest, false, true, networkErrorListener);
	}

	/**
	 * Restores the last saved sharing and display choices, using false for any key never stored.
	 * Geofence always starts checked, while whether it can be changed still follows the map
	 * switch.
	 */
	public void loadDefaultSwitchValues() {
		Log.d(TAG, "loadDefaultSwitchValues");
		storeDefaultSwitchValues = true;

		SharedPreferences preference = PreferenceUtility.getSharedPreference();

		statsSwitch.setChecked(preference.getBoolean("report_form_statistics", false));
		performanceSwitch.setChecked(preference.getBoolean("report_form_performance_data", false));
		mapSwitch.setChecked(preference.getBoolean("report_form_map", false));

		friendsSwitch.setChecked(preference.getBoolean("report_form_lemonade_friends", false));
		worldSwitch.setChecked(preference.getBoolean("report_form_lemonade_world", false));

		// geofenceSwitch is enabled/disabled based on mapSwitch checked
		geofenceSwitch.setChecked(true);
	}

	/**
	 * Persists five switch values for the next form; geofence, Facebook and Twitter are not
	 * stored. commit writes synchronously before saveReport continues.
	 */
	public void storeDefaultSwitchValues() {
		Log.d(TAG, "storeDefaultSwitchValues");
		SharedPreferences.Editor editor = PreferenceUtility.getEditor();

		editor.putBoolean("report_form_statistics", statsSwitch.isChecked());
		editor.putBoolean("report_form_performance_data", performanceSwitch.isChecked());
		editor.putBoolean("report_form_map", mapSwitch.isChecked());

		editor.putBoolean("report_form_lemonade_friends", friendsSwitch.isChecked());
		editor.putBoolean("report_form_lemonade_world", worldSwitch.isChecked());

		editor.commit();
	}

	/**
	 * Sends one analytics event for each of seven switches, choosing the checked or the unchecked
	 * event of each pair. Geofence is not tracked.
	 */
	private void trackDefaultSwitchValues() {
		if (statsSwitch.isChecked()) {
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140301);
		} else {
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140302);
		}

		if (performanceSwitch.isChecked()) {
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140303);
		} else {
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140304);
		}

		if (mapSwitch.isChecked()) {
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140305);
		} else {
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140306);
		}

		if (friendsSwitch.isChecked()) {
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140401);
		} else {
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140402);
		}

		if (worldSwitch.isChecked()) {
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140403);
		} else {
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140404);
		}

		if (facebookSwitch.isChecked()) {
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140405);
		} else {
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140406);
		}

		if (twitterSwitch.isChecked()) {
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140407);
		} else {
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E140408);
		}
	}

}
