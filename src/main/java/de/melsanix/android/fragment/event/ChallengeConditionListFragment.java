/*
 * Shows the achievement conditions of one sports challenge event, either as a collapsible list
 * under a header row or in a dialog opened from that header. newInstance stores the event id and
 * display mode in the arguments, onCreate loads the event, and onCreateView chooses the setup that
 * matches the mode. Both setups build the same expandable list through createConditionListView:
 * one group row per condition showing its title, one child row showing its description, and a
 * badge marked when the condition is achieved. The list is kept in a shared field, which
 * updateConditionList uses on each resume to refresh the list and the achieved-of-total count.
 */
package de.melsanix.android.fragment.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.ChallengeAchievementCondition;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.fragment.BaseFragment;
import de.melsanix.android.fragment.dialog.LemonadeDialogFragment;
import de.melsanix.android.util.GAnalyticsUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChallengeConditionListFragment extends BaseFragment {

    /**
     * Tag under which the condition dialog is added to the child fragment manager.
     */
    private static final String FRAGMENT_TAG_CONDITION_LIST_DIALOG = "fragment_tag_condition_list";

    private static final String PARAM_CHALLENGE_EVENT_ID = "sports_event_id";
    private static final String PARAM_VIEW_TYPE = "view_type";

    private static final String TAG = ChallengeConditionListFragment.class.getSimpleName();

    /**
     * DEFAULT shows the list inline below the header; DIALOG opens it in a dialog when the header
     * is tapped.
     */
    public enum ViewType { DEFAULT, DIALOG };

    private ViewType viewType = ViewType.DEFAULT;

    /**
     * Loaded in onCreate and read by the list builders, the adapter and updateConditionList.
     */
    private SportsEvent challengeEvent;

    /**
     * Set by setUpConditionList in DEFAULT mode, or by the dialog each time it builds its content
     * in DIALOG mode; it stays null in DIALOG mode until the dialog is first shown.
     */
    private ExpandableListView challengeConditionListView;

    /**
     * Uses the inline DEFAULT mode.
     */
    public static ChallengeConditionListFragment newInstance(long challengeEventId) {
        return newInstance(challengeEventId, ViewType.DEFAULT);
    }

    public static ChallengeConditionListFragment newInstance(long challengeEventId, ViewType viewType) {
        ChallengeConditionListFragment fragment = new ChallengeConditionListFragment();
        Bundle args = new Bundle();
        args.putLong(PARAM_CHALLENGE_EVENT_ID, challengeEventId);
        // The enum is stored as a Serializable and cast back in onCreate.
        args.putSerializable(PARAM_VIEW_TYPE, viewType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        long challengeEventId = args.getLong(PARAM_CHALLENGE_EVENT_ID);
        // The event is looked up again from its id on each creation, so it is not kept in the
        // saved state.
        challengeEvent = SportsEvent.getSportsEventById(challengeEventId);
        viewType = (ViewType) args.getSerializable(PARAM_VIEW_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout view = (LinearLayout) inflater.inflate(
                R.layout.fragment_challenge_condition_list, container, false);

        // DEFAULT and any unknown value both fall back to the inline list.
        switch (viewType) {
            case DIALOG:
                setUpConditionListOnDialog(view);
                break;
            case DEFAULT:
            default:
                setUpConditionList(view);
                break;
        }

        return view;
    }

    private ExpandableListView createConditionListView(SportsEvent challengeEvent) {

        ExpandableListView listView = new ExpandableListView(getActivity());

        // With both indicators null the rows show no default expand arrows, only the layouts' own
        // views.
        listView.setGroupIndicator(null);
        listView.setChildIndicator(null);

        String keyParentList = "summary";
        String keyChildList = "description";

        // Groups and children are paired by index. With three conditions, convertToParentList
        // gives three maps of "summary" to title, and convertToChildList gives three one-item
        // lists of "description" to description, so each group has exactly one child.
        listView.setAdapter(new ChallengeConditionListAdapter(
                getActivity(),
                convertToParentList(keyParentList, challengeEvent),
                R.layout.list_challenge_condition_summary,
                new String[]{keyParentList},
                new int[]{R.id.list_challenge_condition_summary},
                convertToChildList(keyChildList, challengeEvent),
                R.layout.list_challenge_condition_description,
                new String[]{keyChildList},
                new int[]{R.id.list_challenge_condition_description}
        ));

        return listView;
    }

    private void setUpConditionList(final LinearLayout rootView) {

        Log.d(TAG, "setUpConditionList");

        final ImageView expandIcon = (ImageView)
                rootView.findViewById(R.id.challenge_condition_index_expand_icon);
        expandIcon.setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.challenge_condition_index_dialog_icon)
                .setVisibility(View.GONE);

        // The list is added after the header in the inflated layout, so it shows below the
        // tappable header.
        challengeConditionListView = createConditionListView(challengeEvent);
        rootView.addView(challengeConditionListView);

        rootView.findViewById(R.id.challenge_condition_index_container)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap on the header toggles the list: a visible list collapses and
                        // the arrow turns up, a hidden one expands and the arrow turns down, and
                        // each direction records its own analytics event.
                        if (challengeConditionListView.getVisibility() == View.VISIBLE) {
                            challengeConditionListView.setVisibility(View.GONE);
                            expandIcon.setImageResource(R.drawable.challenge_arrow_up);
                            GAnalyticsUtility.trackEvent(getActivity(), R.array.E091302);
                        } else {
                            challengeConditionListView.setVisibility(View.VISIBLE);
                            expandIcon.setImageResource(R.drawable.challenge_arrow_down);
                            GAnalyticsUtility.trackEvent(getActivity(), R.array.E091301);
                        }
                    }
                });

        // The list gets a fixed height from a dimension resource instead of wrapping its rows.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) getResources().getDimension(R.dimen.challenge_condition_list_height));

        challengeConditionListView.setLayoutParams(params);
        // The list starts collapsed, so the first tap on the header expands it.
        challengeConditionListView.setVisibility(View.GONE);
    }

    private DialogFragment setUpConditionListOnDialog(LinearLayout rootView) {

        Log.d(TAG, "setUpConditionListOnDialog");

        rootView.findViewById(R.id.challenge_condition_index_expand_icon)
                .setVisibility(View.GONE);

        rootView.findViewById(R.id.challenge_condition_index_dialog_icon)
                .setVisibility(View.VISIBLE);

        // One dialog instance per created view, reused by every tap on the header.
        final LemonadeDialogFragment dialog = new ConditionListDialogFragment();

        rootView.findViewById(R.id.challenge_condition_index_container)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap while the dialog is already attached does nothing, so repeated
                        // taps cannot stack a second copy.
                        if (dialog.isAdded()) {
                            return;
                        }
                        dialog.show(getChildFragmentManager(), FRAGMENT_TAG_CONDITION_LIST_DIALOG);
                        // Runs the show transaction at once, so isAdded is already true when the
                        // next tap is handled.
                        getChildFragmentManager().executePendingTransactions();
                        GAnalyticsUtility.trackEvent(getActivity(), R.array.E110801);
                    }
                });

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Each time the fragment resumes, the list and the count are refreshed against the event's
        // current conditions.
        updateConditionList();
    }

    public void updateConditionList() {

        Log.d(TAG, "updateConditionList");

        // Skipped while no list has been built, as in DIALOG mode before the dialog first opens.
        if (challengeConditionListView != null) {
            ChallengeConditionListAdapter adapter = (ChallengeConditionListAdapter)
                    challengeConditionListView.getExpandableListAdapter();
            // Redraws the rows, so getGroupView reads each condition's achieved state again.
            adapter.notifyDataSetChanged();
        }

        if (challengeEvent != null) {
            // The count text is formatted from the achieved number and the number of conditions;
            // with 2 of 5 achieved it receives 2 and 5.
            int achievedNum = challengeEvent.getAchievedNum();
            List<ChallengeAchievementCondition> conditions = challengeEvent.getConditions();
            // The count view is looked up in the whole activity, not only in this fragment's view.
            final TextView num = (TextView)
                    getActivity().findViewById(R.id.challenge_condition_index_num);
            // Only update the count when the activity currently shows the count view
            if (num != null) {
                num.setText(getString(R.string.challenge_achievement_num,
                        achievedNum, conditions.size()));
            }

        }
    }

    /**
     * Builds one map per condition in list order, keyed by the adapter's group key; an event with
     * no conditions gives an empty list and therefore no rows.
     */
    private List<? extends Map<String, ?>> convertToParentList(String key, SportsEvent challengeEvent) {

        List<ChallengeAchievementCondition> conditions = challengeEvent.getConditions();

        List<Map<String, String>> parentList = new ArrayList<>();

        for (ChallengeAchievementCondition condition : conditions) {

            Map<String, String> parentData = new HashMap<>();
            parentData.put(key, condition.getTitle());
            parentList.add(parentData);
        }

        return parentList;
    }

    /**
     * Builds, for each condition in order, a list holding a single map of the child key to its
     * description, so each group expands to exactly one row.
     */
    private List<? extends List<? extends Map<String, ?>>> convertToChildList(
            String key,
            SportsEvent challengeEvent) {

        List<ChallengeAchievementCondition> conditions = challengeEvent.getConditions();

        List<List<Map<String, String>>> allChildList = new ArrayList<>();

        for (ChallengeAchievementCondition condition : conditions) {

            List<Map<String, String>> childList = new ArrayList<>();

            Map<String, String> childData = new HashMap<>();
            childData.put(key, condition.getDescription());
            childList.add(childData);

            allChildList.add(childList);
        }

        return allChildList;
    }

    /**
     * Adds the achieved badge on top of the text binding done by SimpleExpandableListAdapter.
     */
    private class ChallengeConditionListAdapter extends SimpleExpandableListAdapter {

        private List<ChallengeAchievementCondition> conditions;

        public ChallengeConditionListAdapter(
                Context context,
                List<? extends Map<String, ?>> groupData,
                int groupLayout,
                String[] groupFrom,
                int[] groupTo,
                List<? extends List<? extends Map<String, ?>>> childData,
                int childLayout,
                String[] childFrom,
                int[] childTo) {
            super(context, groupData, groupLayout, groupFrom, groupTo,
                    childData, childLayout, childFrom, childTo);

            // Read from the enclosing fragment's event. getGroupView indexes this list by group
            // position, so it must keep the same order and length as the group data built from
            // getConditions.
            conditions = challengeEvent.getConditions();
        }

        @Override
        public View getGroupView(int groupPosition,
                                 boolean isExpanded,
                                 View convertView,
                                 ViewGroup parent) {
            View view = super.getGroupView(
                    groupPosition, isExpanded, convertView, parent);

            boolean isAchieved = conditions.get(groupPosition).isAchieved();
            // The selected state of the badge reflects whether that condition is achieved.
            view.findViewById(R.id.list_challenge_condition_badge).setSelected(isAchieved);

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView,
                                 ViewGroup parent) {

            View view = super.getChildView(
                    groupPosition, childPosition, isLastChild, convertView, parent);

            return view;
        }
    }

    /**
     * Shows the condition list. A named class, so that the fragment manager can create it again
     * when the screen is rebuilt; it builds the list through its parent, this fragment.
     */
    public static class ConditionListDialogFragment extends LemonadeDialogFragment {

        @Override
        protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder builder) {
            // The dialog is shown through the parent's child fragment manager, so its parent
            // fragment is the ChallengeConditionListFragment that opened it.
            ChallengeConditionListFragment parent = (ChallengeConditionListFragment) getParentFragment();

            // A fresh list is built each time the dialog creates its content and is stored in the
            // parent's field, so updateConditionList then refreshes the list inside the dialog.
            parent.challengeConditionListView = parent.createConditionListView(parent.challengeEvent);

            ViewGroup rootView = getRootView(LinearLayout.LayoutParams.MATCH_PARENT);
            builder.setView(rootView);
            setContent(parent.challengeConditionListView);
            // The close button only dismisses the dialog; the list stays stored in the parent's
            // field.
            setPositiveButton(R.string.dialog_close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            }, true);
            return builder.create();
        }
    }
}
