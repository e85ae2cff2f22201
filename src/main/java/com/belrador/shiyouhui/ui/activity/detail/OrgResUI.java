/*
 * Shows the shared resources of one organization as a list. The activity reuses a search-screen
 * layout, hides its area and search sections, and puts a ResourceListFragment into the result
 * container. The fragment gives BasePagerFragment the endpoint and paging parameters and reads the
 * organization id from its host activity. It turns each response into SourceListAdapter rows that
 * open SourcesDetailUI when tapped.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.bean.SourceInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.SourceListAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

/**
 * 机构资源
 *
 */
public class OrgResUI extends BaseActivity implements View.OnClickListener{
	private RelativeLayout title_bar;
	private int id;//机构id
	@Override
	public int getLayoutId() {
		// The organization id is stored while the layout id is requested, and defaults to -1 when
		// the extra is missing.
		id=getIntent().getIntExtra("id", -1);
		return R.layout.findfriends;
	}
	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar=(RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("机构资源");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		// Fragment setup runs from initBarTint, after the title bar has been looked up in the
		// inflated layout.
		initView();
	}
	private void initView() {
		findViewById(R.id.area).setVisibility(View.GONE);
		findViewById(R.id.searchlayout).setVisibility(View.GONE);
		FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
		fragment=new ResourceListFragment();
		transaction.replace(R.id.result, fragment).commit();
	}
	public static class ResourceListFragment extends BasePagerFragment {
			private SourceListAdapter adapter;
			private SourceInfo info;
			@Override
			protected String getUrl() {
				// Besides naming the endpoint, this hides the base fragment's sort control.
				sort.setVisibility(View.GONE);
				return "selectOrgShareResourceByOrgId.html";
			}
			@Override
			protected RequestParams getParams() {
				RequestParams params=new RequestParams();
				// The cast ties this fragment to an OrgResUI host; resources come newest first by
				// create_time.
				params.put("page.org_id", ((OrgResUI) getActivity()).id);
				params.put("page.order_filed", "create_time");
				params.put("page.order_type", "desc");
				params.put("page.currentPage", currentPage);
				return params;
			}
			@Override
			public void showListView() {
				/**刷新列表*/
				listView.onRefreshComplete();
				// A refresh replaces the list and a load-more appends to it; the flag is cleared
				// here, so each response counts as a refresh unless the flag is set again before
				// it.
				if(!isLoadMore)list.clear();
				isLoadMore=false;
				try {
					info=GsonUtils.fromJson(result, SourceInfo.class);
				} catch (Exception e) {
					// A response that cannot be parsed switches the fragment to its error state
					// and skips the list update.
					currentState=NetState.STATE_ERROR;
					switchView(currentState);
					return;
				}
				// info.nums is passed to setTotal_nums before the page's items are appended.
				setTotal_nums(info.nums);
				list.addAll(info.resourceList);
				if(list==null)ToastUtils.show("暂无数据");
				else{
					if(adapter!=null)adapter.notifyDataSetChanged();
					else{
						adapter=new SourceListAdapter(list, getActivity());
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
								// Positions are offset by one: position 1 opens list item 0, while
								// position 0 or any position past the end does nothing.
								if(position>=1&&position<=list.size()){
									Intent intent=new Intent(getActivity(),SourcesDetailUI.class);
									intent.putExtra("itemInfo", (ResourceList) list.get(position-1));
									startActivityForResult(intent, 1);
								}
							}
						});
					}
				}
			}
	}
	private BasePagerFragment fragment;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
}
