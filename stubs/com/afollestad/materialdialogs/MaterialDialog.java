// Replacement for material-dialogs' MaterialDialog (com.afollestad.materialdialogs): an AppCompat
// AlertDialog, and the button callback type the project's dialogs use.
package com.afollestad.materialdialogs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

public class MaterialDialog extends AlertDialog {

    public interface SingleButtonCallback {
        void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which);
    }

    public MaterialDialog(@NonNull Context context) {
        super(context);
    }
}
