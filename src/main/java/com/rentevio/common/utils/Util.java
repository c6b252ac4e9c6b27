/*
 * Static helpers for the app. They convert between resource ids and android.resource URIs, rewrite
 * one URI query parameter, tint drawables, resolve resource names, compute MD5 hex strings, locate
 * the app's own APK, build timestamp strings, format millisecond durations and convert between dp
 * and pixels. The two URI conversions build the same prefix from the scheme, the app's package
 * name and a slash, so a URI made by resourceIdToUri is read back by uriToResourceId. Apart from
 * the shared date formatter, the methods are independent.
 */
package com.rentevio.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工具类
 */
public final class Util {

    private final static String ANDROID_RESOURCE = "android.resource://";
    private final static String FOREWARD_SLASH = "/";
    /**
     * The time fields are separated by hyphens rather than colons, and the default locale is used
     * for formatting.
     */
    private final static SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

    /**
     * 把一个资源id转换成resource协议的uri
     *
     * @param context 上下文
     * @param resId   资源id
     * @return resource协议的uri
     */
    public static Uri resourceIdToUri(Context context, int resId) {
        return Uri.parse(ANDROID_RESOURCE + context.getApplicationContext().getPackageName() + FOREWARD_SLASH + resId);
    }

    /**
     * 把一个resource协议的uri转换成资源id
     *
     * @param context 上下文
     * @param uri     reource协议的uri
     * @return uri对应的资源id
     */
    public static int uriToResourceId(Context context, Uri uri) {
        // Only URIs with this app's own prefix are decoded; any other URI returns 0. A null uri
        // also returns 0, because String.valueOf turns it into the text null. A last segment that
        // is not an integer makes parseInt throw NumberFormatException.
        String prefix = ANDROID_RESOURCE + context.getApplicationContext().getPackageName() + FOREWARD_SLASH;
        String uriString = String.valueOf(uri);
        if (uriString.startsWith(prefix)) {
            return Integer.parseInt(uri.getLastPathSegment());
        }
        return 0;
    }

    /**
     * 替换uri中的参数value
     *
     * @param uri        待替换的uri
     * @param key        参数名
     * @param replaceStr 替换的字符串
     * @return 被替换后的新uri
     */
    public static Uri replaceUriParameter(Uri uri, String key, String replaceStr) {
        // Works on the raw uri string: every occurrence of key=value, with the value as it stands
        // encoded there, is replaced, and replaceStr is inserted exactly as given. Returns null
        // when the key is absent.
        String vstr = uri.getQueryParameter(key);
        if (vstr != null) {
            String oldUri = uri.toString();
            // Anchoring on ? or & keeps a key that ends another key's name from matching. The
            // capture takes the raw, still-encoded value up to the next & or #, which the string
            // replace needs because getQueryParameter returned the decoded form.
            Matcher matcher = Pattern.compile("[?&]" + Pattern.quote(key) + "=([^&#]*)").matcher(oldUri);
            if (matcher.find()) {
                vstr = matcher.group(1);
            }
            oldUri = oldUri.replace(key + "=" + vstr, key + "=" + replaceStr);
            return Uri.parse(oldUri);
        }
        return null;
    }

    /**
     * 获取着色后的drawable
     *
     * @param context  context
     * @param drawable 资源id
     * @param tint     着色的资源id
     * @return 着色后的drawable
     */
    public static Drawable getTintDrawable(Context context, int drawable, int tint) {
        Resources resources = context.getResources();
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource. wrap lets DrawableCompat apply the tint list on older
        // platforms too.
        Drawable tintDrawable = DrawableCompat.wrap(resources.getDrawable(drawable)).mutate();
        DrawableCompat.setTintList(tintDrawable, resources.getColorStateList(tint));
        return tintDrawable;
    }

    /**
     * 获取资源id
     *
     * @param context context
     * @param name    名字
     * @param type    类型
     * @return 资源id
     */
    public static int getIdentifier(Context context, String name, String type) {
        context = context.getApplicationContext();
        // Lookup is limited to the application's own package; a name that is not found there
        // returns 0.
        int resId = context.getResources().getIdentifier(name, type, context.getPackageName());
        return resId;
    }

    /**
     * 计算字符串的MD5值
     *
     * @param key 原文
     * @return 十六进制的MD5值
     */
    public static String stringToMD5(String key) {
        if (key == null) {
            return null;
        }
        byte[] secretBytes = null;
        try {
            // A null key was already turned into a null result above; either exception here also
            // yields null.
            secretBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return null;
        }
        // MD5 gives 16 bytes, so the result is always 32 lowercase hex characters. Masking with
        // 0xFF turns a negative byte such as -1 into 255, which prints as ff.
        StringBuilder hexString = new StringBuilder(secretBytes.length * 2);
        for (byte secretByte : secretBytes) {
            int val = secretByte & 0xFF;
            if (val < 0x10) { // 因为16进制小于2位
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(val));
        }
        return hexString.toString();
    }

    /**
     * 获取自己的安装包文件
     *
     * @return 安装包文件
     */
    public static File getApkFile(Context ctx) {
        Context context = ctx.getApplicationContext();
        File apkFile = null;
        try {
            // sourceDir is the path of the installed base APK. If the lookup of the own package
            // fails, the method returns null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            apkFile = new File(info.sourceDir);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return apkFile;
    }

    /**
     * 添加日期时间
     */
    public static String addDateTime(String path) {
        // The timestamp is appended with no separator; a null path yields only the timestamp.
        if (path != null) {
            String dateTimeString = datetimeFormat.format(Calendar.getInstance().getTime());
            return path + dateTimeString;
        } else {
            String dateTimeString = datetimeFormat.format(Calendar.getInstance().getTime());
            return dateTimeString;
        }
    }

    /**
     * 转换时分秒
     *
     * @param time 时间(毫秒)
     * @return 格式化后的时分秒
     */
    public static String generateTime(long time) {
        // Fractional seconds are dropped. For example, 3725000 ms is 3725 s, which gives 01:02:05,
        // while 65000 ms has no hours and gives 01:05. Hours are not wrapped at 24, so 100 hours
        // prints 100:00:00.
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static float convertDpToPixels(float dp){
        // System resources give the device display density regardless of any Context; at density
        // 2.0, 16 dp is 32 px.
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * metrics.density;
        return px;
    }

    public static float convertPixelsToDp(float px){
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixels; at density 2.0, 32 px is 16 dp.
        float dp = px / metrics.density;
        return dp;
    }
}
