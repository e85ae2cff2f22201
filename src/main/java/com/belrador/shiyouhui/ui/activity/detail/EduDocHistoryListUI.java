/*
 * Shows the lesson-plan records for one book id and lets the user open a record's file or add a
 * new one. getHisInfo fetches every record in one request, refills the shared list in place and
 * notifies MyAdapter, which draws one row per record. Tapping a row downloads its file through
 * DownloadUtils while a progress dialog is up, then opens PDFPreviewUI with the local path. The
 * add button starts another screen with request code 3; when that screen returns result code 5,
 * this screen passes 5 on to its own caller and reloads the list.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EduDocHisInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class EduDocHistoryListUI extends BaseActivity implements View.OnClickListener{

    /**
     * The records on screen; getHisInfo clears and refills this same instance, which is also the
     * one handed to MyAdapter, and the row click handler indexes it by row position.
     */
    private List<EduDocHisInfo.CoordinaryIndividualLessonplanList> list = new ArrayList<>();
    private ListView listView;
    private RelativeLayout title_bar;
    /**
     * The last parsed response, read only inside getHisInfo's success handler.
     */
    private EduDocHisInfo hisInfo;
    private MyAdapter adapter;
    /**
     * Sent as incoId when loading and passed on to the add screen; it is 0 when the starting
     * intent has no book_id extra.
     */
    private int book_id;
    /**
     * Shown when a row's download starts and dismissed only in the download callback's onFinish.
     */
    private ProgressDialog dialog;

    @Override
    public int getLayoutId() {
        // Reads book_id from the starting intent as well as returning the layout id.
        book_id = getIntent().getIntExtra("book_id",0);
        return R.layout.score_history_list_ui;
    }

    @Override
    protected void initBarTint() {
        dialog = new ProgressDialog(this);
        dialog.setMessage("正在加载数据请稍等");
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView)title_bar.getChildAt(0)).setText("教案");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        // Unless the screen was opened with preview set to true, title bar child 1 becomes the
        // visible add button that onClick handles.
        if(!getIntent().getBooleanExtra("preview",false)) {
            ((TextView)title_bar.getChildAt(1)).setText("添加");
            title_bar.getChildAt(1).setVisibility(View.VISIBLE);
            title_bar.getChildAt(1).setOnClickListener(this);
        }
        listView = (ListView)findViewById(R.id.history);
        adapter = new MyAdapter(list,this);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final EduDocHisInfo.CoordinaryIndividualLessonplanList info = list.get(position);
                // A record without a relativePath has nothing to download, so it shows a toast and
                // the dialog is never shown.
                if (info.relativePath ==  null)
                    ToastUtils.show("资源不存在");
                else {
                    dialog.show();
                    // Of the callbacks, only onFinish does anything: it closes the dialog and
                    // decides the outcome itself.
                    DownloadUtils.preFile(info.resourceName, info.relativePath, null, new DownloadUtils.DownloadCallback() {
                        @Override
                        public void onProgress(long count, long current) {

                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onFinish() {
                            dialog.dismiss();
                            // Success is judged by whether a file exists at DownloadUtils.PREVIEW
                            // followed by the resource name, not by the callback; if it is
                            // missing, the toast "加载失败" is shown instead of opening the preview.
                            File file = new File(DownloadUtils.PREVIEW + info.resourceName);
                            if (file.exists()) {
                                Intent intent = new Intent(EduDocHistoryListUI.this, PDFPreviewUI.class);
                                intent.putExtra("path", file.getPath());
                                intent.setAction(Intent.ACTION_VIEW);
                                startActivity(intent);
                            }else
                                ToastUtils.show("加载失败");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errMsg, Throwable throwable) {

                        }
                    });
                }
            }
        });
        // Loads the records once while the screen is being set up.
        getHisInfo();
    }

    private void getHisInfo() {
        RequestParams params = new RequestParams();
        params.put("coordinaryIndividualLessonplan.incoId",book_id);
        // Asks for one page of up to 999 records so that all of a book's plans arrive in a single
        // response.
        params.put("page.perPageCount",999);
        SokeApi.loadData("coordinaryIndividualLessonplan/selectAllLessonplan", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try{
                    // The body is parsed only when Utils.isOK accepts it; otherwise, as on any
                    // parse exception, the toast "数据异常" is shown.
                    if(Utils.isOK(bytes)){
                        hisInfo  = GsonUtils.fromJson(bytes,EduDocHisInfo.class);
                        list.clear();
                        // If the response has no record list, addAll throws a
                        // NullPointerException, which lands in the catch below.
                        list.addAll(hisInfo.coordinaryIndividualLessonplanList);
                        // An empty result hides the ListView completely instead of showing an
                        // empty list.
                        if(list.size() == 0)
                            listView.setVisibility(View.GONE);
                        else
                            listView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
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

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.bar_right_button:
                Intent intent = new Intent(this,ChooseMulPicForPersaonalUI.class);
                intent.putExtra("book_id",book_id);
                // Request code 3 is not checked when the result comes back; only the result code
                // matters.
                startActivityForResult(intent,3);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child screen that returns 5 triggers a reload, and the 5 is passed up so the caller
        // can refresh too.
        if(resultCode == 5){
            setResult(5);
            getHisInfo();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    class MyAdapter extends ListViewBaseAdapter{

        public MyAdapter(List list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            Holder holder;
            if(view == null){
                view = View.inflate(mContext, R.layout.listview_item,null);
                holder = new Holder();
                holder.title = (TextView)view.findViewById(R.id.title);
                holder.period = (TextView)view.findViewById(R.id.info1);
                holder.time = (TextView)view.findViewById(R.id.info2);
                view.setTag(holder);
            }else{
                holder  = (Holder) view.getTag();
            }
            // The cast is needed because MyAdapter uses the raw ListViewBaseAdapter type.
            EduDocHisInfo.CoordinaryIndividualLessonplanList info = (EduDocHisInfo.CoordinaryIndividualLessonplanList) list.get(position);
            // Falls back to the resource name when the record has no name of its own.
            holder.title.setText(info.name == null?info.resourceName:info.name);
            // Replaces every "T" in preTime with a space, which turns an ISO-style timestamp into
            // a date and time split by a space.
            holder.time.setText("备课时间："+info.preTime.replace("T"," "));
            holder.period.setText("总计第"+info.period+"课时");
            return view;
        }
        class Holder{
            TextView title;
            TextView period;
            TextView time;
        }
    }
}
