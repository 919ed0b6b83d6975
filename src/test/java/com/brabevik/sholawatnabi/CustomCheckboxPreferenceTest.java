/*
 * Checks that binding CustomCheckboxPreference to a holder sets the title text and lifts the
 * single-line limit, so a long title can wrap.
 */
package com.brabevik.sholawatnabi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CustomCheckboxPreferenceTest extends AppTestCase {

    @Test
    public void itsTitleWraps() {
        // The preference is built on a real screen, so it gets an activity context.
        Activity screen = Robolectric.buildActivity(Audioplayer_1584939784_c67edc0f28.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(screen);
        preference.setTitle("Play each track as soon as its download has finished");
        LinearLayout layout = new LinearLayout(screen);
        TextView title = new TextView(screen);
        title.setId(android.R.id.title);
        // setSingleLine(true) limits the view to one line, so the MAX_VALUE check below proves
        // that the binding lifted that limit.
        title.setSingleLine(true);
        layout.addView(title);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(layout));
        assertEquals("Play each track as soon as its download has finished", title.getText().toString());
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
