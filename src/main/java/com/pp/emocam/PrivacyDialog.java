/*
 * Shows a dialog describing how the app handles camera frames and photos.
 */
package com.pp.emocam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * States what the app does with camera frames and photos.
 */
public class PrivacyDialog extends DialogFragment {
    static final String MESSAGE =
            "Camera frames are read on this device only; nothing is sent anywhere."
            + "\n\nPhotos are saved only when you tap Take, to DCIM/EmoCam.";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Privacy")
                .setMessage(MESSAGE)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
