/*
 * Inflates one banner_info_row layout into each of two containers and fills it with an optional
 * icon, a title and a value that can be masked behind stars and revealed by tapping. bindAll binds
 * the top row and then the bottom one. Each row's container is cleared first, so calling it again
 * replaces the rows instead of adding more. Custom colors and a container-wide link come from each
 * Row.
 */
package app.banner;

import screen.ScreenHost;

import com.w38s.R;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import androidx.core.content.ContextCompat;

import util.Strings;

/**
 * InfoRowsBinder: binds a pair of info rows (icon, title and value)
 * into their containers
 */
public class InfoRowsBinder {

    private final ScreenHost host;
    private final RowPair rows;

    public InfoRowsBinder(ScreenHost host, RowPair rows) {
        this.host = host;
        this.rows = rows;
    }

    private void bindRow(RowPair.Row row) {

        row.container.removeAllViews();
        // Inflated with a null parent, then added to the container at the end, once fully
        // configured.
        View child = View.inflate(host.context, R.layout.banner_info_row, null);

        ImageView img = child.findViewById(R.id.img);
        TextView txtTitle = child.findViewById(R.id.txtTitle);
        TextView txtValue = child.findViewById(R.id.txtValue);

        if (row.imageUrl != null && !row.imageUrl.isEmpty()) {
            img.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(host.links.resolveUrl(row.imageUrl))
                    .into(img);
        } else {
            img.setVisibility(View.GONE);
        }

        txtTitle.setText(row.title);

        if (row.masked) {
            // Value starts hidden behind stars; tapping toggles between stars and the real value
            String masked = Strings.repeat("*", ((row.maskedValue.length() - 1)));
            txtValue.setText(masked);
            txtValue.setCompoundDrawablesWithIntrinsicBounds(null,null,ContextCompat.getDrawable(host.context,R.drawable.ic_visibility_24dp),null);
            txtValue.setOnClickListener(v -> {
                if (txtValue.getText().equals(masked)) {
                    txtValue.setText(row.maskedValue);
                    txtValue.setCompoundDrawablesWithIntrinsicBounds(null,null,ContextCompat.getDrawable(host.context,R.drawable.ic_visibility_off_24dp),null);
                } else {
                    txtValue.setText(masked);
                    txtValue.setCompoundDrawablesWithIntrinsicBounds(null,null,ContextCompat.getDrawable(host.context,R.drawable.ic_visibility_24dp),null);
                }
            });
        } else {
            txtValue.setText(row.maskedValue);
        }

        // Custom colors apply only outside dark mode. Each must be a string
        // Color.parseColor accepts, or it throws.
        if (!host.links.isDarkMode()) {
            if (row.titleColor != null && !row.titleColor.isEmpty()) {
                txtTitle.setTextColor(Color.parseColor(row.titleColor));
            }

            if (row.valueColor != null && !row.valueColor.isEmpty()) {
                txtValue.setTextColor(Color.parseColor(row.valueColor));
            }
        }

        // linkUrl is read without a null check, so it must be set. An empty one clears any earlier
        // click listener on the container.
        if (!row.linkUrl.isEmpty()) {
            row.container.setOnClickListener(v -> host.links.openUrl(row.linkUrl));
        } else {
            row.container.setOnClickListener(null);
        }

        row.container.addView(child);
    }

    public void bindAll() {
        bindRow(rows.top);
        bindRow(rows.bottom);
    }

    public static class RowPair {
        /**
         * Both rows exist from construction. The caller must still supply container and linkUrl,
         * and maskedValue whenever masked is true.
         */
        public Row top = new Row();
        public Row bottom = new Row();

        public static class Row {
            public LinearLayout container;
            public String imageUrl;
            public String title;
            public String maskedValue;
            public String linkUrl;
            public String titleColor;
            public String valueColor;
            public boolean masked = false;
        }
    }

}
