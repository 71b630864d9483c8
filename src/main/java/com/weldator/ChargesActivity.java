/*
 * Shows a month's list of call charges for the user id passed in the starting intent's ID extra.
 * queryCharges builds a JSON request, encrypts it with an embedded public key through CryptoUtils,
 * and posts it with OkHttp. The response callback runs off the UI thread and parses the records
 * into ChargeRecord objects. It then hands them, with the record count and charge total, to the UI
 * thread, where ChargeAdapter displays them. onCreate queries the current month at start, and the
 * year/month dialog queries any other month.
 */
package com.weldator;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargesActivity extends WeldatorBaseActivity {
    ImageView btnBack;
    RelativeLayout rlDatepiker;
    TextView tvDatepiker;
    TextView tvNoResult;
    ListView lvRecords;
    TextView tvTotalRecords;
    TextView tvTotalCharges;

    ChargeAdapter dataAdapter;

    private static Handler mHandler = new Handler();
    /**
     * Holds the most recent progress dialog. It is replaced on each showProgressDialog call and
     * dismissed on success or failure.
     */
    private Dialog progressDialog;

    /**
     * Set from the ID intent extra in onCreate. A null or empty value makes queryCharges do
     * nothing.
     */
    String userId = "";

    /**
     * Keeps a row's text views so getView looks them up once per inflated row rather than on each
     * reuse.
     */
    private class ChargeViewHolder {
        public TextView tvCallee;
        public TextView tvTime;
        public TextView tvSpent;
        public TextView tvMoney;

        public ChargeViewHolder(View v) {
            tvCallee = (TextView) v.findViewById(R.id.charge_callee);
            tvTime = (TextView) v.findViewById(R.id.charge_time);
            tvSpent = (TextView) v.findViewById(R.id.charge_spent);
            tvMoney = (TextView) v.findViewById(R.id.charge_money);
        }
    }

    /**
     * One list row; every field is an already formatted string for display.
     */
    class ChargeRecord {
        public String callee;
        public String startTime;
        public String duration;
        public String amount;
    }

    class ChargeAdapter extends BaseAdapter {
        private List<ChargeRecord> data;
        private Context context;

        ChargeAdapter(Context context) {
            this.context = context;
            this.data = new ArrayList<>();
        }

        /**
         * Keeps a reference to the caller's list instead of a copy, so a later clearRecords
         * empties that same list.
         */
        public void setRecords(List<ChargeRecord> records) {
            this.data = records;
            notifyDataSetChanged();
        }

        /**
         * Empties the current list in place and redraws the view with no rows.
         */
        public void clearRecords() {
            this.data.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the holder stored in its tag. Only new rows are inflated from
            // charge_item and tagged with a new holder.
            ChargeViewHolder holder;

            if (convertView != null) {
                holder = (ChargeViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.charge_item, parent, false);
                holder = new ChargeViewHolder(convertView);
                convertView.setTag(holder);
            }

            ChargeRecord item = data.get(position);
            holder.tvCallee.setText(item.callee);
            holder.tvTime.setText(item.startTime);
            holder.tvSpent.setText(item.duration);
            holder.tvMoney.setText(item.amount);

            return convertView;
        }
    }

    public void queryCharges(String yearAndMonth) {
        // With no user id, the method returns without clearing the list, showing a dialog or
        // making a request.
        if (userId != null && !userId.isEmpty()) {
            // convert sp into JSON parameter. {"i":sp,"t":"yyyy-MM","d":tick}
            PublicKey publicKey = CryptoUtils.loadPublicKey(
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1nL7TZRWE294hAL1LbvQ\r" +
                "xOtbXNQyE1xRr3JY1FoEJGgiEyBZTUPgE3o1gWekpGp8SoyoBJdnh9xdMsEWxZPd\r" +
                "CI+2TTnA5nVcxui5bp/iFhfD/cx+fyezKW+lxovf6PmGL/kS59tVbT8dEoEq9+tn\r" +
                "7sHjjEGc3HTTdRvCH9WnRUSw1uhCQoi7zWZSutnJrjzbUh4jE+6EzyuUglxk5i6R\r" +
                "Wnzz2T7rso7m8mv0iLdquZLRnr9xdGflXtTMEu+dBcXP7i3PcQplJL67xEtNs6OZ\r" +
                "4k3SIUrp5AObllBPefg6vDW/0UiHd5QoEA6hf/tlqB4VyU/kPoTqqVzEhx/mrz+4\r" +
                "awIDAQAB\r");
            // d is the current time in milliseconds. The JSON text is encrypted with the loaded
            // key and sent as the single form field c.
            Map<String, Object> mapParams = new HashMap<>();
            mapParams.put("i", userId);
            mapParams.put("t", yearAndMonth);
            mapParams.put("d", new Date().getTime());

            JSONObject jsonParams = new JSONObject(mapParams);
            String encData = CryptoUtils.encrypt(jsonParams.toString(), publicKey);

            // The old rows are cleared and the progress dialog is shown before the request, so the
            // list is empty while waiting.
            dataAdapter.clearRecords();
            showProgressDialog();

            // A new client is built for each query, with 10 seconds to connect and 20 to read.
            // enqueue runs the callbacks on a background thread, which is why view updates go
            // through runOnUiThread.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
            okHttpClient.newCall(new Request.Builder()
                    .url("https://sip.service.example/api/callback/charge")
                    .post(new FormBody.Builder().add("c", encData).build())
                    .build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network errors and timeouts end in the same failure toast as bad
                        // responses.
                        showQueryFailed();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only HTTP 200 together with a JSON code of 1 counts as success. Any
                        // other status or code, or an exception while parsing, shows the failure
                        // toast.
                        if (response.code() == 200) {
                            String responseData = response.body().string();
                            try {
                                float totalCharge = 0;
                                JSONObject jsonObj = new JSONObject(responseData);
                                int code = jsonObj.getInt("code");
                                if (code != 1) {
                                    showQueryFailed();
                                    return;
                                }
                                // Each element is read for n (the number), t (the start time), d
                                // (seconds, as passed to formatDuration) and c (the charge).
                                JSONArray jsonRecords = jsonObj.getJSONArray("data");
                                final int totalRecords = jsonRecords.length();

                                final List<ChargeRecord> rc = new ArrayList<>();

                                for (int i = 0; i < jsonRecords.length(); ++i) {
                                    // convert caller/callee into +14151201234 format
                                    String callee = jsonRecords.getJSONObject(i).getString("n");
                                    final ChargeRecord d = new ChargeRecord();
                                    // The first two characters of n are replaced by +, e.g.
                                    // 0014151201234 becomes +14151201234.
                                    d.callee = "+" + callee.substring(2);
                                    d.startTime = jsonRecords.getJSONObject(i).getString("t");
                                    d.duration = formatDuration(jsonRecords.getJSONObject(i).getInt("d"));
                                    // The total adds each c into a float, while each row shows the
                                    // double's own string form, e.g. 0.0125.
                                    totalCharge += jsonRecords.getJSONObject(i).getDouble("c");
                                    d.amount = jsonRecords.getJSONObject(i).getDouble("c") + "";
                                    rc.add(d);
                                }

                                final float totalChargeToDisp = totalCharge;
                                // On the UI thread, shows either the list or the no-result text,
                                // dismisses the dialog, sets the totals and the rows. For example,
                                // 3 records totalling 0.05 display as 3 and 0.0500.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (rc.size() > 0) {
                                            tvNoResult.setVisibility(RelativeLayout.GONE);
                                            lvRecords.setVisibility(RelativeLayout.VISIBLE);
                                        } else {
                                            tvNoResult.setVisibility(RelativeLayout.VISIBLE);
                                            lvRecords.setVisibility(RelativeLayout.GONE);
                                        }
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        tvTotalRecords.setText(totalRecords + "");
                                        tvTotalCharges.setText(String.format("%.4f", totalChargeToDisp));
                                        dataAdapter.setRecords(rc);
                                    }
                                });
                            } catch (Exception ex) {
                                showQueryFailed();
                            }
                        } else {
                            showQueryFailed();
                        }
                    }
                });
        }
    }

    /**
     * Turns seconds into mm:ss, e.g. 125 gives 02:05. Minutes have no upper limit, so 3725 gives
     * 62:05.
     */
    private String formatDuration(int d) {
        int min = d / 60;
        int sec = d % 60;
        return String.format("%02d", min) + ":" + String.format("%02d", sec);
    }

    /**
     * Posts to the UI thread, so the network callback can call it. It dismisses the dialog if
     * there is one and shows a long query-failed toast.
     */
    private void showQueryFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null) progressDialog.dismiss();
                Toast.makeText(ChargesActivity.this, getString(R.string.query_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showDatePicker() {
        // Builds a title-less dialog on a partly transparent background (alpha 200 of 255), with
        // year and month pickers preset to the current month.
        final Dialog datePickerDialog = new Dialog(this);
        datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable d = new ColorDrawable(ContextCompat.getColor(this, R.color.colorE));
        d.setAlpha(200);

        datePickerDialog.setContentView(R.layout.datepicker);
        datePickerDialog.getWindow().setBackgroundDrawable(d);
        TextView btnOk = (TextView) datePickerDialog.findViewById(R.id.btn_ok);
        TextView btnCancel = (TextView) datePickerDialog.findViewById(R.id.btn_cancel);
        final NumberPicker pickerYear = (NumberPicker) datePickerDialog.findViewById(R.id.picker_year);
        final NumberPicker pickerMonth = (NumberPicker) datePickerDialog.findViewById(R.id.picker_month);

        final Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        // Calendar months start at zero, so one is added to get the picker's 1 to 12 range.
        int currentMonth = c.get(Calendar.MONTH) + 1;

        // min year to select is 2020
        if (currentYear < 2020) currentYear = 2020;
        // Years run from 2020 to 2040, and the current year is raised to 2020 first, so the preset
        // is not below the range.
        pickerYear.setMinValue(2020);
        pickerYear.setMaxValue(2040);
        pickerMonth.setMinValue(1);
        pickerMonth.setMaxValue(12);

        pickerYear.setValue(currentYear);
        pickerMonth.setValue(currentMonth);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int year = pickerYear.getValue();
                int month = pickerMonth.getValue();
                // Builds the same yyyy-MM form as onCreate, e.g. 2024 and 3 give 2024-03. It shows
                // that text and queries that month.
                String yearMonth = year + "-" + String.format("%02d", month);
                tvDatepiker.setText(yearMonth);
                queryCharges(yearMonth);
                datePickerDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.dismiss();
            }
        });

        datePickerDialog.show();
    }

    public void showProgressDialog() {
        // Each call creates a new dialog and stores it in progressDialog; touches outside the
        // dialog do not cancel it.
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable d = new ColorDrawable(ContextCompat.getColor(this, R.color.colorE));
        d.setAlpha(200);
        progressDialog.getWindow().setBackgroundDrawable(d);
        progressDialog.setContentView(R.layout.progress_dialog);
        TextView tvProgress = (TextView) progressDialog.findViewById(R.id.progress_text);
        tvProgress.setText(getString(R.string.in_progress));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charges);

        Intent intent = getIntent();
        // A missing ID extra leaves userId null, which queryCharges treats as no user.
        this.userId = intent.getStringExtra("ID");

        btnBack = (ImageView) findViewById(R.id.back_arrow);
        rlDatepiker = (RelativeLayout) findViewById(R.id.rv_datepiker);
        tvDatepiker = (TextView) findViewById(R.id.tv_datepiker);
        tvNoResult = (TextView) findViewById(R.id.no_result);
        lvRecords = (ListView) findViewById(R.id.charge_list);
        tvTotalRecords = (TextView) findViewById(R.id.total_records);
        tvTotalCharges = (TextView) findViewById(R.id.total_charges);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChargesActivity.this.finish();
            }
        });

        rlDatepiker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        dataAdapter = new ChargeAdapter(this);
        lvRecords.setAdapter(dataAdapter);

        // Starts on the current month with zeroed totals and the no-result text visible, then
        // issues the first query.
        final Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        int currentMonth = c.get(Calendar.MONTH) + 1;
        String yearMonth = currentYear + "-" + String.format("%02d", currentMonth);
        tvTotalRecords.setText("0");
        tvTotalCharges.setText("0.0000");
        tvDatepiker.setText(yearMonth);
        tvNoResult.setVisibility(RelativeLayout.VISIBLE);
        lvRecords.setVisibility(RelativeLayout.GONE);

        queryCharges(yearMonth);
    }
}
