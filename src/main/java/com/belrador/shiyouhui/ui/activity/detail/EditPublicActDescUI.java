/*
 * Screen for editing an activity's detailed description as an ordered list of text, image and
 * video blocks, returned to the caller as one formatted content string. Existing content arrives
 * as an intent extra and is parsed into the shared list that the adapter renders. Text blocks are
 * edited in a separate screen. Images and videos are first picked or captured, then uploaded, and
 * are only inserted into the list once the server reports success. Insertion positions, the camera
 * file path and the "insert here" menu state live in fields, so a pick dialog, its activity result
 * and its upload callback must run in that order.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.JournalEditorInfo;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.VedioRecorderUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.JournalUtils;
import com.belrador.shiyouhui.utils.PictureHelper;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

// 活动描述界面
public class EditPublicActDescUI extends BaseActivity implements
		View.OnClickListener {

    private ListView listView;
    private ProgressDialog dialog;
    private View head;
    private TextView add_text;
    private TextView add_img;
    private TextView add_vedio;
    private TextView add;
    private LinearLayout add_choices;
    /**
     * Local file path of the image being added. getImg sets it for the camera, onActivityResult
     * sets it for gallery picks, and addImgInfo reads it again when the upload response arrives.
     */
    private String path;
    /**
     * List index at which the next uploaded image is inserted; getImg sets it before any picker
     * starts.
     */
    private int img_position;
    private MyAdapter adapter;
    private RelativeLayout title_bar;
    /**
     * Index 0 opens the camera and index 1 the gallery; getImg's click handler tests which == 1
     * against this order.
     */
    private String[] pickPhoto = new String[] { "拍摄", "相册" };
    /**
     * Row whose inline insert menu is open; -1 means no row menu is open, which is also the state
     * while the header's own menu is shown.
     */
    private int current = -1;
    private String content;
    /**
     * Blocks in display order; the adapter shares this list, so every change here must be followed
     * by notifyDataSetChanged.
     */
    private List<JournalEditorInfo> list = new ArrayList<JournalEditorInfo>();
    private List<OrgListInfo.OrgInfoList> orgList = new ArrayList<OrgListInfo.OrgInfoList>();
    private UserInfo.BasicUserTo basicUserTo;
    /**
     * List index at which the next uploaded video is inserted, set by getVedio.
     */
    private int vedio_position;
    /**
     * Choice made in the video dialog: -1 for none, 0 for a local file, 1 for recording.
     */
    private int recorder_type;

    @Override
    public int getLayoutId() {
        // Reads the existing content extra here, so initBarTint can only parse it if this has
        // already run.
        basicUserTo = GlobleContext.getInstance().getInfo().basicUserTo;
        content = getIntent().getStringExtra("content");
        return R.layout.create_public_activity;
    }

    @Override
    protected void initBarTint() {

        // Title bar children are addressed by index: 0 is the title, 1 the right "完成" button and 2
        // the back control; onClick later dispatches both buttons by their ids.
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("活动详细描述");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);

        ((TextView) title_bar.getChildAt(1)).setText("完成");
        title_bar.getChildAt(1).setVisibility(View.VISIBLE);
        title_bar.getChildAt(1).setOnClickListener(this);

        // Non-cancelable progress dialog, shown for each upload and dismissed in the response
        // handler's onFinish.
        dialog = new ProgressDialog(this);
        dialog.setMessage("正在上传文件...");
        dialog.setCancelable(false);

        head = View.inflate(this, R.layout.journal_editor_head, null);

        // Hides every header child except the add button, so the header starts collapsed and
        // add_choices only appears after add is tapped.
        int childCount = ((ViewGroup) head).getChildCount();

        for (int i = 0; i < childCount; i++) {
            if (((ViewGroup) head).getChildAt(i).getId() != R.id.add) {
                ((ViewGroup) head).getChildAt(i).setVisibility(View.GONE);
            }
        }
        add_choices = (LinearLayout) head.findViewById(R.id.add_choices);

        add = (TextView) head.findViewById(R.id.add);
        add.setOnClickListener(this);
        add_text = (TextView) head.findViewById(R.id.add_text);
        add_img = (TextView) head.findViewById(R.id.add_img);
        add_vedio = (TextView) head.findViewById(R.id.add_vedio);
        add_text.setOnClickListener(this);
        add_img.setOnClickListener(this);
        add_vedio.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.list);

        // The header is attached before the adapter is set, so it sits above every block row.
        listView.addHeaderView(head);

        // With no content extra the list starts empty and the user builds the description from
        // scratch.
        if (content != null) {
            list.addAll(JournalUtils.parseContent(content));
        }

        adapter = new MyAdapter(list, this);
        listView.setAdapter(adapter);
    }

    /**
     * Offers camera or gallery for an image to be inserted at the given list index; the result
     * returns through onActivityResult with request code 3 (camera) or 2 (gallery).
     */
    protected void getImg(final int position) {
        img_position = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择");
        builder.setItems(pickPhoto, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Both branches start the same content picker with request code 2.
                if (which == 1) {

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        startActivityForResult(intent, 2);
                    } else {
                        startActivityForResult(intent, 2);
                    }

                } else {

                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes into a cache file named after the position, e.g. getImg(3)
                    // writes to DOWNLOAD_ROOTPATH + "/cache/3.png" and getImg(0) writes to
                    // "/cache/first.png".
                    if (position == 0) {
                        path = DownloadUtils.DOWNLOAD_ROOTPATH
                                + "/cache/first.png";
                    } else {
                        path = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/"
                                + position + ".png";
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(path)));
                    startActivityForResult(intent, 3);
                }
            }
        });
        builder.show();
    }

    /**
     * Restores the header to its collapsed add button; called when a row opens its own menu, so at
     * most one insert menu shows at a time.
     */
    private void changShow() {
        add.setVisibility(View.VISIBLE);
        add_choices.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.add:
            // Resetting current to -1 and refreshing makes every row show its collapsed add button
            // while the header menu is open.
            current = -1;
            add.setVisibility(View.GONE);
            add_choices.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            break;
        // Header insertions use position 0, so new blocks from the header go to the top of the
        // list.
        case R.id.add_text:
            Intent textIntent = new Intent(this, JournalTextinfoUI.class);
            textIntent.putExtra("position", 0);
            textIntent.putExtra("add", true);
            startActivityForResult(textIntent, 1);
            break;
        case R.id.add_img:
            getImg(0);
            break;
        case R.id.add_vedio:
            getVedio(0);
            break;
        case R.id.back:
            finish();
            break;
        // Right title button: an empty list is refused; otherwise the blocks are serialized and
        // handed back with result code 10.
        case R.id.bar_right_button:
            if (list.size() == 0) {
                ToastUtils.show("您还没有编辑内容");
                return;
            } else {
                content = JournalUtils.formatJoulnal(list);
                Intent result = new Intent();
                result.putExtra("content", content);
                setResult(10, result);
                finish();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Asks whether the video comes from a local file (request code 4) or a new recording (request
     * code 7); both end in addVedioInfo at the stored position.
     */
    private void getVedio(int position) {
        vedio_position = position;
        // nothing selected yet
        recorder_type = -1;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择");

        String[] choice = { "本地文件", "录制视频" };

        // The single-choice list only records the selection; nothing starts until the positive
        // button is pressed.
        builder.setSingleChoiceItems(choice, -1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 0:本地文件 1：录制视频
                        recorder_type = which;

                    }
                });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (recorder_type) {
                case -1:
                    ToastUtils.show("您没有选择录制类型");
                    break;
                case 0:
                    Intent intent = new Intent(EditPublicActDescUI.this,
                            FolderActivity.class);
                    intent.putExtra("only_vedio", true);
                    startActivityForResult(intent, 4);
                    break;
                case 1:
                    Intent intent1 = new Intent(EditPublicActDescUI.this,
                            VedioRecorderUI.class);
                    intent1.putExtra("format", "MP4");
                    startActivityForResult(intent1, 7);
                    break;
                default:
                    break;
                }
            }
        });
        builder.show();
    }

    /**
     * Request codes: 1 text editor, 2 gallery, 3 camera, 4 local video picker, 7 video recorder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The text editor returns the position it was given; with add set, an empty type-1 block
        // is inserted there first, so the field updates below act on the new block rather than
        // overwriting the existing one at that index.
        if (requestCode == 1 && data != null) {
            int position = data.getIntExtra("position", -1);
            String text_info = data.getStringExtra("text_info");
            boolean add = data.getBooleanExtra("add", false);
            if (add) {
                JournalEditorInfo textInfo = new JournalEditorInfo();
                textInfo.type = 1;
                list.add(position, textInfo);
            }
            list.get(position).text = text_info;
            list.get(position).text_color = data.getStringExtra("text_color");
            // A missing size falls back to 14, the same default the adapter uses for display.
            list.get(position).text_size = data.getIntExtra("text_size", 14);
            adapter.notifyDataSetChanged();
        }
        // Gallery results are handled whenever data is present, without checking resultCode.
        if (requestCode == 2 && data != null) {
            Uri originalUri = data.getData();
            // From KitKat on the URI is resolved by PictureHelper; older versions read the
            // MediaStore DATA column of the first cursor row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                path = PictureHelper.getPath(this, originalUri);
            } else {
                String[] proj = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(originalUri, proj, null, null,
                        null);
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
                cursor.close();
            }
            File file = new File(path);
            TLog.log("path=" + path);
            TLog.log("file.exists()=" + file.exists());
            addImgInfo(file);
        }
        // The camera returns no path, so this relies on the field set in getImg before the capture
        // started and only runs when the capture succeeded.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            File file = new File(path);
            TLog.log("path=" + path);
            TLog.log("file.exists()=" + file.exists());
            addImgInfo(file);
        }

        // Both video sources return the chosen or recorded file under "filepath".
        if ((requestCode == 4 || requestCode == 7) && data != null) {
            String path = data.getStringExtra("filepath");
            File file = new File(path);
            TLog.log("path=" + path);
            TLog.log("file.exists()=" + file.exists());
            addVedioInfo(file);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uploads the video and, on a "SUCCESS" state, inserts a type-4 block at vedio_position; if
     * the file does not exist nothing is uploaded and no message is shown.
     */
    private void addVedioInfo(final File file) {
        if (file.exists()) {
            RequestParams params = new RequestParams();
            try {
                params.put("upfile", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // The dialog blocks input during the upload; onFinish dismisses it after either
            // success or failure.
            dialog.show();
            SokeApi.loadData(
                    "bde/jsp/controller.jsp?action=uploadvideo",
                    params,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onFinish() {
                            dialog.dismiss();
                            super.onFinish();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                byte[] responseBody) {

                            try {
                                JSONObject jsonObject = new JSONObject(
                                        new String(responseBody));
                                // A missing "state" key or unparsable body lands in the catch
                                // block and shows the same failure toast as a non-SUCCESS state.
                                String state = jsonObject.getString("state");
                                if ("SUCCESS".equals(state)) {
                                    JournalEditorInfo editorInfo = new JournalEditorInfo();
                                    editorInfo.type = 4;
                                    // The thumbnail is taken from the local file, while the stored
                                    // path is the server URL from the response.
                                    editorInfo.vedioView = Utils.getVideoThumbnail(file.getPath());
                                    editorInfo.vedio_path = jsonObject.getString("url");
                                    list.add(vedio_position, editorInfo);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    ToastUtils.show("上传文件失败");
                                }
                            } catch (Exception e) {
                                ToastUtils.show("上传文件失败");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                byte[] responseBody, Throwable error) {
                            ToastUtils.show("上传文件失败");
                        }
                    });
        }

    }

    /**
     * Same upload flow as addVedioInfo, but it creates a type-2 block at img_position keeping both
     * the local path and the returned URL.
     */
    private void addImgInfo(final File file) {
        if (file.exists()) {
            RequestParams params = new RequestParams();
            try {
                params.put("upfile", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            dialog.show();
            SokeApi.loadData(
                    "bde/jsp/controller.jsp?action=uploadimage",
                    params,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onFinish() {
                            dialog.dismiss();
                            super.onFinish();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                byte[] responseBody) {

                            try {
                                JSONObject jsonObject = new JSONObject(
                                        new String(responseBody));
                                String state = jsonObject.getString("state");
                                if ("SUCCESS".equals(state)) {
                                    JournalEditorInfo editorInfo = new JournalEditorInfo();
                                    editorInfo.type = 2;
                                    // Reads the path field when the response arrives, so it holds
                                    // whatever path was stored most recently at that moment.
                                    editorInfo.img_local_path = path;
                                    editorInfo.img_path = jsonObject
                                            .getString("url");
                                    list.add(img_position, editorInfo);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    ToastUtils.show("上传文件失败");
                                }
                            } catch (Exception e) {
                                ToastUtils.show("上传文件失败");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                byte[] responseBody, Throwable error) {
                            ToastUtils.show("上传文件失败");
                        }
                    });
        }

    }

    /**
     * Renders each block with its text, a type-dependent image, a delete control and an add
     * control that can expand into an inline insert menu.
     */
    class MyAdapter extends ListViewBaseAdapter<JournalEditorInfo> {

        public MyAdapter(List<JournalEditorInfo> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(EditPublicActDescUI.this,
                        R.layout.journal_editor_item, null);
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                holder.add = (TextView) convertView.findViewById(R.id.add);
                holder.content = (TextView) convertView
                        .findViewById(R.id.content);
                // Captures the layout's own text colors when the view is first inflated so
                // recycled rows can be reset when a block has no custom color.
                holder.default_color = holder.content.getTextColors();
                holder.delete = (TextView) convertView
                        .findViewById(R.id.delete);
                holder.add_text = (TextView) convertView
                        .findViewById(R.id.add_text);
                holder.add_img = (TextView) convertView
                        .findViewById(R.id.add_img);
                holder.add_vedio = (TextView) convertView
                        .findViewById(R.id.add_vedio);
                holder.add_choices = (LinearLayout) convertView
                        .findViewById(R.id.add_choices);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final JournalEditorInfo info = list.get(position);
            TLog.log("info.local_path" + position + "=" + info.img_local_path);
            // Every row shows text, whatever its type, with null text shown as empty.
            holder.content.setText(info.text == null ? "" : info.text);
            if (info.text_color != null) {
                holder.content.setTextColor(Color.parseColor(info.text_color));
            } else {
                holder.content.setTextColor(holder.default_color);
            }
            // A size of 0 means none was set and displays as 14.
            if (info.text_size != 0) {
                holder.content.setTextSize(info.text_size);
            } else {
                holder.content.setTextSize(14);
            }
            holder.content.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent textIntent = new Intent(mContext,
                            JournalTextinfoUI.class);
                    // Editing passes the current index without the add flag, so onActivityResult
                    // updates this block in place.
                    textIntent.putExtra("position", position);
                    textIntent.putExtra("text_size",
                            info.text_size != 0 ? info.text_size : 14);
                    textIntent.putExtra("text_color", info.text_color);
                    textIntent.putExtra("text",
                            info.text == null ? "" : info.text);
                    startActivityForResult(textIntent, 1);
                }
            });
            holder.delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("提示");
                    builder.setMessage("确定要删除本段内容吗");
                    builder.setNegativeButton("取消", null);
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Removes by the position captured when this row was bound.
                                    list.remove(position);
                                    notifyDataSetChanged();
                                }
                            });
                    builder.show();
                }
            });
            // Type 1 gets a fixed text icon, type 2 the image and type 4 the stored video
            // thumbnail; other types keep whatever the recycled view showed.
            switch (info.type) {
            case 1:
                holder.img.setImageResource(R.drawable.default_text);
                break;
            case 2:
                // When the screen was opened with existing content, images are loaded from the
                // server URL through the API base; otherwise from the local file.
                if (content != null) {
                    ImageLoader
                            .getInstance()
                            .displayImage(
                                    ApiHttpClient.getAbsoluteApiUrl(info.img_path),
                                            holder.img,
									ImageLoaderOptionUtils.journal_options);
                } else {
                    ImageLoader.getInstance().displayImage(
                            "file:///" + info.img_local_path, holder.img,
							ImageLoaderOptionUtils.journal_options);
                }
                break;
            case 4:
                if (info.vedioView != null) {
                    holder.img.setImageBitmap(info.vedioView);
				}
                break;
            default:
                break;
            }
            // Only the row whose index equals current shows its insert menu; its three actions
            // insert after this row at position + 1, e.g. row 2 inserts at index 3.
            if (current == position) {
                holder.add.setVisibility(View.GONE);
                holder.add_choices.setVisibility(View.VISIBLE);
                holder.add_text.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent textIntent = new Intent(mContext,
                                JournalTextinfoUI.class);
						textIntent.putExtra("position", position + 1);
                        textIntent.putExtra("add", true);
                        startActivityForResult(textIntent, 1);
                    }
                });
                holder.add_img.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getImg(position + 1);
                    }
                });
                holder.add_vedio.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getVedio(position + 1);
                    }
                });
            } else {
                holder.add.setVisibility(View.VISIBLE);
                holder.add_choices.setVisibility(View.GONE);
                holder.add.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opening a row's menu collapses the header menu through changShow and
                        // redraws so any previously open row collapses.
                        current = position;
                        changShow();
                        notifyDataSetChanged();
                    }
                });
            }
            return convertView;
        }

        /**
         * View references cached per recycled row, plus the default text colors captured at
         * inflation.
         */
        class Holder {
            ImageView img;
            TextView content;
            TextView add;
            TextView delete;
            TextView add_text;
            TextView add_img;
            TextView add_vedio;
            LinearLayout add_choices;
            ColorStateList default_color;
        }
    }

    private int bgm_id = 0;
    private Comparator<Integer> comparator = new Comparator<Integer>() {

        @Override
        public int compare(Integer lhs, Integer rhs) {
            return lhs.intValue() - rhs.intValue();
        }
    };

}
