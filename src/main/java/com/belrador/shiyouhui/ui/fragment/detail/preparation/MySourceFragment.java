/*
 * Shows the user's own resources in a pageable list, with a filter row of grade, subject and
 * file-type spinners plus a name field, and buttons to select all, clear the selection and delete.
 * Grade and subject choices are fetched from the server when the view is created, into
 * placeholder-led arrays; file types come from a string resource. Each spinner change reloads in
 * filter mode against personalResource.html. The reload view switches to ordered search through
 * isSearch and path, which together decide what getParams sends. showListView parses SourceInfo,
 * fills the shared list and wires the selection buttons.
 */
package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.bean.SourceInfo;
import com.belrador.shiyouhui.ui.activity.detail.SourcesDetailUI;
import com.belrador.shiyouhui.ui.adapter.SourceListAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class MySourceFragment extends BasePagerFragment implements View.OnClickListener {


    /**
     * 资源列表适配器
     */
    private SourceListAdapter adapter;


    //条件查找
    private Spinner grade;
    private Spinner subject;
    private Spinner document;
    private EditText res_name;
    private TextView other_reload;


    /**
     * 数据实体类
     */
    private SourceInfo soueceInfo;


    /**
     * Each array holds a placeholder label at index 0 followed by the real choices, so spinner
     * position n maps to array[n] and position 0 means no filter.
     */
    private String[] grades;
    private String[] subjects;
    private String[] documents;

    /**
     * An empty string means no filter; these fields hold the chosen labels themselves, not their
     * positions.
     */
    private String page_grade = "";
    private String page_subject = "";
    private String page_document = "";
    private String page_groupName = "";


    //控制按钮  全选、 全不选、   删除
    private String[] btns = {"全选", "全不选", "删除"};


    /**
     * Filter endpoint by default; the reload view sets getChangeOrderResource.html and any spinner
     * change sets it back.
     */
    private String path = "personalResource.html";

    /**
     * Fixed order field, sent only in search mode.
     */
    String file = "create_time";

    /**
     * Chooses which parameter set getParams builds: true after the reload view is used, and false
     * again after any spinner change.
     */
    private boolean isSearch = false;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started after super.onViewCreated; its callback writes to the grade and subject
        // spinners, so those must already be set when the response arrives.
        getMaterialAllInfo();
    }

    public void getMaterialAllInfo() {
        SokeApi.loadData("selectTeachingBookAllList", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Only a response that Utils.isOK accepts updates the spinners. Otherwise, and
                    // on any exception or failure, the spinners keep the one-placeholder arrays
                    // set in addOtherSearchCondition.
                    if (Utils.isOK(responseBody)) {
                        MaterialAllInfo materialAllInfo = GsonUtils
                                .fromJson(responseBody, MaterialAllInfo.class);

                        // Size is the list size plus one for the placeholder; e.g. three grades
                        // give a length-4 array with the grades at indices 1 to 3.
                        grades = new String[materialAllInfo.teachingBookGrades.size() + 1];
                        grades[0] = "年级";
                        for (int i = 0; i < grades.length - 1; i++) {
                            grades[i + 1] = materialAllInfo.teachingBookGrades.get(i).grade;
                        }

                        subjects = new String[materialAllInfo.teachingBookSubjects.size() + 1];
                        subjects[0] = "学科";
                        for (int i = 0; i < subjects.length - 1; i++) {
                            subjects[i + 1] = materialAllInfo.teachingBookSubjects.get(i).subject;
                        }

                        // New adapters replace the placeholder-only ones; the arrays are
                        // reassigned first, so the listeners index the same data the spinners
                        // show.
                        grade.setAdapter(new ArrayAdapter(getActivity(),
                                R.layout.textview_normal, grades));
                        subject.setAdapter(new ArrayAdapter(getActivity(),
                                R.layout.textview_normal, subjects));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    @Override
    protected void addOtherSearchCondition() {
        // The base sort control is hidden and replaced by the inflated filter row, which is
        // inserted as the second child of rootView.
        sort.setVisibility(View.GONE);
        LinearLayout sort_view = (LinearLayout) View.inflate(getActivity(), R.layout.my_pregroup_sort, null);
        grade = (Spinner) sort_view.findViewById(R.id.grade);
        subject = (Spinner) sort_view.findViewById(R.id.subject);
        document = (Spinner) sort_view.findViewById(R.id.document);
        res_name = (EditText) sort_view.findViewById(R.id.groupName);
        res_name.setHint("资源名称");

        // Placeholder-only arrays let the spinners show a label before the server lists arrive.
        grades = new String[]{"年级"};
        subjects = new String[]{"学科"};

        String[] fileTypes = getActivity().getResources().getStringArray(R.array.file_type);
        // File types get the "类型" placeholder prefixed the same way grades and subjects do.
        documents = new String[fileTypes.length + 1];
        documents[0] = "类型";
        for (int i = 0; i < documents.length - 1; i++) {
            documents[i + 1] = fileTypes[i];
        }

        grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any filter change leaves search mode and returns to the filter endpoint before
                // reloading, so the ordered-search parameters no longer apply.
                isSearch = false;
                if (position == 0) {
                    page_grade = "";
                } else {

                    // Reads the field grades, so a later reassignment by getMaterialAllInfo is
                    // seen here.
                    page_grade = grades[position];
                }
                path = "personalResource.html";
                reLoad();

            }
        });

        subject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                isSearch = false;
                if (position == 0) {
                    page_subject = "";
                } else {
                    page_subject = subjects[position];
                }
                path = "personalResource.html";
                reLoad();
            }
        });

        document.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                isSearch = false;
                if (position == 0) {
                    page_document = "";
                } else {

                    page_document = documents[position];
                }
                path = "personalResource.html";
                reLoad();

            }
        });

        grade.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, grades));
        subject.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, subjects));
        document.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, documents));

        other_reload = (TextView) sort_view.findViewById(R.id.reload);
        other_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads all three spinners and the name field in one pass. It then switches to
                // the ordered-search endpoint with isSearch set to true.
                if (grade.getSelectedItemPosition() == 0) {
                    page_grade = "";
                } else {
                    page_grade = grades[grade.getSelectedItemPosition()];
                }
                if (subject.getSelectedItemPosition() == 0) {
                    page_subject = "";
                } else {
                    page_subject = subjects[subject.getSelectedItemPosition()];
                }
                if (document.getSelectedItemPosition() == 0) {
                    page_document = "";
                } else {
                    page_document = documents[document.getSelectedItemPosition()];
                }
                page_groupName = res_name.getText().toString();
                path = "getChangeOrderResource.html";
                isSearch = true;
                reLoad();
            }
        });

        ((LinearLayout) rootView).addView(sort_view, 1);
    }

    @Override
    protected RequestParams getParams() {
        final RequestParams params = new RequestParams();
        params.put("page.currentPage", currentPage);

        // Search mode sends the fixed order field, the base class sort type, empty time bounds and
        // the name text. Filter mode sends the name text with the three spinner values.
        if (isSearch) {
            params.put("page.order_filed", file);
            params.put("end_time", "");
            params.put("start_time", "");
            params.put("defaultString", res_name.getText().toString());
            params.put("page.order_type", sort_type);
        } else {
            params.put("defaultString", res_name.getText().toString());
            params.put("page.doc_type", page_document);
            params.put("page.grade", page_grade);
            params.put("page.subject", page_subject);
        }
        return params;
    }

    @Override
    protected String getUrl() {
        return path;
    }

    @Override
    protected void showListView() {
        // Button labels, visibility and listeners are reset on every result, before parsing.
        initControler();
        listView.onRefreshComplete();
        try {
            soueceInfo = GsonUtils.fromJson(result, SourceInfo.class);
        } catch (Exception e) {
            // On a parse failure only the error state is shown; the list and adapter are left as
            // they were.
            switchView(NetState.STATE_ERROR);
            return;
        }
        if (!isLoadMore) {
            list.clear();
            if (adapter != null) {
                // A fresh load also clears any selection, so it does not carry over to the new
                // rows.
                adapter.nonSelect(true);
            }
        }
        // With zero results the selection buttons are hidden along with the list.
        if (soueceInfo.nums == 0) {
            listView.setVisibility(View.GONE);
            controler.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您当前没有任何资源");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            controler.setVisibility(View.VISIBLE);
            setTotal_nums(soueceInfo.nums);
            list.addAll(soueceInfo.resourceList);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (isLoadMore) {
                    isLoadMore = false;
                }
            } else {

                // Created once, on the first non-empty result, over the shared list that later
                // loads refill.
                adapter = new SourceListAdapter(list, getActivity(), true);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // Positions count from 1 against the list: position 1 opens element 0,
                        // which is passed with the "mine" flag.
                        if (position <= list.size()) {
                            Intent intent = new Intent(getActivity(), SourcesDetailUI.class);
                            intent.putExtra("itemInfo",
                                    (ResourceList) list.get(position - 1));
                            intent.putExtra("mine", true);
                            startActivityForResult(intent, 1);
                        }
                    }
                });
            }
        }
    }

    private void initControler() {
        // Assumes controler has at least as many Button children as btns has labels, in the order
        // btn1, btn2, btn3 that onClick switches on.
        for (int i = 0; i < btns.length; i++) {
            ((Button) controler.getChildAt(i)).setText(btns[i]);
            ((Button) controler.getChildAt(i)).setVisibility(View.VISIBLE);
            ((Button) controler.getChildAt(i)).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatch is by view id, so each label in btns must sit on the child whose id matches its
        // case here.
        switch (v.getId()) {
            case R.id.btn1:
                adapter.selectAll(true);
                break;
            case R.id.btn2://全不选
                adapter.nonSelect(true);
                break;
            case R.id.btn3://删除
                adapter.remove();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 from the detail screen reloads; the base implementation is called
        // afterwards in every case.
        if (resultCode == 1) {
            reLoad();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
