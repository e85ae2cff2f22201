/*
 * Shows one contest entry's detail page for a voting activity and lets the user open its work,
 * vote for it and share it. onCreateView inflates a single entry layout and requests the entry
 * from the signDetail endpoint, using the sign id held in GlobleContext. It parses the reply with
 * Gson into info, fills the header views and binds the show-detail and support buttons to that
 * entry. Works stored as swf open as the same-named pdf through downLoadPdf, which tries a local
 * download copy, then a preview cache, then a network fetch; other works go to EvaShowPdfUI as
 * media. MyAdapter draws list rows with the same buttons, and its share button stores activityName
 * and id in fields before calling showShare.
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
import com.belrador.shiyouhui.bean.LaPiaoActSignList;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.EvaShowPdfUI;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaActivtyUI;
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
 * Hooks into BasePagerFragment through getUrl, getParams, addOtherSearchCondition and
 * showListView. The detail request in onCreateView reuses getUrl and getParams but is sent
 * directly from there.
 */
public class LaPiaoFragment extends BasePagerFragment implements View.OnClickListener {
    private boolean isSearch = false;
    private MyAdapter adapter;
    /**
     * Relative endpoint returned by getUrl. SokeApi resolves it against the API base, as it does
     * the vote endpoint.
     */
    private String path = "activity/evaluate/signDetail";
    private TextView show;
    private TextView suppor;
    private TextView hot;
    private TextView title;
    private TextView point;
    private TextView progress;
    private TextView name;
    private String activityName;
    private int id;
    /**
     * Used both as the share text and as the encoded content query value of the share link.
     */
    private String content = "请给TA投一票";
    private String state;
    /**
     * Stays null until the detail request parses successfully. The click listeners that read it
     * are only attached after that parse, so they never see null.
     */
    private LaPiaoActSignList info;
    private PopupWindow popupWindow;
    /**
     * Read from the host intent's manager extra in addOtherSearchCondition, defaulting to false.
     */
    private boolean manage;//是否是管理员
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment's whole view is one entry row layout. Its buttons get listeners only once
        // the detail reply arrives, so taps before then do nothing.
        View view=View.inflate(getContext(),R.layout.eva_act_sign_item,null);
        title = ((TextView) view.findViewById(R.id.title));
        point = ((TextView) view.findViewById(R.id.point));
        progress = ((TextView) view.findViewById(R.id.progress));
        name = (TextView) view.findViewById(R.id.laPiao_name);
        name.setVisibility(View.VISIBLE);
        hot = (TextView) view.findViewById(R.id.hot);
        show = ((TextView) view.findViewById(R.id.show_detail));
        suppor = (TextView) view.findViewById(R.id.support);
        // Loads the entry detail asynchronously. The handler runs on the main thread, so it can
        // update the views directly.
        SokeApi.loadData(getUrl(), getParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // An empty body only shows a toast and skips switchView, so the page keeps
                // whatever state view it had.
                if (responseBody.length == 0) {
                    ToastUtils.show("无数据返回");
                } else {
                    // A non-200 reply that still has a body fills nothing but still reaches
                    // switchView below.
                    if (statusCode == 200) {
                        // result and currentState are inherited from the base fragment.
                        result=new String(responseBody);
                        Gson gson=new Gson();
                        info=gson.fromJson(result, LaPiaoActSignList.class);
                        title.setText(info.sign.title);
                        point.setText("得分：暂无得分");
                        // Shows scoring progress as done over group size, for example evaluateNum
                        // 3 and evaluateGroupNum 5 give "3/5".
                        progress.setText(info.sign.evaluateNum + "/" + info.sign.evaluateGroupNum);
                        name.setText("参赛者：" + info.sign.activityName);
                        hot.setText("已有"+info.sign.popularity+"人支持");

                        show.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A swf work is opened as the pdf at the same path. For
                                // "doc\\a.swf", dropping the last three characters and appending
                                // pdf gives "doc\\a.pdf", and the backslash replace then gives
                                // "doc/a.pdf".
                                if(info.sign.path.toLowerCase().endsWith("swf")){
                                    redirectOnPause=false;
                                    showPdf((info.sign.path.substring(0, info.sign.path.length() - 3) + "pdf").replace("\\", "/"));

                                }else{
                                    // Any other work is handed to EvaShowPdfUI as an absolute
                                    // media URL with the vedio and fromRes flags set.
                                    Intent intent=new Intent(getActivity(), EvaShowPdfUI.class);
                                    intent.putExtra("media_path", ApiHttpClient.getAbsoluteApiUrl(info.sign.path));
                                    intent.putExtra("vedio",true);
                                    intent.putExtra("fromRes", true);
                                    redirectOnPause=false;
                                    startActivity(intent);

                                }

                            }
                        });
                        suppor.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RequestParams  params = new RequestParams();
                                params.put("sign.id", info.sign.id);
                                // The vote reply is JSON whose state field decides the outcome.
                                // "1" means counted, "2" means this user already voted, and
                                // anything else, or an unparsable body, counts as failure.
                                SokeApi.loadData("activity/evaluate/vote", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                        try {
                                            String state = new JSONObject(new String(bytes)).getString("state");
                                            if ("1".equals(state)) {
                                                ToastUtils.show("支持成功");
                                                // Bumps the local count and label instead of
                                                // refetching, so the shown number matches the server
                                                // only until the next load.
                                                info.sign.popularity++;
                                                hot.setText("已有"+info.sign.popularity+"人支持");
                                            } else if ("2".equals(state)) {
                                                ToastUtils.show("您已经支持过");
                                            } else {
                                                ToastUtils.show("操作失败");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ToastUtils.show("操作失败");
                                        }
                                    }

                                    @Override
                                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                        ToastUtils.show("网络异常");
                                    }
                                });
                            }
                        });

                    }
                    // Reached for every non-empty reply, whatever its status code, using the
                    // inherited currentState.
                    switchView(currentState);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A transport failure switches to the error view, and the header views stay empty.
                currentState=NetState.STATE_ERROR;
                switchView(currentState);
            }
        });
        return view;
    }
    /**
     * Cleared in both branches of the show-detail click and never set back to true, so
     * pauses after that point no longer redirect.
     */
    private boolean redirectOnPause=true;
    @Override
    public void onPause() {
        super.onPause();
        // While redirectOnPause stays true, leaving this screen in any way that pauses it opens EvaActivtyUI
        // and finishes the host activity. The detail click clears it first, so the video or PDF
        // viewer can open without closing the host.
        if(redirectOnPause){
            getActivity().startActivity(new Intent(getContext(),EvaActivtyUI.class));
            getActivity().finish();
        }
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
        // The host activity's manager extra is read here, and the inherited sort control is hidden
        // because this page has no sort options.
        manage=getActivity().getIntent().getBooleanExtra("manager",false);
        sort.setVisibility(View.GONE);

    }

    @Override
    protected RequestParams getParams() {
        RequestParams params=new RequestParams();
        // The entry to load is identified by activity_id in the GlobleContext singleton, sent as
        // sign.id. It must be set before this fragment requests data.
        params.put("sign.id",GlobleContext.getInstance().activity_id);
        Log.d("TTT","-----------"+GlobleContext.getInstance().activity_id);
        return params;
    }

    @Override
    protected void showListView() {
        // Ends the pull-to-refresh animation before the list is refilled.
        listView.onRefreshComplete();
        if (!isLoadMore) {
            // A normal refresh replaces the inherited list; a load-more keeps the rows already
            // shown.
            list.clear();
        }
        // The empty message depends only on whether the entry detail loaded, not on the list's
        // size.
        if (info == null) {
            Log.d("appcenter", "7------------");
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何参赛作品");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter is only refreshed when one has been created; otherwise the list view is
            // just shown.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Resets the load-more flag so the next showListView call clears the list again.
            if (isLoadMore) {
                isLoadMore = false;
            }
        }
    }




    @Override
    public void onClick(View v) {
        switch (v.getId()){

        }
    }
    /**
     * Logs the request and delegates; store_path is the server-relative pdf path built from the
     * swf path.
     */
    protected void showPdf(String store_path) {
        TLog.log("显示pdf");
        downLoadPdf(store_path);
    }
    protected void downLoadPdf(String url) {
        // A full-screen focusable popup with outside touches off covers the screen until the pdf
        // is opened or loading ends.
        FrameLayout loadingView = (FrameLayout) View.inflate(getActivity(), R.layout.loading, null);
        TextView textView = (TextView) loadingView.findViewById(R.id.tv);
        textView.setVisibility(View.VISIBLE);
        textView.setText("数据加载中，请稍等...");
        popupWindow = new PopupWindow(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        // Requires the host to be a BaseActivity whose main view exists, since the popup is
        // anchored to it.
        popupWindow.showAtLocation(((BaseActivity) getActivity()).main, Gravity.CENTER, 0, 0);
        // The file name is everything after the last slash, for example "doc/a.pdf" gives index 4
        // and fileName "a.pdf".
        final int index = url.lastIndexOf("/") + 1;
        final String fileName = url.substring(index, url.length());
        TLog.log("fileName=" + fileName);
        // Preview cache copy; a fetched pdf is written here and opened from here.
        final File tempFile = new File(DownloadUtils.PREVIEW, fileName);
        File localFile = new File(DownloadUtils.DOWNLOAD_ROOTPATH + "/download/doc/", fileName);
        TLog.log("filepath=" + tempFile.getPath());
        // Creates the cache folder first so FileOutputStream can create the file inside it.
        if (!tempFile.getParentFile().exists()) {
            tempFile.getParentFile().mkdirs();
        }
        // Lookup order is a user-downloaded copy in PDFPreviewUI, then a cached preview in MuPDF,
        // and only then a network fetch.
        if (localFile.exists()) {
            Intent intent = new Intent(getActivity(),PDFPreviewUI.class);
            intent.putExtra("path", localFile.getPath());
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
            popupWindow.dismiss();
        } else if (tempFile.exists()) {
            startThePdf(tempFile.getPath());
            popupWindow.dismiss();
        } else {
            // The pdf is fetched from the same relative path with no parameters, and the whole
            // body is held in memory.
            SokeApi.loadData(url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onFinish() {
                    if (tempFile.exists())
                        startThePdf(tempFile.getPath());
                    popupWindow.dismiss();
                    super.onFinish();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (statusCode == 200 && responseBody.length > 0) {
                        // The server can answer 200 with a short error body instead of a pdf. The
                        // length checks are cheap guards before building a String for the exact
                        // compare.
                        if (responseBody.length == 6 && "Error!".equals(new String(responseBody))) {
                            ToastUtils.show("获取数据失败");
                        } else if (responseBody.length == 13 && "{\"state\":\"2\"}".equals(new String(responseBody))) {
                            ToastUtils.show("获取数据失败");
                        } else {
                            FileOutputStream fos = null;
                            try {
                                // Writes the pdf bytes to the cache file; onFinish then finds the
                                // file and opens it.
                                fos = new FileOutputStream(tempFile);
                                fos.write(responseBody);
                                fos.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Deletes a partly written file so onFinish does not open it and
                                // the next call does not treat it as cached.
                                tempFile.delete();
                                ToastUtils.show("数据加载失败");
                            } finally {
                                if (fos != null)
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                            }
                        }
                    } else {
                        // A non-200 status or an empty body writes nothing, so onFinish only
                        // closes the popup.
                        ToastUtils.show("数据加载失败");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // No file is written here either; onFinish still runs and dismisses the popup.
                    ToastUtils.show("网络错误");
                }
            });
        }
    }

    /**
     * Opens a local pdf in MuPDFActivity. The path goes both as intent data and as the path extra,
     * along with the flag, local and res_preview extras.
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

    /**
     * Draws one row per SignBean. getView casts mContext to ActivityDetailUI, so the context
     * passed in must be that activity.
     */
    class MyAdapter extends ListViewBaseAdapter<LaPiaoActSignList.SignBean> {

        public MyAdapter(List list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            Holder holder;
            // Recycled rows reuse the Holder stored in their tag; only new rows inflate the layout
            // and look up views.
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(mContext, R.layout.eva_act_sign_item, null);
                holder.share = ((TextView) convertView.findViewById(R.id.share));
                holder.file_type = ((TextView) convertView.findViewById(R.id.file_type));
                holder.title = ((TextView) convertView.findViewById(R.id.title));
                holder.point = ((TextView) convertView.findViewById(R.id.point));
                holder.hot = (TextView) convertView.findViewById(R.id.hot);
                holder.show_detail = ((TextView) convertView.findViewById(R.id.show_detail));
                holder.support = ((TextView) convertView.findViewById(R.id.support));
                holder.progress = ((TextView) convertView.findViewById(R.id.progress));
                // The file type label is hidden on every row, and the contestant name is always
                // shown.
                holder.file_type.setVisibility(View.GONE);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.name.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                holder = ((Holder) convertView.getTag());
            }
            final LaPiaoActSignList.SignBean signs = list.get(position);
            final String name = signs.displayName;
            final String activity = signs.title;
            // Both stags are trimmed before comparing so stray whitespace does not hide the share
            // button. signs.userStag must not be null, since trim is called on it.
            String uerStag = signs.userStag.trim();
            String username = SharedUtils.getString(getContext(), "user_stag", "").trim();
            Log.d("------------", "userStag: " + uerStag + "uesrname: " + username);
            // The share button appears only on rows whose entry belongs to the user stored under
            // user_stag.
            if (uerStag.equals(username)){
                holder.share.setVisibility(View.VISIBLE);
            }else {
                holder.share.setVisibility(View.GONE);
            }
            if (holder.name.getVisibility() == View.VISIBLE) {
                // Contestant names are shown only when the host activity's info allows public
                // contestants; otherwise they are masked as ***.
                if (((ActivityDetailUI) mContext).getActInfo().makePublicContestant) {
                    holder.name.setText("参赛者："+signs.displayName);
                } else {
                    holder.name.setText("参赛者：***");
                }
            }

            // A null title means nothing has been submitted yet. The row hides share, detail and
            // support, and shows the contestant name with a not-yet-submitted note.
            if (signs.title==null){
                holder.share.setVisibility(View.GONE);
                holder.show_detail.setVisibility(View.GONE);
                holder.support.setVisibility(View.GONE);
                holder.title.setText(signs.displayName+"暂未投稿");
            }else {
                holder.title.setText(signs.title);
                holder.show_detail.setVisibility(View.VISIBLE);
                holder.support.setVisibility(View.VISIBLE);
                // Visibility is set on both branches because recycled rows may carry the previous
                // row's settings.
                if (uerStag.equals(username)){
                    holder.share.setVisibility(View.VISIBLE);
                }else {
                    holder.share.setVisibility(View.GONE);
                }
            }

            // The popularity label is always rewritten, so a recycled row never shows another
            // entry's count.
            holder.hot.setText("已有：" + signs.popularity + "人支持");

            // Listeners are rebound on every getView because a recycled row now stands for a
            // different SignBean.
            holder.show_detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same swf to pdf path change and media fallback as the header's show-detail
                    // button.
                    if(signs.path.toLowerCase().endsWith("swf")){
                        showPdf((signs.path.substring(0, signs.path.length() - 3) + "pdf").replace("\\", "/"));

                    }else{
                        Intent intent=new Intent(getActivity(), EvaShowPdfUI.class);
                        intent.putExtra("media_path", ApiHttpClient.getAbsoluteApiUrl(signs.path));
                        intent.putExtra("vedio",true);
                        intent.putExtra("fromRes", true);
                        startActivity(intent);

                    }
                }
            });

            holder.support.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RequestParams  params = new RequestParams();
                    params.put("sign.id", signs.id);
                    // Same vote endpoint and state codes as the header support button, here for
                    // the row's entry.
                    SokeApi.loadData("activity/evaluate/vote", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            try {
                                String state = new JSONObject(new String(bytes)).getString("state");
                                if ("1".equals(state)) {
                                    ToastUtils.show("支持成功");
                                    signs.popularity++;
                                    // Redraws the rows with the new count, then reloads the host's
                                    // fourth pager. This requires the host to be ActivityDetailUI
                                    // with at least four pagers, and index 3 to be a
                                    // BasePagerFragment.
                                    notifyDataSetChanged();
                                    ((BasePagerFragment)((ActivityDetailUI) getActivity()).adapter.pagers[3]).reLoad();
                                } else if ("2".equals(state)) {
                                    ToastUtils.show("您已经支持过");
                                } else {
                                    ToastUtils.show("操作失败");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.show("操作失败");
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            ToastUtils.show("网络异常");
                        }
                    });
                }
            });


            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // showShare reads activityName and id from these fields.
                    activityName=signs.activityName;
                    id=signs.id;
                    showShare(name,activity);
                }
            });
            // Progress uses the same done over group count as the header, with a label prefix.
            holder.progress.setText("评分进度：" + signs.evaluateNum + "/" + signs.evaluateGroupNum);
            return convertView;
        }

        /**
         * Caches a row's views so scrolling does not repeat findViewById for each bind.
         */
        class Holder {
            TextView file_type;
            TextView title;
            TextView point;
            TextView progress;
            TextView name;
            TextView hot;
            TextView show_detail;
            TextView support;
            TextView share;
        }
    }

    /**
     * Builds the share title and link from the given name and title plus the activityName and id
     * fields, so the caller must set those fields first.
     */
    private void showShare(String name,String activity ) {
        // For name "A", activity "B" and activityName "C" this yields "A的B正在参加C活动".
        String title = name+"的"+activity+"正在参加"+activityName+"活动";
        // Uri.encode percent-encodes the title and content so Chinese text and reserved characters
        // stay intact as query values.
        String share_url="http://www.share-site.example/shareIndex.html?type=8&id="+id+"&title="+Uri.encode(title)+"&content="+Uri.encode(content);
        OnekeyShare oks = new OnekeyShare();
        // Silent mode has the share panel skip its edit step and post the content as built.
        oks.setSilent(true);

        // title标题，微信、QQ空间等平台使用
        oks.disableSSOWhenAuthorize();
        oks.setTitle(title);
        // titleUrl QQ和QQ空间跳转链接
        TLog.log("share_url=" + share_url);
        oks.setTitleUrl(share_url);
        // text是分享文本，所有平台都需要这个字段
        oks.setText(content);
        // imageUrl网络图片的url
        oks.setImageUrl("http://www.share-site.example/download/app/logo.png");
        oks.setUrl(share_url);
        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite("示例网");

        // Result callbacks only show a toast for success, failure or cancel; nothing else is
        // updated.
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
        // siteUrl是分享此内容的网站地址，仅在QQ空间使用
        oks.setSiteUrl(share_url);
        // The per-platform hook only logs the platform name and content type and leaves the share
        // parameters unchanged.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                TLog.log("platform="+platform.getName());
                TLog.log("paramsToShare="+paramsToShare.getContentType());



            }
        });
        // 启动分享GUI
        oks.show(getContext());
    }
}
