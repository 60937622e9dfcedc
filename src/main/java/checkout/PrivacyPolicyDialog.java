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
 * Shows the server's privacy policy (the `privacy_policy` section of `get`) and tells its listener
 * whether the user accepted it or, where declining is offered, declined.
 */
public class PrivacyPolicyDialog {

    public interface Listener {
        void onAccept();

        void onDecline();
    }

    private final AlertDialog dialog;
    private Listener listener;

    public PrivacyPolicyDialog(Activity activity, boolean declinable) {
        View contentView = View.inflate(activity, R.layout.dialog_policy, null);
        TextView textView = contentView.findViewById(R.id.policy_text);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.privacyPolicyLabel)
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

        Session session = Session.getInstance(activity);
        Map<String, String> params = session.getRequestParams();
        params.put("requests[0]", "privacy_policy");
        new ApiClient(activity).post(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                contentView.findViewById(R.id.tg_context_loader).setVisibility(View.GONE);
                try {
                    String content = new JSONObject(body).getJSONObject("privacy_policy").getString("content");
                    textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(content));
                } catch (JSONException e) {
                    textView.setText(R.string.smth_wrong);
                }
            }

            @Override
            public void onError(String message) {
                contentView.findViewById(R.id.tg_context_loader).setVisibility(View.GONE);
                textView.setText(message);
            }
        });
    }

    public PrivacyPolicyDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        dialog.show();
    }
}
