/*
 * Builds the default top menu view from a Data holder: it inflates the balance layout, fills the
 * balance text and the notification badge, and wires the notification button to open
 * NotificationActivity. Each create call inflates a new view from the same Data.
 */
package sections;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.w38s.NotificationActivity;
import com.w38s.R;

import screen.ScreenHost;

/** The plain top menu when the server gives none: the balance and the unread notification count. */
public class BalanceView {

    private final ScreenHost host;
    private final Data data;

    public BalanceView(ScreenHost host, Data data) {
        this.host = host;
        this.data = data;
    }

    public View create(ViewGroup parent) {
        View view = LayoutInflater.from(host.context).inflate(R.layout.screen_balance, parent, false);

        // With a home background image the layout's own background is cleared so the image shows
        // through.
        if (data.hasBackground) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        ((TextView) view.findViewById(R.id.balance_value)).setText(data.balance);

        TextView count = view.findViewById(R.id.balance_notification_count);
        count.setText(String.valueOf(data.notificationCount));
        // The badge is hidden when the count is zero or less: 0 gives GONE, while 3 shows "3".
        count.setVisibility(data.notificationCount > 0 ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.balance_notifications).setOnClickListener(v ->
                host.context.startActivity(new Intent(host.context, NotificationActivity.class)));
        return view;
    }

    public static class Data {
        public boolean hasBackground;
        public String balance = "";
        public int notificationCount;
    }
}
