/*
 * Shows the organizations that one resource or listen lesson is shared with, and lets the user
 * reprice, delete or search those shares. The fragment fills in BasePagerFragment's hooks: getUrl
 * and getParams build the request, and showListView renders the response held in result. The
 * intent extra fromListen picks one of two modes. Resource mode uses ShareInfo, MyAdapter,
 * showDialog, setShare and delete; listen mode uses ShareListenInfo, MyListenAdapter,
 * showDialog4Listen, setListenShare and deleteListen. The dialogs write the shared fields is_free
 * and tokens, and the request methods read them right after, so a dialog must run before its
 * request.
 */
package com.belrador.shiyouhui.ui.fragment.detail.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ShareInfo;
import com.belrador.shiyouhui.bean.ShareListenInfo;
import com.belrador.shiyouhui.ui.activity.detail.ShareDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.ShareOrgSearchUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

public class ShareToOrg extends BasePagerFragment implements OnClickListener {

	/**
	 * Price string sent with an update request. The dialog's confirm button sets it to "0" for a
	 * free share, or to the typed text for a paid one.
	 */
	private String tokens;
	/**
	 * Free flag, where 0 means free and 1 means paid. It is seeded from the row when a dialog
	 * opens, rewritten by the radio group, then sent by setShare or setListenShare.
	 */
	private int is_free;
	/**
	 * Mirrors is_free == 1 and decides whether the price field can take focus.
	 */
	boolean isPaid;
	/**
	 * Id of the resource or listen lesson, read from the host ShareDetailUI. It goes into both the
	 * listen URL and the request params.
	 */
	private int id;
	private MyAdapter adapter;
	private ShareInfo shareInfo;
	/**
	 * Endpoint used in resource mode; getUrl replaces it in listen mode or while a search is
	 * active.
	 */
	private String path = "getOrgShareResource.html";
	private boolean fromListen = false;
	private ShareListenInfo shareListenInfo;
	private MyListenAdapter listenAdapter;
	/**
	 * Set only in listen mode by the search button. A successful listen delete or update clears
	 * it, so the next reload shows the full list again.
	 */
	private boolean isSearch = false;
	/**
	 * Search text, captured from the input box when the search button is clicked.
	 */
	private String def;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host activity to be ShareDetailUI; any other host throws
		// ClassCastException here.
		id = ((ShareDetailUI) getActivity()).id;
		fromListen = getActivity().getIntent().getBooleanExtra("fromListen",
				false);
	}

	/**
	 * Besides returning the path, this hides the ordering views and wires the search button each
	 * time it runs. In listen mode the id and page go in the query string; for example, id 7 on
	 * page 2 gives "selectShareListenLessonByOrg.html?page.listen_lesson_id=7&page.currentPage=2".
	 */
	@Override
	protected String getUrl() {
		rootView.findViewById(R.id.order_file).setVisibility(View.GONE);
		rootView.findViewById(R.id.order_type).setVisibility(View.GONE);
		search.setOnClickListener(this);
		et.setHint("机构名/所在地");

		if (fromListen) {
			path = "selectShareListenLessonByOrg.html?page.listen_lesson_id="
					+ id + "&page.currentPage=" + currentPage;
		}
		// Checked after the listen branch, so an active search overrides the listing URL.
		if (isSearch) {
			path = "searchShareListenLessonByOrg.html";
		}
		return path;
	}

	@Override
	protected void showTabs() {
		LinearLayout tabs = (LinearLayout) rootView.findViewById(R.id._tabs);
		tabs.setVisibility(View.VISIBLE);
		((TextView) tabs.getChildAt(0)).setText("机构名");
		((TextView) tabs.getChildAt(1)).setText("是否免费");
		((TextView) tabs.getChildAt(2)).setText("价格");
		((TextView) tabs.getChildAt(3)).setText("操作");
	}

	/**
	 * Three cases. A search sends page, text and lesson id. Listen mode's first page sends no
	 * params, because getUrl already put id and page in the URL. Every other request sends the
	 * resource id with share_type 1.
	 */
	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		if (isSearch) {
			params.put("page.currentPage", currentPage);
			params.put("page.defaultString", def);
			params.put("page.listen_lesson_id", id);
		} else {
			if (fromListen && currentPage == 1) {
				params = null;
			} else {
				params.put("shareResource.resource_id", id);
				params.put("shareResource.share_type", 1);
			}
		}
		return params;
	}

	/**
	 * Parses result for the current mode, then either shows the empty view when nums is 0 or
	 * appends the rows and updates the total. In listen mode a parse failure shows a toast and
	 * leaves the list as it was.
	 */
	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		if (result != null) {
			if (fromListen) {
				try {
					shareListenInfo = GsonUtils.fromJson(result,
							ShareListenInfo.class);
				} catch (Exception e) {
					ToastUtils.show("数据异常");
					return;
				}
				// The list is cleared only on a fresh load, so load-more pages append to the rows
				// already shown.
				if (!isLoadMore) {
					list.clear();
				}
				if (shareListenInfo.nums == 0) {
					TLog.log("没有分享给任何机构");
					listView.setVisibility(View.GONE);
					noDataView.setVisibility(View.VISIBLE);
					((TextView) noDataView.findViewById(R.id.nodata_info))
							.setText("没有分享给任何机构");
				} else {
					noDataView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					list.addAll(shareListenInfo.shareListenLessonList);
					setTotal_nums(shareListenInfo.nums);
					// The adapter is built on the first non-empty load and reused after that;
					// later loads only notify it and clear isLoadMore.
					if (listenAdapter != null) {
						listenAdapter.notifyDataSetChanged();
						if (isLoadMore) {
							isLoadMore = false;
						}
					} else {
						listenAdapter = new MyListenAdapter(list, getActivity());
						listView.setAdapter(listenAdapter);
					}
				}
			} else {
				shareInfo = GsonUtils.fromJson(result, ShareInfo.class);
				if (!isLoadMore) {
					list.clear();
				}
				if (shareInfo.nums == 0) {
					TLog.log("没有分享给任何机构");
					listView.setVisibility(View.GONE);
					noDataView.setVisibility(View.VISIBLE);
					((TextView) noDataView.findViewById(R.id.nodata_info))
							.setText("没有分享给任何机构");
				} else {
					noDataView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					// If nums is nonzero but the page holds no rows, the existing adapter is
					// refreshed and the method returns without updating the total.
					if (shareInfo.resourceToList == null
							|| shareInfo.resourceToList.size() == 0) {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					} else {
						list.addAll(shareInfo.resourceToList);
						setTotal_nums(shareInfo.nums);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							if (isLoadMore) {
								isLoadMore = false;
							}
						} else {
							adapter = new MyAdapter(list, getActivity());
							listView.setAdapter(adapter);
						}
					}
				}
			}
		}
	}

	/**
	 * Renders listen-lesson shares as rows with name, free label, price, delete and edit buttons.
	 */
	class MyListenAdapter extends
			ListViewBaseAdapter<ShareListenInfo.ShareListenLessonList> {
		public MyListenAdapter(
				List<ShareListenInfo.ShareListenLessonList> list,
				Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder;
			// Listeners are attached once per inflated view. Because a recycled view can show any
			// row, each click reads its row position from the button's tag rather than from a
			// captured index.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.share_person_item,
						null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.isfree = (TextView) convertView
						.findViewById(R.id.isfree);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.delete = (TextView) convertView
						.findViewById(R.id.delete);
				holder.delete.setVisibility(View.VISIBLE);
				holder.delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteListen(list.get((Integer) v.getTag()));
					}
				});
				holder.updata = (TextView) convertView
						.findViewById(R.id.updata);
				holder.updata.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog4Listen(list.get((Integer) v.getTag()));
					}
				});
				holder.updata.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Tags are reset on every bind, so a reused view points at its new position; without
			// this a click would act on the row it showed before.
			holder.delete.setTag(position);
			holder.updata.setTag(position);
			// A row whose create_time is null or empty gets no delete button. Visibility is set in
			// both branches because a recycled view keeps whatever the previous row left.
			if (list.get(position).create_time == null
					|| TextUtils.isEmpty(list.get(position).create_time)) {
				holder.delete.setVisibility(View.GONE);
			} else {
				holder.delete.setVisibility(View.VISIBLE);
			}
			holder.name
					.setText(list.get(position).org_name);
			// is_free 0 shows the free label; any other value shows the paid label.
			holder.isfree
					.setText(list.get(position).is_free == 0 ? "免费" : "付费");
			// Prefixing "" turns the tokens value into text, so setText shows the number instead
			// of treating it as a resource id.
			holder.price.setText(""
					+ list.get(position).tokens);
			return convertView;
		}

		class Holder {
			TextView name;
			TextView isfree;
			TextView price;
			TextView delete;
			TextView updata;
		}
	}

	/**
	 * Same row layout as MyListenAdapter, but for resource shares; here the delete button always
	 * stays visible.
	 */
	class MyAdapter extends ListViewBaseAdapter<ShareInfo.ResourceToList> {
		public MyAdapter(List<ShareInfo.ResourceToList> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.share_person_item,
						null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.isfree = (TextView) convertView
						.findViewById(R.id.isfree);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.delete = (TextView) convertView
						.findViewById(R.id.delete);
				holder.delete.setVisibility(View.VISIBLE);
				holder.delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						delete(list.get((Integer) v.getTag()));
					}
				});
				holder.updata = (TextView) convertView
						.findViewById(R.id.updata);
				holder.updata.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(list.get((Integer) v.getTag()));
					}
				});
				holder.updata.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.delete.setTag(position);
			holder.updata.setTag(position);
			holder.name.setText(list.get(position).org_name);
			holder.isfree
					.setText(list.get(position).is_free == 0 ? "免费" : "付费");
			holder.price.setText("" + list.get(position).tokens);
			return convertView;
		}

		class Holder {
			TextView name;
			TextView isfree;
			TextView price;
			TextView delete;
			TextView updata;
		}
	}

	/**
	 * Opens the reprice dialog for one resource share. The listener is set before rg2.check, so
	 * the initial check also runs it and keeps is_free and focus consistent. For example, a row
	 * with is_free 1 and tokens 50 opens with 50 in the price field and the paid option checked.
	 */
	protected void showDialog(final ShareInfo.ResourceToList resourceToList) {

		is_free = resourceToList.is_free;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = View.inflate(getActivity(), R.layout.share_item_settings,
				null);
		final RadioGroup rg2 = (RadioGroup) view.findViewById(R.id.rg2);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.price);
		final EditText setprice = (EditText) view.findViewById(R.id.setprice);
		rg2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.free) {
					is_free = 0;
				} else {
					is_free = 1;
				}
				isPaid = is_free == 1 ? true : false;
				setprice.setFocusable(isPaid);
				setprice.setFocusableInTouchMode(isPaid);
				if (isPaid) {
					setprice.requestFocus();
					setprice.findFocus();
				}
			}
		});
		isPaid = is_free == 1 ? true : false;
		setprice.setFocusable(isPaid);
		setprice.setFocusableInTouchMode(isPaid);
		if (isPaid) {
			setprice.requestFocus();
			setprice.findFocus();
			setprice.setText("" + resourceToList.tokens);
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
				// Free sends tokens "0". Paid with an empty price only shows a toast and sends
				// nothing. Otherwise the typed text becomes tokens, and setShare reads it together
				// with is_free.
				if (R.id.free == rg2.getCheckedRadioButtonId()) {
					tokens = "0";
					setShare(resourceToList);
					ToastUtils.show("设置为免费分享");
				} else {
					if (TextUtils.isEmpty(setprice.getText().toString())) {
						ToastUtils.show("请设置付费金额");
					} else {
						tokens = setprice.getText().toString();
						setShare(resourceToList);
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

	/**
	 * Sends the share id with the tokens and is_free fields that the dialog has just set.
	 */
	protected void setShare(ShareInfo.ResourceToList resourceToList) {
		RequestParams params = new RequestParams();
		params.put("shareResource.id", resourceToList.id);
		params.put("shareResource.tokens", tokens);
		params.put("shareResource.is_free", is_free);
		TLog.log("params=" + params);
		SokeApi.loadData("redifyResourceTo.html", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						// The whole list is reloaded so the row shows the price and free flag as
						// the server stored them. A failure shows a toast, and the row keeps its
						// old values.
						initData();
					}

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						ToastUtils.show("设置失败");
					}
				});
	}

	/**
	 * Deletes right away, with no confirmation step, unlike deleteListen.
	 */
	protected void delete(final ShareInfo.ResourceToList resourceToList) {
		RequestParams params = new RequestParams("shareResource.id",
				resourceToList.id);
		SokeApi.loadData("deleteShareResource.html", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						if (Utils.isOK(arg2)) {
							ToastUtils.show("删除成功");
							// Only the local row is removed, with no reload, once the request
							// result body reports success. adapter is non-null here because this
							// is only reached from MyAdapter rows.
							list.remove(resourceToList);
							adapter.notifyDataSetChanged();
						} else {
							ToastUtils.show("删除失败");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						ToastUtils.show("删除失败");
					}
				});
	}

	/**
	 * The search button is the only view this fragment registers for clicks.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			def = et.getText().toString();
			search();
			break;
		default:
			break;

		}
	}

	/**
	 * Listen mode searches in place through getUrl and getParams. Resource mode instead opens
	 * ShareOrgSearchUI with request code 1, and does nothing until a first load has filled
	 * shareInfo.
	 */
	private void search() {
		if (fromListen) {
			isSearch = true;
			reLoad();
		} else {
			Intent intent = new Intent(getActivity(), ShareOrgSearchUI.class);
			if (shareInfo == null) {
				return;
			}
			// In resource mode the list holds ResourceToList rows, so the cast holds; only rows
			// from pages already loaded are passed along.
			String[] orgs = new String[list.size()];
			for (int i = 0; i < orgs.length; i++) {
				orgs[i] = ((ShareInfo.ResourceToList) list.get(i)).org_name;
			}
			intent.putExtra("orgs", orgs);
			intent.putExtra("id", shareInfo.page.id);
			intent.putExtra("defaultString", def);
			startActivityForResult(intent, 1);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 reloads the list whatever the request code was.
		if (resultCode == 1) {
			initData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks for confirmation before deleting a listen share. A success body clears the search and
	 * reloads, and any exception thrown while checking the body shows the same failure toast.
	 */
	protected void deleteListen(final ShareListenInfo.ShareListenLessonList shareListenLessonList) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示");
		builder.setMessage("确认删除本设置吗?");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SokeApi.loadData("deleteShareListenLesson.html",
						new RequestParams("shareListenLesson.id",
								shareListenLessonList.id),
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int arg0, Header[] arg1,
									byte[] arg2) {
								try {
									if (Utils.isOK(arg2)) {
										isSearch = false;
										reLoad();
									} else {
										ToastUtils.show("删除失败");
									}
								} catch (Exception e) {
									e.printStackTrace();
									ToastUtils.show("删除失败");
								}
							}

							@Override
							public void onFailure(int arg0, Header[] arg1,
									byte[] arg2, Throwable arg3) {
								ToastUtils.show("删除失败");
							}
						});
			}
		});
		builder.show();
	}

	/**
	 * Same dialog flow as showDialog: seeds is_free, checks the matching option, and on confirm
	 * sets tokens before calling setListenShare.
	 */
	protected void showDialog4Listen(
			final ShareListenInfo.ShareListenLessonList shareListenLessonList) {
		is_free = shareListenLessonList.is_free;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = View.inflate(getActivity(), R.layout.share_item_settings,
				null);
		final RadioGroup rg2 = (RadioGroup) view.findViewById(R.id.rg2);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.price);
		final EditText setprice = (EditText) view.findViewById(R.id.setprice);
		rg2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.free) {
					is_free = 0;
				} else {
					is_free = 1;
				}
				isPaid = is_free == 1 ? true : false;
				setprice.setFocusable(isPaid);
				setprice.setFocusableInTouchMode(isPaid);
				if (isPaid) {
					setprice.requestFocus();
					setprice.findFocus();
				}
			}
		});
		isPaid = is_free == 1 ? true : false;
		setprice.setFocusable(isPaid);
		setprice.setFocusableInTouchMode(isPaid);
		if (isPaid) {
			setprice.requestFocus();
			setprice.findFocus();
			setprice.setText("" + shareListenLessonList.tokens);
			rg2.check(R.id.unfree);
		} else {
			rg2.check(R.id.free);
		}
		builder.setTitle("设置分享");
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (R.id.free == rg2.getCheckedRadioButtonId()) {
					tokens = "0";
					setListenShare(shareListenLessonList);
					ToastUtils.show("设置为免费分享");
				} else {
					if (TextUtils.isEmpty(setprice.getText().toString())) {
						ToastUtils.show("请设置付费金额");
					} else {
						tokens = setprice.getText().toString();
						setListenShare(shareListenLessonList);
						ToastUtils.show("设置为付费分享");
					}
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Writes the share settings for the current lesson id with share_type 1. While a search is
	 * active the target comes from the row's org_id; otherwise it comes from the row's share_obj.
	 */
	protected void setListenShare(
			final ShareListenInfo.ShareListenLessonList shareListenLessonList) {
		RequestParams params = new RequestParams();
		params.put("shareListenLesson.listen_lesson_id", id);
		params.put("shareListenLesson.share_type", 1);
		if (isSearch) {
			params.put("shareListenLesson.share_obj",
					shareListenLessonList.org_id);
		} else {
			params.put("shareListenLesson.share_obj",
					shareListenLessonList.share_obj);
		}
		params.put("shareListenLesson.tokens", tokens);
		params.put("shareListenLesson.is_free", is_free);
		SokeApi.loadData("shareListenLesson.html", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							if (Utils.isOK(arg2)) {
								isSearch = false;
								// Sets result 1 on the host activity, so the screen that opened it
								// can tell that a share changed. The search is cleared before the
								// reload, so the full list comes back.
								getActivity().setResult(1);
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
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						ToastUtils.show("设置失败");
					}
				});
	}

}
