/*
 * Fills a card layout from a CardData model: the main image, the title and subtitle, and then
 * either a row of one or two icon buttons with optional badges or, when there are no buttons, a
 * single footer button with text and an icon. Images load asynchronously through Picasso into
 * Targets held by the view they fill, and taps open links through host.links. Button areas,
 * badges, and text and background colors are reset to defaults before the model is applied, so the
 * same root can be bound again with new data. Colors from the model take effect only outside dark
 * mode.
 */
package app.banner;

import screen.ScreenHost;

import com.w38s.R;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import config.ButtonConfig;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * CardBinder: binds a card to its data model
 * (image, title, subtitle, 1-2 buttons or a single icon button)
 */
public class CardBinder {
    
    private final ScreenHost host;
    private final CardData data;

    public CardBinder(ScreenHost host, CardData data) {
        this.host = host;
        this.data = data;
    }

    /**
     * Builds a filled rounded rectangle. The eight radii are the x and y values for each of the
     * four corners, all equal here, and the null inset leaves no hole. Badge labels pass 10dp
     * converted to pixels, for example 20 px at density 2.0.
     */
    public static ShapeDrawable roundedBackground(int color, float radius) {
        float[] radii = new float[]{radius,radius,radius,radius,radius,radius,radius,radius};
        RoundRectShape shape = new RoundRectShape(radii, null, null);
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /** Picasso keeps a Target only weakly, so the view it fills holds it until the load ends. */
    private static Target heldBy(View view, Target target) {
        view.setTag(target);
        return target;
    }

    public void bind() {

        // With a URL, the image keeps its current visibility until the load ends, then shows on
        // success or hides on failure. With no URL it hides at once.
        ImageView img = data.root.findViewById(R.id.img);
        if (!data.imageUrl.isEmpty()) {
            Picasso.get()
                    .load(host.links.resolveUrl(data.imageUrl))
                    .into(heldBy(img, new Target() {
                        @Override
                        public void onPrepareLoad(Drawable drawable) {}
                        @Override
                        public void onBitmapFailed(Exception e, Drawable drawable) {
                            img.setVisibility(View.GONE);
                        }
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // The BitmapDrawable is built with the context's resources so its
                            // density matches the screen.
                            img.setImageDrawable(new BitmapDrawable(host.context.getResources(),bitmap));
                            img.setVisibility(View.VISIBLE);
                        }
                    }));
        } else {
            img.setVisibility(View.GONE);
        }

        TextView txtTitle = data.root.findViewById(R.id.txtTitle);
        TextView txtSubTitle = data.root.findViewById(R.id.txtSubTitle);

        // The title is always set as given, while an empty subtitle hides its view.
        txtTitle.setText(data.title.text);

        if (!data.subtitle.text.isEmpty()) {
            txtSubTitle.setText(data.subtitle.text);
            txtSubTitle.setVisibility(View.VISIBLE);
        } else {
            txtSubTitle.setVisibility(View.GONE);
        }

        LinearLayout buttonsLl = data.root.findViewById(R.id.buttonLl);
        MaterialButton btnIcon = data.root.findViewById(R.id.btnIcon);
        // Both button areas start hidden, so only the branch chosen below becomes visible.
        buttonsLl.setVisibility(View.GONE);
        btnIcon.setVisibility(View.GONE);

        // The button row takes precedence. The footer button is used only when buttons is null or
        // empty and the footer text is non-empty; if neither holds, both areas stay hidden. Only
        // the first two entries of buttons are ever read.
        if (data.buttons != null && !data.buttons.isEmpty()) {
            MaterialButton button = data.root.findViewById(R.id.button1);
            ImageView buttonBadge = data.root.findViewById(R.id.button1Badge);
            TextView buttonBadgeLabel = data.root.findViewById(R.id.button1BadgeLabel);
            // iconUrl is resolved and loaded without an emptiness check. The fallback icon shows
            // while loading and stays if the load fails.
            Picasso.get()
                    .load(host.links.resolveUrl(data.buttons.get(0).iconUrl))
                    .into(heldBy(button, new Target() {
                        @Override
                        public void onPrepareLoad(Drawable drawable) {
                            button.setIcon(ContextCompat.getDrawable(host.context, R.drawable.ic_center_focus_weak_white_24dp));
                        }
                        @Override
                        public void onBitmapFailed(Exception e, Drawable drawable) {
                            button.setIcon(ContextCompat.getDrawable(host.context, R.drawable.ic_center_focus_weak_white_24dp));
                        }
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            button.setIcon(new BitmapDrawable(host.context.getResources(),bitmap));
                        }
                    }));
            // The listener reads buttons.get(0) when tapped, not when bound. It is cleared for an
            // empty link so a rebound view drops the earlier handler.
            if (!data.buttons.get(0).linkUrl.isEmpty()) {
                button.setOnClickListener(v -> host.links.openUrl(data.buttons.get(0).linkUrl));
            } else {
                button.setOnClickListener(null);
            }
            // showBadge sets the dot first. The text-badge step further down can still hide it.
            if (data.buttons.get(0).showBadge) {
                buttonBadge.setVisibility(View.VISIBLE);
            } else {
                buttonBadge.setVisibility(View.GONE);
            }
            // Defaults are written before the theme overrides, so a rebind in dark mode
            // does not keep colors from a previous bind.
            button.setBackgroundTintList(ColorStateList.valueOf(host.context.getResources().getColor(R.color.white)));
            // A red dot, white label text and the stock label drawable are the values every bind
            // starts from.
            buttonBadge.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ff0000")));
            buttonBadgeLabel.setBackgroundResource(R.drawable.badge_label_background);
            buttonBadgeLabel.setTextColor(host.context.getResources().getColor(R.color.white));

            // In dark mode none of the per-button colors below are applied, so the white
            // background and red badge stay.
            if (!host.links.isDarkMode()) {

                if (!data.buttons.get(0).buttonBackgroundColor.isEmpty()) {
                    button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(data.buttons.get(0).buttonBackgroundColor)));
                }
                
                if (!data.buttons.get(0).badgeColor.isEmpty()) {
                    buttonBadge.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(data.buttons.get(0).badgeColor)));
                    // The label gets a new rounded shape in the badge color, replacing the
                    // badge_label_background drawable set above.
                    buttonBadgeLabel.setBackground(roundedBackground(Color.parseColor(data.buttons.get(0).badgeColor),(int) (10*Resources.getSystem().getDisplayMetrics().density)));
                }

                if (!data.buttons.get(0).badgeTextColor.isEmpty()) {
                    buttonBadgeLabel.setTextColor(Color.parseColor(data.buttons.get(0).badgeTextColor));
                }
            }

            // Text badge and dot are exclusive. With text the label shows and the dot hides,
            // otherwise the dot keeps what showBadge gave it.
            if (!data.buttons.get(0).badgeText.isEmpty()) {
                buttonBadgeLabel.setText(data.buttons.get(0).badgeText);
                buttonBadgeLabel.setVisibility(View.VISIBLE);
                buttonBadge.setVisibility(View.GONE);
            } else {
                buttonBadgeLabel.setVisibility(View.GONE);
            }

            // The second slot shows only when a second entry exists, and its setup mirrors the
            // first button step for step, including the same reset of defaults before the
            // light-mode colors.
            RelativeLayout button2Lay = data.root.findViewById(R.id.button2Lay);
            if (data.buttons.size() > 1) {
                MaterialButton button2 = data.root.findViewById(R.id.button2);
                ImageView button2Badge = data.root.findViewById(R.id.button2Badge);
                TextView button2BadgeLabel = data.root.findViewById(R.id.button2BadgeLabel);
                // Same icon handling as the first button: the fallback shows while loading and
                // stays on failure.
                Picasso.get()
                        .load(host.links.resolveUrl(data.buttons.get(1).iconUrl))
                        .into(heldBy(button2, new Target() {
                            @Override
                            public void onPrepareLoad(Drawable drawable) {
                                button2.setIcon(ContextCompat.getDrawable(host.context, R.drawable.ic_center_focus_weak_white_24dp));
                            }
                            @Override
                            public void onBitmapFailed(Exception e, Drawable drawable) {
                                button2.setIcon(ContextCompat.getDrawable(host.context, R.drawable.ic_center_focus_weak_white_24dp));
                            }
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                button2.setIcon(new BitmapDrawable(host.context.getResources(),bitmap));
                            }
                        }));
                if (!data.buttons.get(1).linkUrl.isEmpty()) {
                    button2.setOnClickListener(v -> host.links.openUrl(data.buttons.get(1).linkUrl));
                } else {
                    button2.setOnClickListener(null);
                }
                if (data.buttons.get(1).showBadge) {
                    button2Badge.setVisibility(View.VISIBLE);
                } else {
                    button2Badge.setVisibility(View.GONE);
                }
                button2.setBackgroundTintList(ColorStateList.valueOf(host.context.getResources().getColor(R.color.white)));
                button2Badge.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ff0000")));
                button2BadgeLabel.setBackgroundResource(R.drawable.badge_label_background);
                button2BadgeLabel.setTextColor(host.context.getResources().getColor(R.color.white));

                if (!host.links.isDarkMode()) {
                    
                    if (!data.buttons.get(1).buttonBackgroundColor.isEmpty()) {
                        button2.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(data.buttons.get(1).buttonBackgroundColor)));
                    }

                    if (!data.buttons.get(1).badgeColor.isEmpty()) {
                        button2Badge.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(data.buttons.get(1).badgeColor)));
                        button2BadgeLabel.setBackground(roundedBackground(Color.parseColor(data.buttons.get(1).badgeColor),(int) (10*Resources.getSystem().getDisplayMetrics().density)));
                    }

                    if (!data.buttons.get(1).badgeTextColor.isEmpty()) {
                        button2BadgeLabel.setTextColor(Color.parseColor(data.buttons.get(1).badgeTextColor));
                    }
                }

                if (!data.buttons.get(1).badgeText.isEmpty()) {
                    button2BadgeLabel.setText(data.buttons.get(1).badgeText);
                    button2BadgeLabel.setVisibility(View.VISIBLE);
                    button2Badge.setVisibility(View.GONE);
                } else {
                    button2BadgeLabel.setVisibility(View.GONE);
                }

                button2Lay.setVisibility(View.VISIBLE);
            } else {
                button2Lay.setVisibility(View.GONE);
            }

            // The row container is revealed only after both slots are configured.
            buttonsLl.setVisibility(View.VISIBLE);

        } else if (data.footerButton != null && !data.footerButton.text.isEmpty()) {
            // Footer branch: text is required to reach here, while the icon is optional. Unlike
            // the row buttons, a failed icon load clears the icon instead of keeping the fallback.
            btnIcon.setText(data.footerButton.text);
            if (!data.footerButton.iconUrl.isEmpty()) {
                Picasso.get()
                        .load(host.links.resolveUrl(data.footerButton.iconUrl))
                        .into(heldBy(btnIcon, new Target() {
                            @Override
                            public void onPrepareLoad(Drawable drawable) {
                                btnIcon.setIcon(ContextCompat.getDrawable(host.context, R.drawable.ic_center_focus_weak_white_24dp));
                            }
                            @Override
                            public void onBitmapFailed(Exception e, Drawable drawable) {
                                btnIcon.setIcon(null);
                            }
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                btnIcon.setIcon(new BitmapDrawable(host.context.getResources(),bitmap));
                            }
                        }));
            } else {
                btnIcon.setIcon(null);
            }
            // Any iconPosition other than "end" places the icon before the text. iconPosition must
            // be non-null, because equals is called on it.
            if (data.footerButton.iconPosition.equals("end")) {
                btnIcon.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_END);
            } else {
                btnIcon.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
            }
            // Cleared when the URL is empty, so a rebind drops an earlier listener.
            if (!data.footerButton.url.isEmpty()) {
                btnIcon.setOnClickListener(v -> host.links.openUrl(data.footerButton.url));
            } else {
                btnIcon.setOnClickListener(null);
            }
            
            if (!host.links.isDarkMode()) {

                // Stroke colors apply only outside dark mode, and only the non-empty ones.
                if (data.footerButton.colors != null) {
                    if (!data.footerButton.colors.stroke.isEmpty()) {
                        btnIcon.setStrokeColor(ColorStateList.valueOf(Color.parseColor(data.footerButton.colors.stroke)));
                    }
                    if (!data.footerButton.colors.text.isEmpty()) {
                        btnIcon.setTextColor(Color.parseColor(data.footerButton.colors.text));
                    }
                    if (!data.footerButton.colors.background.isEmpty()) {
                        btnIcon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(data.footerButton.colors.background)));
                    }
                }
            }
            // The footer becomes visible last, after its text, icon, gravity, listener and colors
            // are set.
            btnIcon.setVisibility(View.VISIBLE);
        }

        // Background and text colors are reset on every bind and then overridden from data only
        // outside dark mode. Every color string must be one Color.parseColor accepts, or
        // it throws IllegalArgumentException.
        data.root.setBackgroundColor(host.context.getResources().getColor(R.color.defBg));

        txtTitle.setTextColor(Color.WHITE);
        txtSubTitle.setTextColor(Color.WHITE);

        if (!host.links.isDarkMode()) {

            // For example, a backgroundColor of "#202020" replaces defBg, while an empty string
            // keeps defBg.
            if (!data.backgroundColor.isEmpty()) {
                data.root.setBackgroundColor(Color.parseColor(data.backgroundColor));
            }

            if (!data.title.textColor.isEmpty()) {
                txtTitle.setTextColor(Color.parseColor(data.title.textColor));
            }

            if (!data.subtitle.textColor.isEmpty()) {
                txtSubTitle.setTextColor(Color.parseColor(data.subtitle.textColor));
            }
        }
    }

    /**
     * Plain holder that the caller fills before bind. bind only reads it.
     */
    public static class CardData {
        /**
         * Must contain every view id that bind looks up: img, txtTitle, txtSubTitle, buttonLl,
         * btnIcon, button1, button2Lay, button2 and both buttons' badge views.
         */
        public RelativeLayout root;
        public String imageUrl;
        public String backgroundColor;
        public TextBlock title;
        public TextBlock subtitle;
        public ArrayList<ButtonData> buttons;
        public ButtonConfig.ButtonSpec footerButton;

        /**
         * Text and its color string. An empty textColor leaves the white default in place.
         */
        public static class TextBlock {
            public String text;
            public String textColor;
        }

        /**
         * One row button. A non-empty badgeText replaces the dot with a label, whatever showBadge
         * says.
         */
        public static class ButtonData {
            public String iconUrl;
            public String linkUrl;
            public String buttonBackgroundColor;
            public String badgeTextColor = "";
            public String badgeText = "";
            public String badgeColor;
            public boolean showBadge;
        }

        /**
         * title, subtitle, buttons and footerButton start non-null. imageUrl, backgroundColor, the
         * TextBlock strings, and linkUrl, buttonBackgroundColor and badgeColor start null, while
         * bind calls isEmpty on them, so callers must set them. badgeTextColor and badgeText
         * default to "" and may be left alone.
         */
        public CardData() {
            title = new TextBlock();
            subtitle = new TextBlock();
            buttons = new ArrayList<>();
            footerButton = new ButtonConfig.ButtonSpec();
        }
        
    }
}
