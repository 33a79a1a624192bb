/*
 * Keeps a local copy of reports received as server JSON, and records which lists loaded each one
 * through five boolean source flags. updateReport merges one JSON entry into a row found or
 * created by report_id. It also replaces that row's photo, performance-data, like and comment
 * rows, and sets the flag for the given source. Each clear method for a list deletes a report only
 * when no other source flag is set; otherwise it just turns off that list's flag and keeps the
 * row. Related rows are loaded lazily into private fields, which clearCachedValues and
 * updateReport reset to null so the next access reloads them.
 */
package de.melsanix.android.data.database.model;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.melsanix.android.util.DateUtility;
import de.melsanix.android.util.JSONUtil;
import de.melsanix.android.util.StringUtility;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "report")
public class Report extends BaseModel {
    private static final String TAG = Report.class.getSimpleName();
    /**
     * updateList only processes array entries whose object_name equals this value.
     */
    public static final String OBJECT_NAME = "report";

    @Column(name = "feed_id")
    public String feedId;

    @Column(name = "report_id")
    public int reportId;

    @Column(name = "report_uid")
    public String reportUid;

    @Column(name = "privacy")
    public String privacy;

    @Column(name = "posted_at")
    public Date postedAt;

    @Column(name = "updated_at")
    public Date updatedAt;

    @Column(name = "title")
    public String title;

    @Column(name = "note")
    public String note;

    /**
     * Besides choosing the detail title, this flag is required by the following-feed and event
     * queries but not by the world query.
     */
    @Column(name = "is_reported")
    public boolean isReported;

    /**
     * This and the next four flags each mark one list that has loaded this report. A row is
     * deleted only after every list that set a flag has cleared it.
     */
    @Column(name = "feed_following_source")
    public boolean feedFollowingSource;

    @Column(name = "feed_everyone_source")
    public boolean feedEveryoneSource;

    @Column(name = "me_activities_source")
    public boolean meActivitiesSource;

    @Column(name = "report_detail_source")
    public boolean reportDetailSource;

    @Column(name = "event_source")
    public boolean eventSource;

    /**
     * Cascades, so deleting the user row deletes that user's reports; indexed because the feed
     * queries join on it.
     */
    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE, index = true)
    public User user;

    // Privates
    private PerformanceData performanceData = null;
    /**
     * Lazily loaded related rows; null means not loaded yet. The accessors below fill them and
     * clearCachedValues and updateReport reset them.
     */
    private List<ReportPictureContent> photoContents = null;
    private List<Like> likes = null;
    private List<Comment> comments = null;
    private TrackerType trackerType = null;

    // Public not in DB
    public boolean hasPendingRequests = false;

    /**
     * Drops every cached relation so the next accessor call queries the database again.
     */
    @Override
    public void clearCachedValues() {
        performanceData = null;
        photoContents = null;
        likes = null;
        comments = null;
        trackerType = null;
    }

    /**
     * An empty result is cached too, so later calls return the same list without a query, even if
     * rows change, until the cache is reset.
     */
    public List<Like> likes() {
        if (likes == null) {
            likes = getMany(Like.class, "report");
        }
        return likes;
    }

    public List<Comment> comments() {
        if (comments == null) {
            comments = getMany(Comment.class, "report");
        }
        return comments;
    }

    public List<ReportPictureContent> photoContents() {
        if (photoContents == null) {
            photoContents = getMany(ReportPictureContent.class, "report");
        }
        return photoContents;
    }

    /**
     * Keeps only the first linked row. When there is none the field stays null, so every call
     * queries again.
     */
    public PerformanceData performanceData() {
        if (performanceData == null) {
            List<PerformanceData> performanceDatas = getMany(PerformanceData.class, "report");
            if (performanceDatas.size() >= 1) {
                performanceData = performanceDatas.get(0);
            }
        }
        return performanceData;
    }

    /**
     * Same first-row-or-null caching as performanceData.
     */
    public TrackerType trackerType() {
        if (trackerType == null) {
            List<TrackerType> trackerTypes = getMany(TrackerType.class, "report");
            if (trackerTypes.size() >= 1) {
                trackerType = trackerTypes.get(0);
            }
        }
        return trackerType;
    }

    /**
     * Returns null when the report has no performance data.
     */
    public Stat stat() {
        PerformanceData performanceData = performanceData();
        return performanceData != null ? performanceData.stat() : null;
    }

    /**
     * executeSingle gives the first matching row or null.
     */
    public static Report getReportById(int reportId) {
        return new Select().from(Report.class).where("report_id=?", reportId).executeSingle();
    }

    public static Report getReportByUid(String uid) {
        return new Select().from(Report.class).where("report_uid=?", uid).executeSingle();
    }

    /**
     * A missing report is inserted with only reportId set, so it gets a database id before
     * updateReport links child rows to it.
     */
    public static Report getOrCreateReport(int reportId) {
        Report report = getReportById(reportId);
        if (report == null) {
            report = new Report();
            report.reportId = reportId;
            report.save();
        }
        return report;
    }

    /**
     * Selects only Report columns despite the join. It keeps reports by followees, friends or the
     * current user that are reported and flagged for the following feed, newest first.
     */
    public static List<Report> getFollowingReports() {
        return new Select("Report.*").from(Report.class)
            .innerJoin(User.class).on("Report.user=User.Id")
            .where("(User.friend_status=? OR User.friend_status=? OR User.friend_status=?)", "followee", "friend", "myself")
            .and("Report.is_reported=?", true)
            .and("Report.feed_following_source=?", true)
            .orderBy("posted_at DESC").execute();
    }

    /**
     * Takes authors whose friend_status is follower or other; unlike the following feed, it does
     * not require is_reported.
     */
    public static List<Report> getWorldReports() {
        return new Select("Report.*").from(Report.class)
            .innerJoin(User.class).on("Report.user=User.Id")
            .where("(User.friend_status=? OR User.friend_status=?)", "follower", "other")
            .and("Report.feed_everyone_source=?", true)
            .orderBy("posted_at DESC").execute();
    }

    /**
     * Joins each report to its tracker_type rows and keeps reported, event-flagged reports whose
     * tracker type has this event_id.
     */
    public static List<Report> getEventReports(int eventId) {
        return new Select("Report.*").from(Report.class)
            .innerJoin(TrackerType.class).on("tracker_type.report=Report.Id")
            .where("Report.is_reported=?", true)
            .and("Report.event_source=?", true)
            .and("tracker_type.event_id=?", eventId)
            .orderBy("posted_at DESC").execute();
    }

    /**
     * Matches the user foreign key against the given row id, limited to reports flagged for the
     * user's activity list.
     */
    public static List<Report> getAllUserReportsById(long userId) {
        return new Select().from(Report.class)
            .where("user=?", userId)
            .and("Report.me_activities_source=?", true)
            .orderBy("posted_at DESC").execute();
    }

    /**
     * Deletes every report regardless of source flags.
     */
    public static void clearReports() {
        new Delete().from(Report.class).execute();
    }

    /**
     * Example: a report with meActivities and following flags is kept with meActivitiesSource set
     * to false, while one with only meActivities is deleted. All writes are committed in one
     * transaction.
     */
    public static void clearUserReportsById(long userId) {
        List<Report> reports = getAllUserReportsById(userId);
        ActiveAndroid.beginTransaction();
        for (Report report : reports) {
            if (!report.feedFollowingSource && !report.feedEveryoneSource && !report.reportDetailSource && !report.eventSource) {
                report.delete();
            } else {
                report.meActivitiesSource = false;
                report.save();
            }
        }
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    /**
     * Same rule for the following feed: the row is deleted only if no everyone, me, detail or
     * event flag is set.
     */
    public static void clearFollowingReports() {
        List<Report> reports = getFollowingReports();
        ActiveAndroid.beginTransaction();
        for (Report report : reports) {
            if (!report.feedEveryoneSource && !report.meActivitiesSource && !report.reportDetailSource && !report.eventSource) {
                report.delete();
            } else {
                report.feedFollowingSource = false;
                report.save();
            }
        }
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    /**
     * Only reports returned by getEventReports for this event are touched; others keep their event
     * flag.
     */
    public static void clearEventReports(int eventId) {
        List<Report> reports = getEventReports(eventId);
        ActiveAndroid.beginTransaction();
        for (Report report : reports) {
            if (!report.feedFollowingSource && !report.feedEveryoneSource && !report.meActivitiesSource && !report.reportDetailSource) {
                report.delete();
            } else {
                report.eventSource = false;
                report.save();
            }
        }
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    /**
     * Same rule for the world feed, clearing feedEveryoneSource on rows still held by another
     * list.
     */
    public static void clearEveryoneReports() {
        List<Report> reports = getWorldReports();
        ActiveAndroid.beginTransaction();
        for (Report report : reports) {
            if (!report.feedFollowingSource && !report.meActivitiesSource && !report.reportDetailSource && !report.eventSource) {
                report.delete();
            } else {
                report.feedEveryoneSource = false;
                report.save();
            }
        }
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    /**
     * Each value except OTHER sets one source flag in addReportSource; OTHER updates data without
     * marking any list.
     */
    public enum ReportUpdateSource {
        FOLLOWING, EVERYONE, ME_ACTIVITIES, REPORT_DETAIL, EVENT_LIST, OTHER
    }

    /**
     * Entries of other object types are skipped. A JSONException inside one entry is logged and
     * only that entry is dropped. Entries for which updateReport returns null are left out of the
     * result.
     */
    public static List<Report> updateList(JSONArray list, ReportUpdateSource source) throws JSONException {
        List<Report> reportList = new ArrayList<Report>();
        List<Report> reportToAddList = new ArrayList<Report>();
        boolean transaction = ActiveAndroid.inTransaction();
        // Declared outside the loop so the catch block can log the id of the entry that failed.
        int currentObjectId = -1;
        for (int i = 0; i < list.length(); i++) {
            JSONObject reportJson = list.getJSONObject(i);
            if (JSONUtil.getString(reportJson, "object_name", true, "").equals(OBJECT_NAME)) {
                try {
                    currentObjectId = JSONUtil.getInt(reportJson, "object_id", true, 0);
                    Report report = updateReport(currentObjectId, reportJson, source);
                    if (report != null) {
                        reportToAddList.add(report);
                    }
                } catch (JSONException ex) {
                    Log.d(TAG, "JSONException for report : " + currentObjectId + ". Message : " + ex.getMessage());
                }
            }
        }
        reportList.addAll(reportToAddList);
        return reportList;
    }

    /**
     * Opens its own transaction only when none is active, so a caller's transaction is joined and
     * committed by the caller. The report row is fetched or created before that check. A
     * ParseException returns null, and when this method owns the transaction, ending it without
     * marking success discards these writes. A JSONException propagates after the finally block
     * ends the transaction.
     */
    public static Report updateReport(int reportId, JSONObject json, ReportUpdateSource source) throws JSONException {
        Report report = getOrCreateReport(reportId);
        boolean alreadyInTransaction = ActiveAndroid.inTransaction();

        if (!alreadyInTransaction) {
            ActiveAndroid.beginTransaction();
        }
        try {
            JSONObject userJson = JSONUtil.getJSONObject(json, "user", false);
            JSONObject commentsJson = JSONUtil.getJSONObject(json, "comment", false);
            JSONObject likesJson = JSONUtil.getJSONObject(json, "like", false);
            JSONObject dataJson = JSONUtil.getJSONObject(json, "data", false);
            JSONArray contentsJson = JSONUtil.getJSONArray(dataJson, "contents", false);

            // Report basic data
            report.feedId = JSONUtil.getString(json, "feed_id", false, report.feedId);
            report.reportId = JSONUtil.getInt(json, "object_id", false, report.reportId);
            report.privacy = JSONUtil.getString(json, "privacy", false, report.privacy);
            report.postedAt = JSONUtil.getDateTime(json, "posted_at", false, report.postedAt);
            report.updatedAt = JSONUtil.getDateTime(json, "updatedAt", false, report.updatedAt);

            report.title = JSONUtil.getString(dataJson, "title", false, report.title);
            report.note = JSONUtil.getString(dataJson, "note", false, report.note);
            report.isReported = JSONUtil.getBoolean(dataJson, "is_reported", false, report.isReported);
            report.reportUid = JSONUtil.getString(dataJson, "uid", false, report.reportUid);

            // Set update source
            addReportSource(report, source);

            // update user
            int userId = JSONUtil.getInt(userJson, "id", true, -1);
            // The returned user row becomes the foreign key for the feed joins.
            report.user = User.updateUser(userId, userJson);

            // TrackerType
            report.trackerType = null;
            // The cache is reset first so trackerType() reloads the row this call writes.
            TrackerType.update(report, JSONUtil.getJSONObject(dataJson, "tracker_type", false));

            // Child rows are replaced, not merged: old photos are deleted, the cache is nulled,
            // then rows are rebuilt from the contents array.
            ReportPictureContent.clearReportPhotos(report);
            report.photoContents = null;
            ReportPictureContent.updateReportPhotoContents(report, contentsJson);

            // PerformanceData
            PerformanceData.clearReportPerformanceData(report);
            report.performanceData = null;
            // Reads the same contents array as the photos.
            PerformanceData.updatePerformanceDataSet(report, contentsJson);

            // Likes
            Like.clearLikes(report);
            report.likes = null;
            // Without a like object the likes stay deleted, so the report ends with none; the
            // comments below follow the same rule.
            if (likesJson != null) {
                Like.updateLikes(report, likesJson.getJSONArray("users"));
            }
            // Comments
            Comment.clearComments(report);
            report.comments = null;
            if (commentsJson != null) {
                Comment.updateComments(report, commentsJson.getJSONArray("comments"));
            }

            // Saved after the child rows; the row already has an id from getOrCreateReport, so the
            // children could reference it.
            report.save();
            if (!alreadyInTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }
        } catch (ParseException ex) {
            Log.e(TAG, "Parse Exception : " + ex);
            return null;
        } finally {
            if (!alreadyInTransaction) {
                ActiveAndroid.endTransaction();
            }
        }

        return report;
    }

    private static void addReportSource(Report report, ReportUpdateSource source) {
        Log.d(TAG, "Add report source: " + source);
        switch (source) {
            case FOLLOWING:
                report.feedFollowingSource = true;
                break;
            case EVERYONE:
                report.feedEveryoneSource = true;
                break;
            case ME_ACTIVITIES:
                report.meActivitiesSource = true;
                break;
            case REPORT_DETAIL:
                report.reportDetailSource = true;
                break;
            case EVENT_LIST:
                report.eventSource = true;
                break;
            case OTHER:
                break;
        }
    }


    /**
     * UI Helpers
     */
    public boolean isSplitMetric() {
        // Defaults to true when no performance data is stored.
        PerformanceData performanceData = performanceData();
        return performanceData != null ? performanceData.isSplitMetric() : true;
    }

    /**
     * Followers or everyone counts as shared with friends; privacy must be non-null here.
     */
    public boolean isSharedFriends() {
        return isSharedWorld() || privacy.equals("followers");
    }

    public boolean isSharedWorld() {
        return privacy.equals("everyone");
    }

    /**
     * Reported entries show their own title; others fall back to a sport label.
     */
    public String getReportDetailTitle() {
        return isReported ? title : getTrackerTypeText();
    }

    /**
     * Fallback order: the tracker type name, then the label for the performance data's sportsType,
     * then the label for "exercise".
     */
    public String getTrackerTypeText() {
        TrackerType trackerType = trackerType();
        PerformanceData performanceData = performanceData();
        return trackerType != null && trackerType.name != null ? trackerType.name : performanceData != null && performanceData.sportsType != null ? StringUtility.getSportsTypeString(performanceData.sportsType) : StringUtility.getSportsTypeString("exercise");
    }

    public String getPostedAt() {
        return DateUtility.getRelativePostedDateTime(postedAt);
    }
}
