/*
 * Renders a list of comments as a vertical stack of rows, each with author name, relative time,
 * text and portrait icon. In preview mode, when there are more comments than the preview size, it
 * shows only the newest ones under a row that reports how many are hidden. Clicks, deletes and the
 * more row are forwarded to a CommentClickListener, while icon clicks open the author's profile
 * activity. The list and mode are kept so that every invalidate rebuilds all rows from scratch.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import de.melsanix.android.R;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.data.database.model.Comment;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.util.DateUtility;

import java.util.List;

public class CommentPreviewView extends LinearLayout {
	public static final String TAG = CommentPreviewView.class.getSimpleName();

	/**
	 * Preview size used until setCommentsPreviewSize changes it.
	 */
	public static final int DEFAULT_PREVIEW_SIZE = 5;

	private List<Comment> commentList;

	private boolean previewMode = true;

	private CommentClickListener listener;
	/**
	 * When null, icons stay on the default picture and no portrait is requested.
	 */
	protected ImageLoader imageLoader;

	private int commentsPreviewSize = DEFAULT_PREVIEW_SIZE;

	public CommentPreviewView(Context context) {
		super(context);
	}

	public CommentPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommentPreviewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void setCommentsListener(CommentClickListener listener) {
		this.listener = listener;
	}

	public int getCommentsPreviewSize() {
		return commentsPreviewSize;
	}

	/**
	 * Takes effect only on the next setComments or invalidate; rows already shown are not rebuilt.
	 */
	public void setCommentsPreviewSize(int size) {
		commentsPreviewSize = size;
	}

	/**
	 * comments must not be null, and an empty list produces an empty view. Earlier rows are
	 * discarded first, so calling this twice does not duplicate them.
	 */
	public void setComments(List<Comment> comments, boolean preview) {
		/*
		 * Clear current content in this view group before set contents.
		 */
		this.removeAllViews();

		commentList = comments;
		previewMode = preview;

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		List<Comment> commentsToShow = comments;

		if (preview) {
			// Only lists longer than the preview size are cut; five comments with a size of five
			// show all five and no more row.
			if (comments.size() > commentsPreviewSize) {
				/*
				 * 1. Inflate "more" view at the top.
				 */
				getContext().getResources();
				RelativeLayout moreView = (RelativeLayout) inflater.inflate(
						R.layout.view_comment_preview_more, this, false);

				Button moreButton = (Button) moreView
						.findViewById(R.id.comment_preview_more_button);
				TextView moreText = (TextView) moreView
						.findViewById(R.id.comment_preview_more_textview);

				/*
				 * 1. a. Fetch recent commentsPreviewSize comments from
				 * existing list
				 */
				commentsToShow = comments.subList(comments.size()
						- commentsPreviewSize, comments.size());

				/*
				 * 1. b. Set text based on the left number of comments
				 */
				int extraComments = comments.size() - commentsPreviewSize;
				// With 8 comments and a preview size of 5, the rows show items 3 to 7 and the
				// plural string gets 3 as both quantity and format argument.
				String extraString = this.getResources()
						.getQuantityString(R.plurals.comment_more_text,
								extraComments, extraComments);
				moreText.setText(extraString);

				/*
				 * 1. c. Add onClickListener for it.
				 */
				moreButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener field is read at click time, so a listener set after
						// setComments is still called.
						if (listener != null) {
							listener.onMore();
						}
					}
				});

				addView(moreView);
			}
		}

		Log.d(TAG, "comments : " + comments.size());
		Log.d(TAG, "commentsToShow : " + commentsToShow.size());
		/*
		 * 2. Inflate all comment items (not more button)
		 */
		for (final Comment comment : commentsToShow) {
			// Inflated against this layout but not attached, so its layout params apply; the row
			// is added at the end of the loop.
			RelativeLayout v = (RelativeLayout) inflater.inflate(
					R.layout.view_comment_item, this, false);
			v = (RelativeLayout) v
					.findViewById(R.id.comment_preview_item_root);

			TextView nameTextView = (TextView) v
					.findViewById(R.id.comment_item_name);
			TextView timeTextView = (TextView) v
					.findViewById(R.id.comment_item_time);
			final TextView commentTextView = (TextView) v
					.findViewById(R.id.comment_item_comment);
			NetworkImageView iconImageView = (NetworkImageView) v
					.findViewById(R.id.comment_item_icon);

			// Set before the URL so the default picture shows while the portrait loads.
			iconImageView.setDefaultImageResId(R.drawable.common_user_default);

			/*
			 * 2. a. Set name and comment.
			 */
			nameTextView.setText(comment.user.name);
			timeTextView.setText(DateUtility
					.getRelativePostedDateTime(comment.createdAt));
			commentTextView.setText(comment.comment);

			if (this.imageLoader != null) {
				// The icon diameter dimension is converted to pixels and truncated to int for both
				// the width and height of the requested picture.
				iconImageView.setImageUrl(PictureRequest.buildUrl("portrait",
						(int) getResources().getDimension(
								R.dimen.small_user_icon_diameter), (int) getResources()
								.getDimension(
										R.dimen.small_user_icon_diameter),
						comment.user.portraitPictureId), imageLoader);
			}

			/*
			 * Clicking the icon opens the user's profile; clicking the item
			 * notifies the listener.
			 */
			iconImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							CommentPreviewView.this.getContext(),
							MeActivity.class);
					intent.putExtra("user_id", comment.user.userId);
					CommentPreviewView.this.getContext().startActivity(intent);
				}
			});
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onCommentClicked(comment);
					}
				}
			});

			// Only the current user's own comments get the long-press menu, anchored on the
			// comment text.
			if (comment.user.isMyself()) {
				v.setLongClickable(true);
				v.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						showCommentPopup(comment, commentTextView);
						return true;
					}

				});
			}

			/*
			 * 2. b. Add items to box.
			 */
			this.addView(v);

			if (comments.indexOf(comment) < comments.size() - 1) {
			}
		}
	}

	public void showCommentPopup(final Comment comment, View layout) {

		PopupMenu popup = new PopupMenu(getContext(), layout);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.comment, popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				boolean result = false;
				// Delete goes to the listener, cancel just closes the menu, and any other item
				// returns false.
				switch (menuItem.getItemId()) {
				case R.id.action_delete:
					if (listener != null) {
						listener.onCommentDelete(comment);
					}
					result = true;
					break;
				case R.id.action_cancel:
					result = true;
					break;
				}
				return result;
			}

		});

		popup.show();
	}

	@Override
	public void invalidate() {
		// Because the rows are rebuilt here, any invalidate call re-inflates every row.
		super.invalidate();

		if (commentList != null) {
			setComments(commentList, previewMode);
		}
	}

	public interface CommentClickListener {
		public void onCommentClicked(Comment comment);

		public void onCommentDelete(Comment comment);

		public void onMore();
	}
}
