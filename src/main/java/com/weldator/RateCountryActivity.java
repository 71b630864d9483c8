/*
 * Lists every row of CountryCodeAdapter.countries with its flag and hands the tapped row back to
 * the caller. CountryAdapter copies each row into an AccountInfo and reuses its fields as slots:
 * uname holds column 0, mobile column 1, uid column 2, pswd column 3 and status the flag resource
 * id. A tap packs those slots into the "areaname", "areacode", "areaabbr" and "areaimage" extras,
 * sets RESULT_OK and finishes. The back arrow finishes without setting a result, so the caller
 * sees a cancel.
 */
package com.weldator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RateCountryActivity extends Activity {
    private ImageView backArrow;
    private ListView countryList;
    private CountryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_code);

        countryList = findViewById(R.id.country_list);
        backArrow = findViewById(R.id.back_arrow);

        adapter = new CountryAdapter(this);
        countryList.setAdapter(adapter);

        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {

                // A row whose column 1 is empty does nothing when tapped, and the screen stays
                // open.
                AccountInfo item = (AccountInfo) adapter.getItem(position);
                if (!item.getMobile().isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra("areaname", item.getUid());
                    intent.putExtra("areacode", item.getMobile());
                    intent.putExtra("areaabbr", item.getPswd());
                    // The flag drawable id from flagResIds at the same index travels as
                    // "areaimage", so the caller can show the flag without looking it up.
                    intent.putExtra("areaimage", item.getStatus());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The list is built once in the constructor. countries and flagResIds are read with the same
     * index, so flagResIds must be at least as long as countries or construction throws.
     */
    public class CountryAdapter extends BaseAdapter {
        private Context context;
        private List<AccountInfo> items = new ArrayList<AccountInfo>();

        public CountryAdapter(Context context) {
            this.context = context;

            // Build country items
            for (int i=0; i<CountryCodeAdapter.countries.length; i++) {
                AccountInfo item = new AccountInfo();
                item.setUname(CountryCodeAdapter.countries[i][0]);
                item.setMobile(CountryCodeAdapter.countries[i][1]);
                item.setUid(CountryCodeAdapter.countries[i][2]);
                item.setPswd(CountryCodeAdapter.countries[i][3]);
                item.setStatus(CountryCodeAdapter.flagResIds[i]);
                items.add(item);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id because the list never changes after construction.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View-holder pattern: a newly inflated row stores its looked-up children in its tag,
            // so a recycled row skips findViewById entirely.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_country_rate, null);
                holder.letterLayout = convertView.findViewById(R.id.rl_letter);
                holder.firstLetter = convertView.findViewById(R.id.tv_first_letter);
                holder.flagImage = convertView.findViewById(R.id.iv_country_flag);
                holder.countryNameText = convertView.findViewById(R.id.tv_country_name);
                holder.codeText = convertView.findViewById(R.id.tv_country_code);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // An empty column 0 hides the letter band for the row. A non-empty value is shown in
            // that band. Both branches must set the visibility, because recycled rows keep
            // whatever state their previous use left.
            if(items.get(position).getUname().isEmpty()) {
                holder.letterLayout.setVisibility(View.GONE);
            } else {
                holder.letterLayout.setVisibility(View.VISIBLE);
                holder.firstLetter.setText(items.get(position).getUname());
            }

            holder.flagImage.setImageResource(items.get(position).getStatus());
            holder.countryNameText.setText(items.get(position).getUid());
            // Column 1 is shown with a leading plus, so "44" appears as "+44".
            holder.codeText.setText("+" +items.get(position).getMobile());

            return convertView;
        }

        /**
         * Caches one row's child views between recycles.
         */
        final class ViewHolder {
            RelativeLayout letterLayout;
            TextView firstLetter;
            ImageView flagImage;
            TextView countryNameText;
            TextView codeText;
        }
    }
}
