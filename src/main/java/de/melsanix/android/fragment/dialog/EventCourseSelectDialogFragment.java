/*
 * Shows a list of event courses, reports the one the user taps to a listener, and then closes.
 * newInstance keeps the course objects in a field and their ids in the arguments. When the system
 * recreates the fragment, the field is null and onCreate rebuilds the list from those ids.
 * onAttach picks the listener from the parent fragment or the activity. onCreateView binds the
 * list to a CourseSelectAdapter over the same courses list, and onItemClick maps the tapped
 * position back into that list.
 */
package de.melsanix.android.fragment.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsEventCourse;
import de.melsanix.android.view.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class EventCourseSelectDialogFragment extends LemonadeDialogFragment implements AdapterView.OnItemClickListener{
    private static final String TAG = EventCourseSelectDialogFragment.class.getSimpleName();
    private static final String ARG_COURSE_IDS = "course_ids";

    public static EventCourseSelectDialogFragment newInstance(List<SportsEventCourse> courses) {
        EventCourseSelectDialogFragment fragment = new EventCourseSelectDialogFragment();
        // The ids keep the list order, so position i in a rebuilt list matches position i in the
        // original; for example, courses with ids 7 and 3 are stored as [7, 3].
        int[] courseIds = new int[courses.size()];
        for (int i = 0; i < courseIds.length; i++) {
            courseIds[i] = courses.get(i).courseId;
        }
        Bundle args = new Bundle();
        args.putIntArray(ARG_COURSE_IDS, courseIds);
        fragment.setArguments(args);
        fragment.setCourses(courses);
        return fragment;
    }


    /**
     * The system recreates fragments through this no-argument constructor, which is why the
     * courses must also be recoverable from the arguments.
     */
    public EventCourseSelectDialogFragment() {
    }

    public interface OnCourseSelectedListener {
        public void onCourseSelected(SportsEventCourse sportsEventCourse);
    }


    private List<SportsEventCourse> courses;
    private OnCourseSelectedListener listener;

    /**
     * The arguments keep the course ids, so that a dialog that the system creates again loads the
     * same list in onCreate.
     */
    public void setCourses(List<SportsEventCourse> courses) {
        this.courses = courses;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fragment restored by the system reaches this point with courses null; one made
        // through newInstance already has its list set.
        if (courses == null) {
            courses = new ArrayList<SportsEventCourse>();
            for (int courseId : getArguments().getIntArray(ARG_COURSE_IDS)) {
                // Each id is looked up with SportsEventCourse.getSportsEventCourse, and whatever
                // that returns goes into the list at the same position.
                courses.add(SportsEventCourse.getSportsEventCourse(courseId));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = getRootView(R.layout.dialog_event_course_selection);

        ListView listView = (ListView) rootView.findViewById(R.id.event_dialog_course_selection_listview);
        // The adapter and the click handler share this.courses, so the position given to
        // onItemClick indexes the same element shown in that row.
        listView.setAdapter(new CourseSelectAdapter(getActivity().getApplicationContext(), this.courses));
        listView.setOnItemClickListener(this);

        setTitle(R.string.event_detail_dialog_title_course_selection);
        setNeutralButton(R.string.dialog_cancel, null, true);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A parent fragment, when present, takes priority over the activity, so a dialog shown
            // from a child fragment manager reports to that fragment.
            if (this.getParentFragment() != null) {
                this.listener = (OnCourseSelectedListener) getParentFragment();
            } else {
                this.listener = (OnCourseSelectedListener) activity;
            }
        } catch (ClassCastException e) {
            // Rethrows with a message that names both candidates, since the failed cast may have
            // been on either one.
            throw new ClassCastException(String.format("Fragment %s or Activity %s must implement OnCourseSelectedListener", getParentFragment(), activity));
        }
    }




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            this.listener.onCourseSelected(this.courses.get(position));
        }
        // The dialog closes after every tap, so a single selection ends it.
        dismiss();
    }


    private class CourseSelectAdapter extends ArrayAdapter<SportsEventCourse> {
        private final LayoutInflater layoutInflater;

        public CourseSelectAdapter(Context context, List<SportsEventCourse> objects) {
            super(context, R.layout.list_event_course_selection_dialog_item, objects);

            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            // Rows are recycled: a new row is inflated only when no old view is offered, and its
            // ViewHolder is kept in the tag so later binds skip findViewById.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_event_course_selection_dialog_item, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            SportsEventCourse course = getItem(position);
            // Each row shows only the course name.
            holder.fontTextView.setText(course.name);

            return view;

        }

        private class ViewHolder {
            public FontTextView fontTextView;

            public ViewHolder(View rootView) {
                this.fontTextView = (FontTextView) rootView.findViewById(R.id.list_event_course_selection_dialog_item_textview);
            }
        }
    }
}
