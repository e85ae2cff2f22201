/*
 * Shows an organization's account limit settings as a paged list on top of a base pager fragment,
 * which takes the request path from getUrl and the parameters from getParams, and hands the raw
 * response to showListView through the inherited result field. Each row shows the total, remaining
 * and per-person amounts and the creation date. Each row also has a delete button, which asks for
 * confirmation and then sends a delete request, and an edit button, which opens the setting
 * editor. After a successful delete, or when the editor returns result code 1, the list is
 * reloaded.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgAcountInfo;
import com.belrador.shiyouhui.ui.activity.detail.OrgAcountSetUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgnazitionDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class OrgAcountSetRecorderFragment extends BasePagerFragment {
	private String path = "selectOrgTokenSetByOrgId";
	private int org_id;
	private OrgAcountInfo orgAcountInfo;
	private OrgAcountRecorderAdapter acountRecorderAdapter;
	@Override
	protected String getUrl() {
		// Hiding the sort control is a side effect of supplying the path, so it runs whenever the
		// base class asks for the URL.
		sort.setVisibility(View.GONE);
		return path;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The id is read before super.onCreate so it is already set when the base class's creation
		// code runs; it is -1 when the extra is absent.
		org_id = getActivity().getIntent().getIntExtra("org_id", -1);
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			// On a parse failure the method shows a toast and returns, leaving the list and its
			// views as they were.
			orgAcountInfo=GsonUtils.fromJson(result, OrgAcountInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		// A fresh load empties the shared list first, so items only pile up across pages while
		// loading more.
		if (!isLoadMore) {
			list.clear();
		}
		if(orgAcountInfo.nums==0){
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前还没有任何设置");
		}else{
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(orgAcountInfo.nums);
			list.addAll(orgAcountInfo.orgTokenSets);
			// The adapter and click listener are created on the first non-empty load only; later
			// loads just notify the existing adapter.
			if (acountRecorderAdapter != null) {
				acountRecorderAdapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				acountRecorderAdapter = new OrgAcountRecorderAdapter(list, getActivity());
				listView.setAdapter(acountRecorderAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The code treats list view positions as one past the list index, so
						// position 1 opens list element 0.
						if(position<=list.size()){
							Intent intent=new Intent(getActivity(), OrgnazitionDetailUI.class);
							intent.putExtra("itemInfo", (OrgAcountInfo.OrgTokenInfo.OrgTokenSet) list.get(position-1));
							intent.putExtra("type", 3);
							intent.putExtra("position", position-1);
							startActivityForResult(intent, 0);
						}
					}
				});
			}
		}
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params=new RequestParams();
		// The keys carry a "page." prefix; currentPage is the inherited page counter.
		params.put("page.org_id",org_id);
		params.put("page.currentPage",currentPage);
		return params;
	}
	class OrgAcountRecorderAdapter extends ListViewBaseAdapter<OrgAcountInfo.OrgTokenInfo.OrgTokenSet> {

		public OrgAcountRecorderAdapter(List<OrgAcountInfo.OrgTokenInfo.OrgTokenSet> list, Context context) {
			super(list, context);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.org_acount_recorder_item, null);
				holder.set_count = (TextView) convertView.findViewById(R.id.set_count);
				holder.each_count = (TextView) convertView.findViewById(R.id.each_count);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.left_count = (TextView) convertView.findViewById(R.id.left_count);
				holder.delet = (TextView) convertView.findViewById(R.id.delet);
				holder.change = (TextView) convertView.findViewById(R.id.change);
				convertView.setTag(holder);
			} else {
				holder = (OrgAcountRecorderAdapter.Holder) convertView.getTag();
			}

			// Listeners are set again on every call because recycled rows would otherwise keep
			// handlers bound to an earlier item.
			final OrgAcountInfo.OrgTokenInfo.OrgTokenSet info = list.get(position);
			holder.set_count.setText("设置总额(元)：" + info.all_toplimit);
			holder.left_count.setText("剩余金额(元)：" + info.all_left);
			holder.each_count.setText("人均上限(元)："+info.toplimit);
			// Only the text before the first "T" is shown, so a value like "yyyy-MM-ddThh:mm:ss"
			// displays as "yyyy-MM-dd".
			holder.time.setText("设置时间："+info.create_time.split("T")[0]);
			holder.delet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
					builder.setTitle("提示");
					builder.setMessage("确定删除该设置吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deletSet(info.id);
						}

					});
					builder.show();
				}
			});
			holder.change.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, OrgAcountSetUI.class);
					intent.putExtra("org_id", org_id);
					intent.putExtra("change", true);
					intent.putExtra("info",info);
					// This calls the enclosing fragment's startActivityForResult, so the result
					// arrives in onActivityResult with request code 1.
					startActivityForResult(intent, 1);
				}
			});
			return convertView;
		}

		class Holder {
			TextView set_count;
			TextView each_count;
			TextView time;
			TextView left_count;
			TextView delet;
			TextView change;
		}
		
		private void deletSet(int id){
			RequestParams params=new RequestParams("id", id);
			SokeApi.loadData("deleteOrgTokenSet", params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					try {
						// A state of "1" reloads the list and "2" reports that the user is not an
						// admin; any other state, or a body that is not JSON, reports failure.
						String state = new JSONObject(new String(arg2)).getString("state");
						if("1".equals(state)){
							reLoad();
						}else if("2".equals(state)){
							ToastUtils.show("您不是管理员");
						}else{
							ToastUtils.show("删除失败");
						}
						
					} catch (Exception e) {
						ToastUtils.show("删除失败");
					}
					
				}
				
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					ToastUtils.show("网络异常");
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the editor's request code 1 with result code 1 triggers a reload; results from the
		// detail screen, which use request code 0, are ignored.
		if(requestCode==1&&resultCode==1){
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
