/*
 * Installs and uninstalls packages without a user prompt, by one of two routes. The first route
 * calls hidden PackageManager methods through reflection and reports results to an observer that
 * the caller supplies. The second route uses the PackageInstaller session API and reports status
 * as a broadcast to a receiver class that the caller supplies. A session install runs in order:
 * createSession, then copyApkFile to stream and fsync the APK, then commit with a PendingIntent.
 * Any failing step ends the chain after printing a stack trace. No state is kept between calls.
 */
package com.rentevio.common.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * 静默安装APK工具类
 */

public class SilentInstaller {

    public final static int INSTALL_SUCCEEDED = 1;
    public final static int DELETE_SUCCEEDED = 1;

    private SilentInstaller() {
    }

    /**
     * getDeclaredMethod searches only the concrete runtime class behind getPackageManager, not its
     * superclasses, for installPackage(Uri, IPackageInstallObserver, int, String). Any exception,
     * such as a missing method or a refused call, is only printed, so the caller learns the
     * outcome only through observer.
     */
    public static void installWithReflection(Context ctx, String filePath, IPackageInstallObserver observer) {
        Uri uri = Uri.fromFile(new File(filePath));
        PackageManager pm = ctx.getPackageManager();
        try {
            Class<?>[] types = {Uri.class, IPackageInstallObserver.class, Integer.TYPE, String.class};
            Method method = pm.getClass().getDeclaredMethod("installPackage", types);
            method.setAccessible(true);
            // Two flag bits are OR'ed into the int argument. The last argument names this app's
            // package as the installer.
            method.invoke(pm, uri, observer, 0x00000002 | 0x00000100, ctx.getApplicationContext().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reflective lookup as installWithReflection, here for deletePackage(String,
     * IPackageDeleteObserver, int). Failures are only printed, and results arrive only through
     * observer.
     */
    public static void uninstallWithReflection(Context ctx, String packageName, IPackageDeleteObserver observer) {
        PackageManager pm = ctx.getPackageManager();
        try {
            Class<?>[] types = {String.class, IPackageDeleteObserver.class, Integer.TYPE};
            Method method = pm.getClass().getDeclaredMethod("deletePackage", types);
            method.setAccessible(true);
            method.invoke(pm, packageName, observer, 0x00000002 | 0x00000004);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 安装应用
     */
    public static void installApkInP(Context context, String apkPath, Class<? extends BroadcastReceiver> receiverClass) {
        // A missing file gives length 0 here and later fails in copyApkFile when the input stream
        // opens. A -1 session id or a null session ends the call with nothing committed and no
        // broadcast sent.
        File file = new File(apkPath);
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        // MODE_FULL_INSTALL means the staged APK replaces the whole app rather than adding split
        // APKs to it.
        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sessionParams.setSize(file.length());
        int sessionId = createSession(packageInstaller, sessionParams);
        if (sessionId != -1) {
            PackageInstaller.Session session = copyApkFile(packageInstaller, sessionId, file);
            if (session != null) {
                Intent intent = new Intent(context, receiverClass);
                intent.setPackage(context.getApplicationContext().getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 1 and an equal intent make this PendingIntent match the one built
                // in uninstallPackageInP, so FLAG_UPDATE_CURRENT reuses and refreshes it instead
                // of creating a second one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                IntentSender statusReceiver = pendingIntent.getIntentSender();
                // commit seals the session and hands it to the system. The result arrives later as
                // a broadcast to receiverClass, so this method returns before the install
                // finishes.
                session.commit(statusReceiver);
            }
        }
    }

    /**
     * Returns -1 when createSession throws IOException, and installApkInP checks for that value.
     */
    private static int createSession(PackageInstaller packageInstaller, PackageInstaller.SessionParams sessionParams) {
        int sessionId = -1;
        try {
            sessionId = packageInstaller.createSession(sessionParams);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sessionId;
    }

    /**
     * Streams the APK into the session in 64 KiB chunks and fsyncs it. Returns the open session,
     * ready for commit, or null after abandoning the session on an I/O error. Both streams are closed
     * either way.
     */
    private static PackageInstaller.Session copyApkFile(PackageInstaller packageInstaller, int sessionId, File apkFile) {
        FileInputStream in = null;
        OutputStream out = null;
        PackageInstaller.Session session = null;
        try {
            session = packageInstaller.openSession(sessionId);
            session.setStagingProgress(0);
            // The entry name comes from the File's hashCode, so it depends only on the path.
            // Offset 0 and the full file length are passed as the size hint.
            out = session.openWrite(apkFile.hashCode() + ".apk", 0, apkFile.length());
            in = new FileInputStream(apkFile);
            byte[] buffer = new byte[0x10000];
            int position = 0;
            while (true) {
                int completionSize = in.read(buffer);
                if (completionSize == -1) {
                    break;
                }
                out.write(buffer, 0, completionSize);
                position += completionSize;
                // Progress is a fraction of the file size; for example, a 100000-byte file after a
                // first read of 65536 bytes reports 0.65536.
                session.setStagingProgress((float) position / apkFile.length());
            }
            // fsync forces the written bytes to storage before the session is returned for commit.
            session.fsync(out);
            // The finally block still runs before the return and closes both streams, and commit
            // requires every written stream to be closed.
            return session;
        } catch (IOException e) {
            e.printStackTrace();
            if (session != null) {
                // abandon discards the staged data, and close releases this process's handle to
                // the session.
                session.abandon();
                session.close();
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after the catch block, so a null result always means the session was
        // abandoned.
        return null;
    }

    /**
     * 卸载应用
     *
     * @param packageName 包名
     */
    public static void uninstallPackageInP(Context context, String packageName, Class<? extends BroadcastReceiver> receiverClass) {
        // Builds the same status PendingIntent as installApkInP, then asks PackageInstaller to
        // remove packageName. The outcome reaches receiverClass later, and nothing here checks
        // that the package exists.
        Intent intent = new Intent(context, receiverClass);
        intent.setPackage(context.getApplicationContext().getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        IntentSender statusReceiver = pendingIntent.getIntentSender();
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        packageInstaller.uninstall(packageName, statusReceiver);
    }
}
