package com.avast.android.dialogs.iface;

/**
 * Stand-in for the dialog library (not served): told when a dialog is cancelled.
 */
public interface ISimpleDialogCancelListener {
    void onCancelled(int requestCode);
}
