/*
 * Shows an organisation's token transfer records as a paged list. The organisation id is read from
 * the host activity's intent when the view is created, and getParams sends it with the page
 * number. showListView parses each reply and shows an empty-state message when the count is zero;
 * otherwise it appends the records and binds them through OrgTransferAdapter. The public
 * needReload flag lets other code ask for a full reload the next time the fragment resumes.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgTransferRecorderInfo;
import com.belrador.shiyouhui.ui.activity.detail.OrgTransferUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

public class TransferRecorder extends BasePagerFragment {

    private String path = "selectOrgTokenTransfer.html";
    private OrgTransferAdapter adapter;
    private int org_id;
    private OrgTransferRecorderInfo info;
    public boolean needReload;

    @Override
    protected String getUrl() {

        return path;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the host activity to be OrgTransferUI. A missing "org_id" extra leaves
        // -1, which getParams then sends as page.org_id.
        org_id = ((OrgTransferUI)getActivity()).getIntent().getIntExtra("org_id",-1);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The sort control from the base fragment is hidden because getParams sends no ordering
        // for these records.
        sort.setVisibility(View.GONE);
    }

    @Override
    protected void showListView() {
        listView.onRefreshComplete();
        try {
            info = GsonUtils.fromJson(result, OrgTransferRecorderInfo.class);
        } catch (Exception e) {
            ToastUtils.show("数据异常");
            return;
        }
        // A fresh load clears the earlier pages before anything else is shown, so a zero count
        // leaves the list empty behind the no-data view.
        if (!isLoadMore) {
            list.clear();
        }

        // With nums equal to 0, neither the total nor the adapter is updated.
        if (info.nums == 0) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前还没有任何转账记录");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setTotal_nums(info.nums);
            list.addAll(info.orgTokenTransfers);

            // The adapter holds the same list object, so after the first reply only a change
            // notification is needed. isLoadMore is cleared once the next page has been merged.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (isLoadMore) {
                    isLoadMore = false;
                }
            } else {
                adapter = new OrgTransferAdapter(list,
                        getActivity());
                listView.setAdapter(adapter);
            }
        }
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        params.put("page.org_id",org_id);
        params.put("page.currentPage",currentPage);
        return params;
    }

    @Override
    public void onResume() {
        // The flag is cleared before reLoad so that each request produces one reload, and this
        // runs before super.onResume.
        if (needReload){
            needReload = false;
            reLoad();
        }
        super.onResume();
    }

    class OrgTransferAdapter extends ListViewBaseAdapter<OrgTransferRecorderInfo.OrgTokenTransfer> {
        public OrgTransferAdapter(List<OrgTransferRecorderInfo.OrgTokenTransfer> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(mContext, R.layout.org_transfer_recorder_item, null);
                holder.obj = (TextView) convertView.findViewById(R.id.obj);
                holder.acount = (TextView) convertView.findViewById(R.id.acount);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            }else {
                holder = (Holder) convertView.getTag();
            }
            OrgTransferRecorderInfo.OrgTokenTransfer orgTokenTransfer = list.get(position);

            // Any type other than 1 is shown as a transfer to a person, using display_name.
            if (orgTokenTransfer.type == 1) { //type = 1 为转机构
                holder.obj.setText("转帐对象(机构)：" + orgTokenTransfer.org_name);
            }else {
                holder.obj.setText("转帐对象(个人)：" + orgTokenTransfer.display_name);
            }
            holder.acount.setText("转账金额(元)：" + orgTokenTransfer.tokens);
            // Only the text before the first 'T' is shown; a time string without a 'T' is shown
            // whole.
            holder.time.setText("转账时间：" + orgTokenTransfer.create_time.split("T")[0]);
            return convertView;
        }

        class Holder {
            public TextView obj;
            public TextView acount;
            public TextView time;

        }
    }
}
