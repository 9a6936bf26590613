// Stand-in for the support library's AlertDialog under its obfuscated name c (Builder c.a), thin subclasses.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a extends AlertDialog.Builder {

        public a(Context context) {
            super(context);
        }

        @Override
        public a a(int titleId) {
            super.a(titleId);
            return this;
        }

        @Override
        public a a(View view) {
            super.a(view);
            return this;
        }

        @Override
        public a b(CharSequence message) {
            super.b(message);
            return this;
        }

        @Override
        public a a(DialogInterface.OnClickListener listener) {
            super.a(listener);
            return this;
        }

        @Override
        public a b(DialogInterface.OnClickListener listener) {
            super.b(listener);
            return this;
        }

        @Override
        public a a(DialogInterface.OnCancelListener listener) {
            super.a(listener);
            return this;
        }

        @Override
        public c a() {
            return apply(new c(context));
        }
    }
}
