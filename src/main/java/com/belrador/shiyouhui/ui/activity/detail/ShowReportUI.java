/*
 * Shows one report table, live or previously saved, chosen by the intent extras "flag", "type",
 * "org_type" and "choices", and lets the user save its settings to the server or download it as an
 * .xls file. getLayoutId reads those extras into fields, and initBarTint relies on them to pick
 * captions and a title and to start filling the screen. Live organization and activity reports
 * arrive a page at a time through initOrgSumData and initActData, which append rows to the shared
 * list behind one ShowReportAdapter. Personal reports are built locally by showPersonalReport or
 * setInfo. Saving fills the shared params field through setParames before toSaveReport posts it,
 * and downloading builds a query URL in a StringBuffer and writes the response bytes to a file.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ActReportInfo;
import com.belrador.shiyouhui.bean.EvaReportInfo;
import com.belrador.shiyouhui.bean.OrgPersonReportInfo;
import com.belrador.shiyouhui.bean.PersonalReportFiledsInfo;
import com.belrador.shiyouhui.bean.PersonalReportInfo;
import com.belrador.shiyouhui.bean.PersonalReportInfo.PersonReportInfo;
import com.belrador.shiyouhui.bean.ReportPregroupInfo;
import com.belrador.shiyouhui.bean.SavedReportInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ShowReportAdapter;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Handles clicks for the third title-bar child, the save button and the download button in one
 * onClick that dispatches on the view id.
 */
@SuppressLint("InflateParams")
public class ShowReportUI extends BaseActivity implements OnClickListener {

	private RelativeLayout title_bar;
	/**
	 * Besides 1 and 2, the code treats 3 as a live organization report whose sub-kind comes from
	 * org_type. A missing extra gives -1, which matches no case, so every flag switch falls
	 * through to the branches keyed on type.
	 */
	private int flag;/*报表的种类，flag=1，个人报表；flag=2,活动报表*/
	/**
	 * type is consulted on its own only when flag is none of 1, 2 or 3, but initOrgSumData and its
	 * response handler OR it with org_type, so either extra can select the same request and
	 * parsing branch.
	 */
	private int type;/*选择报表进来的标志，1：机构综合；2：机构人均数据；3：备课组综合；4：评课组综合；5：机构成员报表；6：从保存的报表中过来的个人报表
	                                               7：从保存的活动报表中过来的活动报表*/
	private TextView download;
	/**
	 * Hidden at once for saved reports (the default flag branch) and later whenever a query
	 * reports zero matching rows.
	 */
	private TextView save;
	/**
	 * Text of the list footer; a click asks for the next page, and it is made unclickable once the
	 * list holds as many rows as the server's total.
	 */
	private TextView laodmore;
	/**
	 * Header row that receives one caption view per shown column, in column order.
	 */
	private LinearLayout tab;
	/**
	 * Looked up only for the list layout, so it stays null for personal reports (flag 1 or type 6)
	 * and code that adds the footer checks it first.
	 */
	private ListView listView;
	/**
	 * Held for the activity's lifetime, so the personReport entries showPersonalReport puts are
	 * still there when saveReport later adds a title and setParames fills the rest before
	 * toSaveReport sends it.
	 */
	private RequestParams params = new RequestParams();
	private ShowReportAdapter adapter;
	/**
	 * Caption array chosen by flag, org_type or type; initTab indexes it in step with choices, so
	 * entry i captions column i. It is never assigned for type 6, whose captions setInfo writes
	 * itself.
	 */
	private String[] fileds;
	/**
	 * One flag per selectable field; the meaning of each index depends on the report kind, e.g.
	 * index 2 is the grade column for an organization summary but count_coordinary_preparation for
	 * a personal report.
	 */
	private boolean[] choices;
	/**
	 * Rows from every loaded page, appended in arrival order; the adapter is given this same list,
	 * so after addAll a notifyDataSetChanged is enough to show new pages.
	 */
	private List<Object> list = new ArrayList<Object>();
	/**
	 * Shared only by initOrgSumData and its callback; initActData and downloadReprot use their own
	 * local dialogs.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Footer view holding the load-more text, inflated without a parent and attached to listView
	 * only when the list layout is in use.
	 */
	private FrameLayout foot;
	/**
	 * Starts at 1 for the first request and is incremented by the footer click before the next
	 * request, then sent as page.currentPage.
	 */
	private int currentPage = 1;
	/**
	 * Set from the download dialog for live reports (flag 1–3); it becomes the .xls file name and,
	 * in most download helpers, the page.title query value.
	 */
	private String reportName;
	/**
	 * Copy of the org_type extra, used by the response handler of initOrgSumData; most other code
	 * reads the extra again from the intent.
	 */
	private int org_type;
	/**
	 * Kept as a field so the download callbacks write to, and later open, the same file chosen in
	 * downloadReprot.
	 */
	private File file_name;
	/**
	 * For flag 1 this comes from the "info" extra; for type 6 it is the personReportInfo inside
	 * the "reportInfo" extra. Its counts and start/end times are what personal reports display.
	 */
	private PersonReportInfo personReportInfo;
	/**
	 * Used only for type 6: setInfo shows a column for each of its counts greater than zero, and
	 * downloadReprot sends those counts as the download parameters.
	 */
	private PersonalReportFiledsInfo personalReportFiledsInfo;
	/**
	 * Runs the extra reads before the views exist, because the layout choice itself depends on
	 * them; initBarTint then uses these fields.
	 */
	@Override
	public int getLayoutId() {
		// A missing extra yields -1 for flag, type and org_type, which no switch in this class
		// matches.
		flag = getIntent().getIntExtra("flag", -1);
		type = getIntent().getIntExtra("type", -1);
		org_type = getIntent().getIntExtra("org_type", -1);
		choices = getIntent().getBooleanArrayExtra("choices");
		TLog.log("flag=" + flag + "----type=" + type + "----choices=" + choices);
		// Personal reports (flag 1, or type 6 from saved reports) use a layout without a ListView;
		// e.g. flag 2 with type -1 gets reprot_showpage and flag 1 gets person_reprot_showpage.
		return (flag == 1|| type==6)?R.layout.person_reprot_showpage:R.layout.reprot_showpage;
	}

	/**
	 * Wires the title bar and buttons, picks captions and title from flag, org_type or type, and
	 * starts the first load or local build for the report kind.
	 */
	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		// The third child of the title bar is made visible and routed to onClick like the other
		// buttons.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		tab = (LinearLayout) findViewById(R.id.tab);
		save = (TextView) findViewById(R.id.save);
		download = (TextView) findViewById(R.id.download);
		// Only the list layout contains the ListView; for personal reports listView stays null.
		if (flag != 1 && type != 6) {
			listView = (ListView) findViewById(R.id.listview);
		}
		/*设置listview的底部加载更多表格*/
		foot = (FrameLayout) View.inflate(this, R.layout.listview_foot, null);
		laodmore = (TextView) foot.findViewById(R.id.loadmore);
		// Fetching another page appends to list, so rows already shown stay and new ones follow
		// them.
		laodmore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Incremented before the request, so the first click asks for page 2.
				currentPage++;
				// Only activity reports (flag 2 or type 7) and live organization reports (flag 3)
				// fetch another page here; for any other kind the click changes only currentPage.
				if (flag == 2 || type == 7) {
					initActData();
				}else if(flag == 3){
					initOrgSumData();
				}
			}
		});
		// The footer is attached only where a list exists, so personal reports show no load-more
		// row.
		if (listView != null) {
			listView.addFooterView(foot);
		}
		String title = null;

		/*获得相关报表的标题和选项信息*/
		switch (flag) {
		case 1:
			fileds = this.getResources().getStringArray(
					R.array.person_report_fileds);
			title = "个人报表";
			break;
		case 2:
			fileds = this.getResources().getStringArray(
					R.array.activity_report_fileds);
			title = "活动报表";
			break;
		// All five organization sub-kinds share one title and differ only in their caption arrays.
		case 3:
			switch (getIntent().getIntExtra("org_type", -1)) {
			case 1:
				fileds = this.getResources().getStringArray(
						R.array.org_sum_report_fileds);
				break;
			case 2:
				fileds = this.getResources().getStringArray(
						R.array.org_per_report_fileds);
				break;
			case 3:
				fileds = this.getResources().getStringArray(
						R.array.org_pregroup_report_fileds);
				break;
			case 4:
				fileds = this.getResources().getStringArray(
						R.array.org_evagroup_report_fileds);
				break;
			case 5:
				fileds = this.getResources().getStringArray(
						R.array.org_member_report_fileds);
				break;
			}
			title = "机构报表";
			break;
		// Save is hidden because saved reports reach this branch, so only live reports (flag 1–3)
		// can be saved.
		default:
			save.setVisibility(View.GONE);
			switch (type) {
			case 1:
				fileds = this.getResources().getStringArray(
						R.array.org_sum_report_fileds);
				title = "机构综合报表";
				break;
			case 2:
				fileds = this.getResources().getStringArray(
						R.array.org_per_report_fileds);
				title = "机构人均报表";
				break;
			case 3:
				fileds = this.getResources().getStringArray(
						R.array.org_pregroup_report_fileds);
				title = "备课组综合报表";
				break;
			case 4:
				fileds = this.getResources().getStringArray(
						R.array.org_evagroup_report_fileds);
				title = "评课组综合报表";
				break;
			case 5:
				fileds = this.getResources().getStringArray(
						R.array.org_member_report_fileds);
				title = "机构成员单项数据表";
				break;
				// No captions are loaded for type 6 because setInfo adds its own caption for each
				// nonzero count.
				case 6:
				title = "个人报表";
				break;
			case 7:
				fileds = this.getResources().getStringArray(
						R.array.activity_report_fileds);
				title = "活动报表";
				break;

			}
			break;
		}
		((TextView) title_bar.getChildAt(0)).setText(title);
		// Both buttons share onClick, which tells them apart by view id.
		save.setOnClickListener(this);
		download.setOnClickListener(this);
		// Picks how content appears: flag 1 is built locally from the passed info, flag 2 or type
		// 7 loads activity pages, flag 3 or types 1–5 load organization pages, and type 6 is built
		// from saved counts.
		if (flag == 1) {
			// The personal values arrive ready-made in the intent; no request is made to show
			// them.
			personReportInfo = (PersonReportInfo) getIntent().getSerializableExtra("info");
			initTab();
			showPersonalReport();
			TLog.log("" + ((LinearLayout) findViewById(R.id.main))
					.getChildCount());
		} else if (flag == 2 || type == 7) {
			initTab();
			initActData();
		} else if(flag==3){
			initTab();
			initOrgSumData();
		} else {
			switch (type) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				initTab();
				initOrgSumData();
				break;
			case 6:
				// Two extras are needed for type 6: the saved report's values and a second object
				// whose counts decide which columns appear.
				personReportInfo = ((PersonalReportInfo) getIntent().getSerializableExtra("reportInfo")).personReportInfo;
				personalReportFiledsInfo=  (PersonalReportFiledsInfo) getIntent().getSerializableExtra("fieldsInfo");
				/*个人报表*/
				setInfo();
				break;

			}

		}

	}

	/**
	 * Builds the query for one page of an organization report, posts it, and appends the parsed
	 * rows to list. Called once from initBarTint and again for each load-more click on flag 3.
	 */
	private void initOrgSumData() {
		String url = null;
		RequestParams params  = new RequestParams();
		// Picks the endpoint from org_type, then from type; when both match a case the type switch
		// runs last and its url wins, and if neither matches url stays null.
		switch (getIntent().getIntExtra("org_type", -1)) {
		case 1:
			// Choosing the grade or subject column switches to an endpoint grouped by those
			// fields, which also receives page.id as an integer.
			if (choices[2] || choices[3]) {
				url = "selectOrgReportListForGradeAndSubject.html";
				params.put("page.id",getIntent().getIntExtra("page.id", -1));
			} else {
				url = "selectOrgReportList.html";
			}
			break;
		case 2:
			url = "selectAVGOrgReportList.html";
			break;
		case 3:
			url = "selectCoordinaryReportList.html";
			break;
		case 4:
			url = "selectEvaluateReportList.html";
			break;
		case 5:
			url = "selectPersonReportList.html";
			break;
		}
		switch (type) {
		case 1:
			if (choices[2] || choices[3]) {
				url = "selectOrgReportListForGradeAndSubject.html";
				params.put("page.id",getIntent().getIntExtra("page.id", -1));
			} else {
				url = "selectOrgReportList.html";
			}
			break;
		case 2:
			url = "selectAVGOrgReportList.html";
			break;
		case 3:
			url = "selectCoordinaryReportList.html";
			break;
		case 4:
			url = "selectEvaluateReportList.html";
			break;
		case 5:
			url = "selectPersonReportList.html";
			break;
		}
		params.put("page.recent_time",  getIntent().getIntExtra("page.recent_time", 0));
		params.put("page.org_name", getIntent().getStringExtra("page.org_name"));
		// page.id is put again here from the string extra, after the integer put made above for
		// the grade and subject case.
		params.put("page.id", getIntent().getStringExtra("page.id"));
		TLog.log("page.org_name="+getIntent().getStringExtra("page.org_name"));
		params.put("page.order_type", "");
		params.put("page.order_filed", "");
		params.put("page.create_time_start", getIntent().getStringExtra("page.create_time_start"));
		params.put("page.create_time_end", getIntent().getStringExtra("page.create_time_end"));
		// Adds the one name filter that belongs to the group or member report being loaded; the
		// summary and per-capita reports add none.
		if (getIntent().getIntExtra("org_type", -1) == 3 || type==3) {/*备课组参数*/
			params.put("page.coordinary_name",  getIntent().getStringExtra("page.coordinary_name"));
		}else if(getIntent().getIntExtra("org_type", -1) == 4 || type==4){
			/*评课组参数*/
			params.put("page.evaluate_name",  getIntent().getStringExtra("page.evaluate_name"));
		}else if(getIntent().getIntExtra("org_type", -1) == 5 || type==5){
			/*机构成员的参数数据*/
			params.put("page.display_name",  getIntent().getStringExtra("page.display_name"));
		}
		// Tells the server which page to return; see the load-more click for how it advances.
		params.put("page.currentPage", currentPage);
		/*年级和学科信息*/
		if (getIntent().getIntExtra("org_type", -1) == 1||type==1) {
			params.put("page.grade",choices[2]?"grade":"");
			params.put("page.subject",choices[3]?"subject":"");
			params.put("page.flag_coordinary_finished",choices[5]?"1":"");
			params.put("page.flag_coordinary_unfinished",choices[6]?"1":"");
			params.put("page.flag_second_preparation",choices[7]?"1":"");
			params.put("page.flag_percent_coordinary",choices[8]?"1":"");
			params.put("page.flag_explain_lesson",choices[9]?"1":"");
			params.put("page.flag_evaluate_lesson",choices[10]?"1":"");
			params.put("page.flag_shared_lesson",choices[11]?"1":"");
			params.put("page.flag_listened_lesson",choices[12]?"1":"");
			params.put("page.flag_listened_person",choices[13]?"1":"");
			params.put("page.flag_resource",choices[15]?"1":"");
		}

		/*设置地址信息*/
		if (getIntent().getIntExtra("org_type", -1) != 5 && type!=5) {
			params.put(
					"page.location_town",
					"0".equals(getIntent().getStringExtra(
							"page.location_town")) ? "不限" : getIntent()
							.getStringExtra("page.location_town"));
			params.put(
					"page.location_province",
					"0".equals(getIntent().getStringExtra(
							"page.location_province")) ? "不限" : getIntent()
							.getStringExtra("page.location_province"));
			params.put(
					"page.location_city",
					"0".equals(getIntent().getStringExtra(
							"page.location_city")) ? "不限" : getIntent()
							.getStringExtra("page.location_city"));
		}
		// Stored in the field so onFinish below can dismiss it when the request ends, whatever the
		// outcome.
		progressDialog = new ProgressDialog(ShowReportUI.this);
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在加载中");
		progressDialog.show();
		TLog.log("progressDialog="+progressDialog.isShowing());
		SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {

			// Dismisses the progress dialog after success or failure alike.
			@Override
			public void onFinish() {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				super.onFinish();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				try {
					TLog.log("response="+new String(response));
					// Bodies that Utils.isOK rejects only raise a toast; nothing is appended or
					// hidden.
					if (Utils.isOK(response)) {
						// Summary and per-capita reports share one response shape, SavedReportInfo
						// with orgReports; the other kinds each have their own class and list
						// field.
						if (org_type == 1 || org_type==2 || type==1 || type==2) {
							/*机构*/
							SavedReportInfo orgReportInfo = GsonUtils.fromJson(
									response, SavedReportInfo.class);
							// A total of zero means no match, so save and download are hidden and
							// list is left as it was.
							if (orgReportInfo.nums == 0) {
								ToastUtils.show("没有符合条件的记录");
								save.setVisibility(View.GONE);
								download.setVisibility(View.GONE);
							} else {
								// Rows are appended, then the running size is compared with the
								// server total; e.g. with a total of 25 and 10 rows per page, the
								// third response brings the size to 25 and the footer turns off.
								list.addAll(orgReportInfo.orgReports);
								if (list.size() == orgReportInfo.nums) {
									laodmore.setText("已经没有了");
									laodmore.setClickable(false);
								}
								// The adapter is built once, on the first non-empty page, with the
								// same settings that decide its columns; later pages only notify
								// it.
								if (adapter == null) {
									TLog.log("list.size=" + list.size());
									adapter = new ShowReportAdapter(list,
											getBaseContext());
									adapter.setChoices(choices);
									adapter.setOrg_type(getIntent().getIntExtra("org_type", -1));
									adapter.setFlag(flag);
									adapter.setType(type);
									listView.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
								}
							}
						}else if (org_type==3 || type==3) {
							/*备课组*/
							ReportPregroupInfo reportPregroupInfo  = GsonUtils.fromJson(response, ReportPregroupInfo.class);
							// Same zero-total handling as the organization branch, applied to the
							// lesson-preparation group response.
							if (reportPregroupInfo.nums == 0) {
								ToastUtils.show("没有符合条件的记录");
								save.setVisibility(View.GONE);
								download.setVisibility(View.GONE);
							} else {
								// Appends this page's coordinaryReports and uses the same
								// size-equals-total test to stop further loading.
								list.addAll(reportPregroupInfo.coordinaryReports);
								if (list.size() == reportPregroupInfo.nums) {
									laodmore.setText("已经没有了");
									laodmore.setClickable(false);
								}
								if (adapter == null) {
									TLog.log("list.size=" + list.size());
									adapter = new ShowReportAdapter(list,
											getBaseContext());
									adapter.setChoices(choices);
									adapter.setOrg_type(getIntent().getIntExtra("org_type", -1));
									adapter.setFlag(flag);
									adapter.setType(type);
									listView.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
								}
							}
						} else if (org_type==4 || type==4) {
							/*评课*/
							EvaReportInfo evaReportInfo = GsonUtils.fromJson(response, EvaReportInfo.class);
							// Evaluation-group results follow the same pattern: a zero total hides
							// save and download.
							if (evaReportInfo.nums == 0) {
								ToastUtils.show("没有符合条件的记录");
								save.setVisibility(View.GONE);
								download.setVisibility(View.GONE);
							} else {
								// Appends evaluateReports; reaching nums disables the footer.
								list.addAll(evaReportInfo.evaluateReports);
								if (list.size() == evaReportInfo.nums) {
									laodmore.setText("已经没有了");
									laodmore.setClickable(false);
								}
								if (adapter == null) {
									TLog.log("list.size=" + list.size());
									adapter = new ShowReportAdapter(list,
											getBaseContext());
									adapter.setChoices(choices);
									adapter.setOrg_type(getIntent().getIntExtra("org_type", -1));
									adapter.setFlag(flag);
									adapter.setType(type);
									listView.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
								}
							}
						}else if (org_type==5 || type==5) {
							/*机构人员*/
							OrgPersonReportInfo orgPersonReportInfo = GsonUtils.fromJson(response, OrgPersonReportInfo.class);
							// Member results use OrgPersonReportInfo; zero rows hide save and
							// download as in the other branches.
							if (orgPersonReportInfo.nums==0) {
								ToastUtils.show("没有符合条件的记录");
								save.setVisibility(View.GONE);
								download.setVisibility(View.GONE);
							}else {
								// Appends personReports; reaching nums disables the footer.
								list.addAll(orgPersonReportInfo.personReports);
								if (list.size() == orgPersonReportInfo.nums) {
									laodmore.setText("已经没有了");
									laodmore.setClickable(false);
								}
								if (adapter == null) {
									TLog.log("list.size=" + list.size());
									adapter = new ShowReportAdapter(list,
											getBaseContext());
									adapter.setChoices(choices);
									adapter.setOrg_type(getIntent().getIntExtra("org_type", -1));
									adapter.setFlag(flag);
									adapter.setType(type);
									listView.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
								}
							}
						}
					} else {
						ToastUtils.show("获取数据错误");
					}
				} catch (Exception e) {
					ToastUtils.show("获取数据错误");
					e.printStackTrace();
				}
			}

			// A failed request leaves list and adapter untouched, so the user can tap load-more
			// again.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] response, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});

	}

	/**
	 * Adds a caption for every true entry of choices, taking its text from fileds at the same
	 * index, then adds two fixed start-time and end-time captions. E.g. choices {true, false,
	 * true} gives fileds[0], fileds[2] and then the two time captions.
	 */
	private void initTab() {
		/*初始化tab*/
		for (int i = 0; i < choices.length; i++) {
			if (choices[i]) {
				TLog.log("被选项：" + fileds[i]);
				FrameLayout textView = (FrameLayout) View.inflate(this,
						R.layout.report_text_item, null);
				((TextView) textView.getChildAt(0)).setText(fileds[i]);
				((TextView) textView.getChildAt(0)).setBackgroundColor(Color
						.parseColor("#56CDF5"));
				// Captions go into tab in index order; the adapter and showPersonalReport must
				// emit values in the same order for the columns to line up.
				tab.addView(textView);
			}
		}
		// These two trailing captions are added for every report that uses initTab, whatever was
		// chosen.
		FrameLayout start = (FrameLayout) View.inflate(this,
				R.layout.report_text_item, null);
		((TextView) start.getChildAt(0)).setText("起始时间");
		((TextView) start.getChildAt(0)).setBackgroundColor(Color
				.parseColor("#56CDF5"));
		tab.addView(start);
		FrameLayout end = (FrameLayout) View.inflate(this,
				R.layout.report_text_item, null);
		((TextView) end.getChildAt(0)).setText("截止时间");
		((TextView) end.getChildAt(0)).setBackgroundColor(Color
				.parseColor("#56CDF5"));
		tab.addView(end);

	}

	/*初始化活动报表界面*/
	protected void initActData() {
		// Builds a fresh parameter set for one page of the activity report; unlike initOrgSumData,
		// the location extras are sent as they are, with no "0" replacement.
		RequestParams params = new RequestParams();
		params.put("page.recent_time",
				getIntent().getIntExtra("page.recent_time", 0));
		params.put("page.org_name",
				getIntent().getStringExtra("page.org_name"));
		params.put("page.order_type", "");
		params.put("page.order_filed", "");
		// Same page counter as the organization load, advanced by the load-more click.
		params.put("page.currentPage", currentPage);
		params.put("page.location_town",
				getIntent().getStringExtra("page.location_town"));
		params.put("page.location_province",
				getIntent().getStringExtra("page.location_province"));
		params.put("page.location_city",
				getIntent().getStringExtra("page.location_city"));
		params.put("page.display_name",
				getIntent().getStringExtra("page.display_name"));
		params.put("page.create_time_start",
				getIntent().getStringExtra("page.create_time_start"));
		params.put("page.create_time_end",
				getIntent().getStringExtra("page.create_time_end"));
		params.put("page.activity_title",
				getIntent().getStringExtra("page.activity_title"));
		params.put("page.activity_organizer",
				getIntent().getStringExtra("page.activity_organizer"));
		// A local dialog that the user can neither cancel nor dismiss by touching outside while
		// the request runs.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在加载中");
		progressDialog.show();
		// All activity filters and the page number travel in params to a single endpoint.
		SokeApi.loadData("selectActivityReportList.html", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFinish() {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						super.onFinish();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						try {
							if (Utils.isOK(response)) {
								ActReportInfo actReportInfo = GsonUtils
										.fromJson(response,
												ActReportInfo.class);
								// Zero total hides save and download and leaves list unchanged.
								if (actReportInfo.nums == 0) {
									ToastUtils.show("没有符合条件的记录");
									save.setVisibility(View.GONE);
									download.setVisibility(View.GONE);
								} else {
									// Appends activityReports; when the size reaches nums the
									// footer says there is no more and stops responding.
									list.addAll(actReportInfo.activityReports);
									if (list.size() == actReportInfo.nums) {
										laodmore.setText("已经没有了");
										laodmore.setClickable(false);
									}
									// Unlike the organization branches, this adapter is given no
									// org_type.
									if (adapter == null) {
										TLog.log("list.size=" + list.size());
										adapter = new ShowReportAdapter(list,
												getBaseContext());
										adapter.setChoices(choices);
										adapter.setFlag(flag);
										adapter.setType(type);
										listView.setAdapter(adapter);
									} else {
										adapter.notifyDataSetChanged();
									}
								}
							} else {
								ToastUtils.show("获取数据错误");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});

	}

	/*个人报表信息的显示*/
	private void setInfo() {
		// Builds the saved personal report (type 6): for each count in personalReportFiledsInfo
		// above zero it adds a caption to tab and the matching value from personReportInfo to a
		// value layout, in a fixed field order. E.g. a count_login of 0 in the fields object
		// leaves out the login column entirely.
		LinearLayout layout = (LinearLayout) View.inflate(this,
				R.layout.report_item, null);
		// Values are stacked in the same order captions are added to tab, so value i lines up with
		// caption i.
		layout.setOrientation(LinearLayout.VERTICAL);
		// The presence test reads personalReportFiledsInfo, but the value displayed comes from
		// personReportInfo, a separate object.
		if(personalReportFiledsInfo.personReportInfo.count_preparation_finished>0){
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText("完成备课案数");
			((TextView) textView.getChildAt(0)).setBackgroundColor(Color
					.parseColor("#56CDF5"));
			tab.addView(textView);
			FrameLayout info = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) info.getChildAt(0)).setText(personReportInfo.count_preparation_finished+"");
			layout.addView(info);
		}
		if(personalReportFiledsInfo.personReportInfo.count_preparation_created>0){
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText("发起的集体备课数");
			((TextView) textView.getChildAt(0)).setBackgroundColor(Color
					.parseColor("#56CDF5"));
			tab.addView(textView);
			FrameLayout info = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) info.getChildAt(0)).setText(personReportInfo.count_preparation_created+"");
			layout.addView(info);
		}
		if(personalReportFiledsInfo.personReportInfo.count_coordinary_preparation>0){
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText("参与协同备课数");
			((TextView) textView.getChildAt(0)).setBackgroundColor(Color
					.parseColor("#56CDF5"));
			tab.addView(textView);
			FrameLayout info = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) info.getChildAt(0)).setText(personReportInfo.count_coordinary_preparation+"");
			layout.addView(info);
		}
		if(personalReportFiledsInfo.personReportInfo.count_coordinary>0){
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText("提交协同的记录数");
			((TextView) textView.getChildAt(0)).setBackgroundColor(Color
					.parseColor("#56CDF5"));
			tab.addView(textView);
			FrameLayout info = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) info.getChildAt(0)).setText(personReportInfo.count_coordinary+"");
			layout.addView(info);
		}
		if(personalReportFiledsInfo.personReportInfo.count_second_preparation>0){
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText("完成的二次备课数");
			((TextView) textView.getChildAt(0)).setBackgroundColor(Color
					.parseColor("#56CDF5"));
			tab.addView(textView);
			FrameLayout info = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) info.getChildAt(0)).setText(personReportInfo.count_second_preparation+"");
			layout.addView(info);
		}
		if(personalReportFiledsInfo.personReportInfo.count_explain_lesson>0){
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText("完成的说课数");
			((TextView) textView.getChildAt(0)).setBackgroundColor(Color
					.parseColor("#56CDF5"));
			tab.addView(textView);
			FrameLayout info = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) info.getChildAt(0)).setText(personReportInfo.count_explain_lesson+"");
			layout.addView(info);
		}
		if(personalReportFiledsInfo.personReportInfo.count_shared_lesson>0){
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText("发布听课数");
			((TextView) textView.getChildAt(0)).setBackgroundColor(Color
					.parseColor("#56CDF5"));
			tab.addView(textView);
			FrameLayout info = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) info.getChildAt(0)).setText(personReportInfo.count_shared_lesson+"");
			layout.addView(info);
		}
		if(personalReportFiledsInfo.personReportInfo.count_listened_lesson>0){
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText("参加公开听课数");
			((TextView) textView.getChildAt(0)).setBackgroundColor(Color
					.parseColor("#56CDF5"));
			tab.addView(textView);
			FrameLayout info = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) info.getChildAt(0)).setText(personReportInfo.count_listened_lesson+"");
			layout.addView(info);
		}
		if(personalReportFiledsInfo.personReportInfo.count_evaluate_create>0){
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText("发布评课数");
			((TextView) textView.getChildAt(0)).setBackgroundColor(Color
					.parseColor("#56CDF5"));
			tab.addView(textView);
			FrameLayout info = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) info.getChildAt(0)).setText(personReportInfo.count_evaluate_create+"");
			layout.addView(info);
		}
		if(personalReportFiledsInfo.personReportInfo.count_evaluated_lesson>0){
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText("评课次数");
			((TextView) textView.getChildAt(0)).setBackgroundColor(Color
					.parseColor("#56CDF5"));
			tab.addView(textView);
			FrameLayout info = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) info.getChildAt(0)).setText(personReportInfo.count_evaluated_lesson+"");
			layout.addView(info);
		}
		if(personalReportFiledsInfo.personReportInfo.count_resource_upload>0){
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText("上传资源数");
			((TextView) textView.getChildAt(0)).setBackgroundColor(Color
					.parseColor("#56CDF5"));
			tab.addView(textView);
			FrameLayout info = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) info.getChildAt(0)).setText(personReportInfo.count_resource_upload+"");
			layout.addView(info);
		}
		if(personalReportFiledsInfo.personReportInfo.count_resource_download>0){
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText("资源被下载次数");
			((TextView) textView.getChildAt(0)).setBackgroundColor(Color
					.parseColor("#56CDF5"));
			tab.addView(textView);
			FrameLayout info = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) info.getChildAt(0)).setText(personReportInfo.count_resource_download+"");
			layout.addView(info);
		}
		if(personalReportFiledsInfo.personReportInfo.count_recommend>0){
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText("邀请好友个数");
			((TextView) textView.getChildAt(0)).setBackgroundColor(Color
					.parseColor("#56CDF5"));
			tab.addView(textView);
			FrameLayout info = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) info.getChildAt(0)).setText(personReportInfo.count_recommend+"");
			layout.addView(info);
		}
		// Online time follows the same rule: shown only when its count in the fields object is
		// above zero.
		if(personalReportFiledsInfo.personReportInfo.count_online>0){
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText("在线时长(h)");
			((TextView) textView.getChildAt(0)).setBackgroundColor(Color
					.parseColor("#56CDF5"));
			tab.addView(textView);
			FrameLayout info = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) info.getChildAt(0)).setText(personReportInfo.count_online+"");
			layout.addView(info);
		}
		// Last of the count columns; after it come the fixed start and end date columns.
		if(personalReportFiledsInfo.personReportInfo.count_login>0){
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText("登录次数");
			((TextView) textView.getChildAt(0)).setBackgroundColor(Color
					.parseColor("#56CDF5"));
			tab.addView(textView);
			FrameLayout info = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) info.getChildAt(0)).setText(personReportInfo.count_login+"");
			layout.addView(info);
		}
		/*起始时间和截至时间*/
		FrameLayout start = (FrameLayout) View.inflate(this,
				R.layout.report_text_item, null);
		((TextView) start.getChildAt(0)).setText("起始时间");
		((TextView) start.getChildAt(0)).setBackgroundColor(Color
				.parseColor("#56CDF5"));
		// The date captions are added unconditionally after the count captions, mirroring initTab.
		tab.addView(start);
		FrameLayout end = (FrameLayout) View.inflate(this,
				R.layout.report_text_item, null);
		((TextView) end.getChildAt(0)).setText("截止时间");
		((TextView) end.getChildAt(0)).setBackgroundColor(Color
				.parseColor("#56CDF5"));
		tab.addView(end);
		
		/*日期的显示*/
		FrameLayout startInfo = (FrameLayout) View.inflate(this,
				R.layout.report_text_item, null);
		((TextView) startInfo.getChildAt(0)).setText(personReportInfo.create_time_start.split("T")[0]);
		// Keeps the text before the first "T", so a value like "dayT10:30:00" shows as "day"; a
		// value with no "T" is shown whole.
		layout.addView(startInfo);

		FrameLayout endInfo = (FrameLayout) View.inflate(this,
				R.layout.report_text_item, null);
		((TextView) endInfo.getChildAt(0)).setText(personReportInfo.create_time_end.split("T")[0]);
		// End date uses the same split, and both values go last in the value layout to match the
		// last two captions.
		layout.addView(endInfo);


		((LinearLayout) findViewById(R.id.main)).addView(layout);

	}

	/*个人报表*/
	private void showPersonalReport() {

		/*首先添加选择了的tab,再显示出具体的数据*/
		params.put("personReport.type", 2);
		// For flag 1, adds the value of each chosen field to a value layout in index order 0–14,
		// matching the captions initTab placed, and puts a personReport flag of 1 into the shared
		// params for each chosen field so a later save carries them.
		LinearLayout layout = (LinearLayout) View.inflate(this,
				R.layout.report_item, null);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Index 0 is finished preparations; each following block handles the next index in the
		// same fixed order.
		if (choices[0]) {
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText(personReportInfo.count_preparation_finished+"");
			layout.addView(textView);
			params.put("personReport.count_preparation_finished", 1);
		}
		if (choices[1]) {
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText(personReportInfo.count_preparation_created+"");
			layout.addView(textView);
			params.put("personReport.count_preparation_created", 1);
		}
		if (choices[2]) {
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText(personReportInfo.count_coordinary_preparation+"");
			layout.addView(textView);
			params.put("personReport.count_coordinary_preparation", 1);
		}
		if (choices[3]) {
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText(personReportInfo.count_coordinary+"");
			layout.addView(textView);
			params.put("personReport.count_coordinary", 1);
		}
		if (choices[4]) {
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText(personReportInfo.count_second_preparation+"");
			layout.addView(textView);
			params.put("personReport.count_second_preparation", 1);
		}
		if (choices[5]) {
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText(personReportInfo.count_explain_lesson+"");
			layout.addView(textView);
			params.put("personReport.count_explain_lesson", 1);
		}
		if (choices[6]) {
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText(personReportInfo.count_shared_lesson+"");
			layout.addView(textView);
			params.put("personReport.count_shared_lesson", 1);
		}
		if (choices[7]) {
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText(personReportInfo.count_listened_lesson+"");
			layout.addView(textView);
			params.put("personReport.count_listened_lesson", 1);
		}
		// Index 8 is count_evaluate_create; the same index-to-field mapping is used by the flag 1
		// download query and by setParames.
		if (choices[8]) {
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText(personReportInfo.count_evaluate_create+"");
			layout.addView(textView);
			params.put("personReport.count_evaluate_create", 1);
		}
		if (choices[9]) {
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText(personReportInfo.count_evaluated_lesson+"");
			layout.addView(textView);
			params.put("personReport.count_evaluated_lesson", 1);
		}
		if (choices[10]) {
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText(personReportInfo.count_resource_upload+"");
			layout.addView(textView);
			params.put("personReport.count_resource_upload", 1);
		}
		if (choices[11]) {
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText(personReportInfo.count_resource_download+"");
			layout.addView(textView);
			params.put("personReport.count_resource_download", 1);
		}
		if (choices[12]) {
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText(personReportInfo.count_recommend+"");
			layout.addView(textView);
			params.put("personReport.count_recommend", 1);
		}
		if (choices[13]) {
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText(personReportInfo.count_online+"");
			layout.addView(textView);
			params.put("personReport.count_online", 1);
		}
		if (choices[14]) {
			FrameLayout textView = (FrameLayout) View.inflate(this,
					R.layout.report_text_item, null);
			((TextView) textView.getChildAt(0)).setText(personReportInfo.count_login+"");
			// Login is index 14, the last personal field; the order of the put and addView here
			// does not affect the result.
			params.put("personReport.count_login", 1);
			layout.addView(textView);
		}

		/* 添加起始时间和结束时间 */
		FrameLayout start = (FrameLayout) View.inflate(this,
				R.layout.report_text_item, null);
		((TextView) start.getChildAt(0)).setText(personReportInfo.create_time_start.split("T")[0]);
		// Start and end values are appended last, matching the two fixed captions initTab added
		// after the chosen ones.
		layout.addView(start);

		FrameLayout end = (FrameLayout) View.inflate(this,
				R.layout.report_text_item, null);
		((TextView) end.getChildAt(0)).setText(personReportInfo.create_time_end.split("T")[0]);
		layout.addView(end);

		/* 添加时间信息到参数上 */
		params.put("personReport.create_time_start",
				getIntent().getStringExtra("start"));
		// These times come from the "start" and "end" extras; setParames puts the same keys again
		// from personReportInfo before a save.
		params.put("personReport.create_time_end",
				getIntent().getStringExtra("end"));

		((LinearLayout) findViewById(R.id.main)).addView(layout);

	}

	/**
	 * Dispatches by view id; the title-bar child is expected to carry the back id, since only that
	 * case calls finish.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Save is reachable only for live reports, since initBarTint hides the button otherwise.
		case R.id.save: {
			saveReport();
		}
			break;
		case R.id.back:
			finish();
			break;
		// Live reports (flag 1–3) ask for a file name first; saved reports go straight to
		// downloadReprot, which names the file from the page.title extra.
		case R.id.download: {
			if (flag == 1 || flag == 2 ||flag==3) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("保存文件名称");
				final EditText editText = new EditText(this);
				builder.setView(editText);
				builder.setNegativeButton("取消", null);
				builder.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The trimmed text is used only for the emptiness test; reportName
								// keeps the text as typed, surrounding spaces included.
								if (TextUtils.isEmpty(editText.getText()
										.toString().trim())) {
									ToastUtils.show("您还没有设置报表名称");
								} else {
									reportName = editText.getText().toString();
									downloadReprot();
								}

							}
						});
				builder.show();
			}else{
				//其他通过下载保存的数据
				downloadReprot();
			}
			
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the relative download URL for the current report kind, then fetches it into an .xls
	 * file unless that file already exists. Live reports get their title from reportName; saved
	 * ones from the page.title extra.
	 */
	private void downloadReprot() {
		StringBuffer buffer = new StringBuffer();
		switch (flag) {
		// Personal report columns are sent as 1 or 0 per choice, using the same index-to-field
		// mapping as showPersonalReport.
		case 1:
			/* 个人报表 */
			buffer.append("downloadMyReport.html?");
			buffer.append("page.count_preparation_finished="
					+ (choices[0] ? 1 : 0) + "&");
			buffer.append("page.count_preparation_created="
					+ (choices[1] ? 1 : 0) + "&");
			buffer.append("page.count_coordinary_preparation="
					+ (choices[2] ? 1 : 0) + "&");
			buffer.append("page.count_coordinary=" + (choices[3] ? 1 : 0) + "&");
			buffer.append("page.count_second_preparation="
					+ (choices[4] ? 1 : 0) + "&");
			buffer.append("page.count_explain_lesson=" + (choices[5] ? 1 : 0)
					+ "&");
			buffer.append("page.count_evaluate_create=" + (choices[8] ? 1 : 0)
					+ "&");
			buffer.append("page.count_shared_lesson=" + (choices[6] ? 1 : 0)
					+ "&");
			buffer.append("page.count_listened_lesson=" + (choices[7] ? 1 : 0)
					+ "&");
			buffer.append("page.count_evaluated_lesson="
					+ (choices[9] ? 1 : 0) + "&");
			buffer.append("page.count_resource_upload=" + (choices[10] ? 1 : 0)
					+ "&");
			buffer.append("page.count_resource_download="
					+ (choices[11] ? 1 : 0) + "&");
			buffer.append("page.count_recommend=" + (choices[12] ? 1 : 0) + "&");
			buffer.append("page.count_online=" + (choices[13] ? 1 : 0) + "&");
			buffer.append("page.count_login=" + (choices[14] ? 1 : 0) + "&");
			// Null time extras become empty values here, whereas the other helpers concatenate a
			// missing extra as the text null.
			buffer.append("page.create_time_start="
					+ (getIntent().getStringExtra("page.create_time_start") == null ? ""
							: getIntent()
									.getStringExtra("page.create_time_start"))
					+ "&");
			buffer.append("page.create_time_end="
					+ (getIntent().getStringExtra("page.create_time_end") == null ? ""
							: getIntent()
									.getStringExtra("page.create_time_end"))
					+ "&");
			buffer.append("page.recent_time="
					+ getIntent().getIntExtra("page.recent_time", 0) + "&");
			// The title is the last parameter, so it carries no trailing "&".
			buffer.append("page." + "title=" + reportName);
			break;
		case 2:
			setActReportDownUrl(buffer);
			break;
		// Live organization reports pick their URL helper by org_type.
		case 3:
			/*机构配置表*/
			switch (getIntent().getIntExtra("org_type", -1)) {
			case 1:
				setOrgSumReportInfo(buffer);
				break;
			case 2:
				setOrgPerReportDownUrl(buffer);
				break;
			case 3:
				setPregroupReportDownUrl(buffer);
				break;
			case 4:
				setEvagroupReportDownUrl(buffer);
				break;
			case 5:
				setPerReportDownUrl(buffer);
				break;
			}
			break;
		// Saved reports pick the same helpers by type; type 6 is built inline and type 7 reuses
		// the activity helper.
		default:
			/*从保存过的报表中过来的*/
			switch (type) {
			case 1://机构综合报表
				setOrgSumReportInfo(buffer);
				break;
			case 2://机构人均报表
				setOrgPerReportDownUrl(buffer);
				break;
			case 3://备课组综合
				setPregroupReportDownUrl(buffer);
				break;
			case 4://评课组综合
				setEvagroupReportDownUrl(buffer);
				break;
			case 5://机构成员报表
				setPerReportDownUrl(buffer);
				break;
			// For a saved personal report the stored counts themselves are sent as the field
			// values, not a 1 or 0 taken from choices.
			case 6://个人保存的报表
				buffer.append("downloadMyReport.html?");
					buffer.append("page.count_preparation_finished="
							+ personalReportFiledsInfo.personReportInfo.count_preparation_finished + "&");
					buffer.append("page.count_preparation_created="
							+ personalReportFiledsInfo.personReportInfo.count_preparation_created + "&");
					buffer.append("page.count_coordinary_preparation="
							+ personalReportFiledsInfo.personReportInfo.count_coordinary_preparation + "&");
					buffer.append("page.count_coordinary=" + personalReportFiledsInfo.personReportInfo.count_coordinary + "&");
					buffer.append("page.count_second_preparation="
							+ personalReportFiledsInfo.personReportInfo.count_second_preparation + "&");
					buffer.append("page.count_explain_lesson=" + personalReportFiledsInfo.personReportInfo.count_explain_lesson + "&");
					buffer.append("page.count_evaluate_create=" + personalReportFiledsInfo.personReportInfo.count_evaluate_create + "&");
					buffer.append("page.count_shared_lesson=" + personalReportFiledsInfo.personReportInfo.count_shared_lesson + "&");
					buffer.append("page.count_listened_lesson=" + personalReportFiledsInfo.personReportInfo.count_listened_lesson
							+ "&");
					buffer.append("page.count_evaluated_lesson="
							+  personalReportFiledsInfo.personReportInfo.count_evaluated_lesson + "&");
					buffer.append("page.count_resource_upload=" + personalReportFiledsInfo.personReportInfo.count_resource_upload + "&");
					buffer.append("page.count_resource_download=" + personalReportFiledsInfo.personReportInfo.count_resource_download
							 + "&");
					buffer.append("page.count_recommend=" + personalReportFiledsInfo.personReportInfo.count_recommend + "&");
					buffer.append("page.count_online=" + personalReportFiledsInfo.personReportInfo.count_online + "&");
					buffer.append("page.count_login=" + personalReportFiledsInfo.personReportInfo.count_login + "&");
					buffer.append("page.create_time_start="
							+ getIntent().getStringExtra("page.create_time_start") + "&");
					buffer.append("page.create_time_end="
							+ getIntent().getStringExtra("page.create_time_end") + "&");
					buffer.append("page.recent_time="
							+ getIntent().getIntExtra("page.recent_time", 0) + "&");
					buffer.append("page.title=" + getIntent().getStringExtra("page.title"));
				break;
			case 7://活动报表
				setActReportDownUrl(buffer);
				break;
			}
			break;
		}
		// The report folder is created on demand before any file path inside it is built.
		final File filePath = new File(DownloadUtils.DOWN_REPORT);
		if (!filePath.exists()) {
			//创建文件目录
			filePath.mkdirs();
		}
		TLog.log("url="+buffer.toString());
		// Live reports are named after the text typed in the dialog, saved ones after their stored
		// title; e.g. a name "q1" gives "q1.xls" in the report folder.
		if (flag == 1 || flag == 2 || flag==3) {
			file_name = new File(filePath, reportName + ".xls");
		}else{
			//从保存报表中过来的
			file_name =  new File(filePath, getIntent().getStringExtra("page.title") + ".xls");
		}
		
		// An existing file with that name stops the download before any request, so a second
		// download of the same name only shows a toast.
		if (file_name.exists()) {
			ToastUtils.show("您已经下载过这个报表");
		} else {
			// A local dialog per download; onFinish dismisses it before deciding which message or
			// prompt to show.
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("提示");
			progressDialog.setMessage("正在加载中");
			progressDialog.show();
			// No separate params are passed; every value travels in the query string already
			// built.
			SokeApi.getData(buffer.toString(), null,
					new AsyncHttpResponseHandler() {

						// refused is set when the server answers that the file cannot be
						// downloaded, while unable marks an error body or a failed request.
						private boolean refused;
						private boolean unable;

						// The async handler calls onFinish after onSuccess or onFailure, so the
						// flags they set are final here and decide between a toast and the offer
						// to open the file.
						@Override
						public void onFinish() {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							super.onFinish();
							// unable is checked before refused, so a failed request shows the
							// resource error even if refused was also set.
							if (unable) {
								ToastUtils.show("资源异常");
							} else if (refused) {
								ToastUtils.show("该资源无法下载");
							} else {
								/*询问是否直接打开文件*/
								AlertDialog.Builder builder = new AlertDialog.Builder(ShowReportUI.this);
								builder.setTitle("提示");
								builder.setMessage("是否打开该文件");
								builder.setNegativeButton("取消", null);
								builder.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										DownloadUtils.openFile(ShowReportUI.this, file_name);
									}
								});
								builder.show();
							}
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] response) {
							// A non-200 status or an empty body counts as unable.
							if (statusCode == 200 && response.length > 0) {
								// 可以下载的
								if (response.length == "Error!".length()
										&& "Error!".equals(new String(response))) {
									unable = true;
								} else if (response.length == "{\"state\":\"2\"}"
										.length()
										&& "{\"state\":\"2\"}"
												.equals(new String(response))) {
									refused = true;
								} else {
									// Any other 200 body is treated as the file content itself.
									unable = false;
									// The bytes go to file_name, the same path later passed to
									// DownloadUtils.openFile; a write error removes the file and is reported.
									FileOutputStream fileOut = null;
									try {
										fileOut = new FileOutputStream(
												file_name);
										fileOut.write(response);
										fileOut.flush();
									} catch (Exception e) {
										unable = true;
										file_name.delete();
										e.printStackTrace();
									} finally {
										if (fileOut != null) {
											try {
												fileOut.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
								}
							} else {
								// 资源异常
								unable = true;
							}
						}

						// Network or HTTP failures set unable, so onFinish shows the resource
						// error toast.
						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] response,
								Throwable error) {
							unable = true;
						}
					});
		}
	}

	/**
	 * Evaluation-group download: columns come from choices 3–6, since indexes 0–2 are the name,
	 * organization and location filters in setParames. A missing string extra appears as the text
	 * null in the query.
	 */
	private void setEvagroupReportDownUrl(StringBuffer buffer) {
		buffer.append("downloadEvaluateReport.html?");
		buffer.append("page.org_name="
				+ getIntent().getStringExtra("page.org_name") + "&");
		buffer.append("page.evaluate_name="
				+ getIntent().getStringExtra("page.evaluate_name") + "&");
		buffer.append("page.location_province="
				+ getIntent().getStringExtra("page.location_province")
				+ "&");
		buffer.append("page.location_city="
				+ getIntent().getStringExtra("page.location_city") + "&");
		buffer.append("page.location_town="
				+ getIntent().getStringExtra("page.location_town") + "&");
		buffer.append("page.count_member=" + (choices[3] ? 1 : 0) + "&");
		buffer.append("page.count_evaluate_lesson="
				+ (choices[4] ? 1 : 0) + "&");
		buffer.append("page.count_evaluated_lesson=" + (choices[5] ? 1 : 0)
				+ "&");
		buffer.append("page.avg_evaluated_lesson=" + (choices[6] ? 1 : 0)
				+ "&");
		buffer.append("page.create_time_start="
				+ getIntent().getStringExtra("page.create_time_start") + "&");
		buffer.append("page.create_time_end="
				+ getIntent().getStringExtra("page.create_time_end") + "&");
		buffer.append("page.recent_time="
				+ getIntent().getIntExtra("page.recent_time", 0) + "&");
		// Live organization reports (flag 3) use the name typed for the download; saved ones reuse
		// their stored title.
		if (flag == 3) {
			buffer.append("page.title="+reportName);
		}else{
			buffer.append("page.title=" + getIntent().getStringExtra("page.title")
					);
		}
	}

	/**
	 * Member report download: columns come from choices 2–18, since indexes 0 and 1 are the
	 * display-name and organization filters.
	 */
	private void setPerReportDownUrl(StringBuffer buffer) {
		buffer.append("downloadPersonReport.html?");
		buffer.append("page.org_name="
				+ getIntent().getStringExtra("page.org_name") + "&");
		buffer.append("page.display_name="
				+ getIntent().getStringExtra("page.display_name") + "&");
		buffer.append("page.location_province="
				+ getIntent().getStringExtra("page.location_province")
				+ "&");
		buffer.append("page.location_city="
				+ getIntent().getStringExtra("page.location_city") + "&");
		buffer.append("page.location_town="
				+ getIntent().getStringExtra("page.location_town") + "&");
		buffer.append("page.count_preparation_finished="
				+ (choices[2] ? 1 : 0) + "&");
		buffer.append("page.count_preparation_created="
				+ (choices[3] ? 1 : 0) + "&");
		buffer.append("page.count_coordinary_preparation="
				+ (choices[4] ? 1 : 0) + "&");
		buffer.append("page.count_second_preparation="
				+ (choices[5] ? 1 : 0) + "&");
		buffer.append("page.count_explain_lesson=" + (choices[6] ? 1 : 0)
				+ "&");
		buffer.append("page.count_shared_lesson=" + (choices[7] ? 1 : 0)
				+ "&");
		buffer.append("page.count_listened_lesson=" + (choices[8] ? 1 : 0)
				+ "&");
		buffer.append("page.count_evaluate_create=" + (choices[9] ? 1 : 0)
				+ "&");
		buffer.append("page.count_evaluated_lesson="
				+ (choices[10] ? 1 : 0) + "&");
		buffer.append("page.count_coordinary=" + (choices[11] ? 1 : 0) + "&");
		buffer.append("page.count_coordinary_accepted="
				+ (choices[12] ? 1 : 0) + "&");
		buffer.append("page.count_coordinary_unaccepted="
				+ (choices[13] ? 1 : 0) + "&");
		buffer.append("page.count_resource_upload=" + (choices[14] ? 1 : 0)
				+ "&");
		buffer.append("page.count_resource_download="
				+ (choices[15] ? 1 : 0) + "&");
		buffer.append("page.count_recommend=" + (choices[16] ? 1 : 0) + "&");
		buffer.append("page.count_online=" + (choices[17] ? 1 : 0) + "&");
		buffer.append("page.count_login=" + (choices[18] ? 1 : 0) + "&");
		buffer.append("page.create_time_start="
				+ getIntent().getStringExtra("page.create_time_start") + "&");
		buffer.append("page.create_time_end="
				+ getIntent().getStringExtra("page.create_time_end") + "&");
		buffer.append("page.recent_time="
				+ getIntent().getIntExtra("page.recent_time", 0) + "&");
		// Same title rule as the other organization helpers: reportName for flag 3, the page.title
		// extra otherwise.
		if (flag == 3) {
			buffer.append("page.title="+reportName);
		}else{
			buffer.append("page." + "title=" + getIntent().getStringExtra("page.title")
					);
		}
	}

	/**
	 * Lesson-preparation group download: columns come from choices 3–8, after the group name,
	 * organization and location filters at 0–2.
	 */
	private void setPregroupReportDownUrl(StringBuffer buffer) {
		buffer.append("downloadCoordinaryReport.html?");
		buffer.append("page.org_name="
				+ getIntent().getStringExtra("page.org_name") + "&");
		buffer.append("page.coordinary_name="
				+ getIntent().getStringExtra("page.coordinary_name") + "&");
		buffer.append("page.location_province="
				+ getIntent().getStringExtra("page.location_province")
				+ "&");
		buffer.append("page.location_city="
				+ getIntent().getStringExtra("page.location_city") + "&");
		buffer.append("page.location_town="
				+ getIntent().getStringExtra("page.location_town") + "&");
		buffer.append("page.first_reviewer=" + (choices[3] ? 1 : 0) + "&");
		buffer.append("page.count_member=" + (choices[4] ? 1 : 0) + "&");
		buffer.append("page.count_preparation_created=" + (choices[5] ? 1 : 0)
				+ "&");
		buffer.append("page.count_coordinary_finished="
				+ (choices[6] ? 1 : 0) + "&");
		buffer.append("page.count_second_preparation="
				+ (choices[7] ? 1 : 0) + "&");
		buffer.append("page.count_explain_lesson=" + (choices[8] ? 1 : 0)
				+ "&");
		buffer.append("page.create_time_start="
				+ getIntent().getStringExtra("page.create_time_start") + "&");
		buffer.append("page.create_time_end="
				+ getIntent().getStringExtra("page.create_time_end") + "&");
		buffer.append("page.recent_time="
				+ getIntent().getIntExtra("page.recent_time", 0) + "&");
		// flag 3 takes the typed name; saved reports use their stored title.
		if (flag == 3) {
			buffer.append("page.title="+reportName);
		}else{
			buffer.append("page." + "title=" + getIntent().getStringExtra("page.title")
					);
		}
	}

	/**
	 * Per-capita organization download: columns come from choices 2–12, after the organization and
	 * location filters at 0 and 1.
	 */
	private void setOrgPerReportDownUrl(StringBuffer buffer) {
		buffer.append("downloadAVGOrgReport.html?");
		buffer.append("page.org_name="
				+ getIntent().getStringExtra("page.org_name") + "&");
		buffer.append("page.location_province="
				+ getIntent().getStringExtra("page.location_province")
				+ "&");
		buffer.append("page.location_city="
				+ getIntent().getStringExtra("page.location_city") + "&");
		buffer.append("page.location_town="
				+ getIntent().getStringExtra("page.location_town") + "&");
		buffer.append("page.count_member=" + (choices[2] ? 1 : 0) + "&");
		buffer.append("page.count_coordinary_finished="
				+ (choices[3] ? 1 : 0) + "&");
		buffer.append("page.count_coordinary_unfinished="
				+ (choices[4] ? 1 : 0) + "&");
		buffer.append("page.count_second_preparation="
				+ (choices[5] ? 1 : 0) + "&");
		buffer.append("page.count_explain_lesson=" + (choices[6] ? 1 : 0)
				+ "&");
		buffer.append("page.count_evaluate_lesson=" + (choices[7] ? 1 : 0)
				+ "&");
		buffer.append("page.count_shared_lesson=" + (choices[8] ? 1 : 0)
				+ "&");
		buffer.append("page.count_listened_lesson=" + (choices[9] ? 1 : 0)
				+ "&");
		buffer.append("page.count_resource=" + (choices[10] ? 1 : 0) + "&");
		buffer.append("page.count_online=" + (choices[11] ? 1 : 0) + "&");
		buffer.append("page.count_login=" + (choices[12] ? 1 : 0) + "&");
		buffer.append("page.create_time_start="
				+ getIntent().getStringExtra("page.create_time_start") + "&");
		buffer.append("page.create_time_end="
				+ getIntent().getStringExtra("page.create_time_end") + "&");
		buffer.append("page.recent_time="
				+ getIntent().getIntExtra("page.recent_time", 0) + "&");
		// Title from reportName for a live report, from the page.title extra for a saved one.
		if (flag == 3) {
			buffer.append("page.title="+reportName);
		}else{
			buffer.append("page." + "title=" + getIntent().getStringExtra("page.title")
					);
		}
	}

	/**
	 * Organization summary download. Choosing grade or subject (index 2 or 3) selects a grouped
	 * endpoint that appends only the chosen flags; otherwise each column is sent as 1 or 0 along
	 * with the time range. Both paths then share the organization, location, member, online and
	 * login parameters.
	 */
	private void setOrgSumReportInfo(StringBuffer buffer) {
		// E.g. choices[2] true and choices[3] false produce page.grade=grade&page.subject=&
		// followed by the chosen flags.
		if (choices[2] || choices[3]) {
			buffer.append("downloadOrgReportForSubjectAndGrade.html?");
			buffer.append("page.grade="
					+ (choices[2] ? "grade" : "") + "&");
			buffer.append("page.subject="
					+ (choices[3] ? "subject" : "") + "&");
			// In this grouped path only true choices add a parameter; index 8 is not sent at all.
			if (choices[5]) {
				buffer.append("page.flag_coordinary_finished=1&");
			}

			if (choices[6]) {
				buffer.append("page.flag_coordinary_unfinished=1&");
			}

			if (choices[7]) {
				buffer.append("page.flag_co_second_preparation=1&");
			}

			if (choices[9]) {
				buffer.append("page.flag_explain_lesson=1&");
			}

			if (choices[10]) {
				buffer.append("page.flag_evaluate_lesson=1&");
			}

			if (choices[11]) {
				buffer.append("page.flag_shared_lesson=1&");
			}

			if (choices[12]) {
				buffer.append("page.flag_listened_lesson=1&");
			}

			if (choices[13]) {
				buffer.append("page.flag_listened_person=1&");
			}

			if (choices[14]) {
				buffer.append("page.flag_resource=1&");
			}

		} else {
			// The ungrouped path sends every column as 1 or 0 and adds the start and end times,
			// which the grouped path leaves out.
			buffer.append("downloadActivityReport.html?");
			buffer.append("page.count_coordinary_finished="
					+ (choices[5] ? 1 : 0) + "&");
			buffer.append("page.count_coordinary_unfinished="
					+ (choices[6] ? 1 : 0) + "&");
			buffer.append("page.count_second_preparation="
					+ (choices[7] ? 1 : 0) + "&");
			buffer.append("page.percentage_coordinary_finished="
					+ (choices[8] ? 1 : 0) + "&");
			buffer.append("page.count_explain_lesson=" + (choices[9] ? 1 : 0)
					+ "&");
			buffer.append("page.count_evaluate_lesson=" + (choices[10] ? 1 : 0)
					+ "&");
			buffer.append("page.count_shared_lesson=" + (choices[11] ? 1 : 0)
					+ "&");
			buffer.append("page.count_listened_lesson="
					+ (choices[12] ? 1 : 0) + "&");
			buffer.append("page.count_listened_person="
					+ (choices[13] ? 1 : 0) + "&");
			buffer.append("page.count_resource=" + (choices[14] ? 1 : 0) + "&");
			buffer.append("page.create_time_start="
					+ getIntent().getStringExtra("page.create_time_start") + "&");
			buffer.append("page.create_time_end="
					+ getIntent().getStringExtra("page.create_time_end") + "&");
		}
		buffer.append("page.org_name="
				+ getIntent().getStringExtra("page.org_name") + "&");
		buffer.append("page.location_province="
				+ getIntent().getStringExtra("page.location_province")
				+ "&");
		buffer.append("page.location_city="
				+ getIntent().getStringExtra("page.location_city") + "&");
		buffer.append("page.location_town="
				+ getIntent().getStringExtra("page.location_town") + "&");
		// Shared tail for both paths: member count is index 4, online index 15 and login index 16.
		buffer.append("page.count_member=" + (choices[4] ? 1 : 0) + "&");
		
		buffer.append("page.count_online=" + (choices[15] ? 1 : 0)
				+ "&");
		buffer.append("page.count_login=" + (choices[16] ? 1 : 0) + "&");
		// For live reports (flag 3) the query ends with recent_time and carries no title; saved
		// reports add page.title from the extra.
		if (flag == 3) {
			buffer.append("page.recent_time="
					+ getIntent().getIntExtra("page.recent_time", 0)+"");
		}else{
			buffer.append("page.recent_time="
					+ getIntent().getIntExtra("page.recent_time", 0)+ "&");
			buffer.append("page." + "title=" + getIntent().getStringExtra("page.title")
					);
		}
	}

	/**
	 * Activity report download: choices 5–13 are the columns, after the title, organizer, display
	 * name, organization and location filters at 0–4.
	 */
	private void setActReportDownUrl(StringBuffer buffer) {
		buffer.append("downloadActivityReport.html?");
		buffer.append("page.activity_title="
				+ getIntent().getStringExtra("page.activity_title") + "&");
		buffer.append("page.activity_organizer="
				+ getIntent().getStringExtra("page.activity_organizer")
				+ "&");
		buffer.append("page.display_name="
				+ getIntent().getStringExtra("page.display_name") + "&");
		buffer.append("page.org_name="
				+ getIntent().getStringExtra("page.org_name") + "&");
		buffer.append("page.location_province="
				+ getIntent().getStringExtra("page.location_province")
				+ "&");
		buffer.append("page.location_city="
				+ getIntent().getStringExtra("page.location_city") + "&");
		buffer.append("page.location_town="
				+ getIntent().getStringExtra("page.location_town") + "&");
		buffer.append("page.count_coordinary=" + (choices[5] ? 1 : 0) + "&");
		buffer.append("page.count_second_preparation="
				+ (choices[6] ? 1 : 0) + "&");
		buffer.append("page.count_explain_lesson=" + (choices[7] ? 1 : 0)
				+ "&");
		buffer.append("page.coordinary_point=" + (choices[8] ? 1 : 0) + "&");
		buffer.append("page.explain_point=" + (choices[9] ? 1 : 0) + "&");
		buffer.append("page.listen_point=" + (choices[10] ? 1 : 0) + "&");
		buffer.append("page.evaluate_point=" + (choices[11] ? 1 : 0) + "&");
		buffer.append("page.other_point=" + (choices[12] ? 1 : 0) + "&");
		buffer.append("page.sumPoint=" + (choices[13] ? 1 : 0) + "&");
		buffer.append("page.create_time_start="
				+ getIntent().getStringExtra("page.create_time_start") + "&");
		buffer.append("page.create_time_end="
				+ getIntent().getStringExtra("page.create_time_end") + "&");
		buffer.append("page.recent_time="
				+ getIntent().getIntExtra("page.recent_time", 0) + "&");
		// flag 2 uses the name typed in the download dialog; a saved activity report (type 7) uses
		// its stored title.
		if (flag == 2) {
			buffer.append("page.title="+reportName);
		}else{
			buffer.append("page." + "title=" + getIntent().getStringExtra("page.title")
					);
		}
	}

	/**
	 * 保存报表
	 */
	private void saveReport() {
		// Asks for a single-line name; an empty name only shows a toast, otherwise the title key
		// for the report kind is put into params, setParames adds the rest, and toSaveReport sends
		// it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("输入报表名称：");
		final EditText editText = new EditText(this);
		editText.setSingleLine(true);
		builder.setView(editText);
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (TextUtils.isEmpty(editText.getText())) {
							ToastUtils.show("报表名称不能为空");
						} else {
							 // The title must be in params before toSaveReport runs, so each
							 // branch puts it first, then calls setParames and toSaveReport in
							 // that order.
							 if (flag == 1) {
								params.put("personReport.title",
										editText.getText());
								setParames();
								toSaveReport();
							} else if (flag == 2) {
								params.put("activityReport.title",
										editText.getText());
								setParames();
								toSaveReport();
							}
							else if(flag==3){
								// Summary and per-capita organization reports share the
								// orgReport.title key; the group and member kinds each use their
								// own prefix.
								switch (getIntent().getIntExtra("org_type", -1)) {
								case 1:
									params.put("orgReport.title",
											editText.getText());
									break;
								case 2:
									params.put("orgReport.title",
											editText.getText());
									break;
								case 3:
									params.put("coordinaryReport.title",
											editText.getText());
									break;
								case 4:
									params.put("evaluateReport.title",
											editText.getText());
									break;
								case 5:
									params.put("personReport.title",
											editText.getText());
									break;
								}
								setParames();
								toSaveReport();
							}
						}

					}
				});
		builder.show();
	}

	/**
	 * 设置保存到数据服务器上的参数
	 */
	protected void setParames() {

		// Turns the current choices and page.* extras into the server's save fields. An unchosen
		// filter is sent as 0 instead of its text, and each column is sent as 1 or 0.
		if (flag == 2) {
			/* 活动报表 */
			params.put("activityReport.recent_time",
					getIntent().getIntExtra("page.recent_time", 0));
			// Indexes 0–4 of an activity report are filters: when one is not chosen its field is
			// saved as 0, otherwise the extra's text is saved.
			if (!choices[0]) {
				params.put("activityReport.activity_title", 0);
			} else {
				params.put("activityReport.activity_title",
						getIntent().getStringExtra("page.activity_title"));
			}
			if (!choices[1]) {
				params.put("activityReport.activity_organizer", 0);
			} else {
				params.put("activityReport.activity_organizer",
						getIntent().getStringExtra("page.activity_organizer"));
			}
			if (!choices[2]) {
				params.put("activityReport.display_name", 0);
			} else {
				params.put("activityReport.display_name",
						getIntent().getStringExtra("page.display_name"));
			}
			if (!choices[3]) {
				params.put("activityReport.org_name", 0);
			} else {
				params.put("activityReport.org_name",
						getIntent().getStringExtra("page.org_name"));
			}
			// The single location choice covers town, city and province together.
			if (!choices[4]) {
				params.put("activityReport.location_town", 0);
				params.put("activityReport.location_city", 0);
				params.put("activityReport.location_province", 0);
			} else {
				params.put("activityReport.location_town",
						getIntent().getStringExtra("page.location_town"));
				params.put("activityReport.location_city",
						getIntent().getStringExtra("page.location_city"));
				params.put("activityReport.location_province",
						getIntent().getStringExtra("page.location_province"));
			}
			// Columns start at index 5 for activity reports and match the indexes used by
			// setActReportDownUrl.
			params.put("activityReport.count_coordinary", choices[5] ? 1 : 0);
			params.put("activityReport.count_second_preparation",
					choices[6] ? 1 : 0);
			params.put("activityReport.count_explain_lesson",
					choices[7] ? 1 : 0);
			params.put("activityReport.coordinary_point", choices[8] ? 1 : 0);
			params.put("activityReport.explain_point", choices[9] ? 1 : 0);
			params.put("activityReport.listen_point", choices[10] ? 1 : 0);
			params.put("activityReport.evaluate_point", choices[11] ? 1 : 0);
			params.put("activityReport.other_point", choices[12] ? 1 : 0);
			params.put("activityReport.sumPoint", choices[13] ? 1 : 0);
			params.put("activityReport.create_time_end",
					getIntent().getStringExtra("page.create_time_end"));
			params.put("activityReport.create_time_start",
					getIntent().getStringExtra("page.create_time_start"));
		}else if(flag==3){
			switch (getIntent().getIntExtra("org_type", -1)) {
			// Summary and per-capita reports share the orgReport prefix, so orgReport.type carries
			// the org_type value to tell them apart.
			case 1:
				//机构综合
				params.put("orgReport.recent_time", getIntent().getIntExtra("page.recent_time", 0));
				params.put("orgReport.type", getIntent().getIntExtra("org_type", -1));
				if (!choices[0]) {
					params.put("orgReport.org_name", 0);
				} else {
					params.put("orgReport.org_name",
							getIntent().getStringExtra("page.org_name"));
				}
				if (!choices[1]) {
					params.put("orgReport.location_province", 0);
					params.put("orgReport.location_city", 0);
					params.put("orgReport.location_town", 0);
				} else {
					params.put("orgReport.location_town",
							getIntent().getStringExtra("page.location_town"));
					params.put("orgReport.location_city",
							getIntent().getStringExtra("page.location_city"));
					params.put("orgReport.location_province",
							getIntent().getStringExtra("page.location_province"));
				}
				params.put("orgReport.grade",choices[2]?"grade":"");
				params.put("orgReport.subject",choices[3]?"subject":"");
				// The organization id is saved only when the report is grouped by grade or
				// subject, the same case in which initOrgSumData sends page.id.
				if (choices[2] || choices[3]) {
					params.put("orgReport.id", getIntent().getIntExtra("page.id", -1));
				}
				
				params.put("orgReport.count_member", choices[4] ? 1 : 0);
				params.put("orgReport.count_coordinary_finished", choices[5] ? 1 : 0);
				params.put("orgReport.count_coordinary_unfinished", choices[6] ? 1 : 0);
				params.put("orgReport.count_second_preparation", choices[7] ? 1 : 0);
				params.put("orgReport.percentage_coordinary_finished", choices[8] ? 1 : 0);
				params.put("orgReport.count_explain_lesson",choices[9] ? 1 : 0);
				params.put("orgReport.count_evaluate_lesson", choices[10] ? 1 : 0);
				params.put("orgReport.count_shared_lesson", choices[11] ? 1 : 0);
				params.put("orgReport.count_listened_lesson",choices[12] ? 1 : 0);
				params.put("orgReport.count_listened_person", choices[13] ? 1 : 0);
				params.put("orgReport.count_resource", choices[14] ? 1 : 0);
				params.put("orgReport.count_online", choices[15] ? 1 : 0);
				params.put("orgReport.count_login", choices[16] ? 1 : 0);
				params.put("orgReport.create_time_end",
						getIntent().getStringExtra("page.create_time_end"));
				params.put("orgReport.create_time_start",
						getIntent().getStringExtra("page.create_time_start"));
				break;
			// Per-capita columns start at index 2, right after the organization and location
			// filters.
			case 2://机构人均数据
				params.put("orgReport.recent_time", getIntent().getIntExtra("page.recent_time", 0));
				params.put("orgReport.type", getIntent().getIntExtra("org_type", -1));
				if (!choices[0]) {
					params.put("orgReport.org_name", 0);
				} else {
					params.put("orgReport.org_name",
							getIntent().getStringExtra("page.org_name"));
				}
				if (!choices[1]) {
					params.put("orgReport.location_province", 0);
					params.put("orgReport.location_city", 0);
					params.put("orgReport.location_town", 0);
				} else {
					params.put("orgReport.location_town",
							getIntent().getStringExtra("page.location_town"));
					params.put("orgReport.location_city",
							getIntent().getStringExtra("page.location_city"));
					params.put("orgReport.location_province",
							getIntent().getStringExtra("page.location_province"));
				}
				
				params.put("orgReport.count_member", choices[2] ? 1 : 0);
				params.put("orgReport.count_coordinary_finished", choices[3] ? 1 : 0);
				params.put("orgReport.count_coordinary_unfinished", choices[4] ? 1 : 0);
				params.put("orgReport.count_second_preparation", choices[5] ? 1 : 0);
				params.put("orgReport.count_explain_lesson",choices[6] ? 1 : 0);
				params.put("orgReport.count_evaluate_lesson", choices[7] ? 1 : 0);
				params.put("orgReport.count_shared_lesson", choices[8] ? 1 : 0);
				params.put("orgReport.count_listened_lesson",choices[9] ? 1 : 0);
				params.put("orgReport.count_resource", choices[10] ? 1 : 0);
				params.put("orgReport.count_online", choices[11] ? 1 : 0);
				params.put("orgReport.count_login", choices[12] ? 1 : 0);
				params.put("orgReport.create_time_end",
						getIntent().getStringExtra("page.create_time_end"));
				params.put("orgReport.create_time_start",
						getIntent().getStringExtra("page.create_time_start"));
				break;
			// Lesson-preparation group: three filters at 0–2, then six columns at 3–8.
			case 3://备课组
				params.put("coordinaryReport.recent_time", getIntent().getIntExtra("page.recent_time", 0));
				if (!choices[0]) {
					params.put("coordinaryReport.coordinary_name", 0);
				} else {
					params.put("coordinaryReport.coordinary_name",
							getIntent().getStringExtra("page.coordinary_name"));
				}
				if (!choices[1]) {
					params.put("coordinaryReport.org_name", 0);
				} else {
					params.put("coordinaryReport.org_name",
							getIntent().getStringExtra("page.org_name"));
				}
				if (!choices[2]) {
					params.put("coordinaryReport.location_province", 0);
					params.put("coordinaryReport.location_city", 0);
					params.put("coordinaryReport.location_town", 0);
				} else {
					params.put("coordinaryReport.location_town",
							getIntent().getStringExtra("page.location_town"));
					params.put("coordinaryReport.location_city",
							getIntent().getStringExtra("page.location_city"));
					params.put("coordinaryReport.location_province",
							getIntent().getStringExtra("page.location_province"));
				}
				
				params.put("coordinaryReport.first_reviewer", choices[3] ? 1 : 0);
				params.put("coordinaryReport.count_member", choices[4] ? 1 : 0);
				params.put("coordinaryReport.count_preparation_created", choices[5] ? 1 : 0);
				params.put("coordinaryReport.count_coordinary_finished", choices[6] ? 1 : 0);
				params.put("coordinaryReport.count_second_preparation", choices[7] ? 1 : 0);
				params.put("coordinaryReport.count_explain_lesson", choices[8] ? 1 : 0);
				params.put("coordinaryReport.create_time_end",
						getIntent().getStringExtra("page.create_time_end"));
				params.put("coordinaryReport.create_time_start",
						getIntent().getStringExtra("page.create_time_start"));
				break;
			// Evaluation group: three filters at 0–2, then four columns at 3–6.
			case 4://评课组
				params.put("evaluateReport.recent_time", getIntent().getIntExtra("page.recent_time", 0));
				if (!choices[0]) {
					params.put("evaluateReport.evaluate_name", 0);
				} else {
					params.put("evaluateReport.evaluate_name", getIntent().getStringExtra("page.evaluate_name"));
				}
				if (!choices[1]) {
					params.put("evaluateReport.org_name", 0);
				} else {
					params.put("evaluateReport.org_name",
							getIntent().getStringExtra("page.org_name"));
				}
				if (!choices[2]) {
					params.put("evaluateReport.location_province", 0);
					params.put("evaluateReport.location_city", 0);
					params.put("evaluateReport.location_town", 0);
				} else {
					params.put("evaluateReport.location_town",
							getIntent().getStringExtra("page.location_town"));
					params.put("evaluateReport.location_city",
							getIntent().getStringExtra("page.location_city"));
					params.put("evaluateReport.location_province",
							getIntent().getStringExtra("page.location_province"));
				}
				
				params.put("evaluateReport.count_member", choices[3] ? 1 : 0);
				params.put("evaluateReport.count_evaluate_lesson", choices[4] ? 1 : 0);
				params.put("evaluateReport.count_evaluated_lesson", choices[5] ? 1 : 0);
				params.put("evaluateReport.avg_evaluated_lesson", choices[6] ? 1 : 0);
				params.put("evaluateReport.create_time_end",
						getIntent().getStringExtra("page.create_time_end"));
				params.put("evaluateReport.create_time_start",
						getIntent().getStringExtra("page.create_time_start"));
				break;
			// Member reports save only name and organization filters; all three location fields
			// are fixed at 0 and personReport.type is 1, whereas the personal branch below uses
			// type 2.
			case 5://机构成员数据
				params.put("personReport.recent_time", getIntent().getIntExtra("page.recent_time", 0));
				if (!choices[0]) {
					params.put("personReport.display_name", 0);
				} else {
					params.put("personReport.display_name", getIntent().getStringExtra("page.display_name"));
				}
				if (!choices[1]) {
					params.put("personReport.org_name", 0);
				} else {
					params.put("personReport.org_name",
							getIntent().getStringExtra("page.org_name"));
				}
				params.put("personReport.count_preparation_finished", choices[2] ? 1 : 0);
				params.put("personReport.count_preparation_created", choices[3] ? 1 : 0);
				params.put("personReport.count_coordinary_preparation", choices[4] ? 1 : 0);
				params.put("personReport.count_second_preparation", choices[5] ? 1 : 0);
				params.put("personReport.count_explain_lesson", choices[6] ? 1 : 0);
				params.put("personReport.count_shared_lesson", choices[7] ? 1 : 0);
				params.put("personReport.count_listened_lesson", choices[8] ? 1 : 0);
				params.put("personReport.count_evaluate_create", choices[9] ? 1 : 0);
				params.put("personReport.count_evaluated_lesson", choices[10] ? 1 : 0);
				params.put("personReport.count_coordinary", choices[11] ? 1 : 0);
				params.put("personReport.count_coordinary_accepted", choices[12] ? 1 : 0);
				params.put("personReport.count_coordinary_unaccepted", choices[13] ? 1 : 0);
				params.put("personReport.count_resource_upload", choices[14] ? 1 : 0);
				params.put("personReport.count_resource_download", choices[15] ? 1 : 0);
				params.put("personReport.count_recommend", choices[16] ? 1 : 0);
				params.put("personReport.count_online", choices[17] ? 1 : 0);
				params.put("personReport.count_login", choices[18] ? 1 : 0);
				params.put("personReport.location_city",0);
				params.put("personReport.type", 1);
				params.put("personReport.location_province",0);
				params.put("personReport.location_town", 0);
				params.put("personReport.create_time_end",
						getIntent().getStringExtra("page.create_time_end"));
				params.put("personReport.create_time_start",
						getIntent().getStringExtra("page.create_time_start"));
				break;
			}
		} else if (flag == 1) {
			/* 个人报表 */
			params.put("personReport.count_preparation_finished",
					choices[0] ? 1 : 0);
			// Personal report columns use indexes 0–14 in the same order as showPersonalReport, so
			// a save matches what was displayed.
			params.put("personReport.count_preparation_created",
					choices[1] ? 1 : 0);
			params.put("personReport.count_coordinary_preparation",
					choices[2] ? 1 : 0);
			params.put("personReport.count_coordinary", choices[3] ? 1 : 0);
			params.put("personReport.count_second_preparation",
					choices[4] ? 1 : 0);
			params.put("personReport.count_explain_lesson",
					choices[5] ? 1 : 0);
			params.put("personReport.count_shared_lesson", choices[6] ? 1 : 0);
			params.put("personReport.count_listened_lesson",
					choices[7] ? 1 : 0);
			params.put("personReport.count_evaluate_create",
					choices[8] ? 1 : 0);
			params.put("personReport.count_evaluated_lesson",
					choices[9] ? 1 : 0);
			params.put("personReport.count_resource_upload",
					choices[10] ? 1 : 0);
			params.put("personReport.count_resource_download",
					choices[11] ? 1 : 0);
			params.put("personReport.count_recommend", choices[12] ? 1 : 0);
			params.put("personReport.count_online", choices[13] ? 1 : 0);
			params.put("personReport.count_login", choices[14] ? 1 : 0);
			// 添加时间信息到参数上
			params.put("personReport.type", 2);
			// The saved dates come from personReportInfo cut at the first "T", replacing the raw
			// start and end extras showPersonalReport put under these keys.
			params.put("personReport.create_time_end", personReportInfo.create_time_end.split("T")[0]);
			params.put("personReport.create_time_start",personReportInfo.create_time_start.split("T")[0]);
		}
	}

	/**
	 * 保存到服务器上
	 */
	protected void toSaveReport() {
		// Picks the insert endpoint for the report kind; org_type 1 and 2 both post to
		// insertOrgReport and rely on orgReport.type to differ.
		String url = null;
		if (flag == 1) {
			/* 个人报表 */
			url = "insertPersonReport.html";
		} else if (flag == 2) {
			/* 活动报表 */
			url = "insertActivityReport.html";
		} else if (flag == 3) {
			/*各种机构的报表*/
			switch (getIntent().getIntExtra("org_type", -1)) {
			case 1:
				url = "insertOrgReport.html";
				break;
			case 2:
				url = "insertOrgReport.html";
				break;
			case 3:
				url = "insertCoordinaryReport.html";
				break;
			case 4:
				url = "insertEvaluateReport.html";
				break;
			case 5:
				url = "insertPersonReport.html";
				break;
			}
		}
		// Sends the accumulated params; no progress dialog is shown, and the result is reported
		// only by toast.
		SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				try {
					// Only a body that Utils.isOK accepts counts as a successful save.
					if (Utils.isOK(response)) {
						ToastUtils.show("保存报表成功");
					} else {
						ToastUtils.show("保存报表失败");
					}
				} catch (Exception e) {
					ToastUtils.show("保存报表失败");
					e.printStackTrace();
				}
			}

			// Request failures show a network-error toast and leave params as they are.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] response, Throwable error) {
				ToastUtils.show("网络错误");
			}
		});
	}

}
