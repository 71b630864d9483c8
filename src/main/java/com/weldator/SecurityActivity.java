/*
 * Screen that rebinds a SIP account to a phone number. The user picks a country code, requests a
 * verification code and then submits the number and code. Both requests put a small JSON map,
 * RSA-encrypted with an embedded public key, into a single form field and are answered on OkHttp
 * background threads. A successful recovery reply is decrypted into id, password and mobile
 * fields, which are handed to CallUtils.registerSipAccount. The core listener, attached only
 * between onResume and onPause, saves them to the "acc_info" preferences only when the recovered
 * flag is set.
 */
package com.weldator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldator.core.LinphoneCore;
import com.weldator.core.LinphoneCoreListenerBase;
import com.weldator.core.LinphoneProxyConfig;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SecurityActivity extends WeldatorBaseActivity {
    private Dialog progressDialog;
    ImageView backArrow;
    RelativeLayout countryCodeLayout;
    ImageView countryImage;
    TextView countryCodeText;
    EditText verificationCodeInput;
    EditText signNumberInput;
    Button getCodeButton;
    Button loginButton;
    private CountDownTimer countDownTimer;
    private LinphoneCoreListenerBase coreListener;
    RelativeLayout signLayout;
    LinearLayout mobileLayout;
    TextView mobileText;
    /**
     * Becomes true only after registerSipAccount succeeds for a recovery. registrationState checks
     * it so that a RegistrationOk from another cause saves nothing.
     */
    private boolean recovered = false;
    /**
     * Static, so all instances share it; showCodeFailed and the recovery callback post UI work
     * through it from OkHttp threads.
     */
    private static Handler handler = new Handler();

    /**
     * Written from the decrypted recovery reply on an OkHttp thread and read later by
     * registrationState when the account is saved.
     */
    String userId = "";
    String password = "";
    String mobile = "";

    /**
     * Epoch milliseconds of the last code request. It is static so it outlives the activity,
     * letting initViews resume the countdown after recreation. The initial 0 gives a huge
     * interval, so the button starts enabled.
     */
    private static long lastCodeTime = 0;

    /**
     * Writes only when both name and password are non-empty, and mobile is stored as given, even
     * if empty. commit() writes synchronously before returning.
     */
    private void saveAccount(String uname, String pswd, String mobile) {
        if(uname != null && pswd != null && !uname.isEmpty() && !pswd.isEmpty()) {
            SharedPreferences preferences = getSharedPreferences("acc_info", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("uname", uname);
            editor.putString("pswd", pswd);
            editor.putString("mobile", mobile);
            editor.commit();
        }
    }

    private void saveUid(String uid) {
        SharedPreferences preferences = getSharedPreferences("acc_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("uid", uid);
        editor.commit();
    }

    /**
     * Can be called from OkHttp callback threads because the dismiss and the toast run on the UI
     * thread.
     */
    private void showSignFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(SecurityActivity.this, getString(R.string.sign_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showCodeFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SecurityActivity.this, getString(R.string.vcode_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns an empty string when nothing is stored, so callers only need to check for empty.
     */
    private String getSavedMobile() {
        SharedPreferences preferences = getSharedPreferences("acc_info", MODE_PRIVATE);
        return preferences.getString("mobile", "");
    }

    private String getSavedUid() {
        SharedPreferences preferences = getSharedPreferences("acc_info", MODE_PRIVATE);
        return preferences.getString("uid", "");
    }

    private void initViews() {
        backArrow = (ImageView)findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        signLayout =(RelativeLayout)findViewById(R.id.rl_sign);
        countryCodeLayout = (RelativeLayout)findViewById(R.id.rl_country_code);
        countryImage = (ImageView)findViewById(R.id.iv_country_image);
        countryCodeText = (TextView) findViewById(R.id.tv_country_code);
        signNumberInput = (EditText)findViewById(R.id.sign_number);
        verificationCodeInput = (EditText)findViewById(R.id.verification_code);
        getCodeButton = (Button)findViewById(R.id.btn_get);
        loginButton = (Button)findViewById(R.id.btn_login);
        mobileLayout = (LinearLayout)findViewById(R.id.ll_mobile);
        mobileText = (TextView)findViewById(R.id.tv_mobile);

        countryCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SecurityActivity.this, RateCountryActivity.class);
                // Request code 2000 is matched in onActivityResult, which reads the chosen area
                // code and flag.
                startActivityForResult(intent, 2000);
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = signNumberInput.getText().toString().trim();
                if (phone.isEmpty()) {
                    Toast.makeText(SecurityActivity.this, getString(R.string.incorrect_mobile), Toast.LENGTH_SHORT).show();
                    return;
                }
                // countryCodeText holds a value such as "+44" after a pick. No separator is added,
                // so "+44" plus "7700900000" becomes "+447700900000".
                String fullNumber = countryCodeText.getText().toString() + phone;
                getCodeButton.setEnabled(false);
                // Any earlier timer is cancelled first, so two timers never write to the button
                // label at once.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Keeps the button disabled for 60 s and ticks once a second.
                countDownTimer = new CountDownTimer(60000, 1 * 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Whole seconds are truncated, so 59400 ms shows "59s".
                        getCodeButton.setText(""+millisUntilFinished/1000+"s");
                    }

                    @Override
                    public void onFinish() {
                        getCodeButton.setText(getString(R.string.security_get));
                        getCodeButton.setEnabled(true);
                    }
                };
                countDownTimer.start();
                // The time is stamped before the request is sent, so a failed request still starts
                // the cooldown.
                lastCodeTime = Calendar.getInstance().getTimeInMillis();
                sendVerificationCode(fullNumber);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = signNumberInput.getText().toString().trim();
                String vcode = verificationCodeInput.getText().toString().trim();
                if (phone.isEmpty()) {
                    Toast.makeText(SecurityActivity.this, getString(R.string.incorrect_mobile), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (vcode.isEmpty()) {
                    Toast.makeText(SecurityActivity.this, getString(R.string.incorrect_vcode), Toast.LENGTH_SHORT).show();
                    return;
                }
                String fullNumber = countryCodeText.getText().toString() + phone;
                // Phone and code are only checked for being non-empty; the server decides whether
                // they match.
                recoverAccount(fullNumber, vcode);

            }
        });

        // A saved mobile means an account was already recovered, so the entry form is hidden and
        // the stored number is shown instead.
        String mob = getSavedMobile();
        if (mob != null && !mob.isEmpty()) {
            signLayout.setVisibility(View.GONE);
            mobileLayout.setVisibility(View.VISIBLE);
            mobileText.setText(mob);

        } else {
            signLayout.setVisibility(View.VISIBLE);
            mobileLayout.setVisibility(View.GONE);
        }

        // Resume the countdown if a code was requested less than a minute ago
        long now = Calendar.getInstance().getTimeInMillis();
        // Whole seconds since the last request. For example, a request 20.7 s ago gives an
        // interval of 20 and a 40 s timer. At 59 s or more the button is simply enabled.
        long interval = (now - lastCodeTime) / 1000;
        if (interval < 59) {
            getCodeButton.setEnabled(false);
            countDownTimer = new CountDownTimer((60 - interval) * 1000, 1 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    getCodeButton.setText(""+millisUntilFinished/1000+"s");
                }

                @Override
                public void onFinish() {
                    getCodeButton.setText(getString(R.string.security_get));
                    getCodeButton.setEnabled(true);
                }
            };
            countDownTimer.start();
        } else {
            getCodeButton.setEnabled(true);
        }
    }

    public void recoverAccount(String mobile, String vcode) {
        // Uses the same key text as sendVerificationCode. If parsing fails the key is null and
        // encrypt returns an empty string.
        PublicKey key = CryptoUtils.loadPublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1nL7TZRWE294hAL1LbvQ\r" +
                "xOtbXNQyE1xRr3JY1FoEJGgiEyBZTUPgE3o1gWekpGp8SoyoBJdnh9xdMsEWxZPd\r" +
                "CI+2TTnA5nVcxui5bp/iFhfD/cx+fyezKW+lxovf6PmGL/kS59tVbT8dEoEq9+tn\r" +
                "7sHjjEGc3HTTdRvCH9WnRUSw1uhCQoi7zWZSutnJrjzbUh4jE+6EzyuUglxk5i6R\r" +
                "Wnzz2T7rso7m8mv0iLdquZLRnr9xdGflXtTMEu+dBcXP7i3PcQplJL67xEtNs6OZ\r" +
                "4k3SIUrp5AObllBPefg6vDW/0UiHd5QoEA6hf/tlqB4VyU/kPoTqqVzEhx/mrz+4\r" +
                "awIDAQAB\r");
        // Payload keys: u is the device uid saved in onCreate, m is the full number, c is the
        // entered code and d is the current epoch time in milliseconds.
        Map<String, Object> map = new HashMap<>();
        map.put("u", getSavedUid());
        map.put("m", mobile);
        map.put("c", vcode);
        map.put("d", new Date().getTime());
        String json = new JSONObject(map).toString();
        String d = CryptoUtils.encrypt(json, key);
        // Cleared before each attempt, so a true left from an earlier attempt cannot let a later
        // RegistrationOk save these fields.
        recovered = false;
        // The dialog is closed by showSignFailed, by a failed registerSipAccount, or by
        // registrationState.
        showProgressDialog();
        // A new client is built for every call, with a 10 s connect timeout and a 20 s read
        // timeout.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        final FormBody requestBody = new FormBody.Builder().add("g", d).build();
        Request request = new Request.Builder()
                .url("https://sip.phoneservice.example/api/callback/recover")
                .post(requestBody)
                .build();
        final Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showSignFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only HTTP 200 is parsed; any other status closes the unread body, which releases
                // the connection, and reports failure.
                if (response.code() == 200) {
                    String content = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        int code = jsonObject.getInt("code");
                        // A code of 1 means success, and the data field is then decrypted with the
                        // same public key.
                        if (code == 1) {
                            String data = jsonObject.getString("data");
                            // decrypt returns an empty string on failure, which JSONObject cannot
                            // parse, so that case also ends in the catch below.
                            data = CryptoUtils.decrypt(data, key);
                            JSONObject jsonData = new JSONObject(data);
                            userId = jsonData.getString("id");
                            password = jsonData.getString("psd");
                            SecurityActivity.this.mobile = jsonData.getString("mb");
                            // Both id and password must be non-empty before registration is
                            // attempted.
                            if (userId != null && password != null && !userId.isEmpty() && !password.isEmpty()) {
                                // If registerSipAccount returns false, the dialog is dismissed
                                // here. If it returns true, only recovered is set and the dialog
                                // is left open for registrationState to close when the
                                // registration outcome arrives.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean result = CallUtils.registerSipAccount(userId, password);
                                        if (!result) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            Toast.makeText(SecurityActivity.this, getString(R.string.sign_failed), Toast.LENGTH_LONG).show();
                                        }
                                        else {
                                            recovered = true;
                                        }
                                    }
                                });

                            }
                            else {
                                showSignFailed();
                            }
                        }
                        else {
                            showSignFailed();
                        }
                    }
                    catch (Exception ex) {
                        showSignFailed();
                    }

                }
                else {
                    response.close();
                    showSignFailed();
                }
            }
        });
    }

    /**
     * Success gives no feedback; only failures show a toast. The countdown the caller already
     * started is not reset on failure.
     */
    public void sendVerificationCode(String mobile) {
        PublicKey key = CryptoUtils.loadPublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1nL7TZRWE294hAL1LbvQ\r" +
                "xOtbXNQyE1xRr3JY1FoEJGgiEyBZTUPgE3o1gWekpGp8SoyoBJdnh9xdMsEWxZPd\r" +
                "CI+2TTnA5nVcxui5bp/iFhfD/cx+fyezKW+lxovf6PmGL/kS59tVbT8dEoEq9+tn\r" +
                "7sHjjEGc3HTTdRvCH9WnRUSw1uhCQoi7zWZSutnJrjzbUh4jE+6EzyuUglxk5i6R\r" +
                "Wnzz2T7rso7m8mv0iLdquZLRnr9xdGflXtTMEu+dBcXP7i3PcQplJL67xEtNs6OZ\r" +
                "4k3SIUrp5AObllBPefg6vDW/0UiHd5QoEA6hf/tlqB4VyU/kPoTqqVzEhx/mrz+4\r" +
                "awIDAQAB\r");
        Map<String, Object> map = new HashMap<>();
        // Only the full number and a millisecond timestamp are sent, as the ciphertext of form
        // field s.
        map.put("m", mobile);
        map.put("d", new Date().getTime());
        String json = new JSONObject(map).toString();
        String d = CryptoUtils.encrypt(json, key);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        final FormBody requestBody = new FormBody.Builder().add("s", d).build();
        Request request = new Request.Builder()
                .url("https://sip.phoneservice.example/api/callback/sendmsg")
                .post(requestBody)
                .build();
        final Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showCodeFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String content = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        int code = jsonObject.getInt("code");
                        // Any code other than 1 counts as a failure; a 200 reply with code 1 shows
                        // nothing.
                        if (code != 1) {
                            showCodeFailed();
                        }
                    }
                    catch (Exception ex) {
                        showCodeFailed();
                    }
                }
                else {
                    response.close();
                    showCodeFailed();
                }
            }
        });
    }

    /**
     * Each call builds a fresh dialog and overwrites progressDialog, so later dismiss calls reach
     * the newest one. Alpha 200 out of 255 makes the background partly see-through.
     */
    public void showProgressDialog() {
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable d = new ColorDrawable(ContextCompat.getColor(this, R.color.colorE));
        d.setAlpha(200);
        progressDialog.getWindow().setBackgroundDrawable(d);
        progressDialog.setContentView(R.layout.progress_dialog);
        TextView textview = (TextView) progressDialog.findViewById(R.id.progress_text);
        textview.setText(getString(R.string.sign_progress));
        // Touches outside the dialog do not close it, but the back key still can, because the
        // dialog stays cancelable.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK for request 2000 is handled here. An empty or missing area code leaves
        // the previous country selection unchanged.
        if (resultCode == RESULT_OK && requestCode == 2000) {
            String areaCode = data.getStringExtra("areacode");
            if (areaCode != null && !areaCode.isEmpty()) {
                countryCodeText.setText("+"+areaCode);
                // If the extra is absent the resource id defaults to 0.
                int resid = data.getIntExtra("areaimage", 0);
                countryImage.setImageResource(resid);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security);
        initViews();
        // Every branch except RegistrationProgress closes the progress dialog, so it never
        // outlives a final registration state.
        coreListener = new LinphoneCoreListenerBase() {
            @Override
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState cstate, String smessage) {
                if (cstate == LinphoneCore.RegistrationState.RegistrationOk) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // A RegistrationOk not caused by a recovery, for example re-registration of
                    // the existing account, only closes the dialog.
                    if (!recovered) return;
                    WeldatorActivity.balanceStale = true;
                    // Persists the recovered credentials, then switches the screen to show the
                    // bound number, just as initViews does when a saved mobile exists.
                    saveAccount(userId, password, mobile);
                    signLayout.setVisibility(View.GONE);
                    mobileLayout.setVisibility(View.VISIBLE);
                    mobileText.setText(mobile);
                    Toast.makeText(SecurityActivity.this, getString(R.string.sign_success), Toast.LENGTH_LONG).show();

                }
                else if (cstate == LinphoneCore.RegistrationState.RegistrationFailed) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(SecurityActivity.this, getString(R.string.sign_failed), Toast.LENGTH_LONG).show();
                }
                else {
                    if (cstate != LinphoneCore.RegistrationState.RegistrationProgress){
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                }
            }
        };

        // A device uid is generated and saved once on first creation; recoverAccount later reads
        // it back from preferences as u.
        String uid = getSavedUid();
        if (uid == null || uid.isEmpty()) {
            uid = CallUtils.generateDeviceId(this);
            saveUid(uid);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the timer from updating the button after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The listener is removed while paused, so registration events that arrive then are not
        // seen by this screen and nothing is saved for them.
        LinphoneCore lc = WeldatorManager.findCore();
        if(lc!=null) {
            lc.removeListener(coreListener);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When findCore returns null, no listener is added and registration results never reach
        // this screen.
        LinphoneCore lc = WeldatorManager.findCore();
        if(lc!=null) {
            lc.addListener(coreListener);
        }

    }


}
