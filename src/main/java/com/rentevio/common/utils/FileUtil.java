/*
 * Static file helpers that share no state. They read a text file whole as trimmed UTF-8, copy one
 * file over another in fixed-size chunks, and ask the media scanner to index a file. I/O errors
 * are printed and swallowed, so callers see only null or an unchanged file.
 */
package com.rentevio.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件工具类
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * 读取文本文件的内容，去掉首尾空白
     *
     * @return 文件内容，文件不存在、无法读取或为空时返回null
     */
    public static String fileToString(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        // The whole file goes into one array sized by its length at this moment.
        byte[] buffer = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            int count;
            // A read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or the stream ends.
            while (offset < buffer.length && (count = in.read(buffer, offset, buffer.length - offset)) != -1) {
                offset += count;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        String text = new String(buffer, StandardCharsets.UTF_8).trim();
        // Whitespace-only content trims to an empty string and is reported as null, just like an
        // empty file.
        return text.isEmpty() ? null : text;
    }

    /**
     * 复制文件，目标文件已存在时被覆盖
     */
    public static void copyFileTo(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // 0x10000 is a 65536-byte chunk.
            byte[] buffer = new byte[0x10000];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知媒体库扫描新文件
     */
    public static void fileScan(Context context, File file) {
        fileScan(context, Uri.fromFile(file));
    }

    public static void fileScan(Context context, Uri uri) {
        // The legacy scan broadcast takes the file as its data URI.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }
}
