/*
 * A plain stand-in for the Facebook SDK 3.x Session, as a sign-in service on the device: opening
 * (for read or publish) grants the requested permissions and completes as OPENED with an access
 * token made on the device: "FBDEV" and 32 hex digits, the same for every session of one install
 * (one Facebook account per device, kept in the preferences file com.facebook.standin). New
 * permissions complete as OPENED_TOKEN_UPDATED. State changes reach the callbacks through the main
 * looper, OPENING first.
 * saveSession/restoreSession keep the state, token and permissions in a Bundle.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Session {

	private static final String SAVE_KEY = "com.facebook.sdk.Session.saveSessionKey";

	private static Session activeSession;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(String... permissions) {
			this.permissions = Arrays.asList(permissions);
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.permissions = Arrays.asList(permissions);
		}
	}

	public Session(Context context) {
		this.context = context.getApplicationContext();
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** A new active session opened for read, or null (nothing cached) without login UI. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
			StatusCallback callback) {
		if (!allowLoginUI) {
			return null;
		}
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback)
				.setPermissions(permissions.toArray(new String[permissions.size()])));
		return session;
	}

	/** The session saved by saveSession in the bundle, with callback added, or null. */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback,
			Bundle bundle) {
		Bundle saved = bundle == null ? null : bundle.getBundle(SAVE_KEY);
		if (saved == null) {
			return null;
		}
		Session session = new Session(context);
		session.state = SessionState.valueOf(saved.getString("state"));
		session.accessToken = saved.getString("token");
		session.permissions.addAll(saved.getStringArrayList("permissions"));
		if (callback != null) {
			session.addCallback(callback);
		}
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null && !bundle.containsKey(SAVE_KEY)) {
			Bundle saved = new Bundle();
			saved.putString("state", session.state.name());
			saved.putString("token", session.accessToken);
			saved.putStringArrayList("permissions", new ArrayList<String>(session.permissions));
			bundle.putBundle(SAVE_KEY, saved);
		}
	}

	public final void openForRead(OpenRequest request) {
		open(request);
	}

	public final void openForPublish(OpenRequest request) {
		open(request);
	}

	private void open(final OpenRequest request) {
		if (request.callback != null) {
			addCallback(request.callback);
		}
		change(SessionState.OPENING);
		handler.post(new Runnable() {
			@Override
			public void run() {
				grant(request.permissions);
				change(SessionState.OPENED);
			}
		});
	}

	public final void requestNewReadPermissions(NewPermissionsRequest request) {
		requestNewPermissions(request);
	}

	public final void requestNewPublishPermissions(NewPermissionsRequest request) {
		requestNewPermissions(request);
	}

	private void requestNewPermissions(final NewPermissionsRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				grant(request.permissions);
				change(SessionState.OPENED_TOKEN_UPDATED);
			}
		});
	}

	private void grant(List<String> requested) {
		for (String permission : requested) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		SharedPreferences preferences = context.getSharedPreferences("com.facebook.standin", Context.MODE_PRIVATE);
		String account = preferences.getString("account", null);
		if (account == null) {
			account = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString("account", account).commit();
		}
		accessToken = "FBDEV" + account;
	}

	private void change(final SessionState newState) {
		state = newState;
		final List<StatusCallback> notified = new ArrayList<StatusCallback>(callbacks);
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : notified) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}

	/** Nothing to fetch: the permissions granted on the device stay as they are. */
	public void refreshPermissions() {
	}

	/** No login activity is started, so there is no result to take. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public final boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public final boolean isPermissionGranted(String permission) {
		return permissions.contains(permission);
	}

	public final String getAccessToken() {
		return accessToken;
	}
}
