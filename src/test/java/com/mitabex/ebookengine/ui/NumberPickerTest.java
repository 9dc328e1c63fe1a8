/*
 * Puts two pickers ranging 0 to 59 in one layout and tells the first to pass focus to the second.
 * It then types into the first picker's text field. One digit keeps focus because 59 has two
 * digits, and the second digit moves focus to the next picker.
 */
package com.mitabex.ebookengine.ui;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Typing as many digits as the maximum has moves the focus on to the next picker, and no sooner. */
@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest {
    @Test
    public void aValueTypedInFullMovesTheFocusToTheNextPicker() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout layout = new LinearLayout(activity);
        NumberPicker first = new NumberPicker(activity), next = new NumberPicker(activity);
        for (NumberPicker picker : new NumberPicker[] {first, next}) {
            picker.setMinValue(0);
            picker.setMaxValue(59);
            layout.addView(picker);
        }
        activity.setContentView(layout);
        first.setGotoFocusOnEndInput(next);
        EditText input = null;
        // The text field is found by type among the picker's children; if there are several, the
        // last one is kept.
        for (int i = 0; i < first.getChildCount(); i++) if (first.getChildAt(i) instanceof EditText) input = (EditText) first.getChildAt(i);

        input.requestFocus();
        input.setText("5");
        assertTrue(input.hasFocus());
        input.setText("57");
        assertFalse(input.hasFocus());
        assertTrue(next.hasFocus());
    }
}
