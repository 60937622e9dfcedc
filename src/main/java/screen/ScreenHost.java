/*
 * Owns the home page's LinearLayout. Child 0 is the top menu view built by createView, and
 * setItems rebuilds every child after it from main page JSON through render and the create*
 * builders. Banner carousels are tracked by their inflated view, so removeItem can clear their
 * handler before the view leaves the container. Taps route through the shared Session (links) or
 * start a PurchaseFlow that reports to the callback given at construction. Html items get whatever
 * lockScreenHelper is set when they are rendered, null if none has been set yet.
 */
package screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.banner.BannerCarousel;
import app.banner.CardBinder;
import app.banner.InfoRowsBinder;

import checkout.PurchaseFlow;

import com.squareup.picasso.Picasso;
import com.w38s.HomeActivity;
import com.w38s.ProductChoicesActivity;
import com.w38s.R;

import config.ButtonConfig;

import core.Session;

import models.Voucher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sections.BalanceView;
import sections.TopMenuV5View;
import sections.TopMenuView;

import utils.LockScreenHelper;

/**
 * Renders the home page into its container: item 0 is the top menu (TopMenuView, TopMenuV5View or
 * BalanceView data), the others are main_page.results by "type": banner, card, info_rows,
 * products or html (unknown types are left out).
 */
public class ScreenHost {

    public final Context context;
    public final Session links;
    /** The activity's last lifecycle callback, e.g. "onPause"; the banners pause on it. */
    public String lifecycleState = "";

    private final HomeActivity activity;
    private final LinearLayout container;
    private final PurchaseFlow.PurchaseCallback purchaseCallback;
    /**
     * Keyed by each banner's root as inflated in createBanner, which may sit at any depth under a
     * container child; removeItem walks each key's parents to find the entries inside a removed
     * child.
     */
    private final Map<View, BannerCarousel> carousels = new HashMap<>();
    private LockScreenHelper lockScreenHelper;

    public ScreenHost(HomeActivity activity, LinearLayout container, PurchaseFlow.PurchaseCallback purchaseCallback) {
        this.activity = activity;
        this.context = activity;
        this.links = Session.getInstance(activity);
        this.container = container;
        this.purchaseCallback = purchaseCallback;
    }

    public void setLockScreenHelper(LockScreenHelper lockScreenHelper) {
        this.lockScreenHelper = lockScreenHelper;
    }

    /** Replaces every item after the top menu with the main page's items. */
    public void setItems(JSONArray items) {
        // Keeps child 0 and removes the rest through removeItem so their banner handlers are
        // cleared; an empty or one-child container skips the loop.
        while (container.getChildCount() > 1) {
            removeItem(1);
        }

        for (int i = 0; i < items.length(); i++) {
            // An item with malformed JSON is skipped so one bad item does not stop the rest;
            // unknown types come back null and are skipped as well.
            try {
                View view = render(items.getJSONObject(i));

                if (view != null) {
                    container.addView(view);
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Appends at the end; createView throws IllegalArgumentException for any object that is not
     * one of the three Data types.
     */
    public void addItem(Object data) {
        container.addView(createView(data));
    }

    /**
     * The new view is built before the old one is removed, so a bad data type throws with the
     * container unchanged. An index past the end appends: with 2 children, setItem(5, d) adds at
     * index 2.
     */
    public void setItem(int index, Object data) {
        View view = createView(data);

        if (index < container.getChildCount()) {
            removeItem(index);
        }
        container.addView(view, Math.min(index, container.getChildCount()));
    }

    private View createView(Object data) {
        if (data instanceof TopMenuV5View.Data) {
            return new TopMenuV5View(this, (TopMenuV5View.Data) data).create(container);
        } else if (data instanceof TopMenuView.Data) {
            return new TopMenuView(this, (TopMenuView.Data) data).create(container);
        } else if (data instanceof BalanceView.Data) {
            return new BalanceView(this, (BalanceView.Data) data).create(container);
        }
        throw new IllegalArgumentException("Unknown item " + data);
    }

    private View render(JSONObject item) throws JSONException {
        // getString throws JSONException when type is missing, which setItems catches to skip the
        // item.
        switch (item.getString("type")) {
            case "banner":
                return createBanner(container, BannerCarousel.BannerConfig.fromJson(item));
            case "card":
                return createCard(item);
            case "info_rows":
                return createInfoRows(item);
            case "products":
                return createProducts(item);
            case "html":
                return createHtml(item);
            default:
                return null;
        }
    }

    /**
     * Before the child is dropped, any carousel whose root is that child or lies inside it has its
     * pending handler work cleared and its map entry removed, so the map keeps no detached views.
     */
    private void removeItem(int index) {
        View view = container.getChildAt(index);
        Iterator<Map.Entry<View, BannerCarousel>> iterator = carousels.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<View, BannerCarousel> entry = iterator.next();

            // Climbs from the carousel's view through its View parents until it meets the removed
            // child or runs out, e.g. a banner two levels below the child matches on the second
            // step up.
            for (View v = entry.getKey(); v != null; ) {
                if (v == view) {
                    // Passing null drops every pending callback and message on that handler.
                    entry.getValue().handler.removeCallbacksAndMessages(null);
                    iterator.remove();
                    break;
                }
                ViewParent parent = v.getParent();
                v = parent instanceof View ? (View) parent : null;
            }
        }
        container.removeViewAt(index);
    }

    public View createBanner(ViewGroup parent, BannerCarousel.BannerConfig config) {
        View view = LayoutInflater.from(context).inflate(R.layout.screen_banner, parent, false);
        BannerCarousel carousel = new BannerCarousel(this, view.findViewById(R.id.banner_pager),
                view.findViewById(R.id.banner_indicator), config);
        carousel.bind();
        // Registered before returning so removeItem can stop it later, whichever parent the caller
        // adds it to.
        carousels.put(view, carousel);
        return view;
    }

    /** A grid of menu entries; a tap opens the entry (see openEntry). */
    public View createMenu(ViewGroup parent, TopMenuView.MenuItems menu) {
        GridLayout grid = (GridLayout) LayoutInflater.from(context).inflate(R.layout.screen_menu_grid, parent, false);
        // Each entry below gets width 0 and column weight 1, so the entries in a row share its
        // width equally.
        grid.setColumnCount(menu.columns);

        for (TopMenuView.MenuItems.Item item : menu.items) {
            View entry = LayoutInflater.from(context).inflate(R.layout.screen_menu_entry, grid, false);
            ImageView icon = entry.findViewById(R.id.entry_icon);
            TextView label = entry.findViewById(R.id.entry_label);

            label.setText(item.label);
            // The server's text colour applies only in light mode and only when given;
            // Color.parseColor throws IllegalArgumentException on a malformed colour string.
            if (!links.isDarkMode() && !menu.textColor.isEmpty()) {
                label.setTextColor(Color.parseColor(menu.textColor));
            }

            // An empty resolved url skips loading and leaves the icon as inflated; otherwise
            // ic_menu_link shows while loading and when loading fails.
            String iconUrl = links.resolveUrl(item.icon);
            if (!iconUrl.isEmpty()) {
                Picasso.get().load(iconUrl).placeholder(R.drawable.ic_menu_link).error(R.drawable.ic_menu_link).into(icon);
            }

            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            entry.setLayoutParams(params);
            entry.setOnClickListener(v -> openEntry(item));
            grid.addView(entry);
        }
        return grid;
    }

    /** A voucher opens its purchase, product ids their choice screen, anything else its url. */
    public void openEntry(TopMenuView.MenuItems.Item item) {
        // A voucher takes precedence over products, and products over url, so an entry carrying
        // several of these follows the first one present.
        if (item.voucher != null) {
            try {
                PurchaseFlow flow = new PurchaseFlow(activity);
                Voucher voucher = Voucher.fromJson(context, item.voucher);
                // The encryption setting comes from the voucher's product profile and is applied
                // to the activity before the flow opens.
                activity.setEncryptEnabled(links.getUserProfile(voucher.getProductId()).isEncryptEnabled());
                flow.setProduct(voucher);
                flow.setCallback(purchaseCallback);
                flow.show();
            } catch (JSONException e) {
                // A voucher that fails to parse goes to the callback's onError, and nothing opens.
                purchaseCallback.onError(e.getMessage());
            }
        } else if (!item.products.isEmpty()) {
            // The label becomes the screen title and the products are passed as their toString
            // text.
            context.startActivity(new Intent(context, ProductChoicesActivity.class)
                    .putExtra("title", item.label)
                    .putExtra("product", item.products.toString()));
        } else {
            // Everything else, including an entry with an empty url, goes to Session.openUrl.
            links.openUrl(item.url);
        }
    }

    /**
     * title and its text are required, and a missing one throws so setItems skips the card; image,
     * colours and the subtitle fall back to "".
     */
    private View createCard(JSONObject item) throws JSONException {
        RelativeLayout root = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.screen_card, container, false);
        CardBinder.CardData data = new CardBinder.CardData();
        data.root = root;
        data.imageUrl = item.optString("image");
        data.backgroundColor = item.optString("background_color");
        data.title.text = item.getJSONObject("title").getString("text");
        data.title.textColor = item.getJSONObject("title").optString("text_color");
        JSONObject subtitle = item.optJSONObject("subtitle");
        data.subtitle.text = subtitle != null ? subtitle.optString("text") : "";
        data.subtitle.textColor = subtitle != null ? subtitle.optString("text_color") : "";

        // button is either an array of icon buttons or a single object for a footer button; each
        // opt call returns null for the other shape, so at most one branch runs, and none when the
        // key is absent.
        JSONArray buttons = item.optJSONArray("button");
        JSONObject button = item.optJSONObject("button");

        if (buttons != null) {
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject buttonJson = buttons.getJSONObject(i);
                CardBinder.CardData.ButtonData buttonData = new CardBinder.CardData.ButtonData();
                // Every array button must have an icon, or the whole card is skipped through
                // setItems' catch.
                buttonData.iconUrl = buttonJson.getString("icon");
                buttonData.linkUrl = buttonJson.optString("url");
                buttonData.showBadge = buttonJson.optBoolean("show_badge");
                buttonData.buttonBackgroundColor = buttonJson.optString("background_color");
                buttonData.badgeColor = buttonJson.optString("badge_color");
                buttonData.badgeText = buttonJson.optString("badge_text");
                buttonData.badgeTextColor = buttonJson.optString("badge_text_color");
                data.buttons.add(buttonData);
            }
        } else if (button != null) {
            data.footerButton = ButtonConfig.ButtonSpec.fromJson(button);
        }

        new CardBinder(this, data).bind();
        return root;
    }

    /**
     * Both top and bottom rows are required; a missing row, or a row without title or value,
     * throws and the item is skipped.
     */
    private View createInfoRows(JSONObject item) throws JSONException {
        View view = LayoutInflater.from(context).inflate(R.layout.screen_info_rows, container, false);
        InfoRowsBinder.RowPair rows = new InfoRowsBinder.RowPair();
        readRow(rows.top, view.findViewById(R.id.info_row_top), item.getJSONObject("top"));
        readRow(rows.bottom, view.findViewById(R.id.info_row_bottom), item.getJSONObject("bottom"));
        new InfoRowsBinder(this, rows).bindAll();
        return view;
    }

    private static void readRow(InfoRowsBinder.RowPair.Row row, LinearLayout rowContainer, JSONObject json) throws JSONException {
        row.container = rowContainer;
        row.imageUrl = json.optString("image");
        row.title = json.getString("title");
        row.maskedValue = json.getString("value");
        row.linkUrl = json.optString("url");
        row.titleColor = json.optString("title_color");
        row.valueColor = json.optString("value_color");
        // An explicit default of false, so a value is shown unmasked unless the server asks
        // otherwise.
        row.masked = json.optBoolean("masked", false);
    }

    private View createProducts(JSONObject item) throws JSONException {
        View view = LayoutInflater.from(context).inflate(R.layout.screen_products, container, false);
        TextView title = view.findViewById(R.id.products_title);
        title.setText(item.optString("title"));
        // The title is hidden, not left blank, when it is missing or empty.
        title.setVisibility(item.optString("title").isEmpty() ? View.GONE : View.VISIBLE);

        LinearLayout items = view.findViewById(R.id.products_items);
        // The products item is parsed as a menu and shown in the same grid as the top menu, so its
        // taps go through openEntry.
        items.addView(createMenu(items, TopMenuView.MenuItems.Parser.parse(item)));
        return view;
    }

    private View createHtml(JSONObject item) throws JSONException {
        WebView webView = (WebView) LayoutInflater.from(context).inflate(R.layout.screen_html, container, false);
        // Every link inside the page goes to Session.openUrl, and returning true stops the WebView
        // from loading it itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                links.openUrl(url);
                return true;
            }
        });
        // content is required; when it is missing the html item is skipped through setItems'
        // catch.
        links.loadHtml(activity, webView, item.getString("content"), lockScreenHelper);
        return webView;
    }
}
