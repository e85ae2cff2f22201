/*
 * Builds a form where the user picks a time range, a start and end date, and any of fifteen report
 * items, then asks the server for a personal report and opens ShowReportUI with the result.
 * onCreateView inflates the layout, collects the fifteen CheckedTextViews into txs in a fixed
 * order, and routes every click to onClick. onClick sets a date, checks or unchecks every item,
 * toggles a single item, or sends the request. On success it copies the checked states into
 * choices at the same indices and passes them on with the dates and the report data.
 */
package com.belrador.shiyouhui.ui.fragment.detail.report;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.PersonalReportInfo;
import com.belrador.shiyouhui.ui.activity.detail.ShowReportUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class PersonalReport extends BasePagerFragment implements
		View.OnClickListener {
	private Spinner timerange;
	private TextView pickstart, pickend, pickall, picknon, create_report;
	private CheckedTextView pre_finished, pre_created, pre_attend, co_commit,
			pre_sec, talk_finished, lis_created, lis_attend, eva_created,
			eva_attend, res_upload, res_uploaded, invite, online, login;

	/**
	 * txs and choices are parallel arrays: choices[i] holds the checked state of txs[i]. Both are
	 * sized for exactly the fifteen items assigned in onCreateView.
	 */
	private CheckedTextView[] txs = new CheckedTextView[15];
	private boolean[] choices = new boolean[15];
	/**
	 * These labels only fill the spinner; the request sends the selected position, not the label
	 * text.
	 */
	private String[] time_ranges;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = View.inflate(getActivity(), R.layout.personal_report_choices,
				null);
		time_ranges = getActivity().getResources().getStringArray(
				R.array.time_range);
		// The spinner is taken as child 0 of the time_range container, so the layout must keep it
		// first.
		timerange = (Spinner) ((LinearLayout) rootView
				.findViewById(R.id.time_range)).getChildAt(0);
		timerange
				.setAdapter(new ArrayAdapter<String>(getActivity(),
						R.layout.textview_normal, time_ranges));
		pre_finished = (CheckedTextView) rootView
				.findViewById(R.id.pre_finished);
		pre_created = (CheckedTextView) rootView.findViewById(R.id.pre_created);
		pre_attend = (CheckedTextView) rootView.findViewById(R.id.pre_attend);
		co_commit = (CheckedTextView) rootView.findViewById(R.id.co_commit);
		pre_sec = (CheckedTextView) rootView.findViewById(R.id.pre_sec);
		talk_finished = (CheckedTextView) rootView
				.findViewById(R.id.talk_finished);
		lis_created = (CheckedTextView) rootView.findViewById(R.id.lis_created);
		lis_attend = (CheckedTextView) rootView.findViewById(R.id.lis_attend);
		eva_created = (CheckedTextView) rootView.findViewById(R.id.eva_created);
		eva_attend = (CheckedTextView) rootView.findViewById(R.id.eva_attend);
		res_upload = (CheckedTextView) rootView.findViewById(R.id.res_upload);
		res_uploaded = (CheckedTextView) rootView
				.findViewById(R.id.res_uploaded);
		invite = (CheckedTextView) rootView.findViewById(R.id.invite);
		online = (CheckedTextView) rootView.findViewById(R.id.online);
		login = (CheckedTextView) rootView.findViewById(R.id.login);
		// This order fixes what each index of choices means to ShowReportUI. Reordering these
		// lines changes which item each flag refers to.
		txs[0] = pre_finished;
		txs[1] = pre_created;
		txs[2] = pre_attend;
		txs[3] = co_commit;
		txs[4] = pre_sec;
		txs[5] = talk_finished;
		txs[6] = lis_created;
		txs[7] = lis_attend;
		txs[8] = eva_created;
		txs[9] = eva_attend;
		txs[10] = res_upload;
		txs[11] = res_uploaded;
		txs[12] = invite;
		txs[13] = online;
		txs[14] = login;
		pickstart = (TextView) rootView.findViewById(R.id.pickstart);
		pickend = (TextView) rootView.findViewById(R.id.pickend);
		pickall = (TextView) rootView.findViewById(R.id.pickall);
		picknon = (TextView) rootView.findViewById(R.id.picknon);
		create_report = (TextView) rootView.findViewById(R.id.create_report);
		pickstart.setOnClickListener(this);
		pickend.setOnClickListener(this);
		pickall.setOnClickListener(this);
		picknon.setOnClickListener(this);
		create_report.setOnClickListener(this);
		// The item views share this listener and fall through to the default branch of onClick,
		// which toggles them.
		pre_finished.setOnClickListener(this);
		pre_created.setOnClickListener(this);
		pre_attend.setOnClickListener(this);
		co_commit.setOnClickListener(this);
		pre_sec.setOnClickListener(this);
		talk_finished.setOnClickListener(this);
		lis_created.setOnClickListener(this);
		lis_attend.setOnClickListener(this);
		eva_created.setOnClickListener(this);
		eva_attend.setOnClickListener(this);
		res_upload.setOnClickListener(this);
		res_uploaded.setOnClickListener(this);
		invite.setOnClickListener(this);
		online.setOnClickListener(this);
		login.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pickstart:
			Utils.setTime((TextView) v, getActivity());
			break;
		case R.id.pickend:
			Utils.setTime((TextView) v, getActivity());
			break;
		case R.id.pickall:
			// toggle() flips the state, so only unchecked items are toggled here; toggling every
			// item would uncheck the ones already checked.
			for (int i = 0; i < txs.length; i++) {
				if (!txs[i].isChecked()) {
					txs[i].toggle();
				}
			}
			break;
		case R.id.picknon:
			// The reverse of pickall: only checked items are toggled, which leaves every item
			// unchecked.
			for (int i = 0; i < txs.length; i++) {
				if (txs[i].isChecked()) {
					txs[i].toggle();
				}
			}
			break;
		case R.id.create_report:
			// Only the date texts and the range position go to the server. The item choices stay
			// local and are attached after the response arrives.
			RequestParams params = new RequestParams();
			params.put("page.create_time_start", pickstart.getText());
			params.put("page.create_time_end", pickend.getText());
			params.put("page.recent_time", timerange.getSelectedItemPosition());
			SokeApi.loadData("selectMyReportList.html", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int arg0, Header[] arg1,
								byte[] arg2) {
							try {
								// If Utils.isOK rejects the body, or parsing or building the
								// intent throws, the same "数据异常" toast is shown and no screen
								// opens.
								if (Utils.isOK(arg2)) {
									PersonalReportInfo info = GsonUtils
											.fromJson(arg2,
													PersonalReportInfo.class);

									Intent intent = new Intent(getActivity(),
											ShowReportUI.class);
									intent.putExtra("flag", 1);
									// The dates are read again from the views when the response
									// arrives, so the values passed on are the current ones, not
									// those that were sent.
									intent.putExtra("start", pickstart.getText());
									intent.putExtra("end", pickend.getText());
									intent.putExtra("info", info.personReportInfo);
									// choices is a reused field filled at response time, so items
									// toggled while the request was in flight are included.
									for (int i = 0; i < choices.length; i++) {
										choices[i] = txs[i].isChecked();
									}
									intent.putExtra("choices", choices);
									startActivity(intent);
								} else {
									ToastUtils.show("数据异常");
								}
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtils.show("数据异常");
							}
						}

						@Override
						public void onFailure(int arg0, Header[] arg1,
								byte[] arg2, Throwable arg3) {
							// Transport or HTTP failures get their own toast, separate from a bad
							// response body.
							ToastUtils.show("网络错误");
						}
					});
			
			break;

		// Only the item views and the five named views register this listener, so every click that
		// reaches this branch comes from a CheckedTextView item.
		default:
			((CheckedTextView) v).toggle();
			break;
		}
	}
}
