/*
 * Drives the dialer's main screen, which has a keypad with a country-code prefix and address
 * field, plus a side drawer showing the account, its registration LED and remaining balance, with
 * entry points to contacts, history and other screens. onCreate either sends a first-time user to
 * registration or builds the drawer and keypad and creates a core listener. onResume attaches that
 * listener, starts the background service, signs in with saved credentials and refreshes account
 * and balance; onPause detaches the listener. A call starts in placeCall, which sets the static
 * recordFilePath that saveRecording later renames and converts before marking the balance stale.
 * The static instance lets other classes reach the live activity between onCreate and onDestroy.
 */
package com.weldator;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldator.core.CallDirection;
import com.weldator.core.LinphoneAddress;
import com.weldator.core.LinphoneCall;
import com.weldator.core.LinphoneCallLog;
import com.weldator.core.LinphoneCallParams;
import com.weldator.core.LinphoneCore;
import com.weldator.core.LinphoneCoreException;
import com.weldator.core.LinphoneCoreListenerBase;
import com.weldator.core.LinphoneProxyConfig;
import com.weldator.ui.AddressText;
import com.weldator.ui.NumpadView;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class WeldatorActivity extends WeldatorBaseActivity implements OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Set in onCreate only on the non-first-launch path and cleared in onDestroy; getInstance and
     * isRunning read it.
     */
    private static WeldatorActivity instance;

    /**
     * Time in milliseconds of the last Back press that showed the exit hint; starting at 0 means
     * the first press shows the hint.
     */
    private long lastBackPressTime = 0;
    private DrawerLayout sideMenu;
    private RelativeLayout sideMenuContent;
    private RelativeLayout defaultAccountButton;
    private RelativeLayout chargeHistoryButton;
    private RelativeLayout securityButton;
    private RelativeLayout rateButton;
    private RelativeLayout aboutButton;
    private RelativeLayout quitButton;
    private ImageView statusLed;

    private ImageView accountStatus;
    private TextView accountName;
    private TextView pointText;
    private ImageView sideMenuButton;

    public NumpadView numpad;
    private RelativeLayout contactsButton;
    private RelativeLayout historyButton;
    private RelativeLayout countryCodeLayout;
    public TextView countryCodeText;
    public ImageView countryImage;
    public AddressText addressText;
    public ImageView callButton;
    public ImageView eraseButton;

    /**
     * Created in onCreate, added to the core in onResume and removed in onPause, so call and
     * registration events reach this screen only while it is in the foreground.
     */
    private LinphoneCoreListenerBase coreListener;

    /**
     * Last balance parsed from the server, shown with four decimals; it is static, so it outlives
     * a single activity instance.
     */
    public static float balance = 0f;
    /**
     * True until a balance fetch succeeds, and set back to true by saveRecording after each call;
     * onResume and opening the drawer fetch only while it is true.
     */
    static boolean balanceStale = true;

    /**
     * Path of the WAV file the current outgoing call records into. placeCall sets it and
     * saveRecording consumes and clears it; null means no recording is pending.
     */
    static String recordFilePath;

    /**
     * Throws instead of returning null, so callers that can run without this screen should check
     * isRunning first.
     */
    public static final WeldatorActivity getInstance() {
        if (instance != null)
            return instance;
        throw new RuntimeException("WeldatorActivity is not initialized!");
    }

    public static final boolean isRunning() {
        return instance != null;
    }

    /**
     * Maps a registration state to the LED drawable used both in the drawer and on the keypad
     * status LED; any state other than OK, in progress or failed, including null, shows
     * disconnected.
     */
    private int ledIconFor(LinphoneCore.RegistrationState registrationState) {
        if (registrationState == LinphoneCore.RegistrationState.RegistrationOk) {
            return R.drawable.led_connected;
        }
        if (registrationState == LinphoneCore.RegistrationState.RegistrationProgress) {
            return R.drawable.led_inprogress;
        }
        if (registrationState == LinphoneCore.RegistrationState.RegistrationFailed) {
            return R.drawable.led_error;
        }
        return R.drawable.led_disconnected;
    }

    /**
     * Turns a picked contact into a dialable number. For each row of the picked URI it reads
     * display_name and _id, then queries the phone table for rows whose contact_id equals that id.
     * It collects each number with parentheses turned into spaces and the ends trimmed, so "(555)
     * 123" becomes "555  123". Exactly one number fills the address field at once, several open
     * showContactChooser, and none leaves the field untouched.
     */
    private void importContact(Intent intent) {
        int colNames;
        List<String> listNum = new ArrayList<>();
        String number = "";
        String name = "";
        Uri contentData = intent.getData();

        ContentResolver contentResolver = getContentResolver();

        if (contentData == null) {
            return;
        }
        try {
            Cursor cursor = contentResolver.query(contentData, null, null, null, null);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                colNames = cursor.getColumnIndex("display_name");
                name = cursor.getString(colNames);
                String contactId = cursor.getString(cursor.getColumnIndex("_id"));
                Cursor cursorNum = contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        "contact_id=" + contactId, null, null);
                while (cursorNum.moveToNext()) {
                    number = cursorNum.getString(cursorNum
                            .getColumnIndex("data1"));
                    number = number.replace('(', ' ');
                    number = number.replace(')', ' ');
                    number = number.trim();
                    listNum.add(number);
                }
                cursorNum.close();
            }
            cursor.close();
        } catch (Exception ignored) {
        }
        // name holds the display name of the last contact row read, and that name is shown with
        // whichever number is chosen.
        if (listNum.size() == 1) {
            addressText.setNumber(listNum.get(0));
            addressText.setDisplayedName(name);
        } else if (listNum.size() > 1) {
            showContactChooser(name, listNum);
        }
    }

    /**
     * Renames the recording next to itself as "<timestamp>.wav", then converts it to
     * "<timestamp>.mp3". With recordFilePath ".../Voice/ab12.wav" and a call-log timestamp of
     * 12345, the files are ".../Voice/12345.wav" and ".../Voice/12345.mp3". The conversion runs on
     * a thread of its own. The path is cleared and the balance marked stale even when no recording
     * was made.
     */
    public static void saveRecording(LinphoneCall call) {
        if (recordFilePath != null && call != null && call.getCallLog() != null) {
            final String mp3Path = new File(recordFilePath).getParentFile().getAbsolutePath() + "/"
                    + call.getCallLog().getTimestamp() + ".mp3";
            final String wavPath = new File(recordFilePath).getParentFile().getAbsolutePath() + "/"
                    + call.getCallLog().getTimestamp() + ".wav";
            new File(recordFilePath).renameTo(new File(wavPath));
            new Thread(new Runnable() {
                public void run() {
                    // A result of 0 deletes the WAV and keeps the MP3; any other result deletes
                    // the MP3 and leaves the renamed WAV in place.
                    int result = MP3Lame.converter(wavPath.getBytes(), mp3Path.getBytes());
                    File file;
                    if (result == 0) {
                        file = new File(wavPath);
                    } else {
                        file = new File(mp3Path);
                    }
                    file.delete();
                }
            }).start();
        }
        // Clearing the path keeps a later call without a recording from renaming this file again;
        // marking the balance stale makes the next resume or drawer opening fetch the balance
        // again after the call.
        recordFilePath = null;
        balanceStale = true;
    }

    /**
     * Shows the default account's user name and registration LED in the drawer and on the keypad.
     * When there is no core or no default account, it instead resets both LEDs, the name and the
     * balance text. It runs on resume and on every registration change reported to coreListener.
     */
    private void refreshAccountInfo() {
        LinphoneCore lc = WeldatorManager.findCore();
        LinphoneProxyConfig cfg = null;
        if (lc != null)
            cfg = lc.getDefaultProxyConfig();
        if (lc == null || cfg == null) {
            accountStatus.setVisibility(View.GONE);
            accountStatus.setImageResource(R.drawable.led_disconnected);
            accountName.setText(getString(R.string.no_account));
            pointText.setText("$0.0000");
            statusLed.setImageResource(R.drawable.led_disconnected);
        } else {
            accountName.setText(cfg.getAddress().getUserName());
            accountStatus.setImageResource(ledIconFor(cfg.getState()));
            accountStatus.setVisibility(View.VISIBLE);
            statusLed.setImageResource(ledIconFor(cfg.getState()));
        }
    }

    /**
     * Asks the server for the default account's balance without blocking the UI thread. The
     * request is a JSON object holding the user name under "i" and the current time in
     * milliseconds under "d", encrypted with the embedded public key and posted as form field "u".
     * With no core or default account it returns at once and balanceStale stays true.
     */
    private void fetchBalance() {
        LinphoneCore lc = WeldatorManager.findCore();
        if (lc == null || lc.getDefaultProxyConfig() == null)
            return;
        LinphoneProxyConfig cfg = lc.getDefaultProxyConfig();
        Map infoRequest = new HashMap<String, Object>();
        infoRequest.put("i", cfg.getAddress().getUserName());
        infoRequest.put("d", new Date().getTime());
        JSONObject jsonObject = new JSONObject(infoRequest);
        final PublicKey publicKey = CryptoUtils.loadPublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1nL7TZRWE294hAL1LbvQ\r" +
                "xOtbXNQyE1xRr3JY1FoEJGgiEyBZTUPgE3o1gWekpGp8SoyoBJdnh9xdMsEWxZPd\r" +
                "CI+2TTnA5nVcxui5bp/iFhfD/cx+fyezKW+lxovf6PmGL/kS59tVbT8dEoEq9+tn\r" +
                "7sHjjEGc3HTTdRvCH9WnRUSw1uhCQoi7zWZSutnJrjzbUh4jE+6EzyuUglxk5i6R\r" +
                "Wnzz2T7rso7m8mv0iLdquZLRnr9xdGflXtTMEu+dBcXP7i3PcQplJL67xEtNs6OZ\r" +
                "4k3SIUrp5AObllBPefg6vDW/0UiHd5QoEA6hf/tlqB4VyU/kPoTqqVzEhx/mrz+4\r" +
                "awIDAQAB\r");
        final String encryptedStr = CryptoUtils.encrypt(jsonObject.toString(), publicKey);
        // A new client is built for each fetch, with a 10 second connect timeout and a 20 second
        // read timeout.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        FormBody formBody = new FormBody.Builder()
                .add("u", encryptedStr)
                .build();
        Request request = new Request.Builder()
                .url("https://sip.dialer-service.example/api/callback/point")
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Only an HTTP 200 whose JSON has code 1 is used; its "data" field is decrypted
                // with the same key and must hold a non-empty "cash" string.
                if (response.code() == 200) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject result = new JSONObject(jsonData);
                        if (result.getInt("code") == 1) {
                            String responseStr = CryptoUtils.decrypt(result.getString("data"), publicKey);
                            JSONObject point = new JSONObject(responseStr);
                            final String cash = point.getString("cash");
                            if (cash != null && !cash.isEmpty()) {
                                // The flag is cleared on the network thread, while the value and
                                // text are set on the UI thread because views may only be touched
                                // there; a cash of "12.5" shows as "$12.5000".
                                balanceStale = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        balance = Float.valueOf(cash);
                                        pointText.setText(String.format("$%.4f", balance));
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // Non-200 responses, and 200 responses whose parsing throws, also reach this
                // close.
                response.close();
            }
        });
    }

    /**
     * Binds the keypad, address field, call and erase buttons and the country-code selector,
     * stretches margins on tall screens, and restores the last chosen country.
     */
    private void initCallPad() {
        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        countryCodeLayout = (RelativeLayout) findViewById(R.id.rl_country_code);
        countryCodeLayout.setOnClickListener(this);
        RelativeLayout.LayoutParams reLayoutParams = (RelativeLayout.LayoutParams) countryCodeLayout.getLayoutParams();
        // Only screens taller than 16:9 and over 2000 pixels high are adjusted. For 1080x2340,
        // 2340*9=21060 exceeds 1080*16=17280, so a top margin of 40 becomes 88 (40*2.2), and the
        // address bar's bottom margin and the controls' top margin both take the old 40. A
        // 1080x1920 screen gives 17280 on both sides and keeps its layout.
        if (screenHeight * 9 > screenWidth * 16 && screenHeight > 2000) {
            int adjustHeight = reLayoutParams.topMargin;
            reLayoutParams.topMargin = (int) (adjustHeight * 2.2F);
            countryCodeLayout.setLayoutParams(reLayoutParams);
            RelativeLayout addressBar = (RelativeLayout) findViewById(R.id.address_bar);
            RelativeLayout.LayoutParams addressLayoutParams = (RelativeLayout.LayoutParams) addressBar.getLayoutParams();
            addressLayoutParams.bottomMargin = adjustHeight;
            addressBar.setLayoutParams(addressLayoutParams);
            LinearLayout callAndDel = (LinearLayout) findViewById(R.id.controls);
            RelativeLayout.LayoutParams callAndDelLayout = (RelativeLayout.LayoutParams) callAndDel.getLayoutParams();
            callAndDelLayout.topMargin = adjustHeight;
            callAndDel.setLayoutParams(callAndDelLayout);
        }
        countryCodeText = (TextView) findViewById(R.id.tv_country_code);
        countryImage = (ImageView) findViewById(R.id.iv_country_image);
        addressText = (AddressText) findViewById(R.id.address);
        eraseButton = (ImageView) findViewById(R.id.erase);
        // Starts disabled; the TextWatcher below enables it whenever the field holds text.
        eraseButton.setEnabled(false);
        callButton = (ImageView) findViewById(R.id.call);
        callButton.setOnClickListener(this);
        numpad = (NumpadView) findViewById(R.id.numpad);
        numpad.setAddressWidget(addressText);
        historyButton = (RelativeLayout) findViewById(R.id.history);
        historyButton.setOnClickListener(this);
        contactsButton = (RelativeLayout) findViewById(R.id.contacts);
        contactsButton.setOnClickListener(this);
        // The "history" preference holds comma-separated entries and only the first is used; an
        // empty value shows the gray placeholder text and hides the flag.
        SharedPreferences sharedPreferences = this.getSharedPreferences("country", MODE_PRIVATE);
        String countryString = sharedPreferences.getString("history", "");
        if (countryString.isEmpty()) {
            countryImage.setVisibility(View.GONE);
            countryCodeText.setText(R.string.address_prefix);
            countryCodeText.setTextColor(Color.GRAY);
        } else {
            // findCountryIndex maps the stored entry to a row of CountryCodeAdapter.countries,
            // whose second column is the dialing code shown after "+"; flagResIds is read with the
            // same index.
            int index = CountryCodeAdapter.findCountryIndex(countryString.split(",")[0]);
            countryCodeText.setText("+" + CountryCodeAdapter.countries[index][1]);
            countryImage.setImageResource(CountryCodeAdapter.flagResIds[index]);
            countryImage.setVisibility(View.VISIBLE);
            countryCodeText.setTextColor(Color.BLACK);
        }
        eraseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes one character before the selection, or the last one without a
                // selection. At position 0 nothing is removed.
                if (addressText.getText().length() > 0) {
                    int index = addressText.getSelectionStart();
                    if (index == -1) {
                        index = addressText.getEditableText().length();
                    }
                    if (index > 0) {
                        addressText.getEditableText().delete(index - 1, index);
                    }
                }
            }
        });

        // A long press empties the whole field and returns true, so no normal click follows it.
        eraseButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                addressText.getEditableText().clear();
                return true;
            }
        });
        addressText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                eraseButton.setEnabled(s.length() > 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Binds the drawer and its menu rows. Every row closes the drawer after acting, except quit,
     * which ends the process.
     */
    private void initSideMenu() {
        sideMenuButton = (ImageView) findViewById(R.id.side_menu_button);
        statusLed = (ImageView) findViewById(R.id.status_led);
        sideMenu = (DrawerLayout) findViewById(R.id.side_menu);
        sideMenuContent = (RelativeLayout) findViewById(R.id.side_menu_content);
        defaultAccountButton = (RelativeLayout) findViewById(R.id.default_account);
        chargeHistoryButton = (RelativeLayout) findViewById(R.id.charge_history);
        securityButton = (RelativeLayout) findViewById(R.id.account_security);
        rateButton = (RelativeLayout) findViewById(R.id.default_rate);
        aboutButton = (RelativeLayout) findViewById(R.id.default_about);
        quitButton = (RelativeLayout) findViewById(R.id.side_menu_quit);
        accountStatus = (ImageView) findViewById(R.id.account_status);
        accountName = (TextView) findViewById(R.id.account_name);
        pointText = (TextView) findViewById(R.id.weldator_point);
        pointText.setText("$0.0000");

        defaultAccountButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a saved user name and password the row opens purchase, which itself does
                // nothing without a default account; otherwise it opens registration.
                if (hasSavedCredentials()) {
                    openPurchase();
                } else {
                    openRegister();
                }
                sideMenu.closeDrawer(sideMenuContent);
            }
        });
        chargeHistoryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Charge history needs the SIP user name passed as "ID"; without a default account
                // a toast is shown instead.
                Intent intent = new Intent(WeldatorActivity.this, ChargesActivity.class);
                LinphoneCore lc = WeldatorManager.getCore();
                LinphoneProxyConfig cfg = lc.getDefaultProxyConfig();
                if (cfg != null) {
                    intent.putExtra("ID", cfg.getAddress().getUserName());
                    startActivity(intent);
                } else Toast.makeText(WeldatorActivity.this, getString(R.string.no_account), Toast.LENGTH_LONG).show();
                sideMenu.closeDrawer(sideMenuContent);
            }
        });
        securityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WeldatorActivity.this, SecurityActivity.class));
                sideMenu.closeDrawer(sideMenuContent);
            }
        });
        rateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WeldatorActivity.this, RateActivity.class));
                sideMenu.closeDrawer(sideMenuContent);
            }
        });
        aboutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WeldatorActivity.this, AboutActivity.class));
                sideMenu.closeDrawer(sideMenuContent);
            }
        });
        statusLed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the LED forces re-registration; the resulting registrationState callback
                // redraws the LED through refreshAccountInfo.
                LinphoneCore lc = WeldatorManager.findCore();
                if (lc != null)
                    lc.refreshRegisters();
            }
        });
        sideMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles the drawer. Before opening it, a stale balance is refetched,
                // and the security row is shown only when a default account exists.
                if (sideMenu.isDrawerOpen(Gravity.LEFT)) {
                    sideMenu.closeDrawer(sideMenuContent);
                } else {
                    if (balanceStale)
                        fetchBalance();
                    if (WeldatorManager.getCore().getDefaultProxyConfig() != null)
                        securityButton.setVisibility(View.VISIBLE);
                    else
                        securityButton.setVisibility(View.GONE);
                    sideMenu.openDrawer(sideMenuContent);
                }
            }
        });
        quitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitApp();
            }
        });
    }

    /**
     * True only when both the stored user name and password in "acc_info" are non-empty.
     */
    private boolean hasSavedCredentials() {
        SharedPreferences sp = getSharedPreferences("acc_info", MODE_PRIVATE);
        String uname = sp.getString("uname", "");
        String pswd = sp.getString("pswd", "");
        if (TextUtils.isEmpty(uname) || TextUtils.isEmpty(pswd)) {
            return false;
        }
        return true;
    }

    /**
     * Registers the saved account with the core when both values are present; onResume calls it
     * only while the core has no default account.
     */
    private void loginWithSavedCredentials() {
        SharedPreferences sp = getSharedPreferences("acc_info", MODE_PRIVATE);
        String uname = sp.getString("uname", "");
        String pswd = sp.getString("pswd", "");
        if (!TextUtils.isEmpty(uname) && !TextUtils.isEmpty(pswd)) {
            CallUtils.registerSipAccount(uname, pswd);
        }
    }

    /**
     * Reads the "firstLaunch" flag, which counts as true when it has never been stored.
     */
    private boolean isFirstLaunch() {
        SharedPreferences sp = getSharedPreferences("acc_info", MODE_PRIVATE);
        boolean isFirstLaunch = sp.getBoolean("firstLaunch", true);
        return isFirstLaunch;
    }

    /**
     * Shows a title-less dialog listing each of a contact's numbers, over a colorE background at
     * alpha 200 of 255. Tapping a number fills the address field with that number and the
     * contact's name, then closes the dialog.
     */
    public void showContactChooser(final String name, List<String> arrayList) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable background = new ColorDrawable(ContextCompat.getColor(this, R.color.colorE));
        background.setAlpha(200);
        dialog.setContentView(R.layout.contact_dialog);
        dialog.getWindow().setBackgroundDrawable(background);
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.list_number);
        // The layout's own children are removed so the list holds exactly the title row followed
        // by one row per number.
        linearLayout.removeAllViews();
        View title = LayoutInflater.from(this).inflate(R.layout.contact_dialog_title, null);
        linearLayout.addView(title);
        for (int i = 0; i < arrayList.size(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.contact_dialog_no, null);
            TextView phoneNumber = (TextView) view.findViewById(R.id.phoneNumber);
            phoneNumber.setText(arrayList.get(i));
            phoneNumber.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String num = ((TextView) v).getText().toString();
                    addressText.setNumber(num);
                    addressText.setDisplayedName(name);
                    dialog.dismiss();
                }
            });
            linearLayout.addView(view);
        }
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 201 from checkContactsPermission is acted on: when that grant
        // succeeds, the contact picker opens with code 18, as a direct tap would. The batch
        // request from onStart uses code 0 and is ignored here.
        if (requestCode == 201 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 18);
        }
    }

    /**
     * Returns true only the first time a given permission is asked about, and stores false under
     * that name at once. This way onStart requests each permission at most once across launches;
     * commit writes synchronously before the request is shown.
     */
    public boolean consumeFirstPermissionRequest(String permission) {
        SharedPreferences prefs = getSharedPreferences("permission", MODE_PRIVATE);
        boolean firstRequest = prefs.getBoolean(permission, true);
        if (firstRequest) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(permission, false);
            editor.commit();
        }
        return firstRequest;
    }

    /**
     * Returns true when contacts can be read; otherwise it starts a request with code 201 and
     * returns false, leaving onRequestPermissionsResult to open the picker later.
     */
    public boolean checkContactsPermission() {
        PackageManager pm = getPackageManager();
        if ((PackageManager.PERMISSION_GRANTED) != pm.checkPermission(Manifest.permission.READ_CONTACTS, getPackageName())) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 201);
            return false;
        }
        return true;
    }

    /**
     * Opens purchase for the default account's user name; without a default account nothing
     * happens.
     */
    public void openPurchase() {
        Intent intent = new Intent(WeldatorActivity.this, PurchaseActivity.class);
        LinphoneCore lc = WeldatorManager.getCore();
        LinphoneProxyConfig cfg = lc.getDefaultProxyConfig();
        if (cfg != null) {
            intent.putExtra("ID", cfg.getAddress().getUserName());
            startActivity(intent);
        }
    }

    public void openRegister() {
        Intent intent = new Intent(WeldatorActivity.this, RegisterActivity.class);
        startActivity(intent);
    }

    /**
     * Finishes the screen, stops the background service, asks the system to kill background
     * processes of the package named by default_package, and finally kills this process. The
     * process kill comes last because nothing after it would run.
     */
    public void exitApp() {
        finish();
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(WeldatorActivity.this, WeldatorService.class);
        stopService(intent);
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.killBackgroundProcesses(getString(R.string.default_package));
        Process.killProcess(Process.myPid());
    }

    /**
     * Dials the address field's number. The number is normalized against the default account when
     * there is one, turned into an address by the core and given the displayed name. It is then
     * invited as an audio-only, low-bandwidth call recorded to a new WAV file. An empty number or
     * missing core does nothing, and an unreachable network shows a toast before any file path is
     * set.
     */
    public void placeCall() {
        String numberToCall = addressText.getNumber();
        String displayedName = addressText.getDisplayedName();
        LinphoneCore lc = WeldatorManager.findCore();
        if (lc != null && !numberToCall.isEmpty()) {
            LinphoneProxyConfig lpc = lc.getDefaultProxyConfig();
            if (lpc != null)
                numberToCall = lpc.normalizePhoneNumber(numberToCall);
            LinphoneAddress address;
            try {
                address = lc.interpretUrl(numberToCall);
                address.setDisplayName(displayedName);

                if (!lc.isNetworkReachable()) {
                    Toast.makeText(WeldatorActivity.this, getString(R.string.err_network), Toast.LENGTH_LONG).show();
                    return;
                }

                // Record the call into a WAV file
                try {
                    // The file name is a random UUID without hyphens, so each call records to its
                    // own file under the app's external "Voice" directory until saveRecording
                    // renames it by call timestamp.
                    recordFilePath = this.getExternalFilesDir("Voice").getAbsolutePath()
                            + "/" + UUID.randomUUID().toString().replace("-", "") + ".wav";
                    LinphoneCallParams params = lc.createCallParams(null);
                    params.setVideoEnabled(false);
                    params.enableLowBandwidth(true);
                    params.setRecordFile(recordFilePath);
                    lc.inviteAddressWithParams(address, params);
                } catch (LinphoneCoreException ex) {
                    // Clearing the path on failure keeps saveRecording from renaming a file for a
                    // call that never started.
                    recordFilePath = null;
                    Toast.makeText(WeldatorActivity.this, getString(R.string.call_failed), Toast.LENGTH_LONG).show();
                }
            } catch (LinphoneCoreException ex) {
                Toast.makeText(WeldatorActivity.this, getString(R.string.call_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 20 returns from the country list with the dialing code text under "areacode" and a
        // flag drawable under "areaimage"; a code different from the one shown clears the typed
        // number. Code 18 returns from the contact picker, and its result goes to importContact.
        if (resultCode == RESULT_OK && requestCode == 20) {
            String areaCode = data.getStringExtra("areacode");
            if (areaCode != null && !areaCode.isEmpty()) {
                if (!countryCodeText.getText().toString().equals(areaCode)) {
                    addressText.setNumber("");
                }
                countryCodeText.setText(areaCode);
                countryImage.setImageResource(data.getIntExtra("areaimage", 0));
                countryImage.setVisibility(View.VISIBLE);
                countryCodeText.setTextColor(Color.BLACK);
            }
        } else if (resultCode == RESULT_OK && requestCode == 18) {
            if (data != null && data.getData() != null)
                importContact(data);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the call, history, contacts and country-code views that have this activity as
        // their click listener.
        int id = v.getId();
        if (id == R.id.call) {
            // With an empty field the call button only redials. It fills in the first outgoing
            // entry of the core's call log array and moves the cursor to the end, without placing
            // a call; a second press then dials it.
            if (addressText.getText().toString().length() == 0) {
                LinphoneCallLog[] logs = WeldatorManager.getCore().getCallLogs();
                LinphoneCallLog last = null;
                for (LinphoneCallLog log : logs) {
                    if (log.getDirection() == CallDirection.Outgoing) {
                        last = log;
                        break;
                    }
                }
                if (last == null)
                    return;
                addressText.setNumber(last.getTo().getUserName());
                addressText.setDisplayedName(last.getTo().getDisplayName());
                addressText.setSelection(addressText.getText().toString().length());
            } else {
                // A call needs a country code starting with "+" and no other call in progress.
                if (!countryCodeText.getText().toString().startsWith("+")) {
                    Toast.makeText(this, getString(R.string.prefix_hint), Toast.LENGTH_LONG).show();
                    return;
                }
                if (WeldatorManager.getInstance().isCallIdle())
                    placeCall();
                else Toast.makeText(this, getString(R.string.call_not_allowed), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.history) {
            startActivity(new Intent(this, HistoryListActivity.class));
        } else if (id == R.id.contacts) {
            if (checkContactsPermission()) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 18);
            }
        } else if (id == R.id.rl_country_code) {
            Intent intent = new Intent(this, CountryListActivity.class);
            startActivityForResult(intent, 20);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first launch the main layout is never inflated and instance is never set; the
        // activity hands over to registration and finishes.
        if (isFirstLaunch()) {
            startActivity(new Intent().setClass(this, RegisterActivity.class));
            finish();
        } else {
            setContentView(R.layout.main);
            initSideMenu();
            initCallPad();
            instance = this;
            // Opening the dialing screen on an outgoing call's first states covers calls started
            // from this screen; registration changes redraw the account info.
            coreListener = new LinphoneCoreListenerBase() {
                @Override
                public void callState(LinphoneCore lc, final LinphoneCall call, LinphoneCall.State cstate, String message) {
                    if (cstate == LinphoneCall.State.OutgoingInit
                            || cstate == LinphoneCall.State.OutgoingProgress) {
                        startActivity(new Intent(WeldatorActivity.this, DialingActivity.class));
                    }
                }

                @Override
                public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage) {
                    refreshAccountInfo();
                }
            };
        }
    }

    @Override
    protected void onDestroy() {
        // instance is cleared first, so isRunning reports false while teardown runs.
        instance = null;
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open drawer. Otherwise a first press shows the exit hint and a second
        // press within 3000 ms exits. With the last hint at 0, a press at 10000 ms shows the hint;
        // another press at 12000 ms gives a 2000 ms gap and calls exitApp.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sideMenu.isDrawerOpen(Gravity.LEFT)) {
                sideMenu.closeDrawer(sideMenuContent);
                return true;
            }
            if (Calendar.getInstance().getTimeInMillis() - lastBackPressTime > 3000) {
                Toast.makeText(this, getString(R.string.exit_hint), Toast.LENGTH_LONG).show();
                lastBackPressTime = Calendar.getInstance().getTimeInMillis();
                return true;
            }
            exitApp();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The listener is removed while paused, so callbacks do not start screens or touch views
        // in the background.
        LinphoneCore lc = WeldatorManager.findCore();
        if (lc != null) {
            lc.removeListener(coreListener);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When findCore returns null, listener registration, saved-credential login and call
        // routing are all skipped, and only account info and balance are refreshed.
        if (!WeldatorService.isRunning()) {
            Intent intent = new Intent(Intent.ACTION_MAIN).setClass(this, WeldatorService.class);
            startService(intent);
        }
        WeldatorManager.getInstance().updateNetworkReachability();
        LinphoneCore lc = WeldatorManager.findCore();
        if (lc != null) {
            lc.addListener(coreListener);
            if (lc.getDefaultProxyConfig() == null) {
                loginWithSavedCredentials();
            }
            // An ongoing call sends the user straight to the dialing screen while it is still
            // being set up, or to the call screen once connected or streaming; other states stay
            // here.
            LinphoneCall call = lc.getCurrentCall();
            if (call != null) {
                LinphoneCall.State state = call.getState();
                if (state == LinphoneCall.State.OutgoingInit || state == LinphoneCall.State.OutgoingProgress || state == LinphoneCall.State.OutgoingRinging
                        || state == LinphoneCall.State.OutgoingEarlyMedia) {
                    Intent intent = new Intent(this, DialingActivity.class);
                    startActivity(intent);
                } else if (state == LinphoneCall.State.Connected || state == LinphoneCall.State.StreamsRunning) {
                    Intent intent = new Intent(this, CallActivity.class);
                    startActivity(intent);
                }
            }
        }
        refreshAccountInfo();
        if (balanceStale)
            fetchBalance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Asks in one batch for microphone and contacts access, including each permission only if
        // it is not granted and has never been asked for before, using request code 0.
        List<String> permissionsToRequest = new ArrayList<>();
        PackageManager pm = getPackageManager();
        int record_audio_permission = pm.checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName());
        int read_contact_permission = pm.checkPermission(Manifest.permission.READ_CONTACTS, getPackageName());

        if ((PackageManager.PERMISSION_GRANTED) != record_audio_permission) {
            if (consumeFirstPermissionRequest(Manifest.permission.RECORD_AUDIO)) {
                permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
            }
        }

        if ((PackageManager.PERMISSION_GRANTED) != read_contact_permission) {
            if (consumeFirstPermissionRequest(Manifest.permission.READ_CONTACTS)) {
                permissionsToRequest.add(Manifest.permission.READ_CONTACTS);
            }
        }

        if (permissionsToRequest.size() > 0) {
            ActivityCompat.requestPermissions(WeldatorActivity.this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 0);
        }
    }
}
