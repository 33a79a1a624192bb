/*
 * Renders one numbered button per event course and highlights the button at selectedCourseIndex. A
 * click informs the optional listener, clears the selection on every child currently in the
 * container, selects the clicked button, and stores its position so later binds keep the
 * highlight. Button width is derived once from the container's measured width and the course
 * count, then applied to every row.
 */
package de.melsanix.android.view.adapter.event;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsEventCourse;

import java.util.List;

public class EventCourseAdapter extends ArrayAdapter<SportsEventCourse> {

	private static final String TAG = EventCourseAdapter.class.getSimpleName();

	/**
	 * Up to this many courses share the full width evenly. With more courses, the width is split
	 * into 3.5 slots, so three and a half buttons span the container.
	 */
	private static final int COURSE_BUTTON_MAX_VIEW = 3;

	/**
	 * The position highlighted on bind. It starts at the first course and is changed by clicks and
	 * setCourseSelected.
	 */
	private int selectedCourseIndex = 0;

	/**
	 * Zero until it is first computed with a positive result; after that, all binds reuse the
	 * cached value.
	 */
	private int courseButtonWidth;

	private LayoutInflater layoutInflater;

	private OnCourseSelectedListener onCourseSelectedListener;

	public EventCourseAdapter(Context context, List<SportsEventCourse> objects) {
		super(context, R.layout.list_event_course_item, objects);

		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setOnCourseSelectedListener(OnCourseSelectedListener listener) {
		onCourseSelectedListener = listener;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup container) {
		if (view == null) {
			view = this.layoutInflater.inflate(R.layout.list_event_course_item, container, false);

			ViewHolder viewHolder = new ViewHolder(view);

			view.setTag(viewHolder);
		}

		final ViewHolder holder = (ViewHolder) view.getTag();

		// Labels are numbered from one, so position 0 shows course 1.
		holder.courseButton.setText(getContext().getString(R.string.event_detail_button_course, position + 1));
		holder.courseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onCourseSelectedListener != null) {
					onCourseSelectedListener.onCourseSelected(getItem(position));
				}

				// Only rows currently attached to the container are cleared. Rows bound later take
				// their state from selectedCourseIndex.
				for (int i = 0; i < container.getChildCount(); i++) {
					container.getChildAt(i).findViewById(R.id.list_event_course_item_button).setSelected(false);
				}

				holder.courseButton.setSelected(true);
				selectedCourseIndex = position;
			}
		});

		// Set on every bind so a recycled button does not keep the highlight of its previous
		// position.
		holder.courseButton.setSelected((position == selectedCourseIndex) ? true : false);

		// If the container has not been measured yet, the width is 0 and so is the result, so the
		// calculation runs again on the next bind.
		if (courseButtonWidth <= 0) {
			courseButtonWidth = calculateCourseButtonWidth(container.getMeasuredWidth(), getCount());
		}

		ViewGroup.LayoutParams layoutParams = holder.courseButtonContainer.getLayoutParams();
		// Every row's container gets the same cached width.
		layoutParams.width = courseButtonWidth;

		return view;
	}

	/**
	 * Example: a parent width of 1080 with 2 courses gives 540 per button. With 5 courses the
	 * divisor becomes 3.5, so 1080 / 3.5 = 308.57, truncated to 308.
	 */
	private int calculateCourseButtonWidth(int parentWidth, int courseCount) {
		Log.d(TAG, "calculateCourseButtonWidth: parentWidth = " + parentWidth + ", courseCount = " + courseCount);
		float viewCount = courseCount;
		if (courseCount > COURSE_BUTTON_MAX_VIEW) {
			viewCount = (float) COURSE_BUTTON_MAX_VIEW + 0.5F;
		}
		int buttonWidth = (int) ((float) parentWidth / viewCount);

		Log.d(TAG, "buttonWidth = " + buttonWidth);

		return buttonWidth;
	}

	/**
	 * No range check and no refresh; the new index shows on the next bind.
	 */
	public void setCourseSelected(int index) {
		selectedCourseIndex = index;
	}

	private class ViewHolder {
		ViewGroup courseButtonContainer;
		Button courseButton;

		public ViewHolder(View root) {
			courseButtonContainer = (ViewGroup) root.findViewById(R.id.list_event_course_item_layout);
			courseButton = (Button) root.findViewById(R.id.list_event_course_item_button);
		}
	}

	public interface OnCourseSelectedListener {
		void onCourseSelected(SportsEventCourse course);
	}

}
