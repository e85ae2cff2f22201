/*
 * Shows one activity resource: it downloads the file, lists its comments, and handles posting
 * comments and likes. onCreate reads the "info" extra for the ids, builds the views and calls
 * initData. initData asks for the resource list and starts the like check and comment paging at
 * the same moment, so the three requests run at once. downloadToLocal writes the first resource to
 * a .pdf under the cache folder. While loading runs, showError sets ifError, which stops the
 * finishing download from hiding only the loading view. Reload and a successful comment post both
 * clear the shared comment list and restart paging from page 1.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ActivityDetailPreInfo;
import com.belrador.shiyouhui.bean.CommendsInfo;
import com.belrador.shiyouhui.bean.ResourceInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.CommendsAdapter;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public class ActivityDetailPre extends BaseActivity {

    private ListView commends;
    private EditText input;
    private TextView commit;

    /**
     * Page number sent to selectListenComment.html. It starts at 1 and goes up by one per fetched
     * page. Reload and a posted comment set it back to 1.
     */
    private int currentPage = 1;
    private CommendsAdapter adapter;
    private CommendsInfo info;
    /**
     * The backing list for CommendsAdapter. Pages are appended to it in place, and it is cleared
     * before any reload so rows are not duplicated.
     */
    private List<CommendsInfo.ListenComments> listenComments = new ArrayList<CommendsInfo.ListenComments>();
    private LinearLayout nice;
    private TextView icon_nice;
    private ActivityDetailPreInfo.ActivityInfoToList activityInfo;
    private ResourceInfo resourceInfo;
    private FrameLayout error;
    private FrameLayout loading;
    private TextView reload;
    private File localFile;
    private String fileName;
    /**
     * 是否出现错误了
     */
    private boolean ifError;
    /**
     * The folder downloads go to. downloadToLocal rejects any file whose canonical path falls
     * outside it.
     */
    private String storePath = DownloadUtils.DOWNLOAD_ROOTPATH+"/cache/";
    //1为已赞 2为未赞
    private int state = 0;
    private int resourceID;
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent has to carry this object under "info". Its w_resource_id and id key
        // the resource, comment and like requests below.
        activityInfo = (ActivityDetailPreInfo.ActivityInfoToList) getIntent().getSerializableExtra("info");
        resourceID = activityInfo.w_resource_id;
        id = activityInfo.id;
        // initView has to run first, because the callbacks started by initData use adapter,
        // icon_nice and the loading and error views.
        initView();
        initData();
    }

    private void initData() {

        RequestParams params = new RequestParams();
        params.put("type", activityInfo.activity_type);
        params.put("id", id);
        // Asks for the activity's resources by type and id. Success goes straight into the
        // download, while a parse failure or network failure shows the error view.
        SokeApi.loadData("getActivityResource.html", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    resourceInfo = GsonUtils.fromJson(arg2, ResourceInfo.class);
                    downloadToLocal();
                } catch (Exception e) {
                    showError();
                    ToastUtils.show("数据异常");
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                showError();
            }
        });
        // These two calls do not wait for the resource request above, so the like state and the
        // comments load in parallel with the download.
        checkNiced();
        initCommends();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_detail_pre_ui;
    }

    private void initView() {

        loading = (FrameLayout) findViewById(R.id.loading);
        error = (FrameLayout) findViewById(R.id.error);
        reload = (TextView) error.findViewById(R.id.reload);
        // Clears ifError before initData runs again, so the next completed download can hide the
        // loading view. Clearing the list and resetting the page stops comments being appended
        // twice.
        reload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ifError = false;
                error.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                listenComments.clear();
                adapter.notifyDataSetChanged();
                currentPage = 1;
                initData();
            }
        });
        LinearLayout commend_layout = (LinearLayout) findViewById(R.id.commens_and_nice);
        commends = (ListView) commend_layout.findViewById(R.id.commends);
        adapter = new CommendsAdapter(listenComments, this);
        commends.setAdapter(adapter);
        commit = (TextView) commend_layout.findViewById(R.id.commit);
        input = (EditText) commend_layout.findViewById(R.id.input);
        commit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty input is ignored without a message.
                if (!TextUtils.isEmpty(input.getText())) {
                    RequestParams params = new RequestParams();
                    String url = "insertListenCommentActivity.html";
                    // The comment's activity id comes from the "activity_id" intent extra and is
                    // -1 when that extra is absent.
                    params.put("listenComment.activity_id", getIntent().getIntExtra("activity_id", -1));
                    params.put("listenComment.resource_id", resourceID);
                    params.put("listenComment.content", input.getText());
                    SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                            try {
                                if (Utils.isOK(arg2)) {
                                    // 刷新数据
                                    input.setText("");
                                    // After a post the whole thread is fetched again from page 1
                                    // instead of the new comment being inserted locally.
                                    listenComments.clear();
                                    currentPage = 1;
                                    initCommends();
                                } else {
                                    ToastUtils.show("发送失败");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.show("发送失败");
                            }
                        }

                        @Override
                        public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                            ToastUtils.show("网络异常");
                        }
                    });
                }
            }
        });

        nice = (LinearLayout) commend_layout.findViewById(R.id.nice);
        icon_nice = (TextView) commend_layout.findViewById(R.id.icon_nice);
        nice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doNice();
            }
        });

    }

    /**
     * Fetches one page of comments and appends it. When more remain, it bumps currentPage and
     * calls itself from the success callback, so pages arrive one after another.
     */
    private void initCommends() {
        RequestParams params = new RequestParams();
        params.put("page.currentPage", currentPage);
        params.put("page.resource_id", resourceID);
        SokeApi.loadData("selectListenComment.html", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    if (Utils.isOK(arg2)) {
                        info = GsonUtils.fromJson(arg2, CommendsInfo.class);
                        if (info.listenComments.size() > 0) {
                            listenComments.addAll(info.listenComments);
                            adapter.notifyDataSetChanged();
                            // Scrolls to the last row after each appended page.
                            commends.setSelection(adapter.getCount());
                        }
                        // Example: if nums is 25 and each page returns 10, page 1 gives 10 (<25),
                        // page 2 gives 20 (<25), and page 3 gives 25, which stops the loop. An
                        // empty page also stops it, even if nums claims more.
                        if (info.listenComments.size() > 0 && info.nums > listenComments.size()) {
                            // 还有可加载的内容,递归加载
                            currentPage++;
                            initCommends();
                        }
                    } else {
                        ToastUtils.show("数据异常");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("数据异常");
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络异常");
            }
        });
    }

    private void checkNiced() {
        RequestParams params = new RequestParams();
        String url = "checkListenLike";
        params.put("listenComment.activity_id", id);
        params.put("listenComment.resource_id", resourceID);
        SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    // An OK answer means the resource is not liked yet (state 2, plain icon). Any
                    // other answer counts as liked (state 1, filled icon).
                    if (Utils.isOK(arg2)) {
                        state = 2;
                        icon_nice.setBackgroundResource(R.drawable.icon_nice);
                    } else {
                        state = 1;
                        icon_nice.setBackgroundResource(R.drawable.icon_niced);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // On network failure state stays 0 and the icon keeps its layout default.
            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {

            }
        });
    }

    /**
     * Sends a like with nice=1 to the same endpoint used for comments. Every tap sends it again,
     * since the shown code does not read state first. An OK answer turns the icon to liked, and
     * anything else turns it back.
     */
    private void doNice() {
        RequestParams params = new RequestParams();
        String url = "insertListenCommentActivity.html";
        params.put("listenComment.activity_id", id);
        params.put("listenComment.resource_id", resourceID);
        params.put("listenComment.nice", 1);
        SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    if (Utils.isOK(arg2)) {
                        state = 1;
                        icon_nice.setBackgroundResource(R.drawable.icon_niced);

                    } else {
                        state = 2;
                        icon_nice.setBackgroundResource(R.drawable.icon_nice);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("数据异常");
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * Downloads the first listed resource into storePath as alias_name plus ".pdf". Every failure
     * path, thrown or reported, ends in showError.
     */
    protected void downloadToLocal() {
        try {
            // Only the first resource is used; an empty resourceList throws here and the catch
            // below shows the error view.
            fileName = resourceInfo.resourceList.get(0).alias_name+".pdf";

            localFile = new File(storePath+fileName);
            String basePath = new File(storePath).getCanonicalPath() + File.separator;
            // Rejects names that escape the cache folder. Example: storePath "/d/cache/" and alias
            // "../x" resolve to "/d/x.pdf", which does not start with "/d/cache/", so the
            // IOException goes to the catch below.
            if (!localFile.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("invalid file name: " + fileName);
            }
            // Opened before the request and closed on every path. onFinish closes it again after
            // onSuccess or onFailure, which is harmless because a second close of a
            // FileOutputStream has no effect.
            final FileOutputStream stream = new FileOutputStream(localFile);
            TLog.log("localFile="+localFile.toString());
            // The resource's store_path is used directly as the request URL.
            SokeApi.loadData(resourceInfo.resourceList.get(0).store_path, null, new AsyncHttpResponseHandler() {

                @Override
                public void onFinish() {
                    super.onFinish();
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(!ifError)
                    showInPDFView();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Any status other than 200 counts as a failure, and the body is not written.
                    if (HttpStatus.SC_OK != statusCode) {
                        showError();
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    try {
                        // The whole body is written in one call; a write failure shows the error
                        // view.
                        stream.write(responseBody);
                    } catch (IOException e) {
                        e.printStackTrace();
                        showError();
                    }
                }

                @Override
                public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                    showError();
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }});

        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Only hides the loading view. The file is left in localFile.
     */
    protected void showInPDFView() {
        loading.setVisibility(View.GONE);
    }

    /**
     * Setting ifError here is what stops onFinish from hiding the loading view over an error.
     * Reload clears it again.
     */
    protected void showError() {
        loading.setVisibility(View.GONE);
        ifError=true;
        error.setVisibility(View.VISIBLE);
        ToastUtils.show("资源异常");
    }
    
}
