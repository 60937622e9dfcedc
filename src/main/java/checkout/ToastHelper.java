/*
 * Shows a toast through Toaster, long and error-styled when isError is true and short in the
 * default style otherwise.
 */
package checkout;

import android.content.Context;
import android.widget.Toast;

import utils.Toaster;

/** Shows a message from the app or its server as a toast. */
public class ToastHelper {

    /** isError marks a refusal from the server, shown as an error for longer. */
    public static void show(Context context, String message, boolean isError) {
        Toaster.make(context, message, isError ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT,
                isError ? Toaster.ERROR : Toaster.TYPE_DEFAULT).show();
    }
}
