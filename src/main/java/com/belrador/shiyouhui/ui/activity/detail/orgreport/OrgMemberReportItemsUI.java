/*
 * A screen where the user builds a query for a per-member organisation report and then opens
 * ShowReportUI to display it. The user picks which of nineteen report columns to include, an
 * organisation and a member nickname as optional filters, a preset time range and start and end
 * dates. initBarTint sets up the title bar and then calls initView, which binds the column toggles
 * into txs in a fixed index order. A single onClick handles every click by view id. getReportInfo
 * copies the toggle states into choices in that same order and sends them with the filters as
 * Intent extras. The organisation list comes from the server through SokeApi and is shown in a
 * list dialog.
 */
package com.belrador.shiyouhui.ui.activity.detail.orgreport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AcReportOrgsInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.detail.ShowReportUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class OrgMemberReportItemsUI extends BaseActivity implements View.OnClickListener {
    private RelativeLayout title_bar;
    private TextView choose_org, choose_name, pickstart, pickend, pickall, picknon, create_report;
    private Spinner time_range;
    /**
     * The nineteen column toggles. Each index is the position of that column in the choices array
     * sent to the report screen, so the order must stay fixed.
     */
    private CheckedTextView[] txs;
    private CheckedTextView name, org_name, pre_finish_count, pre_create_count, co_count,
            sec_pre_finish_count, talk_finish,
            sec_create_count, secondary_count, eva_create_count, eva_count, co_commit_count, co_accept_count,
            co_refuse_count, res_upload_count, res_downloaded_count,
            invite_count, online_count, login_count;
    /**
     * Refilled from txs just before each launch and sent as the "choices" extra, index for index.
     */
    private boolean[] choices;
    /**
     * Labels for the spinner only; the report receives the selected position, not the label text.
     */
    private String[] time_ranges;

    @Override
    public int getLayoutId() {
        return R.layout.org_report_orgmember_choices;
    }

    @Override
    protected void initBarTint() {
        super.initBarTint();
        // Child 0 of the title bar holds the title text. Child 2 is made visible and its clicks go
        // to onClick.
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("机构成员单项统计报表");
        ((TextView) title_bar.getChildAt(0)).setTextSize(18);
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        // Views and listeners are bound here, so none of them exist until initBarTint has run.
        initView();
    }

    private void initView() {
        time_ranges = getResources().getStringArray(R.array.time_range);
        // The Spinner is the first child of the time_range container, not the container itself.
        time_range = (Spinner) ((LinearLayout) findViewById(R.id.time_range)).getChildAt(0);
        time_range.setAdapter(new ArrayAdapter<String>(this, R.layout.textview_normal, time_ranges));
        // Both arrays are sized to the nineteen toggles assigned below. Adding a column means
        // growing both arrays and giving it the next index.
        txs = new CheckedTextView[19];
        choices = new boolean[19];
        name = (CheckedTextView) findViewById(R.id.name);
        org_name = (CheckedTextView) findViewById(R.id.org_name);
        pre_finish_count = (CheckedTextView) findViewById(R.id.pre_finish_count);
        pre_create_count = (CheckedTextView) findViewById(R.id.pre_create_count);
        co_count = (CheckedTextView) findViewById(R.id.co_count);
        sec_pre_finish_count = (CheckedTextView) findViewById(R.id.sec_pre_finish_count);
        talk_finish = (CheckedTextView) findViewById(R.id.talk_finish);
        sec_create_count = (CheckedTextView) findViewById(R.id.lis_create_count);
        secondary_count = (CheckedTextView) findViewById(R.id.listened_count);
        eva_create_count = (CheckedTextView) findViewById(R.id.eva_create_count);
        eva_count = (CheckedTextView) findViewById(R.id.eva_count);
        co_commit_count = (CheckedTextView) findViewById(R.id.co_commit_count);
        co_accept_count = (CheckedTextView) findViewById(R.id.co_accept_count);
        co_refuse_count = (CheckedTextView) findViewById(R.id.co_refuse_count);
        res_upload_count = (CheckedTextView) findViewById(R.id.res_upload_count);
        res_downloaded_count = (CheckedTextView) findViewById(R.id.res_downloaded_count);
        invite_count = (CheckedTextView) findViewById(R.id.invite_count);
        online_count = (CheckedTextView) findViewById(R.id.online_count);
        login_count = (CheckedTextView) findViewById(R.id.login_count);
        txs[0] = name;
        txs[1] = org_name;
        txs[2] = pre_finish_count;
        txs[3] = pre_create_count;
        txs[4] = co_count;
        txs[5] = sec_pre_finish_count;
        txs[6] = talk_finish;
        txs[7] = sec_create_count;
        txs[8] = secondary_count;
        txs[9] = eva_create_count;
        txs[10] = eva_count;
        txs[11] = co_commit_count;
        txs[12] = co_accept_count;
        txs[13] = co_refuse_count;
        txs[14] = res_upload_count;
        txs[15] = res_downloaded_count;
        txs[16] = invite_count;
        txs[17] = online_count;
        txs[18] = login_count;
        // Each toggle reports to onClick, where the default branch flips its checked state.
        for (int i = 0; i < txs.length; i++) {
            txs[i].setOnClickListener(this);
        }

        choose_org = (TextView) findViewById(R.id.choose_org);
        choose_name = (TextView) findViewById(R.id.choose_name);
        pickstart = (TextView) findViewById(R.id.pickstart);
        pickend = (TextView) findViewById(R.id.pickend);
        pickall = (TextView) findViewById(R.id.pickall);
        picknon = (TextView) findViewById(R.id.picknon);
        create_report = (TextView) findViewById(R.id.create_report);
        choose_org.setOnClickListener(this);
        choose_name.setOnClickListener(this);
        pickstart.setOnClickListener(this);
        pickend.setOnClickListener(this);
        pickall.setOnClickListener(this);
        picknon.setOnClickListener(this);
        create_report.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_org:
                // The organisation picker opens only while the organisation column is checked;
                // otherwise the click does nothing.
                if (org_name.isChecked())
                    chooseOrg();
                break;
            case R.id.pickstart:
                // Utils.setTime writes the picked value into the clicked TextView. getReportInfo
                // later keeps only the text before the first space.
                Utils.setTime((TextView) v, OrgMemberReportItemsUI.this);
                break;
            case R.id.pickend:
                Utils.setTime((TextView) v, OrgMemberReportItemsUI.this);
                break;
            case R.id.pickall:
                // toggle() flips the state, so only unchecked items are toggled here and every
                // column ends up checked. picknon does the reverse.
                for (int i = 0; i < txs.length; i++) {
                    if (!txs[i].isChecked())
                        txs[i].toggle();
                }
                break;
            case R.id.picknon:
                for (int i = 0; i < txs.length; i++) {
                    if (txs[i].isChecked())
                        txs[i].toggle();
                }
                break;
            case R.id.create_report:
                getReportInfo();
                break;
            case R.id.back:
                this.finish();
                break;
            case R.id.choose_name:
                // The nickname prompt appears only while the name column is checked.
                if (name.isChecked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("输入昵称");
                    final EditText editText = new EditText(this);
                    builder.setView(editText);
                    builder.setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The label changes only on confirm. Cancel keeps the previous
                            // nickname.
                            choose_name.setText(editText.getText());
                        }
                    });
                    builder.show();
                }
                break;
            // Reached by the nineteen column toggles, which are CheckedTextViews, so the cast
            // holds for them.
            default:
                ((CheckedTextView) v).toggle();
                break;
        }
    }

    private void getReportInfo() {
        Intent intent = new Intent(this, ShowReportUI.class);
        intent.putExtra("flag", 3);
        intent.putExtra("org_type", 5);
        // This sends the index of the chosen entry, for example 0 for the first label in
        // time_ranges.
        intent.putExtra("page.recent_time", time_range.getSelectedItemPosition());
        // The typed organisation label is sent only while its column is checked; otherwise an
        // empty string is sent. The nickname below follows the same rule.
        intent.putExtra("page.org_name", org_name.isChecked() ? choose_org.getText() : "");
        intent.putExtra("page.display_name", name.isChecked() ? choose_name.getText() : "");
        intent.putExtra("page.order_type", "");
        intent.putExtra("page.order_filed", "");
        // Keeps only the text before the first space. For example, "A B" becomes "A". An empty
        // label splits to a single empty string, so an empty value is sent.
        intent.putExtra("page.create_time_start", pickstart.getText().toString().split(" ")[0]);
        intent.putExtra("page.create_time_end", pickend.getText().toString().split(" ")[0]);
        // The snapshot is taken at click time, so later toggling does not change an already
        // launched report.
        for (int i = 0; i < txs.length; i++) {
            choices[i] = txs[i].isChecked();
        }
        intent.putExtra("choices", choices);
        startActivity(intent);
    }

    private void chooseOrg() {
        // Requests the organisation list with an empty org_name parameter. The response arrives
        // asynchronously, so the dialog may appear after the user has moved on.
        SokeApi.loadData("selectAllMyManageOrgInfoList.html?org_name=", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any exception thrown while parsing or reading the response is caught below and
                // shown as a failure toast.
                try {
                    AcReportOrgsInfo info = GsonUtils.fromJson(responseBody, AcReportOrgsInfo.class);
                    // An empty list shows a toast instead of an empty dialog.
                    if (info.orgInfoToList.size() == 0) {
                        ToastUtils.show("您当前没有任何可选机构");
                    } else {
                        // orgs is final so the item listener can use it. The dialog's which index
                        // maps directly into this array.
                        final String[] orgs = new String[info.orgInfoToList.size()];
                        for (int i = 0; i < orgs.length; i++) {
                            orgs[i] = info.orgInfoToList.get(i).org_name;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(OrgMemberReportItemsUI.this);
                        builder.setTitle("选择机构");
                        builder.setItems(orgs, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the label changes here; the chosen name is read from it
                                // when the report is created.
                                choose_org.setText(orgs[which]);
                            }
                        });
                        builder.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("获取活动列表失败");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On network failure choose_org keeps its previous text.
                ToastUtils.show("网络异常");
            }
        });
    }
}
