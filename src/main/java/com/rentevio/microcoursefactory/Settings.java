/*
 * Shows the app's settings in a dialog over an otherwise empty activity and offers static helpers
 * that read those settings. isVideoFHD reads the video quality preference and isTrialVersion asks
 * Register, and both are used by the recorder. SettingsFragment fills in the video quality summary
 * and a version row. When the app is unregistered, the version row opens registration and closes
 * the activity. Cancelling the dialog also finishes the activity.
 */
package com.rentevio.microcoursefactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;

public class Settings extends AppCompatActivity implements ISimpleDialogCancelListener {
    /**
     * Stores "0" or "1" as a string; the same key links the preference XML, the fragment and
     * isVideoFHD.
     */
    private static final String KEY_VIDEO_QUALITY = "video_quality";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity keeps the dialog that the fragment manager restored.
        if (savedInstanceState == null) {
            final SettingsDialogFragment.SettingsDialogBuilder builder = SettingsDialogFragment.createBuilder(this, getSupportFragmentManager());
            builder.show();
        }
    }

    @Override
    public void onCancelled(int i) {
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * 要录制全高清视频吗？
     *
     * @param context 上下文
     * @return true表示要录制全高清视频，否则要录制HD高清视频
     */
    public static boolean isVideoFHD(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing value counts as "0", so full HD is off until it is chosen.
        return "1".equals(preferences.getString(KEY_VIDEO_QUALITY, "0"));
    }

    /**
     * 试用版吗？
     *
     * @param context 上下文
     * @return true表示试用版，否则是正式版
     */
    public static boolean isTrialVersion(Context context) {
        return !Register.isRegistered(context);
    }

    /**
     * Returns the installed version name, or an empty string if the package lookup throws.
     */
    private static String getVersionName(Context context) {
        context = context.getApplicationContext();
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Preference screen from pref_default whose list summaries show the label of the chosen value,
     * not the raw stored value.
     */
    public static class SettingsFragment extends PreferenceFragment {

        private ListPreference videoQuality;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_default);
            videoQuality = (ListPreference) findPreference(KEY_VIDEO_QUALITY);
            // Updates the summary from the new value before it is stored; returning true lets the
            // change be saved.
            videoQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Resources resources = preference.getContext().getResources();
                    preference.setSummary(getListSummary(resources.getStringArray(R.array.video_quality_entities),
                            resources.getStringArray(R.array.video_quality_values),
                            newValue.toString(), 0));
                    return true;
                }
            });
            Resources resources = getResources();
            // Sets the first summary from the stored value; a missing or unknown value shows the
            // first label.
            videoQuality.setSummary(getListSummary(resources.getStringArray(R.array.video_quality_entities),
                    resources.getStringArray(R.array.video_quality_values), videoQuality.getValue(), 0));
            Preference version = findPreference("version");
            // Registration state is read once when the fragment is created, so the row changes
            // only after it is recreated.
            if (isTrialVersion(version.getContext())) {
                version.setTitle(R.string.trial_version);
                version.setSummary(R.string.toast_recorder_limit);
                version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Context context = preference.getContext();
                        context.startActivity(new Intent(context, Register.class));
                        // Closes settings after opening registration, so returning does not show
                        // stale trial state.
                        finish();
                        return true;
                    }
                });
            } else {
                version.setTitle(R.string.official_version);
                version.setSummary(getVersionName(version.getContext()));
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view != null) {
                ListView listView = view.findViewById(android.R.id.list);
                listView.setPadding(0, 0, 0, 0);
            }
            return view;
        }

        /**
         * Maps a value to the label at the same index, e.g. values {"0","1"} with value "1" gives
         * entities[1]; a null or unmatched value gives entities[defIndex]. Both arrays must be
         * parallel and as long as each other.
         */
        private static String getListSummary(String[] entities, String[] values, String value, int defIndex) {
            if (value != null) {
                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(value)) {
                        return entities[i];
                    }
                }
            }
            return entities[defIndex];
        }

        /**
         * Guards against a fragment that is no longer attached to an activity.
         */
        private void finish() {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    public static class SettingsDialogFragment extends SimpleDialogFragment {
        /**
         * Binds the builder to this fragment class so the dialog library creates a
         * SettingsDialogFragment when showing it.
         */
        public static SettingsDialogFragment.SettingsDialogBuilder createBuilder(Context context, FragmentManager fm) {
            return new SettingsDialogFragment.SettingsDialogBuilder(context, fm, SettingsDialogFragment.class);
        }

        static class SettingsDialogBuilder extends SimpleDialogBuilder {
            SettingsDialogBuilder(Context context, FragmentManager fm, Class<? extends SimpleDialogFragment> listenerType) {
                super(context, fm, listenerType);
            }

            @Override
            protected SettingsDialogBuilder self() {
                return this;
            }
        }

        @Override
        protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
            Activity activity = getActivity();
            View view;
            if (null != activity) {
                view = activity.getLayoutInflater().inflate(R.layout.activity_settings, null);
            } else {
                view = builder.getLayoutInflater().inflate(R.layout.activity_settings, null);
            }
            final TextView title = view.findViewById(R.id.title);
            title.setText(R.string.settings);
            builder = super.build(builder);
            builder.setView(view);
            return builder;
        }
    }
}
