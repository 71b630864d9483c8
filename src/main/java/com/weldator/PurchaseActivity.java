/*
 * Sells credit packs through a billing helper and reconciles bought items with a remote server.
 * Tapping one of nine rows encrypts the account id with a timestamp and starts a purchase for the
 * matching product. Purchases handed back through the ContactListener callbacks are merged into a
 * JSON list in the private "billing_info" preferences, deduplicated by signature. syncPurchases
 * uploads the stored entries, and the server's reply names the signatures to drop from storage. A
 * row stays disabled while a stored entry carries its product id, and a single static progress
 * dialog, posted through a static handler, covers the upload.
 */
package com.weldator;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.content.ContextCompat;

public class PurchaseActivity extends WeldatorBaseActivity implements View.OnClickListener, ContactListener {

    /**
     * Created last in onCreate; the update button checks it for null, while onDestroy,
     * onActivityResult and onClick assume it exists.
     */
    private BillingHelper billingClient;

    ImageView backArrow;
    ImageView updateButton;

    /**
     * Read from the "ID" intent extra; while it is null or empty, onClick starts no purchase.
     */
    private String accountId;

    TextView accountIdText;


    /**
     * Parallel to productIds: index i links a row to a product, so both arrays must keep the same
     * length and order, e.g. R.id.dollar0499 at index 3 maps to "credit_499".
     */
    public static final int[] dollarButtonIds = new int[] {
            R.id.dollar0099,
            R.id.dollar0199,
            R.id.dollar0299,
            R.id.dollar0499,
            R.id.dollar0999,
            R.id.dollar1999,
            R.id.dollar2999,
            R.id.dollar4999,
            R.id.dollar9999
    };

    public static final String[] productIds = new String[] {
            "credit_099",
            "credit_199",
            "credit_299",
            "credit_499",
            "credit_999",
            "credit_1999",
            "credit_2999",
            "credit_4999",
            "credit_9999"
    };

    /**
     * Linear search over dollarButtonIds; any view not in the table yields null, which onClick
     * treats as "ignore".
     */
    private String productIdForButton(int buttonId) {
        for(int i=0;i<dollarButtonIds.length;i++) {
            if(dollarButtonIds[i] == buttonId)
                return productIds[i];
        }
        return null;
    }

    /**
     * Created at class initialization with the looper of that thread; the dialog helpers and the
     * network callback post through it so their UI work leaves the calling thread.
     */
    private static Handler mainHandler = new Handler();
    /**
     * Shared by every caller, so at most one progress dialog exists at a time; it is only replaced
     * after dismissProgressDialog clears it.
     */
    private static Dialog progressDialog = null;
    public static void showProgressDialog(Context context, final String message){
        // Posted rather than run directly so callers on any thread can use it; if a dialog is
        // already showing, the new message is dropped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null && progressDialog.isShowing()){
                    return;
                }
                progressDialog = new Dialog(context);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Drawable d = new ColorDrawable(ContextCompat.getColor(context, R.color.colorE));
                // Alpha runs 0 to 255, so 200 leaves the backdrop about 78% opaque.
                d.setAlpha(200);
                progressDialog.getWindow().setBackgroundDrawable(d);
                progressDialog.setContentView(R.layout.progress_dialog);
                ((TextView)progressDialog.findViewById(R.id.progress_text)).setText(message);
                // The user cannot close it by touch or back; only dismissProgressDialog removes
                // it.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    public static void dismissProgressDialog(){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // Cleared even when the dialog was not showing, so the next show builds a fresh
                // one.
                progressDialog = null;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase);

        accountId = getIntent().getStringExtra("ID");

        backArrow = (ImageView) findViewById(R.id.back_arrow);
        updateButton = (ImageView)findViewById(R.id.update);
        accountIdText=(TextView)findViewById(R.id.account_id);

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (billingClient != null) {
                    billingClient.loadOwnedPurchases();
                }
            }

        });

        accountIdText.setText(accountId);

        ((LinearLayout) findViewById(R.id.dollar0099)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.dollar0199)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.dollar0299)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.dollar0499)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.dollar0999)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.dollar1999)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.dollar2999)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.dollar4999)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.dollar9999)).setOnClickListener(this);

        // Sets row states from stored items before the billing helper exists, so rows with a
        // pending stored purchase start disabled.
        refreshButtons();

        // Passes this activity twice, as context and as the listener object for the helper.
        billingClient = new BillingHelper(this, this);
    }

    @Override
    protected void onDestroy() {
        // Disconnects the billing helper before the activity is torn down.
        billingClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void showSettingsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable d = new ColorDrawable(ContextCompat.getColor(this, R.color.colorE));
        d.setAlpha(200);
        dialog.setContentView(R.layout.purchase_setting);
        dialog.getWindow().setBackgroundDrawable(d);
        TextView gotoSetting=(TextView)dialog.findViewById(R.id.dialog_goto_btn);
        TextView cancel=(TextView) dialog.findViewById(R.id.dialog_cancel_btn);
        gotoSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void showErrorResource(final int stringId) {
        // Posts the toast to the UI thread, so it works whichever thread calls it.
        PurchaseActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(PurchaseActivity.this.getApplicationContext(), getString(stringId), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Toggles the group and its direct children only; deeper descendants keep their state.
     */
    public void setGroupEnabled(ViewGroup vg, boolean enabled){
        vg.setEnabled(enabled);
        for(int i=0;i<vg.getChildCount();i++){
            vg.getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    public void onError(final String message) {
        PurchaseActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(PurchaseActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void onResult(ArrayList<Contact> purchases) {
        // An empty result returns without touching storage.
        if (purchases.size() == 0) return;

        ArrayList<Contact> contacts = this.loadPurchasedItems();

        // Adds each incoming purchase unless one with the same signature is stored; because added
        // items join the list checked next, repeats inside one batch are dropped too. Stored {A}
        // plus incoming {A, B, B} saves {A, B}.
        for (int i = 0; i < purchases.size(); i++) {
            boolean existing = false;
            for (int j = 0; j < contacts.size(); j++) {
                if (contacts.get(j).getAddress().equals(purchases.get(i).getAddress())) {
                    existing = true;
                    break;
                }
            }

            if (!existing)
                contacts.add(purchases.get(i));
        }

        this.savePurchasedItems(contacts);
    }

    @Override
    public void syncPurchases(){
        final ArrayList<Contact> items = loadPurchasedItems();

        // With nothing stored, any progress dialog is closed and no request is made.
        if(items.size() == 0){
            dismissProgressDialog();
            return;
        }
        showProgressDialog(this, getString(R.string.purchase_progress));

        JSONArray uploads = new JSONArray();

        // The same key string appears in onClick; both must change together.
        PublicKey key = CryptoUtils.loadPublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1nL7TZRWE294hAL1LbvQ\rxOtbXNQyE1xRr3JY1FoEJGgiEyBZTUPgE3o1gWekpGp8SoyoBJdnh9xdMsEWxZPd\rCI+2TTnA5nVcxui5bp/iFhfD/cx+fyezKW+lxovf6PmGL/kS59tVbT8dEoEq9+tn\r7sHjjEGc3HTTdRvCH9WnRUSw1uhCQoi7zWZSutnJrjzbUh4jE+6EzyuUglxk5i6R\rWnzz2T7rso7m8mv0iLdquZLRnr9xdGflXtTMEu+dBcXP7i3PcQplJL67xEtNs6OZ\r4k3SIUrp5AObllBPefg6vDW/0UiHd5QoEA6hf/tlqB4VyU/kPoTqqVzEhx/mrz+4\rawIDAQAB\r");

        for(int i=0;i<items.size();i++){
            Map<String, Object> item = new HashMap<String, Object>();
            String value = items.get(i).getPassword();
            // Splits the purchase data at its last "developerPayload" key: only entries where that
            // key sits at index 1 to 199 are uploaded, others stay stored but are skipped. With
            // the key at 150, chars 0 to 149 are encrypted and the rest is appended in plain text.
            int idx = value.lastIndexOf("\"developerPayload\"");
            if(idx > 0 && idx < 200){
                String payloadPart = value.substring(idx);
                String headPart = value.substring(0, idx);
                String encryptedHeadPart = CryptoUtils.encrypt(headPart, key);
                // "d" carries Base64 without line breaks of the encrypted head plus raw tail,
                // using the default charset for the bytes; "s" carries the stored signature the
                // server will echo back.
                item.put("d", Base64.encodeToString((encryptedHeadPart + payloadPart).getBytes(), Base64.NO_WRAP));
                item.put("s", items.get(i).getAddress());
                uploads.put(new JSONObject(item));
            }
        }

        // Allows 10 seconds to connect and 20 seconds to read.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS);

        OkHttpClient client = builder.build();
        // The whole batch is sent as JSON array text in one form field "v"; if every entry was
        // skipped this is still posted as an empty array.
        RequestBody formBody = new FormBody.Builder().add("v", uploads.toString()).build();
        Request request = new Request.Builder()
                .url("https://sip.voip-service.example/api/callback/ggpay")
                .post(formBody)
                .build();

        // OkHttp runs these callbacks on a background thread, which is why UI work goes through
        // mainHandler and refreshButtonsAsync.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows no toast; it only refreshes rows and closes the dialog.
                refreshButtonsAsync();
                dismissProgressDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The do/while(false) lets each failure break to the shared tail that refreshes
                // rows and dismisses the dialog.
                do {
                    if (response.code() != 200) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PurchaseActivity.this.getApplicationContext(), getString(R.string.purchase_sync_error), Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                    }

                    // Set as soon as a 200 arrives, before the body is parsed, so even a reply
                    // with a failing code marks the balance as stale.
                    WeldatorActivity.balanceStale = true;
                    String text = response.body().string();
                    try {
                        JSONObject obj = new JSONObject(text);
                        // A reply code other than 1 ends silently, leaving stored items for the
                        // next sync.
                        if (1 != obj.getInt("code")) {
                            break;
                        }
                        String data = obj.getString("data");
                        // The server lists consumed signatures comma-separated, e.g. "sigA,sigB"
                        // becomes [sigA, sigB], matched against each stored entry's signature.
                        ArrayList<String> purchaseIds = new ArrayList<String>(Arrays.asList(data.split(",")));
                        removeConsumedItems(purchaseIds);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PurchaseActivity.this.getApplicationContext(), getString(R.string.purchase_success), Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PurchaseActivity.this.getApplicationContext(), getString(R.string.purchase_sync_error), Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                    }
                } while (false);
                refreshButtonsAsync();
                dismissProgressDialog();
            }
        });
    }

    /**
     * Drops every stored entry whose signature is in purchaseIds and rewrites the list; an empty
     * id list or empty storage returns without writing.
     */
    public void removeConsumedItems(ArrayList<String> purchaseIds) {
        if (purchaseIds.size() == 0) return;

        ArrayList<Contact> items = this.loadPurchasedItems();

        if (items.size() == 0) return;

        // Walks backwards so remove(i) never shifts an entry not yet visited: [A, B, C] with ids
        // [B] keeps C, removes B, giving [A, C].
        for (int i = items.size() - 1; i >= 0; i--) {
            boolean found = false;
            for (int j = 0; j < purchaseIds.size(); j++) {
                if (items.get(i).getAddress().equals(purchaseIds.get(j))) {
                    found = true;
                    break;
                }
            }

            if (found) {
                items.remove(i);
            }
        }

        this.savePurchasedItems(items);
    }

    /**
     * Returns the stored entries as Contact objects: "pid" goes to name, "data" to password, "sig"
     * to address. Missing, empty or unparsable storage gives an empty list.
     */
    public ArrayList<Contact> loadPurchasedItems() {
        SharedPreferences prefs = getSharedPreferences("billing_info", MODE_PRIVATE);
        String value = prefs.getString("items", null);

        JSONArray list = null;

        if (value != null && !value.isEmpty()) {
            try {
                list = new JSONArray(value);
            } catch (JSONException e) {}
        }

        if (list == null) {
            list = new JSONArray();
        }

        ArrayList<Contact> contacts = new ArrayList<Contact>();

        // A malformed entry stops the loop, so only entries before it are returned.
        try {
            for (int i = 0; i < list.length(); i++) {
                Contact c = new Contact();
                c.setName(list.getJSONObject(i).getString("pid"));
                c.setPassword(list.getJSONObject(i).getString("data"));
                c.setAddress(list.getJSONObject(i).getString("sig"));

                contacts.add(c);
            }
        } catch (JSONException ex) {
            // do nothing
        }

        return contacts;
    }

    /**
     * Replaces the entire stored list with the given items; an entry that fails to serialize is
     * left out without notice.
     */
    public void savePurchasedItems(ArrayList<Contact> items) {
        SharedPreferences prefs = getSharedPreferences("billing_info", MODE_PRIVATE);
        JSONArray list = new JSONArray();

        for (int i = 0; i < items.size(); i++) {
            Contact c = items.get(i);

            try {
                JSONObject obj = new JSONObject();

                obj.put("pid", c.getName());
                obj.put("data", c.getPassword());
                obj.put("sig", c.getAddress());

                list.put(obj);
            } catch (JSONException ex) {
                // do nothing
            }
        }

        String value = list.toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("items", value.isEmpty() ? null : value);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following loadPurchasedItems already sees the new list.
        editor.apply();
    }

    /**
     * Disables a row while any stored entry's name matches its product id and enables it
     * otherwise; with nothing stored, all nine rows are enabled.
     */
    public void refreshButtons() {
        ArrayList<Contact> contacts = this.loadPurchasedItems();
        if (contacts.size() > 0) {
            for (int i = 0; i < productIds.length; i++) {
                boolean found = false;
                for (int j = 0; j < contacts.size(); j++) {
                    if (contacts.get(j).getName().equals(productIds[i])) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    setGroupEnabled((ViewGroup) findViewById(dollarButtonIds[i]), false);
                }else{
                    setGroupEnabled((ViewGroup) findViewById(dollarButtonIds[i]), true);
                }
            }
        } else {
            for (int i = 0; i < productIds.length; i++) {
                setGroupEnabled((ViewGroup) findViewById(dollarButtonIds[i]), true);
            }
        }
    }

    /**
     * Lets background callbacks refresh rows by running refreshButtons through mainHandler.
     */
    public void refreshButtonsAsync(){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshButtons();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the billing helper.
        billingClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Quietly does nothing for an unknown view, a missing account id, or a failed encryption.
        String productId = productIdForButton(v.getId());
        if(productId == null) return;

        if(accountId == null || accountId.isEmpty()) return;

        // Builds {"i": account id, "d": current time in milliseconds since the epoch}, encrypted
        // with the same key as syncPurchases and passed to launchPurchaseFlow with the product id.
        Map<String, Object> obj = new HashMap<String, Object>();
        obj.put("i", accountId);
        obj.put("d", new Date().getTime());
        JSONObject jsonObject = new JSONObject(obj);

        PublicKey key = CryptoUtils.loadPublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1nL7TZRWE294hAL1LbvQ\rxOtbXNQyE1xRr3JY1FoEJGgiEyBZTUPgE3o1gWekpGp8SoyoBJdnh9xdMsEWxZPd\rCI+2TTnA5nVcxui5bp/iFhfD/cx+fyezKW+lxovf6PmGL/kS59tVbT8dEoEq9+tn\r7sHjjEGc3HTTdRvCH9WnRUSw1uhCQoi7zWZSutnJrjzbUh4jE+6EzyuUglxk5i6R\rWnzz2T7rso7m8mv0iLdquZLRnr9xdGflXtTMEu+dBcXP7i3PcQplJL67xEtNs6OZ\r4k3SIUrp5AObllBPefg6vDW/0UiHd5QoEA6hf/tlqB4VyU/kPoTqqVzEhx/mrz+4\rawIDAQAB\r");
        String payLoad = CryptoUtils.encrypt(jsonObject.toString(), key);

        if (payLoad == null || payLoad.isEmpty()) return;

        billingClient.launchPurchaseFlow(productId, payLoad);
    }
}
