/*
 * Shows a styled alert dialog from any Context, with its message, title and two button labels
 * taken from resource ids and the platform alert icon added. Each button click passes the dialog
 * and the button id on to the matching action.
 */
package se.bellelix.runbit.helper

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import se.bellelix.runbit.R

fun Context.showDialog(
    messageRes: Int,
    titleRes: Int,
    positiveRes: Int,
    positiveButtonAction: (dialog: DialogInterface, which: Int) -> Unit,
    negativeRes: Int,
    negativeButtonAction: (dialog: DialogInterface, which: Int) -> Unit
){
    AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        .setMessage(getString(messageRes))
        .setIconAttribute(android.R.attr.alertDialogIcon)
        .setTitle(titleRes)
        .setPositiveButton(positiveRes){ dialog: DialogInterface, which: Int ->
            positiveButtonAction(dialog, which)
        }
        .setNegativeButton(negativeRes){ dialog: DialogInterface, which: Int ->
            negativeButtonAction(dialog, which)
        }
        .create()
        .show()
}
