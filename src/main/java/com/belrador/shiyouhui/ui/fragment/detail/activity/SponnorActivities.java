/*
 * Lists sponsorship activities page by page inside the shared pager fragment and lets the user act
 * on each one. getUrl and getParams give the base class the endpoint and the paging, sort and
 * keyword parameters. showListView turns the JSON in result into rows, clearing the list for a
 * fresh load and appending for a load-more. Tapping a row opens a dialog whose options depend on
 * the item's state: viewing the attachment downloads a file into a cache folder and opens it in
 * PDFPreviewUI, joining posts a request and reloads, and the remaining option opens
 * SponedActivityDetail. The download callbacks share the isError field, which onFinish reads to
 * choose between an error toast and opening the file.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ActivityPdfInfo;
import com.belrador.shiyouhui.bean.SponorActivityList;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.SponedActivityDetail;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ProvinceUtil;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class SponnorActivities extends BasePagerFragment<SponorActivityList.ActivitySponsorshipTOs> implements
        View.OnClickListener {
    private MyAdapter adapter;
    private SponorActivityList info;
    private String[] files_name = {"主题", "起止时间", "活动范围", "组织单位","所在地区"};
    private String[] files = {"activity_title", "start_time", "location_province", "activity_org_name","org_province"};
    /**
     * The same endpoint serves plain listing and keyword search; a search differs only by the
     * extra keyword parameter.
     */
    private String path = "selectSearchSponsorshipActivityInfo.html";
    private String file = "id";
    private boolean isSearch = false;

    @Override
    protected String getUrl() {
        // Rebuilt on every getUrl call, with "不限" placed in front of the province names.
        provinces = getNewArray(ProvinceUtil.getInstance().provinces);
        return path;
    }

    @Override
    protected void addOtherSearchCondition() {
        // The first three children of the sort bar are hidden; getParams always sends "id" as the
        // order field.
        sort.getChildAt(0).setVisibility(View.GONE);
        sort.getChildAt(1).setVisibility(View.GONE);
        sort.getChildAt(2).setVisibility(View.GONE);
        et.setHint("主题/组织单位");
        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing in this class sets isSearch back to false, so once a search has run,
                // every later page request carries the keyword. The search also restarts paging at
                // page 1 before reloading.
                path = "selectSearchSponsorshipActivityInfo.html";
                isSearch = true;
                currentPage = 1;
                initData();
            }
        });

    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        if (isSearch) {
            // The keyword is read from the edit text when each request is built, so editing it
            // between pages changes the filter for later pages.
            params.put("page.defaultString", et.getText().toString());
        }
        params.put("page.order_type", sort_type);
        params.put("page.order_filed", "id");
        params.put("page.currentPage", currentPage);
        return params;
    }

    @Override
    protected void showListView() {
        listView.onRefreshComplete();
        try {
            // A parse failure returns before the list is touched, so the rows already shown stay
            // on screen.
            info = GsonUtils.fromJson(result, SponorActivityList.class);
        } catch (Exception e) {
            ToastUtils.show("数据异常");
            return;
        }
        // A fresh load drops the old rows; a load-more keeps them and appends the new page.
        if (!isLoadMore) {
            list.clear();
        }
        // nums is the total count from the server; zero swaps the list for the empty view with its
        // own message, and the page's rows are not added.
        if(info.nums == 0){
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何活动");
        }else{
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setTotal_nums(info.nums);
            list.addAll(info.activitySponsorshipTOs);
            // Only the first filled page creates the adapter and registers the click listener;
            // later pages just call notifyDataSetChanged.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new MyAdapter(list, getActivity());
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int arg2, long arg3) {

                        // 列表项位置比数据下标大1
                        if (arg2 <= list.size()) {
                            final SponorActivityList.ActivitySponsorshipTOs info = list.get(arg2 - 1);
                            TLog.log("position="+arg2);
                            TLog.log("size="+list.size());
                            // An expired activity gets only a toast and no dialog.
                            if(info.time_over == 1){
                                ToastUtils.show("该活动已过期");
                            }else{
                                // Options are built per item: "查看附件" when state is 1, "报名" when
                                // attend_state is 0 and applyState is "AUTHORIZEBYMANAGER", and
                                // "活动详情" always last. With state 1, attend_state 0 and that
                                // applyState, all three appear; with state 0 and attend_state 10,
                                // only the detail option does.
                                List<String> dos = new ArrayList<String>();
                                if(info.state == 1){
                                    dos.add("查看附件");
                                }
                                if(info.attend_state == 0&&"AUTHORIZEBYMANAGER".equals(info.applyState)){
                                    dos.add("报名");
                                }
                                dos.add("活动详情");
                                String[] controls = new String[dos.size()];
                                dos.toArray(controls);
                                showControls(controls,arg2 - 1);
                            }
                        }

                    }
                });
            }
            if (isLoadMore)
                isLoadMore = false;
        }
    }

    /**
     * position is a list index that the caller has already shifted down by one.
     */
    protected void showControls(final String[] controls, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("操作");
        builder.setItems(controls, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                final SponorActivityList.ActivitySponsorshipTOs info = list.get(position);
                // A choice is matched by its label text, not by arg1, because the option array
                // differs from item to item; any label other than the first two opens the detail
                // screen.
                if("查看附件".equals(controls[arg1])){
                    ToastUtils.show("正在加载数据，请稍等");
                    RequestParams params = new RequestParams("id",info.activityId);
                    SokeApi.loadData("showActivityInfoDoc.html", params, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int arg0, Header[] arg1,
                                              byte[] arg2) {
                            try {
                                // Utils.isOK decides from the body whether the server accepted the
                                // request; if not, the data error toast is shown and nothing is
                                // downloaded.
                                if(Utils.isOK(arg2)){
                                    ActivityPdfInfo info = GsonUtils.fromJson(arg2, ActivityPdfInfo.class);
                                    String fileName = info.resourceInfo.res_name;
                                    // The file name comes from the server's res_name and is joined
                                    // to the cache folder, so the path is checked before anything
                                    // is written.
                                    final File file = new File(storePath + "/" + fileName);
                                    if (!isInsideStorePath(file)) {
                                        ToastUtils.show("数据异常");
                                        return;
                                    }
                                    TLog.log(file.getPath());
                                    FileOutputStream stream;
                                    try {
                                        stream = new FileOutputStream(file);
                                        // isError is a single field shared by all downloads, so it
                                        // is reset here before this download's callbacks set it.
                                        isError = false;
                                        // Backslashes in the server's store path become forward
                                        // slashes before the path is requested.
                                        SokeApi.loadData(info.resourceInfo.store_path.replace("\\", "/"), null, new AsyncHttpResponseHandler(){
                                            @Override
                                            public void onFinish() {
                                                super.onFinish();
                                                try {
                                                    stream.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                if(isError){
                                                    ToastUtils.show("资源异常");
                                                }else{
                                                    Intent intent = new Intent(getActivity(),PDFPreviewUI.class);
                                                    intent.setAction("android.intent.action.VIEW");
                                                    intent.putExtra("path", file.getPath());
                                                    startActivity(intent);
                                                }
                                            }

                                            @Override
                                            public void onSuccess(int arg0, Header[] arg1,
                                                                  byte[] arg2) {
                                                // A success callback with a status other than 200 is
                                                // treated as an error, so onFinish shows "资源异常"
                                                // instead of opening the file.
                                                if(arg0 != 200){
                                                    ToastUtils.show("数据异常");
                                                    try {
                                                        stream.close();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    isError = true;
                                                }else{
                                                    try {
                                                        // The whole body arrives as one byte array and is
                                                        // written in a single call.
                                                        stream.write(arg2);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                        isError = true;
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(int arg0, Header[] arg1,
                                                                  byte[] arg2, Throwable arg3) {
                                                ToastUtils.show("网络异常");
                                                isError = true;
                                                try {
                                                    stream.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        ToastUtils.show("资源异常");
                                    }
                                }else{
                                    ToastUtils.show("数据异常");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.show("数据异常");
                            }

                        }

                        @Override
                        public void onFailure(int arg0, Header[] arg1,
                                              byte[] arg2, Throwable arg3) {
                            ToastUtils.show("网络异常");
                        }
                    });
                }else if("报名".equals(controls[arg1])){
                    // own marks an item the user has already joined; it gets a toast and no
                    // request.
                    if(info.own){
                        ToastUtils.show("您已报名");
                    }else{

                        SokeApi.loadData("joinActivity", new RequestParams("activity_id",info.activityId), new AsyncHttpResponseHandler(){

                            @Override
                            public void onSuccess(int arg0, Header[] arg1,
                                                  byte[] arg2) {
                                try {
                                    if(Utils.isOK(arg2)){
                                        // A successful join calls reLoad; a rejected or unparsable
                                        // answer shows "操作失败".
                                        reLoad();
                                    }else{
                                        ToastUtils.show("操作失败");
                                    }
                                } catch (Exception e) {
                                    ToastUtils.show("操作失败");
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int arg0, Header[] arg1,
                                                  byte[] arg2, Throwable arg3) {
                                ToastUtils.show("网络异常");
                            }});
                    }
                }else{
                    Intent intent = new Intent(getActivity(),SponedActivityDetail.class);
                    // The whole list item goes to the detail screen under the key "info".
                    intent.putExtra("info", info);
                    startActivity(intent);
                }
            }
        });
        builder.show();
    }

    private Spinner province;
    private Spinner city;
    private Spinner town;
    int provinceIndex;
    int cityIndex;
    int townIndex;
    private String[] provinces;
    private ArrayAdapter<String> pAdapter;
    private ArrayAdapter<String> cAdapter;

    private ArrayAdapter<String> tAdapter;
    private String provinceS;
    private String cityS;
    private String townS;
    private String[] cityNames;
    private String[] townNames;
    private String[][] cityArrays = ProvinceUtil.getInstance().cities;
    private String[][][] districtArrays = ProvinceUtil.getInstance().districts;
    private TextView pickstart;
    private TextView pickend;
    private TextView picklocation;

    @Override
    public void onClick(View v) {
    }

    /**
     * Downloaded attachments are stored in a cache folder under DownloadUtils.DOWNLOAD_ROOTPATH.
     */
    private String storePath = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/";
    private boolean isError = false;

    /**
     * Compares canonical paths, which resolve ".." and links, and requires the base path plus a
     * separator as a prefix. With base "/r/cache", "/r/cache/a.pdf" passes, "/r/cache/../b.pdf"
     * resolves to "/r/b.pdf" and fails, and "/r/cacheX/a.pdf" fails because of the separator.
     */
    private boolean isInsideStorePath(File file) throws IOException {
        String base = new File(storePath).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    // 在数组前加上"不限"选项
    private String[] getNewArray(String[] oldArr) {
        // Copies the array shifted one place back behind "不限": {"A","B"} becomes {"不限","A","B"},
        // and an empty array gives just {"不限"}.
        String[] newArr = new String[oldArr.length + 1];
        newArr[0] = "不限";
        for (int i = 0; i < newArr.length - 1; i++) {
            newArr[i + 1] = oldArr[i];
        }
        return newArr;
    }

    public class MyAdapter extends
            ListViewBaseAdapter<SponorActivityList.ActivitySponsorshipTOs> {

        public MyAdapter(
                List<SponorActivityList.ActivitySponsorshipTOs> list,
                Context context) {
            super(list, context);
        }

        class Holder {
            TextView title;
            TextView create_org;
            TextView location;
            TextView range;
            TextView time;
            TextView org_rang;
        }

        /**
         * One holder field is shared by all rows and reassigned on every getView call, so it only
         * holds the current row during that call.
         */
        Holder holder = null;

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            // New rows inflate the layout and store their views in a tag; recycled rows take the
            // views back from that tag.
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(mContext, R.layout.activity_item, null);
                holder.create_org = (TextView) convertView.findViewById(R.id.create_org);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.location = (TextView) convertView.findViewById(R.id.location);
                holder.range = (TextView) convertView.findViewById(R.id.range);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.org_rang = (TextView) convertView
                        .findViewById(R.id.org_rang);
                // The location view is hidden for every row of this list.
                holder.location.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            SponorActivityList.ActivitySponsorshipTOs infoList = list.get(position);
            holder.title.setText("主题："+infoList.activity_title);
            // A null organizer name is replaced with "" in the item itself, so later reads of that
            // item also see the empty string.
            if (infoList.activity_org_name == null) {
                infoList.activity_org_name = "";
            }
            holder.create_org.setText("组织单位："+infoList.activity_org_name);
            // Each branch sets visibility explicitly, because a recycled row may still carry the
            // state of another item.
            if (infoList.sponsorshipName != null) {
                holder.range.setText("赞助单位：" + infoList.sponsorshipName);
                holder.range.setVisibility(View.VISIBLE);
            } else {
                holder.range.setVisibility(View.GONE);
            }
            // attend_state values 10, 11 and 12 each show their own status line; any other value
            // hides it.
            if (infoList.attend_state == 10) {
                holder.org_rang.setText("状态：已报名，审核中");
                holder.org_rang.setVisibility(View.VISIBLE);
            } else if(infoList.attend_state == 11){
                holder.org_rang.setText("状态：报名已通过（您可在活动详情中发起赞助直播，也可在发起直播界面选择该活动发起直播）");
                holder.org_rang.setVisibility(View.VISIBLE);
            } else if(infoList.attend_state == 12){
                holder.org_rang.setVisibility(View.VISIBLE);
                holder.org_rang.setText("状态：您的报名被拒绝");
            }else {
                holder.org_rang.setVisibility(View.GONE);
            }

            // Only the part of each timestamp before the first "T" is kept, and start and end are
            // joined by "~".
            holder.time.setText("活动时间："+infoList.start_time.split("T")[0]+"~"+infoList.end_time.split("T")[0]);

            return convertView;
        }

    }
}
