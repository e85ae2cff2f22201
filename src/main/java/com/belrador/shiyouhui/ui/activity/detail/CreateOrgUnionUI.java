/*
 * Builds a screen for creating an alliance on behalf of one of the user's organizations, from an
 * OrgList4Union passed in the intent under "info". initBarTint loads the province list and the
 * organization names, then initView wires the title bar, buttons and spinners. Three cascading
 * province, city and town spinners each start with a "no limit" entry at position 0. Each
 * selection rebuilds the spinner below it from ProvinceUtil's tables. On confirm, createOrg
 * validates the name and posts the form to createOrgUnion.html; on success it sets result 1 and
 * closes.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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
import com.belrador.shiyouhui.bean.OrgList4Union;
import com.belrador.shiyouhui.bean.OrgListInfo.OrgInfoList;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.ProvinceUtil;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class CreateOrgUnionUI extends BaseActivity implements OnClickListener {
	private RelativeLayout titlebar;
	private Spinner province, city, town, create_org;
	private RadioGroup type;
	private EditText orgName, orgDes;
	private Button sure, cancel;
	private String[] provinces, cityNames, townNames, orgs;
	private String provinceS, cityS, townS;
	private OrgList4Union list4Union;
	private List<OrgInfoList> infoLists;
	private int create_org_id;
	private ArrayAdapter<String> pAdapter, cAdapter, tAdapter;
	/**
	 * Region tables indexed by real province (and city) order, without the "no limit" entries the
	 * spinners add, so spinner position p maps to row p - 1.
	 */
	private String[][] cities = ProvinceUtil.getInstance().cities;
	private String[][][] districts = ProvinceUtil.getInstance().districts;
	/**
	 * Current spinner positions, where 0 is the prepended "no limit" entry.
	 */
	int provinceIndex, cityIndex, townIndex;// 默认选择不限

	@Override
	public int getLayoutId() {
		return R.layout.create_org_union;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		// Prepends "不限省", so spinner position 0 means any province and position p is
		// ProvinceUtil's province p - 1.
		provinces = getNewArray(ProvinceUtil.getInstance().provinces, "不限省");
		list4Union = (OrgList4Union) getIntent().getSerializableExtra("info");
		// Only the first list in data is used, and orgs keeps its order, so a spinner position is
		// also an index into infoLists.
		infoLists = list4Union.data.get(0);
		orgs = new String[infoLists.size()];
		for (int i = 0; i < infoLists.size(); i++) {
			orgs[i] = infoLists.get(i).org_name;
		}

		initView();
	}

	private void initView() {
		titlebar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) titlebar.getChildAt(0)).setText("创建联盟");
		titlebar.getChildAt(2).setVisibility(View.VISIBLE);
		titlebar.getChildAt(2).setOnClickListener(this);
		initSpinner();

		type = (RadioGroup) findViewById(R.id.type);
		((RadioButton) type.getChildAt(1)).setChecked(true);

		orgName = (EditText) findViewById(R.id.org_name);
		orgDes = (EditText) findViewById(R.id.org_des);

		sure = (Button) findViewById(R.id.sure);
		sure.setOnClickListener(this);
		cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
	}

	private void initSpinner() {
		province = (Spinner) findViewById(R.id.province);
		city = (Spinner) findViewById(R.id.city);
		town = (Spinner) findViewById(R.id.town);
		create_org = (Spinner) findViewById(R.id.create_org);

		create_org.setAdapter(new ArrayAdapter<String>(CreateOrgUnionUI.this, R.layout.spinner_item, orgs));
		// Default id when no selection event has arrived yet; an empty infoLists makes get(0)
		// throw here.
		create_org_id = infoLists.get(0).id;
		create_org.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				create_org_id = infoLists.get(position).id;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		pAdapter = new ArrayAdapter<String>(CreateOrgUnionUI.this, R.layout.spinner_item, provinces);
		province.setAdapter(pAdapter);
		cAdapter = new ArrayAdapter<String>(CreateOrgUnionUI.this, R.layout.spinner_item, cities[provinceIndex]);
		city.setAdapter(cAdapter);
		tAdapter = new ArrayAdapter<String>(CreateOrgUnionUI.this, R.layout.spinner_item,
				districts[provinceIndex][cityIndex]);
		town.setAdapter(tAdapter);

		province.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				provinceIndex = position;
				// With no province chosen, city and town shrink to single "no limit" entries and
				// no table lookup happens.
				if (position == 0) {
					cAdapter = new ArrayAdapter<String>(CreateOrgUnionUI.this, R.layout.spinner_item,
							new String[] { "不限市" });
					city.setAdapter(cAdapter);
					city.setSelection(0, true);
					tAdapter = new ArrayAdapter<String>(CreateOrgUnionUI.this, R.layout.spinner_item,
							new String[] { "不限县区" });
					town.setAdapter(tAdapter);
					town.setSelection(0, true);
				} else {
					// For example, position 3 takes cities[2] and prepends "不限市", so city position
					// 1 is cities[2][0].
					cityNames = getNewArray(cities[provinceIndex - 1], "不限市");
					cAdapter = new ArrayAdapter<String>(CreateOrgUnionUI.this, R.layout.spinner_item, cityNames);
					city.setAdapter(cAdapter);
					// Resets to the city "no limit" entry whenever the province changes, so a
					// stale cityIndex is not reused against the new list.
					city.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		city.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				cityIndex = position;
				if (position == 0) {
					tAdapter = new ArrayAdapter<String>(CreateOrgUnionUI.this, R.layout.spinner_item,
							new String[] { "不限县区" });
					town.setAdapter(tAdapter);
					town.setSelection(0, true);
				} else {
					// Both indexes drop by one to skip the prepended entries, for example province
					// 3 and city 2 read districts[2][1]; cityIndex 0 never reaches here.
					townNames = getNewArray(districts[provinceIndex - 1][cityIndex - 1], "不限县区");
					tAdapter = new ArrayAdapter<String>(CreateOrgUnionUI.this, R.layout.spinner_item, townNames);
					town.setAdapter(tAdapter);
					town.setSelection(0);
					provinceS = provinces[provinceIndex].trim();
					cityS = cityNames[cityIndex].trim();
					// The town list was just reset to position 0, so the town is recorded as its
					// "no limit" entry.
					townS = townNames[0].trim();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		town.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				townIndex = position;
				provinceS = provinces[provinceIndex].trim();
				// cityNames and townNames are built only in the non-zero branches above, so the
				// zero indexes are checked before they are read.
				if (provinceIndex == 0) {
					cityS = "不限市";
					townS = "不限县区";
				} else {
					cityS = cityNames[cityIndex].trim();
					if (cityIndex == 0) {
						townS = "不限县区";
					} else {
						townS = townNames[townIndex].trim();
					}
				}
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

		default:
			break;
		}
	}

	/**
	 * Sends the displayed spinner texts, so "no limit" choices reach the server as those literal
	 * strings.
	 */
	private void createOrg() {
		String org_name = orgName.getText().toString();
		if (TextUtils.isEmpty(org_name)) {
			ToastUtils.show("请输入联盟名称！");
			return;
		}
		String des = orgDes.getText().toString();
		// Stays 0 if the checked button matches none of the three ids.
		int joinType = 0;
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
		default:
			break;
		}
		String provinceName = province.getSelectedItem().toString().trim();
		String cityName = city.getSelectedItem().toString().trim();
		String townName = town.getSelectedItem().toString().trim();

		RequestParams params = new RequestParams();
		params.put("allianceDetails.alliance_name", org_name);
		params.put("allianceDetails.alliance_province", provinceName);
		params.put("allianceDetails.alliance_city", cityName);
		params.put("allianceDetails.alliance_town", townName);
		params.put("allianceDetails.join_type", joinType);
		params.put("allianceDetails.alliance_desc", des);
		params.put("allianceDetails.alliance_org_id", create_org_id);

		SokeApi.loadData("createOrgUnion.html", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					// Utils.isOK decides success from the response body; setResult(1) tells the
					// calling screen an alliance was created.
					if (Utils.isOK(arg2)) {
						setResult(1);
						finish();
						JSONObject object = new JSONObject(new String(arg2));
					} else {
						ToastUtils.show("发起联盟失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("发起联盟失败");
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				// Covers transport and HTTP failures; server-side rejection is handled in
				// onSuccess.
				ToastUtils.show("网络异常");
			}
		});

	}

	/**
	 * Returns a copy one element longer with zero first, for example ["A","B"] and "X" give
	 * ["X","A","B"]; an empty oldArr gives just [zero].
	 */
	private String[] getNewArray(String[] oldArr, String zero) {
		String[] newArr = new String[oldArr.length + 1];
		newArr[0] = zero;
		for (int i = 0; i < newArr.length - 1; i++) {
			newArr[i + 1] = oldArr[i];
		}
		return newArr;
	}
}
