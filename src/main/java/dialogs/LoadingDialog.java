/*
 * Builds a dialog in code with a spinner and optional text, and hands it out through
 * LoadingDialogBuilder, whose build creates the dialog from the message and cancelable flag
 * collected so far. The constructor is private, so the builder is the only way to get one. build
 * does not show the dialog, so the caller must still call show().
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A small dialog with a spinner and a message, shown while a request runs. */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context, String message, boolean cancelable) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 24dp converted to pixels, e.g. 72 px at density 3.0. It is used for the outer padding
        // and for the gap before the text.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        // With a null or empty message, only the spinner is shown.
        if (message != null && !message.isEmpty()) {
            TextView text = new TextView(context);
            text.setText(message);
            text.setPadding(padding, 0, 0, 0);
            layout.addView(text);
        }
        setContentView(layout);
        // Back dismisses the dialog only when it is cancelable; a tap outside never does.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
    }

    public static class LoadingDialogBuilder {

        private Context context;
        private String message = "";
        private boolean cancelable = true;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Shows the dialog over the given activity, cancelable by the user or not. */
        public LoadingDialogBuilder setActivity(Activity activity, boolean cancelable) {
            // Replaces both the context and any earlier setCancelable value, so whichever setter
            // runs last decides.
            this.context = activity;
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog build() {
            return new LoadingDialog(context, message, cancelable);
        }
    }
}
