/*
 * Lets the user search for organizations by name and return one chosen organization to the calling
 * screen. A click on the search view sends the typed text to getUserInfoByAutoComplete.html. The
 * reply's orgInfoToList refills the shared list, and MyAdapter draws that list as rows. Tapping a
 * row asks for confirmation, then finishes with result code 2. The result carries the row's
 * org_name and the whole row object.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class GetOrgForJournalUI extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private RelativeLayout title_bar;
    private EditText editText;
    private TextView searcher;
    /**
     * The search callback clears and refills this same object and MyAdapter is built on it, so new
     * rows appear through notifyDataSetChanged rather than by swapping in another list.
     */
    private List<OrgListInfo.OrgInfoList> list = new ArrayList<>();
    /**
     * Null until the first successful search; after that it is never rebuilt, only notified.
     */
    private MyAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.act_report_get_org;
    }

    @Override
    protected void initBarTint() {
        // The title bar is addressed by child index: child 0 holds the title text, and child 2 is
        // made visible and routed to onClick.
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        TextView tv = (TextView) title_bar.getChildAt(0);
        tv.setText("选择机构");

        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);

        editText = (EditText) findViewById(R.id.et);
        searcher = (TextView) findViewById(R.id.search);
        listView = (ListView) findViewById(R.id.listview);

        searcher.setOnClickListener(this);

        // The cancel button has no listener, so it only closes the dialog and nothing is returned.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GetOrgForJournalUI.this);
                builder.setTitle("提示");
                builder.setMessage("确定选择这个机构吗");
                builder.setNegativeButton("取消",null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // position is captured at tap time but the list is read when the user
                        // confirms, so the row used is whatever sits at that index at that moment.
                        intent.putExtra("org_name",list.get(position).org_name);
                        intent.putExtra("info", (Serializable) list.get(position));
                        // Result code 2 is the only result this screen sets; leaving through the
                        // back id finishes without one.
                        setResult(2,intent);
                        finish();
                    }
                });
                builder.show();
            }
        });


    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.back:
                finish();
                break;

            case R.id.search:
                // Empty input is rejected before any request is sent, so the rows from the last
                // search stay on screen.
                if(TextUtils.isEmpty(editText.getText())){
                    ToastUtils.show("请输入机构名称");
                    return;
                }
                /**
                 * 搜索机构
                 */
                RequestParams params = new RequestParams("orgDefault",editText.getText());
                SokeApi.loadData("getUserInfoByAutoComplete.html",params,new AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            OrgListInfo orgListInfo = GsonUtils.fromJson(responseBody, OrgListInfo.class);
                            // If orgInfoToList is null, addAll throws after the list is already
                            // empty, and the catch then redraws an empty screen. If fromJson
                            // itself throws, the list is left untouched.
                            list.clear();
                            list.addAll(orgListInfo.orgInfoToList);
                            if (adapter == null) {
                                adapter = new MyAdapter(list, GetOrgForJournalUI.this);
                                listView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }catch (Exception e){
                            // The adapter is still null if the very first search fails here, so it
                            // is only notified when it exists.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            ToastUtils.show("数据错误");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        ToastUtils.show("网络异常");
                    }
                });
                break;
        }

    }





    /**
     * Binds each OrgListInfo.OrgInfoList to a listview_item row, reusing recycled views through
     * ViewHolder.
     */
    class MyAdapter extends ListViewBaseAdapter<OrgListInfo.OrgInfoList>{

        public MyAdapter(List<OrgListInfo.OrgInfoList> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if(convertView == null){
                // Inflation happens only when no recycled view is offered. resource_type is hidden
                // once here, and recycled rows keep that hidden state.
                convertView = View.inflate(mContext, R.layout.listview_item,null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.location = (TextView) convertView.findViewById(R.id.info1);
                holder.no = (TextView) convertView.findViewById(R.id.info2);

                convertView.findViewById(R.id.resource_type).setVisibility(View.GONE);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            OrgListInfo.OrgInfoList infoToList = list.get(position);
            holder.title.setText(infoToList.org_name);
            holder.no.setText("机构编号:"+infoToList.org_no);
            // Province, city and town are joined with no separator, so the values A, B and C show
            // as 所在地:ABC.
            holder.location.setText("所在地:"+infoToList.org_province+infoToList.org_city+infoToList.org_town);
            return convertView;
        }

        /**
         * Caches the three text views found at inflation, so binding a recycled row needs no
         * further lookups.
         */
        class ViewHolder{
            TextView title,no,location;
        }
    }
}
