/*
 * Robolectric tests for SilentInstaller. An install must open exactly one package installer
 * session whose success broadcast is addressed to the given receiver class. An uninstall must
 * register a status receiver with the installer. The reflection variants must return without
 * creating any session. A shadow replaces setStagingProgress with an empty body so installs can
 * run under the test runner.
 */
package com.rentevio.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The Config annotation registers the progress shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SilentInstallerTest.ShadowSessionWithProgress.class)
public class SilentInstallerTest {

    /**
     * Robolectric's session leaves setStagingProgress to the platform, which needs the system
     * installer; a device's session takes the progress and shows it.
     */
    @Implements(PackageInstaller.Session.class)
    public static class ShadowSessionWithProgress extends ShadowPackageInstaller.ShadowSession {
        /**
         * The empty body turns the staging progress an install reports into a no-op under the test
         * runner.
         */
        @Implementation
        protected void setStagingProgress(float progress) {
        }
    }

    /**
     * Target class for status broadcasts. The tests only check that intents are addressed to it,
     * so it does nothing with them.
     */
    public static class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void installCommitsTheApkToASessionAndReportsToTheReceiver() throws IOException {
        File apk = new File(app.getCacheDir(), "app.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // The file only needs to exist with some size for the session to copy it in; its bytes
            // are all zero.
            out.write(new byte[200_000]);
        }
        SilentInstaller.installApkInP(app, apk.getPath(), StatusReceiver.class);

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        // Exactly one session shows the install opened a single session for the whole file.
        assertEquals(1, sessions.size());
        // The committed session's status receiver is what the installer answers to.
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the one setSessionSucceeds just sent, and its component must
        // name StatusReceiver.
        Intent status = broadcasts.get(broadcasts.size() - 1);
        assertEquals(StatusReceiver.class.getName(), status.getComponent().getClassName());
    }

    @Test
    public void uninstallAsksTheInstaller() {
        SilentInstaller.uninstallPackageInP(app, "com.example.old", StatusReceiver.class);
        // The shadow records the status receiver per package name, so a non-null result shows
        // uninstallPackageInP passed one for this package.
        assertNotNull(shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver("com.example.old"));
    }

    @Test
    public void reflectionCallsFindNoHiddenMethodAndOnlyPrint() {
        // A path that does not exist and a null receiver are used. The test passes if neither call
        // throws and no session is left behind.
        SilentInstaller.installWithReflection(app, "/nowhere/app.apk", null);
        SilentInstaller.uninstallWithReflection(app, "com.example.old", null);
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
