/*
 * Shows the mine_ui layout and closes itself whenever a child activity returns result code 5,
 * whatever the request code.
 */
package com.belrador.shiyouhui.ui.activity;

import android.content.Intent;

import com.belrador.shiyouhui.R;

public class MineUI extends BaseActivity {

	@Override
	public int getLayoutId() {
		return R.layout.mine_ui;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 5) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
