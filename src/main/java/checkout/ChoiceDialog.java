/*
 * Turns payment groups into one dialog, with an optional header per group followed by one row per
 * option showing a name, subtitle, image and radio mark. The dialog is built before the rows so
 * that each enabled row's click can close it and report its option to the listener. Every call to
 * show() inflates a new view and dialog from the groups as they are at that moment.
 */
package checkout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.squareup.picasso.Picasso;
import com.w38s.R;

import java.util.ArrayList;

import core.Session;
import models.PaymentOption;

/**
 * Lets the user pick one payment option from titled groups. Disabled options are shown but cannot
 * be picked; the selected one is marked.
 */
public class ChoiceDialog {

    public interface OnChoiceListener {
        void onChoice(PaymentOption option);
    }

    private final Context context;
    private final String title;
    private final ArrayList<PaymentOption.PaymentGroup> groups;
    private final OnChoiceListener listener;

    public ChoiceDialog(Context context, String title, ArrayList<PaymentOption.PaymentGroup> groups, OnChoiceListener listener) {
        this.context = context;
        this.title = title;
        this.groups = groups;
        this.listener = listener;
    }

    public void show() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.choice_dialog, null);
        LinearLayout list = view.findViewById(R.id.choice_list);
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .create();
        for (PaymentOption.PaymentGroup group : groups) {
            // A group without options is skipped entirely, header included; a group with an empty
            // name gets its rows but no header.
            if (group.getPayments().isEmpty()) continue;
            if (!group.getName().isEmpty()) {
                TextView header = (TextView) inflater.inflate(R.layout.choice_group, list, false);
                header.setText(group.getName());
                list.addView(header);
            }
            for (PaymentOption option : group.getPayments()) {
                View row = inflater.inflate(R.layout.choice_row, list, false);
                ((TextView) row.findViewById(R.id.name)).setText(option.getName());
                TextView subtitle = row.findViewById(R.id.subtitle);
                subtitle.setText(option.getSubtitle());
                // An empty subtitle or an empty image hides its view; a non-empty image path is
                // resolved through the session before Picasso loads it.
                subtitle.setVisibility(option.getSubtitle().isEmpty() ? View.GONE : View.VISIBLE);
                ImageView image = row.findViewById(R.id.image);
                if (option.getImage().isEmpty()) {
                    image.setVisibility(View.GONE);
                } else {
                    Picasso.get().load(Session.getInstance(context).resolveUrl(option.getImage())).into(image);
                }
                ((RadioButton) row.findViewById(R.id.selected)).setChecked(option.isSelected());
                row.setEnabled(option.isEnabled());
                row.setAlpha(option.isEnabled() ? 1f : 0.5f);
                // Disabled rows get no listener and half opacity, so they are shown but cannot be
                // picked.
                if (option.isEnabled()) {
                    row.setOnClickListener(v -> {
                        // The dialog is dismissed first and the listener runs after, so anything
                        // the listener opens appears once this dialog is gone.
                        dialog.dismiss();
                        listener.onChoice(option);
                    });
                }
                list.addView(row);
            }
        }
        dialog.show();
    }
}
