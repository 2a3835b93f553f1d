/*
 * Keeps a single floating view for the whole process and shows or hides it, but only when
 * FloatPermissionUtil.hasPermission allows it. The view is inflated and set up on the first show
 * and reused afterwards. A tap on it opens FloatSearchActivity in a new task.
 */
package com.app.detail.floatview;

import android.app.Application;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.app.detail.MainApplication;
import com.app.detail.R;
import com.app.detail.activity.FloatSearchActivity;

public class FloatViewManager {

    /**
     * Created on the first permitted show and never cleared, so later shows re-add the same view.
     */
    private FloatViewLayout layout = null;

    private FloatViewManager() {
    }

    public static FloatViewManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void hide() {
        Application ctx = MainApplication.getInstance();
        // Without permission both hide and show return without touching the view.
        if (!FloatPermissionUtil.hasPermission(ctx, 100)) {
            return;
        }
        if (layout != null) {
            layout.removeOnScreen();
        }
    }

    public void show() {
        Application ctx = MainApplication.getInstance();
        if (!FloatPermissionUtil.hasPermission(ctx, 100)) {
            return;
        }
        if (layout == null) {
            // Inflated with no parent because the view becomes its own overlay window; the init
            // call repeats the constructor's and returns early.
            layout = (FloatViewLayout) LayoutInflater.from(ctx).inflate(R.layout.float_view_layout, null);
            layout.init(ctx);
            layout.setCenterImage(ctx.getResources().getDrawable(R.mipmap.icon_apk_green));
        }
        // addOnScreen returns early if the view is already shown, so calling show repeatedly is
        // harmless.
        layout.addOnScreen();
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Application ctx = MainApplication.getInstance();
                Intent intent = new Intent(ctx, FloatSearchActivity.class);
                intent.setAction("android.intent.action.VIEW");
                // NEW_TASK is required because the activity is started from the Application
                // context, not from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        });
    }

    /**
     * The holder class creates the instance on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final FloatViewManager INSTANCE = new FloatViewManager();
    }
}
