/*
 * Activity form that creates a sub-organization under the parent whose id arrives as intent extra
 * "id", or edits an existing one when update is set and info supplies the current values.
 * initBarTint reads the id and calls initView, which calls initSpinner to wire three cascading
 * spinners (province, then city, then district) and, in edit mode, prefills the form. The spinner
 * listeners, the prefill and createOrg all share provinceIndex, cityIndex and townIndex. On
 * confirm, createOrg checks the name, builds RequestParams and posts to updateOrgInfo.html or
 * createSubOrg.html through SokeApi. On success it sets result 2 (with the edited info) or 1 and
 * finishes.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.ProvinceUtil;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateChildOrgUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout titlebar;
	private Button sure; // 确定
	private Spinner province; // 省级列表
	private Spinner child_org_type; // 机构类型
	/**
	 * provinces, cities and districts are parallel tables: cities[p] lists the cities of
	 * provinces[p], and districts[p][c] lists the districts of cities[p][c].
	 */
	private String provinces[] = ProvinceUtil.getInstance().provinces;
	/**
	 * createOrg sends the selected position plus one as org_type, so 内设部门 is sent as 1, 直属单位 as 2
	 * and 普通机构 as 3.
	 */
	private String child_type[] = { "内设部门", "直属单位", "普通机构" };
	private String[][] cities = ProvinceUtil.getInstance().cities; // 城市名
	private String[][][] districts = ProvinceUtil.getInstance().districts; // 区名
	private ArrayAdapter<String> pAdapter, cAdapter, tAdapter, childtpAdapter;
	private EditText orgName; // 机构名称
	private EditText contact; // 联系电话
	private EditText orgDes; // 机构描述
	private Spinner city;
	private Spinner town;
	private RadioGroup type; // 机构属性
	private Button cancel; // 取消
	/**
	 * These are the current cascade positions, read and written by the spinner listeners, the edit
	 * prefill and createOrg. They start at 0, so the first adapters show the first province's
	 * cities and that city's districts.
	 */
	int provinceIndex, cityIndex, townIndex;
	/**
	 * Parent organization id, or -1 when the intent has no "id" extra; createOrg sends it
	 * unchanged as the "id" parameter.
	 */
	private int id;

	@Override
	public int getLayoutId() {
		return R.layout.create_child_org;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		id = getIntent().getIntExtra("id", -1);

		// All view lookup and listener wiring starts here.
		initView();
	}

	private boolean update = false;
	/**
	 * In edit mode, info supplies the prefill values. createOrg then overwrites its fields and
	 * returns it to the caller as the "info" extra.
	 */
	private OrgnazitionInfo.OrgInfoToList info;

	private void initView() {
		titlebar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) titlebar.getChildAt(0)).setText("创建子机构");
		titlebar.getChildAt(2).setVisibility(View.VISIBLE);
		titlebar.getChildAt(2).setOnClickListener(this);
		// This must run before the update block below, because that block sets adapters on the
		// province, city and town spinners that initSpinner binds.
		initSpinner();
		// The child at index 1 is checked by default.
		type = (RadioGroup) findViewById(R.id.type);
		((RadioButton) type.getChildAt(1)).setChecked(true);
		orgName = (EditText) findViewById(R.id.org_name);
		contact = (EditText) findViewById(R.id.contact);
		orgDes = (EditText) findViewById(R.id.org_des);
		sure = (Button) findViewById(R.id.sure);
		sure.setOnClickListener(this);
		cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(this);

		if (update) {
			((TextView) titlebar.getChildAt(0)).setText("机构修改");
			orgName.setText(info.org_comments);
			// join_type is parsed as an integer and used directly as the radio child index, so "2"
			// checks the third child. A non-numeric value throws NumberFormatException, and an
			// out-of-range one makes getChildAt return null.
			TLog.log("info.join_type=" + Integer.valueOf(info.join_type));
			((RadioButton) type.getChildAt(Integer.valueOf(info.join_type)))
					.setChecked(true);
			orgName.setText(info.org_name);
			// This is a linear search by name. If no entry matches, the index keeps its earlier
			// value (0 at first), so the form falls back to that entry.
			for (int i = 0; i < provinces.length; i++) {
				if (provinces[i].equals(info.org_province)) {
					provinceIndex = i;
					break;
				}
			}
			// The city search depends on the provinceIndex found above, and the district search
			// depends on both, so the order of these loops matters.
			for (int i = 0; i < cities[provinceIndex].length; i++) {
				if (cities[provinceIndex][i].equals(info.org_city)) {
					cityIndex = i;
					break;
				}
			}
			for (int i = 0; i < districts[provinceIndex][cityIndex].length; i++) {
				if (districts[provinceIndex][cityIndex][i]
						.equals(info.org_town)) {
					townIndex = i;
					break;
				}
			}
			// Selecting a province later fires its listener, which rebuilds the city list and
			// reselects cityIndex. cityIndex already holds the matched value, so the listener
			// keeps it unless it is out of range.
			pAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
					provinces);
			province.setAdapter(pAdapter);
			province.setSelection(provinceIndex);
			cAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
					cities[provinceIndex]);
			city.setAdapter(cAdapter);
			city.setSelection(cityIndex);
			tAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
					districts[provinceIndex][cityIndex]);
			town.setAdapter(tAdapter);
			town.setSelection(townIndex);
		}

	}

	// 初始化联动spinner
	private void initSpinner() {
		province = (Spinner) findViewById(R.id.province);
		child_org_type = (Spinner) findViewById(R.id.child_org_type);
		city = (Spinner) findViewById(R.id.city);
		town = (Spinner) findViewById(R.id.town);

		pAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
				provinces);
		province.setAdapter(pAdapter);
		childtpAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
				child_type);
		child_org_type.setAdapter(childtpAdapter);

		// This first city list uses provinceIndex 0, the default before any selection.
		cAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
				cities[provinceIndex]);
		city.setAdapter(cAdapter);

		tAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
				districts[provinceIndex][cityIndex]);
		town.setAdapter(tAdapter);

		province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing a province replaces the city list. The old cityIndex is kept if it
				// still fits and is reset to 0 otherwise; for example, index 5 in a province with
				// 3 cities becomes 0.
				provinceIndex = position;
				cAdapter = new ArrayAdapter<String>(
						CreateChildOrgUI.this,
						R.layout.spinner_item,
						cities[provinceIndex]);
				city.setAdapter(cAdapter);
				if (cityIndex >= cities[provinceIndex].length) {
					cityIndex = 0;
				}
				city.setSelection(cityIndex);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Same rule one level down: the district list is rebuilt for the current province
				// and city, and townIndex is kept only if it still fits.
				cityIndex = position;
				tAdapter = new ArrayAdapter<String>(
						CreateChildOrgUI.this,
						R.layout.spinner_item,
						districts[provinceIndex][cityIndex]);
				town.setAdapter(tAdapter);
				if (townIndex >= districts[provinceIndex][cityIndex].length) {
					townIndex = 0;
				}
				town.setSelection(townIndex);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;
		case R.id.sure:

			createOrg();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	// 创建子机构
	private void createOrg() {
		// An empty name shows a toast and sends nothing.
		String org_name = orgName.getText().toString(); // 机构名称
		if (TextUtils.isEmpty(org_name)) {
			ToastUtils.show("请输入机构名称！");
		} else {
			String des = orgDes.getText().toString(); // 机构描述
			String tel = contact.getText().toString(); // 联系电话
			int joinType = 0; // 机构属性
			// The checked radio id maps to joinType 0, 1 or 2; if none of rb1 to rb3 is checked,
			// joinType stays 0.
			switch (type.getCheckedRadioButtonId()) {
			case R.id.rb1:
				joinType = 0;
				break;
			case R.id.rb2:
				joinType = 1;
				break;
			case R.id.rb3:
				joinType = 2;
				break;
			}
			String provinceName = province.getSelectedItem().toString(); // 省级名
			int child_tp = child_org_type.getSelectedItemPosition() + 1; // 机构类型
			String cityName = city.getSelectedItem().toString(); // 城市名
			String tn = town.getSelectedItem().toString(); // 地区名
			// info is updated before the request so that the extra returned on success carries the
			// edited values. The phone number is not copied into it.
			if(update){	
				info.org_name=org_name;
				info.join_type=""+joinType;
				info.org_province=provinceName;
				info.org_city=cityName;
				info.org_town=tn;
				info.org_comments=des;
			}
			
			RequestParams params = new RequestParams();
			params.put("orgInfo.org_name", org_name);
			// The location names are trimmed before sending; the name and description are sent as
			// typed.
			params.put("orgInfo.org_province", provinceName.trim());
			params.put("orgInfo.org_type", child_tp);
			params.put("orgInfo.org_city", cityName.trim());
			params.put("orgInfo.tel_no", tel);
			params.put("orgInfo.org_town", tn.trim());
			params.put("orgInfo.join_type", joinType);
			params.put("orgInfo.org_comments", des);
			params.put("id", id); // 父机构id
			TLog.log(params.toString());
			if (update) {
				SokeApi.loadData("updateOrgInfo.html", params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int arg0, Header[] arg1,
									byte[] arg2) {
								// Only status 200 counts as success here, and the response body is
								// not read.
								if (arg0 == 200) {
									ToastUtils.show("修改成功");
									Intent i = new Intent();
									i.putExtra("info", info);
									i.putExtra("change", true);
									// Edit returns result code 2 with "info" and "change" extras,
									// while create returns code 1 with no data.
									setResult(2, i);
									finish();
								} else {
									ToastUtils.show("创建机构失败");
								}
							}

							@Override
							public void onFailure(int arg0, Header[] arg1,
									byte[] arg2, Throwable arg3) {
								ToastUtils.show("网络异常");
							}
						});
			} else {
				// Only create sends province_no, which is the province's position in provinces.
				params.put("orgInfo.province_no", provinceIndex); // 省级序号
				SokeApi.loadData("createSubOrg.html", params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int arg0, Header[] arg1,
									byte[] arg2) {
								if (arg0 == 200) {
									String result = new String(arg2);
									try {
										JSONObject ob = new JSONObject(result);
										// If state is missing or not an integer, getInt throws.
										// The catch below only prints the stack trace, so the form
										// stays open without a toast.
										int state = ob.getInt("state");
										TLog.log("result" + result);
										if (state == 1) {

											ToastUtils.show("创建机构成功");
											setResult(1);
											finish();
										} else {
											// Any state other than 1 shows this toast and keeps
											// the form open for another try.
											ToastUtils.show("其他情况");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									ToastUtils.show("创建机构失败");
								}
							}

							@Override
							public void onFailure(int arg0, Header[] arg1,
									byte[] arg2, Throwable arg3) {
								ToastUtils.show("网络异常");
							}
						});
			}
		}

	}
}
