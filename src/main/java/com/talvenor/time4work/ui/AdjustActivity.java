/*
 * A Wear screen that shows a task's name and a time value read from the launching intent, lets the
 * user step that value up or down by one, and reports the result to the caller. Add and subtract
 * clicks change the shared time field and redraw the label from it. Save reads the same field and
 * returns it as RESULT_OK; cancel returns RESULT_CANCELED without data.
 */
package com.talvenor.time4work.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvenor.time4work.R;
import com.talvenor.time4work.util.TimeUtils;

public class AdjustActivity extends android.support.wearable.activity.WearableActivity {
    private TextView timeView;
    private TextView nameView;
    private ImageButton addButton;
    private ImageButton subButton;
    private ImageButton saveButton;
    private ImageButton cancelButton;
    /**
     * Working value shared by all click handlers, seeded from the "time" extra, or 0 when that
     * extra is absent.
     */
    private int time;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjust_activity);
        // Grow the bottom button by the system window's bottom inset.
        findViewById(R.id.layout).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                int pad = insets.getSystemWindowInsetBottom();
                // Setting a listener replaces the view's own inset handling, so this call keeps
                // the layout's default inset behaviour alongside the button resize.
                v.onApplyWindowInsets(insets);
                ImageButton btn = (ImageButton) findViewById(R.id.btnSub);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
                // The inset is added to whatever height the params hold now, e.g. a height of 48
                // with a bottom inset of 20 becomes 68.
                params.height = params.height + pad;
                btn.setLayoutParams(params);
                return insets;
            }
        });
        String name = getIntent().getStringExtra("taskName");
        this.time = getIntent().getIntExtra("time", 0);
        timeView = (TextView) findViewById(R.id.tvTime);
        // The same formatDuration call is used after every click, so the first display matches
        // later updates.
        timeView.setText(TimeUtils.formatDuration(time,true));
        nameView = (TextView) findViewById(R.id.tvName);
        nameView.setText(name);
        addButton = (ImageButton) findViewById(R.id.btnAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Field and label change together, so save always returns the value on screen.
                time++;
                timeView.setText(TimeUtils.formatDuration(time,true));
            }
        });
        subButton = (ImageButton) findViewById(R.id.btnSub);
        subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                time--;
                timeView.setText(TimeUtils.formatDuration(time,true));
            }
        });
        saveButton = (ImageButton) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The launching intent is edited in place rather than building a new one.
                Intent intent = getIntent();
                intent.putExtra("time", time);
                // The launching intent is returned, so "taskName" and any other extras travel back
                // alongside the updated "time".
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        cancelButton = (ImageButton) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No intent is attached, so the caller gets no time back.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
