/*
 * Tests of push handling. push() broadcasts a GCM receive intent whose JSON carries the message, a
 * target url and the addressed user id. The tests check the saved CloudNotification row, the
 * system notification and the activity that its content intent opens, and that Home registers for
 * push and hands the id to the server.
 */
package de.melsanix.android.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.activeandroid.query.Select;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.melsanix.android.R;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.activity.ReportDetailActivity;
import de.melsanix.android.data.database.model.CloudNotification;
import de.melsanix.android.mytracks.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends HomeTestCase {

	@Test
	public void pushIsSavedAndShownAsASystemNotificationThatOpensItsTarget() {
		signIn();
		// The url /notebook/<me>/report/42/ must map to ReportDetailActivity with report_id 42.
		push(me(), "/notebook/" + me() + "/report/42/", "Ann commented on your report.");
		assertEquals(1, new Select().from(CloudNotification.class).execute().size());
		Notification shown = shadowOf(manager()).getAllNotifications().get(0);
		assertEquals("Ann commented on your report.", shadowOf(shown).getContentText());
		Intent target = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(ReportDetailActivity.class.getName(), target.getComponent().getClassName());
		assertEquals(42, target.getIntExtra("report_id", -1));
	}

	@Test
	public void aFollowPushOpensTheProfileAndARepeatOrAnotherUsersPushShowsNothing() {
		signIn();
		// The second push repeats the first and the third is addressed to another user id (me +
		// 1000), so only one notification is shown.
		push(me(), "/notebook/" + me() + "/", "Bob started following you.");
		push(me(), "/notebook/" + me() + "/", "Bob started following you.");
		push(me() + 1000, "/notebook/" + me() + "/", "Carl started following you.");
		assertEquals(1, shadowOf(manager()).size());
		Intent target = shadowOf(shadowOf(manager()).getAllNotifications().get(0).contentIntent).getSavedIntent();
		// Launching the saved intent opens MeActivity on my own id.
		assertEquals(me(), launch(MeActivity.class, target).getIntent().getIntExtra("user_id", -1));
	}

	@Test
	public void homeRegistersForPushAndSendsTheIdToTheServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		signIn();
		waitUntil("device token", () -> server.pushToken(me()) != null);
		// Registering again with the project number must give the id that the server and the
		// preferences already hold.
		String id = GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.project_number));
		assertEquals(id, server.pushToken(me()));
		assertEquals(id, PreferencesUtils.getString(app, R.string.registration_id, null));
	}

	private static void push(int userId, String url, String message) {
		// The message and url are pasted into the JSON as they are, so they must not contain
		// quotes or backslashes.
		String json = "{\"aps\": {\"alert\": {\"body\": \"" + message + "\"}}, \"lmnd\": {\"url\": \"" + url
				+ "\", \"user_id\": \"" + userId + "\"}}";
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory("de.melsanix.android").putExtra("default", json));
		// Gives the receiver time to handle the broadcast before the tests read its results.
		idle(10);
	}

	private static NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
