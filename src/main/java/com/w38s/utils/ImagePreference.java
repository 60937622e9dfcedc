/*
 * A preference row using the preference_image layout, adding a caption and a bitmap below the
 * title. The setters only store values; onBindViewHolder writes them into the row's views and
 * hides each view that has nothing to show.
 */
package com.w38s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.w38s.R;

/** A preference row with a title, a caption and an image under it (the print logo). */
public class ImagePreference extends Preference {

    private CharSequence caption;
    private Bitmap image;

    public ImagePreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_image);
    }

    /** refresh redraws the row now; otherwise the caption shows at the next bind. */
    public void setCaption(CharSequence caption, boolean refresh) {
        this.caption = caption;
        if (refresh)
            notifyChanged();
    }

    /**
     * Like setCaption, refresh makes notifyChanged rebind the row now.
     */
    public void setImage(Bitmap image, boolean refresh) {
        this.image = image;
        if (refresh)
            notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView captionView = (TextView) holder.findViewById(R.id.image_caption);
        captionView.setText(caption);
        // An empty or null caption hides the text view so it takes no space.
        captionView.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
        ImageView imageView = (ImageView) holder.findViewById(R.id.image_preview);
        imageView.setImageBitmap(image);
        // A null bitmap hides the image view.
        imageView.setVisibility(image == null ? View.GONE : View.VISIBLE);
    }
}
