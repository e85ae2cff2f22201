/*
 * Backs a list of saved reports. Each row shows the title, the creation date and a label for
 * report types 1 to 7, plus a delete button and a view button. Viewing takes two steps:
 * getReportFilesInfo fetches the saved field settings from the endpoint for the row's type and
 * parses them into the shared filedsInfo field, then getReportInfo turns them into Intent extras
 * and opens ShowReportUI. Type 6 instead makes one more request and passes the parsed objects
 * themselves. Deleting asks for confirmation, calls the matching delete endpoint and drops the row
 * from list once the server answers OK. Each row's type code picks the endpoint, the parameter
 * name, the class parsed into and the extras sent, so all these switches must agree.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ActReportFiledsInfo;
import com.belrador.shiyouhui.bean.EvagroupFiledsInfo;
import com.belrador.shiyouhui.bean.OrgPerFiledsInfo;
import com.belrador.shiyouhui.bean.OrgPregroupFiledsInfo;
import com.belrador.shiyouhui.bean.PersonalReportFiledsInfo;
import com.belrador.shiyouhui.bean.PersonalReportInfo;
import com.belrador.shiyouhui.bean.SavedReportInfo;
import com.belrador.shiyouhui.ui.activity.detail.ShowReportUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

/**
 * Rows are SavedReportInfo.OrgReports entries in the inherited list. The inherited mContext is
 * used to inflate views, build dialogs and start activities.
 */
public class SavedReportAdapter extends ListViewBaseAdapter<SavedReportInfo.OrgReports> {

    public SavedReportAdapter(List<SavedReportInfo.OrgReports> list, Context context) {
        super(list, context);
    }
    /**
     * View holder kept in each row's tag, so recycled rows skip the findViewById lookups.
     */
    class Holder{
        TextView name;
        TextView type;
        TextView createTime;
        TextView delete;
        TextView show;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder=null;
        // A row is inflated only when no recycled view is offered. The visibility and text set
        // here (delete shown, the updata view relabelled and shown) stay on the view when it is
        // reused, so the else branch need not set them again.
        if(convertView==null){
            holder =new Holder();
            convertView = View.inflate(mContext, R.layout.share_person_item, null);
            holder.name= (TextView) convertView.findViewById(R.id.name);
            // The layout's ids come from another screen: isfree shows the report type, price shows
            // the creation date, and updata serves as the view button.
            holder.type= (TextView) convertView.findViewById(R.id.isfree);
            holder.createTime= (TextView) convertView.findViewById(R.id.price);
            holder.delete = (TextView) convertView.findViewById(R.id.delete);
            holder.delete.setVisibility(View.VISIBLE);
            holder.show = (TextView) convertView.findViewById(R.id.updata);
            holder.show.setText("查看");
            holder.show.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        }else {
            holder=(Holder) convertView.getTag();
        }
        // Listeners are attached on every call, not only at inflation, because a recycled view
        // moves to another row and the captured position must match the row it now shows.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("提示");
                builder.setMessage("确定删除该报表吗");
                builder.setNegativeButton("取消", null);
                // Deletion runs only from the positive button; the negative button has a null
                // listener and just closes the dialog.
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {                        
                        // position is the one captured when getView last bound this row.
                        deleteReport(position);
                    }
                });
                builder.show();
            }
        });
        holder.show.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Viewing never opens the screen directly; it starts the first of up to two
                // network requests.
                getReportFilesInfo(position);
            }
        });
        holder.name.setText(list.get(position).title);
        // Keeps only the text before the first 'T' of the stored timestamp, so "abcTxyz" becomes
        // "abc". A value without 'T' is shown whole, and a null create_time throws here.
        holder.createTime.setText(list.get(position).create_time.split("T")[0]);
        // Maps the type code to its label. A code outside 1 to 7 matches no case, so a recycled
        // view keeps the label of the row it showed before.
        switch (list.get(position).type) {
        case 1:            
            holder.type.setText("机构综合总数统计报表");
            break;
        case 2:            
            holder.type.setText("机构综合人均统计排名表");
            break;
        case 3:
            holder.type.setText("备课组综合总数统计排名表");
            break;
        case 4:
            holder.type.setText("评课组综合总数统计排名表");
            break;
        case 5:
            holder.type.setText("机构内成员单项数据统计排名表");
            break;
        case 6:
            holder.type.setText("个人报表统计");
            break;
        case 7:
            holder.type.setText("活动报表统计");
            break;
        }
        return convertView;
    }
    
    /**
     * Parsed field settings of the report being opened. The success callback of getReportFilesInfo
     * sets it and getReportInfo reads it. Its runtime class depends on the row type, for example
     * OrgPerFiledsInfo for 1 and 2 and PersonalReportFiledsInfo for 5 and 6. One field serves
     * every row, so a later click overwrites it.
     */
    private Object filedsInfo;
    /**
     * Holds the PersonalReportInfo parsed from the extra request, which only type 6 makes.
     */
    private Object reportInfo;
    // Loads the saved field settings of the report, then opens it
    protected void getReportFilesInfo(final int position) {
        // Types 1 and 2 share one endpoint and parameter name, as do types 5 and 6. Each endpoint
        // takes the report id under its own parameter name. For a type outside 1 to 7, url stays
        // null.
        String url  = null;
        RequestParams params = new RequestParams();
        TLog.log("type="+list.get(position).type);
        TLog.log("position="+position);
        switch (list.get(position).type) {
        case 1:
        case 2:
            url = "selectOrgReportByIdAndUserStag.html";
            params.put("orgReport.id", list.get(position).id);
            break;
        case 3:
            url = "selectCoordinaryReportByIdAndUserStag.html";
            params.put("coordinaryReport.id", list.get(position).id);
            break;
        case 4:
            url = "selectEvaluateReportByIdAndUserStag.html";
            params.put("evaluateReport.id", list.get(position).id);
            break;
        case 5:
        case 6:
            url = "selectPersonReportByIdAndUserStag.html";
            params.put("personReport.id", list.get(position).id);
            break;
        case 7:
            url = "selectActivityReportByIdAndUserStag.html";
            params.put("activityReport.id", list.get(position).id);
            break;
        }
        // The callback reads the row again by index. The result therefore assumes list still holds
        // the same entry at position when the response arrives.
        SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Utils.isOK judges the body. Any other answer shows the load-failed toast and
                    // leaves filedsInfo unchanged.
                    if(Utils.isOK(responseBody)){
                        // The class parsed into must match the cast in getReportInfo for the same
                        // type, because that method casts filedsInfo without checking.
                        switch (list.get(position).type) {
                        case 1:
                        case 2:
                            filedsInfo = GsonUtils.fromJson(responseBody, OrgPerFiledsInfo.class);
                            break;
                        case 3:
                            filedsInfo = GsonUtils.fromJson(responseBody, OrgPregroupFiledsInfo.class);
                            break;
                        case 4:
                            filedsInfo = GsonUtils.fromJson(responseBody, EvagroupFiledsInfo.class);
                            break;
                        case 5:
                            filedsInfo = GsonUtils.fromJson(responseBody, PersonalReportFiledsInfo.class);
                            break;
                        case 6:
                            filedsInfo = GsonUtils.fromJson(responseBody, PersonalReportFiledsInfo.class);
                            break;
                        case 7:
                            filedsInfo = GsonUtils.fromJson(responseBody, ActReportFiledsInfo.class);
                            break;
                        }
                        // This runs only after filedsInfo is assigned. It sits inside the try, so
                        // a wrong cast, a null nested info object or a failed startActivity there
                        // also ends in the load-failed toast instead of escaping the callback.
                        getReportInfo(position);
                    }else{
                        ToastUtils.show("获取报表数据失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("获取报表数据失败");
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A transport failure only shows a network-error toast; filedsInfo keeps whatever
                // an earlier load left in it.
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * For every type except 6, builds an Intent to ShowReportUI from filedsInfo and starts it at
     * once; only type 6 uses params. The method must follow an assignment of filedsInfo made for
     * this same row type.
     */
    protected void getReportInfo(final int position) {
        RequestParams params = new RequestParams();
        switch (list.get(position).type) {
        case 1:            
            Intent intentS = new Intent(mContext, ShowReportUI.class);
            // In the saved settings, "0" in a text field means the field was not chosen. org_name
            // then becomes an empty filter, the three location fields become the unrestricted
            // label, and a null date bound becomes an empty string. For example, org_name "0"
            // sends "" and sets choicesS[0] false; any other name is sent as is and sets it true.
            intentS.putExtra("page.recent_time", ((OrgPerFiledsInfo) filedsInfo).orgReportInfo.recent_time);
            // Only type 1 passes the organisation id as page.id.
            intentS.putExtra("page.id", ((OrgPerFiledsInfo) filedsInfo).orgReportInfo.org_id);
            intentS.putExtra("page.org_name", "0".equals(((OrgPerFiledsInfo) filedsInfo).orgReportInfo.org_name)?"":((OrgPerFiledsInfo) filedsInfo).orgReportInfo.org_name);
            intentS.putExtra("page.location_town", "0".equals(((OrgPerFiledsInfo) filedsInfo).orgReportInfo.location_town)?"不限":((OrgPerFiledsInfo) filedsInfo).orgReportInfo.location_town);
            intentS.putExtra("page.location_province", "0".equals(((OrgPerFiledsInfo) filedsInfo).orgReportInfo.location_province)?"不限":((OrgPerFiledsInfo) filedsInfo).orgReportInfo.location_province);
            intentS.putExtra("page.location_city", "0".equals(((OrgPerFiledsInfo) filedsInfo).orgReportInfo.location_city)?"不限":((OrgPerFiledsInfo) filedsInfo).orgReportInfo.location_city);
            intentS.putExtra("page.create_time_start", ((OrgPerFiledsInfo) filedsInfo).orgReportInfo.create_time_start==null?"":((OrgPerFiledsInfo) filedsInfo).orgReportInfo.create_time_start);
            intentS.putExtra("page.create_time_end", ((OrgPerFiledsInfo) filedsInfo).orgReportInfo.create_time_end==null?"":((OrgPerFiledsInfo) filedsInfo).orgReportInfo.create_time_end);
            intentS.putExtra("page.title", list.get(position).title);
            // Seventeen column flags in a fixed order. Whoever reads the "choices" extra depends
            // on the index, so inserting or reordering shifts every later flag. A count field
            // turns its column on only when it equals 1; 0 or any other number turns it off.
            boolean[] choicesS = new boolean[17];
            OrgPerFiledsInfo.OrgReportInfo infoS = ((OrgPerFiledsInfo) filedsInfo).orgReportInfo;
            choicesS[0] = !"0".equals(infoS.org_name);
            choicesS[1] = !"0".equals(infoS.location_province);
            TLog.log("grade="+infoS.grade+"------subject="+infoS.subject);
            // grade and subject are on only when the saved value is the literal field name. The
            // other text fields, by contrast, are on unless they hold "0".
            choicesS[2] = "grade".equals(infoS.grade);
            choicesS[3] = "subject".equals(infoS.subject);
            choicesS[4] = 1 == infoS.count_member;
            choicesS[5] = 1 == infoS.count_coordinary_finished;
            choicesS[6] = 1 == infoS.count_coordinary_unfinished;
            choicesS[7] = 1 == infoS.count_second_preparation;
            // percentage_coordinary_finished is compared as text against "0", not as a number.
            choicesS[8] = !"0".equals(infoS.percentage_coordinary_finished);
            choicesS[9] = 1 == infoS.count_explain_lesson;
            choicesS[10] = 1 == infoS.count_evaluate_lesson;
            choicesS[11] = 1 == infoS.count_shared_lesson;
            choicesS[12] =1 == infoS.count_listened_lesson;
            choicesS[13] = 1 == infoS.count_listened_person;
            choicesS[14] = 1 == infoS.count_resource;
            choicesS[15] = 1 == infoS.count_online;
            choicesS[16] = 1 == infoS.count_login;
            intentS.putExtra("choices", choicesS);
            intentS.putExtra("type", list.get(position).type);
            mContext.startActivity(intentS);
            break;
        case 2:            
            Intent intentPer = new Intent(mContext, ShowReportUI.class);
            intentPer.putExtra("page.recent_time", ((OrgPerFiledsInfo) filedsInfo).orgReportInfo.recent_time);
            intentPer.putExtra("page.org_name", "0".equals(((OrgPerFiledsInfo) filedsInfo).orgReportInfo.org_name)?"":((OrgPerFiledsInfo) filedsInfo).orgReportInfo.org_name);
            intentPer.putExtra("page.location_town", "0".equals(((OrgPerFiledsInfo) filedsInfo).orgReportInfo.location_town)?"不限":((OrgPerFiledsInfo) filedsInfo).orgReportInfo.location_town);
            intentPer.putExtra("page.location_province", "0".equals(((OrgPerFiledsInfo) filedsInfo).orgReportInfo.location_province)?"不限":((OrgPerFiledsInfo) filedsInfo).orgReportInfo.location_province);
            intentPer.putExtra("page.location_city", "0".equals(((OrgPerFiledsInfo) filedsInfo).orgReportInfo.location_city)?"不限":((OrgPerFiledsInfo) filedsInfo).orgReportInfo.location_city);
            intentPer.putExtra("page.create_time_start", ((OrgPerFiledsInfo) filedsInfo).orgReportInfo.create_time_start==null?"":((OrgPerFiledsInfo) filedsInfo).orgReportInfo.create_time_start);
            intentPer.putExtra("page.create_time_end", ((OrgPerFiledsInfo) filedsInfo).orgReportInfo.create_time_end==null?"":((OrgPerFiledsInfo) filedsInfo).orgReportInfo.create_time_end);
            intentPer.putExtra("page.title", list.get(position).title);
            // Type 2 reuses the OrgPerFiledsInfo settings but sends no page.id. Its 13 flags drop
            // grade, subject, the finished percentage and listened_person, so from index 2 on its
            // indexes differ from type 1.
            boolean[] choicesPer = new boolean[13];
            OrgPerFiledsInfo.OrgReportInfo infoPer = ((OrgPerFiledsInfo) filedsInfo).orgReportInfo;
            choicesPer[0] = !"0".equals(infoPer.org_name);
            choicesPer[1] = !"0".equals(infoPer.location_province);
            choicesPer[2] = 1 == infoPer.count_member;
            choicesPer[3] = 1 == infoPer.count_coordinary_finished;
            choicesPer[4] = 1 == infoPer.count_coordinary_unfinished;
            choicesPer[5] = 1 == infoPer.count_second_preparation;
            choicesPer[6] = 1 == infoPer.count_explain_lesson;
            choicesPer[7] = 1 == infoPer.count_evaluate_lesson;
            choicesPer[8] = 1 == infoPer.count_shared_lesson;
            choicesPer[9] =1 == infoPer.count_listened_lesson;
            choicesPer[10] = 1 == infoPer.count_resource;
            choicesPer[11] = 1 == infoPer.count_online;
            choicesPer[12] = 1 == infoPer.count_login;
            intentPer.putExtra("choices", choicesPer);
            intentPer.putExtra("type", list.get(position).type);
            mContext.startActivity(intentPer);
            break;
        case 3:            
            Intent intentPre= new Intent(mContext, ShowReportUI.class);
            intentPre.putExtra("page.recent_time", ((OrgPregroupFiledsInfo) filedsInfo).coordinaryReportInfo.recent_time);
            intentPre.putExtra("page.org_name", "0".equals(((OrgPregroupFiledsInfo) filedsInfo).coordinaryReportInfo.org_name)?"":((OrgPregroupFiledsInfo) filedsInfo).coordinaryReportInfo.org_name);
            intentPre.putExtra("page.coordinary_name", ((OrgPregroupFiledsInfo) filedsInfo).coordinaryReportInfo.coordinary_name);
            // Here the three location fields and coordinary_name are passed unchanged, so a stored
            // "0" reaches the extras as "0" and is not mapped as in types 1 and 2. Only org_name
            // is turned into an empty string.
            intentPre.putExtra("page.location_town", ((OrgPregroupFiledsInfo) filedsInfo).coordinaryReportInfo.location_town);
            intentPre.putExtra("page.location_province", ((OrgPregroupFiledsInfo) filedsInfo).coordinaryReportInfo.location_province);
            intentPre.putExtra("page.location_city", ((OrgPregroupFiledsInfo) filedsInfo).coordinaryReportInfo.location_city);
            intentPre.putExtra("page.create_time_start", ((OrgPregroupFiledsInfo) filedsInfo).coordinaryReportInfo.create_time_start==null?"":((OrgPregroupFiledsInfo) filedsInfo).coordinaryReportInfo.create_time_start);
            intentPre.putExtra("page.create_time_end", ((OrgPregroupFiledsInfo) filedsInfo).coordinaryReportInfo.create_time_end==null?"":((OrgPregroupFiledsInfo) filedsInfo).coordinaryReportInfo.create_time_end);
            // Nine flags. The first four are on when their text field is not "0"; the other five
            // are on when their count field equals 1.
            boolean[] choicesPre = new boolean[9];
            OrgPregroupFiledsInfo.CoordinaryReportInfo infoPre = ((OrgPregroupFiledsInfo) filedsInfo).coordinaryReportInfo;
            choicesPre[0] = !"0".equals(infoPre.coordinary_name);
            choicesPre[1] = !"0".equals(infoPre.org_name);
            choicesPre[2] = !"0".equals(infoPre.location_province);
            choicesPre[3] = !"0".equals(infoPre.first_reviewer);
            choicesPre[4] = 1 == infoPre.count_member;
            choicesPre[5] = 1 == infoPre.count_preparation_created;
            choicesPre[6] = 1 == infoPre.count_coordinary_finished;
            choicesPre[7] = 1 == infoPre.count_second_preparation;
            choicesPre[8] = 1 == infoPre.count_explain_lesson;
            intentPre.putExtra("choices", choicesPre);
            intentPre.putExtra("type", list.get(position).type);
            intentPre.putExtra("page.title", list.get(position).title);
            mContext.startActivity(intentPre);
            break;
        case 4:            
            Intent intentE = new Intent(mContext, ShowReportUI.class);
            intentE.putExtra("page.recent_time", ((EvagroupFiledsInfo) filedsInfo).evaluateReportInfo.recent_time);
            intentE.putExtra("page.org_name", "0".equals(((EvagroupFiledsInfo) filedsInfo).evaluateReportInfo.org_name)?"":((EvagroupFiledsInfo) filedsInfo).evaluateReportInfo.org_name);
            intentE.putExtra("page.evaluate_name", ((EvagroupFiledsInfo) filedsInfo).evaluateReportInfo.evaluate_name);
            intentE.putExtra("page.location_town", ((EvagroupFiledsInfo) filedsInfo).evaluateReportInfo.location_town);
            intentE.putExtra("page.location_province", ((EvagroupFiledsInfo) filedsInfo).evaluateReportInfo.location_province);
            intentE.putExtra("page.location_city", ((EvagroupFiledsInfo) filedsInfo).evaluateReportInfo.location_city);
            intentE.putExtra("page.create_time_start", ((EvagroupFiledsInfo) filedsInfo).evaluateReportInfo.create_time_start==null?"":((EvagroupFiledsInfo) filedsInfo).evaluateReportInfo.create_time_start);
            intentE.putExtra("page.create_time_end", ((EvagroupFiledsInfo) filedsInfo).evaluateReportInfo.create_time_end==null?"":((EvagroupFiledsInfo) filedsInfo).evaluateReportInfo.create_time_end);
            // Type 4 follows the type 3 pattern with the evaluation settings: seven flags, with
            // names and locations passed as stored.
            boolean[] choicesE = new boolean[7];
            EvagroupFiledsInfo.EvaluateReportInfo infoE = ((EvagroupFiledsInfo) filedsInfo).evaluateReportInfo;
            choicesE[0] = !"0".equals(infoE.evaluate_name);
            choicesE[1] = !"0".equals(infoE.org_name);
            choicesE[2] = !"0".equals(infoE.location_province);
            choicesE[3] = 1 == infoE.count_member;
            choicesE[4] = 1 == infoE.count_evaluate_lesson;
            choicesE[5] = 1 == infoE.count_evaluated_lesson;
            choicesE[6] = 1 == infoE.avg_evaluated_lesson;
            intentE.putExtra("choices", choicesE);
            intentE.putExtra("page.title", list.get(position).title);
            intentE.putExtra("type", list.get(position).type);
            mContext.startActivity(intentE);
            break;
        case 5:
            Intent intentP = new Intent(mContext, ShowReportUI.class);
            intentP.putExtra("page.recent_time", ((PersonalReportFiledsInfo) filedsInfo).personReportInfo.recent_time);
            TLog.log("save_page.org_name="+((PersonalReportFiledsInfo) filedsInfo).personReportInfo.org_name);
            intentP.putExtra("page.org_name", "0".equals(((PersonalReportFiledsInfo) filedsInfo).personReportInfo.org_name)?"":((PersonalReportFiledsInfo) filedsInfo).personReportInfo.org_name);
            intentP.putExtra("page.display_name", ((PersonalReportFiledsInfo) filedsInfo).personReportInfo.display_name);
            intentP.putExtra("page.create_time_start", ((PersonalReportFiledsInfo) filedsInfo).personReportInfo.create_time_start==null?"":((PersonalReportFiledsInfo) filedsInfo).personReportInfo.create_time_start);
            intentP.putExtra("page.create_time_end", ((PersonalReportFiledsInfo) filedsInfo).personReportInfo.create_time_end==null?"":((PersonalReportFiledsInfo) filedsInfo).personReportInfo.create_time_end);
            // Personal settings carry no location, so only names and the date range go into the
            // extras. The 19 flags start with display_name and org_name, followed by seventeen
            // counts that are on only at 1.
            boolean[] choicesP = new boolean[19];
            PersonalReportFiledsInfo.PersonReportInfo infoP = ((PersonalReportFiledsInfo) filedsInfo).personReportInfo;
            choicesP[0] = !"0".equals(infoP.display_name);
            choicesP[1] = !"0".equals(infoP.org_name);
            choicesP[2] = 1 == infoP.count_preparation_finished;
            choicesP[3] = 1 == infoP.count_preparation_created;
            choicesP[4] = 1 == infoP.count_coordinary_preparation;
            choicesP[5] = 1 == infoP.count_second_preparation;
            choicesP[6] = 1 == infoP.count_explain_lesson;
            choicesP[7] = 1 == infoP.count_shared_lesson;
            choicesP[8] = 1 == infoP.count_listened_lesson;
            choicesP[9] = 1 == infoP.count_evaluate_create;
            choicesP[10] = 1 == infoP.count_evaluated_lesson;
            choicesP[11] = 1 == infoP.count_coordinary;
            choicesP[12] = 1 == infoP.count_coordinary_accepted;
            choicesP[13] = 1 == infoP.count_coordinary_unaccepted;
            choicesP[14] = 1 == infoP.count_resource_upload;
            choicesP[15] = 1 == infoP.count_resource_download;
            choicesP[16] = 1 == infoP.count_recommend;
            choicesP[17] = 1 == infoP.count_online;
            choicesP[18] = 1 == infoP.count_login;
            intentP.putExtra("choices", choicesP);
            intentP.putExtra("page.title", list.get(position).title);
            intentP.putExtra("type", list.get(position).type);
            mContext.startActivity(intentP);
            break;
        case 6:
            // The personal report needs its data loaded before it is shown
            String url = "selectMyReportList.html";
            // Only the recent time and date range of the saved settings go into this request; the
            // flag fields are not sent.
            params.put("page.recent_time", ((PersonalReportFiledsInfo) filedsInfo).personReportInfo.recent_time);
            params.put("page.create_time_start", ((PersonalReportFiledsInfo) filedsInfo).personReportInfo.create_time_start==null?"":((PersonalReportFiledsInfo) filedsInfo).personReportInfo.create_time_start);
            params.put("page.create_time_end", ((PersonalReportFiledsInfo) filedsInfo).personReportInfo.create_time_end==null?"":((PersonalReportFiledsInfo) filedsInfo).personReportInfo.create_time_end);
            // Captured in a final local, so the callback uses these settings even if another row's
            // click replaces filedsInfo before the response arrives.
            final PersonalReportFiledsInfo savedFields = (PersonalReportFiledsInfo) filedsInfo;
            SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        if(Utils.isOK(responseBody)){
                            // Stored in the shared reportInfo field, then cast straight back for
                            // the extra.
                            reportInfo = GsonUtils.fromJson(responseBody, PersonalReportInfo.class);
                            Intent intent = new Intent(mContext, ShowReportUI.class);
                            intent.putExtra("type", list.get(position).type);
                            // Unlike the other types, type 6 hands over the parsed objects instead
                            // of page.* filters and a choices array. Their classes must be
                            // Serializable or Parcelable for these putExtra overloads to apply.
                            intent.putExtra("fieldsInfo", savedFields);
                            intent.putExtra("reportInfo", (PersonalReportInfo) reportInfo);
                            intent.putExtra("page.title", list.get(position).title);
                            intent.putExtra("page.create_time_start", savedFields.personReportInfo.create_time_start==null?"":savedFields.personReportInfo.create_time_start);
                            intent.putExtra("page.create_time_end", savedFields.personReportInfo.create_time_end==null?"":savedFields.personReportInfo.create_time_end);
                            mContext.startActivity(intent);
                        }else{
                            // A rejected request starts nothing and only shows the report-info
                            // failure toast.
                            ToastUtils.show("获取报表信息失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show("获取报表信息失败");
                    }
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    ToastUtils.show("网络异常");
                }
            });
            break;
        case 7:            
            Intent intent1= new Intent(mContext, ShowReportUI.class);
            intent1.putExtra("page.activity_title", ((ActReportFiledsInfo) filedsInfo).activityReportInfo.activity_title);
            intent1.putExtra("page.activity_organizer", ((ActReportFiledsInfo) filedsInfo).activityReportInfo.activity_organizer);
            intent1.putExtra("page.create_time_start", ((ActReportFiledsInfo) filedsInfo).activityReportInfo.create_time_start==null?"":((ActReportFiledsInfo) filedsInfo).activityReportInfo.create_time_start);
            intent1.putExtra("page.create_time_end", ((ActReportFiledsInfo) filedsInfo).activityReportInfo.create_time_end==null?"":((ActReportFiledsInfo) filedsInfo).activityReportInfo.create_time_end);
            intent1.putExtra("page.display_name", ((ActReportFiledsInfo) filedsInfo).activityReportInfo.display_name);
            intent1.putExtra("page.location_province", ((ActReportFiledsInfo) filedsInfo).activityReportInfo.location_province);
            intent1.putExtra("page.location_city", ((ActReportFiledsInfo) filedsInfo).activityReportInfo.location_city);
            intent1.putExtra("page.location_town", ((ActReportFiledsInfo) filedsInfo).activityReportInfo.location_town);
            intent1.putExtra("page.org_name", "0".equals(((ActReportFiledsInfo) filedsInfo).activityReportInfo.org_name)?"":((ActReportFiledsInfo) filedsInfo).activityReportInfo.org_name);
            intent1.putExtra("page.recent_time", ((ActReportFiledsInfo) filedsInfo).activityReportInfo.recent_time);
            // Type 7 is the only type that sends page.order_type and page.order_filed, both as
            // empty strings.
            intent1.putExtra("page.order_type", "");
            intent1.putExtra("page.order_filed", "");
            // Fourteen flags. The first five text filters are on unless they hold "0"; the next
            // nine point or count columns, ending with sumPoint, are on only at 1.
            boolean[] choices = new boolean[14];
            ActReportFiledsInfo.ActivityReportInfo info = ((ActReportFiledsInfo) filedsInfo).activityReportInfo;
            choices[0] = !"0".equals(info.activity_title);
            choices[1] = !"0".equals(info.activity_organizer);
            choices[2] = !"0".equals(info.display_name);
            choices[3] = !"0".equals(info.org_name);
            choices[4] = !"0".equals(info.location_province);
            choices[5] = 1 == info.count_coordinary;
            choices[6] = 1 == info.count_second_preparation;
            choices[7] = 1 == info.count_explain_lesson;
            choices[8] = 1 == info.coordinary_point;
            choices[9] = 1 == info.explain_point;
            choices[10] = 1 == info.listen_point;
            choices[11] = 1 == info.evaluate_point;
            choices[12] = 1 == info.other_point;
            choices[13] = 1 == info.sumPoint;
            intent1.putExtra("page.title", list.get(position).title);
            intent1.putExtra("choices", choices);
            intent1.putExtra("type", list.get(position).type);
            mContext.startActivity(intent1);
            break;
        }
    }

    /**
     * Sends the delete request for the row's type, grouping types as getReportFilesInfo does. The
     * row is removed locally only after the server answers OK.
     */
    protected void deleteReport(final int position) {
        RequestParams params = new RequestParams();
        String url  = null;
        // The entry is captured before the request, so the callback removes this object even if
        // rows have shifted meanwhile. Removing by index at that point could drop a different row.
        final SavedReportInfo.OrgReports deleted = list.get(position);
        TLog.log("type="+list.get(position).type);
        TLog.log("position="+position);
        switch (list.get(position).type) {
        case 1:
        case 2:
            url = "deleteOrgReport.html";
            params.put("orgReport.id", list.get(position).id);
            break;
        case 3:
            url = "deleteCoordinaryReport.html";
            params.put("coordinaryReport.id", list.get(position).id);
            break;
        case 4:
            url = "deleteEvaluateReport.html";
            params.put("evaluateReport.id", list.get(position).id);
            break;
        case 5:
        case 6:
            url = "deletePersonReport.html";
            params.put("personReport.id", list.get(position).id);
            break;
        case 7:
            url = "deleteActivityReport.html";
            params.put("activityReport.id", list.get(position).id);
            break;
        }
        SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    if(Utils.isOK(responseBody)){
                        // List.remove(Object) drops the first element equal to the captured entry.
                        // notifyDataSetChanged then makes the visible rows bind again, so getView
                        // reattaches listeners with the new positions.
                        list.remove(deleted);
                        notifyDataSetChanged();
                    }else{
                        // If the server refuses, or parsing the answer throws, the row stays and a
                        // delete-failed toast is shown.
                        ToastUtils.show("删除失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("删除失败");
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On a transport failure the row stays in the list and only a network-error toast
                // appears.
                ToastUtils.show("网络异常");
            }
        });
    }

}
