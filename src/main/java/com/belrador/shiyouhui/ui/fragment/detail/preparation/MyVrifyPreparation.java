/*
 * Lists lesson preparations from the getMyVerifyLessonGroup endpoint, paged, with an adapter and a
 * detail screen both flagged for verification. The filter row is reduced to a file-type spinner
 * and a name field. The reload view copies those two inputs into fields that getParams sends,
 * together with a fixed order field and empty time bounds. showListView parses PreparationInfo
 * into the shared list and opens the preparation detail in verify mode on a tap.
 */
package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.CoordinaryInfoTOList;
import com.belrador.shiyouhui.bean.PreparationInfo;
import com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI;
import com.belrador.shiyouhui.ui.adapter.PreparationInfoAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

public class MyVrifyPreparation extends BasePagerFragment {

    private PreparationInfoAdapter adapter;
    private PreparationInfo myPreparationInfo;

    private Spinner grade;
    private Spinner subject;
    private Spinner document;
    private EditText groupName;
    private TextView reload;

    private String[] documents;

    /**
     * The grade and subject spinners are hidden and never read, so page_grade and page_subject
     * stay empty in every request.
     */
    private String page_grade = "";
    private String page_subject = "";
    private String page_document = "";
    private String page_groupName = "";

    @Override
    protected String getUrl() {
        // Constant endpoint: filters change only the parameters, never the URL.
        return "getMyVerifyLessonGroup";
    }

    @SuppressLint("NewApi")
    @Override
    protected void addOtherSearchCondition() {

        sort.setVisibility(View.GONE);

        LinearLayout sort_view = (LinearLayout) View.inflate(getActivity(), R.layout.my_pregroup_sort, null);

        grade = (Spinner) sort_view.findViewById(R.id.grade);
        subject = (Spinner) sort_view.findViewById(R.id.subject);

        //使前两个Spinner不可见
        grade.setVisibility(View.GONE);
        subject.setVisibility(View.GONE);

        document = (Spinner) sort_view.findViewById(R.id.document);
        // With the other two spinners gone, the type spinner gets equal margins of
        // Utils.dip2px(4.0F) on each side.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) document.getLayoutParams();
        layoutParams.setMargins(Utils.dip2px(getActivity(), 4.0F), 0, Utils.dip2px(getActivity(), 4.0F), 0);
        document.setLayoutParams(layoutParams);

        groupName = (EditText) sort_view.findViewById(R.id.groupName);


        String[] fileTypes = getActivity().getResources().getStringArray(R.array.file_type);
        // Index 0 holds the "文档类别" placeholder, so spinner position n maps to documents[n] and
        // position 0 means no type filter.
        documents = new String[fileTypes.length + 1];
        documents[0] = "文档类别";
        for (int i = 0; i < documents.length - 1; i++) {
            documents[i + 1] = fileTypes[i];
        }

        // No selection listener is set, so changing the type alone does not reload; only the
        // reload view applies it.
        document.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, documents));

        reload = (TextView) sort_view.findViewById(R.id.reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (document.getSelectedItemPosition() == 0) {
                    page_document = "";
                } else {
                    page_document = documents[document.getSelectedItemPosition()];
                }
                // The name goes to page.groupName, while defaultString comes from the base class
                // search field et.
                page_groupName = groupName.getText().toString();

                reLoad();
            }
        });

        ((LinearLayout) rootView).addView(sort_view, 1);
    }

    /**
     * Fixed order field for every request.
     */
    String file = "create_time";

    @Override
    protected void showListView() {
        listView.onRefreshComplete();
        try {
            myPreparationInfo = GsonUtils.fromJson(result, PreparationInfo.class);
        } catch (Exception e) {
            // A parse failure only shows a toast; the list, view state and isLoadMore are left
            // unchanged.
            ToastUtils.show("数据异常");
            return;
        }
        if (!isLoadMore)
            list.clear();

        // isLoadMore is reset before the count check, so it is cleared even when the result is
        // empty.
        if (isLoadMore)
            isLoadMore = false;

        if (myPreparationInfo.nums == 0) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您当前没有任何备课");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setTotal_nums(myPreparationInfo.nums);
            // Rows are appended to the shared list, which was cleared above unless this is a
            // load-more.
            list.addAll(myPreparationInfo.coordinaryInfos);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new PreparationInfoAdapter(list, getActivity());
                // Set once, when the adapter is first created on a non-empty result.
                adapter.verify = true;
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // Positions count from 1 against the list: position 1 opens element 0,
                        // with verify true and flag 1 as extras.
                        if (position <= list.size()) {
                            Intent intent = new Intent(getActivity(),
                                    PreparationDetailUI.class);
                            intent.putExtra("verify", true);
                            intent.putExtra("flag", 1);
                            intent.putExtra("itemInfo",
                                    (CoordinaryInfoTOList) list.get(position - 1));
                            startActivityForResult(intent, 1);
                        }
                    }
                });
            }

        }
    }

    @Override
    protected RequestParams getParams() {
        final RequestParams params = new RequestParams();
        // Sends every filter on each request; empty strings stand for an unset grade, subject and
        // type.
        params.put("page.order_filed", file);
        params.put("end_time", "");
        params.put("page.currentPage", currentPage);
        params.put("start_time", "");
        params.put("page.order_type", sort_type);
        params.put("page.grade", page_grade);
        params.put("page.subject", page_subject);
        params.put("page.documentType", page_document);
        params.put("page.groupName", page_groupName);
        params.put("defaultString", et.getText().toString());

        return params;
    }


}
