/*
 * Menu screen listing ways to add a friend. Setup in initBarTint titles the bar, makes its third
 * child visible and clickable, and routes it and the four rows to one click handler. It also fills
 * the three shared-layout rows with a label and an icon. Only the search row opens another screen,
 * FindPersonBySearchUI; the scan, contacts and my-code rows just show a coming-soon toast.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.ToastUtils;

public class ChooseAddFriendWay extends BaseActivity implements View.OnClickListener{

	private RelativeLayout title_bar;
	private LinearLayout by_search;
	private LinearLayout by_scan;
	private LinearLayout by_mail;
	private RelativeLayout my_code;

	@Override
	public int getLayoutId() {
		return R.layout.choose_add_friend_way;
	}
	
	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		by_search = (LinearLayout) findViewById(R.id.by_search);
		by_scan = (LinearLayout) findViewById(R.id.by_scan);
		by_mail = (LinearLayout) findViewById(R.id.by_mail);
		my_code = (RelativeLayout) findViewById(R.id.my_code);
		
		((TextView)title_bar.getChildAt(0)).setText("添加好友");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		
		by_search.setOnClickListener(this);
		by_scan.setOnClickListener(this);
		by_mail.setOnClickListener(this);
		my_code.setOnClickListener(this);
		
		((TextView)by_search.findViewById(R.id.name)).setText("输入昵称/尚课号/邮箱搜索");
		((TextView)by_scan.findViewById(R.id.name)).setText("扫一扫加好友");
		((TextView)by_mail.findViewById(R.id.name)).setText("添加手机联系人");
		// The three rows share one item layout; only the by_mail row has its line view hidden.
		by_mail.findViewById(R.id.line).setVisibility(View.GONE);
		
		((ImageView)by_search.findViewById(R.id.icon)).setImageResource(R.drawable.friend_add_search);
		((ImageView)by_scan.findViewById(R.id.icon)).setImageResource(R.drawable.friend_add_scan);
		((ImageView)by_mail.findViewById(R.id.icon)).setImageResource(R.drawable.friend_add_mail);
	}
	
	@Override
	public void onClick(View v) {
		// The back case finishes the activity; every other handled id either navigates or shows a
		// toast.
		switch (v.getId()) {
		case R.id.by_search:
			goToOtherActivity(FindPersonBySearchUI.class);
			break;
		case R.id.by_scan:
			ToastUtils.show("该功能即将开放");
			break;
		case R.id.by_mail:
			ToastUtils.show("该功能即将开放");
			break;
		case R.id.my_code:
			ToastUtils.show("该功能即将开放");
			break;
		case R.id.back:
			finish();
			break;
		}
	}

}
