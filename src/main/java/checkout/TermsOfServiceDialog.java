/*
 * Builds a non-cancelable policy dialog and starts loading its text from the server straight away
 * in the constructor, so the reply may arrive before or after show(). A ContentReader turns the
 * JSON reply into HTML, which is rendered into the dialog's text view, and a spinner is hidden
 * whichever way the request ends. The listener is read only when a button is pressed, so
 * setListener can be called at any time before the user answers.
 */
package checkout;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.w38s.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import core.Session;
import utils.ApiClient;

/**
 * Shows the server's terms of service (`register-terms`), or another policy text of the server,
 * and tells its listener whether the user accepted it or, where declining is offered, declined.
 */
public class TermsOfServiceDialog {

    public interface Listener {
        void onAccept();

        void onDecline();
    }

    /** Takes the text to show out of the server's reply. */
    protected interface ContentReader {
        String read(JSONObject reply) throws JSONException;
    }

    private final View contentView;
    private final AlertDialog dialog;
    private Listener listener;

    public TermsOfServiceDialog(Activity activity, boolean declinable) {
        // A reply with success false shows the server's message in place of the terms, with Accept
        // still offered.
        this(activity, declinable, R.string.termsLabel, "register-terms", Session.getInstance(activity).getRequestParams(),
                reply -> reply.getBoolean("success") ? reply.getString("content") : reply.getString("message"));
    }

    protected TermsOfServiceDialog(Activity activity, boolean declinable, int title, String endpoint,
                                   Map<String, String> params, ContentReader reader) {
        contentView = View.inflate(activity, R.layout.dialog_policy, null);
        TextView textView = contentView.findViewById(R.id.policy_text);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setView(contentView)
                .setCancelable(false)
                .setPositiveButton(R.string.policy_accept, (d, which) -> {
                    if (listener != null) listener.onAccept();
                });
        if (declinable)
            builder.setNegativeButton(R.string.policy_decline, (d, which) -> {
                if (listener != null) listener.onDecline();
            });
        dialog = builder.create();

        new ApiClient(activity).post(Session.getInstance(activity).getApiUrl(endpoint), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                contentView.findViewById(R.id.tg_context_loader).setVisibility(View.GONE);
                try {
                    // A malformed body or a failing reader both land in the catch below and show
                    // the generic error text.
                    String content = reader.read(new JSONObject(body));
                    // The flag overload of Html.fromHtml exists from API 24 (N), and older devices
                    // fall back to the one-argument form.
                    textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(content));
                } catch (JSONException e) {
                    textView.setText(R.string.smth_wrong);
                }
            }

            @Override
            public void onError(String message) {
                contentView.findViewById(R.id.tg_context_loader).setVisibility(View.GONE);
                // A transport error replaces the policy text with the error message, and the
                // buttons stay the same.
                textView.setText(message);
            }
        });
    }

    public TermsOfServiceDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public View getContentView() {
        return contentView;
    }

    public void show() {
        dialog.show();
    }
}
