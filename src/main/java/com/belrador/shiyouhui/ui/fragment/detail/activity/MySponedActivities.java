/*
 * Shows a paged list of sponsored activities fetched from selectMySponsorshipActivity.html and
 * lets the user act on each one. The inherited pager asks for the URL and page parameters, and
 * showListView parses the JSON reply into list and binds it through MyAdapter. Tapping a row
 * builds an action menu from that record's state, result, dates and balance. showControls then
 * routes the choice to an attachment download, approval with an amount (getOrgTokens, then
 * changeRequest), refusal, balance transfer or a detail screen, and each accepted server reply
 * calls reLoad. onClick also runs a location picker that fills the shared province, city and town
 * fields through three chained spinners.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ActivityPdfInfo;
import com.belrador.shiyouhui.bean.OrgAcountInfo;
import com.belrador.shiyouhui.bean.SponorActivityList;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.SponedActivityDetail;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ProvinceUtil;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * The click handler tells the two date pickers and the location picker apart by view id; list rows
 * get their own item listener in showListView.
 */
public class MySponedActivities extends BasePagerFragment<SponorActivityList.ActivitySponsorshipTOs> implements
		View.OnClickListener {
	/**
	 * Created once, on the first page that has rows; later pages only call notifyDataSetChanged on
	 * it.
	 */
	private MyAdapter adapter;

	private Spinner province;
	private Spinner city;
	private Spinner town;
	private TextView picklocation;
	private TextView pickstart;
	private TextView pickend;

	private ArrayAdapter<String> pAdapter;
	private ArrayAdapter<String> cAdapter;
	private ArrayAdapter<String> tAdapter;

	/**
	 * Current spinner positions. Position 0 is always the 不限 entry added by getNewArray, so the
	 * real data sits one slot lower in ProvinceUtil's arrays.
	 */
	int provinceIndex;
	int cityIndex;
	int townIndex;
	/**
	 * Trimmed names chosen in the picker, where 不限 means no limit at that level; the cancel button
	 * resets all three to empty strings.
	 */
	private String provinceS;
	private String cityS;
	private String townS;

	/**
	 * Spinner contents built by getNewArray, each with 不限 prepended.
	 */
	private String[] provinces;
	private String[] cities;
	private String[] towns;
	/**
	 * Organization balance from the last selectOrgToken.html reply. changeRequest both displays it
	 * and checks the entered amount against it, so getOrgTokens must fill it before the PASS
	 * dialog opens.
	 */
	private double tokens;
	private SponorActivityList info;
	private boolean isSearch = false;

	/**
	 * Besides returning the request path, hides the sort control and builds provinces; provinces
	 * stays null until this runs, and the location picker's province spinner reads it.
	 */
	@Override
	protected String getUrl() {
		sort.setVisibility(View.GONE);
		provinces = getNewArray(ProvinceUtil.getInstance().provinces);
		return path;
	}

	/**
	 * Sends only the page number, under the key page.currentPage.
	 */
	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		return params;
	}

	/**
	 * Parses the raw reply held in result. If parsing throws, it shows a toast and returns with
	 * list untouched.
	 */
	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result,
					SponorActivityList.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		// A fresh load clears list before adding, so a refresh replaces rows and a load-more
		// appends to them.
		if (!isLoadMore) {
			list.clear();
		}
		// A count of zero shows the no-data view instead of the list; list has already been
		// cleared on a fresh load.
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			this.noDataView.setVisibility(View.VISIBLE);
			((TextView) this.noDataView.findViewById(R.id.nodata_info))
					.setText("当前没有任何活动");
		} else {
			this.noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.activitySponsorshipTOs);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				// The adapter and the row listener are set up only once; the listener reads list
				// when a row is clicked, so it also sees pages added later.
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Row positions start at 1 here, so position p maps to list index p - 1;
						// with 10 rows, tapping position 10 reads index 9.
						if (position <= list.size()) {
							final SponorActivityList.ActivitySponsorshipTOs activitySponsorshipTOs = list
									.get(position - 1);
							// Actions are added in a fixed order (attachment, top-up, transfer,
							// approve and refuse, details); details is always present and always
							// last.
							List<String> dos = new ArrayList<String>();
							if (activitySponsorshipTOs.state == 1) {
								dos.add("查看附件");
							}
							// end_time uses a T between date and time; swapping it for a space
							// gives the form compared against the current time string. Top-up is
							// offered only when that difference is negative and the result is
							// PASS.
							if (StringUtils
									.calDateDifferent(
											activitySponsorshipTOs.end_time
													.replace("T", " "),
											StringUtils.getCurTimeStr()) < 0
									&& "PASS".equals(activitySponsorshipTOs.result)) {
								dos.add("追加赞助金额");
							}
							// A zero or negative sponsorship balance hides the transfer option
							// even when time_over is 1.
							if (activitySponsorshipTOs.time_over == 1
									&& activitySponsorshipTOs.sponsorshipBalance > 0) {
								dos.add("余额转出");
							}
							// This is the same tomorrow-midnight test the adapter uses for the 申请中
							// label, so a row labelled 已过期 offers neither approve nor refuse.
							if ("APPLICATION"
									.equals(activitySponsorshipTOs.result)) {
								String currentTime = StringUtils.getTomorowData()
										+ " 00:00:00";
								if (StringUtils.calDateDifferent(currentTime,
										activitySponsorshipTOs.end_time
												.replace("T", " ")) > 0) {
									dos.add("同意");
									dos.add("拒绝");
								}
							}
							dos.add("查看详情");
							String[] controls = new String[dos.size()];
							dos.toArray(controls);
							// Passes the list index, not the row position.
							showControls(controls, position - 1);

						}

					}
				});
			}
			// Clears the load-more flag after appending, so the next reply is handled as a fresh
			// load.
			if (isLoadMore) {
				isLoadMore = false;
			}
		}

	}

	/**
	 * Downloaded attachments are written under this cache directory, using file names taken from
	 * the server reply.
	 */
	private String storePath = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/";
	/**
	 * Shared by the chained download callbacks: onSuccess and onFailure set it, and onFinish reads
	 * it. It is reset to false before each download starts.
	 */
	private boolean isError;

	/**
	 * Canonical paths resolve .. segments and doubled slashes, so a file is judged by where it
	 * really points. The trailing separator keeps a sibling directory such as cache2 from passing
	 * the cache prefix test. An IOException counts as outside.
	 */
	private boolean isInStoreDir(File file) {
		try {
			String base = new File(storePath).getCanonicalPath()
					+ File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Dispatches on the chosen label text, so each label here must match exactly the one added in
	 * showListView; the record is read from list by index when an item is clicked.
	 */
	protected void showControls(final String[] controls, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("操作");
		builder.setItems(controls, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final SponorActivityList.ActivitySponsorshipTOs activitySponsorshipTOs = list
						.get(position);
				// Attachment viewing takes two requests: showActivityInfoDoc.html for the file
				// metadata, then a download from the returned store_path.
				if ("查看附件".equals(controls[which])) {
					ToastUtils.show("正在加载数据，请稍等");
					RequestParams params = new RequestParams("id",
							activitySponsorshipTOs.activityId);
					SokeApi.loadData("showActivityInfoDoc.html", params,
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] responseBody) {

									ActivityPdfInfo activityPdfInfo = GsonUtils
											.fromJson(responseBody,
													ActivityPdfInfo.class);

									// res_name is appended to storePath; the check below rejects
									// names that resolve outside it, for example one beginning
									// with ../.
									String fileName = activityPdfInfo.resourceInfo.res_name;
									final File file = new File(storePath + "/"
											+ fileName);
									if (!isInStoreDir(file)) {
										ToastUtils.show("资源异常");
										return;
									}
									TLog.log(file.getPath());
									// The stream is opened before the download starts and closed
									// in onFinish, which the async handler calls after onSuccess
									// or onFailure. The preview opens only if neither of those set
									// isError.
									final FileOutputStream stream;
									try {
										stream = new FileOutputStream(file);
										isError = false;
										// Backslashes in store_path become forward slashes before
										// it is used as the request path.
										SokeApi.loadData(
												activityPdfInfo.resourceInfo.store_path
														.replace("\\", "/"),
												null,
												new AsyncHttpResponseHandler() {

													@Override
													public void onFinish() {
														super.onFinish();
														try {
															stream.close();
														} catch (IOException e) {
															e.printStackTrace();
														}
														if (isError) {
															ToastUtils
																	.show("资源异常");
														} else {
															// Opens the PDF preview on the local copy, with
															// isActivity set to true.
															Intent intent = new Intent(
																	getActivity(),
																	PDFPreviewUI.class);
															intent.putExtra(
																	"path",
																	file.getPath());
															intent.setAction(Intent.ACTION_VIEW);
															intent.putExtra(
																	"isActivity",
																	true);
															startActivity(intent);
														}
													}

													@Override
													public void onSuccess(
															int statusCode,
															Header[] headers,
															byte[] responseBody) {
														// Any status other than 200 counts as a failure even
														// though onSuccess was called.
														if (statusCode != 200) {
															ToastUtils
																	.show("数据异常");
															try {
																stream.close();
															} catch (IOException e) {
																e.printStackTrace();
															}
															isError = true;
														} else {
															try {
																// The whole body arrives in memory as responseBody
																// and is written in one call.
																stream.write(responseBody);
															} catch (IOException e) {
																e.printStackTrace();
																isError = true;
															}
														}
													}

													@Override
													public void onFailure(
															int statusCode,
															Header[] headers,
															byte[] responseBody,
															Throwable error) {
														ToastUtils
																.show("网络异常");
														isError = true;
														try {
															stream.close();
														} catch (IOException e) {
															e.printStackTrace();
														}
													}
												});
									} catch (FileNotFoundException e1) {
										// If the file cannot be opened for writing, no download is
										// started.
										e1.printStackTrace();
										ToastUtils.show("资源异常");
									}

								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable error) {
									ToastUtils.show("网络异常");
								}
							});
				} else if ("同意".equals(controls[which])) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("提示");
					builder.setMessage("确定同意该申请吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									getOrgTokens(
											activitySponsorshipTOs.sponsorshipId,
											"PASS", activitySponsorshipTOs.id);
								}
							});
					builder.show();
				} else if ("拒绝".equals(controls[which])) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("提示");
					builder.setMessage("确定拒绝该申请吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Refusal skips the balance lookup and posts REFUSE through
									// changeRequest's non-PASS branch.
									changeRequest("REFUSE",
											activitySponsorshipTOs.id);
								}
							});
					builder.show();
				} else if ("余额转出".equals(controls[which])) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("提示");
					builder.setMessage("提取的金额将回到您的机构账户上");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Transfers the remaining sponsorship balance of this record
									// back to the organization account.
									getoutLeft(activitySponsorshipTOs.id);
								}
							});
					builder.show();
				} else if ("追加赞助金额".equals(controls[which])) {
					// Top-up reuses the approval path, with no confirmation step, and ends in the
					// same amount dialog.
					getOrgTokens(activitySponsorshipTOs.sponsorshipId, "PASS",
							activitySponsorshipTOs.id);
				} else if ("查看详情".equals(controls[which])) {
					Intent intent = new Intent(getActivity(),SponedActivityDetail.class);
					// putExtra accepts the record only because its type is Serializable or
					// Parcelable.
					intent.putExtra("info", activitySponsorshipTOs);
					startActivity(intent);
				}
			}
		});
		builder.show();
	}

	/**
	 * Posts the record id. A success reply calls reLoad, and a rejected or unreadable reply shows
	 * 操作失败.
	 */
	protected void getoutLeft(int id) {
		RequestParams params = new RequestParams();
		params.put("id", id);
		SokeApi.loadData("addSponsorshipBalanceToOrgTokens", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {
								reLoad();
							} else {
								ToastUtils.show("操作失败");
							}
						} catch (Exception e) {
							ToastUtils.show("操作失败");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * Looks up the balance by sponsorshipId, then opens the PASS amount dialog for record id.
	 */
	private void getOrgTokens(int sponsorshipId, final String type,
			final int id) {
		RequestParams params = new RequestParams();
		params.put("id", sponsorshipId);
		SokeApi.loadData("selectOrgToken.html", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {
								OrgAcountInfo info = GsonUtils
										.fromJson(responseBody,
												OrgAcountInfo.class);
								// Stored before changeRequest runs, so the dialog shows this
								// reply's balance.
								tokens = info.orgTokenInfo.tokens;
								changeRequest("PASS", id);
							} else {
								ToastUtils.show("数据异常");
							}
						} catch (Exception e) {
							ToastUtils.show("数据异常");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * PASS opens an amount dialog and posts sponsorshipAmountSet. Any other result posts
	 * changeSponsorshipResult with the id and that result string.
	 */
	protected void changeRequest(final String result, final int id) {
		if ("PASS".equals(result)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("设置赞助金额");
			View view = View.inflate(getActivity(),
					R.layout.sponor_to_set_amount, null);
			final EditText editText = (EditText) view
					.findViewById(R.id.amount);
			TextView tv = (TextView) view.findViewById(R.id.able);
			tv.setText("账户可用余额（元）：" + Utils.get2Number(tokens));
			builder.setView(view);
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checks run in this order: a non-numeric entry first, then an amount
							// above tokens. With tokens at 50, 60 is rejected while 50 passes,
							// because the test is strictly greater.
							if (!StringUtils.isNumber(editText.getText().toString())) {
								ToastUtils.show("您还未设置赞助金额");
							} else if (Double
									.valueOf(editText.getText().toString()) > tokens) {
								ToastUtils.show("当前可用余额不足");
							} else {
								RequestParams params = new RequestParams();
								params.put("activity_id", id);
								params.put("amountOfSponsorship",
										editText.getText());
								SokeApi.loadData("sponsorshipAmountSet",
										params, new AsyncHttpResponseHandler() {

											@Override
											public void onSuccess(
													int statusCode,
													Header[] headers,
													byte[] responseBody) {
												try {
													if (Utils
															.isOK(responseBody)) {
														// Only a reply accepted by Utils.isOK triggers
														// reLoad; an exception while reading the reply is
														// reported like a rejection.
														reLoad();
													} else {
														ToastUtils.show("操作失败");
													}
												} catch (Exception e) {
													ToastUtils.show("操作失败");
													e.printStackTrace();
												}
											}

											@Override
											public void onFailure(
													int statusCode,
													Header[] headers,
													byte[] responseBody,
													Throwable error) {
												ToastUtils.show("网络异常");
											}
										});
							}
						}
					});
			builder.show();
		} else {
			RequestParams params = new RequestParams();
			params.put("id", id);
			params.put("result", result);
			SokeApi.loadData("changeSponsorshipResult", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								if (Utils.isOK(responseBody)) {
									reLoad();
								} else {
									ToastUtils.show("操作失败");
								}
							} catch (Exception e) {
								ToastUtils.show("操作失败");
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							ToastUtils.show("网络异常");
						}
					});
		}

	}

	/**
	 * Reuses row views by keeping a Holder in each view's tag.
	 */
	public class MyAdapter extends
			ListViewBaseAdapter<SponorActivityList.ActivitySponsorshipTOs> {

		/**
		 * Shared across calls and reassigned at the start of each getView, so it is only
		 * meaningful within the current call.
		 */
		Holder holder = null;

		public MyAdapter(List<SponorActivityList.ActivitySponsorshipTOs> list,
				Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.activity_item,
						null);
				holder.create_org = (TextView) convertView
						.findViewById(R.id.create_org);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				// The shared row layout is adjusted here: state and price are shown, and range,
				// location and org_rang are hidden.
				holder.state.setVisibility(View.VISIBLE);
				holder.price.setVisibility(View.VISIBLE);
				holder.location = (TextView) convertView
						.findViewById(R.id.location);
				holder.range = (TextView) convertView.findViewById(R.id.range);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.org_rang = (TextView) convertView
						.findViewById(R.id.org_rang);
				holder.org_rang.setVisibility(View.GONE);
				holder.range.setVisibility(View.GONE);
				holder.location.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			SponorActivityList.ActivitySponsorshipTOs infoList = list
					.get(position);
			holder.title.setText("主题：" + infoList.activity_title);
			// Without this, string concatenation would print null; the record itself keeps the
			// empty string afterwards.
			if (infoList.activity_org_name == null) {
				infoList.activity_org_name = "";
			}
			holder.create_org.setText("组织单位：" + infoList.activity_org_name);
			// split on T keeps only the date part of each timestamp.
			holder.time.setText("活动时间："
					+ infoList.start_time.split("T")[0] + "~"
					+ infoList.end_time.split("T")[0]);
			// Uses the same expiry test as the action menu. Any result other than APPLICATION or
			// PASS is shown as 已拒绝.
			if ("APPLICATION".equals(infoList.result)) {
				String currentTime = StringUtils.getTomorowData() + " 00:00:00";
				if (StringUtils.calDateDifferent(currentTime,
						infoList.end_time.replace("T", " ")) > 0) {
					holder.state.setText("申请状态：申请中");
				} else {
					holder.state.setText("申请状态：已过期");
				}
			} else if ("PASS".equals(infoList.result)) {
				holder.state.setText("申请状态：已通过");
			} else {
				holder.state.setText("申请状态：已拒绝");
			}
			holder.price.setText("赞助余额："
					+ Utils.get2Number(infoList.sponsorshipBalance) + "(元)");
			return convertView;
		}

		class Holder {
			TextView title;
			TextView time;
			TextView range;
			TextView create_org;
			TextView org_rang;
			TextView location;
			TextView state;
			TextView price;
		}
	}

	/**
	 * Both date fields go through Utils.setTime; the location picker builds a fresh layout,
	 * spinners and dialog on every click.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pickstart:
			Utils.setTime((TextView) v, getActivity());
			break;
		case R.id.pickend:
			Utils.setTime((TextView) v, getActivity());
			break;
		case R.id.picklocation:
			LinearLayout layout = (LinearLayout) View.inflate(getActivity(),
					R.layout.pick_location, null);
			province = (Spinner) layout.findViewById(R.id.province);
			city = (Spinner) layout.findViewById(R.id.city);
			town = (Spinner) layout.findViewById(R.id.town);

			// Relies on provinces having been built in getUrl.
			pAdapter = new ArrayAdapter<String>(getActivity(),
					R.layout.spinner_item, provinces);
			province.setAdapter(pAdapter);
			province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					provinceIndex = position;
					// Choosing 不限 for province collapses city and town to a single 不限 entry each.
					if (position == 0) {
						cAdapter = new ArrayAdapter<String>(getActivity(),
								R.layout.spinner_item,
								new String[] { "不限" });
						city.setAdapter(cAdapter);
						city.setSelection(0, true);
						tAdapter = new ArrayAdapter<String>(getActivity(),
								R.layout.spinner_item,
								new String[] { "不限" });
						town.setAdapter(tAdapter);
						town.setSelection(0, true);
					} else {
						// Province position k reads citiesByProvince[k - 1]; position 3, for
						// example, reads row 2.
						cities = getNewArray(citiesByProvince[provinceIndex - 1]);
						cAdapter = new ArrayAdapter<String>(getActivity(),
								R.layout.spinner_item, cities);
						city.setAdapter(cAdapter);
						city.setSelection(0);
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					cityIndex = position;
					// Choosing 不限 for city collapses town to a single 不限 entry.
					if (position == 0) {
						tAdapter = new ArrayAdapter<String>(getActivity(),
								R.layout.spinner_item,
								new String[] { "不限" });
						town.setAdapter(tAdapter);
						town.setSelection(0, true);
					} else {
						// Both indexes are shifted down by one. The names default to the new first
						// town entry, which is 不限 from getNewArray.
						towns = getNewArray(townsByCity[provinceIndex - 1][cityIndex - 1]);
						tAdapter = new ArrayAdapter<String>(getActivity(),
								R.layout.spinner_item, towns);
						town.setAdapter(tAdapter);
						town.setSelection(0);
						provinceS = provinces[provinceIndex].trim();
						cityS = cities[cityIndex].trim();
						townS = towns[0].trim();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			town.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Recomputes all three names from the stored indexes, so the latest selection
					// at any level decides the result.
					townIndex = position;
					provinceS = provinces[provinceIndex].trim();
					if (provinceIndex == 0) {
						cityS = "不限";
						townS = "不限";
					} else {
						cityS = cities[cityIndex].trim();
						if (cityIndex == 0) {
							townS = "不限";
						} else {
							townS = towns[townIndex].trim();
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("选择范围");
			builder.setView(layout);
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel clears the chosen names and leaves the location label as it was.
					provinceS = "";
					cityS = "";
					townS = "";
				}
			});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The label is the three names joined with no separator; choosing 不限
							// for province, for example, gives 不限不限不限.
							picklocation.setText(provinceS + cityS + townS);
						}
					});
			builder.show();
			break;
		default:
			break;
		}
	}

	// Returns a copy of the array with a leading "不限" (no limit) entry
	private String[] getNewArray(String[] oldArr) {
		// {A, B} becomes {不限, A, B}, an empty array becomes {不限}, and a null array throws
		// NullPointerException when its length is read.
		String[] newArr = new String[oldArr.length + 1];
		newArr[0] = "不限";
		for (int i = 0; i < newArr.length - 1; i++) {
			newArr[i + 1] = oldArr[i];
		}
		return newArr;
	}

	/**
	 * Labels and field keys are paired by position: 主题 goes with activity_title, 起止时间 with
	 * start_time, and so on.
	 */
	private String[] files_name = { "主题", "起止时间", "活动范围", "组织单位", "所在地区" };
	private String[] files = { "activity_title", "start_time",
			"location_province", "activity_org_name", "org_province", };
	/**
	 * Request path returned by getUrl.
	 */
	private String path = "selectMySponsorshipActivity.html";
	private String file = "start_time";
	/**
	 * Field initializers run when the fragment is constructed, before getUrl or onClick can read
	 * these tables. Rows are indexed by spinner position minus one.
	 */
	private String[][] citiesByProvince = ProvinceUtil.getInstance().cities;
	private String[][][] townsByCity = ProvinceUtil.getInstance().districts;

}
