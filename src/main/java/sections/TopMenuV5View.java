/*
 * Turns a parsed V5 top menu into views: create binds the optional toolbar card first, then
 * inflates the layout and fills the top content, the rounded content box, the headline, the main
 * grid and the flash info line. Grids and banners are built by the host (createMenu, createBanner)
 * and added into the layout's containers, and the flash line reuses TopMenuView.bindFlashInfo.
 * Server colours apply only outside dark mode; in dark mode the layout's theme colours stay.
 * Headline.Parser reads a headline object, and its grid settings come from that same object.
 */
package sections;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.banner.BannerCarousel;
import app.banner.CardBinder;

import com.w38s.R;

import org.json.JSONException;
import org.json.JSONObject;

import screen.ScreenHost;

/**
 * The server's top menu V5 (`custom_top_menu_v5`): an optional toolbar card that replaces the app
 * bar, a top content (banner and/or a grid) and a content box (headline, grid, flash info).
 */
public class TopMenuV5View {

    private final ScreenHost host;
    private final Data data;

    public TopMenuV5View(ScreenHost host, Data data) {
        this.host = host;
        this.data = data;
    }

    public View create(ViewGroup parent) {
        // False in dark mode; every server colour below is gated on it, and an empty colour string
        // also keeps the layout's colour.
        boolean customColors = !host.links.isDarkMode();

        if (data.toolbar != null) {
            new CardBinder(host, data.toolbar).bind();
        }

        View view = LayoutInflater.from(host.context).inflate(R.layout.screen_top_menu_v5, parent, false);

        LinearLayout topContent = view.findViewById(R.id.top_content);
        // The top strip is hidden when it has neither a banner nor a grid; with both, the banner
        // is added above the grid.
        if (data.topContent.banner == null && data.topContent.menu == null) {
            topContent.setVisibility(View.GONE);
        } else {
            if (customColors && !data.topContent.backgroundColor.isEmpty()) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot read, so
                // colour values must be in a form it accepts, such as #RRGGBB.
                topContent.setBackgroundColor(Color.parseColor(data.topContent.backgroundColor));
            }

            if (data.topContent.banner != null) {
                topContent.addView(host.createBanner(topContent, data.topContent.banner));
            }

            if (data.topContent.menu != null) {
                topContent.addView(host.createMenu(topContent, data.topContent.menu));
            }
        }

        LinearLayout content = view.findViewById(R.id.content);
        // Sizes are in dp scaled by the system density: on a density of 2 the corners get a 24 px
        // radius and the border is 2 px wide.
        float density = Resources.getSystem().getDisplayMetrics().density;
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(12 * density);
        box.setColor(customColors && !data.content.backgroundColor.isEmpty()
                ? Color.parseColor(data.content.backgroundColor)
                : host.context.getResources().getColor(R.color.white));

        if (customColors && !data.content.borderColor.isEmpty()) {
            box.setStroke((int) density, Color.parseColor(data.content.borderColor));
        }
        content.setBackground(box);

        TextView headlineTitle = view.findViewById(R.id.headline_title);
        LinearLayout headlineItems = view.findViewById(R.id.headline_items);
        Data.Headline headline = data.content.headline;

        // No headline hides both its title and its grid; a headline with an empty title keeps only
        // its grid, and one without items keeps only its title.
        if (headline == null) {
            headlineTitle.setVisibility(View.GONE);
            headlineItems.setVisibility(View.GONE);
        } else {
            headlineTitle.setText(headline.title);
            headlineTitle.setVisibility(headline.title.isEmpty() ? View.GONE : View.VISIBLE);

            if (customColors && !headline.textColor.isEmpty()) {
                headlineTitle.setTextColor(Color.parseColor(headline.textColor));
            }

            if (headline.menu != null) {
                headlineItems.addView(host.createMenu(headlineItems, headline.menu));
            } else {
                headlineItems.setVisibility(View.GONE);
            }
        }

        LinearLayout items = view.findViewById(R.id.content_items);
        // Content.menu starts as an empty MenuItems, so unless it is set to null there is always a
        // grid to build here.
        items.addView(host.createMenu(items, data.content.menu));

        View divider = view.findViewById(R.id.content_divider);
        if (customColors && !data.content.dividerColor.isEmpty()) {
            divider.setBackgroundColor(Color.parseColor(data.content.dividerColor));
        }

        TopMenuView.bindFlashInfo(host, view.findViewById(R.id.flash_info), data.content.flashInfo);
        // The divider separates the grid from the flash line, so it is shown only when a flash
        // info object is present.
        divider.setVisibility(data.content.flashInfo == null ? View.GONE : View.VISIBLE);
        return view;
    }

    public static class Data {
        public Content content = new Content();
        /** The card shown in place of the app bar; null keeps the app bar. */
        public CardBinder.CardData toolbar = new CardBinder.CardData();
        public TopContent topContent = new TopContent();

        public static class Content {
            public TopMenuView.MenuItems menu = new TopMenuView.MenuItems();
            public String backgroundColor = "";
            public String borderColor = "";
            public String dividerColor = "";
            public Headline headline;
            public TopMenuView.FlashInfo flashInfo;
        }

        public static class TopContent {
            public BannerCarousel.BannerConfig banner;
            public TopMenuView.MenuItems menu;
            public String backgroundColor = "";
        }

        /** {title, text_color, items: [entry, ...] (optional), columns}: a titled row of entries. */
        public static class Headline {
            public String title = "";
            public String textColor = "";
            public TopMenuView.MenuItems menu;

            public static class Parser {
                /**
                 * Missing fields become empty strings through optString. The same object is handed
                 * to MenuItems.Parser, so its text_color also becomes the grid's text colour and
                 * its columns the grid's column count, defaulting to 4.
                 */
                public static Headline parse(JSONObject json) throws JSONException {
                    Headline headline = new Headline();
                    headline.title = json.optString("title");
                    headline.textColor = json.optString("text_color");

                    if (json.has("items")) {
                        headline.menu = TopMenuView.MenuItems.Parser.parse(json);
                    }
                    return headline;
                }
            }
        }
    }
}
