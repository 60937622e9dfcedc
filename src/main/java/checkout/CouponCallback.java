/*
 * Receives the reply to the coupon request sent by PurchaseFlow's coupon sheet and fills that
 * sheet's list. A reply changes the views only while the sheet dialog is still showing, so a reply
 * that arrives after the user closed the sheet does nothing. Each handled reply hides the loading
 * row, whether it parses, fails to parse or reports failure. Coupons are read from the nested
 * coupon object and handed to the CouponAdapter shown by the sheet's RecyclerView, where a tap or
 * the redeem button sets the flow's selected coupon.
 */
package checkout;

import adapters.CouponAdapter;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import utils.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the coupon list response of the coupon sheet: while the sheet is
 * still showing, hides the loading row and adds each returned coupon to the
 * adapter.
 */
class CouponCallback implements ApiClient.ApiCallback
{
    final PurchaseFlow flow;

    /**
     * The coupon sheet; it is cast to BottomSheetDialog to ask isShowing, so it must be of that
     * type.
     */
    final DialogInterface dialog;

    /**
     * Loading row of the sheet, hidden as soon as a reply is handled.
     */
    final LinearLayout layout;

    /**
     * Heading that is made visible only when at least one coupon comes back.
     */
    final TextView couponTitle;

    final CouponAdapter adapter;

    CouponCallback(PurchaseFlow flow,
                   DialogInterface bottomSheet, LinearLayout loadingDot,
                   TextView couponTitle, CouponAdapter couponAdapter)
    {
        this.flow = flow;
        this.dialog = bottomSheet;
        this.layout = loadingDot;
        this.couponTitle = couponTitle;
        this.adapter = couponAdapter;
    }

    @Override
    public void onError(String errorMessage)
    {
        if (((BottomSheetDialog) this.dialog).isShowing())
        {
            this.layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess(String result)
    {
        if (((BottomSheetDialog) this.dialog).isShowing())
        {
            try
            {
                JSONObject jobj = new JSONObject(result);
                this.layout.setVisibility(View.GONE);
                // Two success flags are checked: the outer one for the whole request and the inner
                // one inside the "coupon" object.
                if (jobj.getBoolean("success"))
                {
                    if (jobj.has("coupon"))
                    {
                        jobj = jobj.getJSONObject("coupon");
                        if (jobj.getBoolean("success"))
                        {
                            JSONArray couponArray;
                            couponArray = jobj.getJSONArray("results");
                            if (couponArray.length() > 0)
                            {
                                this.couponTitle.setVisibility(View.VISIBLE);
                                // Each element must carry code, ref_id, name, description and
                                // enabled; a missing key throws, the catch stops adding, and
                                // coupons added before it stay in the list.
                                for (int i = 0; i < couponArray.length(); i++)
                                {
                                    jobj = couponArray.getJSONObject(i);
                                    this.adapter.addItem(new CouponAdapter.Coupon()
                                            .setCode(jobj.getString("code"))
                                            .setRefId(jobj.getString("ref_id"))
                                            .setName(jobj.getString("name"))
                                            .setDescription(jobj.getString("description"))
                                            .setEnabled(jobj.getBoolean("enabled")));
                                }
                            }
                        }
                    }
                    else
                    {
                        if (((BottomSheetDialog) this.dialog).isShowing())
                        {
                            this.layout.setVisibility(View.GONE);
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                this.layout.setVisibility(View.GONE);
            }
        }
    }
}
