/*
 * Shows the organisations screen: a ViewPager with a PagerSlidingTab, filled by
 * OrgnazitionAdapter. Selecting the last page opens OrgUnionUI and steps the pager back one page.
 * Pages started for a result return a result code, and onActivityResult uses it to change the
 * pages' lists in place or set needRefresh flags. From the casts, adapter.pagers holds
 * MyOrgnazition at 0, OrgManager at 1, MyFoucsOrg at 2 and AllOrg at 3.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.OrgnazitionAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.AllOrg;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.MyFoucsOrg;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.MyOrgnazition;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.OrgManager;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;
import com.belrador.shiyouhui.utils.TLog;

public class MyOrganizUI extends BaseActivity implements View.OnClickListener {

    public ViewPager pager;
    public PagerSlidingTab indicator;
    public OrgnazitionAdapter adapter;
    private RelativeLayout title_bar;

    @Override
    public int getLayoutId() {
        return R.layout.content_viewpager;
    }

    @Override
    protected void initBarTint() {
        super.initBarTint();
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("机构");
        ((TextView) title_bar.getChildAt(1)).setText("创建机构");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        title_bar.getChildAt(1).setVisibility(View.VISIBLE);
        title_bar.getChildAt(1).setOnClickListener(this);
        initView();
    }

    private void initView() {
        indicator = (PagerSlidingTab) findViewById(R.id.indicator);
        pager = (ViewPager) findViewById(R.id.contentPager);
        // Only the first call builds and attaches the adapter, so the page fragments in
        // adapter.pagers stay the same ones that onActivityResult later edits.
        if (adapter == null) {
            adapter = getAdapter();
            pager.setAdapter(adapter);
            indicator.setViewPager(pager);
        }
        indicator.setOrgUnion(true);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // The count comes from a freshly built adapter, not from the field. For example,
                // with five pages, selecting index 4 opens OrgUnionUI and returns the pager to
                // index 3.
                if (arg0 == getAdapter().getCount() - 1) {
                    goToOtherActivity(OrgUnionUI.class);
                    pager.setCurrentItem(getAdapter().getCount() - 2);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Page 3 is the AllOrg page.
        if (getIntent().getBooleanExtra("fromPre", false)) {
            pager.setCurrentItem(3);
        }
    }

    private OrgnazitionAdapter getAdapter() {
        return new OrgnazitionAdapter(getSupportFragmentManager());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_right_button:
                goToOtherActivityForResult(CreateOrgUI.class);
                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Casts page 0 without checking, so it relies on the adapter's page order.
     */
    public MyOrgnazition getMyOrg() {
        return ((MyOrgnazition) adapter.pagers[0]);
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        TLog.log("arg0=" + arg0 + "====arg1=" + arg1);
        // Codes 1 to 4 read "position" from arg2, so the result intent must not be null for them.
        // A position of -1 or lower skips the list edit.
        switch (arg1) {
            // Case 1 marks MyOrgnazition for refresh, and if a position is given it sets
            // user_states to "0" on that row of the AllOrg list.
            case 1:
                ((MyOrgnazition) adapter.pagers[0]).needRefresh = true;
                int p = arg2.getIntExtra("position", -1);
                if (p > -1) {
                    ((OrgnazitionInfo.OrgInfoToList) (((AllOrg) adapter.pagers[3]).list.get(p))).user_states = "0";
                    ((AllOrg) adapter.pagers[3]).adapter.notifyDataSetChanged();
                }
                break;
            // The position here indexes the MyOrgnazition list, not the AllOrg list.
            case 2:
                int position = arg2.getIntExtra("position", -1);
                if (position > -1) {
                    ((OrgnazitionInfo.OrgInfoToList) (((MyOrgnazition) adapter.pagers[0]).list
                            .get(position))).user_states = "0";
                    ((MyOrgnazition) adapter.pagers[0]).adapter.notifyDataSetChanged();
                }
                break;
            // Case 3 changes the MyOrgnazition row in place and makes AllOrg reload later.
            case 3:
                int quit = arg2.getIntExtra("position", -1);
                if (quit > -1) {
                    ((OrgnazitionInfo.OrgInfoToList) (((MyOrgnazition) adapter.pagers[0]).list.get(quit))).user_states = "2";
                    ((MyOrgnazition) adapter.pagers[0]).adapter.notifyDataSetChanged();
                    ((AllOrg) adapter.pagers[3]).needRefresh = true;
                }
                break;
            case 4:
                int req = arg2.getIntExtra("position", -1);
                if (req > -1) {
                    // With "remove" set, the row is dropped from MyOrgnazition and AllOrg is
                    // flagged. Otherwise the position indexes the AllOrg list, whose row gets "1".
                    if (arg2.getBooleanExtra("remove", false)) {
                        ((MyOrgnazition) adapter.pagers[0]).list.remove(req);
                        ((MyOrgnazition) adapter.pagers[0]).adapter.notifyDataSetChanged();
                        ((AllOrg) adapter.pagers[3]).needRefresh = true;
                    } else {
                        ((OrgnazitionInfo.OrgInfoToList) (((AllOrg) adapter.pagers[3]).list.get(req))).user_states =  "1";
                        ((AllOrg) adapter.pagers[3]).adapter.notifyDataSetChanged();
                    }
                }
                break;
            // After an organisation is created, the pages for lists that may include it are
            // flagged: 0, 1 and 3.
            case 5:// 创建机构成功之后
                TLog.log("创建成功后返回");
                ((MyOrgnazition) adapter.pagers[0]).needRefresh = true;
                ((OrgManager) adapter.pagers[1]).needRefresh = true;
                ((AllOrg) adapter.pagers[3]).needRefresh = true;
                break;
            // A follow changes the AllOrg and followed-organisation pages, so both are flagged for
            // refresh.
            case 6: // 关注
                TLog.log("关注操作成功后");
                ((AllOrg) adapter.pagers[3]).needRefresh = true;
                ((MyFoucsOrg) adapter.pagers[2]).needRefresh = true;
                break;
            default:
                break;
        }
        // The base class gets the result after the pages are updated, whatever the code was.
        super.onActivityResult(arg0, arg1, arg2);
    }
}
