/*
 * Shows one notification: the launching intent's "title" and "content" extras fill the custom
 * action bar label and the body text view, so that intent must carry extras.
 */
package com.drarimex.contact.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.drarimex.contact.R;
import com.drarimex.contact.baseactivities.ActionBarActivity;

public class NotificationFlashActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_flash);

        Bundle extras = getIntent().getExtras();
        String content = extras.getString("content");
        String title = extras.getString("title");

        TextView title_bar = getSupportActionBar().getCustomView().findViewById(R.id.labelTopBar);
        title_bar.setText(title);

        TextView notification_content = findViewById(R.id.scrollview_content);
        notification_content.setText(content);

    }

}
