/*
 * Inflates a badge layout into itself and switches it between an achieved look, with a solid
 * background, a visible image and the done text, and an open-challenge look, with a dashed
 * background, no image and the challenge text.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.melsanix.android.R;

public class ChallengeBadgeView extends FrameLayout {
	private static final String TAG = ChallengeBadgeView.class.getSimpleName();

	public ChallengeBadgeView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public ChallengeBadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ChallengeBadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as the root attaches the inflated layout directly inside the FrameLayout.
		inflater.inflate(R.layout.view_challenge_badge, this);
	}

	/**
	 * Set achieved for this badge
	 * 
	 * @param isAchieved
	 */
	public void setAchieved(boolean isAchieved) {
		if (isAchieved) {
			findViewById(R.id.challenge_badge_root).setBackgroundResource(
					R.drawable.common_rectangle_solid_accent);
			findViewById(R.id.challenge_badge_image).setVisibility(VISIBLE);
			((TextView) findViewById(R.id.challenge_badge_text)).setText(R.string.challenge_badge_done);
		} else {
			findViewById(R.id.challenge_badge_root).setBackgroundResource(
					R.drawable.common_rectangle_dash_accent);
			// GONE rather than INVISIBLE, so the image takes no space in the challenge state.
			findViewById(R.id.challenge_badge_image).setVisibility(GONE);
			((TextView) findViewById(R.id.challenge_badge_text)).setText(R.string.challenge_badge_challenge);
		}
	}
}
