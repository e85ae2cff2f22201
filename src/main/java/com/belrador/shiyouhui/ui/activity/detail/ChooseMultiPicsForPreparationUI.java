/*
 * Lets the user pick up to nine images, shows them as thumbnails in a draggable three-column grid
 * that ends in an add tile, and uploads them as a multipart form. Intent extras choose the mode:
 * forChange and for_edudoc open the picker at once, while the plain create flow restores paths
 * saved earlier under "pics". The lists pics and filePaths stay index-aligned, except that pics
 * carries the add tile as its extra last entry. The list name labels each pics entry and must be
 * rebuilt after every change. Uploads run on a worker thread and report back through handler,
 * which finishes the activity with result 5 on success.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.bean.FormFile;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.view.DragGridView;
import com.belrador.shiyouhui.utils.CreateStepHelper;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ThreadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.pics2co.SocketHttpRequester;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONObject;

/**
 * 多张图片上传
 * 
 */
public class ChooseMultiPicsForPreparationUI extends BaseActivity implements
		View.OnClickListener {

	private RelativeLayout title_bar;
	private DragGridView gridView;
	private MyAdapter adapter;

	/**
	 * One label per pics entry, indexed by grid position; rebuilt only by reFreshName.
	 */
	List<String> name = new ArrayList<String>();
	/**
	 * Paths of the chosen images, in display order, without any entry for the add tile.
	 */
	List<String> filePaths = new ArrayList<String>();
	/**
	 * Thumbnails shown in the grid; once populated, the last element is the add-tile bitmap.
	 */
	List<Bitmap> pics = new ArrayList<Bitmap>();
	private boolean for_change;
	private ProgressDialog dialog;
	private int location;
	private boolean for_edudoc;
	

	@Override
	public int getLayoutId() {
		// The mode flags are read here from the launching intent, and onCreate branches on them.
		for_change = getIntent().getBooleanExtra("forChange", false);
		for_edudoc = getIntent().getBooleanExtra("for_edudoc", false);
		return R.layout.choose_pics;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("创建");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		// In create mode the left bar button loses its icon and shows text instead, with padding
		// added to make up for it.
		if (for_change) {
			((TextView) title_bar.getChildAt(0)).setText("选择图片");
		} else if(for_edudoc){
			((TextView) title_bar.getChildAt(0)).setText("选择图片");
		}else {
			((TextView) title_bar.getChildAt(2)).setCompoundDrawables(null,
					null, null, null);
			title_bar.getChildAt(2).setPadding(Utils.dip2px(this, 8), 0, 0, 0);
			((TextView) title_bar.getChildAt(2)).setText("上一步");
		}
		((TextView) title_bar.getChildAt(1)).setText("选择完毕");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		gridView = (DragGridView) findViewById(R.id.pics);
		gridView.setNumColumns(3);
		gridView.setLastItemUnable(true);
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage("正在处理图片，请稍等...");
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the trailing add tile reacts to taps. Ten entries means nine images plus
				// the tile. Otherwise the picker's limit tops the total up to nine, e.g. 4 images
				// plus tile = 5, so count(5). Results come back under request code 3.
				if (position == pics.size() - 1) {
					if (pics.size() == 10) {
						ToastUtils.show("最多只能选择9张");
						return;
					}
					MultiImageSelector.create(ChooseMultiPicsForPreparationUI.this)
							.showCamera(true).count(10 - pics.size())
							.start(ChooseMultiPicsForPreparationUI.this, 3);
				}
			}
		});
		gridView.setOnChangeListener(new DragGridView.OnChanageListener() {

			@Override
			public void onChange(int from, int to) {
				// Swaps the two positions in both lists together. The swap is skipped when either
				// side is the add tile's index, so the tile stays last.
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
		// Change and edudoc modes start with no images and go straight to the picker, with request
		// code 2 and up to nine images.
		if (for_change || for_edudoc) {
			MultiImageSelector.create(this)
			.showCamera(true)
			.count(9)
			.start(this,2);
		} else {
			// Create mode restores the comma-joined paths written by saveChoices. An empty string
			// means nothing was saved.
			String pic_choosed = CreateStepHelper.getString(this, "pics", "");
			if ("".equals(pic_choosed)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示");
				builder.setMessage("是否马上去选择图片作为教学计划");
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						// Declining leaves only the add tile, so the grid shows a single cell.
						pics.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_fab_add));
						reFreshName();
						adapter.notifyDataSetChanged();
					}
				});
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						MultiImageSelector.create(ChooseMultiPicsForPreparationUI.this)
						.showCamera(true)
						.count(9)
						.start(ChooseMultiPicsForPreparationUI.this,2);
					}
				});
				builder.show();
			} else {
				// saveChoices leaves a trailing comma, and String.split drops trailing empty
				// strings, so "a,b," yields two paths.
				String[] pic_paths = pic_choosed.split(",");
				for (int i = 0; i < pic_paths.length; i++) {
					filePaths.add(pic_paths[i]);
					pics.add(getBitmap(pic_paths[i]));
				}
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_fab_add);
				pics.add(bitmap);
				reFreshName();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Decodes twice: the first pass reads only the bounds, and the second pass subsamples toward
	 * an 80dp square. For example, 1600x1200 with 80dp = 240px gives scaleX 6 and scaleY 5, so
	 * scale is 6, which the decoder may round down to a power of two. Images smaller than the box
	 * give 0, which is clamped to 1.
	 */
	private Bitmap getBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options); // 此时返回bitmap为null
		options.inJustDecodeBounds = false;
		// 计算缩放比
		int w = options.outWidth;
		int h = options.outHeight;
		int ww = Utils.dip2px(getBaseContext(), 80);// 80dp
		int hh = Utils.dip2px(getBaseContext(), 80);
		TLog.log("图片宽：" + w + " 图片高：" + h);
		TLog.log("  ww=" + ww + "  hh=" + hh);
		int scaleX = w / ww;
		int scaleY = h / hh;
		int scale = 1;
		if (scaleX > scaleY) {
			scale = scaleX;
		} else {
			scale = scaleY;
		}
		if (scale <= 0) {
			scale = 1;
		}
		options.inSampleSize = scale;
		// 设置好缩放比例后，加载图片进内容
		TLog.log("压缩比例：" + scale);
		// RGB_565 uses two bytes per pixel and drops alpha, which is enough for thumbnails.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		options.inPurgeable = true;
		options.inInputShareable = true;
		return BitmapFactory.decodeFile(path, options);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Code 2 is the first selection. The add tile is appended even when data is null (picker
		// cancelled), so the grid still ends with it. resultCode is not checked.
		if (requestCode == 2) {
			if (data != null) {
				List<String> path = data
						.getStringArrayListExtra("select_result");
				filePaths.addAll(path);
				for (int i = 0; i < path.size(); i++) {
					TLog.log(path.get(i));
					pics.add(getBitmap(path.get(i)));
				}
				
			}
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_fab_add);
			pics.add(bitmap);
			reFreshName();
			adapter.notifyDataSetChanged();
		}
		// Code 3 adds to an existing list. Each bitmap is inserted just before the tile, keeping
		// the selection order. The paths are appended at the end, which keeps both lists aligned.
		if (requestCode == 3 && data != null) {
			List<String> path = data
					.getStringArrayListExtra("select_result");
			for (int i = 0; i < path.size(); i++) {
				pics.add(pics.size() - 1, getBitmap(path.get(i)));
			}
			filePaths.addAll(path);
			reFreshName();
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Example: three images plus the tile give 第1页, 第2页, 第3页, 添加. getView reads name by position,
	 * so this must run after every change to pics.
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
		switch (v.getId()) {
		case R.id.back:
			// Back saves the selection only in the plain create flow, so it is
			// restored on the next open.
			if(!for_change && !for_edudoc){
				saveChoices();
			}
			finish();
			break;
		case R.id.bar_right_button:
			// Nothing is uploaded until at least one image path exists.
			if (filePaths.size() == 0) {
				ToastUtils.show("请先选择教学计划图片");
				return;
			}else{
				if(!for_change && !for_edudoc){
					saveChoices();
				}
			}
			// The dialog stays up until handler finishes the activity or dismisses the dialog on
			// failure.
			dialog.setMessage("正在处理，请稍等...");
			dialog.show();
			if(for_change){
				changePersanalPre();
			}else if(for_edudoc){
				insertEduDoc();
			}else{
				// Create mode takes the book id from CreateStepHelper (default 0). The other modes
				// take it from the intent extra.
				uploadEduPlan(CreateStepHelper.getInt(this, "book_id", 0)+"");
			}
			break;
		}
	}

	/**
	 * Sends the lesson-plan id and each file under the form field "uploads". The post runs on a
	 * worker thread with handler as its callback.
	 */
	private void insertEduDoc() {
		Map<String, String> parames = new HashMap<String, String>();
		parames.put("coordinaryIndividualLessonplan.incoId", getIntent().getIntExtra("book_id",0)+"");
		FormFile[] files = new FormFile[filePaths.size()];
		for (int i = 0; i < files.length; i++) {
			TLog.log("picPaths[" + i + "]=" + filePaths.get(i));
			File picFile = new File(filePaths.get(i));
			files[i] = new FormFile(picFile.getName(), picFile, "uploads",
					"application/octet-stream");
		}
		ThreadUtils.runInThread(new Runnable() {
			public void run() {
				try {
					List<FormFile[]> formFiles = new ArrayList<FormFile[]>();
					formFiles.add(files);
					SocketHttpRequester
							.post(ApiHttpClient.getAbsoluteApiUrl("coordinaryIndividualLessonplan/commitPicLessonplan"),
									parames, formFiles, handler, null);
				} catch (Exception e) {
					e.printStackTrace();
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					ToastUtils.show("上传失败");
				}
			}
		});
	}

	/**
	 * The same upload as the create flow, but the book id comes from the intent instead of the
	 * saved step data.
	 */
	private void changePersanalPre() {
		uploadEduPlan(getIntent().getIntExtra("book_id",0)+"");
	}

	/**
	 * Builds one FormFile per path under the field "uploadFiles" plus the plan.bookId parameter,
	 * then posts on a worker thread. The response reaches handler.
	 */
	private void uploadEduPlan(final String id) {
		Map<String, String> parames = new HashMap<String, String>();
		parames.put("plan.bookId", id);
		FormFile[] files = new FormFile[filePaths.size()];
		for (int i = 0; i < files.length; i++) {
			TLog.log("picPaths[" + i + "]=" + filePaths.get(i));
			File picFile = new File(filePaths.get(i));
			files[i] = new FormFile(picFile.getName(), picFile, "uploadFiles",
					"application/octet-stream");
		}
		ThreadUtils.runInThread(new Runnable() {
			public void run() {
				try {
					List<FormFile[]> formFiles = new ArrayList<FormFile[]>();
					formFiles.add(files);
					SocketHttpRequester
							.post(ApiHttpClient.getAbsoluteApiUrl("coordinary/individual/plan"),
									parames, formFiles, handler, null);
				} catch (Exception e) {
					e.printStackTrace();
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					ToastUtils.show("上传失败");
				}
			}
		});
	}

	/**
	 * Joins the paths with a trailing comma. An empty selection stores "", which onCreate reads as
	 * nothing saved.
	 */
	private void saveChoices() {
		String pics = "";
		for (int i = 0; i < filePaths.size(); i++) {
			pics += filePaths.get(i) + ",";
		}
		CreateStepHelper.putString(this, "pics", pics);
	}

	/**
	 * The item count includes the add tile, so positions match pics and name one to one.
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
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			// Views are recycled through a Holder kept in the view's tag, which avoids repeated
			// findViewById calls.
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(getBaseContext(), R.layout.pic_item,
						null);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.item_image);
				holder.delete = (ImageButton) convertView
						.findViewById(R.id.delete);
				holder.textView = (TextView) convertView
						.findViewById(R.id.item_text);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.imageView.setImageBitmap(pics.get(position));
			holder.textView.setText(name.get(position));
			// Only real images get a delete button. The add tile hides it, since a recycled view
			// may have shown it.
			if (position != pics.size() - 1) {
				holder.delete.setVisibility(View.VISIBLE);
				holder.delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ChooseMultiPicsForPreparationUI.this);
						builder.setTitle("提示");
						builder.setMessage("您确定要移除该图片吗");
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Removes the same index from both lists, keeping them
										// aligned, then relabels the remaining pages.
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
			ImageView imageView;
			ImageButton delete;
			TextView textView;
		}
	}
	/**
	 * Built with the no-arg constructor during activity construction, so messages are handled on
	 * that thread's looper.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only messages with what 2 are handled. A JSON state of "1" returns result 5 and
			// closes the screen. Any other state, or a parse error, dismisses the dialog and shows
			// a failure toast.
			if(msg.what==2){
				String json = (String) msg.obj;
				TLog.log("json="+json);
				try {
					String state = new JSONObject(json).getString("state");
					//先根据state判断是否上传成功，再跳转
					if("1".equals(state)){
						setResult(5);
						finish();
					}else{
						if(dialog != null && dialog.isShowing()){
							dialog.dismiss();
						}
						ToastUtils.show("上传文件失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(dialog != null && dialog.isShowing()){
						dialog.dismiss();
					}
					ToastUtils.show("上传文件失败");
				}
			}
		}
	};
}
