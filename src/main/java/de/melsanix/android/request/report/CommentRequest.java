/*
 * Reads or changes the comments of a target through /v4/comment paths and, for reports, replaces
 * the locally stored comments with the server's list. The HTTP method comes from the caller, the
 * path gains a third segment when a comment id is given, and parseNetworkResponse reads
 * comment.comments from the reply whatever the method.
 */
package de.melsanix.android.request.report;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.Comment;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.request.BaseRetryPolicy;
import de.melsanix.android.util.ConstUtility;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentRequest extends BaseRequest<List<Comment>> {
  private static final String LEMONADE_COMMENT = "/v4/comment/%s/%s";

  private static final String LEMONADE_COMMENT_DELETE = "/v4/comment/%s/%s/%s";

  public String getUrl() {
    Uri.Builder builder = getHostApiUrlBuilder();
    // -1 means no comment id was given; e.g. id 42 yields /v4/comment/<type>/42, while the second
    // constructor with commentId 7 yields /v4/comment/<type>/42/7, where <type> is the string from
    // type.type().
    if (commentId == -1) {
      builder.path(String.format(LEMONADE_COMMENT, type.type(), id));
    } else {
      builder.path(
          String.format(LEMONADE_COMMENT_DELETE, type.type(), id, commentId));
    }
    return builder.build().toString();
  }

  private ConstUtility.LIKE_TYPE type;
  private int id;
  /**
   * Defaults to -1 so that the first constructor selects the two-segment path.
   */
  private int commentId = -1;

  public CommentRequest(Context context,
                        int method,
                        ConstUtility.LIKE_TYPE type,
                        int id,
                        Response.Listener<List<Comment>> listener,
                        Response.ErrorListener errorListener) {
    super(context, method, null, listener, errorListener);
    setRetryPolicy(new BaseRetryPolicy(180000));
    this.type = type;
    this.id = id;
    setShouldCache(false);
  }

  public CommentRequest(Context context,
                        int method,
                        ConstUtility.LIKE_TYPE type,
                        int id,
                        int commentId,
                        Response.Listener<List<Comment>> listener,
                        Response.ErrorListener errorListener) {
    this(context, method, type, id, listener, errorListener);
    // Set after delegation, so the only difference from the first constructor is the longer path.
    this.commentId = commentId;
  }

  @Override
  protected Response<List<Comment>> parseNetworkResponse(NetworkResponse
                                                                      response) {
    Response r;
    try {
      JSONObject json = getJSONObject(response);
      JSONArray commentsJsonArray =
          json.getJSONObject("comment").getJSONArray("comments");
      List<Comment> comments;
      switch (type) {
        case REPORT:
          // The report's cached values and stored comments are cleared before the new array is
          // written, so comments missing from the reply disappear locally.
          Report report = Report.getReportById(id);
          report.clearCachedValues();
          Comment.clearComments(report);
          comments = Comment.updateComments(report, commentsJsonArray);
          break;
        default:
          // Types other than REPORT touch no stored data and deliver an empty list even when the
          // reply contains comments.
          comments = new ArrayList<Comment>();
          break;
      }
      r = Response.success(
          comments,
          HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      r = Response.error(new ParseError(e));
    } catch (JSONException e) {
      r = Response.error(new ParseError(e));
    } catch (ParseException e) {
      r = Response.error(new ParseError(e));
    }
    return r;
  }

  public void setParams(String comment) {
    // Stores the text under the key comment in mParams; getUrl does not read it.
    mParams.put("comment", comment);
  }
}
