/*
 * Lets the user pick report criteria and which of fourteen report columns to include, then opens
 * ShowReportUI with everything packed into the Intent. onCreateView wires every view to this
 * fragment's onClick and chains three location spinners, province to city to town. Each spinner
 * listener rewrites the shared indices and the provinceS/cityS/townS strings, and getReportInfo
 * reads them when the report is created. Activity and organizer names come from server lists shown
 * in dialogs. The player's organization comes back through onActivityResult. onCreateView must
 * have run before any click arrives, since every handler uses the views it assigns.
 */
package com.belrador.shiyouhui.ui.fragment.detail.report;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AcReportActsInfo;
import com.belrador.shiyouhui.bean.AcReportOrgsInfo;
import com.belrador.shiyouhui.ui.activity.detail.ActReportGetOrgUI;
import com.belrador.shiyouhui.ui.activity.detail.ShowReportUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ProvinceUtil;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class ActivityReport extends BasePagerFragment implements
		android.view.View.OnClickListener {
	private Spinner province, city, town, time_range;
	private String provinceS;
	private String cityS;
	private String townS;
	private CheckedTextView activity_name, org, player_name, player_org,
			player_local, pre_count, sec_pre_count, talk_count, pre_point,
			talk_point, lis_point, eva_count, other_point, tatle_point;
	private TextView choose_activity, choose_org, input_name, choose_player_org,
			pickstart, pickend, pickall, picknon, create_report;
	/**
	 * Positions last reported by the three location spinners. Position 0 means no filter, so real
	 * entries start at 1 and the city and district tables are read with index minus one.
	 */
	int provinceIndex, cityIndex, townIndex;

	/**
	 * City names per province and district names per province and city, in the order used by the
	 * position-minus-one lookups in the spinner listeners.
	 */
	private String[][] cities = ProvinceUtil.getInstance().cities;
	private String[][][] districts = ProvinceUtil.getInstance().districts;
	private ArrayAdapter<String> pAdapter, cAdapter, tAdapter;
	private String[] provinceNames, cityNames, townNames, time_ranges;
	/**
	 * The fourteen column toggles in a fixed order. getReportInfo copies their states into choices
	 * by index, so the position of each view is part of what the report screen receives.
	 */
	private CheckedTextView[] choiceViews;

	private boolean[] choices;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = View.inflate(getActivity(),
				R.layout.activity_report_choices, null);

		// The selected position of this spinner is sent, not its text, so the order of
		// R.array.time_range decides what each choice means downstream.
		time_ranges = getActivity().getResources()
				.getStringArray(R.array.time_range);
		// Each spinner is the first child of the LinearLayout that carries the id, not the view
		// with the id itself.
		time_range = (Spinner) ((LinearLayout) rootView
				.findViewById(R.id.time_range)).getChildAt(0);
		time_range.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.textview_normal, time_ranges));

		choiceViews = new CheckedTextView[14];
		choices = new boolean[14];
		activity_name = (CheckedTextView) rootView
				.findViewById(R.id.activity_name);
		org = (CheckedTextView) rootView.findViewById(R.id.org);
		player_name = (CheckedTextView) rootView.findViewById(R.id.player_name);
		player_org = (CheckedTextView) rootView.findViewById(R.id.player_org);
		player_local = (CheckedTextView) rootView
				.findViewById(R.id.player_local);
		pre_count = (CheckedTextView) rootView.findViewById(R.id.pre_count);
		sec_pre_count = (CheckedTextView) rootView
				.findViewById(R.id.sec_pre_count);
		talk_count = (CheckedTextView) rootView.findViewById(R.id.talk_count);
		pre_point = (CheckedTextView) rootView.findViewById(R.id.pre_point);
		talk_point = (CheckedTextView) rootView.findViewById(R.id.talk_point);
		lis_point = (CheckedTextView) rootView.findViewById(R.id.lis_point);
		eva_count = (CheckedTextView) rootView.findViewById(R.id.eva_count);
		other_point = (CheckedTextView) rootView
				.findViewById(R.id.other_point);
		tatle_point = (CheckedTextView) rootView
				.findViewById(R.id.tatle_point);

		choiceViews[0] = activity_name;
		choiceViews[1] = org;
		choiceViews[2] = player_name;
		choiceViews[3] = player_org;
		choiceViews[4] = player_local;
		choiceViews[5] = pre_count;
		choiceViews[6] = sec_pre_count;
		choiceViews[7] = talk_count;
		choiceViews[8] = pre_point;
		choiceViews[9] = talk_point;
		choiceViews[10] = lis_point;
		choiceViews[11] = eva_count;
		choiceViews[12] = other_point;
		choiceViews[13] = tatle_point;

		province = (Spinner) ((LinearLayout) rootView
				.findViewById(R.id.province)).getChildAt(0);
		city = (Spinner) ((LinearLayout) rootView.findViewById(R.id.city))
				.getChildAt(0);
		town = (Spinner) ((LinearLayout) rootView.findViewById(R.id.town))
				.getChildAt(0);

		// Runs before any adapter is set, so the location spinners start disabled unless
		// player_local is already checked in the layout.
		setSpinner(player_local.isChecked());

		choose_activity = (TextView) rootView
				.findViewById(R.id.choose_activity);
		choose_org = (TextView) rootView.findViewById(R.id.choose_org);
		input_name = (TextView) rootView.findViewById(R.id.input_name);
		choose_player_org = (TextView) rootView
				.findViewById(R.id.choose_player_org);
		pickstart = (TextView) rootView.findViewById(R.id.pickstart);
		pickend = (TextView) rootView.findViewById(R.id.pickend);
		pickall = (TextView) rootView.findViewById(R.id.pickall);
		picknon = (TextView) rootView.findViewById(R.id.picknon);
		create_report = (TextView) rootView.findViewById(R.id.create_report);

		activity_name.setOnClickListener(this);
		org.setOnClickListener(this);
		player_name.setOnClickListener(this);
		player_org.setOnClickListener(this);
		player_local.setOnClickListener(this);
		pre_count.setOnClickListener(this);
		sec_pre_count.setOnClickListener(this);
		talk_count.setOnClickListener(this);
		pre_point.setOnClickListener(this);
		talk_point.setOnClickListener(this);
		lis_point.setOnClickListener(this);
		eva_count.setOnClickListener(this);
		other_point.setOnClickListener(this);
		tatle_point.setOnClickListener(this);

		choose_activity.setOnClickListener(this);
		choose_org.setOnClickListener(this);
		input_name.setOnClickListener(this);
		choose_player_org.setOnClickListener(this);
		pickstart.setOnClickListener(this);
		pickend.setOnClickListener(this);
		pickall.setOnClickListener(this);
		picknon.setOnClickListener(this);
		create_report.setOnClickListener(this);

		provinceNames = Utils.getNewArray(ProvinceUtil.getInstance().provinces);

		pAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, provinceNames);
		pAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		province.setAdapter(pAdapter);
		// Picking province 0 collapses city and town to a single 不限 entry. Any other position
		// loads that province's cities. Picking position 3, for example, reads cities[2].
		province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				provinceIndex = position;
				if (position == 0) {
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
					// Only the city list is rebuilt here. Town names are filled by the city
					// listener once a city selection is reported.
					cityNames = Utils.getNewArray(cities[provinceIndex - 1]);
					cAdapter = new ArrayAdapter<String>(getActivity(),
							R.layout.spinner_item, cityNames);
					cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					city.setAdapter(cAdapter);
					city.setSelection(0);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// City 0 collapses the town list to 不限. Otherwise districts[provinceIndex - 1][cityIndex -
		// 1] is used, so province 3 with city 2 reads districts[2][1].
		city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				cityIndex = position;
				if (position == 0) {
					tAdapter = new ArrayAdapter<String>(getActivity(),
							R.layout.spinner_item, new String[] { "不限" });
					tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					town.setAdapter(tAdapter);
					town.setSelection(0, true);
				} else {
					townNames = Utils
							.getNewArray(districts[provinceIndex - 1][cityIndex - 1]);
					tAdapter = new ArrayAdapter<String>(getActivity(),
							R.layout.spinner_item, townNames);
					tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					town.setAdapter(tAdapter);
					town.setSelection(0);

					// Sets all three strings right away and defaults the town to the first
					// district, so getReportInfo has current values even before the town listener
					// reports.
					provinceS = provinceNames[provinceIndex].trim();
					cityS = cityNames[cityIndex].trim();
					townS = townNames[0].trim();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Recomputes all three strings from the stored indices. A province of 0 forces city and
		// town to 不限, and a city of 0 forces only the town. This keeps a stale lower level from
		// being sent after a higher level is cleared.
		town.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				townIndex = position;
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
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		return rootView;
	}

	/**
	 * Location can only be changed while player_local is checked. All three spinners get the same
	 * clickable, focusable and enabled state.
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

	@Override
	public void onClick(View v) {
		// Each of the four picker rows acts only while its matching column toggle is checked.
		// Otherwise the click is ignored.
		switch (v.getId()) {
		case R.id.choose_activity:
			if (activity_name.isChecked()) {
				chooseActivity();
			}
			break;
		case R.id.choose_org:
			if (org.isChecked()) {
				chooseOrg();
			}
			break;
		case R.id.input_name:
			// choiceViews[2] is player_name, so the nickname dialog opens only while that toggle
			// is checked.
			if (choiceViews[2].isChecked()) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("输入昵称");
				final EditText editText = new EditText(getActivity());
				builder.setView(editText);
				builder.setNegativeButton("取消", null);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The entered text becomes the label of input_name, which getReportInfo
						// later sends as page.display_name.
						input_name.setText(editText.getText());
					}
				});
				builder.show();
			}
			break;
		case R.id.choose_player_org:
			if (player_org.isChecked()) {
				Intent intent = new Intent(getActivity(),
						ActReportGetOrgUI.class);
				// Request code 1 is matched in onActivityResult.
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.pickstart:
			// The tapped view itself is passed to Utils.setTime. getReportInfo later reads these
			// views' text as the start and end values.
			Utils.setTime((TextView) v, getActivity());
			break;
		case R.id.pickend:
			Utils.setTime((TextView) v, getActivity());
			break;
		case R.id.pickall:
			// Only unchecked views are toggled, so every column ends up checked whatever its
			// previous state.
			for (int i = 0; i < choiceViews.length; i++) {
				if (!choiceViews[i].isChecked()) {
					choiceViews[i].toggle();
				}
			}
			break;
		case R.id.picknon:
			// The reverse of pickall: only checked views are toggled, leaving every column
			// unchecked.
			for (int i = 0; i < choiceViews.length; i++) {
				if (choiceViews[i].isChecked()) {
					choiceViews[i].toggle();
				}
			}
			break;
		case R.id.create_report:
			getReportInfo();
			break;
		// Every other registered view is one of the fourteen CheckedTextViews, which makes the
		// cast hold. player_local also switches the location spinners on or off.
		default:
			((CheckedTextView) v).toggle();
			if (v.getId() == R.id.player_local) {
				setSpinner(player_local.isChecked());
			}
			break;
		}
	}

	private void getReportInfo() {
		Intent intent = new Intent(getActivity(), ShowReportUI.class);
		// Unchecked criteria are sent as an empty string, or as 不限 for the location fields. The
		// location values are sent only while player_local is checked, whatever the spinners show.
		intent.putExtra("flag", 2);

		intent.putExtra("page.recent_time",
				time_range.getSelectedItemPosition());
		intent.putExtra("page.org_name", player_org.isChecked() ? choose_player_org
				.getText() : "");
		intent.putExtra("page.order_type", "");
		intent.putExtra("page.order_filed", "");
		intent.putExtra("page.location_town", player_local.isChecked() ? townS
				: "不限");
		intent.putExtra("page.location_province",
				player_local.isChecked() ? provinceS : "不限");
		intent.putExtra("page.location_city", player_local.isChecked() ? cityS
				: "不限");
		intent.putExtra("page.display_name", player_name.isChecked() ? input_name.getText()
				: "");
		// Only the text before the first space is kept, so a label "A B" sends "A". Text with no
		// space, including empty text, is sent whole.
		intent.putExtra("page.create_time_start", pickstart.getText().toString()
				.split(" ")[0]);
		intent.putExtra("page.create_time_end", pickend.getText().toString()
				.split(" ")[0]);
		intent.putExtra("page.activity_title", activity_name.isChecked() ? choose_activity.getText()
				: "");
		intent.putExtra("page.activity_organizer", org.isChecked() ? choose_org.getText()
				: "");

		// The array is refilled from the current check states on every call, so it always matches
		// the screen at the moment of creation.
		for (int i = 0; i < choiceViews.length; i++) {
			choices[i] = choiceViews[i].isChecked();
		}
		intent.putExtra("choices", choices);

		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request made from choose_player_org with result code 2 is used. Any other
		// result leaves the label unchanged.
		if (requestCode == 1 && resultCode == 2) {
			choose_player_org.setText(data.getStringExtra("org_name"));
		}

	}

	/**
	 * Fetches the organizations this user manages and offers them in a single-choice dialog. The
	 * chosen name goes into choose_org and is sent as page.activity_organizer.
	 */
	private void chooseOrg() {
		SokeApi.loadData("selectAllMyManageOrgInfoList.html?org_name=", null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1,
							byte[] arg2) {
						try {

							// The response is parsed without a status check. Any parse or access
							// error falls through to the catch and shows the failure toast.
							AcReportOrgsInfo acReportActsInfo = GsonUtils
									.fromJson(arg2, AcReportOrgsInfo.class);
							if (acReportActsInfo.orgInfoToList.size() == 0) {
								ToastUtils.show("您当前没有任何可选活动");
							} else {
								// Copied into a final array so the dialog's click handler can map
								// the tapped position back to a name.
								final String[] orgs = new String[acReportActsInfo.orgInfoToList
										.size()];
								for (int i = 0; i < orgs.length; i++) {
									orgs[i] = acReportActsInfo.orgInfoToList
											.get(i).org_name;
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());
								builder.setTitle("选择机构");
								builder.setItems(orgs,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												choose_org.setText(orgs[which]);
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
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						ToastUtils.show("网络异常");

					}
				});

	}

	/**
	 * Same flow as chooseOrg for activities. The chosen title goes into choose_activity and is
	 * sent as page.activity_title.
	 */
	private void chooseActivity() {
		SokeApi.loadData("selectAllMyManageActivity.html?activity_title=", null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							// The response must pass Utils.isOK before it is parsed. Otherwise the
							// failure toast is shown.
							if (Utils.isOK(arg2)) {
								AcReportActsInfo acReportActsInfo = GsonUtils
										.fromJson(arg2, AcReportActsInfo.class);
								if (acReportActsInfo.activityReports.size() == 0) {
									ToastUtils.show("您当前没有任何可选活动");
								} else {
									final String[] acts = new String[acReportActsInfo.activityReports
											.size()];
									for (int i = 0; i < acts.length; i++) {
										acts[i] = acReportActsInfo.activityReports
												.get(i).activity_title;
									}
									AlertDialog.Builder builder = new AlertDialog.Builder(
											getActivity());
									builder.setTitle("选择活动");
									builder.setItems(acts,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													choose_activity
															.setText(acts[which]);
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
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						ToastUtils.show("网络异常");

					}
				});

	}

}
