// Stand-in for the support library's AlertDialog and its Builder (appcompat-v7).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        private int titleId;
        private View view;
        private CharSequence message;
        private int positiveTextId;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeTextId;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveTextId = textId;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeTextId = textId;
            negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (titleId != 0)
                dialog.setTitle(titleId);
            dialog.setView(view);
            dialog.setMessage(message);
            // A null listener here leaves the button out. The support library still shows such a
            // button and dismisses the dialog when it is tapped. The same holds for the negative
            // button.
            if (positiveListener != null)
                dialog.setButton(BUTTON_POSITIVE, context.getText(positiveTextId), positiveListener);
            if (negativeListener != null)
                dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeTextId), negativeListener);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
