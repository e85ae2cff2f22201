/*
 * Screen that only supplies the new_friend_group_ui layout to BaseActivity.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class NewFriendGroupUI extends BaseActivity {

	@Override
	public int getLayoutId() {
		return R.layout.new_friend_group_ui;
	}
}
