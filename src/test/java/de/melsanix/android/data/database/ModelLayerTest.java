/*
 * Writes rows through the models' own JSON parsers or save calls and checks how they read back.
 * Two of the tests call reopen before reading, so values come from the stored rows. The tests
 * cover four things: clearing the following feed deleting a report's comments, picture contents
 * and likes but not its users; done requests being purged once their update is over three minutes
 * old; checkpoint options surviving storage as JSON; and a delete inside an outer transaction
 * being undone when that transaction ends unmarked.
 */
package de.melsanix.android.data.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import de.melsanix.android.data.database.model.Comment;
import de.melsanix.android.data.database.model.Like;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.ReportPictureContent;
import de.melsanix.android.data.database.model.RequestModel;
import de.melsanix.android.data.database.model.SportsEventCourse;
import de.melsanix.android.data.database.model.SportsEventCourseCheckPoint;
import de.melsanix.android.data.database.model.User;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The model layer on the ActiveAndroid replacement, as LemonadeApplication.onCreate sets it up: the
 * tables come from the manifest's meta-data.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelLayerTest {

	/** Starts again on the same database file, so what follows is read from the rows. */
	private static void reopen() {
		// Disposing first closes the current setup, so initialize opens the same file afresh.
		ActiveAndroid.dispose();
		ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
	}

	private static JSONObject user(int id, String name, String status) throws JSONException {
		return new JSONObject().put("id", id).put("name", name).put("friend_status", status);
	}

	@Test
	public void reportWithUserCommentsAndLikesIsStoredQueriedAndCascadeDeleted() throws Exception {
		// User 21 is both the commenter and the liker, so the later check on user 21 sees the one
		// user row that the cascade leaves.
		JSONObject comment = new JSONObject().put("id", 300).put("comment", "Nice run")
				.put("created_at", "2015-03-01T11:00:00Z").put("user", user(21, "Fan", "other"));
		JSONObject moment = new JSONObject().put("content_type", "moment").put("id", 40).put("picture_id", "p40");
		JSONObject json = new JSONObject().put("object_name", "report").put("object_id", 7)
				.put("posted_at", "2015-03-01T10:00:00Z").put("user", user(20, "Author", "myself"))
				.put("like", new JSONObject().put("users", new JSONArray().put(user(21, "Fan", "other"))))
				.put("comment", new JSONObject().put("comments", new JSONArray().put(comment)))
				.put("data", new JSONObject().put("title", "Morning").put("is_reported", true)
						.put("contents", new JSONArray().put(moment)));
		// Stored with the FOLLOWING source, so getFollowingReports returns it below.
		Report.updateList(new JSONArray().put(json), Report.ReportUpdateSource.FOLLOWING);
		reopen();

		List<Report> following = Report.getFollowingReports();
		assertEquals(1, following.size());
		Report report = following.get(0);
		assertEquals(Report.getReportById(7), report);
		assertEquals("Morning", report.title);
		// The expected value is posted_at parsed as UTC milliseconds; the comment's created_at,
		// one hour later, is 3,600,000 ms more.
		assertEquals(new Date(1425204000000L), report.postedAt);
		assertEquals("Author", report.user.name);
		assertEquals("Nice run", report.comments().get(0).comment);
		assertEquals("Fan", report.comments().get(0).user.name);
		assertEquals(new Date(1425207600000L), report.comments().get(0).createdAt);
		assertEquals("Fan", report.likes().get(0).getName());
		assertEquals("p40", report.photoContents().get(0).pictureId);

		// Deletes the report together with its comment, picture content and like rows, but the
		// user rows stay.
		Report.clearFollowingReports();
		assertNull(Report.getReportById(7));
		assertNull(Comment.getCommentByCommentId(300));
		assertNull(ReportPictureContent.getReportPhotoContentById(40));
		assertTrue(new Select().from(Like.class).execute().isEmpty());
		assertNotNull(User.getUserByUserId(21));
	}

	private static RequestModel request(RequestModel.StatusType status, int minutesAgo) {
		RequestModel request = new RequestModel();
		request.status = status;
		// For example, minutesAgo 10 gives the current time minus 600,000 ms; updatedAt gets the
		// same value.
		request.createdAt = new Date(System.currentTimeMillis() - minutesAgo * 60000L);
		request.updatedAt = request.createdAt;
		request.save();
		return request;
	}

	@Test
	public void doneRequestsAreClearedOnceTheirUpdateIsThreeMinutesOld() {
		request(RequestModel.StatusType.DONE, 10);
		RequestModel recent = request(RequestModel.StatusType.DONE, 1);
		RequestModel pending = request(RequestModel.StatusType.PENDING, 10);

		// Only the DONE row updated 10 minutes ago is past three minutes; the 1-minute DONE row
		// and the PENDING row stay, in the order they were saved.
		RequestModel.clearDoneRequests();
		assertEquals(Arrays.asList(recent, pending), RequestModel.getAllRequests());
	}

	@Test
	public void checkpointOptionsGoThroughTheirSerializer() throws Exception {
		SportsEventCourse course = new SportsEventCourse();
		course.courseId = 5;
		JSONObject checkpoint = new JSONObject().put("id", 9).put("name", "Gate")
				.put("position", new JSONArray().put(13.4).put(52.5)).put("url", "http://127.0.0.1/gate")
				.put("options", new JSONObject().put("radius", 30));
		SportsEventCourseCheckPoint.storeSportEventCourseCheckPoint(course, new JSONArray().put(checkpoint));
		reopen();

		JSONObject options = SportsEventCourseCheckPoint.getSportsEventCourseCheckPoint(9).options;
		// Read after reopen, so options came back from its stored column as a JSONObject.
		assertEquals(30, options.getInt("radius"));
	}

	@Test
	public void aNestedTransactionIsUndoneWithTheOuterOne() throws Exception {
		// The report is saved as a following-feed row with a user, so clearFollowingReports
		// deletes it inside the transaction below.
		Report report = Report.getOrCreateReport(8);
		report.user = User.updateUser(30, user(30, "Runner", "friend"));
		report.feedFollowingSource = true;
		report.isReported = true;
		report.save();

		ActiveAndroid.beginTransaction();
		Report.clearFollowingReports();
		assertNull(Report.getReportById(8));
		// Ended without being marked successful, so the delete made within it is rolled back too.
		ActiveAndroid.endTransaction();

		// After the outer end no transaction is left open, and the report reads back equal to the
		// saved one.
		assertFalse(ActiveAndroid.inTransaction());
		assertEquals(report, Report.getReportById(8));
	}
}
