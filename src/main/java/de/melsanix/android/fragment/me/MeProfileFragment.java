/*
 * Shows one user's profile, either the signed-in user or another user picked by id, and lets the
 * viewer act on it. The profile loads through a network request on first display and on each
 * pull-to-refresh. Every successful response, whether from loading, following, blocking, approving
 * or editing, replaces the shared `user` field and calls update(), which rebinds all views and
 * listeners from it. On the signed-in user's own profile, tapping pictures and texts opens popup
 * menus that lead to edit dialogs or to gallery and camera intents, and the picked image comes
 * back through onActivityResult to be uploaded. All popup menus report clicks to the fragment
 * itself, which tries three item-id switches in turn.
 */
package de.melsanix.android.fragment.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import de.melsanix.android.R;
import de.melsanix.android.activity.FollowersActivity;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.BaseFragment;
import de.melsanix.android.fragment.dialog.SingleTextDialogFragment;
import de.melsanix.android.fragment.dialog.UnfollowAlertDialog;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.request.me.ApproveRequest;
import de.melsanix.android.request.me.BlockRequest;
import de.melsanix.android.request.me.CancelRequest;
import de.melsanix.android.request.me.CoverPictureRequest;
import de.melsanix.android.request.me.DeclineRequest;
import de.melsanix.android.request.me.FollowRequest;
import de.melsanix.android.request.me.ProfilePictureRequest;
import de.melsanix.android.request.me.ProfileRequest;
import de.melsanix.android.request.me.ProfileUpdateTextRequest;
import de.melsanix.android.request.me.UnBlockRequest;
import de.melsanix.android.request.me.UnFollowRequest;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.FileUtility;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.util.ImageUtility;
import de.melsanix.android.view.FollowButton;

import java.io.File;
import java.io.IOException;

import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements three listener interfaces so the fragment itself gets popup menu clicks,
 * pull-to-refresh starts and follow button callbacks.
 */
public class MeProfileFragment extends BaseFragment
        implements PopupMenu.OnMenuItemClickListener, OnRefreshListener, FollowButton.OnFollowClickListener {

    /**
     * Log tag for every Log.d call in this class.
     */
    public static final String TAG = MeProfileFragment.class.getSimpleName();
    /**
     * Stays -1 unless onCreate finds a positive "user_id" argument, and is passed unchanged to
     * ProfileRequest in requestProfile.
     */
    private int userId = -1;
    /**
     * The profile being shown. It is read by update(), the menus and the click listeners, and
     * replaced by every successful response. onViewCreated and onResume check it for null before
     * drawing.
     */
    private User user;

    /**
     * Views injected by RoboGuice from the inflated layout; the code uses them only from
     * onViewCreated onward.
     */
    @InjectView(R.id.me_profile_layout)
    PullToRefreshLayout profileLayout;
    @InjectView(R.id.me_profile_cover)
    NetworkImageView coverImageView;
    @InjectView(R.id.me_profile_icon)
    NetworkImageView iconImageView;
    @InjectView(R.id.me_profile_cover_title)
    TextView coverTextView;
    @InjectView(R.id.me_profile_about)
    TextView aboutTextView;
    @InjectView(R.id.me_profile_name)
    TextView nameTextview;
    @InjectView(R.id.me_profile_followers_count)
    TextView followersCountTextView;
    @InjectView(R.id.me_profile_following_count)
    TextView followingCountTextView;
    @InjectView(R.id.me_profile_follows_me)
    TextView followsMeTextView;
    /**
     * Its state comes from user through updateButtonState in setupUserStatus, and its clicks
     * arrive at the OnFollowClickListener methods near the end of the class.
     */
    @InjectView(R.id.me_profile_user_interaction_send_button)
    FollowButton userInteractionSend;
    /**
     * Visible only for another user who is not blocked and has a received request; its click opens
     * the accept/decline popup.
     */
    @InjectView(R.id.me_profile_user_interaction_receive_button)
    Button userInteractionReceive;
    /**
     * Made visible only on other users' profiles, where it opens the unfollow/block popup.
     */
    @InjectView(R.id.me_profile_friends_action_overflow)
    ImageView friendsActionOverflow;
    @InjectView(R.id.me_profile_followers_layout)
    RelativeLayout followersLayout;

    /**
     * Absolute path of the file the camera app was told to write into. It is saved in
     * onSaveInstanceState and restored in onCreate, so it is still set when onActivityResult runs
     * on a recreated fragment, which reads it when the result carries no data URI.
     */
    String currentPhotoPath;
    /**
     * True until the first profile response succeeds; initView starts the spinner and request only
     * while it is true.
     */
    private boolean firstLoad = true;

    /**
     * Stores the id in the fragment arguments under "user_id", so it survives recreation; an id of
     * zero or below makes onCreate show the signed-in user instead.
     */
    public static MeProfileFragment newInstance(int userId) {
        MeProfileFragment fragment = new MeProfileFragment();
        Bundle args = new Bundle();
        args.putInt("user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera file path after recreation; it may be null if no photo was
        // started.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("current_photo_path");
        }
        Bundle args = getArguments();
        // Only a positive id counts. For example, newInstance(0) leaves userId at -1 and user set
        // to User.getMe(), while newInstance(42) sets userId to 42.
        if (args != null && args.containsKey("user_id") && args.getInt("user_id") > 0) {
            Log.d(TAG, "USERID " + args.getInt("user_id"));
            userId = args.getInt("user_id");
            // Gives a User to draw right away in onViewCreated, before the network response
            // arrives.
            user = User.getOrCreateUser(userId);
        } else {
            user = User.getMe();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null, so a restored fragment reads back the same value.
        outState.putString("current_photo_path", currentPhotoPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Options.Builder optionsBuilder = Options.create();
        optionsBuilder.refreshOnUp(true);
        // Now give the ActionBarPullToRefresh library the Activity to use, and the PullToRefreshLayout instance
        ActionBarPullToRefresh.from(activity)
                .allChildrenArePullable()
                .listener(this)
                .options(optionsBuilder.build())
                .setup(profileLayout);

        // Volley's NetworkImageView shows this drawable until the portrait loads, or when it has
        // no image.
        iconImageView.setDefaultImageResId(R.drawable.common_user_default);
        // Draws whatever user holds now, then initView fetches fresh data from the server.
        if (user != null) {
            update();
        }
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds views from the current user each time the fragment returns to the foreground,
        // for example after the followers screen or an image picker.
        if (user != null) {
            update();
        }
    }

    public void initView() {
        // After the first success, profile data reloads only through pull-to-refresh. If the first
        // request fails, firstLoad stays true, so a recreated view requests again.
        if (firstLoad) {
            profileLayout.setRefreshing(true);
            requestProfile();
        }
    }

    /**
     * Success replaces user, stops the spinner, redraws and clears firstLoad. Failure only stops
     * the spinner and keeps the old data on screen.
     */
    public void requestProfile() {
        ProfileRequest profileRequest =
                new ProfileRequest(getActivity(), this.userId, new Response.Listener<User>() {
                    @Override
                    public void onResponse(User response) {
                        user = response;
                        profileLayout.setRefreshComplete();
                        update();
                        firstLoad = false;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        profileLayout.setRefreshComplete();
                    }
                });
        doRequest(profileRequest, networkErrorListener);
    }

    /**
     * Requires a non-null user. It sets every view, hint and listener from it, so any code that
     * replaces user calls this afterward.
     */
    public void update() {
        // Portraits are requested at 200x200 and covers at 940x400, each from the picture id
        // stored on user.
        iconImageView.setImageUrl(PictureRequest
                        .buildUrl("portrait", 200, 200, user.portraitPictureId),
                imageLoader);
        coverImageView.setImageUrl(PictureRequest
                        .buildUrl("cover", 940, 400, user.coverPictureId),
                imageLoader);
        coverTextView.setText(user.coverTitle);
        nameTextview.setText(user.name);
        aboutTextView.setText(user.aboutMe);
        // Concatenated into a String because TextView.setText(int) would treat a bare int as a
        // string resource id.
        followersCountTextView.setText("" + user.followersCount);
        followingCountTextView.setText("" + user.followeesCount);
        // Set on every update; the listener checks hasReceivedRequest again at click time.
        userInteractionReceive.setOnClickListener(onUserInteractionReceive);

        // On the user's own profile the hints show placeholder text when a field is empty, and
        // taps on pictures and texts open edit popups. INVISIBLE keeps the overflow's space in the
        // layout.
        if (user.isMyself()) {
            coverTextView.setHint(R.string.default_cover_title);
            aboutTextView.setHint(R.string.default_about_me);
            friendsActionOverflow.setVisibility(View.INVISIBLE);
            iconImageView.setOnClickListener(onEditProfileClick);
            coverImageView.setOnClickListener(onEditCoverClick);
            nameTextview.setOnClickListener(onEditNameTextClick);
            aboutTextView.setOnClickListener(onEditAboutTextClick);
            coverTextView.setOnClickListener(onEditCoverTextClick);
        } else {
            // Hints are cleared so another user's empty fields show nothing.
            coverTextView.setHint("");
            aboutTextView.setHint("");
            friendsActionOverflow.setVisibility(View.VISIBLE);
            friendsActionOverflow.setOnClickListener(onFriendActionOverflowClicked);
        }

        setupUserStatus();

        // Reads user when tapped, so the followers screen opens for whichever user is current at
        // that moment.
        followersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, FollowersActivity.class);
                i.putExtra("user_id", user.getUserId());
                startActivity(i);

                GAnalyticsUtility.trackEvent(getActivity(), R.array.E160601);
            }
        });
    }

    /**
     * Order of checks matters: a blocked user with a pending request still hides the receive
     * button, because the blocked branch is tested first. The send button is refreshed and
     * re-attached to this fragment on every call.
     */
    public void setupUserStatus() {

        if (user.isFollower()) {
            followsMeTextView.setVisibility(View.VISIBLE);
        } else {
            followsMeTextView.setVisibility(View.GONE);
        }

        userInteractionSend.updateButtonState(user);
        userInteractionSend.setOnFollowClickListener(this);

        if (user.isMyself()) {
            userInteractionReceive.setVisibility(View.GONE);
        } else if (user.isBlocked()) {
            userInteractionReceive.setVisibility(View.GONE);
        } else if (user.hasReceivedRequest()) {
            userInteractionReceive.setVisibility(View.VISIBLE);
        } else {
            userInteractionReceive.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the block state: a blocked user gets an UnBlockRequest, any other user a
     * BlockRequest, both keyed by user.userId as a string. Either success replaces user and
     * redraws; errors are left to the network error listener passed to doRequest.
     */
    private void block() {
        BaseRequest<User> blockRequest;
        if (user.isBlocked()) {
            blockRequest = new UnBlockRequest(getActivity(), Integer.toString(user.userId),
                    new Response.Listener<User>() {
                        @Override
                        public void onResponse(User response) {
                            user = response;
                            update();

                            GAnalyticsUtility.trackEvent(getActivity(), R.array.E160902);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // do nothing
                }
            });
        } else {
            blockRequest = new BlockRequest(getActivity(), Integer.toString(user.userId),
                    new Response.Listener<User>() {
                        @Override
                        public void onResponse(User response) {
                            user = response;
                            update();

                            GAnalyticsUtility.trackEvent(getActivity(), R.array.E160901);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // do nothing
                }
            });
        }
        doRequest(blockRequest, networkErrorListener);
    }

    /**
     * The || chain stops at the first helper that returns true, so each item id is handled at most
     * once. The result is false when no helper knows the id. Ids therefore have to be distinct
     * across all popup menus that call back here.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onMenuItemClickUserInteraction(item) || onMenuItemClickProfileEdit(item) ||
                onMenuItemClickActionOverflow(item);
    }

    /**
     * Unfollow opens a confirmation dialog rather than sending a request at once; block toggles
     * between block and unblock.
     */
    public boolean onMenuItemClickActionOverflow(MenuItem item) {
        boolean clicked = true;
        switch (item.getItemId()) {
            case R.id.action_unfollow:
                unFollow(Integer.toString(user.userId));
                break;
            case R.id.action_block:
                block();
                break;
            default:
                clicked = false;
        }
        return clicked;
    }

    /**
     * Accept and decline send user.receivedRequestId, the pending request's id, not the user's id.
     */
    public boolean onMenuItemClickUserInteraction(MenuItem item) {
        boolean clicked = true;
        switch (item.getItemId()) {
            case R.id.action_accept:
                approve(Integer.toString(user.receivedRequestId));
                break;
            case R.id.action_decline:
                decline(Integer.toString(user.receivedRequestId));
                break;
            default:
                clicked = false;
        }
        return clicked;
    }

    /**
     * Text items open a dialog prefilled with the current text. Picture items start the gallery or
     * camera with a request code, and onActivityResult uses that code to choose between a cover
     * upload and a profile upload.
     */
    public boolean onMenuItemClickProfileEdit(MenuItem item) {
        boolean clicked = true;
        switch (item.getItemId()) {
            case R.id.action_edit_about_text:
                showSingleEditTextDialog(aboutTextView, "aboutDialog", aboutSingleTextListener);
                break;
            case R.id.action_select_cover_picture:
                getGalleryImage(ConstUtility.REQUEST_CODE_COVER_IMAGE);
                break;
            case R.id.action_take_cover_picture:
                getCameraImage(ConstUtility.REQUEST_CODE_COVER_IMAGE);
                break;
            case R.id.action_edit_cover_text:
                showSingleEditTextDialog(coverTextView, "coverDialog", coverSingleTextListener);
                break;
            case R.id.action_edit_name_text:
                showSingleEditTextDialog(nameTextview, "nameDialog", nameSingleTextListener);
                break;
            case R.id.action_select_profile_picture:
                getGalleryImage(ConstUtility.REQUEST_CODE_PROFILE_IMAGE);
                break;
            case R.id.action_take_profile_picture:
                getCameraImage(ConstUtility.REQUEST_CODE_PROFILE_IMAGE);
                break;
            default:
                clicked = false;
        }
        return clicked;
    }

    /**
     * Prefills from getText(), so hint text is never copied into the dialog. The tag keeps the
     * three dialogs apart, and the listener decides which profile field is sent on save.
     */
    public void showSingleEditTextDialog(TextView textView, String tag,
            SingleTextDialogFragment.SingleTextListener listener) {
        SingleTextDialogFragment dialog =
                SingleTextDialogFragment.newInstance(textView.getText().toString());
        dialog.setListener(listener);
        showDialogFragment(dialog, tag, true);
    }

    /**
     * The chosen image comes back to onActivityResult with activityNr as the request code.
     */
    public void getGalleryImage(int activityNr) {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, activityNr);
    }

    /**
     * Does nothing when no app handles image capture or when the file cannot be created; the
     * IOException is only printed.
     */
    public void getCameraImage(int activityNr) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = FileUtility.createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Stored before launching because onActivityResult falls back to this path when
                // the camera returns no data URI.
                currentPhotoPath = photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, activityNr);
            }
        }
    }

    /**
     * On save, sends the text as a NAME update. The response's Setting carries the updated user,
     * which replaces the current one and is redrawn. Failures are only logged. text is final so
     * both callbacks can log it.
     */
    public SingleTextDialogFragment.SingleTextListener nameSingleTextListener = new SingleTextDialogFragment.SingleTextListener() {
        @Override
        public void onSingleTextSave(final String text) {
            ProfileUpdateTextRequest profileUpdateTextRequest =
                    new ProfileUpdateTextRequest(activity, ConstUtility.PROFILE_UPDATE.NAME,
                            new Response.Listener<Setting>() {
                                @Override
                                public void onResponse(Setting response) {
                                    user = response.user;
                                    update();
                                    Log.d(TAG, "Name " + text);

                                    GAnalyticsUtility.trackEvent(getActivity(), R.array.E160501);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, "Content name failed : " + text);
                        }
                    });
            profileUpdateTextRequest.setParams(text);
            doRequest(profileUpdateTextRequest, networkErrorListener);
        }
    };

    /**
     * Same flow as the name listener, but it sends the text as the ABOUT field.
     */
    public SingleTextDialogFragment.SingleTextListener aboutSingleTextListener = new SingleTextDialogFragment.SingleTextListener() {
        @Override
        public void onSingleTextSave(final String text) {
            ProfileUpdateTextRequest profileUpdateTextRequest =
                    new ProfileUpdateTextRequest(activity, ConstUtility.PROFILE_UPDATE.ABOUT,
                            new Response.Listener<Setting>() {
                                @Override
                                public void onResponse(Setting response) {
                                    user = response.user;
                                    update();
                                    Log.d(TAG, "About me " + text);

                                    GAnalyticsUtility.trackEvent(getActivity(), R.array.E160401);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, "Content about me failed : " + text);
                        }
                    });
            profileUpdateTextRequest.setParams(text);
            doRequest(profileUpdateTextRequest, networkErrorListener);
        }
    };

    /**
     * Same flow again, sending the text as the COVER title field.
     */
    public SingleTextDialogFragment.SingleTextListener coverSingleTextListener = new SingleTextDialogFragment.SingleTextListener() {
        @Override
        public void onSingleTextSave(final String text) {
            ProfileUpdateTextRequest profileUpdateTextRequest =
                    new ProfileUpdateTextRequest(activity, ConstUtility.PROFILE_UPDATE.COVER,
                            new Response.Listener<Setting>() {
                                @Override
                                public void onResponse(Setting response) {
                                    user = response.user;
                                    update();
                                    Log.d(TAG, "Cover title " + text);

                                    GAnalyticsUtility.trackEvent(getActivity(), R.array.E160301);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, "Content cover title failed : " + text);
                        }
                    });
            profileUpdateTextRequest.setParams(text);
            doRequest(profileUpdateTextRequest, networkErrorListener);
        }
    };

    /**
     * Items are addressed by position in the inflated menu. Position 0 is shown only when the user
     * is a followee, and position 1 is retitled to unblock or block from user.isBlocked.
     * Reordering the menu resource would change which item these lines affect.
     */
    public View.OnClickListener onFriendActionOverflowClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Popup menu for unfollow, block / unblock
            PopupMenu popup = new PopupMenu(activity, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.me_user_action_overflow, popup.getMenu());
            if (user.isFollowee()) {
                popup.getMenu().getItem(0).setVisible(true);
            } else {
                popup.getMenu().getItem(0).setVisible(false);
            }
            if (user.isBlocked) {
                popup.getMenu().getItem(1).setTitle(R.string.action_unblock);
            } else {
                popup.getMenu().getItem(1).setTitle(R.string.action_block);
            }
            popup.setOnMenuItemClickListener(MeProfileFragment.this);
            popup.show();
        }

    };

    /**
     * Shows the cover picture menu; its gallery and camera items reach onMenuItemClickProfileEdit
     * with the cover request code.
     */
    public View.OnClickListener onEditCoverClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Popup for selecting camera or gallery
            PopupMenu imagePopup = new PopupMenu(activity, v);
            MenuInflater inflater = imagePopup.getMenuInflater();
            inflater.inflate(R.menu.me_user_edit_cover_picture, imagePopup.getMenu());
            imagePopup.setOnMenuItemClickListener(MeProfileFragment.this);
            imagePopup.show();
        }

    };

    /**
     * Shows the profile picture menu; its items reach onMenuItemClickProfileEdit with the profile
     * request code.
     */
    public View.OnClickListener onEditProfileClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Popup for selecting camera or gallery
            PopupMenu imagePopup = new PopupMenu(activity, v);
            MenuInflater inflater = imagePopup.getMenuInflater();
            inflater.inflate(R.menu.me_user_edit_profile_picture, imagePopup.getMenu());
            imagePopup.setOnMenuItemClickListener(MeProfileFragment.this);
            imagePopup.show();
        }
    };

    /**
     * Each text popup inflates its own single-field menu, so the item clicked tells
     * onMenuItemClickProfileEdit which dialog and listener to use.
     */
    public View.OnClickListener onEditNameTextClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PopupMenu textPopup = new PopupMenu(activity, v);
            MenuInflater inflater = textPopup.getMenuInflater();
            inflater.inflate(R.menu.me_user_edit_name_text, textPopup.getMenu());
            textPopup.setOnMenuItemClickListener(MeProfileFragment.this);
            textPopup.show();
        }
    };

    public View.OnClickListener onEditAboutTextClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PopupMenu textPopup = new PopupMenu(activity, v);
            MenuInflater inflater = textPopup.getMenuInflater();
            inflater.inflate(R.menu.me_user_edit_about_text, textPopup.getMenu());
            textPopup.setOnMenuItemClickListener(MeProfileFragment.this);
            textPopup.show();
        }
    };

    public View.OnClickListener onEditCoverTextClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PopupMenu textPopup = new PopupMenu(activity, v);
            MenuInflater inflater = textPopup.getMenuInflater();
            inflater.inflate(R.menu.me_user_edit_cover_text, textPopup.getMenu());
            textPopup.setOnMenuItemClickListener(MeProfileFragment.this);
            textPopup.show();
        }
    };

    public View.OnClickListener onUserInteractionReceive = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Checked again at click time, so a tap does nothing once the request is gone from
            // user.
            if (user.hasReceivedRequest()) {
                // Popup menu for accept, decline
                PopupMenu popup = new PopupMenu(activity, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.me_user_pending_request, popup.getMenu());
                popup.setOnMenuItemClickListener(MeProfileFragment.this);
                popup.show();
            }
        }

    };

    /**
     * Approve, decline and cancel take a request id; follow takes a user id. Each success replaces
     * user with the response and redraws. Approve and decline also log an analytics event.
     */
    public void approve(String id) {
        ApproveRequest approveRequest =
                new ApproveRequest(getActivity(), id, new Response.Listener<User>() {

                    @Override
                    public void onResponse(User response) {
                        user = response;
                        update();

                        GAnalyticsUtility.trackEvent(getActivity(), R.array.E161001);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        doRequest(approveRequest, networkErrorListener);
    }

    public void decline(String id) {
        DeclineRequest getDeclineRequest =
                new DeclineRequest(getActivity(), id, new Response.Listener<User>() {

                    @Override
                    public void onResponse(User response) {
                        user = response;
                        update();

                        GAnalyticsUtility.trackEvent(getActivity(), R.array.E161002);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        doRequest(getDeclineRequest, networkErrorListener);
    }

    public void cancel(String id) {
        CancelRequest cancelRequest =
                new CancelRequest(getActivity(), id, new Response.Listener<User>() {

                    @Override
                    public void onResponse(User response) {
                        user = response;
                        update();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        doRequest(cancelRequest, networkErrorListener);
    }

    /**
     * Used for follow, send-request and resend-request alike; the callbacks below differ only in
     * the analytics event they record.
     */
    public void follow(String id) {
        FollowRequest followRequest =
                new FollowRequest(getActivity(), id, new Response.Listener<User>() {

                    @Override
                    public void onResponse(User response) {
                        user = response;
                        update();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        doRequest(followRequest, networkErrorListener);
    }

    @Override
    public void onFollowButtonClick(int userId) {
        follow(String.valueOf(userId));

        GAnalyticsUtility.trackEvent(getActivity(), R.array.E160801);
    }

    @Override
    public void onUnfollowButtonClick(int id, String name) {
    }

    @Override
    public void onSendRequestButtonClick(int userId) {
        follow(String.valueOf(userId));

        GAnalyticsUtility.trackEvent(getActivity(), R.array.E160802);
    }

    @Override
    public void onCancelRequestButtonClick(int requestId) {
        // Cancels by request id, unlike the follow calls, which pass a user id.
        cancel(String.valueOf(requestId));

        GAnalyticsUtility.trackEvent(getActivity(), R.array.E160804);
    }

    @Override
    public void onResendRequestButtonClick(int userId) {
        follow(String.valueOf(userId));

        GAnalyticsUtility.trackEvent(getActivity(), R.array.E160803);
    }

    /**
     * No request is sent until the user confirms. onUnfollow then posts an UnFollowRequest for the
     * captured id, while onCancel leaves everything unchanged.
     */
    public void unFollow(final String id) {

        UnfollowAlertDialog dialog = UnfollowAlertDialog.newInstance(user.name);
        dialog.setListener(new UnfollowAlertDialog.UnfollowAlertDialogListener() {
            @Override
            public void onUnfollow() {
                UnFollowRequest unFollowRequest =
                        new UnFollowRequest(getActivity(), id, new Response.Listener<User>() {

                            @Override
                            public void onResponse(User response) {
                                user = response;
                                update();

                                GAnalyticsUtility.trackEvent(getActivity(), R.array.E160903);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });
                doRequest(unFollowRequest, networkErrorListener);
            }

            @Override
            public void onCancel() {
            }
        });
        showDialogFragment(dialog, "unfollowDialog", true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed pickers change nothing. A gallery result carries the picked URI as
        // data. A camera result without data falls back to currentPhotoPath, and that photo is
        // added to the gallery before uploading. For example, a camera result with request code
        // REQUEST_CODE_COVER_IMAGE uploads the saved file as the cover. Unknown request codes
        // upload nothing.
        if (resultCode == Activity.RESULT_OK) {
            Uri imageUri;
            if (intent != null && intent.getData() != null) {
                imageUri = intent.getData();
            } else {
                // Camera result: the picture was written to the file passed as output
                imageUri = Uri.fromFile(new File(currentPhotoPath));
                FileUtility.galleryAddPic(activity, imageUri);
            }
            switch (requestCode) {
                case ConstUtility.REQUEST_CODE_COVER_IMAGE:
                    updateCoverPicture(imageUri);
                    break;
                case ConstUtility.REQUEST_CODE_PROFILE_IMAGE:
                    updateProfilePicture(imageUri);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resolves the URI to a file path through ImageUtility and uploads that file. On success the
     * Setting's user replaces the current one and the new picture is drawn; failures are only
     * logged with the URI.
     */
    public void updateProfilePicture(final Uri imageUri) {
        ProfilePictureRequest createRequest =
                new ProfilePictureRequest(activity, new Response.Listener<Setting>() {
                    @Override
                    public void onResponse(Setting response) {
                        user = response.user;
                        update();
                        Log.d(TAG, "Uploaded " + imageUri.toString());

                        GAnalyticsUtility.trackEvent(getActivity(), R.array.E160201);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Content update failed : " + imageUri.toString());
                    }
                });
        createRequest
                .setParams(new File(ImageUtility.getRealPathFromURI(activity, imageUri)));
        doRequest(createRequest, true, true, networkErrorListener);
    }

    /**
     * Same upload flow as updateProfilePicture, but it sends a CoverPictureRequest and records a
     * different analytics event.
     */
    public void updateCoverPicture(final Uri imageUri) {
        final CoverPictureRequest createRequest =
                new CoverPictureRequest(activity, new Response.Listener<Setting>() {
                    @Override
                    public void onResponse(Setting response) {
                        user = response.user;
                        update();
                        Log.d(TAG, "Uploaded " + imageUri.toString());

                        GAnalyticsUtility.trackEvent(getActivity(), R.array.E160101);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Content update failed : " + imageUri.toString());
                    }
                });
        createRequest
                .setParams(new File(ImageUtility.getRealPathFromURI(activity, imageUri)));
        doRequest(createRequest, true, true, networkErrorListener);
    }

    @Override
    public void onRefreshStarted(View view) {
        requestProfile();

        GAnalyticsUtility.trackEvent(getActivity(), R.array.E160701);
    }

}
