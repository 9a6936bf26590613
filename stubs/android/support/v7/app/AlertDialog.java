// Stand-in for the support library's AlertDialog and its Builder (appcompat-v7), real and obfuscated member names.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {

        protected final Context context;
        private int titleId;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder a(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder setTitle(int titleId) {
            return a(titleId);
        }

        public Builder a(View view) {
            this.view = view;
            return this;
        }

        public Builder setView(View view) {
            return a(view);
        }

        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            return b(message);
        }

        /** The positive (OK) button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** The negative (Cancel) button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            return a(listener);
        }

        public AlertDialog a() {
            return apply(new AlertDialog(context));
        }

        public AlertDialog create() {
            return a();
        }

        protected <T extends AlertDialog> T apply(T dialog) {
            if (titleId != 0)
                dialog.setTitle(titleId);
            dialog.setView(view);
            dialog.setMessage(message);
            if (positiveListener != null)
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            if (negativeListener != null)
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
