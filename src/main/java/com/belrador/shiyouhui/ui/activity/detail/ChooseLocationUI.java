/*
 * Lets the user choose a province, a city and a district through three linked spinners, and type a
 * street, then hands the choice back to the caller. initBarTint wires the title bar and calls
 * initSpinner, which fills each spinner from the current indices. The province and city listeners
 * keep provinceIndex, cityIndex and townIndex valid for the ProvinceUtil tables: they reset the
 * lower indices and rebuild the lower adapters. onClick reads those three indices to build the
 * result, so they must always point at an existing entry.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.ProvinceUtil;
import com.belrador.shiyouhui.utils.ToastUtils;

/**
 * Picks where a public activity takes place: province, city and district from the region tables
 * plus a street address. "确定" returns result code 1 with the extras "province", "city", "town"
 * and "address"; "address" is the full text shown by the caller.
 */
public class ChooseLocationUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private Spinner province, city, town;
	private EditText detail;
	private ArrayAdapter<String> pAdapter, cAdapter, tAdapter;
	/**
	 * Parallel tables: cities[p] belongs to provinces[p] and districts[p][c] to cities[p][c].
	 */
	private String[] provinces = ProvinceUtil.getInstance().provinces;
	private String[][] cities = ProvinceUtil.getInstance().cities;
	private String[][][] districts = ProvinceUtil.getInstance().districts;
	/**
	 * All three start at 0, so the spinners first show the first province, its first city and that
	 * city's first district; these indices, not the spinners, are what onClick reads.
	 */
	private int provinceIndex, cityIndex, townIndex;

	@Override
	public int getLayoutId() {
		return R.layout.choose_location_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("活动地点");
		// Child 2 is the back view and child 1 the right button, told apart in onClick by
		// R.id.back and R.id.bar_right_button.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("确定");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);

		detail = (EditText) findViewById(R.id.detail);
		initSpinner();
	}

	private void initSpinner() {
		province = (Spinner) findViewById(R.id.province);
		city = (Spinner) findViewById(R.id.city);
		town = (Spinner) findViewById(R.id.town);
		pAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, provinces);
		province.setAdapter(pAdapter);
		cAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, cities[provinceIndex]);
		city.setAdapter(cAdapter);
		tAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
				districts[provinceIndex][cityIndex]);
		town.setAdapter(tAdapter);
		// A new province reloads the cities from the first one, and a new city the districts.
		province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner also reports its first selection, position 0; since provinceIndex is
				// already 0 then, nothing is rebuilt and the initial adapters stay.
				if (provinceIndex != position) {
					provinceIndex = position;
					// The lower indices are reset before the adapters are rebuilt because the new
					// province may have fewer cities: with cityIndex 5 and a province of 3 cities,
					// districts[provinceIndex][5] would throw.
					cityIndex = 0;
					townIndex = 0;
					cAdapter = new ArrayAdapter<String>(ChooseLocationUI.this,
							R.layout.spinner_item, cities[provinceIndex]);
					city.setAdapter(cAdapter);
					tAdapter = new ArrayAdapter<String>(ChooseLocationUI.this,
							R.layout.spinner_item, districts[provinceIndex][cityIndex]);
					town.setAdapter(tAdapter);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (cityIndex != position) {
					cityIndex = position;
					// Reset for the same reason: the new city's district list may be shorter than
					// the old townIndex.
					townIndex = 0;
					tAdapter = new ArrayAdapter<String>(ChooseLocationUI.this,
							R.layout.spinner_item, districts[provinceIndex][cityIndex]);
					town.setAdapter(tAdapter);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		town.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only recorded; the district is the last level, so nothing below it needs
				// rebuilding.
				townIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			// Trimmed first, so a street of only spaces counts as empty and is refused.
			String street = detail.getText().toString().trim();
			if (TextUtils.isEmpty(street)) {
				ToastUtils.show("请填写详细地址");
				return;
			}
			// The region table entries carry padding, so they are trimmed as CreateOrgUI does.
			String provinceS = provinces[provinceIndex].trim();
			String cityS = cities[provinceIndex][cityIndex].trim();
			String townS = districts[provinceIndex][cityIndex][townIndex].trim();
			Intent data = new Intent();
			data.putExtra("province", provinceS);
			data.putExtra("city", cityS);
			data.putExtra("town", townS);
			// The parts are joined with no separator: province "P", city "C", district "T" and
			// street "S" give "PCTS".
			data.putExtra("address", provinceS + cityS + townS + street);
			setResult(1, data);
			finish();
			break;
		}
	}
}
