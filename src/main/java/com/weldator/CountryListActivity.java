/*
 * Lets the user pick a dialing entry from a list and returns it to the calling screen as an
 * activity result. It also remembers recent picks in the private "country" preferences under
 * "history", as a comma-separated string. onCreate hands that string to the adapter, and
 * saveHistory rewrites it on each pick.
 */
package com.weldator;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

public class CountryListActivity extends WeldatorBaseActivity {
	private ListView listView;
	private CountryCodeAdapter adapter;
	private ImageView backArrow;
	private SharedPreferences prefs;

	// Puts the chosen entry first and keeps up to four earlier ones
	private void saveHistory(String code) {
		// Example: with history "a,b,c,d,e" and code "c", the loop keeps a, b, d and e, then
		// writes "c,a,b,d,e". A repeated code moves to the front rather than being stored twice.
		String his = prefs.getString("history", "");
		String newHis = "";
		String[] items = his.split(",");
		int count = 0;
		for (int i = 0; i < items.length; i++) {
			if (count >= 4)
				break;
			if (items[i].equals(code))
				continue;
			newHis += "," + items[i];
			count++;
		}
		newHis = code + newHis;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("history", newHis);
		editor.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_code);
		listView = (ListView) findViewById(R.id.country_list);
		backArrow = (ImageView) findViewById(R.id.back_arrow);
		prefs = getSharedPreferences("country", MODE_PRIVATE);
		String his = prefs.getString("history", "");
		String[] items = new String[0];
		// Skipping the split on an empty string keeps the adapter from getting one empty entry.
		if (!his.isEmpty()) {
			items = his.split(",");
		}
		adapter = new CountryCodeAdapter(this, items);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AccountInfo info = (AccountInfo) adapter.getItem(position);
				// Entries with an empty mobile value do nothing. A real pick is stored as
				// mobile:uid and returned with a leading plus.
				if (info.getMobile().isEmpty())
					return;
				saveHistory(info.getMobile() + ":" + info.getUid());
				Intent intent = new Intent();
				intent.putExtra("areacode", "+" + info.getMobile());
				intent.putExtra("areaimage", info.getStatus());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		backArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
