/*
 * Defines a one-step tutorial that highlights the tracker start view with a localized title and
 * description. Because the first and last states are both STATE_TRACKER, starting it shows one
 * showcase with the done button. Dismissing that showcase marks the tutorial complete under its
 * preference key, so it stays hidden until reset.
 */
package de.melsanix.android.logic.tutorial;

import android.app.Activity;
import android.content.res.Resources;

import de.melsanix.android.R;

public class ChallengeMenuTutorial extends AbstractTutorial {

	private static final int STATE_TRACKER = 0;

	public ChallengeMenuTutorial(Activity activity) {
		super(activity);
	}

	@Override
	protected int getFirstState() {
		return STATE_TRACKER;
	}

	@Override
	protected int getLastState() {
		return STATE_TRACKER;
	}

	@Override
	protected int getNextState() {
		// Reached only after a non-last state, which this tutorial never has, since its single
		// state is also its last.
		return state + 1;

	}

	@Override
	protected String getPrefsKey() {
		return "tutorial_challenge_menu_complete";
	}

	@Override
	public int getHighlightedViewId() {
		int viewId;
		switch(getState()){
			case STATE_TRACKER:
				viewId = R.id.tracker_start;
				break;
			default:
				viewId = -99;
				break;
		}
		return viewId;
	}

	@Override
	public String getTitle() {
		Resources r = activity.getResources();
		String title;
		switch (getState()) {
			case STATE_TRACKER:
				title = r.getString(R.string.tutorial_challenge_menu_tracker_state_title);
				break;
			default:
				title = "";
		}
		return title;
	}

	@Override
	public String getText() {
		Resources r = activity.getResources();
		String text;
		switch (getState()) {
			case STATE_TRACKER:
				text = r.getString(R.string.tutorial_challenge_menu_tracker_state_description);
				break;
			default:
				text = "";
				break;
		}
		return text;
	}

}
