/*
 * Reports whether the soft keyboard is open to a listener, using a global layout callback on the
 * activity's root view. On each layout pass the callback compares the window's visible frame with
 * the root's height. The listener fires once on the first layout and after that only when the open
 * state changes.
 */
package keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes over an activity: the visible part of its window is
 * compared with the height of its root view each time the layout changes.
 */
public class KeyboardVisibility {

    public interface KeyboardVisibilityListener {
        void onVisibilityChanged(boolean isOpen);
    }

    public static void observe(Activity activity, final KeyboardVisibilityListener listener) {
        final View root = activity.findViewById(android.R.id.content).getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Null until the first layout, so the first result is always reported, even when it is
            // false.
            private Boolean wasOpen;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                // Example: a 1920 px root with a 1000 px visible frame leaves 920 px covered,
                // which is above 240 (1920 / 8), so it counts as open; a root not yet measured
                // (height 0) always reads as closed.
                int height = root.getHeight();
                // The keyboard takes more than an eighth of the screen; bars take less.
                boolean isOpen = height > 0 && height - visible.height() > height / 8;
                if (wasOpen == null || wasOpen != isOpen) {
                    wasOpen = isOpen;
                    listener.onVisibilityChanged(isOpen);
                }
            }
        });
    }
}
