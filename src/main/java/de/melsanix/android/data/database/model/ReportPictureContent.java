/*
 * Stores the photo entries of a report as rows linked to it. updateReportPhotoContents walks the
 * contents array and keeps only entries whose content_type is "moment". It finds or creates a row
 * for each by its id and points that row at the report. Report.updateReport clears a report's
 * photos first, so each update rebuilds them, and both update methods join an active transaction
 * instead of opening their own.
 */
package de.melsanix.android.data.database.model;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.melsanix.android.util.JSONUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "report_picture_content")
public class ReportPictureContent extends BasePicture {
    private static final String TAG = ReportPictureContent.class.getSimpleName();
    /**
     * Has no column annotation, so it is not stored in the table.
     */
    public final String pictureName = "moment";

    /**
     * Cascades, so deleting the report removes its photo rows.
     */
    @Column(name = "report", onDelete = Column.ForeignKeyAction.CASCADE)
    public Report report;

    @Column(name = "content_id")
    public int pictureContentId;

    @Column(name = "sort_num")
    public int sortNum;

    public static ReportPictureContent getReportPhotoContentById(int pictureContentId) {
        return new Select().from(ReportPictureContent.class).where("content_id=?", pictureContentId).executeSingle();
    }

    /**
     * Deletes every photo row of the report by its database id, which must exist; a null report
     * deletes nothing and returns null.
     */
    public static List<Report> clearReportPhotos(Report report) {
        return report != null ? new Delete().from(ReportPictureContent.class).where("report=?", report.getId()).execute() : null;
    }

    /**
     * Inserts a row holding only the content id when none exists, so the later update always has a
     * saved row.
     */
    public static ReportPictureContent getOrCreateReportPhotoContent(int pictureContentId) {
        ReportPictureContent pictureContent = getReportPhotoContentById(pictureContentId);
        if (pictureContent == null) {
            pictureContent = new ReportPictureContent();
            pictureContent.pictureContentId = pictureContentId;
            pictureContent.save();
        }
        return pictureContent;
    }

    /**
     * A null array leaves the report's photos unchanged. A JSONException in one entry is logged
     * and only that entry is skipped. A transaction is opened only when the caller has none.
     */
    public static void updateReportPhotoContents(Report report, JSONArray list) throws JSONException {
        if (list == null) {
            return;
        }
        boolean alreadyInTransaction = ActiveAndroid.inTransaction();
        if (!alreadyInTransaction) {
            ActiveAndroid.beginTransaction();
        }
        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject reportPhotoContentJson = list.getJSONObject(i);
                if (JSONUtil.getString(reportPhotoContentJson, "content_type", true, "").equals("moment")) {
                    try {
                        updateReportPhotoContent(report, reportPhotoContentJson);
                    } catch (JSONException ex) {
                        Log.d(TAG, "JSONException for report picture content : " + reportPhotoContentJson + ". Message : " + ex.getMessage());
                    }
                }
            }
            if (!alreadyInTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }
        } finally {
            if (!alreadyInTransaction) {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Looks up by the JSON id before reading other fields. Each field uses its stored value as the
     * default, so missing keys keep earlier values.
     */
    public static ReportPictureContent updateReportPhotoContent(Report report, JSONObject photoContentJson) throws JSONException {
        ReportPictureContent photoContent = null;
        if (photoContentJson == null) {
            return photoContent;
        }

        int reportPropertyId = JSONUtil.getInt(photoContentJson, "id", true, -1);
        photoContent = getOrCreateReportPhotoContent(reportPropertyId);
        boolean alreadyInTransaction = ActiveAndroid.inTransaction();
        if (!alreadyInTransaction) {
            ActiveAndroid.beginTransaction();
        }
        try {
            // Reassigns the link unconditionally, so a row with this content id moves to the given
            // report.
            photoContent.report = report;
            photoContent.pictureContentId = JSONUtil.getInt(photoContentJson, "id", false, photoContent.pictureContentId);
            photoContent.pictureId = JSONUtil.getString(photoContentJson, "picture_id", false, photoContent.pictureId);
            photoContent.text = JSONUtil.getString(photoContentJson, "text", false, photoContent.text);

            photoContent.save();
            if (!alreadyInTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }
        } finally {
            if (!alreadyInTransaction) {
                ActiveAndroid.endTransaction();
            }
        }
        return photoContent;
    }
}
