/*
 * Lists members who have already joined an organisation, filtered by the text in the search box,
 * so that one of them can be picked to receive permissions. getUrl reads the organisation id and
 * the handover flag from the host activity's intent. getParams sends the id with the page number
 * and search text, and showListView parses the reply, drops the signed-in user from the list and
 * adjusts the total. Tapping a row opens a confirmation dialog, and confirming returns the chosen
 * member to the calling activity as its result and finishes it.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

/**
 * 搜索已加入的成员
 */
public class SearchMemberJoined extends BasePagerFragment {

	/**
	 * Last parsed page; its nums field is the server's count of matching members before the
	 * signed-in user is taken out.
	 */
	private SharePersonInfo memberInfo;
	public MyAdapter adapter;
	public boolean needRefresh = false;
	public int nums;
	private String path = "searchOrgMembersAlreadyJoinForOrgMembers";
	private int org_id;
	private boolean handover; //true为移交 false为分配
	/**
	 * Set once the signed-in user has been removed from the list. It is kept across load-more
	 * pages so later totals stay one lower, and it is reset only on a fresh load.
	 */
	private boolean selfRemoved;
	
	@Override
	protected String getUrl() {
		// org_id is filled here as a side effect, and getParams sends it. A missing "orgid" extra
		// gives -1, and until this method runs the field is 0.
		org_id = getActivity().getIntent().getIntExtra("orgid", -1);
		handover = getActivity().getIntent().getBooleanExtra("flag", false);
		return path;
	}

    @Override
    public void onViewCreated(View view, @Nullable  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView.findViewById(R.id.order_file).setVisibility(View.GONE);
        rootView.findViewById(R.id.order_type).setVisibility(View.GONE);
        et.setHint("尚课号/昵称");
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is not cleared here, unlike in the transfer searches; showListView
                // clears it when the reply is not a load-more.
                currentPage = 1;
                initData();
            }
        });
    }

    @Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("defaultString", et.getText());
		params.put("id", org_id);
		return params;
	}
	
	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			// On a parse failure only the toast is shown, and the list, total and adapter keep
			// their previous state.
			memberInfo = GsonUtils.fromJson(result, SharePersonInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		if(!isLoadMore) {
			list.clear();
			selfRemoved = false;
		}
		list.addAll(memberInfo.basicUserToList);
		
		//删除列表中的自己
		int index = -1;
		// Only the first row whose user_stag equals the signed-in user's is removed. The scan
		// covers the whole list, including rows merged from earlier pages.
		for (int i = 0; i < list.size(); i++) {
			if(((SharePersonInfo.BasicUserToList) list.get(i)).user_stag.equals(GlobleContext.getInstance().getInfo().basicUserTo.user_stag)){
				index = i;
				break;
			}
		}
		if(index >= 0) {
			list.remove(index);
			selfRemoved = true;
		}
		// Once the signed-in user has been removed from the list, the total is one less than the
		// server count, e.g. nums 10 gives a total of 9.
		setTotal_nums(memberInfo.nums - (selfRemoved ? 1 : 0));
		
		// The adapter wraps the same list object, so on later replies a change notification is
		// enough. The item click listener is attached only together with the first adapter.
		if(adapter != null ){
			adapter.notifyDataSetChanged();
			if(isLoadMore){
				isLoadMore = false;
			}
		}else{
			adapter = new MyAdapter(list, getActivity());
			listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("提示");
                    // The list view's positions run one ahead of the list index, so position 1 is
                    // element 0. The member is held final so the confirm button can return it.
                    final SharePersonInfo.BasicUserToList basicUserToList = (SharePersonInfo.BasicUserToList) list.get(position - 1);
                    // The change_manager extra only changes the wording; the result code below
                    // still comes from handover.
                    if(getActivity().getIntent().getBooleanExtra("change_manager",false)) {
                        builder.setMessage("您确定要将超级管理员权限给"+basicUserToList.display_name+"吗");
                    }else {
                        builder.setMessage("确定要将权限" + (handover ? "移交" : "分配") + "给" + basicUserToList.display_name + "吗");
                    }
                    builder.setNegativeButton("取消",null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra("user", basicUserToList);
                            // The result code is 1 when handover is true (移交) and 2 otherwise (分配);
                            // the chosen user goes back under the "user" extra.
                            getActivity().setResult(handover ? 1 : 2, intent);
                            getActivity().finish();
                        }
                    });
                    builder.show();
                }
            });
		}
	}

	class MyAdapter extends ListViewBaseAdapter<SharePersonInfo.BasicUserToList> {
		public MyAdapter(List<SharePersonInfo.BasicUserToList> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// The resource_type view is hidden once, when the row is inflated; recycled rows
				// keep that state.
				convertView = View.inflate(mContext, R.layout.listview_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.creater = (TextView) convertView.findViewById(R.id.info1);
				holder.no = (TextView) convertView.findViewById(R.id.info2);
				convertView.findViewById(R.id.resource_type).setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final SharePersonInfo.BasicUserToList infoToList = list.get(position);
			
			// Shows display_name, followed by real_name in parentheses only when real_name is not
			// null. The user_stag goes in the second info line, and the first info line is hidden.
			holder.title.setText(infoToList.display_name + (infoToList.real_name == null ? "" : "(" + infoToList.real_name + ")"));
			holder.no.setText("尚课号:" + infoToList.user_stag);
			holder.creater.setVisibility(View.GONE);
			return convertView;
		}

		class ViewHolder {
			public TextView title;
			public TextView no;
			public TextView creater;

		}
	}
}
