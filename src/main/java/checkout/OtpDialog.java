/*
 * Shows a PIN entry dialog sized to the session's PIN length and reports the outcome to an
 * OtpListener. A complete entry or the confirm button leads to confirm, which checks the length
 * and passes the PIN on. Back or the negative button leads to onCancelled. open() builds a new
 * dialog each time, and close() does nothing until open() has run.
 */
package checkout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mukesh.OtpView;
import com.w38s.R;

import core.Session;

/**
 * Asks for the transaction PIN (Session.getPinLength() digits) and hands it to its listener;
 * the listener closes the dialog.
 */
public class OtpDialog {

    public interface OtpListener {
        void onConfirmed(OtpDialog dialog, String otp);

        void onCancelled(OtpDialog dialog);
    }

    private final Context context;
    /**
     * Read once when this object is made, so every open() uses the same length.
     */
    private final int pinLength;
    private OtpListener listener;
    private AlertDialog dialog;
    private OtpView otpView;

    public OtpDialog(Context context) {
        this.context = context;
        this.pinLength = Session.getInstance(context).getPinLength();
    }

    public OtpDialog setListener(OtpListener listener) {
        this.listener = listener;
        return this;
    }

    public void open() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_otp, null);
        otpView = view.findViewById(R.id.otp_view);
        otpView.setItemCount(pinLength);
        // Filling in the last digit confirms without pressing the button.
        otpView.setOtpCompletionListener(otp -> confirm());
        dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.otp_dialog_title)
                .setView(view)
                .setNegativeButton(R.string.cancel, (d, which) -> cancel())
                .setPositiveButton(R.string.confirm, null)
                .setOnCancelListener(d -> cancel())
                .create();
        // Back still cancels and reports onCancelled through the cancel listener; only touches
        // outside the dialog are ignored.
        dialog.setCanceledOnTouchOutside(false);
        // Asks for the keyboard to appear as the dialog opens.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // Set after show so a short PIN keeps the dialog open instead of dismissing it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> confirm());
        otpView.requestFocus();
    }

    public void close() {
        // Does nothing before open() or once the dialog is already closed.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    private void confirm() {
        String pin = otpView.getText() == null ? "" : otpView.getText().toString();
        // Example: with 6 digits required, "1234" shakes the field and keeps the dialog open, and
        // the listener hears nothing.
        if (pin.length() < pinLength) {
            otpView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
            return;
        }
        // The dialog stays open here; closing it is up to the listener.
        if (listener != null)
            listener.onConfirmed(this, pin);
    }

    private void cancel() {
        if (listener != null)
            listener.onCancelled(this);
    }
}
