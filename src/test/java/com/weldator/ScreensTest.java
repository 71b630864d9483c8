/*
 * Robolectric tests of the country picker, contact import, rate page and about screens, each
 * driven through Phone from launch. A country pick returns to the calling screen and updates the
 * saved dial code history, which later launches and the rate screen read from the front. Contact
 * import runs against a content provider defined here under the contacts authority, and the
 * picker's answer is delivered by hand. The rate page's load, error and refresh paths run through
 * the WebView shadow and its client.
 */
package com.weldator;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    /** Taps the row of the country on a country list; -1 taps its first row. */
    private void pick(String name) {
        ListView list = phone.top().findViewById(R.id.country_list);
        // With a null name the loop never runs and the first row is tapped; otherwise rows are
        // scanned until an item's uid equals the name.
        int position = 0;
        while (name != null && !name.equals(((AccountInfo) list.getAdapter().getItem(position)).getUid())) {
            position++;
        }
        // The click goes through the list with no row view, using the position for both position
        // and id, and then handle delivers any finish or result.
        list.performItemClick(null, position, position);
        phone.handle();
    }

    @Test
    public void aChosenCountryCodeGoesBackAndIntoTheHistory() throws Exception {
        WeldatorActivity main = phone.registeredMain();
        phone.press(main.numpad, "123");
        phone.click(R.id.rl_country_code);
        CountryListActivity countries = phone.top(CountryListActivity.class);
        ListView list = countries.findViewById(R.id.country_list);
        // Three rows come before the full country list: row 0 is the Recent heading, and row 3 is
        // the first country, shown with its letter heading.
        assertEquals(CountryCodeAdapter.countries.length + 3, list.getCount());
        View afghanistan = list.getAdapter().getView(3, null, list);
        assertEquals("[Recent] ", Phone.shows(list.getAdapter().getView(0, null, list)));
        assertEquals("[A] [Afghanistan] [+93] ", Phone.shows(afghanistan));
        assertEquals(R.drawable.flag_af, shadowOf(((ImageView) afghanistan.findViewById(R.id.iv_country_flag)).getDrawable()).getCreatedFromResId());
        pick(null);
        // A heading row is not a country, so the list stays open.
        assertTrue(phone.top() == countries && !countries.isFinishing());

        pick("France");
        phone.top(WeldatorActivity.class);
        assertEquals("+33", main.countryCodeText.getText().toString());
        assertEquals(R.drawable.flag_fr, phone.drawable(R.id.iv_country_image));
        assertEquals("", main.addressText.getText().toString());
        // The picked country goes to the front of the saved history.
        assertEquals("33:France,44:United Kingdom", phone.prefs("country").getString("history", ""));

        // Worked order: picking Germany, which is already listed, moves it to the front; picking
        // Spain then adds it in front and drops Italy, so the history keeps five entries, newest
        // first.
        phone.prefs("country").edit().putString("history", "1:Canada,44:United Kingdom,33:France,49:Germany,39:Italy").commit();
        phone.click(R.id.rl_country_code);
        phone.top(CountryListActivity.class);
        pick("Germany");
        phone.top(WeldatorActivity.class);
        phone.click(R.id.rl_country_code);
        phone.top(CountryListActivity.class);
        pick("Spain");
        phone.top(WeldatorActivity.class);
        assertEquals("34:Spain,49:Germany,1:Canada,44:United Kingdom,33:France", phone.prefs("country").getString("history", ""));

        // Finishing the main screen and launching again shows the dial code at the front of the
        // history.
        main.finish();
        phone.handle();
        phone.launch();
        assertEquals("+34", phone.text(R.id.tv_country_code));
    }

    /** Two contacts: Bob with one number, Carol with two. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Numbers are queried by contact id in the selection: contact 1 has one number, and
            // any other id has two.
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor numbers = new MatrixCursor(new String[] {"data1"});
                if (selection.equals("contact_id=1")) {
                    numbers.addRow(new Object[] {"+44 20 7946 0018"});
                } else {
                    numbers.addRow(new Object[] {"(020) 7946 0019"});
                    numbers.addRow(new Object[] {"+1 202 555 0123"});
                }
                return numbers;
            }
            // Any other URI returns one contact row whose id is the URI's last segment; id 1 maps
            // to the first name and every other id to the second.
            MatrixCursor contact = new MatrixCursor(new String[] {"_id", "display_name"});
            contact.addRow(new Object[] {uri.getLastPathSegment(), uri.getLastPathSegment().equals("1") ? "Bob" : "Carol"});
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The last contact picker that the app opened. */
    private Intent picker() {
        // Scans all external intents and keeps the last pick intent, or null if none was sent.
        Intent picker = null;
        for (Intent intent : phone.external) {
            if (Intent.ACTION_PICK.equals(intent.getAction())) {
                picker = intent;
            }
        }
        return picker;
    }

    private void chooseContact(WeldatorActivity main, Intent picker, int id) {
        // Hands the main screen the picker's OK result with the chosen contact's URI, as the
        // contacts app would after a pick.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id))));
    }

    @Test
    public void aContactsNumberIsImportedAfterThePermission() throws Exception {
        // Registered under the contacts authority so that the app's contact queries reach the
        // provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        phone.revoke(Manifest.permission.READ_CONTACTS);
        WeldatorActivity main = phone.registeredMain();
        phone.click(R.id.contacts);
        // Without the permission, tapping contacts asks for it with request code 201 and opens no
        // picker yet.
        assertEquals(201, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(null, picker());
        phone.grant(Manifest.permission.READ_CONTACTS);
        // The system's answer is delivered by hand; grant result 0 is PERMISSION_GRANTED.
        main.onRequestPermissionsResult(201, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {0});
        phone.handle();
        Intent picker = picker();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());

        // A contact with one number fills the address and the display name directly.
        chooseContact(main, picker, 1);
        assertEquals("+44 20 7946 0018", main.addressText.getText().toString());
        assertEquals("Bob", main.addressText.getDisplayedName());

        phone.click(R.id.contacts);
        assertTrue(picker() != picker);
        chooseContact(main, picker(), 2);
        // A contact with two numbers gets a choice dialog; its list has three children, and the
        // first view of child 1 is the first number.
        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.list_number);
        assertEquals(3, rows.getChildCount());
        ((ViewGroup) rows.getChildAt(1)).getChildAt(0).performClick();
        // The chosen number arrives with its parentheses gone and two spaces where the closing one
        // was.
        assertEquals("020  7946 0019", main.addressText.getText().toString());
        assertEquals("Carol", main.addressText.getDisplayedName());

        // Calling with no extra keys keeps the contact's name on the call; dialing a key
        // afterwards drops it.
        assertEquals("Carol", phone.call("").getRemoteAddress().getDisplayName());
        phone.click(R.id.outgoing_hang_up);
        phone.top(WeldatorActivity.class);
        assertEquals(null, phone.call("9").getRemoteAddress().getDisplayName());
    }

    /** A request of the rate page's, for the page itself or for one of its parts. */
    private static WebResourceRequest request(boolean mainFrame) {
        // Only the URL and the main-frame flag matter to the tests; the other answers are fixed.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://www.voipcall.example/call-rates/flag.png"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void ratesLoadForTheChosenCountryAndRefresh() throws Exception {
        Phone.webApi();
        phone.returning("1001", "secret");
        phone.launch();
        phone.click(R.id.default_rate);
        RateActivity rates = phone.top(RateActivity.class);
        WebView page = rates.findViewById(R.id.rate_list);
        // With no country chosen yet, the no-result view shows, the default name is listed and no
        // page has been loaded.
        assertEquals(View.VISIBLE, rates.findViewById(R.id.no_result).getVisibility());
        assertEquals(rates.getString(R.string.rate_default), phone.text(R.id.tv_country_name));
        assertEquals(null, shadowOf(page).getLastLoadedUrl());

        phone.click(R.id.ll_country_name);
        phone.top(RateCountryActivity.class);
        pick("France");
        phone.top(RateActivity.class);
        // Picking a country loads its page, sets its name and flag, and hides the no-result view.
        assertEquals("https://www.voipcall.example/call-rates/fr.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("France", phone.text(R.id.tv_country_name));
        assertEquals(R.drawable.flag_fr, phone.drawable(R.id.iv_country_image));
        assertEquals(View.GONE, rates.findViewById(R.id.no_result).getVisibility());
        WebViewClient client = shadowOf(page).getWebViewClient();
        WebResourceResponse notFound = new WebResourceResponse("image/png", null, 404, "Not Found", null, null);
        // An HTTP error on a part of the page changes nothing; an error on the page itself
        // replaces it with empty data.
        client.onReceivedHttpError(page, request(false), notFound);
        assertEquals(null, shadowOf(page).getLastLoadData());
        client.onReceivedHttpError(page, request(true), notFound);
        assertEquals("", shadowOf(page).getLastLoadData().data);

        // Loading a blank page first makes the refresh's reload visible as a change of the last
        // loaded URL.
        page.loadUrl("about:blank");
        // SwipeRefreshLayout keeps its listener in a private field, so the test reads it by
        // reflection and calls it as a pull-down would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(rates.findViewById(R.id.refreshLayout))).onRefresh();
        assertEquals("https://www.voipcall.example/call-rates/fr.html", shadowOf(page).getLastLoadedUrl());

        rates.finish();
        phone.top(WeldatorActivity.class);
        // The history is reset to a single country before the rate screen reopens, and the screen
        // then loads that country's page.
        phone.prefs("country").edit().putString("history", "44:United Kingdom").commit();
        phone.click(R.id.default_rate);
        phone.top(RateActivity.class);
        assertEquals("United Kingdom", phone.text(R.id.tv_country_name));
        assertEquals("https://www.voipcall.example/call-rates/uk.html", shadowOf((WebView) phone.top().findViewById(R.id.rate_list)).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsTheVersionAndYear() {
        phone.returning(null, null);
        phone.launch();
        phone.click(R.id.default_about);
        phone.top(AboutActivity.class);
        assertEquals("Version 1.0.0", phone.text(R.id.about_android_version));
        // The year is the current one, so the check holds in any year.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " Weldator", phone.text(R.id.about_text));
    }
}
