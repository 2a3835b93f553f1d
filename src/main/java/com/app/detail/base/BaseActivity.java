/*
 * Base for screens: starts other screens with optional extras and mirrors the title into the
 * layout's title bar, so setTitleRes or any other setTitle call updates that bar through
 * onTitleChanged. setupBackButton looks the button up when it is called, so it has an effect only
 * after the content view is set.
 */
package com.app.detail.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.app.detail.R;

/**
 * Base of every screen. A screen whose layout includes the title bar shows its title there, and
 * its back button closes it.
 */
public class BaseActivity extends FragmentActivity {

    public void navigateTo(Class<?> target, Bundle extras) {
        Intent intent = new Intent(this, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    public void setTitleRes(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // A layout without tv_title gives null here, and the text update is skipped.
        TextView titleView = findViewById(R.id.tv_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setupBackButton() {
        View back = findViewById(R.id.img_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
