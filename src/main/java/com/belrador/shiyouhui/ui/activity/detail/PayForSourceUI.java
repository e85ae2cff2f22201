/*
 * Shows the charge details for a resource from the DownableInfo passed in the intent: the price of
 * the first listed resource and the account balance, each formatted by Utils.get2Number with a
 * yuan suffix. A radio group switches between paying oneself and paying by organization first by
 * hiding or showing the organization list and tip. The confirm and back controls both just finish
 * the activity.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.DownableInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.Utils;

public class PayForSourceUI extends BaseActivity implements View.OnClickListener{

	private RelativeLayout title_bar;
	private DownableInfo scrDownableInfo;
	private LinearLayout price;
	private LinearLayout tokens;
	private ListView org_able_list;
	private RadioButton by_org_first;
	private RadioGroup choices;
	private RadioButton by_self;
	private TextView tip;
	private TextView sure;

	@Override
	public int getLayoutId() {
		return R.layout.pay_by_org_first;
	}
	@Override
	protected void initBarTint() {
		// The extra must be present with a non-empty resourceList, since the price row reads
		// resourceList.get(0) with no check.
		scrDownableInfo = (DownableInfo) getIntent().getSerializableExtra("scrDownableInfo");
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("收费详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		price = (LinearLayout) findViewById(R.id.price);
		tokens = (LinearLayout) findViewById(R.id.tokens);
		((TextView)price.getChildAt(0)).setText("资源价格");
		((TextView)price.getChildAt(1)).setText( Utils.get2Number(scrDownableInfo.resourceList.get(0).tokens.doubleValue())+"元");
		((TextView)tokens.getChildAt(0)).setText("账户余额");
		((TextView)tokens.getChildAt(1)).setText(Utils.get2Number(scrDownableInfo.tokens.doubleValue())+"元");
		org_able_list = (ListView) findViewById(R.id.org_able_list);
		tip = (TextView) findViewById(R.id.tip);
		sure = (TextView) findViewById(R.id.sure);
		choices = (RadioGroup) findViewById(R.id.choices);
		choices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.by_self:
					// INVISIBLE, unlike GONE, keeps the list and tip occupying their layout space
					// while hidden.
					org_able_list.setVisibility(View.INVISIBLE);
					tip.setVisibility(View.INVISIBLE);
					break;
				case R.id.by_org_first:
					org_able_list.setVisibility(View.VISIBLE);
					tip.setVisibility(View.VISIBLE);
					break;
				}
			}
		});
		// Only the confirm button and title-bar child 2 are wired to onClick; the radio buttons
		// act only through the group listener above.
		sure.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure:
			finish();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

}
