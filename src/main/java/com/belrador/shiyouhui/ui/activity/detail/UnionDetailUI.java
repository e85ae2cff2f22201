/*
 * Edits an alliance record identified by the id extra: it loads the record, shows its name, region
 * and founding organisation read-only, and lets the user change the description and the join
 * policy. initBarTint binds the views, attaches the spinner and starts the load. setInfo fills the
 * screen and selects the stored policy, and save posts the policy index, description and id. The
 * spinner listener and setInfo both write type, so save sends whichever value was set last.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.UnionUpdateInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

/**
 * 联盟修改
 */
public class UnionDetailUI extends BaseActivity implements View.OnClickListener {
	private RelativeLayout title_bar;
	private TextView nunion;
	private TextView area;
	private TextView create_org;
	private EditText decs;
	private Spinner join_type;
	private TextView save;
	/**
	 * Spinner labels; a position in this array is the join_type value exchanged with the server,
	 * so 0 forbids joining, 1 requires an application and 2 lets anyone join.
	 */
	private String[] types = { "不允许加入", "需申请才能加入", "允许任何人加入" };
	private UnionUpdateInfo info;
	private int id;
	/**
	 * Current join-policy index, 0 until the loaded record or the spinner sets it.
	 */
	private int type = 0;

	@Override
	public int getLayoutId() {
		id = getIntent().getIntExtra("id", -1);
		return R.layout.union_update;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("联盟修改");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		// Views are bound before the request starts, so setInfo has its targets when the response
		// arrives.
		initView();
		initData();
	}

	private void initData() {
		SokeApi.loadData("getOrgAllianceToDetails.html", new RequestParams("id", id), new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
				try {
					info = GsonUtils.fromJson(responseBody, UnionUpdateInfo.class);
					setInfo();
				} catch (Exception e) {
					// Also reached when setInfo throws, for example on a null orgAllianceTo or a
					// non-numeric join_type.
					ToastUtils.show("数据异常");
				}
			};

			public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody,
					Throwable error) {
				ToastUtils.show("网络异常");
			};
		});
	}

	protected void setInfo() {
		nunion.setText("联盟名称："+info.orgAllianceTo.alliance_name);
		// The region is cut at the first level that is unrestricted or null. A province "P", city
		// "C" and town "不限县区" show as "联盟区域：PC", and an unrestricted province shows "不限" whatever
		// the lower levels hold.
		if ("不限省".equals(info.orgAllianceTo.alliance_province)||info.orgAllianceTo.alliance_province==null) {
			area.setText("联盟区域：不限");
		} else if ("不限市".equals(info.orgAllianceTo.alliance_city)||info.orgAllianceTo.alliance_city==null) {
			area.setText("联盟区域："+info.orgAllianceTo.alliance_province);
		} else if ("不限县区".equals(info.orgAllianceTo.alliance_town)||info.orgAllianceTo.alliance_town==null) {
			area.setText("联盟区域："+info.orgAllianceTo.alliance_province+info.orgAllianceTo.alliance_city);
		} else {
			area.setText("联盟区域："+info.orgAllianceTo.alliance_province+info.orgAllianceTo.alliance_city+info.orgAllianceTo.alliance_town);
		}
		create_org.setText("发起机构："+info.orgAllianceTo.alliance_org_name);
		decs.setText(info.orgAllianceTo.alliance_desc);
		// join_type arrives as text and is used directly as the spinner position, keeping type and
		// the selection in step.
		type = Integer.valueOf(info.orgAllianceTo.join_type);
		join_type.setSelection(type);
	}

	private void initView() {
		nunion = (TextView) findViewById(R.id.nunion);
		area = (TextView) findViewById(R.id.area);
		create_org = (TextView) findViewById(R.id.create_org);
		save = (TextView) findViewById(R.id.save);
		save.setOnClickListener(this);
		decs = (EditText) findViewById(R.id.decs);
		join_type = (Spinner) findViewById(R.id.join_type);
		join_type.setAdapter(new ArrayAdapter(this, R.layout.textview_normal, types));
		join_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
				type = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			save();
			break;
		case R.id.back:
			this.finish();
			break;
		}
	}

	private void save() {
		RequestParams params = new RequestParams();
		// The id comes from the intent rather than the loaded record; if save is pressed before
		// the load completes, type is still 0.
		params.put("allianceDetails.join_type", type);
		params.put("allianceDetails.alliance_desc", decs.getText());
		params.put("allianceDetails.id", id);
		SokeApi.loadData("redifyOrgAllianceDetials.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// Utils.isOK judges the body. On success, result code 2 is recorded for the
					// caller, but the screen stays open until the user leaves.
					if (Utils.isOK(responseBody)) {
						setResult(2);
						ToastUtils.show("保存成功");
					} else {
						ToastUtils.show("保存失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("保存失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}
}
