/*
 * Lets the user publish a notice for the organization whose id arrives in the launching intent,
 * optionally with one attached file. The file is chosen by launching FolderActivity for a result;
 * onActivityResult stores it in file and shows its name. createNotice checks that the title and
 * content are not empty, then posts them with the org id and any file to insertOrgNotice.html. On
 * success it sets result code 1 and closes.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;

import java.io.File;

import org.apache.http.Header;

public class CreateNoticeUI extends BaseActivity implements View.OnClickListener {

	private EditText title, content;
	private TextView choose, filename;
	/**
	 * Path string returned by the file picker. It is kept alongside the File built from it.
	 */
	private String file_path;
	/**
	 * Stays null until a picker result with code 1 arrives, so the upload is optional.
	 */
	private File file;
    /**
     * Organization id sent as orgNotice.org_id. It is -1 when the launching intent has no "id"
     * extra.
     */
    private int id;
    private RelativeLayout title_bar;
	@Override
	public int getLayoutId() {
		// The intent extra is read here, when the layout id is requested, rather than in initView.
		id = getIntent().getIntExtra("id", -1);
		return R.layout.create_notice;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("发布公告");
		// The title bar's third child is shown and routed to onClick. The R.id.back case there
		// closes the activity.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();
	}

	private void initView() {
		title = (EditText) findViewById(R.id.title);
		content = (EditText) findViewById(R.id.content);
		choose = (TextView) findViewById(R.id.choose_file);
		filename = (TextView) findViewById(R.id.filename);
		choose.setOnClickListener(this);

		LinearLayout controler = (LinearLayout) findViewById(R.id.controler);
		((Button) controler.getChildAt(0)).setText("发布公告");
		controler.getChildAt(0).setVisibility(View.VISIBLE);
		controler.getChildAt(0).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			createNotice();
			break;
		case R.id.choose_file:
			Intent intent = new Intent(this, FolderActivity.class);
			// Type 1 and request code 1 are passed to the picker. onActivityResult checks only the
			// result code, not the request code.
			intent.putExtra("type", 1);
			startActivityForResult(intent, 1);
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	private void createNotice() {
		// The title is checked before the content, so only the first missing field is reported.
		if(TextUtils.isEmpty(title.getText()))
		{
			ToastUtils.show("标题不能为空");
			return;
		}
		else if(TextUtils.isEmpty(content.getText()))
		{
			ToastUtils.show("内容不能为空");
			return;
		}
		else {
			RequestParams params = new RequestParams();
			params.put("orgNotice.title", title.getText());
			params.put("orgNotice.content", content.getText());
			params.put("orgNotice.org_id", id);
			// The file is attached only if one was chosen and it still exists on disk. If
			// RequestParams.put throws while attaching it, the request is abandoned.
			if(file!=null&&file.exists())
			{
				try{
					params.put("uploadFile", file);
				}catch(Exception e){
					ToastUtils.show("文件不存在");
					return;
				}
			}
			SokeApi.loadData("insertOrgNotice.html", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int arg0, Header[] arg1,
								byte[] arg2) {
							// Any successful HTTP response counts as published: the body is not
							// inspected before result code 1 is set.
							setResult(1);
							finish();
						}
						
						@Override
						public void onFailure(int arg0, Header[] arg1,
								byte[] arg2, Throwable arg3) {
							ToastUtils.show("网络异常");
							
						}
					});
		}
	}

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 is the picker's signal that a file was chosen. Any other code leaves the
		// previous selection unchanged.
		if (resultCode == 1) {
			file_path = data.getStringExtra("filepath");
			file = new File(file_path);
			filename.setText(file.getName());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
