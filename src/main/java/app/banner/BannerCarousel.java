/*
 * Turns a parsed banner config into a swipeable carousel. bind fills a TabAdapter with one slide
 * fragment per config item, attaches it to the ViewPager2, sets up or hides the dots indicator,
 * and starts or stops an auto-advance timer on the shared handler. BannerConfig.fromJson builds
 * the config first, and bind reads it afresh each time it runs. Each timer tick reads the pager's
 * current item and the item count at that moment.
 */
package app.banner;

import screen.ScreenHost;

import com.w38s.R;
import adapter.TabAdapter;

import app.settings.SlideFactory;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BannerCarousel: ViewPager2 + DotsIndicator + auto-play handler
 */
public class BannerCarousel {

    private final ScreenHost host;
    private final ViewPager2 pager;
    private final DotsIndicator indicator;
    private final BannerConfig config;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the carousel, and that thread must have one. bind and the auto-play runnable both clear and
     * repost through this one instance.
     */
    public final Handler handler;

    public BannerCarousel(ScreenHost host, ViewPager2 pager, DotsIndicator indicator, BannerConfig config) {
        this.host = host;
        this.config = config;
        this.pager = pager;
        this.indicator = indicator;
        handler = new Handler();
    }

    /**
     * Clearing first keeps repeated bind calls from stacking several timers. The runnable reposts
     * itself only while autoPlay is true and the host is not destroyed. While the host is stopped
     * or paused it keeps ticking but does not scroll. autoPlayDelay is in milliseconds.
     */
    private void scheduleAutoPlay() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (config.autoPlay && !host.lifecycleState.equals("onDestroy")) {
                    if (!host.lifecycleState.equals("onStop") &&
                            !host.lifecycleState.equals("onPause") &&
                            !host.lifecycleState.equals("onDestroy")) {
                        scrollToPage(pager.getCurrentItem() + 1);
                    }
                    handler.postDelayed(this, config.autoPlayDelay);
                }
            }
        }, config.autoPlayDelay);
    }

    /**
     * Wraps forward past the last slide to the first, with a smooth scroll. With 3 items, a tick
     * from index 2 asks for 3 and lands on 0. Values below zero pass through unchanged.
     */
    private void scrollToPage(int page) {
        if (page >= config.items.size()) page = 0;
        pager.setCurrentItem(page, true);
    }

    public void bind() {
        // The host context must be a FragmentActivity, or this cast throws ClassCastException.
        // Every slide gets an empty tab title.
        TabAdapter adapter = new TabAdapter((FragmentActivity) host.context);
        for (SlideFactory.SlideGroup.SlideEntry item :config.items) {
            adapter.addFragment(
                    SlideFactory.createSlide(config.scaleType, item),
                    "");
        }

        pager.setAdapter(adapter);

        // A disabled indicator or a single slide hides the dots. Otherwise the dots are linked to
        // the pager before they are shown.
        if (!config.showIndicator || config.items.size() <= 1) {
            indicator.setVisibility(View.GONE);
        } else {
            indicator.setViewPager2(pager);
            indicator.setVisibility(View.VISIBLE);

            int color;

            // In dark mode or with no configured color, both selected and unselected dots use
            // blackAlpha54.
            if (host.links.isDarkMode() || config.indicatorColor.isEmpty()) {
                color = host.context.getResources().getColor(R.color.blackAlpha54);
            } else {
                color = Color.parseColor(config.indicatorColor);
            }

            indicator.setSelectedDotColor(color);
            indicator.setDotsColor(color);
        }

        // With one slide or none, any timer left from an earlier bind is cancelled instead of
        // started.
        if (config.items.size() > 1) {
            scheduleAutoPlay();
        } else {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public static class BannerConfig extends SlideFactory.SlideGroup {
        public String indicatorColor;
        public boolean showIndicator;
        public boolean autoPlay;
        public int autoPlayDelay;

        /**
         * Every key is read with a strict getter, so a missing key or a wrong type throws
         * JSONException and no config is returned. An empty indicator_color is allowed and makes
         * bind use the default dot color. Each items entry needs both an image and a url string.
         */
        public static BannerConfig fromJson(JSONObject json) throws JSONException {
            BannerConfig config = new BannerConfig();
            config.scaleType = json.getString("scale_type");
            config.indicatorColor = json.getString("indicator_color");
            config.showIndicator = json.getBoolean("show_indicator");
            config.autoPlay = json.getBoolean("auto_play");
            config.autoPlayDelay = json.getInt("auto_play_delay");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0 ; i < items.length(); i++) {
                SlideFactory.SlideGroup.SlideEntry item = new SlideFactory.SlideGroup.SlideEntry();
                item.imageUrl = items.getJSONObject(i).getString("image");
                item.linkUrl = items.getJSONObject(i).getString("url");
                config.items.add(item);
            }
            return config;
        }
    }
}
