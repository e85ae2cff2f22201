/*
 * Shows a paged, sortable and searchable list of lessons that can be listened to, loaded from
 * "selectListenLessonList.html" by filling in the BasePagerFragment hooks getUrl, getParams and
 * showListView. The type filter in select is copied from the ListenFragment at index 2 of
 * MainActivity on each resume, and a change reloads the list. Tapping a lesson of type 2 first
 * fetches every page of the user's joined organizations through getOrgInfo. It then checks that
 * lesson's org or user-tag limits from info.jsonString and opens the detail screen with an "able"
 * flag. Other lessons open directly. A result code of 2 from the detail screen reloads the list.
 */
package com.belrador.shiyouhui.ui.fragment.detail.listen;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ListenInfo;
import com.belrador.shiyouhui.bean.ListenLessons;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.MainActivity;
import com.belrador.shiyouhui.ui.activity.detail.ShareListenDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListenInfoAdapter;
import com.belrador.shiyouhui.ui.fragment.ListenFragment;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListenableLessons extends BasePagerFragment<ListenLessons> {
    /**
     * Sort field sent as page.order_filed. It starts as create_time and is replaced by
     * files[position] when the spinner selection changes.
     */
    String file = "create_time";
    private ListenInfo info;
    private ListenInfoAdapter adapter;
    /**
     * Collects joined organizations across pages during one getOrgInfo run. It is cleared on each
     * item click so pages from an earlier click are not counted twice.
     */
    private List<OrgListInfo.OrgInfoList> orgInfoList = new ArrayList<>();
    /**
     * Next organization page to request. It is reset to 1 per click and incremented by getOrgInfo
     * while pages remain.
     */
    private int org_page = 1;

    /**
     * Parallel to files: the label at index i selects the field at the same index, so picking "标题"
     * at index 1 sends "title". Both arrays must keep the same length and order.
     */
    private String[] files_name = {"发布时间", "标题", "年级", "发布人", "学科", "听课类型", "价格", "资源类型", "直播时间"};
    private String[] files = {"create_time", "title", "grade", "display_name", "subject", "type", "tokens", "resource_type", "time"};

    @Override
    protected String getUrl() {
        String str = "selectListenLessonList.html";
        // Sets the search hint as a side effect each time the URL is requested.
        et.setHint("标题/发布人/年级/学科");
        return str;
    }
    /**
     * Tab filter. A value of 2 sends page.type 2, a value of 3 sends page.type 1, and any other
     * value, including the default 1, sends no type.
     */
    public int select=1;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page that becomes visible while already resumed gets no lifecycle callback, so
        // onResume is called by hand to re-run the filter check.
        if (isVisibleToUser&&isResumed()){onResume();}
    }

    @Override
    public void onResume() {
        sort.setVisibility(View.VISIBLE);
        // The casts require the host to be MainActivity and its fragment at index 2 to be a
        // ListenFragment, otherwise a ClassCastException is thrown. The list reloads only when the
        // selected position differs from the last one used.
        if (((ListenFragment)((MainActivity) getActivity()).getFragment(2)).select_position != select){
            select = ((ListenFragment)((MainActivity) getActivity()).getFragment(2)).select_position;
            reLoad();
        }
        super.onResume();
    }

    @Override
    protected void showListView() {
        listView.onRefreshComplete();
        try {
            // On a parse failure this shows a toast and returns early, so the list and views keep
            // their previous contents.
            info = GsonUtils.fromJson(result, ListenInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("数据错误");
            return;
        }
        // A fresh load replaces the rows, while a load-more appends to the rows already shown.
        if (!isLoadMore) {
            list.clear();
        }
        if (info.nums == 0) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何可听的课");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setTotal_nums(info.nums);
            list.addAll(info.listenLessons);
            // The adapter and click listener are created only on the first non-empty result. Later
            // results only notify the existing adapter.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (isLoadMore) {
                    isLoadMore = false;
                }
            } else {
                adapter = new ListenInfoAdapter(list, getActivity());
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Rows are offset by one, so position 1 maps to list item 0. This check
                        // keeps position-1 below list.size().
                        if (position <= list.size()) {
                            orgInfoList.clear();
                            org_page = 1;
                            ListenLessons lessons = list.get(position-1);
                            // Type 2 lessons need the organization and limit check before opening.
                            // All other types open the detail screen straight away with request
                            // code 1.
                            if (lessons.type==2){
                                 getOrgInfo(position-1);
                            }else {
                                Intent intent = new Intent(getActivity(), ShareListenDetailUI.class);
                                intent.putExtra("itemInfo", lessons);
                                startActivityForResult(intent,1);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Recursive pager: each success appends one page, and while the reported total exceeds what
     * has been collected, it requests the next page. For example, a total of 25 with 10 per page
     * gives three requests, with org_page 1, 2 and 3, before the access check runs once.
     */
    private void getOrgInfo(final int position) {
        SokeApi.loadData("myJoinOrgInfoList.html", new RequestParams("page.currentPage", org_page), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    OrgListInfo orgInfo = GsonUtils.fromJson(responseBody, OrgListInfo.class);
                    orgInfoList.addAll(orgInfo.orgInfoToList);
                    // The position is the list index captured at click time. It is read again
                    // after each response.
                    ListenLessons lessons = list.get(position);
                    if (orgInfo.nums > orgInfoList.size()) {
                        org_page++;
                        getOrgInfo(position);
                    } else if (lessons.type==2){
                        Intent intent = new Intent(getActivity(), ShareListenDetailUI.class);
                        // info.jsonString is parsed as an object keyed by lesson id in string
                        // form, for example "42" for lesson 42.
                        JSONObject limitsJson = new JSONObject(info.jsonString);
                        // A lesson with no entry has no limits, so "able" is set to true.
                        if (limitsJson.has(lessons.id+"")){
                            TLog.log("id="+lessons.id);
                            try {
                                JSONObject limits = limitsJson.getJSONObject(lessons.id+"");
                                // orgLimit takes priority, so when it is present userLimit is
                                // ignored. "able" is set when any limit entry, parsed with
                                // Integer.valueOf, equals the id of a joined organization. The
                                // break only leaves the inner loop.
                                if (limits.has("orgLimit")) {
                                    JSONArray userOrgs = limits.getJSONArray("orgLimit");
                                    for (int i = 0; i<userOrgs.length();i++) {
                                        for (int j = 0; j<orgInfoList.size();j++) {
                                            if (orgInfoList.get(j).id==Integer.valueOf(userOrgs.getString(i))) {
                                                intent.putExtra("able", true);
                                                break;
                                            }
                                        }
                                    }
                                } else if (limits.has("userLimit")){
                                    // The user-tag limit grants access when the current user's
                                    // user_stag equals any listed tag.
                                    JSONArray stags = limits.getJSONArray("userLimit");
                                    for (int i = 0; i < stags.length(); i++) {
                                        if (GlobleContext.getInstance().getInfo().basicUserTo.user_stag.equals(stags.getString(i))) {
                                            intent.putExtra("able", true);
                                            break;
                                        }
                                    }
                                }else {
                                    // An entry with neither limit key allows access.
                                    intent.putExtra("able",true);
                                }
                            } catch (JSONException e) {
                                // A JSON error inside the limit check still opens the detail
                                // screen, but with no "able" extra.
                                e.printStackTrace();
                            }
                        }else {
                            intent.putExtra("able",true);
                        }
                        intent.putExtra("itemInfo", lessons);
                        startActivityForResult(intent,1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Other failures show this toast and do not open the detail screen. These
                    // include a null field, a non-numeric org id or a parse error.
                    ToastUtils.show("获取机构信息错误");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed page request stops the paging. Organizations collected so far stay in
                // orgInfoList until the next click.
                ToastUtils.show("获取机构信息失败");
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        order_file.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, files_name));
        order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                file = files[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new search restarts from page 1 so stale paging does not carry over.
                currentPage = 1;
                initData();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 2 from the detail screen triggers a full reload. Other result codes leave
        // the list unchanged.
        if (resultCode==2) {
            reLoad();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        params.put("page.order_filed", file);
        params.put("page.create_time_start", "");
        params.put("page.currentPage", currentPage);
        // Maps the tab filter to the server type: select 2 sends type 2 and select 3 sends type 1.
        if (select==2){
            params.put("page.type",2);
        }else if (select==3){
            params.put("page.type",1);
        }
        params.put("page.create_time_end", "");
        params.put("page.order_type", sort_type);
        // Free-text search on title, publisher, grade or subject, taken from the search box.
        params.put("page.defaultString", et.getText().toString());
        return params;
    }
}
