/*
 * Makes a Toast and, when the toast has a view with a background, tints that background by type;
 * the type constants are indexes into COLORS.
 */
package utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Toast;

/** Toasts of a kind: success, error, warning, info or plain, tinted where the platform allows. */
public class Toaster {

    public static final int TYPE_DEFAULT = 0;
    public static final int SUCCESS = 1;
    public static final int ERROR = 2;
    public static final int WARNING = 3;
    public static final int INFO = 4;

    /**
     * Indexed by type; entry 0 belongs to TYPE_DEFAULT and is never applied, since only types 1 to
     * 4 are tinted.
     */
    private static final int[] COLORS = {0, 0xFF2E7D32, 0xFFC62828, 0xFFEF6C00, 0xFF1565C0};

    /** A toast of the given text; duration is a Toast duration, short or long. */
    public static Toast make(Context context, CharSequence message, int duration, int type) {
        // Any duration other than LENGTH_LONG becomes LENGTH_SHORT, so 5 gives a short toast.
        Toast toast = Toast.makeText(context, message, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        View view = toast.getView();
        // A null view, as text toasts have on recent Android versions, leaves the toast untinted,
        // and so does any type outside 1 to 4.
        if (view != null && view.getBackground() != null && type > 0 && type < COLORS.length)
            view.getBackground().setColorFilter(COLORS[type], PorterDuff.Mode.SRC_IN);
        return toast;
    }
}
