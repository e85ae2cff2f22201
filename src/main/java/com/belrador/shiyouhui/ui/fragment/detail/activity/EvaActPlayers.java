/*
 * Shows the entries signed up for an evaluation activity as a paged list, with voting, preview of
 * each submitted work and sharing of one's own entry. getUrl and getParams describe the request;
 * showListView parses the returned JSON into EvaActSignList and fills MyAdapter. Unless opened in
 * manager or all-activities mode, a two-tab bar switches between an embedded EvaMyment fragment
 * and this list, and the othersShown flag, set in onClick and read in showListView, decides
 * whether the list is visible. Previewing a work whose path ends in swf goes through showPdf and
 * downLoadPdf, which look for two local copies before downloading into the preview cache and
 * opening startThePdf. The share button writes the id field just before showShare reads it.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.artifex.mupdflib.MuPDFActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaActSignList;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.EvaShowPdfUI;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaActPlayerPointsUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class EvaActPlayers extends BasePagerFragment implements View.OnClickListener {

    private TextView point_rank;

    private TextView hot_rank;

    // 记录是否是搜索
    private boolean isSearch = false;

    private FrameLayout groups_in_org;

    /**
     * False while the "my works" tab is selected. showListView reads it so that a reload does not
     * make the list visible over the EvaMyment frame.
     */
    private boolean othersShown;

    /**
     * Hosted inside the eva_my_fl frame and shown only while the "my works" tab is selected.
     */
    private EvaMyment evamy;

    /**
     * Created on the first load that has entries and reused after that, so later loads only call
     * notifyDataSetChanged.
     */
    private MyAdapter adapter;
    private String path = "activity/evaluate/signList";
    private EvaActSignList info;

    private PopupWindow popupWindow;

    private boolean state = true;

    /**
     * Entry id of the row whose share button was last tapped. It is set in the click handler
     * immediately before showShare, which puts it into the shared link.
     */
    private int id;

    /**
     * Used twice in showShare: as the share text and, encoded, as the content query parameter of
     * the link.
     */
    private String content = "请给TA投一票";

    /**
     * Read from the "manager" intent extra in addOtherSearchCondition. It suppresses the tab bar
     * and is one of the two conditions getView checks before showing the share button.
     */
    private boolean manage;

    private boolean all;

    @Override
    protected String getUrl() {
        return path;
    }

    @Override
    protected void addOtherSearchCondition() {

        // The tab bar is added only when neither extra is set, so in manager or all-activities
        // mode groups_in_org stays null and showListView always shows the list.
        manage = getActivity().getIntent().getBooleanExtra("manager", false);

        all = getActivity().getIntent().getBooleanExtra("allActivities", false);
        if (!manage && !all) {
            LinearLayout other_conditions = (LinearLayout) View.inflate(
                    getActivity(), R.layout.eva_my, null);
            point_rank = (TextView) other_conditions
                    .findViewById(R.id.point_rank);
            hot_rank = (TextView) other_conditions.findViewById(R.id.hot_rank);
            groups_in_org = (FrameLayout) other_conditions
                    .findViewById(R.id.eva_my_fl);
            point_rank.setText("我的作品");
            hot_rank.setText("他人作品");

            point_rank.setOnClickListener(this);
            hot_rank.setOnClickListener(this);

            ((LinearLayout) rootView).addView(other_conditions, 0);

            BaseActivity activity = (BaseActivity) getActivity();

            // Starts on "my works" with the list hidden, matching othersShown == false.
            groups_in_org.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            evamy = new EvaMyment();

            ft.add(R.id.eva_my_fl, evamy, null);
            ft.commit();
        }

        // The sort control is hidden in every mode, including when the tab bar is not added.
        sort.setVisibility(View.GONE);
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        params.put("page.currentPage", currentPage);

        // The activity id comes from the host's intent extra "id" and defaults to 0 when the extra
        // is absent.
        params.put("activity.id", getActivity().getIntent().getIntExtra("id", 0));
        return params;
    }

    @Override
    protected void showListView() {

        Log.d("evaactplay", "---------次数--------");
        listView.onRefreshComplete();
        try {
            // On a parse failure the method returns before clearing the list, so the previous rows
            // stay visible and isLoadMore keeps its value.
            info = GsonUtils.fromJson(result, EvaActSignList.class);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("数据异常");
            return;
        }

        // A fresh load replaces the rows, while a load-more page is appended. The clear happens
        // before the empty check, so a fresh load that reports zero entries also empties the list.
        if (!isLoadMore) {
            list.clear();
        }

        // A missing page object is not treated as empty: the code falls through and adds whatever
        // signs were returned.
        if (info.page != null && info.page.nums == 0) {
            Log.d("appcenter", "7------------");
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);

            TextView nodataInfo = (TextView) noDataView
                    .findViewById(R.id.nodata_info);

            nodataInfo.setText("当前没有任何参赛作品");

        } else {

            noDataView.setVisibility(View.GONE);
            // The list is shown when there is no tab bar (groups_in_org is null) or when the
            // "others' works" tab is selected; otherwise the EvaMyment frame keeps the space.
            listView.setVisibility(groups_in_org == null || othersShown ? View.VISIBLE : View.GONE);

            if (info.page != null) {
                setTotal_nums(info.page.nums);
            }
            if (info.signs != null) {
                list.addAll(info.signs);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new MyAdapter(list, getActivity());
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        Intent intent = new Intent(getActivity(),
                                EvaActPlayerPointsUI.class);

                        // The cast requires this fragment to be hosted by ActivityDetailUI, whose
                        // detail fragment supplies the activity id and the public-judges flag.
                        ActivityDetailUI act = (ActivityDetailUI) getActivity();

                        intent.putExtra("act_id",
                                act.getActivityDetailFragment().act_info.id);
                        intent.putExtra("public_judge", act.getActivityDetailFragment().act_info.makePublicJudges);
                        // The click position is one higher than the index into list, so tapping
                        // position 1 opens list.get(0).
                        intent.putExtra("sign_id", ((EvaActSignList.Signs) list.get(position - 1)).id);

                        startActivity(intent);
                    }

                });
            }
            if (isLoadMore) {
                isLoadMore = false;
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.point_rank:

                // othersShown false means "my works" is showing. Tapping the tab that is already selected
                // does nothing and triggers no reload.
                if (othersShown) {
                    // 显示我的作品，应该请求我的作品数据
                    othersShown = othersShown ? false : true;
                    point_rank.setTextColor(Color.WHITE);
                    point_rank.setBackgroundColor(Color.parseColor("#56ABE4"));

                    hot_rank.setTextColor(Color.BLACK);
                    hot_rank.setBackgroundColor(Color.TRANSPARENT);
                    groups_in_org.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);

                    // Reloading refetches page data through the base class, which calls
                    // showListView again with the new result.
                    reLoad();
                }

                break;

            case R.id.hot_rank:

                // Mirror of the branch above: it acts only when switching away from "my works",
                // then hides the EvaMyment frame and shows the list.
                if (!othersShown) {
                    othersShown = othersShown ? false : true;
                    point_rank.setTextColor(Color.BLACK);
                    point_rank.setBackgroundColor(Color.TRANSPARENT);

                    hot_rank.setBackgroundColor(Color.parseColor("#56ABE4"));
                    hot_rank.setTextColor(Color.WHITE);
                    groups_in_org.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    reLoad();
                }

                break;
            default:
                break;
        }

    }

    /**
     * Binds one EvaActSignList.Signs per row and wires each row's preview, vote and share buttons
     * to act on that row's entry.
     */
    class MyAdapter extends ListViewBaseAdapter<EvaActSignList.Signs> {

        public MyAdapter(List list, Context context) {
            super(list, context);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        class Holder {
            TextView share;
            TextView file_type;
            TextView title;
            TextView point;
            TextView hot;
            TextView show_detail;
            TextView support;

            //参赛者姓名
            TextView name;

            //该参赛作品作品的评分进度
            TextView progress;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(mContext, R.layout.eva_act_sign_item, null);
                holder.share = (TextView) convertView.findViewById(R.id.share);
                holder.file_type = (TextView) convertView.findViewById(R.id.file_type);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.point = (TextView) convertView.findViewById(R.id.point);
                holder.hot = (TextView) convertView.findViewById(R.id.hot);
                holder.show_detail = (TextView) convertView.findViewById(R.id.show_detail);
                holder.support = (TextView) convertView.findViewById(R.id.support);
                holder.progress = (TextView) convertView.findViewById(R.id.progress);
                // The file type label is always hidden and the name label always shown; these are
                // set once when the row view is first inflated, because recycled views keep them.
                holder.file_type.setVisibility(View.GONE);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.name.setVisibility(View.VISIBLE);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            final EvaActSignList.Signs signs = list.get(position);

            final String name = signs.displayName;
            final String activity = signs.title;

            // Both values are trimmed before comparing, so surrounding whitespace in either one
            // does not stop the match.
            String uerStag = signs.userStag.trim();//该参与者对应的用户
            String username = SharedUtils.getString(EvaActPlayers.this.getContext(), "user_stag", "").trim();//登录用户

            Log.d("------------", "userStag: " + uerStag + "uesrname: " + username);

            //只有参赛者是登录用户本人且处于管理模式时才显示分享按钮
            if (uerStag.equals(username) && manage) {
                holder.share.setVisibility(View.VISIBLE);

            } else {
                holder.share.setVisibility(View.GONE);
            }

            if (holder.name.getVisibility() == View.VISIBLE) {
                // Requires mContext to be an ActivityDetailUI. When the activity does not make
                // contestants public, every name is masked as ***.
                if (((ActivityDetailUI) mContext).getActInfo().makePublicContestant) {
                    holder.name.setText("参赛者：" + signs.displayName);
                } else {
                    holder.name.setText("参赛者：***");
                }

            }

            // An entry with no title has nothing submitted yet, so the preview, vote and share
            // buttons are hidden and the title line says so instead.
            if (signs.title == null) {
                holder.share.setVisibility(View.GONE);
                holder.show_detail.setVisibility(View.GONE);
                holder.support.setVisibility(View.GONE);
                holder.title.setText(signs.displayName + "暂未投稿");


            } else {
                holder.title.setText(signs.title);
                holder.show_detail.setVisibility(View.VISIBLE);
                holder.support.setVisibility(View.VISIBLE);
                if (signs.userStag.equals(SharedUtils.getString(EvaActPlayers.this.getContext(), "user_stag", ""))) {
                    holder.share.setVisibility(View.GONE);
                } else {
                    holder.share.setVisibility(View.GONE);
                }

            }

            // The score is labelled final only when every evaluating group has scored and at least
            // one group exists. For example, 3 of 3 gives the final label, while 2 of 3 and 0 of 0
            // give the current label.
            if (signs.evaluateNum == signs.evaluateGroupNum && signs.evaluateGroupNum != 0) {
                holder.point.setText("最终平均得分：" + Utils.get2Number(signs.average));
            } else {
                holder.point.setText("目前平均得分：" + Utils.get2Number(signs.average));
            }
            holder.hot.setText("已有：" + signs.popularity + "人支持");

            holder.show_detail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The match ignores case, and the last three characters are replaced, so a
                    // path such as doc\work.swf becomes doc/work.pdf, with backslashes turned into
                    // forward slashes. Other paths are opened as media through EvaShowPdfUI with
                    // an absolute URL.
                    if (signs.path.toLowerCase().endsWith("swf")) {
                        showPdf((signs.path.substring(0, signs.path.length() - 3) + "pdf").replace("\\", "/"));
                    } else {

                        Intent it = new Intent(getActivity(), EvaShowPdfUI.class);
                        it.putExtra("media_path", ApiHttpClient.getAbsoluteApiUrl(signs.path));

                        it.putExtra("vedio", true);
                        it.putExtra("fromRes", true);
                        startActivity(it);
                    }
                }
            });
            holder.support.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    RequestParams params = new RequestParams();
                    params.put("sign.id", signs.id);
                    // State "1" means the vote was counted, "2" means this user already voted, and
                    // anything else, including unparsable JSON, is reported as a failure.
                    SokeApi.loadData("activity/evaluate/vote", params, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                JSONObject json = new JSONObject(new String(responseBody));
                                String state = json.getString("state");
                                if ("1".equals(state)) {
                                    ToastUtils.show("支持成功");
                                    // The count is raised locally so the row updates without a
                                    // refetch. The detail activity's fourth pager page is then
                                    // reloaded, which requires that page to be a
                                    // BasePagerFragment.
                                    signs.popularity++;
                                    notifyDataSetChanged();
                                    ((BasePagerFragment) ((ActivityDetailUI) getActivity()).adapter.pagers[3]).reLoad();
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
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            ToastUtils.show("网络异常");
                        }
                    });

                }
            });

            holder.share.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    id = signs.id;
                    showShare(name, activity);
                }

            });

            //增加参赛作品的评分进度
            holder.progress.setText("评分进度：" + signs.evaluateNum + "/" + signs.evaluateGroupNum);

            return convertView;
        }
    }


    protected void showPdf(String store_path) {

        TLog.log("显示pdf");

        downLoadPdf(store_path);

    }

    protected void downLoadPdf(String path) {

        FrameLayout view = (FrameLayout) View.inflate(getActivity(),
                R.layout.loading, null);
        TextView tip = (TextView) view.findViewById(R.id.tv);
        tip.setVisibility(View.VISIBLE);
        tip.setText("数据加载中，请稍等...");
        // A full-screen focusable popup that ignores outside touches acts as a loading overlay.
        // Every branch below dismisses it, either at once or in onFinish.
        popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(
                ((BaseActivity) getActivity()).main,
                Gravity.CENTER, 0, 0);

        // 分割出文件名
        int index = path.lastIndexOf("/") + 1;
        // The name is everything after the last slash. If there is no slash, lastIndexOf returns
        // -1, the index becomes 0, and the whole path is used.
        String fileName = path.substring(index, path.length());
        TLog.log("fileName=" + fileName);

        File tempFile = new File(DownloadUtils.PREVIEW, fileName);//预览缓存地址
        File localFile = new File(DownloadUtils.DOWNLOAD_ROOTPATH + "/download/doc/", fileName);//固定保存路径
        TLog.log("filepath=" + tempFile.getPath());


        if (!tempFile.getParentFile().exists()) {//如果目录不存在，创建
            tempFile.getParentFile().mkdirs();
        }

        // The permanent download folder is checked first and opened in PDFPreviewUI. The preview
        // cache is checked second and opened in MuPDF. A download happens only when neither copy
        // exists.
        if (localFile.exists()) {
            Intent intent = new Intent(getActivity(), PDFPreviewUI.class);
            intent.putExtra("path", localFile.getPath());
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
            popupWindow.dismiss();

        } else if (tempFile.exists()) {
            startThePdf(tempFile.getPath());
            popupWindow.dismiss();
        } else {

            // The path is sent as a relative request through SokeApi, and the response body is the
            // file content.
            SokeApi.loadData(path, null, new AsyncHttpResponseHandler() {

                @Override
                public void onFinish() {
                    // onFinish runs after onSuccess or onFailure, so the cached file written in
                    // onSuccess is opened here. After a failed or rejected download no file exists
                    // and only the overlay is closed.
                    if (tempFile.exists()) {
                        startThePdf(tempFile.getPath());
                    }
                    popupWindow.dismiss();
                    super.onFinish();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {//下载成功
                    if (statusCode == 200 && responseBody.length > 0) {

                        // Two short bodies are server errors rather than file content: the 6-byte
                        // text Error! and the 13-byte JSON with state 2. The length is checked
                        // first so that large bodies are not turned into strings.
                        if (responseBody.length == 6
                                && "Error!".equals(new String(responseBody))) {
                            ToastUtils.show("获取数据失败");
                        } else if (responseBody.length == 13
                                && "{\"state\":\"2\"}".equals(new String(
                                responseBody))) {
                            ToastUtils.show("获取数据失败");
                        } else {

                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(tempFile);
                                fos.write(responseBody);
                                fos.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A partly written file is deleted so that onFinish does not open
                                // it and a later preview does not reuse it from the cache.
                                tempFile.delete();
                                ToastUtils.show("数据加载失败");
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                    } else {
                        ToastUtils.show("数据加载失败");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {// 下载失败
                    ToastUtils.show("网络错误");

                }
            });
        }

    }


    /**
     * The same path is passed both as the intent data URI and as the "path" extra, and the extras
     * mark it as a local file opened in resource-preview mode.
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

    private void showShare(String name, String activity) {
        // Built from the display name and the work title that getView captured for the tapped row.
        String title = name + "的" + activity + "正在参加评课活动";
        // The title and the vote prompt are URI-encoded so that spaces and Chinese characters
        // survive in the query, and the id field set by the share click identifies the entry.
        final String url = "http://www.share-site.example/shareIndex.html?type=8&id=" + id + "&title=" + Uri.encode(title) + "&content=" + Uri.encode(content);

        OnekeyShare oks = new OnekeyShare();
        // Silent mode combined with disabling SSO during authorization is left to the OnekeyShare
        // library; the callback below only reports the outcome with a toast.
        oks.setSilent(true);
        oks.disableSSOWhenAuthorize();

        oks.setTitle(title);
        TLog.log("share_url=" + url);
        oks.setTitleUrl(url);

        oks.setText(content);
        oks.setImageUrl("http://www.share-site.example/download/app/logo.png");
        oks.setUrl(url);

        oks.setSite("示例网站");

        oks.setCallback(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                ToastUtils.show("分享失败");

            }

            @Override
            public void onComplete(Platform platform, int action,
                                   HashMap<String, Object> result) {
                ToastUtils.show("分享成功");

            }

            @Override
            public void onCancel(Platform platform, int action) {
                ToastUtils.show("分享取消");

            }
        });
        oks.setSiteUrl(url);

        // This callback only logs the chosen platform and content type; it does not change the
        // share parameters.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                TLog.log("platform=" + platform.getName());
                TLog.log("paramsToShare=" + paramsToShare.getContentType());

            }
        });

        // 启动分享GUI
        oks.show(getContext());
    }


}
