/*
 * Shows and edits the public share setting of one resource, or of a listen lesson when the host
 * intent carries fromListen. getUrl picks the endpoint, and showListView parses the single record
 * into one inflated row added to the success container instead of the list view. The bottom button
 * creates a share, and the row's buttons edit or delete it. Create and edit both go through
 * showSetDialog, which stores the free/paid choice and price in the shared fields is_free and
 * tokens before setShare or setLestenShare posts them. The isUpdata flag chooses between the
 * create and update endpoints.
 */
package com.belrador.shiyouhui.ui.fragment.detail.share;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.LessionTokenInfo;
import com.belrador.shiyouhui.bean.ShareToAllInfo;
import com.belrador.shiyouhui.ui.activity.detail.ShareDetailUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class ShareToAll extends BasePagerFragment implements View.OnClickListener {

	/**
	 * Default endpoint. getUrl replaces it for listen lessons and puts the id in the query string.
	 */
	private String path = "selectShareResourceToAll.html";
	private ShareToAllInfo shareInfo;
	private int id;
	/**
	 * Shared between the dialog and the request methods. is_free is 1 for paid and 0 for free, and
	 * tokens is the price sent.
	 */
	private int is_free = 0, tokens = 0;
	private LinearLayout shareItemView;
	private boolean fromListen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be ShareDetailUI, or the cast throws.
		id = ((ShareDetailUI) getActivity()).id;
		fromListen = getActivity().getIntent().getBooleanExtra("fromListen",
				false);
	}

	@Override
	protected String getUrl() {
		sort.setVisibility(View.GONE);
		Button bottom_btn = (Button) rootView.findViewById(R.id.bottom_btn);
		bottom_btn.setVisibility(View.VISIBLE);
		bottom_btn.setText("设置分享");
		bottom_btn.setOnClickListener(this);
		// In listen mode the create button is hidden and the path carries the lesson id. getParams
		// still builds the resource params.
		if (fromListen) {
			bottom_btn.setVisibility(View.GONE);
			path = "selectMyListenLessonById.html" + "?listenLesson.id=" + id;
		}
		return path;
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("shareResource.resource_id", id);
		// setShare sends the same share_type value when creating a share.
		params.put("shareResource.share_type", 3);
		return params;
	}

	@Override
	protected void showTabs() {
		LinearLayout tabs = (LinearLayout) rootView.findViewById(R.id._tabs);
		tabs.setVisibility(View.VISIBLE);
		((TextView) tabs.getChildAt(0)).setText("是否免费");
		((TextView) tabs.getChildAt(1)).setText("价格");
		((TextView) tabs.getChildAt(2)).setText("设定时间");
		((TextView) tabs.getChildAt(3)).setText("操作");
	}

	private LessionTokenInfo lessionInfo;

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		TLog.log(result);
		// Both branches fill the same three cells of one row. Cell one is the free/paid label from
		// is_free, where 1 shows the paid label. Cell two is the price, shown as 0 when tokens is
		// null. Cell three is the part of modify_time before the first T.
		if (fromListen) {
			lessionInfo = GsonUtils.fromJson(result, LessionTokenInfo.class);
			// A null parse or missing record returns before a row is built, so nothing is added
			// and the list view stays visible.
			if (lessionInfo == null || lessionInfo.listenLessonInfo == null) {
				return;
			}
			shareItemView = (LinearLayout) View.inflate(getActivity(),
					R.layout.share_person_item, null);
			((TextView) shareItemView.getChildAt(0))
					.setText(lessionInfo.listenLessonInfo.is_free == 1 ? "付费"
							: "免费");
			if (lessionInfo.listenLessonInfo.tokens == null) {
				((TextView) shareItemView.getChildAt(1)).setText("" + 0);
			} else {
				((TextView) shareItemView.getChildAt(1))
						.setText("" + lessionInfo.listenLessonInfo.tokens);
			}
			((TextView) shareItemView.getChildAt(2))
					.setText(lessionInfo.listenLessonInfo.modify_time
							.split("T")[0]);
		} else {
			shareInfo = GsonUtils.fromJson(result, ShareToAllInfo.class);
			if (shareInfo == null || shareInfo.shareResourceInfo == null) {
				return;
			}
			shareItemView = (LinearLayout) View.inflate(getActivity(),
					R.layout.share_person_item, null);
			((TextView) shareItemView.getChildAt(0))
					.setText(shareInfo.shareResourceInfo.is_free == 1 ? "付费"
							: "免费");
			if (shareInfo.shareResourceInfo.tokens == null) {
				((TextView) shareItemView.getChildAt(1)).setText("" + 0);
			} else {
				((TextView) shareItemView.getChildAt(1))
						.setText("" + shareInfo.shareResourceInfo.tokens);
			}
			((TextView) shareItemView.getChildAt(2))
					.setText(shareInfo.shareResourceInfo.modify_time
							.split("T")[0]);
		}
		// Both row buttons route to onClick. Delete is hidden for listen lessons, so only editing
		// is offered there.
		TextView delete = (TextView) shareItemView.findViewById(R.id.delete);
		TextView updata = (TextView) shareItemView.findViewById(R.id.updata);
		delete.setOnClickListener(this);
		if (fromListen) {
			delete.setVisibility(View.GONE);
		}
		updata.setOnClickListener(this);
		// The list view is hidden and the row is appended to success. Each reload path must remove
		// the old row first, which setShare and setLestenShare do before reloading.
		listView.setVisibility(View.GONE);
		success.addView(shareItemView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete:
			delete();
			break;
		case R.id.bottom_btn:
			// A share can only be created when no record is loaded; otherwise a toast points the
			// user to editing. In listen mode this button is hidden, so this path serves resources
			// only.
			if (shareInfo == null || shareInfo.shareResourceInfo == null) {
				isUpdata = false;
				showSetDialog();
			} else {
				ToastUtils.show("已设置过分享，可修改");
			}
			break;
		case R.id.updata:
			updata();
			break;
		}
	}

	private boolean isUpdata;

	/**
	 * Sets the flag before opening the dialog, so confirming updates the existing record instead
	 * of creating one.
	 */
	private void updata() {
		isUpdata = true;
		showSetDialog();
	}

	private void delete() {
		// Reached only from the row's delete button, which exists only after a record was parsed
		// and is hidden in listen mode.
		RequestParams params = new RequestParams("shareResource.id",
				shareInfo.shareResourceInfo.id);
		SokeApi.loadData("deleteShareResource.html", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Utils.isOK judges the body, so an HTTP success whose body is not
						// accepted still shows the failure toast.
						if (!Utils.isOK(responseBody)) {
							ToastUtils.show("删除失败");
							return;
						}
						ToastUtils.show("删除成功");
						// Clearing shareInfo lets the bottom button take its create path again.
						success.removeView(shareItemView);
						shareInfo = null;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("删除失败");
					}
				});
	}

	/**
	 * Both branches build the same dialog. They differ in which record seeds is_free and in
	 * whether confirming calls setLestenShare or setShare.
	 */
	protected void showSetDialog() {
		if (fromListen) {
			// is_free is seeded from the loaded record, but tokens keeps the last value this
			// fragment sent (starting at 0), so the price field is prefilled with that rather than
			// with the record's price.
			if (lessionInfo != null && lessionInfo.listenLessonInfo != null)
				is_free = lessionInfo.listenLessonInfo.is_free;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View view = View.inflate(getActivity(), R.layout.share_item_settings,
					null);
			final RadioGroup rg2 = (RadioGroup) view.findViewById(R.id.rg2);
			final EditText setprice = (EditText) view.findViewById(R.id.setprice);
			// Switching options toggles whether the price field can take focus, so a price can
			// only be typed while the paid option is checked.
			rg2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == R.id.free)
						is_free = 0;
					else
						is_free = 1;
					boolean canEdit = is_free == 1 ? true : false;
					setprice.setFocusable(canEdit);
					setprice.setFocusableInTouchMode(canEdit);
					if (canEdit) {
						setprice.requestFocus();
						setprice.findFocus();
					}
				}
			});
			// For a paid record the paid option is checked and the price prefilled; otherwise the
			// free option is checked. check() also fires the listener above, which sets is_free to
			// match.
			boolean canEdit = is_free == 1 ? true : false;
			setprice.setFocusable(canEdit);
			setprice.setFocusableInTouchMode(canEdit);
			if (canEdit) {
				setprice.requestFocus();
				setprice.findFocus();
				setprice.setText("" + tokens);
				rg2.check(R.id.unfree);
			} else {
				rg2.check(R.id.free);
			}
			builder.setTitle("设置分享");
			builder.setView(view);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// A free confirm sends tokens 0. A paid confirm with an empty price only shows
					// a toast and sends nothing, and the dialog is already dismissed. The success
					// toasts appear right after sending, before any reply.
					if (R.id.free == rg2.getCheckedRadioButtonId()) {
						tokens = 0;
						setLestenShare();
						ToastUtils.show("设置为免费分享");
					} else {
						if (TextUtils.isEmpty(setprice.getText().toString())) {
							ToastUtils.show("请设置付费金额");
						} else {
							tokens = Integer.valueOf(setprice.getText().toString());
							setLestenShare();
							ToastUtils.show("设置为付费分享");
						}
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		} else {
			// Same flow as the listen branch, but seeded from the share record and confirmed
			// through setShare.
			if (shareInfo != null && shareInfo.shareResourceInfo != null)
				is_free = shareInfo.shareResourceInfo.is_free;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View view = View.inflate(getActivity(), R.layout.share_item_settings,
					null);
			final RadioGroup rg2 = (RadioGroup) view.findViewById(R.id.rg2);
			final EditText setprice = (EditText) view.findViewById(R.id.setprice);
			rg2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == R.id.free)
						is_free = 0;
					else
						is_free = 1;
					boolean canEdit = is_free == 1 ? true : false;
					setprice.setFocusable(canEdit);
					setprice.setFocusableInTouchMode(canEdit);
					if (canEdit) {
						setprice.requestFocus();
						setprice.findFocus();
					}
				}
			});
			boolean canEdit = is_free == 1 ? true : false;
			setprice.setFocusable(canEdit);
			setprice.setFocusableInTouchMode(canEdit);
			if (canEdit) {
				setprice.requestFocus();
				setprice.findFocus();
				setprice.setText("" + tokens);
				rg2.check(R.id.unfree);
			} else {
				rg2.check(R.id.free);
			}
			builder.setTitle("设置分享");
			builder.setView(view);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (R.id.free == rg2.getCheckedRadioButtonId()) {
						tokens = 0;
						setShare();
						ToastUtils.show("设置为免费分享");
					} else {
						if (TextUtils.isEmpty(setprice.getText().toString())) {
							ToastUtils.show("请设置付费金额");
						} else {
							tokens = Integer.valueOf(setprice.getText().toString());
							setShare();
							ToastUtils.show("设置为付费分享");
						}
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	/**
	 * isUpdata picks both the endpoint and the key. An update sends the existing record id. A
	 * create sends the resource id plus share_type 3. Both send tokens and is_free as set by the
	 * dialog.
	 */
	protected void setShare() {
		final String path;
		if (isUpdata)
			path = "redifyResourceTo.html";// shareResource.id,tokens,is_free
		 else
			path = "toSetShareResource.html";// shareResource.resource_id，
												// shareResource.share_type
												// shareResource.tokens,
												// shareResource.is_free
		RequestParams params = new RequestParams();
		// The update branch reads shareInfo.shareResourceInfo, which the edit button only offers
		// once a record is shown.
		if (isUpdata)
			params.put("shareResource.id", shareInfo.shareResourceInfo.id);
		else
			params.put("shareResource.resource_id", id);
		if (!isUpdata) {
			params.put("shareResource.share_type", 3);
		}
		params.put("shareResource.tokens", tokens);
		params.put("shareResource.is_free", is_free);
		TLog.log("params=" + params);
		SokeApi.loadData(path, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// On any HTTP success this removes the old row, gives the host activity result
				// code 1 and calls initData to load a fresh row. Unlike delete and setLestenShare,
				// the body is not checked.
				success.removeView(shareItemView);
				getActivity().setResult(1);
				initData();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("设置失败");
			}
		});
		// The flag is reset right after sending, not in the callback, so the next dialog creates
		// unless updata() sets the flag again.
		isUpdata = false;
	}

	/**
	 * Updates the listen lesson itself by id with the dialog's price and free flag. Unlike
	 * setShare there is no create path.
	 */
	protected void setLestenShare() {
		final String path = "updateListenLesson.html";// listenLesson.id，
		// listenLesson.tokens
		// listenLesson.is_free
		RequestParams params = new RequestParams();
		params.put("listenLesson.id", id);
		params.put("listenLesson.tokens", tokens);
		params.put("listenLesson.is_free", is_free);
		TLog.log("params=" + params);
		SokeApi.loadData(path, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// An exception while checking the body is caught and shown as a failure toast. On
				// success the old row is removed before reLoad, so the new row does not sit beside
				// it.
				try {
					if (Utils.isOK(responseBody)) {
						success.removeView(shareItemView);
						reLoad();
					} else {
						ToastUtils.show("设置失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("设置失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("设置失败");
			}
		});
	}
}
