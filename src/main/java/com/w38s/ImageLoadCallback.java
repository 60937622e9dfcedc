/*
 * Finishes the full-size preview of a transaction image once Picasso has loaded it into the
 * thumbnail view. Either outcome closes the loading dialog. On success, the thumbnail's bitmap is
 * given to the zoomable view, which is shown in a cancelable dialog whose save button hands the
 * image path to the activity's save dialog.
 */
package com.w38s;

import com.squareup.picasso.Callback;

import dialogs.LoadingDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import models.ImageFile;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

class ImageLoadCallback implements Callback {
    final TransactionDetailsActivity activity;
    final LoadingDialog loadingDialog;
    final SubsamplingScaleImageView fullImageView;
    final ImageView thumbnailView;
    final ImageFile.Info imageFile;
    ImageLoadCallback(
        TransactionDetailsActivity activity, LoadingDialog loadingDialog, SubsamplingScaleImageView fullImageView,
        ImageView thumbnailView, ImageFile.Info imageFile
    ) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
        this.fullImageView = fullImageView;
        this.thumbnailView = thumbnailView;
        this.imageFile = imageFile;
    }

    @Override
    public void onError(Exception e) {
        // A failed load only closes the loading dialog, and no preview opens.
        loadingDialog.dismiss();
    }

    @Override
    public void onSuccess() {
        loadingDialog.dismiss();
        // The bitmap is taken from the drawable Picasso has just placed in the thumbnail, so the
        // full view reuses it instead of loading the file again.
        fullImageView.setImage(
            ImageSource.bitmap(
                ((BitmapDrawable) thumbnailView.getDrawable()).getBitmap()
            )
        );
        new MaterialAlertDialogBuilder(activity.context).setView(fullImageView).setCancelable(true)
            .setPositiveButton(R.string.save, (dialog, which) -> {
                // Saving passes the image path to the save dialog rather than writing the file
                // here.
                activity.pendingImageName = imageFile.path;
                activity.openSaveImageDialog();
            })
            .setNegativeButton(R.string.close, (dialog, which) -> {})
            .show();
    }
}
