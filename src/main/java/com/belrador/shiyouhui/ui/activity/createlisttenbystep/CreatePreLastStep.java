/*
 * Final screen of a stepwise flow that starts a lesson preparation. The user picks either one
 * document or a set of pictures, and submitting uploads that choice together with the values
 * earlier steps stored through CreateStepHelper. initBarTint wires the title bar, the two mutually
 * exclusive mode switches and the chooser. onActivityResult records the choice in file or picPaths
 * and in the filename label. onClick validates, builds the form parameters, shows a blocking
 * progress popup and posts on a background thread; replies and progress come back through handler
 * on the main thread, which closes the popup and shows an error or offers the next screen.
 */
package com.belrador.shiyouhui.ui.activity.createlisttenbystep;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.bean.FormFile;
import com.belrador.shiyouhui.bean.PreparationGroupInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.CoordinatorRecoderUI;
import com.belrador.shiyouhui.ui.activity.detail.ChoosePicsForPreparationUI;
import com.belrador.shiyouhui.ui.view.SwitchButton;
import com.belrador.shiyouhui.utils.CreateStepHelper;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ThreadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;
import com.belrador.shiyouhui.utils.pics2co.SocketHttpRequester;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CreatePreLastStep extends BaseActivity implements View.OnClickListener {

    private SwitchButton pic;
    private TextView choosefile;
    private TextView filename;
    private RelativeLayout title_bar;
    /**
     * Document picked in document mode; null until the folder chooser returns resultCode 1.
     */
    private File file;
    private String file_path;
    private SwitchButton document;
    /**
     * Paths from the picture chooser (resultCode 2); read only while the pic switch is on.
     */
    private String[] picPaths;
    /**
     * Form parts of the current upload, rebuilt on each submit; the success branch of handler
     * reads it again to delete the pictures.
     */
    private FormFile[] files;
    /**
     * Full-screen progress overlay; every reply branch and uploadFailed dismiss it only if it is
     * still showing.
     */
    private PopupWindow popupWindow;
    /**
     * Label inside the overlay that handler rewrites with the upload percentage; it is assigned
     * only once a submit starts.
     */
    private TextView textView;

    @Override
    public int getLayoutId() {
        return R.layout.create_pre_step_last;
    }

    /**
     * Title bar children are addressed by position: 0 is the title, 1 becomes the submit button
     * and 2 the back button, and both route to onClick. document starts checked, so a fresh screen
     * is in document mode.
     */
    protected void initBarTint() {
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("发起备课");
        ((TextView) title_bar.getChildAt(1)).setText("提交");
        title_bar.getChildAt(1).setVisibility(View.VISIBLE);
        title_bar.getChildAt(1).setOnClickListener(this);

        ((TextView) title_bar.getChildAt(2)).setText("上一步");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        ((TextView) title_bar.getChildAt(2)).setCompoundDrawables(null, null, null, null);
        // Left padding of 8dp, converted to pixels for the device.
        title_bar.getChildAt(2).setPadding(Utils.dip2px(this, 8), 0, 0, 0);
        title_bar.getChildAt(2).setOnClickListener(this);
        document = (SwitchButton) findViewById(R.id.document);
        document.setChecked(true);
        // The two switches are mutually exclusive
        document.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the switches opposite: if pic now matches document, pic flips. That flip
                // fires pic's listener, which finds the states already differ and stops, so there
                // is no loop. Example: document turned off while pic is off, so pic turns on;
                // pic's listener sees off versus on and does nothing.
                if (pic.isChecked() == isChecked) {
                    pic.toggle();
                }
            }
        });

        pic = (SwitchButton) findViewById(R.id.pic);
        pic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (document.isChecked() == isChecked) {
                    document.toggle();
                }
            }
        });

        choosefile = (TextView) findViewById(R.id.choosefile);
        filename = (TextView) findViewById(R.id.filename);
        choosefile.setOnClickListener(this);
    }

    /**
     * Passed unchanged to every upload call; nothing in this class adds to it, so it stays empty
     * here.
     */
    private List<String> verifyMembers = new ArrayList<String>();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choosefile:
                // Both choosers use request code 1; onActivityResult tells them apart by
                // resultCode, 1 for a document path and 2 for picture paths.
                if (pic.isChecked()) {
                    Intent intent = new Intent(this, ChoosePicsForPreparationUI.class);
                    startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent(this, FolderActivity.class);
                    intent.putExtra("only_doc", true);
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.back:
                // Reopens the second step and finishes this screen, so this step is not left on
                // the back stack.
                goToOtherActivity(CreatePreSecondStep.class);
                finish();
                break;
            case R.id.bar_right_button:
                // The deadline stored as last_time is compared with the start of tomorrow; a
                // negative result from calDateDifferent rejects it before anything is built or
                // sent.
                String tomorrowStart = StringUtils.getTomorowData() + " 00:00:00";
                TLog.log("当前时间：" + tomorrowStart);
                if (StringUtils.calDateDifferent(tomorrowStart, CreateStepHelper.getString(this, "last_time", "")) < 0) {
                    ToastUtils.show("请选择今日之后的日期");
                    return;
                }
                // Only the label is checked, and either chooser sets it, so it does not prove the
                // selection matches the current switch; a missing file or picPaths is caught
                // further down.
                if (TextUtils.isEmpty(filename.getText().toString())) {
                    ToastUtils.show("请选择备课资源");
                    return;
                }

                // The size check covers only the document; pictures are not measured here.
                if (file != null) {
                    if (Utils.isTooBig(file)) {
                        ToastUtils.show("您选择的文件大于10M");
                        return;
                    }
                }

                // Keys are the server's form field names; every value is a String, so ints are
                // appended to an empty string.
                final Map<String, String> parames = new HashMap<String, String>();
                parames.put("coordinaryInfo.co_title", CreateStepHelper.getString(this, "title", ""));
                parames.put("coordinaryInfo.is_allpeople", CreateStepHelper.getInt(this, "open_check", 0) + "");

                // With material_check off, the subject and resource keys are still sent, each as
                // an empty string.
                if (CreateStepHelper.getBoolean(this, "material_check", false)) {
                    parames.put("coordinaryInfo.subject", CreateStepHelper.getString(this, "subject", ""));
                    parames.put("coordinaryInfo.school_type", CreateStepHelper.getString(this, "school_type", ""));
                    parames.put("coordinaryInfo.grade", CreateStepHelper.getString(this, "grade", ""));
                    parames.put("resource.res_version", CreateStepHelper.getString(this, "res_version", ""));
                    parames.put("resource.res_chapter", CreateStepHelper.getString(this, "res_chapter", ""));
                    parames.put("resource.res_section", CreateStepHelper.getString(this, "res_section", ""));
                    parames.put("resource.res_lessonPeriod", CreateStepHelper.getString(this, "res_lessonPeriod", ""));
                } else {
                    parames.put("coordinaryInfo.subject", "");
                    parames.put("coordinaryInfo.school_type", "");
                    parames.put("coordinaryInfo.grade", "");
                    parames.put("resource.res_version", "");
                    parames.put("resource.res_chapter", "");
                    parames.put("resource.res_section", "");
                    parames.put("resource.res_lessonPeriod", "");
                }
                // -1 is the default for an absent value, so these two ids are sent only when an
                // earlier step stored them.
                int r_resource_id = CreateStepHelper.getInt(this, "r_resource_id", -1);

                if (r_resource_id != -1) {
                    parames.put("coordinaryInfo.r_resource_id", r_resource_id + "");
                }
                int coordinary_plan_id = CreateStepHelper.getInt(this, "coordinary_plan_id", -1);
                if (coordinary_plan_id != -1) {
                    parames.put("coordinaryInfo.coordinary_plan_id", coordinary_plan_id + "");
                }
                parames.put("type", "1");

                // group_id defaults to 0 and is always sent.
                parames.put("groupId", CreateStepHelper.getInt(this, "group_id", 0) + "");

                parames.put("masterCritic", CreateStepHelper.getString(this, "general", ""));

                parames.put("coordinaryInfo.co_type", CreateStepHelper.getString(this, "co_type", ""));
                parames.put("resource.doc_type", CreateStepHelper.getString(this, "doc_type", ""));

                parames.put("coordinaryInfo.latest_time", CreateStepHelper.getString(this, "last_time", ""));


                // The overlay is inflated fresh on every submit, replacing the earlier popupWindow
                // and textView references.
                FrameLayout loading = (FrameLayout) View.inflate(this, R.layout.loading, null);
                textView = (TextView) loading.findViewById(R.id.tv);
                textView.setVisibility(View.VISIBLE);
                textView.setText("正在上传文件，请稍等...");
                // It fills the screen. Being focusable and ignoring outside touches, it
                // blocks the page until the upload reports back.
                popupWindow = new PopupWindow(loading, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setFocusable(true);
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(false);


                // This catch reports 请选择备课资源 when the active mode has no selection, for example
                // document mode with file null or picture mode with picPaths null. The FormFile
                // array is built before the popup shows, so the popup is not left open in that
                // case.
                try {
                    if (!pic.isChecked()) {
                        files = new FormFile[1];
                        // Document mode sends one part under the field uploadFile to
                        // commitPreparationLesson.html.
                        files[0] = new FormFile(file.getName(), file, "uploadFile", "application/octet-stream");
                        popupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);
                        // The upload runs off the UI thread; an exception from the post goes to
                        // uploadFailed, which switches back to the UI thread before touching the
                        // popup.
                        ThreadUtils.runInThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    List<FormFile[]> formFiles = new ArrayList<FormFile[]>();
                                    formFiles.add(files);
                                    SocketHttpRequester.post(ApiHttpClient.getAbsoluteApiUrl("commitPreparationLesson.html"), parames, formFiles, handler,
                                            verifyMembers);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    uploadFailed();
                                }
                            }
                        });
                    } else {
                        // Picture mode sends one part per path, all under the field uploads, to
                        // commitPicPreparationLessonNew.html.
                        files = new FormFile[picPaths.length];
                        for (int i = 0; i < picPaths.length; i++) {
                            TLog.log("picPaths[" + i + "]=" + picPaths[i]);
                            File picFile = new File(picPaths[i]);
                            files[i] = new FormFile(picFile.getName(), picFile, "uploads", "application/octet-stream");
                        }
                        popupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);
                        ThreadUtils.runInThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    List<FormFile[]> formFiles = new ArrayList<FormFile[]>();
                                    // type is already 1 in the shared map; putting it again leaves
                                    // the value the same.
                                    parames.put("type", "1");
                                    formFiles.add(files);
                                    SocketHttpRequester.post(ApiHttpClient.getAbsoluteApiUrl("commitPicPreparationLessonNew.html"), parames, formFiles, handler,
                                            verifyMembers);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    uploadFailed();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("请选择备课资源");
                }
                break;
        }
    }

    /**
     * Preparation id from the success reply, passed on to CoordinatorRecoderUI; keeps its earlier
     * value when the reply has no id.
     */
    private int id;
    /**
     * Created with no Looper argument while the activity is constructed, so its messages are
     * handled on the main thread and may touch views.
     */
    Handler handler = new Handler() {

        // what == 2 carries the JSON reply in obj, and every reply branch returns. Any other message
        // ends in the progress update at the bottom.
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 2) {
                String json = (String) msg.obj;
                TLog.log("json=" + json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String state = jsonObject.getString("state");
                    try {
                        // id is optional in the reply; a missing or non-integer id is ignored and
                        // the state check goes on.
                        id = jsonObject.getInt("id");
                    } catch (Exception e) {
                    }
                    if ("1".equals(state)) {
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                        ToastUtils.show("成功发起备课");
                        // Result code 1 is set for whichever activity started this one.
                        setResult(1);
                        if (pic.isChecked()) {
                            // In picture mode each uploaded picture file is deleted after success;
                            // a document file is kept.
                            for (int i = 0; i < files.length; i++) {
                                files[i].getFile().delete();
                            }
                        }
                        // Stored step values are cleared only on success, so every failure keeps
                        // them for another try.
                        CreateStepHelper.clear(CreatePreLastStep.this);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(CreatePreLastStep.this);
                        builder.setTitle("提示");
                        // Not cancelable, so the user must press one of the two buttons, and both
                        // finish this activity.
                        builder.setCancelable(false);
                        builder.setMessage("备课信息已上传完成，但备课仍未正式发布，点击“下一步”进行主备人发言，或点击“保存退出”，保存当前进度");
                        builder.setNegativeButton("保存退出", new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {
                                finish();
                            }
                        });

                        builder.setPositiveButton("下一步", new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {
                                Intent intent = new Intent(CreatePreLastStep.this, CoordinatorRecoderUI.class);
                                // The new id goes to CoordinatorRecoderUI with flag 1,
                                // after_create and the VIEW action.
                                intent.putExtra("id", id);
                                intent.putExtra("flag", 1);
                                intent.setAction("android.intent.action.VIEW");
                                intent.putExtra("after_create", true);
                                startActivity(intent);
                                finish();
                            }
                        });
                        builder.show();
                        return;
                    } else if ("2".equals(state)) {
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                        // State 2 means different things per mode: in picture mode info holds the
                        // number of the rejected picture, otherwise the deadline is too early.
                        if (pic.isChecked()) {
                            String info = jsonObject.getString("info");
                            ToastUtils.show("第" + info + "张图片的格式不正确");
                        } else {
                            ToastUtils.show("截止时间太早，应该选择今天之后的日期");
                        }
                        return;
                    } else if ("3".equals(state)) {
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                        // State 3 shows a toast only in document mode; in picture mode the popup
                        // just closes.
                        if (document.isChecked()) {
                            ToastUtils.show("协同文档过大");
                        }
                        return;
                    } else if ("4".equals(state)) {
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                        ToastUtils.show("协同文档格式错误");
                        return;
                    } else if ("5".equals(state)) {
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                        ToastUtils.show("学情文档格式错误");
                        return;
                    } else if ("6".equals(state)) {
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                        ToastUtils.show("学情文档过大");
                        return;
                    } else if ("8".equals(state)) {
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                        // State 8 names the groups that block the request, joined by commas with
                        // none trailing: groups A and B give "A,B".
                        PreparationGroupInfo groupInfo = GsonUtils.fromJson(json, PreparationGroupInfo.class);
                        String group_names = "";
                        for (int i = 0; i < groupInfo.lessonGroupList.size(); i++) {
                            if (i < groupInfo.lessonGroupList.size() - 1) {
                                group_names += groupInfo.lessonGroupList.get(i).group_name + ",";
                            } else {
                                group_names += groupInfo.lessonGroupList.get(i).group_name;
                            }
                        }
                        ToastUtils.show("备课组：" + group_names + "的审稿人未设置审稿标准，无法发起备课");
                        return;
                    } else {
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                        ToastUtils.show("发起备课失败");
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    ToastUtils.show("发起备课失败");
                    return;
                }
            }
            // Multiplying before dividing keeps integer precision: arg1=3, arg2=4 gives 300/4 =
            // 75%, whereas 3/4*100 would give 0.
            textView.setText("当前上传进度：" + msg.arg1 * 100 / msg.arg2 + "%");
        }
    };


    /**
     * An upload thread's failure: back on the UI thread, the progress popup closes and 上传失败 shows.
     */
    private void uploadFailed() {
        ThreadUtils.runUIThread(new Runnable() {
            @Override
            public void run() {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                ToastUtils.show("上传失败");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == 1) {
                // A document pick does not clear picPaths and a picture pick does not clear file;
                // the pic switch at submit decides which is used. Other result codes, such as a
                // cancel, leave the earlier choice in place.
                file_path = data.getStringExtra("filepath");
                TLog.log("file_path=" + file_path);
                file = new File(file_path);
                filename.setText(file.getName());
            } else if (resultCode == 2) {
                picPaths = data.getStringArrayExtra("filePaths");
                filename.setText("图片发起备课(" + picPaths.length + "张)");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
