package de.melsanix.android.logic.tutorial;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import de.melsanix.android.R;
import de.melsanix.android.util.PreferenceUtility;

/**
 * Base for step-by-step tutorials shown with ShowcaseView. Subclasses define the state ids and the
 * per-state content. Completion is stored as a boolean in shared preferences under getPrefsKey(),
 * so a finished tutorial is not shown again.
 */
public abstract class AbstractTutorial {

	private final static String TAG = AbstractTutorial.class.getSimpleName();
	private static int STATE_FINISHED = -999;

	protected Activity activity;
	protected ShowcaseView showcaseView;
	protected int state;

	public interface TutorialListener {
		public void onTutorialStart();
		public void onTutorialFinish();
	}

	protected TutorialListener listener;

	public AbstractTutorial(Activity activity) {
		this.activity = activity;
		// This calls an overridable method before the subclass constructor runs, so
		// getFirstState() must not rely on subclass instance fields.
		this.state = getFirstState();
	}

	public void setListener(TutorialListener listener) {
		this.listener = listener;
	}

	public void startTutorial() {
		// The tutorial only starts from the first state. Calling this again after it has advanced,
		// or after completion, does nothing.
		if(!isTutorialComplete() && isFirstState()) {
			if(listener != null)
				listener.onTutorialStart();
			updateTutorialView();
		}
	}

	protected int getState() {
		return state;
	}

	public abstract String getTitle();

	public abstract String getText();

	public abstract int getHighlightedViewId();

	protected abstract String getPrefsKey();

	protected abstract int getFirstState();

	protected abstract int getLastState();

	protected abstract int getNextState();

	public boolean isTutorialComplete() {
		SharedPreferences sharedPreferences = PreferenceUtility.getSharedPreference();
		return sharedPreferences.getBoolean(getPrefsKey(), false);
	}

	public void resetTutorial() {
		SharedPreferences.Editor editor = PreferenceUtility.getEditor();
		editor.putBoolean(getPrefsKey(), false);
		// commit() writes synchronously, so a following isTutorialComplete() already sees the new
		// value.
		editor.commit();
		state = getFirstState();
	}

	public void setTutorialComplete(){
		SharedPreferences.Editor editor = PreferenceUtility.getEditor();
		editor.putBoolean(getPrefsKey(), true);
		editor.commit();
		// -999 must not equal any subclass state id, or isFirstState() or isLastState() could
		// match after completion.
		state = STATE_FINISHED;
		if(listener != null) {
			listener.onTutorialFinish();
		}
	}

	/**
	 * Advances the tutorial to the next state, or completes it on the last state.
	 */
	private void tutorialStateComplete() {
		// Check if the tutorial is in a complete state.
		if(!isTutorialComplete()) {
			// Check if it's the last state.
			if(isLastState()) {
				// TODO Display a popup or something to highlight the end of the tutorial?
				setTutorialComplete();
			} else {
				// Move on to the next state.
				state = getNextState();
				// The state is changed first so the title, text and view id are read for the new
				// state.
				updateTutorialView();
			}
		}
	}

	/**
	 * Checks to see if the current state is the first state.
	 * @return true if it's the first state, false otherwise.
	 */
	public boolean isFirstState() {
		return getState() == getFirstState();
	}

	/**
	 * Checks to see if the current state is the last state.
	 * @return true if it's the last state, false otherwise.
	 */
	public boolean isLastState() {
		return getState() == getLastState();
	}

	/**
	 * Shows the tutorial for the current state over the view with the id
	 * returned by getHighlightedViewId().
	 */
	private void updateTutorialView() {
		// Validates the activity to see if it's not null.
		if(activity != null) {
			int highlightedViewId = getHighlightedViewId();
			// Check to see if the showcaseView is initialized.
			if(showcaseView == null) {
				// Initialize it.
				ShowcaseView.Builder showCaseViewBuilder = new ShowcaseView.Builder(activity);
				// Built once and reused for every later state. Hiding it fires
				// onShowcaseViewDidHide, which is what advances the state.
				showcaseView = showCaseViewBuilder
					.setTarget(new ViewTarget(highlightedViewId, activity))
					.setContentTitle(getTitle())
					.setContentText(getText())
					.setStyle(R.style.TutorialTheme)
					.hideOnTouchOutside()
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							/*
							 * In order to hide it so that we can move on to the next state,
							 * we must place this code in the onClick method since the
							 * tutorialStateComplete method is called after hiding.
							 */
							showcaseView.hide();
						}
					})
					.setShowcaseEventListener(new OnShowcaseEventListener() {

						@Override
						public void onShowcaseViewHide(ShowcaseView showcaseView) { }

						@Override
						public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
							// Go to the next state in the tutorial.
							tutorialStateComplete();
						}

						@Override
						public void onShowcaseViewShow(ShowcaseView showcaseView) { }
					}).build();
			} else {
				// Reset the view if it's already initialized.
				showcaseView.setTarget(new ViewTarget(highlightedViewId, activity));
				showcaseView.setContentTitle(getTitle());
				showcaseView.setContentText(getText());
				showcaseView.show();
			}
			// Runs on every update so the last state shows the done label and earlier states show
			// next.
			if(isLastState()) {
				showcaseView.setButtonText(activity.getString(R.string.tutorial_done_button));
			} else {
				showcaseView.setButtonText(activity.getString(R.string.tutorial_next_button));
			}
		}
	}

}
