/*
 * Shows a title bar reading "选择成员" whose third child is made visible and sends clicks to onClick,
 * where the back id closes the screen; the rest of the layout is left as inflated.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class SearchMemberAlreadyJoinOrg extends BaseActivity implements View.OnClickListener {

    private RelativeLayout title_bar;

    @Override
    public int getLayoutId() {
        return R.layout.search_member_already_join_org;
    }

    @Override
    protected void initBarTint() {
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView)(title_bar.getChildAt(0))).setText("选择成员");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // Any id other than back is ignored.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

}
