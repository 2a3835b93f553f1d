/*
 * Shows the about screen: a version label set from a literal in code, plus two underlined text
 * links. One link opens a mail composer with a prefilled subject, and the other passes this app's
 * own package name to ApkPathHelper.openMarket.
 */
package com.app.detail.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.detail.R;
import com.app.detail.base.BaseActivity;
import com.app.detail.service.ApkPathHelper;
import com.app.detail.util.ShareUtils;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ShareUtils.setupStatusBar(this, R.drawable.shape_status_bar);
        setTitleRes(R.string.title_about);
        setupBackButton();
        // The label shows this fixed string rather than a value read from the installed package,
        // so it does not follow the build.
        String versionName = "1.1.1_35";
        ((TextView) findViewById(R.id.tv_version_name)).setText(versionName);

        TextView tellMe = findViewById(R.id.tv_tell_me);
        tellMe.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tellMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto URI limits the handlers to apps that accept mailto
                // links; the subject line comes from a string resource.
                Intent data = new Intent(Intent.ACTION_SENDTO);
                data.setData(Uri.parse("mailto:feedback@contact.example"));
                data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title));
                startActivity(data);
            }
        });
        TextView rate = findViewById(R.id.tv_rate);
        rate.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package name of this app is used, so the link points at this app's own
                // market entry.
                ApkPathHelper.openMarket(getPackageName());
            }
        });
    }
}
