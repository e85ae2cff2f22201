/*
 * Builds a form where the user picks which of nine pregroup statistics columns to show and which
 * filters to apply (time range, organization, pregroup, area, date span), then opens ShowReportUI
 * with those choices as intent extras. initBarTint sets up the title bar and then calls initView,
 * which binds the views and chains three spinners: a province choice refills the city list, and a
 * city choice refills the town list from the ProvinceUtil tables. A single onClick handles every
 * tap: column toggles, select all or none, date pickers, and two pick dialogs filled from server
 * lists. getReportInfo reads the checked states and the provinceS, cityS and townS strings that
 * the spinner listeners keep current.
 */
package com.belrador.shiyouhui.ui.activity.detail.orgreport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AcReportOrgsInfo;
import com.belrador.shiyouhui.bean.ReportPregroupInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.detail.ShowReportUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ProvinceUtil;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class PreGoupReportItemsUI extends BaseActivity implements View.OnClickListener{

	private String[] time_ranges;
	private Spinner time_range;
	private CheckedTextView pregroup_name, org_name, area, reviewer,
	member_count,pre_create_count,pre_finish_count,sec_pre_finish_count,talk_finish_count;
	/**
	 * Holds the nine column toggles in a fixed order; choices uses the same indices, so the
	 * boolean array sent to the report follows the order assigned in initView.
	 */
	private CheckedTextView[] txs;
	private TextView choose_org,choose_pregroup, pickstart,
	pickend,pickall,picknon,create_report;
	private boolean[] choices;
	
	private Spinner province, city, town;
	private ArrayAdapter<String> pAdapter, cAdapter,tAdapter;
	/**
	 * Current spinner positions; position 0 of the province or city spinner means no restriction.
	 */
	int provinceIndex, cityIndex, townIndex;
	/**
	 * Both tables are read once, when the activity is created; districtTable is indexed first by
	 * province and then by city, matching the shape of cityTable.
	 */
	private String[][] cityTable = ProvinceUtil.getInstance().cities;
	private String[][][] districtTable = ProvinceUtil.getInstance().districts;
	private String[] provinceNames,cityNames,townNames;
	/**
	 * Trimmed names sent as location filters when the area column is checked.
	 */
	private String provinceS,cityS,townS;

	private RelativeLayout title_bar;
	@Override
	public int getLayoutId() {
		return R.layout.org_report_pregroup_choices;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		// Children of the title bar are reached by position, so the layout must keep the title
		// text first and the extra button third.
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("备课组综合统计报表");
		((TextView) title_bar.getChildAt(0)).setTextSize(18);
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		
		// Views are bound only after this hook runs, so nothing may touch the fields before
		// initBarTint.
		initView();
	}
	
	private void initView() {
		time_ranges = getResources().getStringArray(R.array.time_range);
		// Each spinner is taken as the first child of its LinearLayout wrapper, so the wrapper
		// layouts must keep it first.
		time_range = (Spinner) ((LinearLayout) findViewById(R.id.time_range))
				.getChildAt(0);
		time_range.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, time_ranges));
		txs = new CheckedTextView[9];
		choices = new boolean[9];

		province = (Spinner) ((LinearLayout) findViewById(R.id.province))
		.getChildAt(0);
		city = (Spinner) ((LinearLayout) findViewById(R.id.city)).getChildAt(0);
		town = (Spinner) ((LinearLayout) findViewById(R.id.town)).getChildAt(0);

		pregroup_name =(CheckedTextView)findViewById(R.id.pregroup_name);
		org_name = (CheckedTextView) findViewById(R.id.org_name);
		area = (CheckedTextView) findViewById(R.id.area);
		reviewer = (CheckedTextView) findViewById(R.id.reviewer);
		member_count = (CheckedTextView) findViewById(R.id.member_count);
		pre_create_count = (CheckedTextView) findViewById(R.id.pre_create_count);
		pre_finish_count = (CheckedTextView) findViewById(R.id.pre_finish_count);
		sec_pre_finish_count = (CheckedTextView) findViewById(R.id.sec_pre_finish_count);
		talk_finish_count = (CheckedTextView) findViewById(R.id.talk_finish_count);
		
		txs[0] = pregroup_name;
		txs[1] = org_name;
		txs[2] = area;
		txs[3] = reviewer;
		txs[4] = member_count;
		txs[5] = pre_create_count;
		txs[6] = pre_finish_count;
		txs[7] = sec_pre_finish_count;
		txs[8] = talk_finish_count;
		
		// Every toggle is routed to onClick's default branch.
		for (int i = 0; i < txs.length; i++) {
			txs[i].setOnClickListener(this);
		}

		choose_org = (TextView) findViewById(R.id.choose_org);
		choose_pregroup = (TextView) findViewById(R.id.choose_pregroup);
		pickstart = (TextView) findViewById(R.id.pickstart);
		pickend = (TextView) findViewById(R.id.pickend);
		pickall = (TextView) findViewById(R.id.pickall);
		picknon = (TextView) findViewById(R.id.picknon);
		create_report = (TextView) findViewById(R.id.create_report);
		
		choose_org.setOnClickListener(this);
		choose_pregroup.setOnClickListener(this);
		pickstart.setOnClickListener(this);
		pickend.setOnClickListener(this);
		pickall.setOnClickListener(this);
		picknon.setOnClickListener(this);
		create_report.setOnClickListener(this);
		
		provinceNames = Utils.getNewArray(ProvinceUtil.getInstance().provinces);
		pAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, provinceNames);
		pAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		province.setAdapter(pAdapter);
		province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int index, long arg3) {
				provinceIndex = index;
				// Choosing the unrestricted province collapses both lower spinners to a single
				// "不限" entry, so no stale city or town list stays selectable.
				if (index == 0) {
					cAdapter = new ArrayAdapter<String>(PreGoupReportItemsUI.this,
							R.layout.spinner_item, new String[] { "不限" });
					cAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					city.setAdapter(cAdapter);					
					city.setSelection(0, true);
					tAdapter = new ArrayAdapter<String>(PreGoupReportItemsUI.this,
							R.layout.spinner_item, new String[] { "不限" });
					tAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					town.setAdapter(tAdapter);
					town.setSelection(0, true);
				} else {
					// Spinner position 0 is the unrestricted entry handled above, so position n
					// maps to row n-1 of cityTable.
					cityNames = Utils.getNewArray(cityTable[provinceIndex - 1]);
					cAdapter = new ArrayAdapter<String>(PreGoupReportItemsUI.this,
							R.layout.spinner_item, cityNames);
					cAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					city.setAdapter(cAdapter);
					// Installing a new adapter at position 0 lets the city listener run its
					// index-0 branch, which also resets the town list.
					city.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View arg1,
					int index, long arg3) {
				cityIndex = index;
				if (index == 0) {
					tAdapter = new ArrayAdapter<String>(PreGoupReportItemsUI.this,
							R.layout.spinner_item, new String[] { "不限" });
					tAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					town.setAdapter(tAdapter);					
					town.setSelection(0, true);
					
				} else {
					// Both indices are shifted by one for the same reason; this branch runs only
					// when cityIndex is at least 1, and provinceIndex must still match the
					// province whose cities fill cityNames.
					townNames = Utils.getNewArray(districtTable[provinceIndex - 1][cityIndex -1 ]);
					tAdapter = new ArrayAdapter<String>(PreGoupReportItemsUI.this,
							R.layout.spinner_item, townNames);
					tAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					town.setAdapter(tAdapter);
					
					town.setSelection(0);
					
					// Names are recorded as soon as a city is picked, before the town listener
					// runs. For example, province 2 and city 3 record provinceNames[2],
					// cityNames[3] and townNames[0].
					provinceS = provinceNames[provinceIndex].trim();
					cityS = cityNames[cityIndex].trim();
					townS = townNames[0].trim();

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		town.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View arg1,
					int index, long arg3) {
				townIndex = index;
				//避免村镇不更新
				provinceS = provinceNames[provinceIndex].trim();
				// With no province chosen, city and town are forced to "不限" instead of being read
				// from cityNames or townNames, which may still hold an earlier province's lists.
				if(provinceIndex==0){
					cityS = "不限";
					townS = "不限";
				}else{
					// A non-zero provinceIndex means the province listener has already filled
					// cityNames for this province.
					cityS = cityNames[cityIndex].trim();
					if(cityIndex==0){
						townS = "不限";
					}else{
						townS = townNames[townIndex].trim();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_org:
			// Tapping the organization field does nothing unless the org_name column is checked;
			// the pregroup field below follows the same rule.
			if(org_name.isChecked())
				chooseOrg();
			break;
		case R.id.choose_pregroup:
			if(pregroup_name.isChecked())
				choosePregroup();
			break;
		case R.id.pickstart:
			// Utils.setTime writes the chosen time into the tapped TextView; getReportInfo later
			// keeps only the text before its first space.
			Utils.setTime((TextView)v,this);
			break;
		case R.id.pickend:
			Utils.setTime((TextView)v,this);
			break;
		case R.id.pickall:
			// Only unchecked items are toggled, so pressing "all" twice leaves everything checked;
			// "none" mirrors this.
			for (int i = 0; i < txs.length; i++) {
				if (!txs[i].isChecked()) {
					txs[i].toggle();
				}
			}
			break;
		case R.id.picknon:
			for (int i = 0; i < txs.length; i++) {
				if (txs[i].isChecked()) {
					txs[i].toggle();
				}
			}
			break;
		case R.id.create_report:
			getReportInfo();
			break;
		case R.id.back:
			finish();
			break;
		default:
			((CheckedTextView)v).toggle();
			if(v.getId()==R.id.area)
				setSpinner(area.isChecked());
			break;
		}
	}
	
	/**
	 * 得到传递到下一个activity的参数
	 */
	private void getReportInfo() {
		Intent intent = new Intent(this, ShowReportUI.class);
		intent.putExtra("flag", 3);
		intent.putExtra("org_type", 3);
		// Sends the position of the time range, not its label.
		intent.putExtra("page.recent_time", time_range.getSelectedItemPosition());
		// An unchecked column sends an empty filter; a checked one sends whatever text the field
		// currently shows.
		intent.putExtra("page.org_name", org_name.isChecked() ? choose_org.getText(): "");
		intent.putExtra("page.order_type", "");
		intent.putExtra("page.coordinary_name", pregroup_name.isChecked() ? choose_pregroup.getText(): "");
		intent.putExtra("page.order_filed", "");
		// With area unchecked, all three location filters are sent as "不限", whatever the spinners
		// show.
		intent.putExtra("page.location_town", area.isChecked() ? townS : "不限");
		intent.putExtra("page.location_province", area.isChecked() ? provinceS : "不限");
		intent.putExtra("page.location_city", area.isChecked() ? cityS : "不限");
		//起止时间
		intent.putExtra("page.create_time_start", pickstart.getText().toString().split(" ")[0]);
		intent.putExtra("page.create_time_end", pickend.getText().toString().split(" ")[0]);
		//观察项是否被点
		for (int i = 0; i < txs.length; i++) {
			// The same choices array is overwritten on each launch, so it always mirrors the
			// current toggles.
			choices[i] = txs[i].isChecked();
		}
		intent.putExtra("choices", choices);
		startActivity(intent);
	}
	
	
	
	private void choosePregroup() {
		// The request passes an empty coordinary_name parameter and no extra params; results
		// arrive through the handler below.
		SokeApi.loadData(
				"selectAllMyManageCoordinary.html?coordinary_name=", null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							// The names are copied into a final array so the dialog listener can
							// index it by the tapped row.
							ReportPregroupInfo  pregroupInfo = GsonUtils.fromJson(arg2, ReportPregroupInfo.class);
							// An empty list shows a toast instead of an empty dialog.
							if (pregroupInfo.coordinaryReports.size() == 0) {
								ToastUtils.show("您当前没有任何可选备课组");
							} else {
								
								final String[] pregroups = new String[pregroupInfo.coordinaryReports.size()];
								for (int i = 0; i < pregroups.length; i++) {
									pregroups[i] = pregroupInfo.coordinaryReports.get(i).coordinary_name;
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(
										PreGoupReportItemsUI.this);
								builder.setTitle("选择备课组").setItems(
										pregroups,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The picked name becomes the text that
												// getReportInfo sends as page.coordinary_name.
												choose_pregroup
														.setText(pregroups[which]);
											}
										});
								builder.show();
							}
						} catch (Exception e) {
							// Any parse error or missing list in the response ends up here and
							// shows the same failure toast.
							e.printStackTrace();
							ToastUtils.show("获取活动列表失败");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						// A network or HTTP failure only shows a toast; the current selection is
						// kept.
						ToastUtils.show("网络异常");
					}
				});
	}
	
	private void chooseOrg() {
		// Mirrors choosePregroup, but requests the organizations and writes the pick into
		// choose_org.
		SokeApi.loadData(
				"selectAllMyManageOrgInfoList.html?org_name=", null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							final AcReportOrgsInfo orgsInfo = GsonUtils.fromJson(arg2, AcReportOrgsInfo.class);

							// An empty list shows a toast instead of an empty dialog.
							if (orgsInfo.orgInfoToList.size() == 0) {
								ToastUtils.show("您当前没有任何可选机构");
							} else {
								final String[] orgs = new String[orgsInfo.orgInfoToList.size()];							
								for (int i = 0; i < orgs.length; i++) {
									orgs[i] = orgsInfo.orgInfoToList.get(i).org_name;
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(
										PreGoupReportItemsUI.this);
								builder.setTitle("选择机构").setItems(orgs,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The picked name becomes the text that
												// getReportInfo sends as page.org_name.
												choose_org
														.setText(orgs[which]);
											}
										});
								builder.show();
							}

						} catch (Exception e) {
							// Any parse error or missing list shows a toast instead of opening the
							// dialog.
							e.printStackTrace();
							ToastUtils.show("获取活动列表失败");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						ToastUtils.show("网络异常");
					}
				});
	}



	/**
	 * Sets the clickable, focusable and enabled states together, so a disabled spinner can neither
	 * be opened nor take focus.
	 */
	private void setSpinner(boolean checked) {
		TLog.log("checked:" + checked);
		province.setClickable(checked);
		city.setClickable(checked);
		town.setClickable(checked);
		province.setFocusable(checked);
		city.setFocusable(checked);
		town.setFocusable(checked);
		province.setEnabled(checked);
		city.setEnabled(checked);
		town.setEnabled(checked);
	}

}
