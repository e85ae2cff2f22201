/*
 * Lets the user pick up to nine images from the gallery or camera, arrange them in a draggable
 * three-column grid, enter a title, a period and a time, and upload everything as one multipart
 * request. pics holds a thumbnail for each chosen image plus a trailing add tile, filePaths holds
 * the matching paths without the tile, and name holds one label per grid cell; the selection,
 * drag, delete and result handlers keep these lists aligned. onCreate opens the image selector at
 * once with request code 2, whose result appends the add tile; later picks through the tile use
 * request code 3 and insert before it. Submitting checks the form, shows a progress dialog and
 * posts the files on a background thread, and the handler reads the JSON reply and finishes with
 * result 5 when state is "1".
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.bean.FormFile;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.view.DragGridView;
import com.belrador.shiyouhui.utils.DateTimePickDialogUtil;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ThreadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.pics2co.SocketHttpRequester;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONObject;

public class ChooseMulPicForPersaonalUI extends BaseActivity implements View.OnClickListener {

    private RelativeLayout title_bar;
    private DragGridView gridView;
    private EditText period;
    private EditText title;
    private TextView preTime;
    private MyAdapter adapter;
    /**
     * One label per entry of pics, rebuilt by reFreshName whenever pics changes, so getView can
     * index it by the same position.
     */
    List<String> name = new ArrayList<>();
    /**
     * Paths of the chosen images in grid order, always one shorter than pics because the add tile
     * has no file.
     */
    List<String> filePaths = new ArrayList<>();
    /**
     * Decoded thumbnails in grid order; the last entry is the add tile once the first selector
     * result has arrived.
     */
    List<Bitmap> pics = new ArrayList<>();

    /**
     * Shared by the submit flow and the background upload, which dismiss it on success, failure or
     * error.
     */
    private ProgressDialog dialog;
    private int location;

    @Override
    public int getLayoutId() {
        return R.layout.choose_pics_for_personal_pre;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title bar is addressed by child index: child 0 gets the heading text, and children 2
        // and 1 are shown and routed to onClick.
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("创建");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        ((TextView) title_bar.getChildAt(1)).setText("提交");
        title_bar.getChildAt(1).setVisibility(View.VISIBLE);
        title_bar.getChildAt(1).setOnClickListener(this);

        gridView = (DragGridView) findViewById(R.id.pics);
        period = (EditText) findViewById(R.id.period);
        title = (EditText) findViewById(R.id.title);
        preTime = (TextView) findViewById(R.id.preTime);
        preTime.setOnClickListener(this);

        gridView.setNumColumns(3);

        // The last cell is always the add tile, and this flag is passed to the grid for that cell.
        gridView.setLastItemUnable(true);

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("正在处理图片，请稍等...");

        adapter = new MyAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the add tile reacts to taps. With four images plus the tile, size is 5, so
                // the selector allows 10 - 5 = 5 more, reaching the limit of nine; size 10 means
                // nine images are already chosen.
                if (position == pics.size() - 1) {
                    if (pics.size() == 10) {
                        ToastUtils.show("最多只能选择9张");
                    } else {
                        MultiImageSelector.create(ChooseMulPicForPersaonalUI.this).showCamera(true)
                        .count(10 - pics.size()).start(ChooseMulPicForPersaonalUI.this, 3);
                    }
                }
            }
        });

        gridView.setOnChangeListener(new DragGridView.OnChanageListener() {

            @Override
            public void onChange(int from, int to) {
                // Swaps the entry at from with the one at to in both pics and filePaths so
                // thumbnails and upload order stay aligned; moves involving the add tile are
                // ignored. Labels need no swap because they depend only on position.
                Bitmap temp = pics.get(from);
                String tempPath = filePaths.get(from);
                if (to != pics.size() - 1 && from != pics.size() - 1) {
                    pics.set(from, pics.get(to));
                    pics.set(to, temp);
                    filePaths.set(from, filePaths.get(to));
                    filePaths.set(to, tempPath);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // 界面初始化完毕之后，直接启动相册选取
        MultiImageSelector.create(ChooseMulPicForPersaonalUI.this).showCamera(true)
        .count(9).start(ChooseMulPicForPersaonalUI.this, 2);
    }

    /**
     * Only getCount and getView carry data; the grid shows one cell per entry of pics.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pics.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(getBaseContext(), R.layout.pic_item, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.item_image);
                holder.delete = (ImageButton) convertView.findViewById(R.id.delete);
                holder.textView = (TextView) convertView.findViewById(R.id.item_text);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.imageView.setImageBitmap(pics.get(position));
            // Relies on name having been rebuilt after the last change to pics, or this index can
            // fall out of range.
            holder.textView.setText(name.get(position));

            // Every cell except the add tile gets a delete button.
            if (position != pics.size() - 1) {
                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChooseMulPicForPersaonalUI.this);
                        builder.setTitle("提示");
                        builder.setMessage("您确定要移除该图片吗");
                        builder.setNegativeButton("取消", null);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // position is the one captured when this cell was bound; removing
                                // from both lists, then relabelling and refreshing, rebinds every
                                // cell with new positions.
                                pics.remove(position);
                                filePaths.remove(position);
                                reFreshName();
                                adapter.notifyDataSetChanged();
                            }
                        });
                        builder.show();
                    }
                });
            } else {
                holder.delete.setVisibility(View.GONE);
            }

            return convertView;
        }

        class Holder {
            ImageButton delete;
            ImageView imageView;
            TextView textView;
        }
    }

    /**
     * Decodes only the image bounds first, then picks a sample size so the decoded bitmap is
     * roughly 80dp square, which keeps grid thumbnails small in memory.
     */
    private Bitmap getBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        int w = options.outWidth;
        int h = options.outHeight;
        // h80*w80
        float hh = 80f;
        float ww = 80f;
        // 单位：像素
        int ww2 = Utils.dip2px(getBaseContext(), ww);
        int hh2 = Utils.dip2px(getBaseContext(), hh);
        TLog.log("图片宽：" + w + " 图片高：" + h);
        TLog.log("  ww=" + ww2 + "  hh=" + hh2);
        // 缩放比
        int scaleX = w / ww2;
        int scaleY = h / hh2;
        int scale = 1;
        if (scaleX > scaleY) {
            scale = scaleX;
        } else {
            scale = scaleY;
        }
        // An image smaller than the target gives a ratio of 0 from integer division, and a zero or
        // negative value would be meaningless as a sample size, so it falls back to 1.
        if (scale <= 0) {
            scale = 1;
        }
        options.inSampleSize = scale;
        TLog.log("压缩比例：" + scale);

        // 设置好缩放比例后，加载图片进内容，得到图片
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the first selection launched from onCreate; the chosen paths are appended in
        // order.
        if (requestCode == 2) {
            if (data != null) {
                // Get the result list of select image paths
                List<String> path = data.getStringArrayListExtra("select_result");
                filePaths.addAll(path);
                for (int i = 0; i < path.size(); i++) {
                    TLog.log(path.get(i));
                    pics.add(getBitmap(path.get(i)));
                }
            }

            // The add tile is appended even when no data came back, so the grid always ends with
            // it.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_fab_add);
            pics.add(bitmap);
            reFreshName();
            adapter.notifyDataSetChanged();
        }

        if (requestCode == 3) {
            if (data != null) {
                List<String> path = data.getStringArrayListExtra("select_result");
                for (int i = 0; i < path.size(); i++) {
                    // Inserting at size - 1 each time keeps the tile last and preserves selection
                    // order: with the tile at index 3, the first new image goes to 3, pushing the
                    // tile to 4, and the next goes to 4.
                    pics.add(pics.size() - 1, getBitmap(path.get(i)));
                }
                filePaths.addAll(path);

                reFreshName();
                adapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Numbers every image cell from 1 and labels the final cell, the add tile, separately; with
     * three images plus the tile, the labels are pages 1 to 3 followed by the add label.
     */
    private void reFreshName() {
        name.clear();
        for (int i = 0; i < pics.size(); i++) {
            if (i == pics.size() - 1) {
                name.add("添加");
            } else {
                name.add("第" + (i + 1) + "页");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the date field and the two title bar buttons registered in onCreate.
        switch (v.getId()) {
        case R.id.preTime:
            setPreTime();
            break;

        case R.id.back:
            finish();
            break;
        case R.id.bar_right_button:
            // filePaths excludes the add tile, so an empty list means no real image has been
            // chosen. The checks run in order and stop at the first empty field.
            if (filePaths.size() == 0) {
                ToastUtils.show("请先选择教学计划图片");
            } else if (TextUtils.isEmpty(title.getText())) {
                ToastUtils.show("请填写课题");
            } else if (TextUtils.isEmpty(period.getText())) {
                ToastUtils.show("请填写课时");
            } else if (TextUtils.isEmpty(preTime.getText())) {
                ToastUtils.show("请选择时间");
            } else {
                dialog.setMessage("正在处理，请稍等...");
                dialog.show();
                insertEduDoc();
            }
            break;
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void setPreTime() {
        // The current time, formatted as year-month-day hours:minutes:seconds, is passed as the
        // picker's starting value, and preTime is handed over as the view the picker works with.
        long current_time = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = dateFormat.format(new Date(current_time));

        DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(this, date);
        dateTimePicKDialog.dateTimePicKDialog(preTime);
    }

    private void insertEduDoc() {
        final Map<String, String> parames = new HashMap<String, String>();
        // The book_id extra from the launching intent is sent as the id, defaulting to 0 when
        // absent.
        parames.put("coordinaryIndividualLessonplan.incoId", "" + getIntent().getIntExtra("book_id", 0));
        parames.put("coordinaryIndividualLessonplan.name", title.getText().toString());
        parames.put("coordinaryIndividualLessonplan.preTime", preTime.getText().toString());
        parames.put("coordinaryIndividualLessonplan.period", period.getText().toString());
        // One form part per path, all under the field name uploads, in current grid order, so
        // dragging decides upload order.
        final FormFile[] files = new FormFile[filePaths.size()];
        for (int i = 0; i < files.length; i++) {
            TLog.log("picPaths[" + i + "]=" + filePaths.get(i));
            File picFile = new File(filePaths.get(i));
            files[i] = new FormFile(picFile.getName(), picFile, "uploads", "application/octet-stream");
        }
        // The network post runs off the main thread; its reply reaches handler.
        ThreadUtils.runInThread(new Runnable() {

            @Override
            public void run() {
                try {
                    List<FormFile[]> formFiles = new ArrayList<FormFile[]>();
                    formFiles.add(files);
                    SocketHttpRequester.post(ApiHttpClient.getAbsoluteApiUrl("coordinaryIndividualLessonplan/commitPicLessonplan"), parames, formFiles, handler, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On an exception the dialog is closed and a failure toast shown; the activity
                    // stays open so the user can retry.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ToastUtils.show("上传失败");
                }
            }
        });
    }

    private void uploadEduPlan(String id) {
        final Map<String, String> parames = new HashMap<String, String>();
        parames.put("plan.bookId", id);
        final FormFile[] files = new FormFile[filePaths.size()];
        for (int i = 0; i < files.length; i++) {
            TLog.log("picPaths[" + i + "]=" + filePaths.get(i));
            File picFile = new File(filePaths.get(i));
            files[i] = new FormFile(picFile.getName(), picFile, "uploadFiles", "application/octet-stream");
        }

        ThreadUtils.runInThread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<FormFile[]> formFiles = new ArrayList<FormFile[]>();
                    formFiles.add(files);
                    SocketHttpRequester.post(ApiHttpClient.getAbsoluteApiUrl("coordinary/individual/plan"), parames, formFiles, handler, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ToastUtils.show("上传失败");
                }
            }
        });
    }

    /**
     * Created without an explicit Looper, so it is bound to the thread that constructs the
     * activity and handleMessage runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages with what equal to 2 are handled, and their obj is read as the JSON
            // reply string.
            if (msg.what == 2) {
                String json = (String) msg.obj;
                TLog.log("json=" + json);
                try {
                    JSONObject obj = new JSONObject(json);
                    String state = obj.getString("state");
                    // State "1" means success: result code 5 is returned to the caller and the
                    // activity closes. Any other state, or a reply that fails to parse, closes the
                    // dialog and shows a failure toast.
                    if ("1".equals(state)) {
                        setResult(5);
                        finish();
                    } else {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        ToastUtils.show("上传文件失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ToastUtils.show("上传文件失败");
                }
            }
        }
    };
}
