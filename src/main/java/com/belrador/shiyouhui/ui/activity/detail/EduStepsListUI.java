/*
 * Lists the teaching-progress entries for one book id and lets the user add a new entry.
 * getStepsInfo requests every entry in one page, replaces the shared list in place and notifies
 * MyAdapter, which shows week, content, class count and note for each row. The add button starts
 * AddNewStepUI with the book id; a result code of 5 from any child screen is passed up to the
 * caller and triggers a reload.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EduStepsListInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class EduStepsListUI extends BaseActivity implements View.OnClickListener{

    private RelativeLayout title_bar;
    /**
     * Filled in place by getStepsInfo; the same instance is given to MyAdapter when it is built.
     */
    private List<EduStepsListInfo.CoordinaryIndividualProgressList> list = new ArrayList<>();
    private ListView listView;
    private MyAdapter adapter;
    private int book_id;
    private EduStepsListInfo stepsInfo;

    @Override
    public int getLayoutId() {
        // Stores the book id here, 0 when the extra is missing; both the query and the add screen
        // use it.
        book_id = getIntent().getIntExtra("book_id",0);

        return R.layout.edu_steps_list_ui;
    }

    @Override
    protected void initBarTint() {
        title_bar = (RelativeLayout)findViewById(R.id.title_bar);
        ((TextView)title_bar.getChildAt(0)).setText("历史进度");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        // The add button on title bar child 1 is shown only when the preview extra is absent or
        // false.
        if(!getIntent().getBooleanExtra("preview",false)){
            ((TextView)title_bar.getChildAt(1)).setText("添加");
            title_bar.getChildAt(1).setVisibility(View.VISIBLE);
            title_bar.getChildAt(1).setOnClickListener(this);
        }
        listView = (ListView) findViewById(R.id.steps);
        adapter = new MyAdapter(list,this);
        listView.setAdapter(adapter);
        // The first load happens at the end of setup, after the adapter has been attached.
        getStepsInfo();
    }

    private void getStepsInfo() {
        RequestParams params = new RequestParams();
        params.put("coordinaryIndividualProgress.incoId",book_id);
        // A page size of 999 fetches all entries for the book in one request.
        params.put("page.perPageCount",999);
        SokeApi.loadData("coordinaryIndividualProgress/selectAllProgress", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try{
                    // Only bodies that Utils.isOK accepts are parsed; a rejected body or any parse
                    // exception shows the toast "数据异常".
                    if(Utils.isOK(bytes)){
                         stepsInfo = GsonUtils.fromJson(bytes,EduStepsListInfo.class);
                        list.clear();
                        // A missing progress list makes addAll throw, which the catch below turns
                        // into the same toast.
                        list.addAll(stepsInfo.coordinaryIndividualProgressList);
                        // Unlike the lesson-plan screen, an empty result leaves the ListView
                        // visible, just with no rows.
                        adapter.notifyDataSetChanged();
                    }else{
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
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.bar_right_button:
                Intent intent = new Intent(this,AddNewStepUI.class);
                intent.putExtra("book_id",book_id);
                startActivityForResult(intent,3);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 3 is ignored; any child returning 5 reloads the list and forwards 5 to this
        // screen's caller.
        if(resultCode == 5){
            setResult(5);
            getStepsInfo();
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
                view = View.inflate(mContext, R.layout.edu_step_item,null);
                holder = new Holder();
                holder.week = (TextView)view.findViewById(R.id.week);
                holder.edu_plan_info = (TextView)view.findViewById(R.id.edu_plan_info);
                holder.clazz_count = (TextView)view.findViewById(R.id.clazz_count);
                holder.other_desc = (TextView)view.findViewById(R.id.other_desc);
                view.setTag(holder);
            }else{
                holder  = (Holder) view.getTag();
            }
            // A cast is needed because the adapter uses the raw ListViewBaseAdapter type.
            EduStepsListInfo.CoordinaryIndividualProgressList info = (EduStepsListInfo.CoordinaryIndividualProgressList) list.get(position);
            // weekly and classNum are joined to an empty string so that setText gets text rather
            // than a number.
            holder.week.setText(""+info.weekly);
            holder.edu_plan_info.setText(info.teachingContent);
            holder.clazz_count.setText(""+info.classNum);
            holder.other_desc.setText(info.note);

            return view;
        }
        class Holder{
            TextView week;
            TextView edu_plan_info;
            TextView clazz_count;
            TextView other_desc;
        }
    }
}
