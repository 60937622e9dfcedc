/*
 * Builds a non-cancelable dialog from a HelpCenterInfo, whose top and bottom texts frame a send
 * button that opens a WhatsApp chat with the help center. show() also arms a timeout on the main
 * thread that closes the dialog and tells the user. Any dismissal clears that pending timeout.
 * Callers use isShowing and dismiss to close the dialog themselves.
 */
package checkout;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.w38s.R;

/**
 * Asks the user to send a prepared message to the help center over WhatsApp. It stays open, for
 * at most `timeout` seconds, while the app waits for the pushed code (see TokenReceiver).
 */
public class HelpCenterDialog {

    /** What the server's reply tells about the help center and the message to send it. */
    public static class HelpCenterInfo {
        public int mode;
        public String centerNumber;
        public String centerType;
        public String message;
        public String topMessage;
        public String bottomMessage;
        /**
         * In seconds; zero or less means no timeout.
         */
        public int timeout;
    }

    private final Activity activity;
    private final HelpCenterInfo info;
    private final AlertDialog dialog;
    /**
     * Uses the main looper, so the timeout runs on the UI thread, where the dialog may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public HelpCenterDialog(Activity activity, HelpCenterInfo info) {
        this.activity = activity;
        this.info = info;
        View view = View.inflate(activity, R.layout.dialog_help_center, null);
        ((TextView) view.findViewById(R.id.help_top_message)).setText(info.topMessage);
        ((TextView) view.findViewById(R.id.help_bottom_message)).setText(info.bottomMessage);
        view.findViewById(R.id.help_send_button).setOnClickListener(v -> sendMessage());
        dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.help_center_title)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Clears the pending timeout whatever closed the dialog, so it cannot fire later for a
        // dialog that is already gone.
        dialog.setOnDismissListener(d -> handler.removeCallbacksAndMessages(null));
    }

    /** Opens WhatsApp on a chat with the center, the message already typed. */
    private void sendMessage() {
        // Only digits are kept, and a leading 0 becomes "62". Example: "(0) 12-34" gives "01234",
        // then "621234". The message is URI-encoded into the text parameter.
        String number = info.centerNumber.replaceAll("[^0-9]", "");
        if (number.startsWith("0")) number = "62" + number.substring(1);
        Uri uri = Uri.parse("https://wa.me/" + number + "?text=" + Uri.encode(info.message));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            ToastHelper.show(activity, activity.getString(R.string.whatsapp_not_found), true);
        }
    }

    public void show() {
        dialog.show();
        if (info.timeout > 0)
            handler.postDelayed(() -> {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    ToastHelper.show(activity, activity.getString(R.string.help_center_timeout), true);
                }
            }, info.timeout * 1000L);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
