/*
 * Shows a screen whose heading is written into the title bar's first child, and closes the
 * activity when a view with the back id is clicked.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class ActEvaListUI extends BaseActivity implements View.OnClickListener {

    private RelativeLayout titlebar;

    @Override
    public int getLayoutId() {
        return R.layout.act_eva_do_list_ui;
    }

    @Override
    protected void initBarTint() {
        titlebar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) titlebar.getChildAt(0)).setText("参赛作品");
        titlebar.getChildAt(2).setVisibility(View.VISIBLE);
        // The listener is attached to the bar's third child, but onClick only finishes for
        // R.id.back, so that child has to carry that id for the screen to close.
        titlebar.getChildAt(2).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        }
    }

}
