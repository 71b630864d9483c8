/*
 * Robolectric tests of the charge history screen. It lists a month's calls with their count and
 * total, taken from the web API's /charge reply, switches month through a year-and-month picker
 * dialog, shows a no-result view when the list is empty, and shows a message when the query fails.
 * tearDown clears the charge failing flag, since the web API is shared between tests.
 */
package com.weldator;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChargesTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() throws Exception {
        Phone.webApi().setFailing("charge", false);
        phone.shutdown();
    }

    private long chargeRequests() {
        return Phone.webApi.getRequests().stream().filter(path -> path.endsWith("/charge")).count();
    }

    /**
     * Opens the month picker, sets year and month, and confirms with OK, which triggers a new
     * query.
     */
    private void pickMonth(int year, int month) {
        phone.click(R.id.rv_datepiker);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.picker_year)).setValue(year);
        ((NumberPicker) picker.findViewById(R.id.picker_month)).setValue(month);
        picker.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void aMonthsCallsAreListedWithTheirTotal() throws Exception {
        phone.registeredMain();
        phone.click(R.id.charge_history);
        ChargesActivity charges = phone.top(ChargesActivity.class);
        // Three records are listed, and their costs total 1.5517, shown with four decimals.
        phone.until(() -> phone.text(R.id.total_records).equals("3"));
        assertEquals("1.5517", phone.text(R.id.total_charges));
        assertEquals(View.GONE, charges.findViewById(R.id.no_result).getVisibility());
        ListView list = charges.findViewById(R.id.charge_list);
        shadowOf(list).populateItems();
        // Each row shows number, start time, duration and cost in brackets. A 100-minute call
        // reads "100:00", with minutes not rolled into hours.
        assertEquals("[+442079460018] [2026-12-01 09:15:02] [02:05] [0.0312] ", Phone.shows(list.getChildAt(0)));
        assertEquals("[+861012345678] [2026-12-09 07:02:33] [100:00] [1.5] ", Phone.shows(list.getChildAt(2)));

        long asked = chargeRequests();
        // An empty JSON array in the charges file makes the next query return no records.
        Files.write(Phone.charges.toPath(), "[]".getBytes());
        pickMonth(2021, 3);
        assertEquals("2021-03", phone.text(R.id.tv_datepiker));
        phone.until(() -> phone.text(R.id.total_records).equals("0"));
        // Changing the month sends exactly one new /charge request. The empty result shows 0.0000
        // and the no-result view.
        assertEquals(asked + 1, chargeRequests());
        assertEquals("0.0000", phone.text(R.id.total_charges));
        assertEquals(View.VISIBLE, charges.findViewById(R.id.no_result).getVisibility());
    }

    @Test
    public void aFailedQueryShowsItsMessage() throws Exception {
        phone.registeredMain();
        Phone.webApi().setFailing("charge", true);
        phone.click(R.id.charge_history);
        phone.top(ChargesActivity.class);
        phone.until(() -> phone.app.getString(R.string.query_failed).equals(phone.toast()));
        // A failed query leaves the record count at 0.
        assertEquals("0", phone.text(R.id.total_records));
    }
}
