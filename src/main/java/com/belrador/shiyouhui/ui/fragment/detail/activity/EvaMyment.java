/*
 * Shows the current user's own entry in an evaluation activity, followed by a list of entries.
 * onCreateView posts the host Intent's activity id to the mySign endpoint, parses the reply with
 * Gson into info, and then either fills the header views or hides them and shows the no-production
 * label. The header buttons read info when clicked. Show detail opens an swf entry as its pdf
 * counterpart through downLoadPdf, which tries the download folder, then the preview cache, then
 * the network; any other path opens in EvaShowPdfUI. Support posts a vote, and share builds a
 * OnekeyShare from avtivityId and activityName. MyAdapter renders sign rows with the same three
 * actions.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.artifex.mupdflib.MuPDFActivity;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaActMyBean;
import com.belrador.shiyouhui.bean.LaPiaoActSignList;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.EvaShowPdfUI;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Pager page whose header is inflated from the row layout, so it has the same view ids that
 * MyAdapter rows use.
 */
public class EvaMyment extends BasePagerFragment implements View.OnClickListener {


    private boolean manage;
    /**
     * Id of the loaded sign, set in the load callback and put into the share link by showShare.
     */
    private int avtivityId;
    private String state;
    private MyAdapter adapter;
    /**
     * Relative endpoint that getUrl returns and the initial load posts getParams to.
     */
    private String path = "activity/evaluate/mySign";
    private TextView hot;
    private TextView title;
    private TextView point;
    private TextView share;
    /**
     * MyAdapter.getView overwrites this with the id of each row it binds, so it holds the id of
     * the last bound row.
     */
    private int id;
    /**
     * Parsed reply of the initial load; it stays null until onSuccess parses a 200 body, and
     * showListView treats null as "no entries".
     */
    private EvaActMyBean info;
    private TextView name;
    /**
     * Activity name from the loaded sign, used in the share title.
     */
    private String activityName;
    /**
     * Loading overlay opened by downLoadPdf and dismissed once a file is opened or the fetch
     * finishes.
     */
    private PopupWindow popupWindow;
    private TextView suppor;
    private boolean isSearch = false;
    private TextView fileType;
    private TextView production;
    /**
     * Share body text, also passed URI-encoded as the content query parameter of the share link.
     */
    private String content = "请给TA投一票";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The row layout is reused for the header; the image and name views are hidden there by
        // default, so this code makes them visible.
        View view = View.inflate(getContext(), R.layout.eva_act_sign_item, null);
        ImageView iv = (ImageView) view.findViewById(R.id.lapiao_im);
        iv.setVisibility(View.VISIBLE);
        title = ((TextView) view.findViewById(R.id.title));
        fileType = ((TextView) view.findViewById(R.id.file_type));
        point = ((TextView) view.findViewById(R.id.point));
        progress = ((TextView) view.findViewById(R.id.progress));
        name = ((TextView) view.findViewById(R.id.laPiao_name));
        name.setVisibility(View.VISIBLE);
        hot = ((TextView) view.findViewById(R.id.hot));
        show = ((TextView) view.findViewById(R.id.show_detail));
        suppor = ((TextView) view.findViewById(R.id.support));
        share = (TextView) view.findViewById(R.id.share);
        production = (TextView) view.findViewById(R.id.production_no );
        share.setVisibility(View.VISIBLE);
        // Every view the callbacks write to is looked up above this line, because the request is
        // sent right away and its callbacks use those fields.
        SokeApi.loadData(getUrl(), getParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // An empty body only shows a toast: nothing is parsed and switchView is not
                // called.
                if(responseBody.length==0){
                    ToastUtils.show("无数据返回");
                }else{
                    // Only a 200 status is parsed; any other success status skips parsing but
                    // still reaches switchView below.
                    if(statusCode==200){
                        result=new String(responseBody);
                        Gson gson=new Gson();
                        info = gson.fromJson(result, EvaActMyBean.class);
                        // A missing sign means the user has no entry. Every header field is hidden
                        // and the production_no label is shown, and the return skips switchView.
                        if (info.sign == null) {
                            title.setVisibility(View.GONE);
                            point.setVisibility(View.GONE);
                            fileType.setVisibility(View.GONE);
                            progress.setVisibility(View.GONE);
                            hot.setVisibility(View.GONE);
                            show.setVisibility(View.GONE);
                            share.setVisibility(View.GONE);
                            name.setVisibility(View.GONE);
                            suppor.setVisibility(View.GONE);
                            production.setVisibility(View.VISIBLE);
                            return;
                        } else {
                            String titlename = info.sign.title;
                            // An entry with no title has nothing submitted yet, so share, show and
                            // support are hidden, and the title shows the display name with a "not
                            // submitted" suffix.
                            if (titlename == null) {
                                share.setVisibility(View.GONE);
                                show.setVisibility(View.GONE);
                                suppor.setVisibility(View.GONE);
                            }
                            avtivityId = info.sign.id;
                            activityName = info.sign.activityName;
                            // The listener reads info.sign when clicked, so it uses whatever info
                            // holds at that moment.
                            share.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showShare(info.sign.displayName,info.sign.title);
                                }
                            });
                            //set the headInfo

                            title.setText(titlename==null?info.sign.displayName+"（暂未投稿）":titlename);
                            point.setText("得分：" + "暂无得分");
                            // Shows evaluateNum/evaluateGroupNum, for example 2 of 5 groups done
                            // gives "2/5".
                            progress.setText(info.sign.evaluateNum + "/" + info.sign.evaluateGroupNum);
                            name.setText("参赛者：" + info.sign.displayName);
                            hot.setText("已有" + info.sign.popularity + "人支持");
                            show.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The suffix check ignores case. For "up\a\work.SWF" the last
                                    // three characters are dropped and "pdf" is added, giving
                                    // "up\a\work.pdf", and the backslashes become slashes:
                                    // "up/a/work.pdf".
                                    if (info.sign.path.toLowerCase().endsWith("swf")) {
                                        showPdf((info.sign.path.substring(0, info.sign.path.length() - 3) + "pdf").replace("\\", "/"));
                                    } else {
                                        // Non-swf paths are made absolute with ApiHttpClient and
                                        // passed as media_path, together with the vedio and
                                        // fromRes flags.
                                        Intent intent = new Intent(getActivity(), EvaShowPdfUI.class);
                                        intent.putExtra("media_path", ApiHttpClient.getAbsoluteApiUrl(info.sign.path));
                                        intent.putExtra("vedio", true);
                                        intent.putExtra("fromRes", true);
                                        startActivity(intent);
                                    }
                                }
                            });
                            suppor.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Each click sends a vote for this sign id; the server reply
                                    // decides whether it counted.
                                    RequestParams params = new RequestParams();
                                    params.put("sign.id",info.sign.id);
                                    SokeApi.loadData("activity/evaluate/vote",params,new AsyncHttpResponseHandler(){
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            try {
                                                // State "1" counts the vote locally and rewrites the
                                                // hot text without reloading. "2" means the user
                                                // already voted. Any other state, or a body that is
                                                // not parsable JSON, shows the failure toast.
                                                String state = new JSONObject(new String(responseBody)).getString("state");
                                                if("1".equals(state)){
                                                    ToastUtils.show("支持成功");
                                                    info.sign.popularity++;
                                                    hot.setText("已有"+info.sign.popularity+"人支持");
                                                }else if("2".equals(state)){
                                                    ToastUtils.show("您已经支持过");
                                                }else{
                                                    ToastUtils.show("操作失败");
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ToastUtils.show("操作失败");
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            ToastUtils.show("网络异常");
                                        }
                                    });
                                }
                            });
                        }

                    }

                    // Hands the inherited currentState to switchView; this success path leaves it
                    // unchanged.
                    switchView(currentState);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network failure sets the error state before switching, so the page shows the
                // error view.
                currentState = NetState.STATE_ERROR;
                switchView(currentState);
            }
        });
        return view;
    }

    @Override
    protected String getUrl() {
        return path;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void addOtherSearchCondition() {
        // Reads the "manager" extra, default false, and hides the inherited sort control because
        // this page has no sorting.
        manage = getActivity().getIntent().getBooleanExtra("manager", false);
        sort.setVisibility(View.GONE);
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        // The activity id comes from the host Intent's "id" extra; it falls back to 0 when the
        // extra is absent.
        params.put("activity.id", getActivity().getIntent().getIntExtra("id", 0));
        return params;
    }


    @Override
    protected void showListView() {
        // The pull-to-refresh is finished first; the list is cleared unless this call is appending
        // more rows.
        listView.onRefreshComplete();
        if (!isLoadMore) {
            list.clear();
        }
        // The choice depends on info and not on the list, so before the initial load parses a
        // reply the no-data view is shown.
        if (info == null ) {
            Log.d("appcenter","7------------");
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何参赛作品");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter is refreshed only when one has been created.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Resets the load-more flag so the next call clears the list again.
            if (isLoadMore)
                isLoadMore = false;
        }
    }
    @Override
    public void onClick(View v) {
        v.getId();
    }
    /**
     * Entry point for viewing a pdf by relative server path; all the work happens in downLoadPdf.
     */
    protected void showPdf(String store_path) {
        TLog.log("显示pdf");
        downLoadPdf(store_path);
    }
    private TextView show;
    private TextView progress;

    /**
     * Looks for a local copy in this order: the download folder, then the preview cache, then a
     * network fetch into the preview cache. A full-screen overlay covers the screen while this
     * runs.
     */
    protected void downLoadPdf(String url) {
        FrameLayout view = (FrameLayout) View.inflate(getActivity(), R.layout.loading, null);
        TextView textView = (TextView) view.findViewById(R.id.tv);
        textView.setVisibility(View.VISIBLE);
        textView.setText("数据加载中，请稍等...");
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        // The overlay is anchored to BaseActivity.main, so the host activity must be a
        // BaseActivity.
        popupWindow.showAtLocation(((BaseActivity) getActivity()).main, Gravity.CENTER, 0, 0);
        // The file name is the text after the last slash, e.g. "up/a/work.pdf" gives "work.pdf". A
        // url with no slash gives index 0, so the whole string is used.
        int index = url.lastIndexOf("/") + 1;
        final String fileName = url.substring(index, url.length());
        TLog.log("fileName=" + fileName);
        // Both the preview file and the downloaded file are keyed only by file name, so entries
        // with the same name in different folders share one local file.
        final File file = new File(DownloadUtils.PREVIEW, fileName);
        File targetFile = new File(DownloadUtils.DOWNLOAD_ROOTPATH + "/download/doc/", fileName);

        TLog.log("filepath=" + file.getPath());
        // Creates the preview folder so that the FileOutputStream below can open the file.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // Prefer a downloaded copy, then the cached preview, otherwise fetch the file
        if (targetFile.exists()) {
            // A downloaded copy opens in PDFPreviewUI with its path as the "path" extra.
            Intent intent = new Intent(getActivity(), PDFPreviewUI.class);
        /* 设置打开文件路径 */
            intent.putExtra("path", targetFile.getPath());
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
            popupWindow.dismiss();
        } else {
            if (file.exists()) {
                startThePdf(file.getPath());
                popupWindow.dismiss();
            } else {
                // Fetches the relative url with no params; onSuccess writes the body, and onFinish
                // opens it.
                SokeApi.loadData(url, null, new AsyncHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        // onFinish runs after both success and failure. It opens the file only if
                        // onSuccess wrote it, and it dismisses the overlay in every outcome.
                        if (file.exists()) {
                            startThePdf(file.getPath());
                        }
                        popupWindow.dismiss();
                        super.onFinish();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Two exact bodies are treated as errors, the text "Error!" and the JSON
                        // with state "2". The length check runs before each string comparison, so
                        // only bodies of the matching size are decoded.
                        if (statusCode == 200 && responseBody.length > 0) {
                            if (responseBody.length == 6 && "Error!".equals(new String(responseBody))) {
                                ToastUtils.show("获取数据失败");
                                return;
                            } else if (responseBody.length == 13 && "{\"state\":\"2\"}".equals(new String(responseBody))) {
                                ToastUtils.show("获取数据失败");
                                return;
                            }
                            // On a write error the partial file is deleted, so onFinish does not
                            // open it and a later call fetches it again.
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(file);
                                fos.write(responseBody);
                                fos.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                                file.delete();
                                ToastUtils.show("数据加载失败");
                            } finally {
                                if (fos != null)
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                            }
                        } else {
                            ToastUtils.show("数据加载失败");
                            return;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        ToastUtils.show("网络错误");
                    }
                });
            }
        }
    }
    /**
     * Opens a local pdf in MuPDFActivity, with the path as the data Uri and extras flag 11, local
     * and res_preview.
     */
    private void startThePdf(String path) {
        Intent intent = new Intent(getActivity(), MuPDFActivity.class);
        intent.setData(Uri.parse(path));
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("path", path);
        intent.putExtra("flag", 11);
        intent.putExtra("local", true);
        intent.putExtra("res_preview", true);
        startActivity(intent);
    }
    private void showShare(String name,String activity) {
        // Builds the title from the display name, work title and activity name: "A", "B" and "C"
        // give "A的B正在参加C活动".
        String title=name+"的"+activity+"正在参加"+activityName+"活动";
        // The title and content are URI-encoded into the query string, together with type=8 and
        // avtivityId.
        String share_url="http://www.share-site.example/shareIndex.html?type=8&id=" + avtivityId +"&title="+Uri.encode(title)+"&content="+Uri.encode(content);
        OnekeyShare oks = new OnekeyShare();
        oks.setSilent(true);
        oks.disableSSOWhenAuthorize();
        oks.setTitle(title);
        TLog.log("share_url="+share_url);
        oks.setTitleUrl(share_url);
        oks.setText(content);
        oks.setImageUrl("http://www.share-site.example/download/app/logo.png");
        oks.setUrl(share_url);
        oks.setSite("示例课堂");
        // Each share outcome (success, error, cancel) only shows its toast.
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                ToastUtils.show("分享成功");
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                ToastUtils.show("分享失败");
            }

            @Override
            public void onCancel(Platform platform, int i) {
                ToastUtils.show("分享取消");
            }
        });
        oks.setSiteUrl(share_url);
        // This callback only logs the platform name and content type; it leaves the share params
        // unchanged.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                TLog.log("platform=" + platform.getName());
                TLog.log("paramsToShare=" + paramsToShare.getContentType());

            }
        });

        oks.show(getContext());
    }

    /**
     * Renders each sign row with view, vote and share actions; it needs mContext to be an
     * ActivityDetailUI.
     */
    class MyAdapter extends ListViewBaseAdapter<LaPiaoActSignList.SignBean> {


        /**
         * The raw List is passed straight to ListViewBaseAdapter.
         */
        public MyAdapter(List list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder holder;
            // Views are looked up once per inflated row and cached in a Holder on the tag. Hiding
            // file_type and showing name happen only here, so reused rows keep those settings.
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(mContext, R.layout.eva_act_sign_item, null);
                holder.share = ((TextView) convertView.findViewById(R.id.share));
                holder.file_type = ((TextView) convertView.findViewById(R.id.file_type));
                holder.title = ((TextView) convertView.findViewById(R.id.title));
                holder.point = ((TextView) convertView.findViewById(R.id.point));
                holder.hot = ((TextView) convertView.findViewById(R.id.hot));
                holder.show_detail = ((TextView) convertView.findViewById(R.id.show_detail));
                holder.support = ((TextView) convertView.findViewById(R.id.support));
                holder.progress = ((TextView) convertView.findViewById(R.id.progress));
                holder.file_type.setVisibility(View.GONE);
                holder.name = ((TextView) convertView.findViewById(R.id.name));
                holder.name.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();

            }
            final LaPiaoActSignList.SignBean signs = list.get(position);
            final String name = signs.displayName;
            // Writes the fragment's id field, so after a layout pass it holds the id of the last
            // row bound.
            id = signs.id;
            final String activity = signs.title;
            // The entry's userStag and the stored "user_stag" (default empty) are both trimmed and
            // compared, so the share button appears only on the user's own entry.
            String uerStag = signs.userStag.trim();
            String username = SharedUtils.getString(getContext(), "user_stag", "").trim();
            Log.d("------------", "userStag: " + uerStag + "uesrname: " + username);
            if (uerStag.equals(username)) {
                holder.share.setVisibility(View.VISIBLE);
            } else {
                holder.share.setVisibility(View.GONE);
            }
            // Contestant names are shown only when the host's activity info has
            // makePublicContestant; otherwise they are masked as "***".
            if (holder.name.getVisibility() == View.VISIBLE) {
                if (((ActivityDetailUI) mContext).getActInfo().makePublicContestant) {
                    holder.name.setText("参赛者：" + signs.displayName);
                } else {
                    holder.name.setText("参赛者：***");
                }
            }

            // A row with no title hides all three actions. For titled rows the share visibility is
            // decided again below, comparing the values without trimming, and that result replaces
            // the one above.
            if (signs.title == null) {
                holder.share.setVisibility(View.GONE);
                holder.show_detail.setVisibility(View.GONE);
                holder.support.setVisibility(View.GONE);
                holder.title.setText(signs.displayName + "暂未投稿");
            } else {
                holder.title.setText(signs.title);
                holder.show_detail.setVisibility(View.VISIBLE);
                holder.support.setVisibility(View.VISIBLE);
                if (signs.userStag.equals(SharedUtils.getString(getContext(), "user_stag", ""))) {
                    holder.share.setVisibility(View.VISIBLE);
                } else {
                    holder.share.setVisibility(View.GONE);
                }
            }
            // Unlike the header, this text has a colon after the label.
            holder.hot.setText("已有：" + signs.popularity + "人支持");
            holder.show_detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same swf-to-pdf conversion as the header's show button.
                    if(signs.path.toLowerCase().endsWith("swf")){
                        showPdf((signs.path.substring(0, signs.path.length() - 3) + "pdf").replace("\\","/"));
                    }else {
                        Intent intent = new Intent(getActivity(), EvaShowPdfUI.class);
                        intent.putExtra("media_path", ApiHttpClient.getAbsoluteApiUrl(signs.path));
                        intent.putExtra("vedio", true);
                        intent.putExtra("fromRes",true);
                        startActivity(intent);
                    }
                }
            });
            holder.support.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RequestParams params = new RequestParams();
                    params.put("sign.id",signs.id);
                    SokeApi.loadData("activity/evaluate/vote",params,new AsyncHttpResponseHandler(){
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                String state = new JSONObject(new String(responseBody)).getString("state");
                                if("1".equals(state)){
                                    ToastUtils.show("支持成功");
                                    // After a counted vote the local count goes up and the rows
                                    // are redrawn, then the host's pager at index 3 is cast to
                                    // BasePagerFragment and reloaded.
                                    signs.popularity++;
                                    notifyDataSetChanged();
                                    ((BasePagerFragment) ((ActivityDetailUI) getActivity()).adapter.pagers[3]).reLoad();

                                }else if("2".equals(state)){
                                    ToastUtils.show("您已经支持过");
                                }else{
                                    ToastUtils.show("操作失败");
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.show("操作失败");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            ToastUtils.show("网络异常");
                        }
                    });
                }
            });
            // Shares using the display name and title captured for this row.
            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showShare(name,activity);
                }
            });
            // Progress is labelled here, e.g. 2 of 5 gives "评分进度：2/5".
            holder.progress.setText("评分进度：" + signs.evaluateNum + "/" + signs.evaluateGroupNum);
            return convertView;
        }

        /**
         * View cache stored on each row's tag so that getView skips findViewById when a row is
         * reused.
         */
        class Holder {

            TextView title;
            TextView point;
            TextView hot;
            TextView progress;
            TextView show_detail;
            TextView support;
            TextView share;
            TextView name;
            TextView file_type;

        }
    }

}
