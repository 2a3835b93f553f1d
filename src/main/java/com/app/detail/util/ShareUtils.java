/*
 * Helpers for the app-detail screens: hex fingerprints of a package's first signing certificate,
 * date formatting, toasts, system share sheets and status bar setup. showShareDialog ties them
 * together. Each of its six buttons dismisses the dialog, runs a share action for the given
 * package and reports the button's index to a ShareCallback. The share actions look up the package
 * through PackageManager, then send either text through shareText or a file through shareFile.
 * Both open a chooser titled with R.string.send_to. Toasts use the application context, and
 * showToastAsync goes through TaskExecutor to reach the main thread.
 */
package com.app.detail.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.app.detail.MainApplication;
import com.app.detail.R;
import com.app.detail.service.ApkPathHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

public class ShareUtils {

    /**
     * Pads values below 10 with one zero: 7 gives "07", while 12 stays "12".
     */
    private static String format(int value) {
        String text = "";
        if (value < 10) {
            text = "0" + value;
        } else {
            text = "" + value;
        }
        return text;
    }

    /**
     * 获取app签名md5值
     */
    public static String md5Signature(PackageInfo packageInfo) {
        // Only the first signature is digested; with none the result is the empty string.
        if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
            return "";
        }
        byte[] signArray = packageInfo.signatures[0].toByteArray();
        StringBuffer ret = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(signArray);
            byte[] digest = md.digest();
            // Each byte is masked to 0..255 and written as two lowercase hex digits, so 0x0A gives
            // "a", padded to "0a". The 16-byte digest yields 32 characters with no separators.
            for (int i = 0; i < digest.length; i++) {
                if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
                    ret.append("0").append(Integer.toHexString(0xFF & digest[i]));
                } else {
                    ret.append(Integer.toHexString(0xFF & digest[i]));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ret.toString();
    }

    /**
     * 获取app签名sha1值
     */
    public static String sha1Signature(PackageInfo packageInfo) {
        if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
            return "";
        }
        byte[] cert = packageInfo.signatures[0].toByteArray();
        String hexString = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(cert);
            StringBuffer hex = new StringBuffer();
            // Each byte becomes two uppercase hex digits followed by a colon, so the 20-byte
            // digest gives 20 pairs and 20 colons.
            for (int i = 0; i < digest.length; i++) {
                String appendString = Integer.toHexString(0xFF & digest[i])
                        .toUpperCase(Locale.US);
                if (appendString.length() == 1)
                    hex.append("0");
                hex.append(appendString);
                hex.append(":");
            }
            String result = hex.toString();
            // Dropping the trailing colon leaves colon-joined pairs, such as "0A:1B:…", 59
            // characters in all.
            hexString = result.substring(0, result.length() - 1);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hexString;
    }

    /**
     * 获取App签名sha256值
     */
    public static String sha256Signature(PackageInfo packageInfo) {
        if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
            return "";
        }
        // Same encoding as sha1Signature, but over a 32-byte digest: 32 colon-joined pairs, 95
        // characters.
        byte[] cert = packageInfo.signatures[0].toByteArray();
        String hexString = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA256");
            byte[] digest = md.digest(cert);
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                String appendString = Integer.toHexString(0xFF & digest[i])
                        .toUpperCase(Locale.US);
                if (appendString.length() == 1)
                    hex.append("0");
                hex.append(appendString);
                hex.append(":");
            }
            String result = hex.toString();
            hexString = result.substring(0, result.length() - 1);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hexString;
    }

    /**
     * 格式化日期
     */
    public static String formatDate(long time) {
        // Calendar.getInstance uses the device's default time zone, so the same instant can fall
        // on different days on different devices.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int year = cal.get(Calendar.YEAR);
        // Calendar months start at 0, hence the + 1. The result reads year_MM_dd, with month index
        // 2 becoming "03".
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return year + "_" + format(month) + "_" + format(day);
    }


    /**
     * Toast.makeText needs a thread with a Looper, normally the main thread.
     */
    public static void showToast(final String message) {
        Toast.makeText(MainApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The toast is posted through TaskExecutor's main-looper Handler, so callers on background
     * threads can use it.
     */
    public static void showToastAsync(final String message) {
        TaskExecutor.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void infoLog(String tag, String message, Object... args) {
    }

    public static void debugLog(String tag, String message, Object... args) {
    }

    /**
     * Writes the raw bytes of the first signature to filePath, replacing any file already there.
     * With null or empty signatures, signatures[0] throws, the outer catch takes it, and nothing is
     * written.
     */
    public static void writeSignatureFile(PackageInfo info, String filePath) {
        try {
            Signature sig = info.signatures[0];
            final MessageDigest sha = MessageDigest.getInstance("SHA");
            sha.update(sig.toByteArray());
            final String key = Base64.encodeToString(sha.digest(), Base64.DEFAULT);
            infoLog("getpackageinfo", "hash key:::: " + key);

            byte[] signData = sig.toByteArray();
            BufferedOutputStream bos = null;
            File signature = new File(filePath);
            // Deleting first and creating anew makes the bytes below replace the old contents. If
            // the parent folder is missing, createNewFile throws and the outer catch absorbs it.
            if (signature.exists()) signature.delete();
            signature.createNewFile();
            try {
                FileOutputStream fos = new FileOutputStream(signature);
                bos = new BufferedOutputStream(fos);
                bos.write(signData);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(signature));
                ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
                byte[] temp = new byte[1024];
                int size = 0;
                while ((size = in.read(temp)) != -1) {
                    out.write(temp, 0, size);
                }
                in.close();
                out.toByteArray();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * type picks the digest: 0 for MD5, 1 for SHA-1, 2 for SHA-256; any other value shares
     * nothing. An unknown package raises NameNotFoundException, which is caught, so no chooser
     * appears.
     */
    private static void shareSignature(Context context, String packageName, int type) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (type == 0) {
                shareText(context, ShareUtils.md5Signature(packageInfo));
            } else if (type == 1) {
                shareText(context, ShareUtils.sha1Signature(packageInfo));
            } else if (type == 2) {
                shareText(context, ShareUtils.sha256Signature(packageInfo));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shareMd5(Context context, String packageName) {
        shareSignature(context, packageName, 0);
    }

    public static void shareSha1(Context context, String packageName) {
        shareSignature(context, packageName, 1);
    }

    public static void shareSha256(Context context, String packageName) {
        shareSignature(context, packageName, 2);
    }

    public static void shareFile(Context context, File file) {
        //调用系统方法分享文件
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = context.getPackageName() + ".fileProvider";
            fileUri = FileProvider.getUriForFile(context, authority, file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        // FileProvider derives the type from the file's extension.
        String type = context.getContentResolver().getType(fileUri);
        Intent shareIntent = new Intent();
        // NEW_TASK lets callers pass a non-Activity context, such as the application.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 设置分享行为
        shareIntent.setAction(Intent.ACTION_SEND);
        // 设置分享内容
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The resolved type; a plain file URI has none and is sent as any application type.
        shareIntent.setType(type != null ? type : "application/*");
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.send_to)));
    }

    /**
     * Carries the package name or one of the signature strings to the receiver as plain text.
     */
    public static void shareText(Context context, String content) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //设置分享行为
        intent.setAction(Intent.ACTION_SEND);
        //设置分享内容
        intent.putExtra(Intent.EXTRA_TEXT, content);
        //设置分享内容的类型
        intent.setType("text/plain");
        //创建分享的Dialog
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_to)));
    }


    /**
     * Lets the activity draw under a transparent status bar and adds a coloured placeholder strip
     * to the content container. Because any second child is removed first, calling it again
     * replaces the previous strip instead of stacking another.
     */
    public static void setupStatusBar(Activity activity, int resId) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        ViewGroup contentView = activity.findViewById(Window.ID_ANDROID_CONTENT);
        // 移除之前添加的状态栏占位视图
        if (contentView.getChildCount() > 1) {
            contentView.removeViewAt(1);
        }
        View view = new View(activity);
        // Stays 0 when the platform dimension is absent, which gives a 10-pixel strip.
        int statusBarHeight = 0;
        //获取status_bar_height资源的ID
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }
        // A 63-pixel status bar, for example, gives a full-width strip 73 pixels tall.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight + 10);
        view.setLayoutParams(layoutParams);
        view.setBackgroundResource(resId);
        contentView.addView(view);

        // android.R.id.content names the same container as Window.ID_ANDROID_CONTENT. This loop
        // therefore also visits the new strip, which is a plain View and is skipped.
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        final int count = rootView.getChildCount();
        for (int i = 0; i < count; ++i) {
            final View v = rootView.getChildAt(i);
            if (v instanceof ViewGroup) {
                // Each child ViewGroup takes the system window insets as padding and clips its
                // drawing to that padding.
                v.setFitsSystemWindows(true);
                ((ViewGroup) v).setClipToPadding(true);
            }
        }
    }

    /**
     * 显示分享框
     */
    public static void showShareDialog(final Activity activity, final String packageName, final ShareCallback callback) {
        // Does nothing when the activity is finishing or packageName is null or empty.
        if (!activity.isFinishing() && !TextUtils.isEmpty(packageName)) {
            final AlertDialog dialog = new AlertDialog.Builder(activity).create();
            dialog.show();
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // After show, the window is resized to 210 dp converted to pixels, with a height that
            // wraps its content.
            layoutParams.width = ApkPathHelper.dpToPx(activity, 210.0F);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // Clearing ALT_FOCUSABLE_IM together with this input mode lets a soft keyboard appear
            // and pan over the dialog.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_send, null);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog closes on any tap, even one whose action later fails.
                    dialog.dismiss();
                    final int id = view.getId();
                    // index follows the button order, from 0 for the icon to 5 for SHA-256. An
                    // unmatched id keeps 0, the same value as the icon button.
                    int index = 0;
                    switch (id) {
                        case R.id.tv_app_icon: {
                            index = 0;
                            PackageManager packageManager = activity.getPackageManager();
                            try {
                                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                                Drawable drawable = packageInfo.applicationInfo.loadIcon(packageManager);
                                String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString()
                                        .replace(" ", "");
                                // The icon is written as icon.png under backupapps/<label without
                                // spaces> in the app's external files folder. It is shared only if
                                // the drawable converts to a bitmap.
                                File backupDir = activity.getExternalFilesDir("backupapps");
                                File appDir = new File(backupDir, "/" + appName);
                                Bitmap bitmap = ApkPathHelper.drawableToBitmap(drawable);
                                if (bitmap != null) {
                                    File iconFile = new File(appDir.getAbsoluteFile() + "/icon.png");
                                    ApkPathHelper.saveBitmap(bitmap, iconFile);
                                    ShareUtils.shareFile(activity, iconFile);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case R.id.tv_app_package:
                            index = 1;
                            ShareUtils.shareText(activity, packageName);
                            break;
                        case R.id.tv_app_file: {
                            index = 2;
                            PackageManager packageManager = activity.getPackageManager();
                            try {
                                // sourceDir is the installed APK's path, which is shared as a
                                // file.
                                String sourceDir = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).applicationInfo.sourceDir;
                                ShareUtils.shareFile(activity, new File(sourceDir));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case R.id.tv_app_sig_md5:
                            index = 3;
                            ShareUtils.shareMd5(activity, packageName);
                            break;
                        case R.id.tv_app_sig_sha1:
                            index = 4;
                            ShareUtils.shareSha1(activity, packageName);
                            break;
                        case R.id.tv_app_sig_sha256:
                            index = 5;
                            ShareUtils.shareSha256(activity, packageName);
                            break;
                        default:
                            break;
                    }
                    // The callback runs after the action, even when that action threw and was
                    // caught.
                    if (null != callback) {
                        callback.onActionSelected(index);
                    }
                }
            };
            dialogView.findViewById(R.id.tv_app_icon).setOnClickListener(listener);
            dialogView.findViewById(R.id.tv_app_package).setOnClickListener(listener);
            dialogView.findViewById(R.id.tv_app_file).setOnClickListener(listener);
            dialogView.findViewById(R.id.tv_app_sig_md5).setOnClickListener(listener);
            dialogView.findViewById(R.id.tv_app_sig_sha1).setOnClickListener(listener);
            dialogView.findViewById(R.id.tv_app_sig_sha256).setOnClickListener(listener);
            // All six buttons share one listener, which tells them apart by view id.
            dialog.getWindow().setContentView(dialogView);
        }
    }

    /**
     * Receives the index of the tapped button, 0 to 5, as assigned in showShareDialog's switch.
     */
    public interface ShareCallback {
        void onActionSelected(int index);
    }
}
