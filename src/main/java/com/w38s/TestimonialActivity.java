package com.w38s;

import android.os.Bundle;

/** The testimonials screen, reached from the home drawer: its title in the action bar. */
public class TestimonialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_testimonial);
    }
}
