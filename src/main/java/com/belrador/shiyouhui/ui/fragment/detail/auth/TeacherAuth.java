/*
 * Lets a teacher submit an authentication request, or review one already filed, inside a pager
 * fragment. Two layouts are inflated up front, and showListView swaps one of them into success
 * depending on the parsed detail JSON: outer state "3" shows the submission form, and any other
 * state shows the read-only status view. The form collects one certificate image (request code 1)
 * and any number of extra images (request code 2) through the gallery picker, and the organisation
 * list from getOrgInfo fills the spinner. Submitting runs local validation, then checkOrg, then
 * sureToCommit, whose background socket upload reports back through uploadHandler.
 */
package com.belrador.shiyouhui.ui.fragment.detail.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.FormFile;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.bean.TeacherAuthInfo;
import com.belrador.shiyouhui.ui.activity.detail.TeacherAuthManageUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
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

import org.apache.http.Header;

/**
 * 教师个人信息认证
 */
public class TeacherAuth extends BasePagerFragment implements View.OnClickListener {
	
	private View unAuth;//未认证
	private Spinner orgs;// 机构
	private ImageView teach_provide;// 教师资格证图片
	private ImageView other_provide;// 其它图片
	private TextView other_counts;
	private TextView delete;
	private TextView add;
	private TextView commit;

	/**
	 * Paths of the extra images in pick order; the last entry is the one shown in other_provide,
	 * and delete removes from the end.
	 */
	private List<String> other_pics = new ArrayList<>();

	/**
	 * Spinner labels where index 0 is a placeholder, so spinner position p maps to orgList entry p
	 * - 1.
	 */
	private String[] org_names;

	private List<OrgListInfo.OrgInfoList> orgList = new ArrayList<>();

	/**
	 * File path of the chosen certificate image; it stays null until a pick with request code 1,
	 * and commit refuses to proceed while it is null.
	 */
	private String teacher_pic;// 教师证明图片

	
	private View authed;//已认证
	private ImageView teach_provide1;// 教师资格证图片
	private ImageView other_provide1;// 其它图片
	private TextView other_counts1;
	private LinearLayout state;//审核进度
	private LinearLayout passtime;//认证通过时间
	private TextView cancel;// 取消机构认证
	private TextView org_name;//机构名称

	/**
	 * Set by showListView; cancel reads its inner id and the management screen receives it as the
	 * "info" extra, so both rely on an earlier successful parse.
	 */
	private TeacherAuthInfo teacherAuthInfo;// 用来保存认证信息
	
	/**
	 * Besides returning the detail endpoint name, hides the base sort and list views and starts
	 * the separate organisation list request that fills the spinner.
	 */
	@Override
	protected String getUrl() {
		// 获取认证详情
		sort.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		getOrgInfo();
		return "selectTeacherAuthInfoById.html";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		
		//未认证
		unAuth = View.inflate(getActivity(), R.layout.teacher_auth, null);
		// The spinner is taken as child 0 of the R.id.org container, so the layout must keep it
		// first.
		orgs = (Spinner) ((LinearLayout) unAuth.findViewById(R.id.org)).getChildAt(0);
		teach_provide = (ImageView) unAuth.findViewById(R.id.teach_provide);
		other_provide = (ImageView) unAuth.findViewById(R.id.other_provide);
		other_counts = (TextView) unAuth.findViewById(R.id.other_counts);
		delete = (TextView) unAuth.findViewById(R.id.delete);
		add = (TextView) unAuth.findViewById(R.id.add);
		commit = (TextView) unAuth.findViewById(R.id.commit);
		teach_provide.setOnClickListener(this);
		other_provide.setOnClickListener(this);
		delete.setOnClickListener(this);
		add.setOnClickListener(this);
		commit.setOnClickListener(this);
		
		//认证完成
		authed = View.inflate(getActivity(), R.layout.teacher_auth_commited, null);
		teach_provide1 = (ImageView) authed.findViewById(R.id.teach_provide1);
		other_provide1 = (ImageView) authed.findViewById(R.id.other_provide1);
		other_provide1.setOnClickListener(this);
		other_counts1 = (TextView) authed.findViewById(R.id.other_counts1);
		state = (LinearLayout) authed.findViewById(R.id.state);
		passtime = (LinearLayout) authed.findViewById(R.id.passtime);
		cancel = (TextView) authed.findViewById(R.id.cancel);
		org_name = (TextView) authed.findViewById(R.id.org_name);

		other_counts1.setOnClickListener(this);
		cancel.setOnClickListener(this);

		
		// Both layouts are built before delegating, so either can be swapped into success later
		// without inflating again.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	/**
	 * A parse failure switches to the error state and returns before teacherAuthInfo is read.
	 */
	@Override
	protected void showListView() {
		try {
			teacherAuthInfo = GsonUtils.fromJson(result, TeacherAuthInfo.class);

		} catch (Exception e) {
			currentState = BasePagerFragment.NetState.STATE_ERROR;
			switchView(currentState);
			return;
		}
		//状态3表示没有认证
		if ("3".equals(teacherAuthInfo.state)) {
			// removeAllViews before addView keeps exactly one of the two layouts in success, and
			// it detaches the other layout so it can be added again on a later load.
			success.removeAllViews();
			success.addView(unAuth);
		} else {
			success.removeAllViews();
			success.addView(authed);
			
			org_name.setText("机构名："+teacherAuthInfo.teacherAuthInfoTo.org_name);
			
			// Inner state 1 marks pending review and 2 marks approval. Approval also shows the
			// pass time, with its "T" separator replaced by a space, and hides the cancel button.
			// Any other value keeps the layout defaults.
			if (teacherAuthInfo.teacherAuthInfoTo.state == 1) {
				((TextView) state.getChildAt(1)).setTextColor(Color.parseColor("#eb4f38"));
				((TextView) state.getChildAt(1)).setText("审核中...");
			} else if (teacherAuthInfo.teacherAuthInfoTo.state == 2) {
				((TextView) state.getChildAt(1)).setTextColor(Color.parseColor("#eb4f38"));
				((TextView) state.getChildAt(1)).setText("认证通过");
				((TextView) passtime.getChildAt(1)).setTextColor(Color.parseColor("#eb4f38"));
				((TextView) passtime.getChildAt(1)).setText(teacherAuthInfo.teacherAuthInfoTo.handle_time.replace("T", " "));
				passtime.setVisibility(View.VISIBLE);
				cancel.setVisibility(View.GONE);
			}
			String url1 = "upload/commonUser/" 
						+ teacherAuthInfo.teacherAuthInfoTo.file_path + "/" 
						+ teacherAuthInfo.teacherAuthInfoTo.user_stag + "/teacherAuth/" 
						+ teacherAuthInfo.teacherAuthInfoTo.teacher_prove;
			String url2 = "upload/commonUser/" 
						+ teacherAuthInfo.teacherAuthInfoTo.file_path + "/" 
						+ teacherAuthInfo.teacherAuthInfoTo.user_stag + "/teacherAuth/" 
						+ teacherAuthInfo.teacherAuthInfoMoreList.get(teacherAuthInfo.teacherAuthInfoMoreList.size() - 1).teacher_auth_pic_name;
			TLog.log("url1=" + url1 + "------url2=" + url2);
			// getAbsoluteApiUrl turns each relative path into a full URL before the image loader
			// fetches it.
			ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(url1), teach_provide1, ImageLoaderOptionUtils.img_options);
			ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(url2), other_provide1, ImageLoaderOptionUtils.img_options);
			other_provide1.setOnClickListener(this);
			other_counts1.setText("荣誉证书（" + teacherAuthInfo.teacherAuthInfoMoreList.size() + "张）");
		}

	}
	
	/**
	 * 获取机构列表
	 */
	private void getOrgInfo() {
		// Every failure path (a non-OK body, a parse exception or an HTTP failure) shows the same
		// toast and leaves the spinner's previous adapter in place.
		SokeApi.loadData("selectTeacherAuthOrgList.html", null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						OrgListInfo orgInfo = GsonUtils.fromJson(responseBody, OrgListInfo.class);
						orgList.clear();
						orgList.addAll(orgInfo.orgInfoList);

						// Example: three organisations give a four-slot array, with the
						// placeholder at slot 0 and orgList entries 0 to 2 at slots 1 to 3.
						org_names = new String[orgList.size() + 1];// 首项为“请选择机构”
						org_names[0] = "请选择机构";

						for (int i = 0; i < org_names.length - 1; i++) {
							org_names[i + 1] = orgList.get(i).org_name;
						}

						orgs.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, org_names));
					} else {
						ToastUtils.show("获取机构信息失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("获取机构信息失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("获取机构信息失败");
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Request code 1 routes the picked image to the certificate slot in onActivityResult.
		case R.id.teach_provide:
			Intent photo1 = new Intent(Intent.ACTION_PICK, null);

			photo1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(photo1, 1);
			break;
		// The preview and the count label of the authenticated view both open the management
		// screen with the parsed info and show=true.
		case R.id.other_provide1:
		case R.id.other_counts1:
			Intent intent = new Intent(getActivity(), TeacherAuthManageUI.class);
			intent.putExtra("info", teacherAuthInfo);
			intent.putExtra("show", true);
			startActivity(intent);
			break;

		// The extra-image preview and the add button both use request code 2, so each pick appends
		// one more path instead of replacing one.
		case R.id.other_provide:
			Intent photo2 = new Intent(Intent.ACTION_PICK, null);

			photo2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(photo2, 2);
			break;

		case R.id.delete:
			// Delete does nothing on an empty list. With one image it restores the default picture
			// and the original label.
			if (other_pics.size() != 0) {
				if (other_pics.size() == 1) {
					other_provide.setImageResource(R.drawable.img_default);
					other_pics.remove(0);
					other_counts.setText("荣誉证明（可多张）");
				} else {
					// With several images, the preview falls back to the second-to-last path
					// before the last one is removed. Example: [a, b, c] shows b, leaves [a, b],
					// and the label reads 2.
					String path = other_pics.get(other_pics.size() - 2);
					// 避免oom
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);
					options.inJustDecodeBounds = false;
					int w = options.outWidth;
					int h = options.outHeight;
					int ww = Utils.dip2px(getActivity(), 150);
					int hh = Utils.dip2px(getActivity(), 150);
					TLog.log("图片宽：" + w + " 图片高：" + h);
					TLog.log("  ww=" + ww + "  hh=" + hh);
					// Integer division gives a whole-number reduction factor per axis, and the
					// larger one wins. Example: a 3000x2000 image against a 450px box gives scaleX
					// 6 and scaleY 4, so inSampleSize is 6.
					int scaleX = w / ww;
					int scaleY = h / hh;
					int scale = 1;
					if (scaleX > scaleY) {
						scale = scaleX;
					} else {
						scale = scaleY;
					}
					// An image smaller than the 150dp box gives 0 on both axes, so the factor is
					// clamped to 1, meaning no downsampling.
					if (scale <= 0) {
						scale = 1;
					}
					options.inSampleSize = scale;
					TLog.log("压缩比例：" + scale);
					// RGB_565 uses two bytes per pixel, half of the default ARGB_8888, and gives
					// up the alpha channel.
					options.inPreferredConfig = Bitmap.Config.RGB_565;

					options.inPurgeable = true;
					options.inInputShareable = true;
					Bitmap bitmap1 = BitmapFactory.decodeFile(path, options);


					other_provide.setImageBitmap(bitmap1);
					other_pics.remove(other_pics.size() - 1);
					
					other_counts.setText("荣誉证明（已选" + other_pics.size() + "张）");
				}
			}
			break;

		case R.id.add:
			Intent photo = new Intent(Intent.ACTION_PICK, null);

			photo.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(photo, 2);
			break;

		case R.id.commit:
			// Checks run in order and stop at the first gap: organisation, then certificate, then
			// at least one extra image. Only a complete form reaches the server-side organisation
			// check.
			if (orgs.getSelectedItemPosition() == 0) {
				ToastUtils.show("您还没有选择机构");

			} else if (teacher_pic == null) {
				ToastUtils.show("您还没有选择教师资格证");

			} else if (other_pics.size() == 0) {
				ToastUtils.show("您还没有选择荣誉证书");

			} else {
				checkOrg();// 检查所选机构是否已在后台认证
			}
			break;
		// Only the positive button of the confirmation dialog sends the delete request for the
		// current authentication id. A successful reply calls reLoad.
		case R.id.cancel:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("提示");
			builder.setMessage("确定取消认证吗");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SokeApi.loadData("deleteTeacherAuthInfo.html?teacherAuthInfo.id=" + teacherAuthInfo.teacherAuthInfoTo.id, null, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

							try {
								if (Utils.isOK(responseBody)) {
									reLoad();
								} else {
									ToastUtils.show("取消认证失败");
								}
							} catch (Exception e) {
								ToastUtils.show("取消认证失败");
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							ToastUtils.show("取消认证失败");
						}
					});
				}
			});
			builder.show();
			break;
		default:
			break;
		}
	}

	// 选择机构后先检查该机构是否已在后台认证，不在的话，提醒该机构尚未认证
	private void checkOrg() {
		// Position minus one skips the placeholder; the commit checks keep position 0 from
		// reaching here.
		final int orgId = orgList.get(orgs.getSelectedItemPosition() - 1).id;
		SokeApi.loadData("judgeTeacherAuthInfo.html", new RequestParams("teacherAuthInfo.org_id", orgId), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// Only an OK reply proceeds to the upload. Otherwise the chosen organisation
					// is reported as not yet authenticated.
					if (Utils.isOK(responseBody)) {

						sureToCommit();
					} else {
						ToastUtils.show("所选机构尚未认证");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("检测机构错误");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});

	}

	/**
	 * Builds the multipart form from the organisation id as a text field plus two file groups: the
	 * certificate under teacher_prove_pic, and every extra image under prove_pic in pick order.
	 */
	protected void sureToCommit() {
		final Map<String, String> parames = new HashMap<>();

		final List<FormFile[]> formFiles = new ArrayList<>();// 存放文件数据

		parames.put("teacherAuthInfo.org_id", orgList.get(orgs.getSelectedItemPosition() - 1).id + "");// 需要上传给服务器的参数
		// 设置文件上传
		File tch_pic = new File(teacher_pic);

		FormFile teacher_pro = new FormFile(tch_pic.getName(), tch_pic, "teacher_prove_pic", "image/*");// 老师资格证认证
		formFiles.add(new FormFile[] { teacher_pro });

		FormFile others[] = new FormFile[other_pics.size()];// 其他荣誉证书的证明图片
		for (int i = 0; i < others.length; i++) {
			File file = new File(other_pics.get(i));
			others[i] = new FormFile(file.getName(), file, "prove_pic", "image/*");
		}
		formFiles.add(others);

		// A full-screen loading overlay covers the form during the upload.
		FrameLayout loading = (FrameLayout) View.inflate(getActivity(), R.layout.loading, null);

		// textView and uploadPopup must be set before the upload thread starts, because uploadHandler
		// uses them for progress and dismissal.
		textView = (TextView) loading.findViewById(R.id.tv);
		textView.setVisibility(View.VISIBLE);// 显示上传进度
		textView.setText("上传中，请稍等...");

		uploadPopup = new PopupWindow(loading, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Being focusable with outside touches off, the full-screen popup stops further taps on
		// the form until uploadHandler dismisses it on message 2 or 3.
		uploadPopup.setFocusable(true);
		uploadPopup.setTouchable(true);
		uploadPopup.setOutsideTouchable(false);

		// The popup is anchored to rootView, so the fragment's view must already exist when commit
		// is tapped.
		uploadPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		// The socket upload runs off the main thread. Progress and completion come back only as
		// uploadHandler messages, and a thrown exception is turned into message 3.
		ThreadUtils.runInThread(new Runnable() {

			@Override
			public void run() {
				try {
					// 使用Socket实现上传
					SocketHttpRequester.post(ApiHttpClient.getAbsoluteApiUrl("uploadTeacherAuthInfo.html"), parames, formFiles, uploadHandler, null);
				} catch (Exception e) {
					e.printStackTrace();
					uploadHandler.sendEmptyMessage(3);
				}
			}
		});

	}

	/**
	 * Shared between sureToCommit and uploadHandler, and assigned on the main thread before the
	 * upload thread starts.
	 */
	private TextView textView;
	private PopupWindow uploadPopup;

	// 2：上传完成，3：上传失败，其它：上传进度
	private Handler uploadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Message 2 dismisses the overlay and calls reLoad to show the new state. Message 3
			// only dismisses it, leaving the form as filled so the user can retry.
			if (msg.what == 2) {
				if (uploadPopup != null && uploadPopup.isShowing()) {
					uploadPopup.dismiss();
				}
				
				reLoad();
			} else if (msg.what == 3) {
				if (uploadPopup != null && uploadPopup.isShowing()) {
					uploadPopup.dismiss();
				}
			} else {
				// arg1 and arg2 are read as bytes done and bytes total, and multiplying before
				// dividing keeps integer precision. Example: 512 of 2048 gives 512*100/2048 = 25%.
				textView.setText("当前上传进度：" + msg.arg1 * 100 / msg.arg2 + "%");
			}

		}

	};

	/**
	 * The result code is not checked; a non-null data Intent is what allows each request code to
	 * be handled.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 老师资格证上传
		if (requestCode == 1 && data != null) {
			// The picker returns a content URI, which is resolved to a file path through the DATA
			// column because both decoding and the upload work on file paths.
			Uri originalUri = data.getData(); // 获得图片的uri

			String[] proj = { MediaStore.Images.Media.DATA };
			// 查询android多媒体数据库
			@SuppressWarnings("deprecation")
			Cursor cursor = getActivity().managedQuery(originalUri, proj, null, null, null);
			// 图片路径所在列的索引
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// 将光标移至开头 ，这个很重要，不小心很容易引起越界
			cursor.moveToFirst();
			String path = cursor.getString(column_index);
			teacher_pic = path;

			// 避免oom
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The first decode only fills outWidth and outHeight without allocating pixels.
			// Clearing the flag afterwards makes the second decode return a real bitmap.
			BitmapFactory.decodeFile(path, options);
			options.inJustDecodeBounds = false;
			int w = options.outWidth;
			int h = options.outHeight;
			int ww = Utils.dip2px(getActivity(), 150);
			int hh = Utils.dip2px(getActivity(), 150);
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
			TLog.log("压缩比例：" + scale);
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			options.inPurgeable = true;
			options.inInputShareable = true;
			// Each certificate pick replaces both the stored path and the preview, so only the
			// latest certificate is uploaded.
			teach_provide.setImageBitmap(BitmapFactory.decodeFile(path, options));

		}

		// 其他证明材料的上传
		if (requestCode == 2 && data != null) {
			Uri originalUri = data.getData(); // 获得图片的uri

			String[] proj = { MediaStore.Images.Media.DATA };
			// 查询android多媒体数据库
			@SuppressWarnings("deprecation")
			Cursor cursor = getActivity().managedQuery(originalUri, proj, null, null, null);
			// 图片路径所在列的索引
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// 将光标移至开头 ，这个很重要，不小心很容易引起越界
			cursor.moveToFirst();
			String path = cursor.getString(column_index);

			// 避免oom
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inJustDecodeBounds = false;
			int w = options.outWidth;
			int h = options.outHeight;
			int ww = Utils.dip2px(getActivity(), 150);
			int hh = Utils.dip2px(getActivity(), 150);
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
			TLog.log("压缩比例：" + scale);
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			options.inPurgeable = true;
			options.inInputShareable = true;
			other_provide.setImageBitmap(BitmapFactory.decodeFile(path, options));
			// Unlike request 1, which overwrites teacher_pic, each pick here appends, so the list
			// grows by one per handled pick.
			other_pics.add(path);
			other_counts.setText("荣誉证明（已选" + other_pics.size() + "张）");

		}
		// Passing the result on lets the base class handle it as well.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
