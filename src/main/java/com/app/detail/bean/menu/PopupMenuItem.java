/*
 * A menu entry builds its own row view from the application context and forwards a tap on the text
 * to the subclass's onItemClick. A separated entry wraps the text in a vertical LinearLayout that
 * draws shape_recycle_line before its first child, which gives the line above it. An unseparated
 * entry returns the bare TextView.
 */
package com.app.detail.bean.menu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.detail.MainApplication;
import com.app.detail.R;
import com.app.detail.service.ApkPathHelper;

/**
 * One entry of a popup menu. A separated item starts a new group, with a line above it.
 */
public abstract class PopupMenuItem {

    private final String title;
    private final boolean separated;

    public PopupMenuItem(String title) {
        this(title, false);
    }

    public PopupMenuItem(String title, boolean separated) {
        this.title = title;
        this.separated = separated;
    }

    public View createView() {
        Context context = MainApplication.getInstance();
        // Ten dp in pixels, used on all four sides; at density 2.0 that is 20.5 truncated to 20
        // px.
        int padding = ApkPathHelper.dpToPx(context, 10);
        TextView textView = new TextView(context);
        textView.setText(title);
        textView.setTextColor(context.getResources().getColor(R.color.text_dark));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(padding, padding, padding, padding);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick();
            }
        });
        if (!separated) {
            return textView;
        }
        // The click listener stays on the text, so inside a group only the text area reacts, not
        // the divider.
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setDividerDrawable(context.getResources().getDrawable(R.drawable.shape_recycle_line));
        group.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING);
        group.addView(textView);
        return group;
    }

    public abstract void onItemClick();
}
