package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class StartupTest extends StandInTestCase {

    @Test
    public void launchWithoutAccountGoesToLogin() {
        StartupActivity activity = launch(StartupActivity.class, new Intent(context, StartupActivity.class));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
