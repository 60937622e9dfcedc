/*
 * Reads the reply to one PaymentStatusPanel check and decides whether to display it, ask again or
 * give up. Asking again posts panel.checkStatus one second later on a Handler, and that call sends
 * a fresh request with a new StatusCallback, so the loop runs request by request rather than on
 * the panel's timer. The timer only advances elapsedSeconds, which is compared with the timeout.
 * Each failure path hides the panel's checkingLayout and stops that timer.
 */
package checkout;

import android.os.Handler;
import android.view.View;

import utils.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response of a PaymentStatusPanel check: shows the "results"
 * array or the "result" text when present, otherwise checks again after one
 * second until the timeout is reached. Failures hide the panel and stop its timer.
 */
class StatusCallback implements ApiClient.ApiCallback
{
    /**
     * Panel whose views, timer, request key and elapsedSeconds this reply reads.
     */
    final PurchaseFlow.PaymentStatusPanel panel;

    StatusCallback(PurchaseFlow.PaymentStatusPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void onError(String errorMessage)
    {
        this.panel.checkingLayout.setVisibility(View.GONE);
        this.panel.stopTimer();
    }

    @Override
    public void onSuccess(String result)
    {
        // elapsedSeconds is 1 or more once startPolling has run; zero means polling never started,
        // and the reply is dropped by hiding the panel.
        if (this.panel.elapsedSeconds != 0)
        {
            try
            {
                final JSONObject resultJson = new JSONObject(result);
                if (resultJson.getBoolean("success"))
                {
                    // The reply carries the check under the same key the request used, e.g.
                    // "customer_id".
                    if (resultJson.has(this.panel.paymentRequest.getKey()))
                    {
                        final JSONObject responseObj = resultJson.getJSONObject(this.panel.paymentRequest.getKey());
                        if (responseObj.getBoolean("success"))
                        {
                            // Still pending when there is no "results" array and "result" is
                            // empty; a missing "result" key throws and ends in the catch.
                            if ((!responseObj.has("results") || (responseObj.get("results") instanceof JSONArray) == false) && (responseObj.getString("result").isEmpty()))
                            {
                                // Example: with timeout 30, checks repeat about once a second plus
                                // the request time until elapsedSeconds reaches 30, and then the
                                // panel is hidden.
                                final int timeoutSeconds = responseObj.has("timeout") ? responseObj.getInt("timeout") : 30;
                                if (this.panel.elapsedSeconds >= timeoutSeconds)
                                {
                                    this.panel.checkingLayout.setVisibility(View.GONE);
                                    this.panel.stopTimer();
                                }
                                else
                                {
                                    // The Handler is bound to the looper of the thread delivering
                                    // this reply, so checkStatus runs there again.
                                    Handler handler = new Handler();
                                    handler.postDelayed(this.panel::checkStatus, 1000L);
                                }
                            }
                            else if (responseObj.has("results") && (responseObj.get("results") instanceof JSONArray))
                            {
                                // An empty array still goes to showResult, which then hides the
                                // panel.
                                final JSONArray resultArray = responseObj.getJSONArray("results");
                                this.panel.showResult(resultArray);
                            }
                            else
                            {
                                this.panel.showResult(responseObj.getString("result"));
                            }
                        }
                        else
                        {
                            this.panel.checkingLayout.setVisibility(View.GONE);
                            this.panel.stopTimer();
                        }
                    }
                    else
                    {
                        this.panel.checkingLayout.setVisibility(View.GONE);
                        this.panel.stopTimer();
                    }
                }
                else
                {
                    this.panel.checkingLayout.setVisibility(View.GONE);
                    this.panel.stopTimer();
                }
            }
            catch (final JSONException e)
            {
                this.panel.checkingLayout.setVisibility(View.GONE);
                this.panel.stopTimer();
            }
        }
        else
        {
            this.panel.checkingLayout.setVisibility(View.GONE);
            this.panel.stopTimer();
        }
    }
}
