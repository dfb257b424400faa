// Replacement for MaterialStyledDialogs (com.github.javiersantos.materialstyleddialogs): the Builder
// members the project calls, over an AppCompat AlertDialog (MaterialDialog). Title, description and
// two buttons that call their callbacks; there is no header image.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class MaterialStyledDialog {

    private final MaterialDialog dialog;

    private MaterialStyledDialog(Builder builder) {
        dialog = new MaterialDialog(builder.context);
        // Title and description go into the AlertDialog's standard title and message, whereas the
        // library lays them out in its own custom view.
        dialog.setTitle(builder.title);
        dialog.setMessage(builder.description);
        dialog.setCancelable(builder.cancelable);
        if (builder.positiveText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, builder.positiveText,
                    (d, which) -> answer(builder.onPositive, DialogAction.POSITIVE));
        }
        if (builder.negativeText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, builder.negativeText,
                    (d, which) -> answer(builder.onNegative, DialogAction.NEGATIVE));
        }
    }

    private void answer(MaterialDialog.SingleButtonCallback callback, DialogAction action) {
        if (callback != null) callback.onClick(dialog, action);
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence description;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private boolean cancelable = true;
        private MaterialDialog.SingleButtonCallback onPositive;
        private MaterialDialog.SingleButtonCallback onNegative;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(@StringRes int titleRes) {
            return setTitle(context.getString(titleRes));
        }

        public Builder setTitle(@NonNull CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(@StringRes int descriptionRes) {
            return setDescription(context.getString(descriptionRes));
        }

        public Builder setDescription(@NonNull CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setPositiveText(@StringRes int textRes) {
            positiveText = context.getString(textRes);
            return this;
        }

        public Builder setNegativeText(@StringRes int textRes) {
            negativeText = context.getString(textRes);
            return this;
        }

        // There is no header image, so its scale type changes nothing
        public Builder setHeaderScaleType(ImageView.ScaleType scaleType) {
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder onPositive(@NonNull MaterialDialog.SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(@NonNull MaterialDialog.SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        public MaterialStyledDialog show() {
            MaterialStyledDialog styled = new MaterialStyledDialog(this);
            styled.show();
            return styled;
        }
    }
}
