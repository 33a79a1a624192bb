/*
 * Shows the notification list fragment under a custom action bar whose title comes from a string
 * resource, with the home icon hidden.
 */
package de.melsanix.android.activity;

import android.os.Bundle;

import de.melsanix.android.R;
import de.melsanix.android.fragment.NotificationFragment;

public class NotificationActivity extends LemonadeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        setCustomActionBarTitle(R.layout.custom_action_bar_text,R.id.text_action_bar_textview,R.string.notification_title);
        showActionBarIcon(false);

        // Added only on a fresh start; after recreation the manager restores the fragment, so
        // adding it again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new NotificationFragment())
                    .commit();
        }
    }

}
