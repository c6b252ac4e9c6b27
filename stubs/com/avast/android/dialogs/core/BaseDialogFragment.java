package com.avast.android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;

/**
 * Stand-in for the dialog library (not served): a support DialogFragment whose subclass fills a
 * Builder with a title, a view and a positive button. Cancelling tells the activity when it is an
 * ISimpleDialogCancelListener.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Builder builder = new Builder(getActivity(), getActivity().getLayoutInflater());
        return build(builder).create();
    }

    protected abstract Builder build(Builder initialBuilder);

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Whatever request code the listener is shown, this stub always passes 0, unlike the
        // library, which passes the request code that was set on its builder.
        if (getActivity() instanceof ISimpleDialogCancelListener) {
            ((ISimpleDialogCancelListener) getActivity()).onCancelled(0);
        }
    }

    public static class Builder {
        private final Context context;
        private final LayoutInflater inflater;
        private CharSequence title;
        private View view;
        private CharSequence positiveButtonText;
        private View.OnClickListener positiveButtonListener;

        public Builder(Context context, LayoutInflater inflater) {
            this.context = context;
            this.inflater = inflater;
        }

        public LayoutInflater getLayoutInflater() {
            return inflater;
        }

        public Builder setTitle(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /**
         * The listener decides whether the dialog closes.
         */
        public Builder setPositiveButton(int textId, View.OnClickListener listener) {
            positiveButtonText = context.getText(textId);
            positiveButtonListener = listener;
            return this;
        }

        /**
         * The title, the view and the button, one below the other.
         */
        public Dialog create() {
            // Builds the dialog in code from plain views with 16 dp padding, unlike the library,
            // which inflates its own styled dialog layout.
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
            content.setPadding(padding, padding, padding, padding);
            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextSize(20);
                content.addView(titleView);
            }
            if (view != null) {
                content.addView(view);
            }
            if (positiveButtonText != null) {
                Button button = new Button(context);
                button.setId(android.R.id.button1);
                button.setText(positiveButtonText);
                button.setOnClickListener(positiveButtonListener);
                content.addView(button);
            }
            dialog.setContentView(content);
            return dialog;
        }
    }
}
