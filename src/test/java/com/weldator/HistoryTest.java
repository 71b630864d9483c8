/*
 * Robolectric tests of the call history screen, driven through the shared Phone helper. Each test
 * first builds the same history: a recorded two-second call to a dialed number, then a call to a
 * SIP address with a display name, and then it opens the list. The helpers populate the list's
 * rows again before each read, so assertions see the rows of the current filter.
 */
package com.weldator;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.weldator.core.LinphoneCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    /** A recorded call to a number, then a call to Alice by her address; the history opens. */
    private ListView history() throws Exception {
        WeldatorActivity main = phone.registeredMain();
        phone.dial("2079460018");
        phone.top(CallActivity.class);
        phone.click(R.id.record);
        // Two seconds pass on the phone's clock while recording, which the row later shows as the
        // call's duration.
        phone.advance(2000);
        phone.click(R.id.hang_up);
        phone.top(WeldatorActivity.class);
        main.addressText.setNumber("sip:alice@sip.voipservice.example");
        main.addressText.setDisplayedName("Alice");
        phone.click(R.id.call);
        phone.top(CallActivity.class);
        phone.click(R.id.hang_up);
        phone.top(WeldatorActivity.class);
        phone.click(R.id.history);
        phone.top(HistoryListActivity.class);
        return rows();
    }

    private ListView rows() {
        ListView list = phone.top().findViewById(R.id.history_list);
        // The shadow builds the adapter's rows as children so getChildAt can reach them; this runs
        // again after every filter change.
        shadowOf(list).populateItems();
        return list;
    }

    private String rowText(int position, int id) {
        return phone.shows(rows().getChildAt(position).findViewById(id));
    }

    private void confirm() {
        // Taps yes on the latest dialog, then handle lets Phone carry out what the app asked of
        // the system.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_btn).performClick();
        phone.handle();
    }

    @Test
    public void callsAreListedSearchedAndDeleted() throws Exception {
        ListView list = history();
        LinphoneCore core = WeldatorManager.getCore();
        // Newest first: row 0 is the address call, and row 1 is the dialed number, shown with the
        // saved dial code in front.
        assertEquals(2, list.getCount());
        assertEquals("[Alice] [alice] ", rowText(0, R.id.record_name) + rowText(0, R.id.record_number));
        assertEquals("[+442079460018] ", rowText(1, R.id.record_name) + rowText(1, R.id.record_number));
        assertTrue(rowText(1, R.id.record_time).startsWith("[Today  "));
        assertEquals("[2 s] ", rowText(1, R.id.duration));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.voice_file).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.voice_file).getVisibility());

        EditText search = phone.top().findViewById(R.id.history_search);
        // The filter ignores case, and it also matches the number as listed, dial code included.
        search.setText("ALI");
        assertEquals(1, list.getCount());
        search.setText("+4420");
        assertEquals(1, list.getCount());
        assertEquals("[+442079460018] ", rowText(0, R.id.record_name));
        search.setText("");
        assertEquals(2, list.getCount());

        // A long press comes before tapping the row's delete button, as a user would do it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        list.getChildAt(0).findViewById(R.id.record_delete).performClick();
        confirm();
        assertEquals(1, list.getCount());
        // Deleting a row also removes its log from the core.
        assertEquals(1, core.getCallLogs().length);

        File voice = phone.app.getExternalFilesDir("Voice");
        // The remaining call's recording is the one file; the trash can empties both the logs and
        // the recordings, then shows the empty-history view.
        assertEquals(1, voice.list().length);
        phone.click(R.id.trash_can);
        confirm();
        assertEquals(0, core.getCallLogs().length);
        assertEquals(0, voice.list().length);
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.no_call_history).getVisibility());
    }

    @Test
    public void aRowPlaysItsRecordingOrCallsBackThroughTheMainScreen() throws Exception {
        ListView list = history();
        // The voice control's tag holds the recording's path.
        String mp3 = (String) list.getChildAt(1).findViewById(R.id.voice_file).getTag();
        assertTrue(mp3.endsWith(".mp3"));
        // Robolectric's media player knows a file's length only from registered info; 2000 ms here
        // gives the 00:02 end time shown after a step.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(2000, 0));
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.play_btn).performClick();
        Dialog player = ShadowDialog.getLatestDialog();
        phone.step();
        assertEquals("[00:02] ", phone.shows(player.findViewById(R.id.time_end)));

        player.dismiss();
        // Calling back goes through the main screen: the number leaves with 00 in place of the
        // plus, and the history screen is no longer on the stack.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.call_btn).performClick();
        phone.top(DialingActivity.class);
        assertEquals("00442079460018", WeldatorManager.getCore().getCurrentCall().getRemoteAddress().getUserName());
        assertFalse(phone.stack.stream().anyMatch(c -> c.get() instanceof HistoryListActivity));
    }
}
