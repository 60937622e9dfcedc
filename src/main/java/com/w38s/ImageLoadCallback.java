package com.w38s;

import com.squareup.picasso.Callback;

import dialogs.LoadingDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import models.ImageFile;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/**
 * Shows the loaded image full size in a dialog. A failed load only closes the loading dialog, with
 * no message.
 */
class ImageLoadCallback implements Callback {
    final TransactionDetailsActivity activity;
    final LoadingDialog loadingDialog;
    final SubsamplingScaleImageView fullImageView;
    final ImageView thumbnailView;
    final ImageFile.Info imageFile;
    ImageLoadCallback(
        TransactionDetailsActivity a, LoadingDialog l, SubsamplingScaleImageView v, ImageView i, ImageFile.Info f
    ) {
        activity = a;
        loadingDialog = l;
        fullImageView = v;
        thumbnailView = i;
        imageFile = f;
    }

    @Override
    public void onError(Exception e) {
        loadingDialog.dismiss();
    }

    @Override
    public void onSuccess() {
        loadingDialog.dismiss();
        // Reuses the bitmap already set on the thumbnail. The cast throws ClassCastException if
        // the thumbnail holds anything other than a BitmapDrawable.
        fullImageView.setImage(
            ImageSource.bitmap(
                ((BitmapDrawable) thumbnailView.getDrawable()).getBitmap()
            )
        );
        new MaterialAlertDialogBuilder(activity.context).setView(fullImageView).setCancelable(true)
            .setPositiveButton(R.string.save, (dialog, which) -> {
                // Saving passes the image path to the pending dialog rather than writing the file
                // here.
                activity.pendingValue = imageFile.path;
                activity.openPendingDialog();
            })
            .setNegativeButton(R.string.close, (dialog, which) -> {})
            .show();
    }
}
