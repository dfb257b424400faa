// Replacement for material-dialogs' DialogAction (com.afollestad.materialdialogs): which button was pressed.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
