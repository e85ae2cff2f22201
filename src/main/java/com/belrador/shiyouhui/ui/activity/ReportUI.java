/*
 * Shows the report screen, whose pages are swiped through a ViewPager and labelled by a
 * PagerSlidingTab strip. The BaseActivity setup hook finds the views, sets the title, shows the
 * back button in the title bar and binds a ReportAdapter to the pager and then the pager to the
 * tab strip. Taps on the back button close the activity.
 */
package com.belrador.shiyouhui.ui.activity;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.adapter.ReportAdapter;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;

public class ReportUI extends BaseActivity implements View.OnClickListener {
    private RelativeLayout title_bar;
    public PagerSlidingTab indicator;
    public ViewPager pager;
    public ReportAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.content_viewpager;
    }

    @Override
    protected void initBarTint() {
        super.initBarTint();
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView)title_bar.getChildAt(0)).setText("报表");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        indicator = (PagerSlidingTab) findViewById(R.id.indicator);

        pager = (ViewPager) findViewById(R.id.contentPager);

        // The adapter is created and bound only while none exists yet, so repeated calls on the
        // same instance do not replace the pages. The pager gets its adapter before the tab strip
        // is attached to it.
        if (adapter == null) {
            adapter = getAdapter();
            pager.setAdapter(adapter);
            indicator.setViewPager(pager);
        }
    }

    private ReportAdapter getAdapter() {
        return new ReportAdapter(getSupportFragmentManager());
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
