/*
 * Lets the user choose which columns of an organisation summary report to include and filter it by
 * time range, start and end dates, region and organisation, then opens ShowReportUI with those
 * settings as intent extras. The base class's title-bar hook binds the title bar and calls
 * initView. initView binds 17 checkable column items into filterItems and wires three cascading
 * province, city and town spinners that share selection positions and resolved names through
 * fields. onClick routes taps: the area item enables the spinners through setSpinner, and checking
 * grade or subject clears area. chooseOrg loads the user's organisations into a picker that sets
 * choose_org and orgId, and getReportInfo builds the intent.
 */
package com.belrador.shiyouhui.ui.activity.detail.orgreport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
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
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.detail.ShowReportUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ProvinceUtil;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class OrgReportItemsUI extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Its children are addressed by position: child 0 gets the title text, and child 2 is made
	 * visible and routed to onClick.
	 */
	private RelativeLayout title_bar;
	@Override
	public int getLayoutId() {
		return R.layout.org_report_sum_choices;
	}

	@Override
	protected void initBarTint() {
		// initView runs from this hook, so every view field below stays null until the base class
		// calls it.
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);

		((TextView) title_bar.getChildAt(0)).setText("机构综合总数报表");
		((TextView) title_bar.getChildAt(0)).setTextSize(18);
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		
		initView();
	}

	private CheckedTextView org_name, area, grade, subject, member_count,
			pre_finish_count, pre_unfinish_count, sec_pre_finish_count,
			pre_percent, talk_finish, eva_create_count, lis_create_count,
			listened_count, listened_person_count, online_count, res_count,
			login_count;

	/**
	 * The index of each item here is its index in the choices array sent to the report, so
	 * reordering the assignments changes what each flag means; note res_count sits at 14 and
	 * online_count at 15.
	 */
	private CheckedTextView[] filterItems;

	private TextView choose_org, pickstart, pickend, pickall, picknon,
			create_report;

	private Spinner time_range, province, city, town;

	private ArrayAdapter<String> pAdapter, cAdapter, tAdapter;

	private String[] time_ranges;

	/**
	 * Trimmed region names resolved by the spinner listeners; only read when area is checked.
	 */
	private String cityS, provinceS, townS;

	/**
	 * Stays 0 until an organisation is picked in chooseOrg.
	 */
	private int orgId;

	/**
	 * The listeners treat spinner position 0 as no restriction and index this table with position
	 * - 1, so the spinner lists are taken to carry one leading entry ahead of the table rows.
	 */
	private String[][] cityTable = ProvinceUtil.getInstance().cities;;

	private String[][][] districtTable = ProvinceUtil.getInstance().districts;;

	private String[] provinceNames, cityNames, townNames;

	/**
	 * Shared between the three listeners so the city and town handlers can index the tables with
	 * the current parent selections.
	 */
	int provincePosition, cityPosition, townPosition;

	private void initView() {

		/******** 时间范围的选择 ********/
		time_ranges = getResources().getStringArray(R.array.time_range);
		// Each spinner is the first child of a LinearLayout container, not found by its own id.
		time_range = (Spinner) ((LinearLayout) findViewById(R.id.time_range))
				.getChildAt(0);
		time_range.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, time_ranges));

		// Both arrays must have one slot per item assigned below; 17 matches the indices 0 to 16.
		filterItems = new CheckedTextView[17];
		choices = new boolean[17];

		province = (Spinner) ((LinearLayout) findViewById(R.id.province))
				.getChildAt(0);
		city = (Spinner) ((LinearLayout) findViewById(R.id.city)).getChildAt(0);
		town = (Spinner) ((LinearLayout) findViewById(R.id.town)).getChildAt(0);

		org_name = (CheckedTextView) findViewById(R.id.org_name);
		area = (CheckedTextView) findViewById(R.id.area);
		grade = (CheckedTextView) findViewById(R.id.grade);
		subject = (CheckedTextView) findViewById(R.id.subject);
		member_count = (CheckedTextView) findViewById(R.id.member_count);
		pre_finish_count = (CheckedTextView) findViewById(R.id.pre_finish_count);
		pre_unfinish_count = (CheckedTextView) findViewById(R.id.pre_unfinish_count);
		sec_pre_finish_count = (CheckedTextView) findViewById(R.id.sec_pre_finish_count);
		pre_percent = (CheckedTextView) findViewById(R.id.pre_percent);
		talk_finish = (CheckedTextView) findViewById(R.id.talk_finish);
		eva_create_count = (CheckedTextView) findViewById(R.id.eva_create_count);
		lis_create_count = (CheckedTextView) findViewById(R.id.lis_create_count);
		listened_count = (CheckedTextView) findViewById(R.id.listened_count);
		listened_person_count = (CheckedTextView) findViewById(R.id.listened_person_count);
		online_count = (CheckedTextView) findViewById(R.id.online_count);
		res_count = (CheckedTextView) findViewById(R.id.res_count);
		login_count = (CheckedTextView) findViewById(R.id.login_count);

		filterItems[0] = org_name;
		filterItems[1] = area;
		filterItems[2] = grade;
		filterItems[3] = subject;
		filterItems[4] = member_count;
		filterItems[5] = pre_finish_count;
		filterItems[6] = pre_unfinish_count;
		filterItems[7] = sec_pre_finish_count;
		filterItems[8] = pre_percent;
		filterItems[9] = talk_finish;
		filterItems[10] = eva_create_count;
		filterItems[11] = lis_create_count;
		filterItems[12] = listened_count;
		filterItems[13] = listened_person_count;
		filterItems[14] = res_count;
		filterItems[15] = online_count;
		filterItems[16] = login_count;

		for (int i = 0; i < filterItems.length; i++) {
			filterItems[i].setOnClickListener(this);
		}

		choose_org = (TextView) findViewById(R.id.choose_org);
		pickstart = (TextView) findViewById(R.id.pickstart);
		pickend = (TextView) findViewById(R.id.pickend);
		pickall = (TextView) findViewById(R.id.pickall);
		picknon = (TextView) findViewById(R.id.picknon);
		create_report = (TextView) findViewById(R.id.create_report);

		choose_org.setOnClickListener(this);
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

		// Province position 0 collapses city and town to single placeholder lists; any other
		// position loads that province's cities, e.g. position 3 reads cityTable[2].
		province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				provincePosition = position;
				if (position == 0) {
					cAdapter = new ArrayAdapter<String>(OrgReportItemsUI.this,
							R.layout.spinner_item, new String[] { "不限" });
					cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					city.setAdapter(cAdapter);
					
					city.setSelection(0,true);
					
					tAdapter = new ArrayAdapter<String>(
							OrgReportItemsUI.this, R.layout.spinner_item,
							new String[] { "不限" });
					tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					town.setAdapter(tAdapter);
					town.setSelection(0,true);
				} else {
					cityNames = Utils
							.getNewArray(cityTable[provincePosition - 1]);
					cAdapter = new ArrayAdapter<String>(
							OrgReportItemsUI.this, R.layout.spinner_item,
							cityNames);
					cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					city.setAdapter(cAdapter);
					city.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// City position 0 collapses town to the placeholder; otherwise the towns come from
		// districtTable[provincePosition - 1][cityPosition - 1], e.g. province 3 and city 2 read
		// districtTable[2][1].
		city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				cityPosition = position;
				if (position == 0) {
					tAdapter = new ArrayAdapter<String>(
							OrgReportItemsUI.this, R.layout.spinner_item,
							new String[] { "不限" });
					tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					town.setAdapter(tAdapter);
					town.setSelection(0,true);
				} else {
					townNames = Utils.getNewArray(districtTable[provincePosition - 1][cityPosition - 1]);
					tAdapter = new ArrayAdapter<String>(
							OrgReportItemsUI.this, R.layout.spinner_item,
							townNames);
					tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					town.setAdapter(tAdapter);
					town.setSelection(0);

					// Sets the names eagerly using the first town, so the strings reflect the new
					// city even before a town is picked.
					provinceS = provinceNames[provincePosition].trim();
					cityS = cityNames[cityPosition].trim();
					townS = townNames[0].trim();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		town.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				townPosition = position;
				// Recomputes all three names from the stored positions: with province 0 both city
				// and town become the placeholder, and with city 0 only town does.
				provinceS = provinceNames[provincePosition].trim();
				if (provincePosition == 0) {
					cityS = "不限";
					townS = "不限";
				} else {
					cityS = cityNames[cityPosition].trim();
					if (cityPosition == 0) {
						townS = "不限";
					} else {
						townS = townNames[townPosition].trim();
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Makes the spinners' enabled state match the area item's initial checked state.
		setSpinner(area.isChecked());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_org:
			// The organisation picker only opens while the org_name column is checked.
			if (org_name.isChecked()) {
				chooseOrg();
			}
			break;
		case R.id.pickstart:
		case R.id.pickend:
			// The picked value is written into the tapped view; getReportInfo later keeps only the
			// text before its first space.
			Utils.setTime((TextView) v, this);
			break;
		case R.id.pickall:
			// Only unchecked items are toggled, so every item ends checked; the spinners are then
			// resynced because area may have changed.
			for (int i = 0; i < filterItems.length; i++) {
				if (!filterItems[i].isChecked()) {
					filterItems[i].toggle();
				}
			}
			setSpinner(area.isChecked());
			break;
		case R.id.picknon:
			for (int i = 0; i < filterItems.length; i++) {
				if (filterItems[i].isChecked()) {
					filterItems[i].toggle();
				}
			}
			setSpinner(area.isChecked());
			break;
		case R.id.create_report:
			getReportInfo();
			break;
		case R.id.back:
			finish();
			break;
		default:
			((CheckedTextView) v).toggle();
			if (v.getId() == R.id.area) {
				setSpinner(area.isChecked());
			}
			// Grade and subject exclude area: tapping either while area is checked clears area and
			// disables the region spinners.
			if ((v.getId() == R.id.grade || v.getId() == R.id.subject)
					&& area.isChecked()) {
				area.toggle();
				setSpinner(area.isChecked());
			}
			break;
		}
	}

	/**
	 * Reused buffer, overwritten from filterItems each time a report is requested.
	 */
	private boolean[] choices;

	private void getReportInfo() {
		// An organisation must be chosen when grade or subject is selected
		if ((!grade.isChecked() && !subject.isChecked())
				|| !TextUtils.isEmpty(choose_org.getText())) {
			// Passes the orgId field, so it is 0 if no organisation was ever picked.
			Intent intent = new Intent(this, ShowReportUI.class);
			intent.putExtra("flag", 3);
			intent.putExtra("page.id", orgId);
			intent.putExtra("org_type", 1);
			intent.putExtra("page.recent_time",
					time_range.getSelectedItemPosition());
			intent.putExtra("page.org_name", "");
			intent.putExtra("page.order_type", "");
			intent.putExtra("page.order_filed", "");
			// Region extras carry the resolved names only when area is checked; otherwise each is
			// the placeholder.
			intent.putExtra("page.location_town", (area.isChecked() ? townS
					: "不限"));
			intent.putExtra("page.location_province",
					(area.isChecked() ? provinceS : "不限"));
			intent.putExtra("page.location_city",
					(area.isChecked() ? cityS : "不限"));
			// split(" ")[0] keeps the part before the first space, so "A B" gives "A" and empty
			// text gives an empty string.
			intent.putExtra("page.create_time_start", pickstart.getText()
					.toString().split(" ")[0]);
			intent.putExtra("page.create_time_end", pickend.getText()
					.toString().split(" ")[0]);
			// Copies the checked state of each item into choices in filterItems order before
			// sending.
			for (int i = 0; i < filterItems.length; i++) {
				choices[i] = filterItems[i].isChecked();
			}
			intent.putExtra("choices", choices);
			startActivity(intent);
		} else {
			ToastUtils.show("您还没有选择机构");
		}

	}

	private void chooseOrg() {
		// Requests the organisations the user manages with no extra parameters; the handler runs
		// on success or failure of the request.
		SokeApi.loadData("getUserManageOrgs.html", null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							// The response body is checked before parsing; a rejected body shows
							// the failure toast instead of the picker.
							if (Utils.isOK(arg2)) {
								final OrgListInfo orgsInfo = GsonUtils
										.fromJson(arg2, OrgListInfo.class);
								if (orgsInfo.orgInfoList.size() == 0) {
									ToastUtils.show("您当前没有任何可选机构");
								} else {
									// The names array is parallel to orgInfoList, so the dialog's
									// which index selects both the shown name and the matching id.
									final String[] orgs = new String[orgsInfo.orgInfoList
											.size()];
									for (int i = 0; i < orgs.length; i++) {
										orgs[i] = orgsInfo.orgInfoList
												.get(i).org_name;
									}
									AlertDialog.Builder builder = new AlertDialog.Builder(
											OrgReportItemsUI.this);
									builder.setTitle("选择机构");
									builder.setItems(orgs,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													choose_org
															.setText(orgs[which]);
													orgId = orgsInfo.orgInfoList
															.get(which).id;
												}
											});
									builder.show();
								}
							} else {
								ToastUtils.show("获取活动列表失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("获取活动列表失败");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						// Called when the request itself fails, as opposed to a body the check
						// rejects.
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * Sets clickable, focusable and enabled together on all three spinners, so an unchecked area
	 * leaves them unable to change the region.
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
