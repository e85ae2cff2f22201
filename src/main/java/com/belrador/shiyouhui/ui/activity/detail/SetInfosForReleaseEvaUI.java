/*
 * Lets the user set how many evaluations a lesson-evaluation group should carry out, or pick
 * specific group members instead, and set an end time, then publishes the request to the server.
 * getLayoutId reads the group info, limit type and public flag from the launching intent before
 * any view exists. initBarTint then binds the views, fills them from that info and starts
 * getMembersInfo to fill the member strip. onClick keeps need_nums between 1 and the group size,
 * opens the time picker and switches member mode. The release button checks the input and shows
 * the frozen cost, and confirming leads to reales, which asks once more and then posts the
 * payload.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaluateGroupInfo;
import com.belrador.shiyouhui.bean.EvaluateToPublishInfo;
import com.belrador.shiyouhui.bean.LivePersonsInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.view.HorizontalListView;
import com.belrador.shiyouhui.utils.DateTimePickDialogUtil;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SetInfosForReleaseEvaUI extends BaseActivity implements
		View.OnClickListener {
	private TextView nums;
	private RelativeLayout titlebar;

	private LinearLayout eva_nums_item;
	private EditText desc;
	private TextView group_name;
	private TextView org;
	private TextView no;
	private TextView price;
	private TextView delete;
	private TextView eva_nums;
	private TextView add;
	private TextView end_time;
	private CheckedTextView choose_member;
	private HorizontalListView members;

	/**
	 * Evaluation count used when members are not picked by hand; onClick keeps it between 1 and
	 * info.number.
	 */
	private int need_nums = 1;

	private TextView release;
	private EvaluateGroupInfo.EvaluateLessonTOList info;
	private List<LivePersonsInfo.ListenRecordInfo> group_member_infos = new ArrayList<LivePersonsInfo.ListenRecordInfo>();
	private MemberAdapter memberAdapter;
	/**
	 * Sent to the server as file_limit in reales; it is 0 when the intent has no such extra.
	 */
	private int limit_type = 0;
	private boolean for_public;
	@Override
	public int getLayoutId() {
		// This runs before initBarTint, which reads fields of info right away, so the launching
		// intent must supply the info extra.
		info = (EvaluateGroupInfo.EvaluateLessonTOList) getIntent()
				.getSerializableExtra("info");
		limit_type = getIntent()
				.getIntExtra("limit_type", 0);
		for_public = getIntent()
				.getBooleanExtra("for_public",false);
		TLog.log("limit_type="+limit_type);
		return R.layout.set_infos_for_release_eva_ui;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		titlebar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) (titlebar.getChildAt(0))).setText("设置评课数");
		// Child 2 of the title bar is made visible and routed to onClick, where the R.id.back case
		// finishes the screen.
		titlebar.getChildAt(2).setVisibility(View.VISIBLE);
		titlebar.getChildAt(2).setOnClickListener(this);

		eva_nums_item = (LinearLayout) findViewById(R.id.eva_nums_item);
		group_name = ((TextView) (findViewById(R.id.group_name)));
		end_time = ((TextView) (findViewById(R.id.end_time)));
		org = ((TextView) (findViewById(R.id.org)));
		no = ((TextView) (findViewById(R.id.no)));
		price = ((TextView) (findViewById(R.id.price)));
		nums = ((TextView) (findViewById(R.id.nums)));
		delete = ((TextView) (findViewById(R.id.delete)));
		eva_nums = ((TextView) (findViewById(R.id.eva_nums)));
		add = ((TextView) (findViewById(R.id.add)));
		release = ((TextView) (findViewById(R.id.release)));
		desc = ((EditText) (findViewById(R.id.desc)));
		choose_member = ((CheckedTextView) (findViewById(R.id.choose_member)));
		members = ((HorizontalListView) (findViewById(R.id.members)));

		// Groups with an organisation (org_id > 0) hide the per-person price, and the others show
		// it as price per person.
		if (info.org_id>0) {
			price.setVisibility(View.INVISIBLE);
		} else {
			price.setText("资费标准：" + info.evaluate_price + "元/人");
		}
		org.setText("所属机构："+(info.org_name == null ? "无" : info.org_name));
		group_name.setText("评课组：" + info.group_name);
		no.setText("编号：" + info.no);
		nums.setText("人数：" + info.number);
		eva_nums.setText("" + need_nums);
		desc.setText(info.description);

		choose_member.setOnClickListener(this);
		delete.setOnClickListener(this);
		end_time.setOnClickListener(this);
		add.setOnClickListener(this);
		release.setOnClickListener(this);

		memberAdapter = new MemberAdapter(group_member_infos, this);
		members.setAdapter(memberAdapter);

		// Members are loaded only after the adapter is attached, so the callback's
		// notifyDataSetChanged redraws the strip.
		getMembersInfo();
	}

	/**
	 * Shows each member as an avatar and a name. select_items holds adapter positions, not
	 * members, and reales maps them back through group_member_infos, so that list's order must
	 * stay fixed once items are selected.
	 */
	class MemberAdapter extends ListViewBaseAdapter {

		public List<Integer> select_items = new ArrayList<Integer>();

		public MemberAdapter(List info, Context ctx) {
			super(info, ctx);
		}

		@SuppressWarnings("deprecation")
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				// Rows are inflated once and reused through the Holder stored as the view tag.
				convertView = View.inflate(getBaseContext(),
						R.layout.normal_header_item, null);
				holder = new Holder();
				holder.icon = (((ImageView) (convertView.findViewById(R.id.icon))));
				holder.select = (((ImageView) (convertView
						.findViewById(R.id.select))));
				holder.name = ((TextView) (convertView
						.findViewById(R.id.icon_name)));
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			LivePersonsInfo.ListenRecordInfo info = (LivePersonsInfo.ListenRecordInfo) list
					.get(position);
			ImageLoader.getInstance().displayImage(
					Utils.getHeaderUri(info.file_path, info.user_stag,
							info.personPic), holder.icon,
					ImageLoaderOptionUtils.options);
			holder.name.setText(info.display_name);

			// Tapping a row selects it. The contains check prevents duplicates, so
			// select_items.size() equals the number of distinct members picked.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!select_items.contains(position)) {
						select_items.add(position);
					}
					notifyDataSetChanged();
				}
			});
			// Tapping the check mark deselects. The loop finds where position sits inside
			// select_items, and remove(int) removes by that index. For example, with select_items
			// [4, 2] and position 2, selectPos becomes 1 and the entry 2 is removed.
			holder.select.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int selectPos = -1;
					for (int i = 0; i < select_items.size(); i++) {
						if (position == select_items.get(i)) {
							selectPos = i;
						}
					}
					if (selectPos > -1)
						select_items.remove(selectPos);
					notifyDataSetChanged();
				}
			});
			// Visibility is set on every bind because a recycled view keeps the state of the row
			// it showed before.
			if (select_items.contains(position))
				holder.select.setVisibility(View.VISIBLE);
			else
				holder.select.setVisibility(View.GONE);
			return convertView;
		}

		class Holder {
			ImageView icon;
			TextView name;
			ImageView select;
		}
	}

	/**
	 * Fetches the members of group info.id and appends them to group_member_infos. A reply that
	 * fails Utils.isOK is ignored, and a parse error is only printed.
	 */
	private void getMembersInfo() {
		SokeApi.loadData("selectUserOfEvaluate?id=" + info.id, null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {
								LivePersonsInfo membersInfo = GsonUtils
										.fromJson(responseBody,
												LivePersonsInfo.class);
								// addAll appends, so any entries already in the list stay and
								// positions keep their order.
								group_member_infos.addAll(membersInfo.basicUsers);
								memberAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			// With info.number 5, a tap at 5 shows the warning and the count stays at 5.
			if(need_nums == info.number){
				ToastUtils.show("评课数不得大于评课组人数");
				return;
			}
			need_nums++;
			eva_nums.setText("" + need_nums);
			break;
		case R.id.end_time:
			// Seeds the picker with the current time as yyyy-MM-dd HH:mm:ss and hands it end_time,
			// whose text release later reads as the deadline.
			long current_time = System.currentTimeMillis();
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String date = dateFormat.format(new Date(current_time));
			DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
					SetInfosForReleaseEvaUI.this, date);
			dateTimePicKDialog.dateTimePicKDialog(end_time);
			break;
		case R.id.delete:
			if (need_nums == 1) {
				ToastUtils.show("评课数不得小于1");
				return;
			}
			need_nums--;
			eva_nums.setText("" + need_nums);
			break;
		case R.id.release:
			// Checks run in order: member mode needs at least one pick, then an end time must be
			// set, then it must not be before now.
			if (choose_member.isChecked()
					&& memberAdapter.select_items.size() == 0) {
				ToastUtils.show("您还没有指定评课组成员");
				return;
			}
			if(TextUtils.isEmpty(end_time.getText())){
				ToastUtils.show("请设置评课截止时间");
				return;
			}
			String current_time_ = StringUtils.getCurTimeStr();
			TLog.log("当前时间："+current_time_);
			// A negative result from calDateDifferent means the chosen end time is earlier than
			// the current time.
			if (StringUtils.calDateDifferent(current_time_, end_time.getText().toString())<0) {
				ToastUtils.show("需选择当前时间之后的时间");
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			String message = "";
			// The cost uses the number of selected members in member mode and need_nums otherwise,
			// matching what reales sends.
			int evaluate_num =0;
			if(choose_member.isChecked()){
				evaluate_num = memberAdapter.select_items.size();
			}else{
				evaluate_num = need_nums;
			}
			// The cast drops any fraction before multiplying, so a price of 2.5 with 3 evaluators
			// shows 6.
			int per_price = (int) info.evaluate_price;
			message = "发布本次评课将冻结您账户金额"+per_price* evaluate_num+"元，确定发布？";
			builder.setMessage(message);
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming here only opens the second dialog in reales, and the request is
					// sent from there.
					reales();
				}
			});
			builder.show();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.choose_member:
			// The view is toggled by hand. Member mode shows the member strip and hides the count
			// row, and turning it off reverses both.
			choose_member.toggle();
			members.setVisibility(choose_member.isChecked() ? View.VISIBLE
					: View.GONE);
			eva_nums_item.setVisibility(choose_member.isChecked() ? View.GONE
					: View.VISIBLE);
			break;
		}
	}

	/**
	 * Builds a one-element list of EvaluateToPublishInfo from the intent's id and type extras, the
	 * group id, limit_type and the evaluation count. In member mode the chosen members' user_stag
	 * values are joined with a comma after each, e.g. "a,b,". Otherwise user_stags is sent as an
	 * empty string.
	 */
	public void reales() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确认发布吗？");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确认发布", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<EvaluateToPublishInfo> realesInfos = new ArrayList<EvaluateToPublishInfo>();

				EvaluateToPublishInfo commit_info = new EvaluateToPublishInfo();
				commit_info.exorco_id = getIntent().getIntExtra("id", 0);
				commit_info.evaluate_group_id = info.id;
				commit_info.file_limit = limit_type;
				commit_info.type = getIntent().getIntExtra("type", 0);
				StringBuffer sb = new StringBuffer();
				int evaluate_num;
				if (choose_member.isChecked()) {
					evaluate_num = memberAdapter.select_items.size();
					for (int i = 0; i < memberAdapter.select_items.size(); i++) {
						sb.append(group_member_infos.get(
								memberAdapter.select_items.get(i)).user_stag
								+ ",");
					}
				} else {
					evaluate_num = need_nums;
				}
				commit_info.evaluate_num = evaluate_num;

				realesInfos.add(commit_info);
				// Double quotes in the JSON are replaced with single quotes before it is sent as
				// jsonStr.
				RequestParams params = new RequestParams("jsonStr", GsonUtils.toJson(realesInfos).replace("\"","'"));
				params.put("user_stags", sb.toString());
				params.put("end_time", end_time.getText());
				SokeApi.loadData("faBuEvaluateLesson.html", params, new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
								try {
									JSONObject jsonObject = new JSONObject(
											new String(responseBody));
									int state = jsonObject.getInt("state");
									// State 1 with infos equal to "[]" counts as success and
									// returns result code 5 to the caller. State 1 with anything
									// else shows infos as the message, and state 4 reports an
									// insufficient balance.
									if (state == 1) {
										if ("[]"
												.equals(jsonObject.getString("infos"))) {
											ToastUtils.show("发布成功");
											setResult(5);
											finish();
										} else {
											ToastUtils.show(jsonObject
													.getString("infos"));
										}
									} else if(state ==4){
										ToastUtils.show("账户余额不足");
									}else{
										ToastUtils.show("发布失败");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									ToastUtils.show("发布失败");
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
								ToastUtils.show("发布失败");
							}
						});
			}
		});
		builder.show();
	}
}
