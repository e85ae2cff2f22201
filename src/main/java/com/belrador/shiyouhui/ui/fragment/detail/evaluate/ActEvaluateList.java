/*
 * Shows the current user's uncompleted evaluations (signs) within one activity, using the
 * activity.id and id extras of the host activity's intent. The base pager fragment takes the
 * request path from getUrl and the query from getParams, and showListView then parses the JSON
 * result into the shared list. Each row has a button that first asks the server to check the
 * activity's rules through checkRules. State "1" opens EvaShowFileUI for the row's document or
 * video, and state "2" shows a dialog saying the evaluation items are incomplete. A returned
 * result of 1 or 5 reloads the list, and 5 is also passed on to the host activity.
 */
package com.belrador.shiyouhui.ui.fragment.detail.evaluate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaActSignList;
import com.belrador.shiyouhui.ui.activity.EvaShowFileUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActEvaluateList extends BasePagerFragment {

    private EvaActSignList info;
    /**
     * Relative request path; getUrl hands it to the base fragment.
     */
    private String path = "activity/evaluate/getMyUnCompleteEvaluate";
    private MyAdapter adapter;
    private int group_id;
    @Override
    protected void addOtherSearchCondition() {
        sort.setVisibility(View.GONE);
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        // The activity id comes from the host intent and falls back to 0 when the extra is absent.
        params.put("activity.id",getActivity().getIntent().getIntExtra("activity.id",0));
        // Because the default is 0, an absent extra still passes the check and sends id=0. Only a
        // negative id, such as -1, leaves the parameter out.
        if (getActivity().getIntent().getIntExtra("id",0)>=0){
            params.put("id",getActivity().getIntent().getIntExtra("id",0));
        }
        return params;
    }

    @Override
    protected String getUrl() {
        return path;
    }

    @Override
    protected void showListView() {
        // The refresh indicator is stopped before parsing, so it also stops when the result fails
        // to parse.
        listView.onRefreshComplete();
        try {
            // A parse failure shows a toast and returns early, so the rows already shown stay on
            // screen.
            info = GsonUtils.fromJson(result,EvaActSignList.class);
        }catch (Exception e){
            ToastUtils.show("加载数据失败");
            return;
        }
        // A fresh load replaces the rows, and a load-more page is appended to them.
        if (!isLoadMore){
            list.clear();
        }
        // The empty view appears only when this page and the existing rows are both empty. An
        // empty load-more page after earlier rows goes to the else branch, which adds nothing and
        // keeps the list visible.
        if (info.signs.size()==0 && list.size()==0){
            isLoadMore = false;
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前您没有课可评");
        }else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The total is the size of this page's signs and not a server-side count.
            setTotal_nums(info.signs.size());
            list.addAll(info.signs);
            // The adapter is created on the first non-empty result and wraps the shared list, so
            // later loads only notify it. isLoadMore is cleared only on that later path.
            if (adapter!=null){
                adapter.notifyDataSetChanged();
                if (isLoadMore)
                    isLoadMore = false;
            }else {
                adapter = new MyAdapter(list,getActivity());
                listView.setAdapter(adapter);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result of 1 from the viewer started below triggers a reload.
        if (resultCode==1){
            reLoad();
        }
        // The host activity also gets result 5, so whatever started it for a result sees the same
        // code. ActivityEvaluateList, for example, reloads on 5.
        if (resultCode ==5){
            getActivity().setResult(5);
            reLoad();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Binds each sign to the eva_do_list_item layout and shows the title, grade and subject, plus
     * an evaluate button.
     */
    class MyAdapter extends ListViewBaseAdapter<EvaActSignList.Signs>{

        public MyAdapter(List list, Context mContext) {
            super(list, mContext);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView==null){
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.eva_do_list_item,null);
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.button = (TextView)convertView.findViewById(R.id.button);
                holder.materail = (TextView)convertView.findViewById(R.id.materail);
                holder.icon_name = (TextView)convertView.findViewById(R.id.icon_name);
                holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                holder.state = (TextView)convertView.findViewById(R.id.state);
                // These views are hidden only at inflation. Recycled rows reuse the same holder
                // through the tag, so they stay hidden.
                holder.state.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
                holder.icon_name.setVisibility(View.GONE);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            // The row is captured as final so the click callback below can read its path and ids.
            final EvaActSignList.Signs info = list.get(position);
            holder.title.setText(info.title);
            holder.button.setText("马上评课");
            // Grade and subject are joined with no separator, and null parts are skipped. For
            // example, grade "G" with a null subject gives "G".
            String mat = "";
            if (info.grade != null) {
                mat += info.grade;
            }
            if (info.subject != null) {
                mat += info.subject;
            }
            holder.materail.setText(mat);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The rule check uses the activity id from the host intent, not a field of the
                    // clicked row.
                    RequestParams params = new RequestParams("activity.id",getActivity().getIntent().getIntExtra("activity.id",0));
                    SokeApi.loadData("activity/evaluate/checkRules",params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            try {
                                // The response body is parsed as JSON, and its "state" string
                                // decides the branch.
                                String state = new JSONObject(new String(bytes)).getString("state");
                                if ("1".equals(state)){
                                    // The extension test ignores case. A "swf" file is opened as a
                                    // document by swapping its last extension for ".pdf", so
                                    // "a/b.SWF" becomes "a/b.pdf".
                                    if (info.path.toLowerCase().endsWith("swf")){
                                        Intent intent  = new Intent(mContext,EvaShowFileUI.class);
                                        intent.putExtra("id",info.id);
                                        intent.putExtra("activityId",info.activityId);
                                        intent.putExtra("eva_doc",true);
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.putExtra("for_activity",true);
                                        intent.putExtra("path",info.path.substring(0,info.path.lastIndexOf("."))+".pdf");
                                        // Request code 1, and the returned result code is handled
                                        // in onActivityResult.
                                        startActivityForResult(intent,1);
                                    }else if (info.path.toLowerCase().endsWith("flv")){
                                        Intent intent  = new Intent(mContext,EvaShowFileUI.class);
                                        intent.putExtra("id",info.id);
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.putExtra("activityId",info.activityId);
                                        intent.putExtra("eva_video",true);
                                        intent.putExtra("for_activity",true);
                                        intent.putExtra("media_path", ApiHttpClient.getAbsoluteApiUrl(info.path));
                                        startActivityForResult(intent,1);
                                    }
                                }else if ("2".equals(state)){
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setTitle("提示");
                                    builder.setMessage("该活动评价项未完善，无法进行评课");
                                    builder.setPositiveButton("确定",null);
                                    builder.show();
                                }else {
                                    ToastUtils.show("数据异常");
                                }
                            }catch (Exception e){
                                ToastUtils.show("数据异常");
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            ToastUtils.show("网络异常");
                        }
                    });
                }
            });
            return convertView;
        }

        class ViewHolder{
            TextView title;
            TextView button;
            TextView materail;
            ImageView icon;
            TextView icon_name;
            TextView state;
        }
    }
}
