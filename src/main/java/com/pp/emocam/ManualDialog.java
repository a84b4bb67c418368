/*
 * Shows a dialog with a fixed bulleted list explaining the camera screen's controls.
 */
package com.pp.emocam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Explains the camera screen's buttons.
 */
public class ManualDialog extends DialogFragment {
    /**
     * Each line starts with a bullet character and is joined to the next by a newline.
     */
    static final String MESSAGE =
            "\u2022 Take: saves the current picture with its watermark, within today's photo quota."
            + "\n\u2022 Gallery: opens your photos."
            + "\n\u2022 Switch: changes between the front and rear camera."
            + "\n\u2022 Flip H / Flip V: mirror the picture horizontally or vertically."
            + "\n\u2022 Stabilizer: smooths the emotion overlay."
            + "\n\u2022 Resolution list: restarts the app with the new size."
            + "\n\u2022 NNAPI / TFLITE: chooses how the face detector runs."
            + "\n\u2022 Tap the arrow to open or close the panel.";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so tapping it just dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Manual")
                .setMessage(MESSAGE)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
