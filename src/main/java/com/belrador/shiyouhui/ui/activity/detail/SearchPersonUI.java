/*
 * Looks up a user by number and returns the chosen person to the calling screen. The conversation
 * extra sets the title and decides whether tapping a row returns at once or first asks for
 * confirmation. Either way the person goes back as the "user" extra with result code 2. Searching
 * for one's own number is answered locally from the global profile, or refused when the listen
 * extra is set; any other number goes to the server, and the results replace the shared list. The
 * adapter is created on the first result and only notified after that.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class SearchPersonUI extends BaseActivity implements View.OnClickListener{
    private EditText editText;
    private TextView searcher;
    private RelativeLayout title_bar;
    private ListView listView;
    /**
     * Backing list for MyAdapter; each search clears and refills it, and row taps index into it by
     * position.
     */
    private List<SharePersonInfo.BasicUserToList> list = new ArrayList<SharePersonInfo.BasicUserToList>();
    /**
     * Null until the first search yields rows; both result paths check it before use.
     */
    private MyAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.act_report_get_org;
    }

    @Override
    protected void initBarTint() {
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        // With the conversation extra the title is "搜索" and tapped rows return without a
        // confirmation dialog.
        if(getIntent().getBooleanExtra("conversation",false)){
            ((TextView) title_bar.getChildAt(0)).setText("搜索");
        }else{
            ((TextView) title_bar.getChildAt(0)).setText("选择参与人");
        }
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);

        editText = (EditText) findViewById(R.id.et);
        editText.setHint("输入尚课号");
        // Only a numeric keyboard is offered, because lookup is by number.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        searcher = (TextView) findViewById(R.id.search);
        listView = (ListView) findViewById(R.id.listview);

        searcher.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if(getIntent().getBooleanExtra("conversation",false)){
                    Intent data = new Intent();
                    // Returns the tapped entry under "user" with result code 2 and closes the
                    // screen.
                    data.putExtra("user", (Serializable) list.get(position));
                    setResult(2, data);
                    finish();
                }else{
                    // Without the conversation extra, the selection waits for confirmation; the
                    // cancel button just dismisses the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SearchPersonUI.this);
                    builder.setTitle("提示");
                    builder.setMessage("确定选择其成为参与人吗");
                    builder.setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent data = new Intent();
                            // position is final so the dialog callback can read it; the entry is
                            // taken from the list when the user confirms.
                            data.putExtra("user", (Serializable) list.get(position));
                            setResult(2, data);
                            finish();
                        }
                    });
                    builder.show();
                }

            }
        });
    }

    class MyAdapter extends ListViewBaseAdapter<SharePersonInfo.BasicUserToList>{
        public MyAdapter(List<SharePersonInfo.BasicUserToList> list, Context context) {
            super(list, context);
        }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                if(convertView == null){
                    convertView = View.inflate(mContext, R.layout.listview_item, null);
                    holder = new ViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    holder.creater = (TextView) convertView.findViewById(R.id.info1);
                    holder.no = (TextView) convertView.findViewById(R.id.info2);
                    // resource_type is hidden once at inflate; recycled rows keep it hidden
                    // because nothing shows it again.
                    convertView.findViewById(R.id.resource_type).setVisibility(View.GONE);
                    convertView.setTag(holder);
                }else{
                    holder = (ViewHolder) convertView.getTag();
                }
                SharePersonInfo.BasicUserToList infoToList = list.get(position);
                // Shows the display name, with the real name in parentheses only when it is
                // non-null.
                holder.title.setText(infoToList.display_name + (infoToList.real_name == null ? "" : ("(" + infoToList.real_name + ")")));
                holder.no.setText("尚课号:" + infoToList.user_stag);
                // The info1 view is hidden on every bind.
                holder.creater.setVisibility(View.GONE);
                return convertView;
            }

            class ViewHolder{
                TextView title,creater,no;
            }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search:
                // Empty input shows a toast and stops here.
                if(TextUtils.isEmpty(editText.getText())){
                    ToastUtils.show("请输入尚课号");
                    return;
                }
                // Compared with the logged-in user's number from GlobleContext by exact string
                // equality, so extra characters make it a different number.
                if(editText.getText().toString().equals(GlobleContext.getInstance().getInfo().basicUserTo.user_stag)){
                    // With the listen extra, picking oneself is refused with a toast.
                    if(getIntent().getBooleanExtra("listen",false)){
                        ToastUtils.show("该尚课号为自己的尚课号");
                    }else{
                        list.clear();
                        // Creating the inner-class instance needs an enclosing SharePersonInfo;
                        // only the three fields the row shows are copied.
                        SharePersonInfo.BasicUserToList me = new SharePersonInfo().new BasicUserToList();
                        me.display_name = GlobleContext.getInstance().getInfo().basicUserTo.display_name;
                        me.real_name = GlobleContext.getInstance().getInfo().basicUserTo.real_name;
                        me.user_stag = GlobleContext.getInstance().getInfo().basicUserTo.user_stag;
                        list.add(me);
                        if(adapter==null) {
                            adapter = new MyAdapter(list,this);
                            listView.setAdapter(adapter);
                        }else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }else {
                    // The typed text goes into the query string as page.defaultString, with
                    // type=1.
                    SokeApi.loadData("findFriendInfo.html?page.defaultString=" + editText.getText() + "&type=1", null, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            try {
                                SharePersonInfo userInfo = GsonUtils.fromJson(bytes, SharePersonInfo.class);
                                // An empty userInfos list means no match; the previous results
                                // stay on screen.
                                if (userInfo.userInfos.size()==0) {
                                    ToastUtils.show("该用户不存在");
                                } else {
                                    list.clear();
                                    list.addAll(userInfo.userInfos);
                                    if (adapter == null) {
                                        adapter = new MyAdapter(list, SearchPersonUI.this);
                                        listView.setAdapter(adapter);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            } catch (Exception e) {
                                // Any parsing error, including a missing userInfos list, shows a
                                // data-error toast.
                                ToastUtils.show("数据错误");
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            // A network failure leaves the list as it was.
                            ToastUtils.show("网络异常");
                        }
                    });
                }
                break;
            case R.id.back:
                finish();
                break;
        }
    }
}
