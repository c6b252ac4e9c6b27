package com.avast.android.dialogs.fragment;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.avast.android.dialogs.core.BaseDialogFragment;

/**
 * Stand-in for the dialog library (not served): the dialog that subclasses fill in, and the
 * builder that shows it.
 */
public class SimpleDialogFragment extends BaseDialogFragment {
    public static final String TAG = "simple_dialog";

    /**
     * Adds nothing to the builder here, unlike the library, whose version fills the title, message
     * and buttons from the fragment's arguments.
     */
    @Override
    protected Builder build(Builder builder) {
        return builder;
    }

    public static class SimpleDialogBuilder {
        private final Context context;
        private final FragmentManager fragmentManager;
        private final Class<? extends SimpleDialogFragment> dialogClass;

        protected SimpleDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> dialogClass) {
            this.context = context;
            this.fragmentManager = fragmentManager;
            this.dialogClass = dialogClass;
        }

        protected SimpleDialogBuilder self() {
            return this;
        }

        public DialogFragment show() {
            DialogFragment fragment = (DialogFragment) Fragment.instantiate(context, dialogClass.getName());
            fragment.show(fragmentManager, TAG);
            return fragment;
        }
    }
}
