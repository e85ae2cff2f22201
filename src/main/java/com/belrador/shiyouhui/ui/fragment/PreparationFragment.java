/*
 * Hosts the lesson-preparation pager and sets up its title bar. Three checked tabs choose which
 * listing preparePagers[1] shows, and a launch button opens the creation flow that fits the
 * current page. Tab clicks go through changInfo, which keeps one tab checked and gives the
 * TotalPreparation page a new request path. Creation screens are started for a result, and
 * onActivityResult uses the request and result codes to reload fixed pages (0, 2, 6) of the
 * adapter's preparePagers array or to upload a chosen file.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.ui.activity.CreatePublicPreparation;
import com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreFirstStep;
import com.belrador.shiyouhui.ui.activity.createperosonalpreparation.CreatePersonalPreFirst;
import com.belrador.shiyouhui.ui.activity.detail.CreatePreperationGroupUI;
import com.belrador.shiyouhui.ui.adapter.PreparationAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.TotalPreparation;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PreparationFragment extends ContentBaseFragment {

	private CheckedTextView left;
	private CheckedTextView right;
	private CheckedTextView middle;
	/**
	 * Index of the tab taken as checked: 0 collective, 1 public, 2 personal. It starts at 0, so
	 * changInfo assumes the left tab is the checked one before any click.
	 */
	private int current_position = 0;

	@Override
	protected FragmentStatePagerAdapter getAdapter() {
		return new PreparationAdapter(getFragmentManager());
	}

	@Override
	protected CharSequence getTitle() {
		return "备课";
	}

	@Override
	// 初始化标题栏的内容
	protected void initBar() {
		super.initBar();
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		left = (CheckedTextView) title_bar.findViewById(R.id.left);
		right = (CheckedTextView) title_bar.findViewById(R.id.right);
		middle = (CheckedTextView) title_bar.findViewById(R.id.middle);
		middle.setVisibility(View.VISIBLE);
		left.setText("集体");
		middle.setText("公开");
		right.setText("个人");
		// Each tab acts only when it is not already checked. Clicking the active tab again
		// therefore never toggles it off, and current_position stays in step with the check marks.
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!left.isChecked()) {
					changInfo(0);
				}
			}
		});
		middle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!middle.isChecked()) {
					changInfo(1);
				}
			}
		});
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!right.isChecked()) {
					changInfo(2);
				}
			}
		});
		((TextView) title_bar.getChildAt(1)).setText("发起");
		title_bar.getChildAt(3).setVisibility(View.GONE);
		title_bar.getChildAt(0).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setVisibility(View.GONE);
		// 根据切换的页面调整标题栏右侧控件的显示
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Pages 0, 2 and 3 show title-bar child 0 and hide child 3, and page 1 swaps them.
				// Child 1 is hidden on pages 0 to 3, the same state set just above for the first
				// page.
				switch (position) {
				case 0:
					title_bar.getChildAt(3).setVisibility(View.GONE);
					title_bar.getChildAt(0).setVisibility(View.VISIBLE);
					title_bar.getChildAt(1).setVisibility(View.GONE);
					break;
				case 1:
					title_bar.getChildAt(0).setVisibility(View.GONE);
					title_bar.getChildAt(3).setVisibility(View.VISIBLE);
					title_bar.getChildAt(1).setVisibility(View.GONE);
					break;
				case 2:
				case 3:
					title_bar.getChildAt(3).setVisibility(View.GONE);
					title_bar.getChildAt(0).setVisibility(View.VISIBLE);
					title_bar.getChildAt(1).setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		title_bar.getChildAt(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The page is read from pager at click time, so the action always fits the page on
				// screen.
				deal(pager.getCurrentItem());
			}
		});
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Closes the whole hosting activity, not just this fragment.
				getActivity().finish();
			}
		});

	}

	/**
	 * Moves the check mark by toggling the old tab off and the new one on. For example, with
	 * current 0 a middle click unchecks left, checks middle and sets current_position to 1. It
	 * then gives the TotalPreparation at preparePagers[1] the endpoint for the checked tab; the
	 * cast throws if that slot holds another type.
	 */
	protected void changInfo(int position) {
		switch (current_position) {
		case 0:
			left.toggle();
			break;
		case 1:
			middle.toggle();
			break;
		case 2:
			right.toggle();
			break;
		default:
			break;
		}
		switch (position) {
		case 0:
			left.toggle();
			break;
		case 1:
			middle.toggle();
			break;
		case 2:
			right.toggle();
			break;
		default:
			break;
		}
		current_position = position;
		TotalPreparation fragment = (TotalPreparation) ((PreparationAdapter)adapter).preparePagers[1];
		// The branch is chosen by check state, so when neither left nor middle is checked the
		// personal path is used. Only that case passes true to changeRang, and it leaves isPublic
		// unchanged.
		if (left.isChecked()) {
			fragment.path = "getAllOrderPreparation";
			fragment.isPublic = false;
			fragment.changeRang(false);
		} else if (middle.isChecked()) {
			fragment.path = "getAllCoordinaryOpenForOthers";
			fragment.isPublic = true;
			fragment.changeRang(false);
		} else {
			fragment.path = "coordinaryIndividualLessonplan/selectIndividualLessonList";
			fragment.changeRang(true);
		}
	}

	/**
	 * Request codes tell the results apart in onActivityResult: 1 for collective, 2 for public or
	 * personal, 3 for a new group. Pages past 3 do nothing.
	 */
	protected void deal(int currentItem) {
		switch (currentItem) {
		case 0:
		case 1:// 前两页的发起点击事件一样
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String[] items = new String[] { "集体备课", "公开备课", "个人备课" };
			builder.setTitle("提示");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// arg1 is the index of the tapped entry in items, so the order of that array
					// must match these cases.
					switch (arg1) {
					case 0:
						startPreperation();
						break;
					case 1:
						// 公开备课
						Intent intent = new Intent(getActivity(), CreatePublicPreparation.class);
						startActivityForResult(intent, 2);
						break;
					case 2:
						// 个人备课
						Intent personalIntent = new Intent(getActivity(), CreatePersonalPreFirst.class);
						startActivityForResult(personalIntent, 2);
						break;
					default:
						break;
					}
				}
			});
			builder.show();
			break;
		case 2:
		case 3:
			// 创建备课组
			Intent intent = new Intent(getActivity(), CreatePreperationGroupUI.class);
			startActivityForResult(intent, 3);
			break;
		default:
			break;
		}

	}
	/**
	 * 开始备课
	 */
	protected void startPreperation() {
		// A state of 2 shows the join-or-create dialog, and any other state opens the first
		// creation step with request code 1. A body with no integer state throws JSONException and
		// shows a data-error toast.
		SokeApi.loadData("isPreparationLessonOk.html", null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String result = new String(arg2);
				try {
					JSONObject json = new JSONObject(result);
					int state = json.getInt("state");
					if (state == 2) {
						showDialog();
					} else {
						try {
							Intent intent = new Intent(getActivity(), CreatePreFirstStep.class);
							startActivityForResult(intent, 1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.show("数据异常");
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});

	}

	/**
	 * Joining switches the pager to page 2. Creating opens the group screen with startActivity, so
	 * that path returns no result and does not trigger the page-2 reload in onActivityResult.
	 */
	protected void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示：");
		builder.setMessage("您未加入备课组，或备课组人员少于2人");
		builder.setPositiveButton("加入备课组", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				pager.setCurrentItem(2);
			}
		});
		builder.setNegativeButton("创建备课组", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(getActivity(), CreatePreperationGroupUI.class);
				startActivity(intent);
			}
		});
		builder.create().show();

	}

	private File edu_file;
	private String edufile_path;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		TLog.log("requestCode=" + requestCode + "-----resultCode=" + resultCode);
		// The request code is ignored here, so any started screen that returns result code 1
		// reloads page 0.
		if (resultCode == 1) {
			BasePagerFragment fragment = (BasePagerFragment) ((PreparationAdapter) adapter).preparePagers[0];
			fragment.reLoad();
		}
		if (requestCode == 3 && resultCode == 2) {
			BasePagerFragment fragment = (BasePagerFragment) ((PreparationAdapter) adapter).preparePagers[2];
			fragment.reLoad();
		}
		// A code-4 result carries a file path under "filepath". The file is posted as analysisFile
		// together with its name. A null Intent ends the method early.
		if (requestCode == 4) {
			if (data == null) {
				TLog.log("date=" + data);
				return;
			}
			edufile_path = data.getStringExtra("filepath");
			edu_file = new File(edufile_path);
			RequestParams params = new RequestParams("analysisFileFileName", edu_file.getName());
			try {
				params.put("analysisFile", edu_file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			final ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setTitle("提示");
			dialog.setMessage("正在上传文件请稍等");
			// Not cancelable, so the dialog stays up until onFinish, which the handler runs after
			// either success or failure.
			dialog.setCancelable(false);
			dialog.show();
			SokeApi.loadData("uploadAnalysisFile", params, new AsyncHttpResponseHandler() {
				@Override
				public void onFinish() {
					dialog.dismiss();
					super.onFinish();
				}

				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					try {
						JSONObject json = new JSONObject(new String(arg2));
						String state = json.getString("state");
						// state is read as a string. "1" reloads preparePagers[6], "4" reports a
						// file that does not meet the requirements, and "5" a file that is too
						// large. "2", "3" and any other value give a generic failure. Bad JSON or
						// a missing state goes to the catch, which shows the same failure toast.
						if ("1".equals(state)) {
							BasePagerFragment fragment = (BasePagerFragment) ((PreparationAdapter) adapter).preparePagers[6];
							fragment.reLoad();
						} else if ("2".equals(state)) {
							ToastUtils.show("上传文件失败");
						} else if ("3".equals(state)) {
							ToastUtils.show("上传文件失败");
						} else if ("4".equals(state)) {
							ToastUtils.show("文件不符合要求");
						} else if ("5".equals(state)) {
							ToastUtils.show("文件过大");
						} else {
							ToastUtils.show("上传文件失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("上传文件失败");
					}
				}

				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					ToastUtils.show("网络异常");
				}
			});
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
