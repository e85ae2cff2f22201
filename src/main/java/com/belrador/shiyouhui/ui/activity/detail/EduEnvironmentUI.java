/*
 * Shows the edu_environment_ui layout under a title bar whose child 2 is made visible and closes
 * the screen when its click reaches onClick as R.id.back.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class EduEnvironmentUI extends BaseActivity implements View.OnClickListener{

    private RelativeLayout title_bar;

    @Override
    public int getLayoutId() {
        return R.layout.edu_environment_ui;
    }

    @Override
    protected void initBarTint() {
        title_bar = (RelativeLayout)findViewById(R.id.title_bar);
        ((TextView)title_bar.getChildAt(0)).setText("历史学情分析");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        // The base class's own bar setup runs after the title text and back button are configured.
        super.initBarTint();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
        }
    }
}
