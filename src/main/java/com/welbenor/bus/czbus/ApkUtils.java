/*
 * Static helpers that hand APK files to the system. They read the package name inside an archive,
 * check whether that package is installed, open the system installer for a file and open the
 * uninstall screen for a package. isAvailable builds on getPackageName.
 */
package com.welbenor.bus.czbus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class ApkUtils {

    /** 读取 apk 文件中的包名 */
    public static String getPackageName(Context context, String apkPath) {
        // getPackageArchiveInfo gives null for a file it can't parse, so callers get null rather
        // than an exception.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.packageName;
    }

    /** apk 文件中的应用是否已安装 */
    public static boolean isAvailable(Context context, File file) {
        String packageName = getPackageName(context, file.getAbsolutePath());
        if (packageName == null) {
            return false;
        }
        try {
            // The lookup throws NameNotFoundException when the package isn't installed; any
            // installed version counts, since no version is compared.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 交给系统安装器安装 */
    public static void install(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7 a file: URI handed to another app throws. So a content URI is built
            // whose authority must match a FileProvider declared as this app's package name plus
            // .fileprovider, and the installer is granted read access to it.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /** 卸载指定包名的应用 */
    public static void uninstall(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
