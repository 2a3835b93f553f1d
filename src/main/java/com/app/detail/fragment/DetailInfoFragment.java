/*
 * Shows the details of one installed package, named by the "key_pkg" argument. These are its
 * version, install and update times, primary ABI, SDK levels, signature hashes, uid and installer,
 * along with the device's language and country. `onViewCreated` finds every view, checks the
 * argument and whether the fragment is attached, then reads one PackageInfo and fills the texts
 * from it. Tapping one of the three hash rows copies that hash to the clipboard through `onClick`.
 * If the argument is missing or the package cannot be found, the views keep whatever the layout
 * put in them.
 */
package com.app.detail.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.detail.R;
import com.app.detail.service.ApkPathHelper;
import com.app.detail.util.ShareUtils;

import java.util.Locale;

public class DetailInfoFragment extends Fragment implements View.OnClickListener {
    private TextView pkgText;
    private TextView versionCodeText;
    private TextView versionNameText;
    private TextView installTimeText;
    private TextView lastUpdateText;

    private TextView primaryAbiText;
    private TextView targetApiText;
    private TextView minSdkText;
    private TextView gpUpdateText;

    private ImageView iconView;

    private TextView md5Text;
    private TextView sha1Text;
    private TextView sha256Text;

    private TextView languageText;
    private TextView countryText;

    private TextView uidText;
    private TextView installerText;

    /**
     * Handles the three hash rows, which are registered in `onViewCreated`. Any other id leaves
     * the text empty, and empty text copies nothing and shows no toast.
     */
    @Override
    public void onClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        String text = "";
        switch (v.getId()) {
            case R.id.lay_md5:
                text = md5Text.getText().toString();
                break;
            case R.id.lay_sha1:
                text = sha1Text.getText().toString();
                break;
            case R.id.lay_sha256:
                text = sha256Text.getText().toString();
                break;
            default:
                break;
        }

        if (!TextUtils.isEmpty(text)) {
            // "Sig" is only the clip's label; the clipboard content is the hash text.
            ClipData clip = ClipData.newPlainText("Sig", text);
            clipboard.setPrimaryClip(clip);
            ShareUtils.showToast(getString(R.string.copied));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_info, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pkgText = view.findViewById(R.id.tv_app_pkg);
        versionCodeText = view.findViewById(R.id.tv_version_code);
        versionNameText = view.findViewById(R.id.tv_version_name);
        installTimeText = view.findViewById(R.id.tv_app_install_time);
        lastUpdateText = view.findViewById(R.id.tv_app_last_update);

        primaryAbiText = view.findViewById(R.id.tv_app_primary_abi);
        targetApiText = view.findViewById(R.id.tv_app_target_api);
        minSdkText = view.findViewById(R.id.tv_app_minsdk);
        gpUpdateText = view.findViewById(R.id.tv_app_gp_update_time);

        iconView = view.findViewById(R.id.img_app_icon);

        md5Text = view.findViewById(R.id.tv_app_md5);
        // The click is set on the enclosing row layout, not on the text view, so a tap anywhere on
        // the row copies the hash.
        view.findViewById(R.id.lay_md5).setOnClickListener(this);

        sha1Text = view.findViewById(R.id.tv_app_sha1);
        view.findViewById(R.id.lay_sha1).setOnClickListener(this);
        sha256Text = view.findViewById(R.id.tv_app_sha256);
        view.findViewById(R.id.lay_sha256).setOnClickListener(this);

        languageText = view.findViewById(R.id.tv_device_language);
        countryText = view.findViewById(R.id.tv_device_country);

        uidText = view.findViewById(R.id.tv_app_uid);
        installerText = view.findViewById(R.id.tv_app_installer);


        Bundle arguments = getArguments();
        // Without a package name the view stays unfilled; the views above are still found, so
        // `onClick` still works on empty text.
        if (arguments == null || TextUtils.isEmpty(arguments.getString("key_pkg"))) {
            return;
        }

        // `getActivity()` supplies the PackageManager below, so a detached fragment stops here.
        if (getActivity() == null) {
            return;
        }

        String pkg = arguments.getString("key_pkg");
        pkgText.setText(getString(R.string.label_pkg, pkg));
        try {
            PackageManager pm = getActivity().getPackageManager();
            // GET_SIGNATURES makes the PackageManager fill the signatures on this PackageInfo; the
            // three hash lines further down are computed from the same object.
            PackageInfo packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            versionCodeText.setText(getString(R.string.label_vcode, String.valueOf(packageInfo.versionCode)));
            versionNameText.setText(getString(R.string.label_vname, packageInfo.versionName));
            installTimeText.setText(getString(R.string.label_first_install, ShareUtils.formatDate(packageInfo.firstInstallTime)));
            lastUpdateText.setText(getString(R.string.label_last_update, ShareUtils.formatDate(packageInfo.lastUpdateTime)));

            String primaryCpuAbi = ApkPathHelper.getPrimaryAbi(packageInfo.applicationInfo);
            // An app without native code may have no primary ABI; in that case the no_abi string
            // is shown.
            if (TextUtils.isEmpty(primaryCpuAbi)) {
                primaryCpuAbi = getString(R.string.no_abi);
            }

            primaryAbiText.setText(getString(R.string.label_primary_abi, primaryCpuAbi));
            targetApiText.setText(getString(R.string.label_target_api, "" + packageInfo.applicationInfo.targetSdkVersion));
            // ApplicationInfo.minSdkVersion exists only from API 24 (N), so on older devices the
            // row is hidden instead of showing a wrong value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                minSdkText.setText(getString(R.string.label_min_sdk, "" + packageInfo.applicationInfo.minSdkVersion));
            } else {
                minSdkText.setVisibility(View.GONE);
            }
            // Always shows the fixed text "not support"; no Play Store lookup is made.
            gpUpdateText.setText(getString(R.string.label_play_store_update, "not support"));


            iconView.setImageDrawable(packageInfo.applicationInfo.loadIcon(pm));
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApkPathHelper.startApp(pkg);
                }
            });

            md5Text.setText(ShareUtils.md5Signature(packageInfo));
            sha1Text.setText(ShareUtils.sha1Signature(packageInfo));
            sha256Text.setText(ShareUtils.sha256Signature(packageInfo));

            languageText.setText(getString(R.string.label_device_language, Locale.getDefault().getLanguage()));
            countryText.setText(getString(R.string.label_device_country, Locale.getDefault().getCountry()));

            uidText.setText(getString(R.string.label_app_uid, "" + packageInfo.applicationInfo.uid));
            // "no" stays if the installer lookup fails. This happens when the installer name is
            // null or belongs to an app that is no longer installed, because any exception from
            // either call is swallowed.
            String installer = "no";
            try {
                installer = pm.getApplicationInfo(pm.getInstallerPackageName(pkg), 0).loadLabel(pm).toString();
            } catch (Exception ignored) {
            }
            installerText.setText(getString(R.string.label_app_installer, installer));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ShareUtils.showToast("app not found !!!");
        }
    }
}
