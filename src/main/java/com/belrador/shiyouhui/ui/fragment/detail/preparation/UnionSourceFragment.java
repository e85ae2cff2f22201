/*
 * Shows the paged list of alliances the user has joined and opens that alliance's organisation
 * screen when a row is tapped. The inherited paging code takes the request from getUrl and
 * getParams, then calls showListView with the response text in result. showListView parses that
 * text, replaces or extends the shared list depending on isLoadMore, and builds the adapter and
 * click handler only on the first non-empty load. Coming back from the opened screen with request
 * code 1 calls reLoad.
 */
package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgUnionDetailInfo;
import com.belrador.shiyouhui.bean.OrgUnionInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.OrgsInUnionUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

/**
 * 联盟资源 按联盟列表
 */
public class UnionSourceFragment extends BasePagerFragment<OrgUnionDetailInfo> {
	
	private String path="getFirstLevelMenuOfAllianceResource";
	private OrgUnionInfo soueceInfo;
	private UnionAdapter adapter;

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		return params;
	}

	@Override
	protected String getUrl() {
		// Hides the inherited sort control each time the URL is requested, since getParams sends
		// no sort fields.
		sort.setVisibility(View.GONE);
		return path;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		// If parsing fails, only a toast is shown and the current list and views stay as they
		// were.
		try {
			soueceInfo=GsonUtils.fromJson(result, OrgUnionInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		// A fresh load or reLoad drops earlier pages, while a load-more keeps them and appends.
		if(!isLoadMore){
			list.clear();
		}
		
		if(soueceInfo.nums==0){
			//显示没有加入任何联盟
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			TextView nodata_info=(TextView) noDataView.findViewById(R.id.nodata_info);
			nodata_info.setText("您没有加入任何联盟");
		}else{
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(soueceInfo.nums);
			list.addAll(soueceInfo.allianceList1);	
			//设置适配器
			if(adapter!=null){
				adapter.notifyDataSetChanged();
				if(isLoadMore){
					isLoadMore=false;
				}
			}else{
				adapter=new UnionAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Row positions run one ahead of list indexes, so position n reads entry
						// n-1. With 3 entries, position 3 opens index 2 and position 4 is ignored.
						if(position<=list.size()){//判断当前的position是否在有效的范围内
							OrgUnionDetailInfo itemInfo=list.get(position-1);
							Intent it=new Intent(getActivity(),OrgsInUnionUI.class);
							it.putExtra("alliance_id", itemInfo.alliance_id);
							// The manager extra is added only when the alliance's user_stag equals
							// the logged-in user's; otherwise it is left out.
							if(itemInfo.alliance_user_stag.equals(GlobleContext.getInstance().getInfo().basicUserTo.user_stag)){
								//当前用户为联盟管理者
								it.putExtra("manager", true);
							}
							startActivityForResult(it, 1);
						}
					}
				});
			}
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches the code passed to startActivityForResult and reloads whatever resultCode comes
		// back.
		if(requestCode==1){
			//返回后刷新列表
			reLoad();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	class UnionAdapter extends ListViewBaseAdapter<OrgUnionDetailInfo>{
		
		public UnionAdapter(List<OrgUnionDetailInfo> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView==null){
				holder=new Holder();
				convertView=View.inflate(mContext, R.layout.union_res_firstlist, null);
				holder.local=(TextView) convertView.findViewById(R.id.local);
				holder.name=(TextView) convertView.findViewById(R.id.name);
				holder.user_name=(TextView) convertView.findViewById(R.id.user_name);
				holder.mem_nums=(TextView) convertView.findViewById(R.id.mem_nums);
				holder.res_nums=(TextView) convertView.findViewById(R.id.res_nums);
				convertView.setTag(holder);
			}else{
				holder=(Holder) convertView.getTag();
			}
			OrgUnionDetailInfo itemInfo=list.get(position);
			
			holder.name.setText(itemInfo.alliance_name);
			holder.user_name.setText("负责人："+itemInfo.display_name);
			//获取联盟所在地
			String local="";
			if(!TextUtils.isEmpty(itemInfo.alliance_province)){
				local+=itemInfo.alliance_province;
				if(!TextUtils.isEmpty(itemInfo.alliance_city)){
					local+=itemInfo.alliance_city;
					if(!TextUtils.isEmpty(itemInfo.alliance_town)){
						local+=itemInfo.alliance_town;
					} 
				}
			}
			holder.local.setText("所在地："+local);
			holder.mem_nums.setText("成员数："+itemInfo.org_nums);
			holder.res_nums.setText("资源数："+itemInfo.resource_nums);
			
			return convertView;
		}
		
		class Holder{
			TextView name,user_name,local,mem_nums,res_nums;
		}
	}
}
