/*
 * Turns a parsed top menu into a view and holds the parsers for the JSON that describes it. create
 * inflates the layout, applies the background, header texts and colours, asks the host to build
 * the entry grid, then fills the flash info line through bindFlashInfo, which TopMenuV5View
 * shares. Each nested Parser builds one holder from a JSONObject or JSONArray; missing optional
 * fields become empty strings, and missing required ones throw JSONException. Server colours are
 * ignored in dark mode.
 */
package sections;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.w38s.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import screen.ScreenHost;

/**
 * The server's top menu (`custom_top_menu`): a header {title, subtitle, text_color}, a grid of
 * entries and a flash info line, on background_color unless the home has a background image.
 */
public class TopMenuView {

    private final ScreenHost host;
    private final Data data;

    public TopMenuView(ScreenHost host, Data data) {
        this.host = host;
        this.data = data;
    }

    public View create(ViewGroup parent) {
        View view = LayoutInflater.from(host.context).inflate(R.layout.screen_top_menu, parent, false);
        TextView title = view.findViewById(R.id.top_menu_title);
        TextView subtitle = view.findViewById(R.id.top_menu_subtitle);
        boolean customColors = !host.links.isDarkMode();

        // A background image wins over background_color: the view goes transparent even when a
        // colour is given.
        if (data.hasBackground) {
            view.setBackgroundColor(Color.TRANSPARENT);
        } else if (customColors && !data.backgroundColor.isEmpty()) {
            view.setBackgroundColor(Color.parseColor(data.backgroundColor));
        }

        title.setText(data.header.title);
        // An empty title or subtitle is hidden rather than left as a blank line.
        title.setVisibility(data.header.title.isEmpty() ? View.GONE : View.VISIBLE);
        subtitle.setText(data.header.subtitle);
        subtitle.setVisibility(data.header.subtitle.isEmpty() ? View.GONE : View.VISIBLE);

        // One text_color tints both header lines.
        if (customColors && !data.header.textColor.isEmpty()) {
            title.setTextColor(Color.parseColor(data.header.textColor));
            subtitle.setTextColor(Color.parseColor(data.header.textColor));
        }

        ViewGroup items = view.findViewById(R.id.top_menu_items);
        items.addView(host.createMenu(items, data.menu));

        if (customColors && !data.dividerColor.isEmpty()) {
            view.findViewById(R.id.top_menu_divider).setBackgroundColor(Color.parseColor(data.dividerColor));
        }

        bindFlashInfo(host, view.findViewById(R.id.flash_info), data.flashInfo);
        return view;
    }

    /** Shows a flash info line, or hides the view when there is none. */
    static void bindFlashInfo(ScreenHost host, TextView view, FlashInfo info) {
        // A null info, or one with empty text, only hides the line and returns.
        if (info == null || info.text.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }

        view.setVisibility(View.VISIBLE);
        view.setText(info.text);
        // A TextView ellipsized as a marquee scrolls only while selected, so a long line moves
        // instead of being cut off.
        view.setSelected(true);

        // Unlike create, this checks dark mode itself, since TopMenuV5View calls it directly; in
        // dark mode the line keeps its layout colours.
        if (!host.links.isDarkMode()) {
            if (!info.textColor.isEmpty()) {
                view.setTextColor(Color.parseColor(info.textColor));
            }

            if (!info.backgroundColor.isEmpty()) {
                view.setBackgroundColor(Color.parseColor(info.backgroundColor));
            }
        }

        // Without a url the line gets no click listener; with one, a tap passes the url to
        // host.links.openUrl.
        if (!info.url.isEmpty()) {
            view.setOnClickListener(v -> host.links.openUrl(info.url));
        }
    }

    public static class Data {
        public String backgroundColor = "";
        public String dividerColor = "";
        public Header header = new Header();
        public MenuItems menu = new MenuItems();
        public FlashInfo flashInfo;
        public boolean hasBackground;
    }

    public static class Header {
        public String title = "";
        public String subtitle = "";
        public String textColor = "";

        public static class Parser {
            /** Reads title, subtitle and text_color from the top menu object itself. */
            public static Header parse(JSONObject root) throws JSONException {
                Header header = new Header();
                // optString gives an empty string for a missing key, which create treats as
                // hidden.
                header.title = root.optString("title");
                header.subtitle = root.optString("subtitle");
                header.textColor = root.optString("text_color");
                return header;
            }
        }
    }

    /**
     * A grid of entries: [entry, ...] or {columns, text_color, items: [entry, ...]}; an entry is
     * {label, icon, url} or carries "voucher" {voucher object} (a purchase) or "product" [voucher
     * ids] (a choice of products).
     */
    public static class MenuItems {
        public int columns = 4;
        public String textColor = "";
        public ArrayList<Item> items = new ArrayList<>();

        public static class Item {
            public String label = "";
            public String icon = "";
            public String url = "";
            public ArrayList<String> products = new ArrayList<>();
            public JSONObject voucher;
        }

        public static class Parser {
            /**
             * Accepts either form of the grid: a bare array keeps the defaults of 4 columns and no
             * text colour, while an object sets them. For example {"columns":0,"items":[...]}
             * gives 1 column, because Math.max keeps the count at 1 or more so a grid never has
             * zero columns.
             */
            public static MenuItems parse(Object json) throws JSONException {
                MenuItems menu = new MenuItems();
                JSONArray items;

                if (json instanceof JSONArray) {
                    items = (JSONArray) json;
                } else if (json instanceof JSONObject) {
                    JSONObject object = (JSONObject) json;
                    menu.columns = Math.max(1, object.optInt("columns", 4));
                    menu.textColor = object.optString("text_color");
                    // In the object form items is required; getJSONArray throws when it is missing
                    // or is not an array.
                    items = object.getJSONArray("items");
                } else {
                    // Anything else, such as a string or null, is rejected rather than read as an
                    // empty grid.
                    throw new JSONException("menu must be an array or an object");
                }

                for (int i = 0; i < items.length(); i++) {
                    JSONObject object = items.getJSONObject(i);
                    Item item = new Item();
                    // label is the only required field of an entry; a missing label throws and
                    // fails the whole grid.
                    item.label = object.getString("label");
                    item.icon = object.optString("icon");
                    item.url = object.optString("url");
                    // voucher stays null when the key is absent or its value is not an object.
                    item.voucher = object.optJSONObject("voucher");

                    // The ids are read from "product", singular, and kept in order as strings;
                    // without that key the list stays empty.
                    JSONArray products = object.optJSONArray("product");
                    if (products != null) {
                        for (int j = 0; j < products.length(); j++) {
                            item.products.add(products.getString(j));
                        }
                    }
                    menu.items.add(item);
                }
                return menu;
            }
        }
    }

    public static class FlashInfo {
        public String text = "";
        public String textColor = "";
        public String backgroundColor = "";
        public String url = "";

        public static class Parser {
            /** {text, text_color, background_color, url}; only text is required. */
            public static FlashInfo parse(JSONObject json) throws JSONException {
                FlashInfo info = new FlashInfo();
                info.text = json.getString("text");
                info.textColor = json.optString("text_color");
                info.backgroundColor = json.optString("background_color");
                info.url = json.optString("url");
                return info;
            }
        }
    }
}
