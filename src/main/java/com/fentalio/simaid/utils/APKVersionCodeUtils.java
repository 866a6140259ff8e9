/*
 * Looks up this package's versionName. A failed lookup and a null name both give an empty string,
 * so callers never get null.
 */
package com.fentalio.simaid.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 版本信息工具
 */
public class APKVersionCodeUtils {

    /**
     * 获取版本名称，失败时返回空字符串
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
