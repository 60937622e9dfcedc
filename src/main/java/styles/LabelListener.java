/*
 * Opens a dialog for a voucher from the favourites screen, titled with the voucher's name and
 * showing its description rendered from HTML.
 */
package styles;

import androidx.core.text.HtmlCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.w38s.FavoritesActivity;
import com.w38s.R;

import models.Voucher;

/** A tap on a favourite's info label: shows the voucher's description, kept from the server, in a dialog. */
public class LabelListener {

    private final FavoritesActivity activity;

    public LabelListener(FavoritesActivity activity) {
        this.activity = activity;
    }

    public void onLabelClick(Voucher voucher) {
        // The confirm button has no listener, so pressing it only closes the dialog.
        new MaterialAlertDialogBuilder(activity)
                .setTitle(voucher.getName())
                .setMessage(HtmlCompat.fromHtml(voucher.getDescription(), HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(R.string.confirm, null)
                .show();
    }
}
