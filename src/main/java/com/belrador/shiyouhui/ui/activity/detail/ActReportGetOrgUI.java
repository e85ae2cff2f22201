/*
 * Lets the user search for an organisation by name and hand the chosen one back to the caller. A
 * search click sends the URI-encoded name to selectOrgInfoByName.html. A non-empty answer replaces
 * the contents of list, which MyAdapter shows as rows; the adapter is created on the first
 * results. Tapping a row opens a confirm dialog, and confirming puts the name and the whole item
 * in the result intent with result code 2, then finishes. A back-id click finishes with no result
 * set.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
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

public class ActReportGetOrgUI extends BaseActivity implements View.OnClickListener {

    private RelativeLayout title_bar;
    private EditText editText;
    private TextView searcher;
    private ListView listView;
    /**
     * Holds the latest search results. The same instance is handed to MyAdapter, so it is only
     * cleared and refilled in place, never reassigned.
     */
    private List<OrgListInfo.OrgInfoList> list = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.act_report_get_org;
    }

    @Override
    protected void initBarTint() {
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);

        ((TextView) title_bar.getChildAt(0)).setText("选择机构");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);

        editText = (EditText) findViewById(R.id.et);

        searcher = (TextView) findViewById(R.id.search);

        listView = (ListView) findViewById(R.id.listview);

        searcher.setOnClickListener(this);

        // Registered once during setup. Each tap builds a new dialog, and nothing is returned
        // until the positive button is pressed.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final OrgListInfo.OrgInfoList picked = list.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(ActReportGetOrgUI.this);

                builder.setTitle("提示");
                builder.setMessage("确定选择这个机构吗");
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // The item is taken from list when tapped, so a search finishing while
                        // the dialog is open does not change what is returned.
                        intent.putExtra("org_name", picked.org_name);
                        intent.putExtra("info", (Serializable) picked);
                        // The caller has to check for result code 2 to read the "org_name" and
                        // "info" extras. Cancelling the dialog leaves the activity open with no
                        // result.
                        setResult(2, intent);
                        finish();
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.search:
            // A blank field only shows a toast and sends no request.
            if (TextUtils.isEmpty(editText.getText())) {
                ToastUtils.show("请输入机构名称");
            } else {
                // Uri.encode escapes the typed name so spaces, '&' or non-ASCII characters cannot
                // break the query string.
                SokeApi.loadData("selectOrgInfoByName.html?org_name=" + Uri.encode(editText.getText().toString()), null,
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                                try {
                                    // If parsing fails or orgInfoList comes back null, the
                                    // exception lands in the catch below, and list and the rows
                                    // stay as they were.
                                    OrgListInfo orgListInfo = GsonUtils.fromJson(arg2, OrgListInfo.class);
                                    // An empty answer keeps the previous results on screen and
                                    // only shows a toast.
                                    if (orgListInfo.orgInfoList.size() == 0) {
                                        ToastUtils.show("该机构不存在");
                                    } else {
                                        list.clear();
                                        list.addAll(orgListInfo.orgInfoList);
                                        // The adapter is built on the first non-empty result and
                                        // bound to the ListView. Later searches only notify it,
                                        // because it already wraps list.
                                        if (adapter == null) {
                                            adapter = new MyAdapter(list, ActReportGetOrgUI.this);
                                            listView.setAdapter(adapter);
                                        } else {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                } catch (Exception e) {
                                    ToastUtils.show("数据错误");
                                }
                            }

                            @Override
                            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                                ToastUtils.show("网络异常");
                            }
                        });
            }
            break;
        }
    }

    /**
     * Null until the first successful search, which is the signal for the lazy setup above.
     */
    private MyAdapter adapter;

    /**
     * Renders one organisation per row: its name, its number, and a place line made by joining
     * province, city and town.
     */
    class MyAdapter extends ListViewBaseAdapter<OrgListInfo.OrgInfoList> {

        public MyAdapter(List<OrgListInfo.OrgInfoList> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses recycled rows through the ViewHolder stored in the tag, so findViewById runs
            // only when a row is first inflated.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.listview_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.creater = (TextView) convertView.findViewById(R.id.info1);
                holder.no = (TextView) convertView.findViewById(R.id.info2);
                // The shared row layout has a resource-type view that this list has no use for, so
                // it is hidden once at inflation.
                convertView.findViewById(R.id.resource_type).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            OrgListInfo.OrgInfoList infoToList = list.get(position);
            holder.title.setText(infoToList.org_name);
            holder.no.setText("机构编号:" + infoToList.org_no);
            // Province, city and town are joined with no separator, so "A", "B" and "C" display as
            // "ABC" after the label.
            holder.creater.setText("所在地:" + infoToList.org_province + infoToList.org_city + infoToList.org_town);

            return convertView;
        }

        class ViewHolder {
            TextView title;
            TextView creater;
            TextView no;
        }
    }
}
