/*
 * Closes the app by starting itself in a cleared task and finishing at once.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Closes the app: started on top of a cleared task, it removes that task and itself. */
public class ExitActivity extends BaseActivity {

    public static void exitApp(Context context) {
        // NEW_TASK allows a non-activity context to start it, and CLEAR_TASK removes every other
        // activity in the task; the last two flags hide the hand-off from the animation and the
        // recents list.
        context.startActivity(new Intent(context, ExitActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes this only activity and removes its task from recents as well.
        finishAndRemoveTask();
    }
}
