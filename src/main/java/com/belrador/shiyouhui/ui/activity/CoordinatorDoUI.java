/*
 * Adds a score field and pass and refuse buttons to the preview screen; onClick sends them to
 * confirm, which checks the score and asks once more, and only then commit posts it.
 */
package com.belrador.shiyouhui.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

/**
 * 审稿 of a lesson preparation ("id", "info", "flag" 5): the reviewer reads the document, gives
 * a score out of 100 and passes the preparation or sends it back. A sent review returns result
 * code 1, which closes the preparation detail behind this screen.
 */
public class CoordinatorDoUI extends CoorPreviewUI {

	private EditText verify_mark;

	/**
	 * This layout must also hold verify_mark, pass and refuse, which initBarTint looks up.
	 */
	@Override
	public int getLayoutId() {
		return R.layout.coordinator_do_ui;
	}

	@Override
	protected void initBarTint() {
		// Runs the preview setup first; the title it set is then replaced.
		super.initBarTint();
		((TextView) title_bar.getChildAt(0)).setText("审稿");
		verify_mark = (EditText) findViewById(R.id.verify_mark);
		findViewById(R.id.pass).setOnClickListener(this);
		findViewById(R.id.refuse).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pass:
			confirm(1);
			break;
		case R.id.refuse:
			confirm(3);
			break;
		// Other clicks, such as the title bar button, go to the preview's handler.
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * co_state 1 passes the preparation, 3 sends it back (打回), as CoordinaryInfoTO.co_state
	 * reads them.
	 */
	private void confirm(final int co_state) {
		// An empty field, text like "9a" or a number outside 0 to 100 stops here with a toast;
		// "85" goes on as 85.
		if (TextUtils.isEmpty(verify_mark.getText())) {
			ToastUtils.show("请填写评分");
			return;
		}
		// Final so the dialog listener below can use it.
		final int mark;
		try {
			mark = Integer.parseInt(verify_mark.getText().toString());
		} catch (NumberFormatException e) {
			ToastUtils.show("评分须为数字");
			return;
		}
		if (mark < 0 || mark > 100) {
			ToastUtils.show("评分须在0到100之间");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(co_state == 1 ? "确定审核通过吗？" : "确定打回该备课吗？");
		builder.setNegativeButton("取消", null);
		// Nothing is sent unless the user confirms; 取消 only closes the dialog.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				commit(mark, co_state);
			}
		});
		builder.show();
	}

	private void commit(int mark, int co_state) {
		RequestParams params = new RequestParams();
		// Falls back to -1 when the intent carries no id.
		params.put("id", getIntent().getIntExtra("id", -1));
		params.put("verify_mark", mark);
		params.put("co_state", co_state);
		SokeApi.loadData("verifyPreparationLesson.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						ToastUtils.show("审稿完成");
						// Set before finish so the calling screen receives code 1.
						setResult(1);
						finish();
					} else {
						ToastUtils.show("操作失败");
					}
				} catch (Exception e) {
					// Any exception while reading the answer shows the same failure toast.
					e.printStackTrace();
					ToastUtils.show("操作失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}
}
