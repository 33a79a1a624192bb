/*
 * Builds an AlertDialog for one notification: the sender's picture, the message text and a follow
 * button. newInstance stores the notification id and the user id in the argument bundle under
 * fixed keys. onCreateDialog reads those keys back, loads the notification by id and fills the
 * views from it.
 */
package de.melsanix.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Notification;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.view.FollowButton;
import de.melsanix.android.view.FontTextView;

public class NotificationDialogFragment extends LemonadeDialogFragment {

	public static final String TAG = NotificationDialogFragment.class.getSimpleName();

	/**
	 * The ids go into the arguments bundle, so they are available again when the framework
	 * recreates the fragment.
	 */
	public static NotificationDialogFragment newInstance(int notificationId, int userId) {
		NotificationDialogFragment fragment = new NotificationDialogFragment();
		Bundle b = new Bundle();
		b.putInt("user_id", userId);
		b.putInt("notification_id", notificationId);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder builder) {
		// The root view is inflated and given to the builder first; its children are then filled
		// through the same view object.
		View contentView = getRootView(R.layout.dialog_notification);
		builder.setView(contentView);

		Bundle args = getArguments();
		int userId = args.getInt("user_id");
		int notificationId = args.getInt("notification_id");
		// The notification is looked up every time the dialog is built, and the message shown
		// comes from that record.
		Notification notification = Notification.getNotificationById(notificationId);
		String message = notification.message;

		NetworkImageView iconImageView = (NetworkImageView) contentView.findViewById(R.id.dialog_notification_icon_imageview);
		// Width and height of the requested picture both come from the medium icon diameter
		// dimension, truncated to whole pixels by the int cast. The picture name and id from the
		// notification complete the URL.
		iconImageView.setImageUrl(PictureRequest.buildUrl(notification.pictureName, (int) getResources().getDimension(R.dimen.medium_user_icon_diameter), (int) getResources().getDimension(R.dimen.medium_user_icon_diameter), notification.pictureId), imageLoader);
		// Volley's NetworkImageView shows this default image while the URL is loading or when none
		// is set.
		iconImageView.setDefaultImageResId(R.drawable.common_user_default);

		FontTextView msgText = (FontTextView) contentView.findViewById(R.id.dialog_notification_message_textview);
		msgText.setText(message);

		FollowButton followButton = (FollowButton) contentView.findViewById(R.id.dialog_notification_followbutton);
		// The button state is set from the user with the passed id; getOrCreateUser is used even
		// if no such user exists yet.
		followButton.updateButtonState(User.getOrCreateUser(userId));

		return builder.create();
	}
}
