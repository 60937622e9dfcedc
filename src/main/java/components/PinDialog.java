/*
 * Builds and shows an alert dialog with two PIN fields; the positive button validates them and
 * writes the PIN to the "pref_use_pin_app" preference. The dismiss listener is attached when open
 * builds the dialog. It must therefore be set before open, and it runs on save, cancel or any
 * other dismissal.
 */
package components;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.w38s.R;

import core.Session;
import utils.Toaster;

/**
 * Asks for a new app PIN twice (4 to 6 digits) and keeps it as the PIN the start-up and lock
 * screens check (Session.getPin()).
 */
public class PinDialog {

    private final Activity activity;
    /**
     * May be null, in which case the builder gets no dismiss listener.
     */
    private DialogInterface.OnDismissListener dismissListener;

    public PinDialog(Activity activity) {
        this.activity = activity;
    }

    public PinDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public void open() {
        View view = View.inflate(activity, R.layout.dialog_pin, null);
        EditText pinView = view.findViewById(R.id.pin_new);
        EditText repeatView = view.findViewById(R.id.pin_repeat);
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.pin_dialog_title)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.pin_dialog_save, null)
                .setOnDismissListener(dismissListener)
                .create();
        dialog.show();
        // getButton returns the button only after show, so the listener is swapped in at this
        // point.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String pin = pinView.getText().toString();
            // Four to six digits: "1234" and "123456" pass, while "123" and "12a4" are refused
            // with the error on the first field.
            if (!pin.matches("[0-9]{4,6}")) {
                pinView.setError(activity.getString(R.string.pin_dialog_invalid));
                return;
            }
            if (!pin.equals(repeatView.getText().toString())) {
                repeatView.setError(activity.getString(R.string.pin_dialog_mismatch));
                return;
            }
            // The PIN goes under "pref_use_pin_app", and apply saves it in the background before
            // the dialog closes.
            Session.getInstance(activity).getPrefs().edit().putString("pref_use_pin_app", pin).apply();
            Toaster.make(activity, activity.getString(R.string.pin_dialog_saved), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
            dialog.dismiss();
        });
    }
}
