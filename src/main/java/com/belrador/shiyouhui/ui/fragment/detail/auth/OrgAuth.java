/*
 * Lists the organizations the current user has joined, one page at a time, and gives each row a
 * button that depends on its authentication state. getUrl and getParams supply the request, and
 * showListView parses the response held in result into the shared list. It clears the list on a
 * fresh load, appends on load-more, and creates the adapter once. Row buttons either open
 * OrgAuthUI directly to apply, or first fetch the existing auth record through getInfo and pass it
 * along. Every launch uses request code 1, and a returned result code of 1 makes the list reload.
 */
package com.belrador.shiyouhui.ui.fragment.detail.auth;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgAuthInfo;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.ui.activity.detail.OrgAuthUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

public class OrgAuth extends BasePagerFragment{

    private MyAdapter adapter;
    public OrgListInfo info;

    @Override
    protected String getUrl() {
        // Hiding the sort control here is a side effect that runs every time the URL is requested.
        sort.setVisibility(View.GONE);
        return "selectAllOrgAuthByUser.html";
    }

    @Override
    protected RequestParams getParams() {
        // The request sends only the page number, under the key page.currentPage.
        return new RequestParams("page.currentPage",currentPage);
    }

    @Override
    protected void showListView() {
        // The refresh indicator is stopped before parsing, so it also stops when the data turns
        // out to be bad.
        listView.onRefreshComplete();
        try {
            // On a parse failure a toast is shown and the method returns before the list is
            // cleared, so the rows already shown stay on screen.
            info = GsonUtils.fromJson(result, OrgListInfo.class);
        }catch (Exception e){
            ToastUtils.show("数据异常");
            return;
        }
        if(!isLoadMore){
            list.clear();
        }
        // A count of zero swaps the list for the empty view with a "not in any organization"
        // message instead of showing rows.
        if(info.nums==0){
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView)noDataView.findViewById(R.id.nodata_info)).setText("您还没有加入任何机构");
        }else{
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // nums is taken as the total count, while the rows themselves come from orgInfoList.
            setTotal_nums(info.nums);
            list.addAll(info.orgInfoList);
            // The adapter holds the same list object, so after the first load a notify is enough
            // to show added or cleared rows; isLoadMore is reset only on this path.
            if(adapter!=null){
                adapter.notifyDataSetChanged();
                if(isLoadMore){
                    isLoadMore = false;
                }
            }else{
                adapter = new MyAdapter(list, getActivity());
                listView.setAdapter(adapter);
            }
        }
    }

    class MyAdapter extends ListViewBaseAdapter<OrgListInfo.OrgInfoList>{

        public MyAdapter(List<OrgListInfo.OrgInfoList> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if(convertView==null){
                // New rows reuse a shared item layout: the title is enlarged to 16 and
                // display_name is hidden. The Holder keeps the found views, so findViewById runs
                // only when a row is first inflated.
                convertView = View.inflate(mContext, R.layout.talking_other_item, null);
                holder = new Holder();
                holder.auth = (TextView) convertView.findViewById(R.id.look);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.title.setTextSize(16);
                holder.local = (TextView) convertView.findViewById(R.id.subject);
                holder.time = (TextView)convertView.findViewById(R.id.time);
                convertView.findViewById(R.id.display_name).setVisibility(View.GONE);
                convertView.setTag(holder);
            }else{
                holder = (Holder) convertView.getTag();
            }
            final OrgListInfo.OrgInfoList infoToList = list.get(position);
            holder.title.setText(infoToList.org_name);
            holder.local.setText("所在地：" + infoToList.org_province + infoToList.org_city + infoToList.org_town);
            // The T separator is swapped for a space, so a timestamp such as 12T08:30 reads as 12
            // 08:30.
            holder.time.setText("创建时间：" + infoToList.create_time.replace("T"," "));
            // State 0 and state 3 open the apply screen with the organization's name and id. State
            // 2 fetches the record with flag 1, and state 1 fetches it with flag 2. Each branch
            // replaces the listener, because recycled rows keep the listener of the last row they
            // showed.
            if(infoToList.state==0){
                holder.auth.setText("申请认证");
                holder.auth.setClickable(true);
                holder.auth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), OrgAuthUI.class);
                        intent.putExtra("name",infoToList.org_name);
                        intent.putExtra("id",infoToList.id);
                        startActivityForResult(intent, 1);
                    }
                });
            }else if(infoToList.state==2){
                holder.auth.setText("认证成功");
                holder.auth.setClickable(true);
                holder.auth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getInfo(infoToList.auth_id, infoToList.org_name, 1);
                    }
                });
            }else if(infoToList.state==1){
                holder.auth.setText("查看");
                holder.auth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getInfo(infoToList.auth_id, infoToList.org_name, 2);
                    }
                });
            }else if(infoToList.state==3){
                holder.auth.setText("已拒绝，重新申请");
                holder.auth.setClickable(true);
                holder.auth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), OrgAuthUI.class);
                        intent.putExtra("name",infoToList.org_name);
                        intent.putExtra("id",infoToList.id);
                        startActivityForResult(intent, 1);
                    }
                });
            }
            return convertView;
        }

        /**
         * Loads one auth record by auth_id. It opens OrgAuthUI only when Utils.isOK accepts the
         * body; otherwise nothing visible happens. Flag 2 adds waiting=true, and any other flag
         * leaves that extra out.
         */
        protected void getInfo(int auth_id, final String org_name, final int flag){
            SokeApi.loadData("selectOneOrgAuth.html?id=" + auth_id, null, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    try {
                        // A parse error inside this block is caught and shown as a data-error
                        // toast rather than crashing the callback.
                        if(Utils.isOK(responseBody)) {
                            OrgAuthInfo orgAuthInfo = GsonUtils.fromJson(responseBody, OrgAuthInfo.class);
                            Intent intent = new Intent(mContext, OrgAuthUI.class);
                            if(flag==2){
                                intent.putExtra("waiting",true);
                            }
                            intent.putExtra("info",orgAuthInfo);
                            intent.putExtra("name",org_name);
                            startActivityForResult(intent, 1);
                        }
                    }catch (Exception e){
                        ToastUtils.show("数据异常");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                    // Any HTTP or connection failure ends here with a generic network-error toast.
                    ToastUtils.show("网络错误");
                }
            });
        }

        class Holder{
            TextView title,time,local,auth;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked, not requestCode, so any launched screen that returns 1
        // triggers a full reload.
        if(resultCode==1){
            reLoad();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
