/*
 * Lets the user collect up to six pictures in a draggable three-column grid, taken with the camera
 * or picked from the gallery, and returns their file paths as the activity result. The last tile
 * of the grid is always an add button. Three parallel lists hold the state: labels and bitmaps
 * each end with the add tile, while file paths have one entry per picture. A worker thread decodes
 * each camera or gallery result and re-saves it as a PNG, numbered by page, in the download root's
 * cache folder, then messages a main-thread handler to refresh the grid. Dragging swaps bitmaps
 * and paths, deleting renumbers files, and confirming sends the paths back with result code 2.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.view.DragGridView;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.PictureHelper;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ThreadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ChoosePicsForPreparationUI extends BaseActivity implements
		View.OnClickListener {
	private DragGridView gridView;
	/**
	 * Page labels shown under each tile, in grid order. They belong to positions, not to pictures,
	 * so dragging leaves them in place; the last entry is always the add tile's label.
	 */
	List<String> name = new ArrayList<String>();
	/**
	 * Cache file of each chosen picture in grid order; it has one entry fewer than pics and name
	 * because the add tile has no file.
	 */
	List<String> filePaths = new ArrayList<String>();
	/**
	 * Decoded tiles in grid order with the add icon last, so pics.size() - 1 is the number of
	 * pictures chosen.
	 */
	List<Bitmap> pics = new ArrayList<Bitmap>();
	private MyAdapter adapter;
	private ProgressDialog dialog;
	private RelativeLayout title_bar;
	/**
	 * Items of the add dialog; the click handler treats index 1 as gallery and any other index as
	 * camera.
	 */
	private String[] pickPhoto = new String[] { "拍摄", "相册" };
	/**
	 * Camera output files indexed by grid slot: slot 0 writes 1.png, so slot i uses the same
	 * number the gallery branch gives the (i+1)th picture.
	 */
	private String[] picsCachePath = new String[] {
			DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/1.png",
			DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/2.png",
			DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/3.png",
			DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/4.png",
			DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/5.png",
			DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/6.png",
			DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/7.png" };
	/**
	 * Kept in a field because the camera result arrives later in onActivityResult, which needs the
	 * same index to find the captured file. It is saved with the lists when the screen is
	 * recreated meanwhile.
	 */
	private int location;

	@Override
	public int getLayoutId() {
		return R.layout.choose_pics;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Child 0 of the bar takes the title and child 1 the confirm label; children 1 and 2 get
		// this activity as click listener, which dispatches on their view ids.
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("选择图片");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("选择完毕");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		gridView = (DragGridView) findViewById(R.id.pics);
		Bitmap add = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_fab_add);
		gridView.setNumColumns(3);
		gridView.setLastItemUnable(true);
		// The last grid item is always the "add" button
		name.add("添加");

		pics.add(add);
		// Recreated by the system (e.g. while the camera app was open): the pages chosen and the
		// camera's slot come back, the pictures decoded again from their files.
		if (savedInstanceState != null) {
			// The restored name list already ends with the add label, and pics already holds the
			// add icon, so each restored bitmap is inserted before it.
			location = savedInstanceState.getInt("location");
			name = savedInstanceState.getStringArrayList("name");
			filePaths = savedInstanceState.getStringArrayList("filePaths");
			for (String path : filePaths) {
				pics.add(pics.size() - 1, getBitmap(path));
			}
		}

		// Not cancelable; it stays up while a worker decodes and saves a picture, and
		// refresh_handler or a failure branch dismisses it.
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage("正在处理图片，请稍等...");
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Only the last tile, the add button, reacts; a pics.size() of 7 means six
				// pictures plus the add tile, the limit the toast states.
				if (position == pics.size() - 1) {
					if (pics.size() == 7) {
						ToastUtils.show("最多只能选择6张");
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ChoosePicsForPreparationUI.this);
					builder.setTitle("请选择");
					builder.setItems(pickPhoto, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 1) {
								Intent intent = new Intent(
										Intent.ACTION_GET_CONTENT);
								intent.addCategory(Intent.CATEGORY_OPENABLE);
								intent.setType("image/*");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									startActivityForResult(intent, 6);
								} else {
									startActivityForResult(intent, 1);
								}
							} else {
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// The tapped slot equals the current picture count, e.g. 0 for the
								// first picture, so the camera writes cache/1.png.
								location = position;
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
										.fromFile(new File(
												picsCachePath[location])));
								startActivityForResult(intent, 2);
							}
						}
					});
					builder.show();
				}

			}
		});
		gridView.setOnChangeListener(new DragGridView.OnChanageListener() {
			@Override
			public void onChange(int from, int to) {
				Bitmap temp = pics.get(from);
				String tempPath = filePaths.get(from);
				// Moves involving the add tile are ignored. Labels are not swapped, so page
				// numbers stay with positions while pictures and their paths move together.
				if (to == pics.size() - 1 || from == pics.size() - 1) {
					return;
				}
				pics.set(from, pics.get(to));
				pics.set(to, temp);
				filePaths.set(from, filePaths.get(to));
				filePaths.set(to, tempPath);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("location", location);
		outState.putStringArrayList("name", new ArrayList<String>(name));
		outState.putStringArrayList("filePaths", new ArrayList<String>(filePaths));
	}

	/**
	 * Created on the main thread, so handleMessage runs there; workers send it a message after
	 * changing the lists, so that it dismisses the progress dialog and redraws the grid.
	 */
	private Handler refresh_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dialog.dismiss();
			adapter.notifyDataSetChanged();
		};
	};

	// Request codes: 2 = camera capture, 1 / 6 = gallery pick (pre / post KitKat)
	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		// The camera wrote into picsCachePath[location]; that file is decoded downsampled and
		// written back as PNG over itself, so the cache keeps the reduced picture.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			dialog.show();
			ThreadUtils.runInThread(new Runnable() {
				@Override
				public void run() {

					Bitmap bitmap = getBitmap(picsCachePath[location]);
					if (null != bitmap) {
						File file = new File(picsCachePath[location]);
						try {
							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(file));
							bitmap.compress(Bitmap.CompressFormat.PNG, 100,
									bos);
							bos.flush();
							bos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						TLog.log("location=" + location);
						// Both inserts go before the add tile's entries. After the label is added,
						// name.size() - 1 is the picture count, location + 1, so the stored path
						// names the file the camera wrote.
						name.add(name.size() - 1, "第" + (location + 1) + "页");
						pics.add(pics.size() - 1, bitmap);
						filePaths.add(DownloadUtils.DOWNLOAD_ROOTPATH
								+ "/cache/" + (name.size() - 1) + ".png");
						refresh_handler.sendEmptyMessage(1);
					}
				}
			});
		} else if (requestCode == 1 || requestCode == 6) {
			// Without returned data there is nothing to load; the result code is not checked in
			// this branch.
			if (data == null) {
				return;
			} else {
				dialog.show();
				ThreadUtils.runInThread(new Runnable() {

					@Override
					public void run() {
						Uri originalUri = data.getData();
						String path;
						// Before KitKat the path is read from the MediaStore DATA column of the
						// returned URI; otherwise PictureHelper resolves it.
						if (requestCode == 1) {
							String[] proj = { MediaStore.Images.Media.DATA };
							// Queried unmanaged, as this thread closes the cursor.
							Cursor cursor = getContentResolver().query(originalUri,
									proj, null, null, null);
							if (cursor == null) {
								dialog.dismiss();
								return;
							}
							int column_index = cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();
							path = cursor.getString(column_index);
							cursor.close();
						} else {
							path = PictureHelper.getPath(
									ChoosePicsForPreparationUI.this,
									originalUri);
						}

						Bitmap bitmap = getBitmap(path);
						// Before the insert, name.size() is the picture count plus one, so with
						// two pictures chosen the copy goes to cache/3.png and replaces any older
						// file of that number.
						File file = new File(DownloadUtils.DOWNLOAD_ROOTPATH
								+ "/cache/" + (name.size()) + ".png");
						if (file.exists()) {
							file.delete();
						}
						try {
							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(file));
							bitmap.compress(Bitmap.CompressFormat.PNG, 100,
									bos);
							bos.flush();
							bos.close();
						} catch (Exception e) {
							e.printStackTrace();
							dialog.dismiss();
							return;
						}
						// The label's number is read before the insert, so the third picture gets
						// page 3, and afterwards name.size() - 1 gives the same 3 for its path.
						name.add(name.size() - 1, "第" + (name.size()) + "页");
						pics.add(pics.size() - 1, bitmap);
						filePaths.add(DownloadUtils.DOWNLOAD_ROOTPATH
								+ "/cache/" + (name.size() - 1) + ".png");
						refresh_handler.sendEmptyMessage(1);
					}

				});

			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Decodes the image downsampled so it is not larger than the screen
	private Bitmap getBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Display defDis = getWindowManager().getDefaultDisplay();
		int screenW = defDis.getWidth();
		int screenH = defDis.getHeight();
		int w = options.outWidth;
		int h = options.outHeight;

		int ww = Utils.dip2px(getBaseContext(), 100);
		int hh = Utils.dip2px(getBaseContext(), 100);
		TLog.log("图片宽：" + w + " 图片高：" + h);
		TLog.log("屏幕宽：" + screenW + " 屏幕高：" + screenH);
		TLog.log("  ww=" + ww + "  hh=" + hh);
		// Each side is divided as an integer and the larger factor wins: a 4000×3000 picture on a
		// 1080×1920 screen gives 3 and 1, so 3. A picture smaller than the screen gives 0, which
		// is raised to 1.
		int radioW = w / screenW;
		int radioH = h / screenH;
		int ratio = (radioW > radioH) ? radioW : radioH;
		if (ratio <= 0) {
			ratio = 1;
		}
		options.inSampleSize = ratio;
		TLog.log("压缩比例：" + ratio);
		// RGB_565 stores two bytes per pixel instead of four and has no alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Binds pics and name by position; getCount follows pics, so name must keep the same length.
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
				ViewGroup parent) {
			Holder holder;
			if (null == convertView) {
				holder = new Holder();
				convertView = View.inflate(getBaseContext(),
						R.layout.pic_item, null);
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

			// Every tile except the add tile gets a delete button.
			if (position != pics.size() - 1) {
				holder.delete.setVisibility(View.VISIBLE);

				holder.delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ChoosePicsForPreparationUI.this);
						builder.setTitle("提示");
						builder.setMessage("您确定要移除该图片吗");
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// position is captured when the row is bound; both lists
										// drop the same index to keep them aligned. The last
										// page's label goes, and the last page's file takes the
										// removed one's number, so the next picture's number is
										// free.
										pics.remove(position);
										String removed = filePaths.remove(position);
										// name.size() - 1 is the picture count before removal,
										// which is the highest file number. With files 1, 2, 3 and
										// tile 0 removed, 3.png is renamed to 1.png, leaving
										// [2.png, 1.png], and the next picture gets 3 again; when
										// the highest file itself was removed, it is no longer
										// listed and nothing is renamed.
										String last = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/" + (name.size() - 1) + ".png";
										if (filePaths.contains(last) && new File(last).renameTo(new File(removed))) {
											filePaths.set(filePaths.indexOf(last), removed);
										}
										name.remove(name.size() - 2);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button: {
			// filePaths is empty when the grid shows only the add tile.
			if (0 == filePaths.size()) {
				ToastUtils.show("您还没有选择任何图片");
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ChoosePicsForPreparationUI.this);
			builder.setTitle("提示");
			builder.setMessage("确定以这些图片发起备课吗");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							// Paths go back in grid order as the string array extra filePaths,
							// with result code 2.
							String[] pic = new String[filePaths.size()];
							for (int i = 0; i < filePaths.size(); i++) {
								pic[i] = filePaths.get(i);
							}
							intent.putExtra("filePaths", pic);
							setResult(2, intent);
							finish();
						}
					});
			builder.show();
			break;
		}
		}
	}
}
