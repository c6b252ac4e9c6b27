/*
 * Checks the Settings and Register activities, which both show their content in a dialog read back
 * through ShadowDialog.getLatestDialog after a short Touch.idle. The settings tests read the
 * preference rows, change video quality the way the list dialog would, follow the version row to
 * Register, and check that a recreated activity holds a single fragment. The register tests first
 * write a saved code file to external storage, then check the prefilled field, the errors and
 * toasts for rejected codes or no network, and that cancelling finishes the activity.
 */
package com.rentevio.microcoursefactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevio.drawing.Touch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SettingsRegisterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsShowsQualityAndTrialVersionRows() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Touch.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.settings), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsFragment);
        ListView rows = dialog.findViewById(android.R.id.list);
        // Exactly two rows are listed: video quality and version.
        assertEquals(2, rows.getAdapter().getCount());

        ListPreference quality = (ListPreference) fragment.findPreference("video_quality");
        // Quality starts at HD 720p, so isVideoFHD is false.
        assertEquals("HD 720p", quality.getSummary());
        assertFalse(Settings.isVideoFHD(settings));
        // what the list's dialog does when full HD is picked
        if (quality.getOnPreferenceChangeListener().onPreferenceChange(quality, "1")) quality.setValue("1");
        assertTrue(Settings.isVideoFHD(settings));
        assertEquals("Full HD 1080p", quality.getSummary());

        Preference version = fragment.findPreference("version");
        assertEquals(app.getString(R.string.trial_version), version.getTitle());
        // In trial mode the version row's summary is the same text as the recording-limit toast.
        assertEquals(app.getString(R.string.toast_recorder_limit), version.getSummary());
        // Clicking row 1, the version row, opens Register and finishes Settings.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals(Register.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aRecreatedSettingsShowsOneDialogAndCancellingFinishesIt() {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        Touch.idle(100);
        controller.recreate();
        Touch.idle(100);
        Settings settings = controller.get();
        // After recreation the support fragment manager holds exactly one fragment, so the
        // restored fragment is not joined by a second one.
        assertEquals(1, settings.getSupportFragmentManager().getFragments().size());
        ShadowDialog.getLatestDialog().cancel();
        Touch.idle(100);
        assertTrue(settings.isFinishing());
    }

    /**
     * Creates any missing parent directories and overwrites an existing file.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void registerPrefillsTheSavedCodeAndTheStandInRefusesIt() throws Exception {
        // The file ends in a newline, yet the prefilled field below must not contain it.
        write(new File(Environment.getExternalStorageDirectory(), ".com.rentevio.microcoursefactory.dat"), "ABCD-1234\n");
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        Touch.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText code = findEditText(dialog);
        assertEquals("ABCD-1234", code.getText().toString());

        // An empty code only sets an error on the field; the dialog stays open.
        code.setText("");
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals(app.getString(R.string.toast_invalid_auth_code), code.getError().toString());
        assertTrue(dialog.isShowing());

        code.setText("WXYZ-0000");
        dialog.findViewById(android.R.id.button1).performClick();
        // A non-empty code is checked asynchronously, so the test waits for the toast, then
        // confirms the dialog stays open and the app is still in trial mode.
        Touch.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.toast_invalid_auth_code), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(register.isFinishing());
        assertTrue(Settings.isTrialVersion(register));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a fresh toast must warn about the network; the reset clears the
        // earlier toast so the wait cannot match it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShadowToast.reset();
        dialog.findViewById(android.R.id.button1).performClick();
        Touch.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.toast_check_your_network), ShadowToast.getTextOfLatestToast());

        dialog.cancel();
        Touch.idle(100);
        assertTrue(register.isFinishing());
    }

    @Test
    public void registerFallsBackToTheEasyClassCodeFile() throws Exception {
        // Only the EasyClass file exists here, so the field is prefilled from it.
        write(new File(Environment.getExternalStorageDirectory(), "EasyClass/.ac.dat"), "FROM-EASYCLASS");
        Robolectric.buildActivity(Register.class).setup();
        Touch.idle(100);
        assertEquals("FROM-EASYCLASS", findEditText(ShadowDialog.getLatestDialog()).getText().toString());
    }

    /**
     * Looks only at the direct children of the dialog's first content child and throws if none of
     * them is an EditText.
     */
    private static EditText findEditText(Dialog dialog) {
        android.view.ViewGroup content = (android.view.ViewGroup) ((android.view.ViewGroup) dialog.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof EditText) return (EditText) content.getChildAt(i);
        }
        throw new AssertionError("no code field");
    }
}
