/*
 * Obtains SIP credentials for this device from a server and then registers them through CallUtils.
 * onCreate sets up the views, builds a core listener and calls startRegistration. That step makes
 * sure a device id is stored as "uid" in the "acc_info" preferences and, if the core reports the
 * network as reachable, posts an encrypted request containing that id. A successful reply fills
 * uid, password and mobile and shows the account number. Pressing activate then starts SIP
 * registration under a progress dialog. The listener saves the credentials and opens
 * WeldatorActivity once provisioning or registration succeeds. Failures and back actions also end
 * in openMainAndFinish.
 */
package com.weldator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldator.core.LinphoneCore;
import com.weldator.core.LinphoneCoreListenerBase;
import com.weldator.core.LinphoneProxyConfig;

import java.io.IOException;
import java.security.PublicKey;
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

public class RegisterActivity extends WeldatorBaseActivity
{
    // To define account info
    String uid = "";
    /**
     * These fields are written on the OkHttp callback thread and read on the main thread by the UI
     * runnable, the activate button and the core listener. They stay empty until a server reply
     * with code 1 has been decoded.
     */
    String password = "";
    String mobile = "";

    ImageView backArrow;
    TextView accountNumberText;
    Button activateButton;
    LinearLayout progressLayout, infoLayout;

    private Dialog progressDialog;
    private LinphoneCoreListenerBase coreListener;
    /**
     * Kept so onDestroy can cancel a request that is still pending.
     */
    private Call accountCall;

    /**
     * Stores nothing when the username or password is null or empty. Mobile is stored as given.
     * commit writes synchronously before returning.
     */
    private void saveAccount(String username, String pswd, String mobile)
    {
        if(username == null || pswd == null || username.isEmpty() || pswd.isEmpty())
            return;

        SharedPreferences prefs = getSharedPreferences("acc_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("uname", username);
        editor.putString("pswd", pswd);
        editor.putString("mobile", mobile);
        editor.commit();
    }

    /**
     * Overwrites any stored uid. startRegistration calls it only when none is stored.
     */
    private void saveUid(String uid)
    {
        SharedPreferences prefs = getSharedPreferences("acc_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uid", uid);
        editor.commit();
    }

    private void showNetworkError()
    {
        // Callers include the OkHttp background thread, so the toast is posted to the main thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(RegisterActivity.this, getString(R.string.err_network), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns "" when no id has been stored yet.
     */
    private String getUid()
    {
        SharedPreferences prefs = getSharedPreferences("acc_info", Context.MODE_PRIVATE);
        return prefs.getString("uid", "");
    }

    /**
     * The back arrow, the back key, every server or network failure and a successful registration
     * all end here. So "firstLaunch" is false after any visit that leaves through these paths,
     * whether or not an account was set up.
     */
    private void openMainAndFinish()
    {
        // As indicating this is not first launch
        SharedPreferences prefs = getSharedPreferences("acc_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firstLaunch", false);
        editor.commit();

        startActivity(new Intent().setClass(RegisterActivity.this, WeldatorActivity.class));
        finish();
    }

    private void initViews()
    {
        backArrow = findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openMainAndFinish();
            }
        });

        infoLayout = findViewById(R.id.reg_info);
        progressLayout = findViewById(R.id.reg_progress);

        accountNumberText = findViewById(R.id.tv_account_no);
        activateButton = findViewById(R.id.btn_activate);
        activateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Does nothing until a server reply has filled both uid and password.
                if(uid == null || password == null || uid.isEmpty() || password.isEmpty())
                    return;

                showProgressDialog();
                // On a false return the dialog is dismissed and a failure toast appears at once.
                // On true the dialog stays up until coreListener sees a final provisioning or
                // registration state.
                if(!CallUtils.registerSipAccount(uid, password))
                {
                    if(progressDialog != null)
                        progressDialog.dismiss();
                    Toast.makeText(RegisterActivity.this,
                            getString(R.string.act_failed), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The screen starts in the waiting layout. infoLayout is revealed only by a successful
        // server reply.
        progressLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.GONE);
    }

    private void startRegistration()
    {
        String savedUid = getUid();
        // A device id is generated only when none is stored, so later runs send the same id from
        // preferences.
        if(savedUid == null || savedUid.isEmpty())
            saveUid(CallUtils.generateDeviceId(RegisterActivity.this));

        // When offline the server is never contacted: the user gets a toast and is sent on to the
        // main screen.
        if(WeldatorManager.getCore().isNetworkReachable())
        {
            registerAccount();
        }
        else
        {
            Toast.makeText(RegisterActivity.this,
                    getString(R.string.err_network), Toast.LENGTH_LONG).show();
            openMainAndFinish();
        }

    }

    public void showProgressDialog()
    {
        // A new dialog is created on each call. The field keeps only the latest one, which is the
        // one the listener and failure branch dismiss.
        progressDialog = new Dialog(RegisterActivity.this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Drawable background = new ColorDrawable(android.support.v4.content.ContextCompat.getColor(RegisterActivity.this, R.color.colorE));
        // An alpha of 200 out of 255 leaves the tinted background mostly opaque.
        background.setAlpha(200);
        progressDialog.getWindow().setBackgroundDrawable(background);
        progressDialog.setContentView(R.layout.progress_dialog);

        TextView progressText = progressDialog.findViewById(R.id.progress_text);
        progressText.setText(getString(R.string.act_account));

        // Taps outside the dialog do not close it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void registerAccount()
    {
        String savedUid = getUid();
        // The payload is {"u": stored device id, "d": current time in epoch milliseconds}. It is
        // serialised to JSON, encrypted with the embedded public key and sent as form field "r".
        Map<String, Object> account = new HashMap<>();
        account.put("u", savedUid);
        account.put("d", new Date().getTime());
        JSONObject data = new JSONObject(account);

        PublicKey publicKey = CryptoUtils.loadPublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1nL7TZRWE294hAL1LbvQ\rxOtbXNQyE1xRr3JY1FoEJGgiEyBZTUPgE3o1gWekpGp8SoyoBJdnh9xdMsEWxZPd\rCI+2TTnA5nVcxui5bp/iFhfD/cx+fyezKW+lxovf6PmGL/kS59tVbT8dEoEq9+tn\r7sHjjEGc3HTTdRvCH9WnRUSw1uhCQoi7zWZSutnJrjzbUh4jE+6EzyuUglxk5i6R\rWnzz2T7rso7m8mv0iLdquZLRnr9xdGflXtTMEu+dBcXP7i3PcQplJL67xEtNs6OZ\r4k3SIUrp5AObllBPefg6vDW/0UiHd5QoEA6hf/tlqB4VyU/kPoTqqVzEhx/mrz+4\rawIDAQAB\r");
        String rsaData = CryptoUtils.encrypt(data.toString(), publicKey);

        // The connection attempt may take up to 10 seconds and the read up to 20. Exceeding either
        // ends in onFailure.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        FormBody formBody = new FormBody.Builder().add("r", rsaData).build();
        Request request = new Request.Builder().url("https://sip.voipcall.example/api/callback/user").post(formBody).build();

        // Callbacks run on an OkHttp background thread, so view changes go through runOnUiThread.
        // The request is cancelled when the screen is left (onDestroy), and then nothing follows.
        accountCall = httpClient.newCall(request);
        accountCall.enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                if(call.isCanceled())
                    return;
                showNetworkError();
                openMainAndFinish();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any status other than 200 closes the response, shows the network error and
                // leaves the screen.
                if(response.code() == 200)
                {
                    // string() reads the whole body and closes it, so this branch needs no
                    // explicit close.
                    String responseBody = response.body().string();
                    try
                    {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // Only code 1 counts as success. The "data" field is decrypted with the
                        // loaded key and must contain "id", "psd" and "mb". A missing key or bad
                        // JSON throws and is caught below.
                        if(jsonObject.getInt("code") == 1)
                        {
                            String result = CryptoUtils.decrypt(jsonObject.getString("data"), publicKey);
                            JSONObject decoded = new JSONObject(result);
                            uid = decoded.getString("id");
                            password = decoded.getString("psd");
                            mobile = decoded.getString("mb");
                            // The views change only if both uid and password came back non-empty.
                            // Otherwise the screen stays on the progress layout.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // If uid & password received, update UI
                                    if(uid != null && password != null && !uid.isEmpty() && !password.isEmpty())
                                    {
                                        accountNumberText.setText(uid);
                                        infoLayout.setVisibility(View.VISIBLE);
                                        progressLayout.setVisibility(View.GONE);
                                    }
                                }
                            });
                            // Returning here skips the error-and-leave path for a successful
                            // reply.
                            return;
                        }
                        showNetworkError();
                        openMainAndFinish();
                    }
                    catch (Exception e) {
                        showNetworkError();
                        openMainAndFinish();
                    }
                    return;
                }
                response.close();
                showNetworkError();
                openMainAndFinish();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // The back key skips registration and opens the main screen, just like the back arrow.
        openMainAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);

        initViews();

        // The listener is built here but attached to the core only in onResume, so events that
        // arrive while the screen is paused are not seen.
        coreListener = new LinphoneCoreListenerBase()
        {
            @Override
            public void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message)
            {
                if(progressDialog != null)
                    progressDialog.dismiss();

                // Successful provisioning saves the credentials and leaves, just as successful
                // registration does. Failure only shows a toast, so the user can press activate
                // again.
                if (state == LinphoneCore.RemoteProvisioningState.ConfiguringSuccessful)
                {
                    saveAccount(uid, password, mobile);
                    openMainAndFinish();
                }
                else if (state == LinphoneCore.RemoteProvisioningState.ConfiguringFailed)
                    Toast.makeText(RegisterActivity.this, getString(R.string.act_failed), Toast.LENGTH_LONG).show();
            }

            @Override
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage)
            {
                if(state == LinphoneCore.RegistrationState.RegistrationOk)
                {
                    if(progressDialog != null)
                        progressDialog.dismiss();

                    saveAccount(uid, password, mobile);
                    openMainAndFinish();
                }
                else if(state == LinphoneCore.RegistrationState.RegistrationFailed)
                {
                    if(progressDialog != null)
                        progressDialog.dismiss();
                    Toast.makeText(RegisterActivity.this, getString(R.string.act_failed), Toast.LENGTH_LONG).show();
                }
                else if(state != LinphoneCore.RegistrationState.RegistrationProgress)
                {
                    if(progressDialog != null)
                        progressDialog.dismiss();
                }
            }
        };

        // Called only after coreListener has been built. The HTTP request then runs on its own,
        // whatever the listener does.
        startRegistration();
    }

    @Override
    protected void onDestroy()
    {
        if (accountCall != null) accountCall.cancel();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // findCore may return null, so both lifecycle hooks check it. Removing the listener here
        // and adding it in onResume keeps it attached only while the screen is in the foreground.
        LinphoneCore lc = WeldatorManager.findCore();
        if (lc != null) lc.removeListener(coreListener);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LinphoneCore lc = WeldatorManager.findCore();
        if (lc != null) lc.addListener(coreListener);
    }
}
