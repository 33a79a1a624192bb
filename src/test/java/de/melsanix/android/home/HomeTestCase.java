package de.melsanix.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.volley.Response;

import de.melsanix.android.AppTestCase;
import de.melsanix.android.R;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.LemonadeActivity;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.view.CountBadge;

import org.robolectric.RuntimeEnvironment;

/** Helpers of the home, notification, push and upload-queue tests. */
abstract class HomeTestCase extends AppTestCase {

	static int me() {
		return User.getMe().userId;
	}

	/** Home comes to the front again, as after going back to it. */
	static HomeActivity home() {
		return launch(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
	}

	static CountBadge badge(HomeActivity home) {
		return (CountBadge) home.getActionBar().getCustomView().findViewById(R.id.notification_count_badge);
	}

	/** The next activity that the app starts, checked by class but not brought up. */
	static Intent started(Class<?> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("start of " + type.getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Sends one of the app's requests from the screen and waits for its answer. */
	static void send(LemonadeActivity activity, BaseRequest request) {
		final boolean[] done = {false};
		request.addSuccessListener(new Response.Listener() {
			public void onResponse(Object response) {
				done[0] = true;
			}
		});
		activity.doRequest(request);
		waitUntil("answer of " + request.getClass().getSimpleName(), () -> done[0]);
	}
}
