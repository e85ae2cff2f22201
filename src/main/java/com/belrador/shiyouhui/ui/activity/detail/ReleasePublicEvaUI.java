/*
 * Lets the user set a price per evaluation, a count of evaluations and an end time, then sends a
 * publish request for one item. initBarTint binds the views and routes their clicks to onClick.
 * onClick keeps need_nums in step with its label and opens a date-time picker for end_time. On
 * release, onClick checks the end time and the price and then shows a cost dialog. Confirming that
 * dialog calls reales, which asks once more before it builds and sends the request. A success
 * reply with an empty infos list sets result code 5 and closes the screen.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaluateToPublishInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.DateTimePickDialogUtil;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleasePublicEvaUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout titlebar;
	private EditText price;
	private TextView delete;
	private TextView eva_nums;
	private TextView add;
	private TextView end_time;
	private TextView release;
	/**
	 * Count of evaluations. It starts at 1 and delete never lets it go below 1, while add has no
	 * upper bound. It multiplies the price in the cost message and is sent as evaluate_num.
	 */
	private int need_nums = 1;

	@Override
	public int getLayoutId() {
		return R.layout.release_public_evaluate;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();

		// The title bar's first child holds the title text, and its third child is shown and
		// routed to onClick.
		titlebar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) titlebar.getChildAt(0)).setText("设置信息");
		titlebar.getChildAt(2).setVisibility(View.VISIBLE);
		titlebar.getChildAt(2).setOnClickListener(this);

		price = (EditText) findViewById(R.id.price);
		delete = (TextView) findViewById(R.id.delete);
		eva_nums = (TextView) findViewById(R.id.eva_nums);
		add = (TextView) findViewById(R.id.add);
		end_time = (TextView) findViewById(R.id.end_time);
		release = (TextView) findViewById(R.id.release);

		delete.setOnClickListener(this);
		end_time.setOnClickListener(this);
		add.setOnClickListener(this);
		release.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.add:
			need_nums++;
			// The label is rewritten from the field on every change, so the shown count always
			// equals need_nums.
			eva_nums.setText("" + need_nums);
			break;
		case R.id.delete:
			if (need_nums == 1) {
				ToastUtils.show("评课数不得小于1");
				return;
			}
			need_nums--;
			eva_nums.setText("" + need_nums);
			break;
		case R.id.end_time:
			// The picker is seeded with the current time in yyyy-MM-dd HH:mm:ss form and gets
			// end_time as its target view, whose text release reads later.
			long id = System.currentTimeMillis();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dateStr = sdf.format(new Date(id));
			DateTimePickDialogUtil mDateTimePickDialogUtil = new DateTimePickDialogUtil(
					this, dateStr);
			mDateTimePickDialogUtil.dateTimePicKDialog(end_time);
			break;
		case R.id.release:
			if (TextUtils.isEmpty(end_time.getText())) {
				ToastUtils.show("请设置评课截止时间");
				return;
			}
			String time = StringUtils.getCurTimeStr();
			TLog.log("当前时间：" + time);

			// A negative result from calDateDifferent(now, end) stops here with a toast, while
			// zero or a positive result goes on to the cost dialog.
			if (StringUtils.calDateDifferent(time, end_time.getText().toString()) < 0) {
				ToastUtils.show("需选择当前时间之后的时间");
				return;
			}

			AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
			aDialog.setTitle("提示");
			BigDecimal i;
			try {
				// An empty price counts as 0, and BigDecimal keeps the total exact: price 2.5 with
				// need_nums 3 shows 7.5. Text that BigDecimal cannot parse stops here before any
				// dialog opens.
				i = TextUtils.isEmpty(price.getText()) ? BigDecimal.ZERO : new BigDecimal(
						price.getText().toString());
			} catch (NumberFormatException e) {
				ToastUtils.show("价格格式不正确");
				return;
			}
			String msg = "发布本次评课将冻结您账户金额"
					+ i.multiply(BigDecimal.valueOf(need_nums)).toPlainString() + "元，确定发布？";
			aDialog.setMessage(msg);
			aDialog.setNegativeButton("取消", null);
			// Confirming here sends nothing yet; it only opens the second dialog in reales.
			aDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					reales();
				}
			});
			aDialog.show();

			break;

		}
	}

	/**
	 * Second confirmation. need_nums, end_time and price are read only when its positive button is
	 * pressed, so their values at that moment are the ones sent.
	 */
	public void reales() {
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		aDialog.setTitle("提示");
		aDialog.setMessage("确认发布吗？");
		aDialog.setNegativeButton("取消", null);
		aDialog.setPositiveButton("确认发布", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The request body is a list holding one entry. id and type come from the starting
				// intent and default to 0 if absent, and evaluate_group_id is fixed at 0.
				List<EvaluateToPublishInfo> realesInfos = new ArrayList<EvaluateToPublishInfo>();
				EvaluateToPublishInfo commit_info = new EvaluateToPublishInfo();
				commit_info.exorco_id = getIntent().getIntExtra("id", 0);
				commit_info.type = getIntent().getIntExtra("type", 0);
				commit_info.evaluate_group_id = 0;
				commit_info.evaluate_num = need_nums;
				realesInfos.add(commit_info);

				// Double quotes in the Gson output are replaced by single quotes before the list
				// is sent as jsonStr.
				RequestParams params = new RequestParams("jsonStr",
						GsonUtils.toJson(realesInfos).replace("\"", "'"));
				params.put("end_time", end_time.getText());
				params.put(
						"price",
						TextUtils.isEmpty(price.getText()) ? "0" : price
								.getText());
				params.put("is_open", 1);

				SokeApi.loadData("faBuEvaluateLesson.html", params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								try {
									JSONObject jsonObject = new JSONObject(
											new String(responseBody));
									// State 1 counts as success only when infos is exactly the
									// text []; any other infos text is shown as a toast and the
									// screen stays open. State 4 means insufficient balance. Any
									// other state, a missing key, bad JSON or a transport failure
									// all show the same failure toast.
									int state = jsonObject.getInt("state");
									if (state == 1) {
										if ("[]".equals(jsonObject
												.getString("infos"))) {
											ToastUtils.show("发布成功");
											setResult(5);
											finish();
										} else {
											ToastUtils.show(jsonObject.getString("infos"));
										}
									} else if (state == 4) {
										ToastUtils.show("账户余额不足");
									} else {
										ToastUtils.show("发布失败");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									ToastUtils.show("发布失败");
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								ToastUtils.show("发布失败");
							}
						});
			}
		});
		aDialog.show();

	}

}
