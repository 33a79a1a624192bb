/*
 * Shows an event's terms-of-use text in a dialog, makes links in it clickable, and reports which
 * button was pressed to a listener. newInstance stores the text and an action type in the
 * arguments. onCreateView reads them and adds either OK and Cancel buttons for ACTION_TYPE_COMMIT
 * or a single Close button for ACTION_TYPE_VIEW. onAttach takes the listener from the parent
 * fragment if there is one, and otherwise from the activity.
 */
package de.melsanix.android.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsEvent;

public class EventOptinDialogFragment extends LemonadeDialogFragment {

    private static final String TAG = EventOptinDialogFragment.class.getSimpleName();

    public interface OnOptinButtonClickListener{
        /**
         * Receives CLICK_OK, CLICK_CANCEL or CLICK_CLOSE, depending on which button was pressed.
         */
        void onOptinButtonClick(int clicked);
    }

    public static final int CLICK_OK      = 0;
    public static final int CLICK_CANCEL  = 1;
    public static final int CLICK_CLOSE  = 2;


    public static final int ACTION_TYPE_COMMIT = 0;
    public static final int ACTION_TYPE_VIEW = 1;

    public static EventOptinDialogFragment newInstance(String termsOfUse, int actionType){
        EventOptinDialogFragment fragment = new EventOptinDialogFragment();
        Bundle argument = new Bundle();
        argument.putString("terms_of_use", termsOfUse);
        argument.putInt("terms_of_use_view_type", actionType);
        fragment.setArguments(argument);
        return fragment;
    }

    private SportsEvent event;
    private OnOptinButtonClickListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // When the dialog is nested, the parent fragment must implement the interface even if
            // the activity also does; the activity is only used for a top-level dialog.
            if (this.getParentFragment() != null) {
                this.listener = (OnOptinButtonClickListener) this.getParentFragment();
            } else {
                this.listener = (OnOptinButtonClickListener) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("Fragment %s or Activity %s must implement OnOptinButtonClickListener", this.getParentFragment(), activity));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // These defaults apply when there are no arguments: an empty text and the view-only layout
        // with just a Close button.
        String termsOfUse = "";
        int actionType = ACTION_TYPE_VIEW;
        Bundle argument = getArguments();
        if(argument != null){
            termsOfUse = getArguments().getString("terms_of_use");
            // Bundle.getInt returns 0 for a missing key, and 0 equals ACTION_TYPE_COMMIT, so
            // arguments without a type show OK and Cancel.
            actionType =  getArguments().getInt("terms_of_use_view_type");
        }
        ViewGroup rootView = getRootView(R.layout.dialog_event_optin);

        TextView termsOfUseTextView = (TextView) rootView.findViewById(R.id.event_optin_dialog_text);
        termsOfUseTextView.setText(termsOfUse);
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // text into tappable links.
        Linkify.addLinks(termsOfUseTextView, Linkify.ALL);

        // An action type other than these two constants adds no button at all.
        if(actionType == ACTION_TYPE_COMMIT){
            setPositiveButton(R.string.dialog_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptinButtonClick(CLICK_OK);
                    }
                }
            }, true);
            setNegativeButton(R.string.dialog_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptinButtonClick(CLICK_CANCEL);
                    }
                }
            }, true);
        }else if (actionType == ACTION_TYPE_VIEW) {
            setNeutralButton(R.string.dialog_close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptinButtonClick(CLICK_CLOSE);
                    }
                }
            }, true);
        }

        setTitle(R.string.event_detail_dialog_title_terms_of_use);

        return rootView;
    }
}
