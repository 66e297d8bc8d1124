/*
 * Checks the DateTimePicker widget on its own. Its two buttons move a ViewSwitcher between the
 * date picker page and the time picker page. applyPickerValues copies the pickers' values into the
 * widget's calendar.
 */
package com.pririlix.dorrevan.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ViewSwitcher;

import com.pririlix.dorrevan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateTimePickerTest {

    /** The buttons flip between the date and time pages, and the calendar follows both pickers. */
    @Test
    public void pagesSwitchAndCalendarTakesPickedValues() {
        DateTimePicker picker = new DateTimePicker(RuntimeEnvironment.getApplication());
        ViewSwitcher pages = picker.findViewById(R.id.DateTimePickerVS);
        // Records the starting page's index, which holds the date picker, so later checks compare
        // against it instead of assuming a child index.
        int datePage = pages.getDisplayedChild();
        assertNotNull(pages.getCurrentView().findViewById(R.id.DatePicker));
        picker.findViewById(R.id.SwitchToTime).performClick();
        assertNotEquals(datePage, pages.getDisplayedChild());
        assertNotNull(pages.getCurrentView().findViewById(R.id.TimePicker));
        // While the time page shows, its own button is disabled; switching back to the date page
        // enables it again.
        assertFalse(picker.findViewById(R.id.SwitchToTime).isEnabled());
        picker.findViewById(R.id.SwitchToDate).performClick();
        assertEquals(datePage, pages.getDisplayedChild());
        assertTrue(picker.findViewById(R.id.SwitchToTime).isEnabled());

        picker.setDate(2024, Calendar.JUNE, 21);
        picker.setHourMinute(5, 30);
        // The calendar fields are read only after applyPickerValues, the step that moves the
        // picked values into the calendar.
        picker.applyPickerValues();
        assertEquals(2024, picker.getCalendarField(Calendar.YEAR));
        assertEquals(Calendar.JUNE, picker.getCalendarField(Calendar.MONTH));
        assertEquals(21, picker.getCalendarField(Calendar.DAY_OF_MONTH));
        assertEquals(5, picker.getCalendarField(Calendar.HOUR_OF_DAY));
        assertEquals(30, picker.getCalendarField(Calendar.MINUTE));
    }
}
