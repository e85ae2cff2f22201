/*
 * Lets the user narrow an area with three chained spinners (province, city, town) and fetch the
 * number of registered users there, showing the total and a list of rows. initData builds the area
 * bar and the column header, fills the province spinner from ProvinceUtil with a leading "不限"
 * entry, and wires each spinner so that its selection rebuilds the adapter of the one below it.
 * The chosen names are kept in provinceS, cityS and townS. search sends them when the search view
 * is clicked and puts the response into list and the adapter.
 */
package com.belrador.shiyouhui.ui.fragment.detail.report;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.RegistCountInfo;
import com.belrador.shiyouhui.ui.adapter.RegistCountAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ProvinceUtil;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class RegistCounts extends BasePagerFragment implements View.OnClickListener {
	private Spinner province;
	private Spinner city;
	private Spinner town;
	private TextView local, count, allCounts;
	private ArrayAdapter<String> cAdapter;
	private ArrayAdapter<String> tAdapter;
	private ArrayAdapter<String> pAdapter;
	/**
	 * These indices are spinner positions, where 0 is always the "不限" entry that getNewArray adds.
	 */
	int provinceIndex;
	int cityIndex;
	int townIndex;
	private String provinceS;
	private String cityS;
	private String townS;
	private RegistCountAdapter adapter;
	private String[] provinceNames;
	private String[] cityNames;
	private String[] townNames;
	/**
	 * Because of that leading entry, spinner position p maps to provinceCities[p - 1], and city
	 * position c maps to cityTowns[p - 1][c - 1].
	 */
	private String[][] provinceCities = ProvinceUtil.getInstance().cities;
	private String[][][] cityTowns = ProvinceUtil.getInstance().districts;
	private List<RegistCountInfo.DetailUserList> list = new ArrayList<RegistCountInfo.DetailUserList>();

	// 初始化县市地区信息
	@Override
	public void initData() {
		// 设置及获取PullToRefreshListView
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		// The state is set to success directly, so switchView shows the content without an initial
		// load; data only arrives through search.
		currentState = BasePagerFragment.NetState.STATE_SUCCESS;
		// 排序不可用
		sort.setVisibility(View.GONE);
		// 添加地区选择条
		LinearLayout chooseArea = (LinearLayout) View.inflate(getActivity(),
				R.layout.choose_city, null);
		province = (Spinner) chooseArea.findViewById(R.id.province);
		city = (Spinner) chooseArea.findViewById(R.id.city);
		town = (Spinner) chooseArea.findViewById(R.id.town);
		provinceNames = getNewArray(ProvinceUtil.getInstance().provinces);
		chooseArea.findViewById(R.id.search).setOnClickListener(this);
		// 设置列头名称
		LinearLayout tab = (LinearLayout) rootView.findViewById(R.id._tabs);
		tab.setVisibility(View.VISIBLE);
		// Header children 0 and 1 become the area and count columns; children 2 and 3 are hidden.
		local = (TextView) tab.getChildAt(0);
		count = (TextView) tab.getChildAt(1);
		tab.getChildAt(2).setVisibility(View.GONE);
		tab.getChildAt(3).setVisibility(View.GONE);
		LinearLayout regist = (LinearLayout) View.inflate(getActivity(),
				R.layout.regist_count_item, null);
		((TextView) regist.getChildAt(0)).setText("注册人数：");
		allCounts = (TextView) regist.getChildAt(1);
		allCounts.setTextColor(Color.RED);
		local.setText("地区");
		count.setText("人数");
		// 绑定数据（省级选择条）
		pAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, provinceNames);
		pAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		province.setAdapter(pAdapter);
		province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Position 0 means no province filter, so the city and town spinners are reduced
				// to a single "不限" entry each.
				provinceIndex = arg2;
				if (arg2 == 0) {
					cAdapter = new ArrayAdapter<String>(getActivity(),
							R.layout.spinner_item, new String[] { "不限" });
					cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					city.setAdapter(cAdapter);
					city.setSelection(0, true);
					tAdapter = new ArrayAdapter<String>(getActivity(),
							R.layout.spinner_item, new String[] { "不限" });
					tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					town.setAdapter(tAdapter);
					town.setSelection(0, true);
				} else {
					// Example: province position 3 loads provinceCities[2], shown at city
					// positions 1 to n behind "不限".
					cityNames = getNewArray(provinceCities[provinceIndex - 1]);
					cAdapter = new ArrayAdapter<String>(getActivity(),
							R.layout.spinner_item, cityNames);
					cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					city.setAdapter(cAdapter);
					city.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		// 绑定数据（市级选择框）
		city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				cityIndex = arg2;
				if (arg2 == 0) {
					tAdapter = new ArrayAdapter<String>(getActivity(),
							R.layout.spinner_item, new String[] { "不限" });
					tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					town.setAdapter(tAdapter);
					town.setSelection(0, true);
				} else {
					// Example: province position 2 and city position 4 load cityTowns[1][3].
					townNames = getNewArray(cityTowns[provinceIndex - 1][cityIndex - 1]);
					tAdapter = new ArrayAdapter<String>(getActivity(),
							R.layout.spinner_item, townNames);
					tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					town.setAdapter(tAdapter);
					town.setSelection(0);
					// The names are also set here; townNames[0] is "不限", which matches the town
					// selection reset just above.
					provinceS = provinceNames[provinceIndex].trim();
					cityS = cityNames[cityIndex].trim();
					townS = townNames[0].trim();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		// 绑定数据（县级选择框）
		town.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The town listener rebuilds all three names from the stored indices. Province 0
				// forces city and town to "不限", and city 0 forces town to "不限".
				townIndex = arg2;
				provinceS = provinceNames[provinceIndex].trim();
				if (provinceIndex == 0) {
					cityS = "不限";
					townS = "不限";
				} else {
					cityS = cityNames[cityIndex].trim();
					if (cityIndex == 0) {
						townS = "不限";
					} else {
						townS = townNames[townIndex].trim();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		((LinearLayout) rootView).addView(chooseArea, 0);
		((LinearLayout) rootView).addView(regist, 1);
		switchView(currentState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			search();
			break;

		default:
			break;
		}
	}

	// 按地区搜索注册人数
	private void search() {
		// The first column reads "机构" once a specific town is chosen, and "地区" otherwise.
		if (townIndex == 0) {
			local.setText("地区");
		} else {
			local.setText("机构");
		}
		RequestParams params = new RequestParams();
		params.put("page.location_province", provinceS);
		params.put("page.location_city", cityS);
		params.put("page.location_town", townS);
		SokeApi.loadData("selectCountForArea.html", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							if (Utils.isOK(arg2)) {
								RegistCountInfo info = GsonUtils
										.fromJson(arg2, RegistCountInfo.class);
								allCounts.setText(info.nums + "");
								// The same list instance is cleared and refilled, so the adapter
								// created on the first response keeps showing current data after a
								// notify call.
								list.clear();
								list.addAll(info.detailUserList);
								if (adapter == null) {
									adapter = new RegistCountAdapter(list,
											getActivity());
									listView.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
								}
							} else {
								ToastUtils.show("获取数据失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("获取数据失败");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						ToastUtils.show("网络异常");
					}
				});
	}

	// 加上“不限”
	private String[] getNewArray(String[] oldArr) {
		// The copy is shifted by one behind "不限". For example, {"A","B"} becomes {"不限","A","B"},
		// and an empty input gives {"不限"}.
		String[] newArr = new String[oldArr.length + 1];
		newArr[0] = "不限";
		for (int i = 0; i < newArr.length - 1; i++) {
			newArr[i + 1] = oldArr[i];
		}
		return newArr;
	}
}
