/*
 * Collects the options for a statistics report and opens ShowReportUI with them as Intent extras.
 * The options are seven checkable columns, a time-range position, start and end dates, and an
 * optional organization and evaluation group picked from lists fetched from the server. A
 * province/city/town area comes from three cascading spinners. initBarTint sets up the title bar
 * and then calls initView, which wires every view to onClick and builds the spinners. The spinner
 * listeners keep the selected indices and the provinceS/cityS/townS strings up to date, and
 * getReportInfo reads that shared state when the report is requested.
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
import com.belrador.shiyouhui.bean.EvaReportInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.detail.ShowReportUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ProvinceUtil;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class EvaGoupReportItemsUI extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Positions currently selected in the province, city and town spinners. Position 0 is treated
	 * as the unrestricted entry, so a real position p maps to data index p - 1.
	 */
	int selectedProvinceIndex;
	int selectedCityIndex;
	int selectedTownIndex;
	private RelativeLayout title_bar;
	/**
	 * The seven column toggles, in a fixed order that initView sets; choices mirrors them index
	 * for index and is sent as the "choices" extra.
	 */
	private CheckedTextView[] txs;
	private CheckedTextView eva_did_count;
	private CheckedTextView per_eva_count;
	private CheckedTextView eva_able_count;
	private CheckedTextView member_count;
	private CheckedTextView area;
	private CheckedTextView org_name;
	private CheckedTextView evagroup_name;
	private Spinner time_range;
	private boolean[] choices;
	private TextView pickstart;
	private TextView pickend;
	private TextView pickall;
	private TextView picknon;
	private TextView create_report;
	private Spinner province;
	private Spinner city;
	private Spinner town;
	private ArrayAdapter<String> pAdapter;
	private ArrayAdapter<String> cAdapter;
	private ArrayAdapter<String> tAdapter;
	private String[] time_ranges;
	private String[] provinceNames;
	private String[] cityNames;
	private String[] townNames;
	/**
	 * Read once from the ProvinceUtil singleton when the activity object is built. For province
	 * position p, the city list is cities[p - 1]; for city position c, the town list is
	 * districts[p - 1][c - 1].
	 */
	private String[][] cities = ProvinceUtil.getInstance().cities;
	private String[][][] districts = ProvinceUtil.getInstance().districts;
	/**
	 * Area values sent with the report; the city and town listeners rewrite them as selections
	 * change.
	 */
	private String provinceS;
	private String cityS;
	private String townS;
	private TextView choose_org;
	private TextView choose_evagroup;

	@Override
	public int getLayoutId() {
		return R.layout.org_report_evagroup_choices;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) (title_bar.getChildAt(0))).setText("评课组综合统计报表");
		((TextView) (title_bar.getChildAt(0))).setTextSize(18);
		// 将标题栏按键设置为可见
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		// 标题栏按键的点击交由 onClick 处理
		title_bar.getChildAt(2).setOnClickListener(this);
		// initView is reached only through this override, so every view lookup waits until the
		// title bar setup has run.
		initView();
	}

	private void initView() {
		time_ranges = getResources().getStringArray(R.array.time_range);
		time_range = (Spinner) ((LinearLayout) findViewById(R.id.time_range))
				.getChildAt(0);
		time_range.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, time_ranges));
		// The order here fixes the meaning of each boolean in the choices array that ShowReportUI
		// receives.
		txs = new CheckedTextView[7];
		choices = new boolean[7];
		province = (Spinner) ((LinearLayout) findViewById(R.id.province))
				.getChildAt(0);
		city = (Spinner) ((LinearLayout) findViewById(R.id.city)).getChildAt(0);
		town = (Spinner) ((LinearLayout) findViewById(R.id.town)).getChildAt(0);
		evagroup_name = (CheckedTextView) findViewById(R.id.evagroup_name);
		org_name = (CheckedTextView) findViewById(R.id.org_name);
		area = (CheckedTextView) findViewById(R.id.area);
		member_count = (CheckedTextView) findViewById(R.id.member_count);
		eva_able_count = (CheckedTextView) findViewById(R.id.eva_able_count);
		eva_did_count = (CheckedTextView) findViewById(R.id.eva_did_count);
		per_eva_count = (CheckedTextView) findViewById(R.id.per_eva_count);
		txs[0] = evagroup_name;
		txs[1] = org_name;
		txs[2] = area;
		txs[3] = member_count;
		txs[4] = eva_able_count;
		txs[5] = eva_did_count;
		txs[6] = per_eva_count;
		// A click on any of these toggles lands in the default branch of onClick, which flips its
		// checked state.
		for (int i = 0; i < txs.length; i++) {
			txs[i].setOnClickListener(this);
		}
		choose_org = (TextView) findViewById(R.id.choose_org);
		choose_evagroup = (TextView) findViewById(R.id.choose_evagroup);
		pickstart = (TextView) findViewById(R.id.pickstart);
		pickend = (TextView) findViewById(R.id.pickend);
		pickall = (TextView) findViewById(R.id.pickall);
		picknon = (TextView) findViewById(R.id.picknon);
		create_report = (TextView) findViewById(R.id.create_report);
		choose_org.setOnClickListener(this);
		choose_evagroup.setOnClickListener(this);
		pickstart.setOnClickListener(this);
		pickend.setOnClickListener(this);
		pickall.setOnClickListener(this);
		picknon.setOnClickListener(this);
		create_report.setOnClickListener(this);
		provinceNames = Utils.getNewArray(ProvinceUtil.getInstance().provinces);
		pAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
				provinceNames);
		pAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		province.setAdapter(pAdapter);
		province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				selectedProvinceIndex = arg2;
				// Province position 0 replaces both the city and town spinners with a single
				// unrestricted entry, so stale lists from an earlier province cannot be picked.
				if (arg2 == 0) {
					cAdapter = new ArrayAdapter<String>(
							EvaGoupReportItemsUI.this, R.layout.spinner_item,
							new String[] { "不限" });
					cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					city.setAdapter(cAdapter);
					city.setSelection(0, true);
					tAdapter = new ArrayAdapter<String>(
							EvaGoupReportItemsUI.this, R.layout.spinner_item,
							new String[] { "不限" });
					tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					town.setAdapter(tAdapter);
					town.setSelection(0, true);
				} else {
					// For example, province position 3 loads cities[2], and the city spinner
					// resets to its first entry.
					cityNames = Utils.getNewArray(cities[selectedProvinceIndex - 1]);
					cAdapter = new ArrayAdapter<String>(
							EvaGoupReportItemsUI.this, R.layout.spinner_item,
							cityNames);
					cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					city.setAdapter(cAdapter);
					city.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				selectedCityIndex = arg2;
				// City position 0 collapses the town spinner to the single unrestricted entry,
				// just as province position 0 does for both lower spinners.
				if (arg2 == 0) {
					tAdapter = new ArrayAdapter<String>(
							EvaGoupReportItemsUI.this, R.layout.spinner_item,
							new String[] { "不限" });
					tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					town.setAdapter(tAdapter);
					town.setSelection(0, true);
				} else {
					// For example, province position 2 and city position 4 load districts[1][3].
					townNames = Utils.getNewArray(districts[selectedProvinceIndex - 1][selectedCityIndex - 1]);
					tAdapter = new ArrayAdapter<String>(
							EvaGoupReportItemsUI.this, R.layout.spinner_item,
							townNames);
					tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					town.setAdapter(tAdapter);
					town.setSelection(0);
					// The area strings are recorded here with the first town, so they hold valid
					// values even before the town listener runs.
					provinceS = provinceNames[selectedProvinceIndex].trim();
					cityS = cityNames[selectedCityIndex].trim();
					townS = townNames[0].trim();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		town.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				selectedTownIndex = arg2;
				// Rebuilds all three strings from the stored indices. Province 0 forces city and
				// town to the unrestricted label, and city 0 forces only the town; otherwise the
				// town name is looked up by its position.
				provinceS = provinceNames[selectedProvinceIndex].trim();
				if (selectedProvinceIndex == 0) {
					cityS = "不限";
					townS = "不限";
				} else {
					cityS = cityNames[selectedCityIndex].trim();
					if (selectedCityIndex == 0) {
						townS = "不限";
					} else {
						townS = townNames[selectedTownIndex].trim();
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
		// The title-bar button (R.id.back), the pickers and the action buttons are routed by id;
		// any other view falls to the default branch.
		switch (v.getId()) {
		case R.id.choose_org:
			// The organization list opens only while the org_name column is checked, and the
			// evaluation-group list likewise needs evagroup_name checked.
			if (org_name.isChecked()) {
				chooseOrg();
			}
			break;
		case R.id.pickstart:
			// Utils.setTime writes the chosen time into the clicked TextView; getReportInfo later
			// reads that text back.
			Utils.setTime((TextView) v, this);
			break;
		case R.id.pickend:
			Utils.setTime((TextView) v, this);
			break;
		case R.id.pickall:
			// Only unchecked items are toggled, so every column ends up checked; picknon mirrors
			// this and leaves all of them unchecked.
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
		case R.id.choose_evagroup:
			if (evagroup_name.isChecked()) {
				chooseEvagroup();
			}
			break;
		// Any other id is cast to CheckedTextView, so only the seven column toggles may reach this
		// branch. Toggling area also enables or disables the location spinners.
		default:
			((CheckedTextView) v).toggle();
			if (v.getId() == R.id.area) {
				setSpinner(area.isChecked());
			}
			break;
		}
	}

	/**
	 * Each filter goes into the Intent under a "page." key, together with the fixed values flag 3
	 * and org_type 4.
	 */
	private void getReportInfo() {
		Intent intent = new Intent(this, ShowReportUI.class);
		intent.putExtra("flag", 3);
		intent.putExtra("org_type", 4);
		// The time range is sent as its spinner position, not as its label.
		intent.putExtra("page.recent_time", time_range.getSelectedItemPosition());
		intent.putExtra("page.org_name",
				org_name.isChecked() ? choose_org.getText() : "");
		intent.putExtra("page.order_type", "");
		intent.putExtra("page.evaluate_name",
				evagroup_name.isChecked() ? choose_evagroup.getText() : "");
		intent.putExtra("page.order_filed", "");
		// While area is unchecked, all three location extras are the unrestricted label, whatever
		// the spinners show.
		intent.putExtra("page.location_town", area.isChecked() ? townS : "不限");
		intent.putExtra("page.location_province", area.isChecked() ? provinceS
				: "不限");
		intent.putExtra("page.location_city", area.isChecked() ? cityS : "不限");
		intent.putExtra("page.create_time_start",
				pickstart.getText().toString().split(" ")[0]);
		intent.putExtra("page.create_time_end",
				pickend.getText().toString().split(" ")[0]);
		// The array is refreshed from the toggles on each request, so it always matches the
		// current checks.
		for (int i = 0; i < txs.length; i++) {
			choices[i] = txs[i].isChecked();
		}
		intent.putExtra("choices", choices);
		startActivity(intent);
	}

	/**
	 * Requests the evaluation-group list with an empty evaluate_name query and null parameters.
	 * The response is parsed as EvaReportInfo and, if it is not empty, shown as a dialog whose
	 * choice becomes the text of choose_evagroup. A parse error or a missing list is caught and
	 * shown as a toast, and network failure gives its own toast.
	 */
	private void chooseEvagroup() {
		SokeApi.loadData("selectAllMyManageEvaluate.html?evaluate_name=", null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							EvaReportInfo evagroupInfo = GsonUtils.fromJson(
									arg2, EvaReportInfo.class);
							if (evagroupInfo.evaluateReports.size() == 0) {
								ToastUtils.show("您当前没有任何可选评课组");
							} else {
								// The dialog items come from evaluate_name in list order, so the
								// tapped index `which` maps straight back to a name.
								final String[] evagroups = new String[evagroupInfo.evaluateReports
										.size()];
								for (int i = 0; i < evagroups.length; i++) {
									evagroups[i] = evagroupInfo.evaluateReports
											.get(i).evaluate_name;
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(
										EvaGoupReportItemsUI.this);
								builder.setTitle("选择评课组");
								builder.setItems(evagroups,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												choose_evagroup
														.setText(evagroups[which]);
											}
										});
								builder.show();
							}
						} catch (Exception e) {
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
	 * Works like chooseEvagroup but loads organizations as AcReportOrgsInfo and writes the picked
	 * org_name into choose_org.
	 */
	private void chooseOrg() {
		SokeApi.loadData("selectAllMyManageOrgInfoList.html?org_name=", null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							AcReportOrgsInfo orgsInfo = GsonUtils
									.fromJson(arg2, AcReportOrgsInfo.class);
							if (orgsInfo.orgInfoToList.size() == 0) {
								ToastUtils.show("您当前没有任何可选机构");
							} else {
								final String[] orgs = new String[orgsInfo.orgInfoToList
										.size()];
								for (int i = 0; i < orgs.length; i++) {
									orgs[i] = orgsInfo.orgInfoToList
											.get(i).org_name;
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(
										EvaGoupReportItemsUI.this);
								builder.setTitle("选择机构");
								builder.setItems(orgs,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												choose_org
														.setText(orgs[which]);
											}
										});
								builder.show();
							}
						} catch (Exception e) {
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
	 * Sets clickable, focusable and enabled together, so a disabled spinner can neither open nor
	 * take focus. Spinner selections and the area strings are left unchanged, and getReportInfo
	 * ignores them while area is unchecked.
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
