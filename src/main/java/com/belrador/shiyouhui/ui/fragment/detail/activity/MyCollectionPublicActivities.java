/*
 * Shows a paged list of the activities the user has collected and lets them remove one or open its
 * detail page. BasePagerFragment drives the requests: getUrl and getParams describe each request,
 * and showListView parses the response text in result into PublicActInfoList and fills the shared
 * list. That list is replaced on a refresh and appended to when isLoadMore is set. MyAdpter
 * renders rows from the same list. Its delete icon confirms, then posts a removal request and
 * calls reLoad on success. Tapping a row opens URLPreviewUI for that activity.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.PublicActInfoList;
import com.belrador.shiyouhui.ui.activity.URLPreviewUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

/**
 * 收藏的活动
 *
 */

public class MyCollectionPublicActivities extends BasePagerFragment {

    /**
     * Created on the first non-empty page and kept afterwards; later pages only notify it so the
     * ListView keeps the same adapter.
     */
    private MyAdpter adapter;
    /**
     * Holds the most recently parsed response and is overwritten on every showListView call.
     */
    private PublicActInfoList info;
    private String storePath = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/";
    private boolean isError = false;

    @Override
    protected String getUrl() {
        // Besides returning the endpoint, this hides the sort control each time the base class
        // asks for the URL.
        sort.setVisibility(View.GONE);
        return "activity/activityopenCollectionReport/getCollection";
    }

    @Override
    protected RequestParams getParams() {
        // Only the page number is sent; currentPage comes from the base class.
        return new RequestParams("page.currentPage", currentPage);
    }


    @Override
    protected void showListView() {
        // Stopping the refresh indicator first means it stops even when parsing fails and the
        // method returns early below.
        listView.onRefreshComplete();

        try {
            // A parse failure shows a toast and returns before the list is touched, so the rows
            // already shown stay.
            info = GsonUtils.fromJson(result, PublicActInfoList.class);
        } catch (Exception e1) {
            ToastUtils.show("数据异常");
            return;
        }

        // A response with no page object is treated the same as malformed data.
        if (info == null || info.page == null) {
            ToastUtils.show("数据异常");
            return;
        }

        // A refresh drops the old rows before adding the new page; a load-more keeps them and
        // appends.
        if (!isLoadMore) {
            list.clear();
        }

        // nums is the server's total count. Zero hides the list and shows the empty view, and on a
        // refresh the list was already cleared above.
        if (info.nums == 0) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您还没有收藏任何活动");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            setTotal_nums(info.nums);

            // Rows accumulate across pages, e.g. a first page of 10 followed by a load-more page
            // of 10 leaves 20 rows in list.
            list.addAll(info.activityTos);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new MyAdpter(list, getActivity());
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                    }
                });
            }

            // Clearing the flag makes the next load a replacing one unless the base class sets it
            // again.
            if (isLoadMore) {
                isLoadMore = false;
            }
        }
    }


    protected void showControls(String[] controls, final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("操作");
        builder.setItems(controls, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Binds each collected activity to the public_act_other_item layout, hiding the price and
     * location views and showing the delete icon.
     */
    class MyAdpter extends ListViewBaseAdapter<PublicActInfoList.OpenActivities> {

        /**
         * A single holder reference is shared by all getView calls and is reassigned at the start
         * of each one before it is used.
         */
        Holder holder = null;

        public MyAdpter(List<PublicActInfoList.OpenActivities> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // New row views are inflated once and their child lookups cached in a Holder through
            // the view's tag; recycled views reuse that holder.
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(mContext, R.layout.public_act_other_item, null);

                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.name = (TextView) convertView.findViewById(R.id.name);

                holder.head = (ImageView) convertView.findViewById(R.id.head);
                holder.delete = (ImageView) convertView.findViewById(R.id.delete);
                // Visibility changes are made only at inflation, because they are the same for
                // every row and survive recycling.
                holder.delete.setVisibility(View.VISIBLE);
                holder.surface = (ImageView) convertView.findViewById(R.id.surface);

                convertView.findViewById(R.id.price).setVisibility(View.GONE);

                holder.location = (TextView) convertView.findViewById(R.id.location);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.location.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            final PublicActInfoList.OpenActivities infoList = list.get(position);
            holder.title.setText("主题：" + infoList.activityTitle);
            // The cover falls back to the activity type's image when the activity has no picture
            // address.
            if (infoList.picAddress == null) {
                ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(infoList.activityType.url), holder.surface, ImageLoaderOptionUtils.journal_options);
            } else {
                ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(infoList.picAddress), holder.surface, ImageLoaderOptionUtils.journal_options);
            }

            ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(infoList.userPic), holder.head, ImageLoaderOptionUtils.journal_options);
            // An activityOrganizer of 0 shows the person's display name; any other value shows the
            // organization name.
            if (infoList.activityOrganizer == 0) {
                holder.name.setText(infoList.displayName);
            } else {
                holder.name.setText(infoList.orgName);
            }
            // The "T" between the date and time parts of startTime becomes a space before the
            // start suffix. startTime must be non-null here.
            holder.time.setText(infoList.startTime.replace("T", " ") + "开始");
            holder.location.setText(infoList.address);

            // The listeners are set again on every bind, so a recycled view acts on its current
            // item and not on the one it first showed.
            holder.delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("提示");
                    builder.setMessage("是否取消收藏该活动吗");
                    builder.setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the confirm button deletes; the cancel button has no listener
                            // and just closes the dialog.
                            deleteCollection(infoList);
                        }
                    });
                    builder.show();
                }

            });

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, URLPreviewUI.class);
                    // The preview page URL is built from the activity id, and the item itself
                    // travels as the info extra. That compiles only if OpenActivities is
                    // Serializable or Parcelable.
                    intent.putExtra("content", ApiHttpClient.getAbsoluteApiUrl("phoneOpenActivity?id=" + infoList.id));
                    intent.putExtra("title", "活动详情");
                    intent.putExtra("info", infoList);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Sends the activity id as activityOpenCollectionReport.activityId. The list changes only
         * through reLoad after the server reports success.
         */
        private void deleteCollection(PublicActInfoList.OpenActivities infoList) {
            RequestParams params = new RequestParams();
            params.put("activityOpenCollectionReport.activityId", infoList.id);

            SokeApi.loadData("activity/activityopenCollectionReport/delete", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // Exceptions while checking the response body are caught and reported as a
                        // data error, so a bad body never leaves the callback.
                        if (Utils.isOK(responseBody)) {
                            reLoad();
                        } else {
                            ToastUtils.show("移除失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show("数据异常");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Any HTTP failure shows a network toast and leaves the list as it is.
                    ToastUtils.show("网络异常");
                }
            });
        }

        class Holder {
            TextView title;
            TextView location;
            TextView time;
            TextView price;
            TextView name;
            ImageView surface;
            ImageView head;
            ImageView delete;
        }
    }
}
