/*
 * Activity that only shows the live_ui layout.
 */
package com.belrador.shiyouhui.ui.activity;

import com.belrador.shiyouhui.R;

public class LiveActivity extends BaseActivity {
    @Override
    public int getLayoutId() {
        return R.layout.live_ui;
    }
}
