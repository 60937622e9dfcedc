/*
 * Fetches the privacy policy from the "get" endpoint and shows it in the terms dialog, reading the
 * text from the content field of the privacy_policy section.
 */
package checkout;

import android.app.Activity;

import com.w38s.R;

import java.util.Map;

import core.Session;

/**
 * Shows the server's privacy policy (the `privacy_policy` section of `get`) and tells its listener
 * whether the user accepted it or, where declining is offered, declined.
 */
public class PrivacyPolicyDialog extends TermsOfServiceDialog {

    public PrivacyPolicyDialog(Activity activity, boolean declinable) {
        // The reader does not check a success flag, so a reply without privacy_policy makes it
        // throw, and the base dialog then shows its generic error text.
        super(activity, declinable, R.string.privacyPolicyLabel, "get", request(activity),
                reply -> reply.getJSONObject("privacy_policy").getString("content"));
    }

    private static Map<String, String> request(Activity activity) {
        Map<String, String> params = Session.getInstance(activity).getRequestParams();
        params.put("requests[0]", "privacy_policy");
        return params;
    }
}
