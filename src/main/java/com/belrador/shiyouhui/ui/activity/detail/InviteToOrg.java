/*
 * Runs in one of four modes chosen by the "mode" extra. Modes 1, 2 and 3 target an organization, a
 * lesson group or an evaluation group by an id read from the intent, and any other value only
 * searches users. Searching places UserListFragment in the result frame; the fragment reads the
 * query and the isSearch flag from this activity and writes the parsed reply back into friendInfo.
 * The title bar's right button opens a dialog that loads the friend list into InviteAdapter. That
 * dialog's invite button hands the selected friends to sendInvite, which posts them to the
 * endpoint for the current mode.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.FriendSearchInfo;
import com.belrador.shiyouhui.bean.MyFriendInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.InviteAdapter;
import com.belrador.shiyouhui.ui.adapter.SearchInfoAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;

/**
 * 邀请好友加入机构、备课组或评课组，也可查找好友
 */
public class InviteToOrg extends BaseActivity implements View.OnClickListener {
    private RelativeLayout title_bar;
    private EditText info;
    private TextView search;
    private FrameLayout content;
    private FriendSearchInfo friendInfo;
    private BasePagerFragment fragment;
    /**
     * True until the first search commits the transaction. After that, searches reload the
     * existing fragment, because a FragmentTransaction can be committed only once.
     */
    private boolean firstSearch = true;
    /**
     * Begun in initBarTint and committed at most once, by the first search.
     */
    private FragmentTransaction transaction;
    private String def;

    /**
     * Set by a search click and cleared by UserListFragment.showListView; while it is set,
     * getParams restarts paging at page 1.
     */
    private boolean isSearch = false;
    public String name;
    private BasePagerFragment friendslist;
    /**
     * Holds -1 when the extra is missing, which selects the plain user-search title.
     */
    private int mode;
    /**
     * Organization, lesson-group or evaluation-group id depending on mode. It stays 0 outside
     * modes 1 to 3, and becomes -1 when the expected extra is absent.
     */
    public int id;
    private MyFriendInfo inviteInfo;
    /**
     * Friend rows from the latest friend-list reply; null until a reply arrives.
     */
    private List<MyFriendInfo.FriendInfos> list;
    /**
     * Built only when a friend-list reply holds at least one friend; select all, select none and
     * sendInvite all need it.
     */
    private InviteAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.invite;
    }

    @Override
    protected void initBarTint() {
        super.initBarTint();
        transaction = getSupportFragmentManager().beginTransaction();
        Intent intent = getIntent();
        mode = intent.getIntExtra("mode", -1);
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        // Each mode reads its id from a different extra. Only mode 3 also reads name, which
        // sendInvite later sends alongside the evaluation-group id.
        switch (mode) {
            case 1:
                id = intent.getIntExtra("orgid", -1);
                ((TextView) title_bar.getChildAt(0)).setText("机构邀请");
                break;
            case 2:
                id = intent.getIntExtra("groupId", -1);
                ((TextView) title_bar.getChildAt(0)).setText("备课组邀请");
                break;
            case 3:
                id = intent.getIntExtra("evaluategroupId", -1);
                name = intent.getStringExtra("name");
                ((TextView) title_bar.getChildAt(0)).setText("评课组邀请");
                break;
            default:
                ((TextView) title_bar.getChildAt(0)).setText("查找好友");
                break;
        }

        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);

        // Child 1 becomes the friend-list button; its clicks reach onClick like the other
        // title-bar view.
        title_bar.getChildAt(1).setVisibility(View.VISIBLE);
        ((TextView) title_bar.getChildAt(1)).setText("好友列表");
        title_bar.getChildAt(1).setOnClickListener(this);
        initView();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.search:
                def = info.getText().toString();
                // The flag makes the next getParams reset to page 1, so a new query never
                // continues an earlier query's paging.
                isSearch = true;
                search();
                break;
            case R.id.selectall:

                // selectall and nonselect are buttons inside the friend-list dialog; until a reply
                // has built adapter, these clicks do nothing.
                if (adapter != null) adapter.selectAll(true);
                break;
            case R.id.nonselect:
                if (adapter != null) adapter.nonSelect(true);

                break;
            case R.id.back:
                finish();

                break;
            case R.id.bar_right_button:
                //查看好友列表
                friendList();
                break;
        }

    }

    private void friendList() {

        // Every opening builds a new dialog and sends a new friend-list request. A non-empty reply
        // replaces list and adapter.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.invite_friends_list, null);
        builder.setView(view);
        initDialogView(view);
        builder.setTitle("好友列表");
        // Invite sends whatever is selected in adapter at the moment of the press; AlertDialog
        // closes itself after any of its buttons.
        builder.setPositiveButton("邀请", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                sendInvite();
            }
        });
        builder.setNegativeButton("取消", null);

        builder.show();
    }

    /**
     * list is null until a friend list response arrives, and adapter until one holds a friend. In
     * either case nothing is sent.
     */
    protected void sendInvite() {
        if (list == null || adapter == null) {
            return;
        }
        // Joins friend_stag of every chosen entry with commas, so three entries a, b, c give
        // "a,b,c". Choosing none sends "".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < adapter.selectedList.size(); i++) {

            if (i < adapter.selectedList.size() - 1) {
                sb.append(adapter.selectedList.get(i).friend_stag + ",");
            } else {
                sb.append(adapter.selectedList.get(i).friend_stag);
            }
        }

        RequestParams params = new RequestParams();
        params.put("temp", sb.toString());
        // The endpoint and id key follow mode: 1 uses orgId, 2 uses groupId, and every other mode
        // takes the evaluation-group path and also sends name.
        if (mode == 1) {
            params.put("orgId", id);
            SokeApi.loadData("sendFriendJoinOrgMsg.html", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The toast appears for any successful HTTP response; the body is not read.
                    ToastUtils.show("邀请发送成功");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    ToastUtils.show("网络错误");
                }
            });
        } else if (mode == 2) {
            params.put("groupId", id);
            SokeApi.loadData("sendFriendToLessonGroupMsg.html", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    ToastUtils.show("邀请发送成功");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    ToastUtils.show("网络错误");
                }
            });
        } else {
            params.put("evaluateGroup_id", id);
            params.put("evaluateGroup_name", name);
            SokeApi.loadData("sendFriendToEvaluateGroupMsg.html", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    ToastUtils.show("邀请发送成功");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    ToastUtils.show("网络错误");
                }
            });
        }


    }

    private void initDialogView(View view) {
        LinearLayout tabs = (LinearLayout) view.findViewById(R.id.tabs);
        ((TextView) tabs.getChildAt(2)).setText("创建时间");
        ((TextView) tabs.getChildAt(3)).setText("选择");
        Button selectAll = (Button) view.findViewById(R.id.selectall);
        selectAll.setOnClickListener(this);
        Button selectNon = (Button) view.findViewById(R.id.nonselect);
        selectNon.setOnClickListener(this);
        final ListView listView = (ListView) view.findViewById(R.id.invitefriends);


        // The target id is sent under the same key that sendInvite uses for that mode; outside
        // modes 1 to 3 the request carries no parameters.
        RequestParams params = new RequestParams();
        switch (mode){

            case 1:
                params.put("orgId",id);
                break;
            case 2:
                params.put("groupId",id);
                break;
            case 3:
                params.put("evaluateGroup_id",id);
                break;

        }
        SokeApi.loadData("selectFriendList.html", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try{
                    inviteInfo = GsonUtils.fromJson(responseBody, MyFriendInfo.class);
                    list = inviteInfo.friendInfos;
                    // A missing or empty friendInfos leaves adapter as it was and only shows a
                    // toast.
                    if(list == null || list.size() ==0)
                    {
                        ToastUtils.show("您暂时没有任何好友");
                    }else{
                        adapter = new InviteAdapter(list, InviteToOrg.this);
                        listView.setAdapter(adapter);
                    }
                }catch (Exception e){
                    ToastUtils.show("数据错误");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ToastUtils.show("网络错误");
            }
        });


    }


    /**
     * The first call commits the transaction that puts UserListFragment into the result frame.
     * Later calls ask that same fragment to reload through initData.
     */
    private void search() {

        TLog.log("search");
        if (firstSearch) {
            fragment = new UserListFragment();
            transaction.replace(R.id.result, fragment).commit();
            firstSearch = false;
        } else {
            fragment.initData();
        }

    }

    /**
     * Reaches all search state through getActivity() cast to InviteToOrg, so it works only when
     * hosted by that activity.
     */
    public static class UserListFragment extends BasePagerFragment {
                private SearchInfoAdapter searchAdapter;

                @Override
                protected String getUrl() {
                    // Hides the inherited sort control as a side effect every time the URL is
                    // requested.
                    sort.setVisibility(View.GONE);
                    return "findUserByMain.html";
                }

                @Override
                protected RequestParams getParams() {

                    // A fresh search restarts at page 1; otherwise the inherited currentPage is
                    // kept, so load-more continues the same query.
                    if (((InviteToOrg) getActivity()).isSearch)
                        currentPage = 1;

                    RequestParams params = new RequestParams();

                    // The query is the EditText's text at the moment the request is built.
                    params.put("page.defaultString", ((InviteToOrg) getActivity()).info.getText().toString());
                    params.put("page.currentPage", currentPage);
                    return params;
                }

                @Override
                protected void showListView() {


                    listView.onRefreshComplete();
                    ((InviteToOrg) getActivity()).isSearch = false;
                    // A refresh or new search replaces the rows; a load-more response appends to
                    // them.
                    if (list != null && !isLoadMore) {
                        list.clear();
                    }
                    ((InviteToOrg) getActivity()).friendInfo = null;
                    TLog.log(result);
                    try {
                        ((InviteToOrg) getActivity()).friendInfo = GsonUtils.fromJson(result, FriendSearchInfo.class);
                    } catch (Exception e) {
                        ToastUtils.show("数据异常");
                        return;
                    }
                    // The reply's nums is passed to the base fragment as the total count.
                    setTotal_nums(((InviteToOrg) getActivity()).friendInfo.nums);
                    if (list != null && ((InviteToOrg) getActivity()).friendInfo.verifyBasicUserToList != null)
                        list.addAll(((InviteToOrg) getActivity()).friendInfo.verifyBasicUserToList);
                    if (list == null) {
                        ToastUtils.show("暂无数据");
                    } else if (searchAdapter != null) {
                        searchAdapter.notifyDataSetChanged();
                        if (isLoadMore)
                            isLoadMore = false;
                    } else {
                        searchAdapter = new SearchInfoAdapter(list, getActivity());
                        searchAdapter.setMode(((InviteToOrg) getActivity()).mode);
                        listView.setAdapter(searchAdapter);
                    }
                }
    }

    private void initView() {
        search = (TextView) findViewById(R.id.search);
        // This is the EditText that UserListFragment reads its query from on every request.
        info = (EditText) findViewById(R.id.info);
        content = (FrameLayout) findViewById(R.id.result);

        search.setOnClickListener(this);

    }
}
