/*
 * Builds a friend-search screen: a header of filters (keyword, sex, verified flag, region,
 * birthday, age range) above a result list, and posts the chosen filters to the server when search
 * is tapped. initBarTint opens the region database, fills the static birthday and age lists, wires
 * the click listeners and starts a thread that loads three levels of regions into static lists; a
 * Handler then hands them to the region picker and sets getInfoReady, which the region row waits
 * for. The picker listeners and sexChange write the choices into string fields, and getInfos turns
 * those fields into request parameters. Results replace search_friends, which the inner adapter
 * renders; tapping a row that is neither pending nor already a friend asks for confirmation and
 * sends an add-friend request.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jock.pickerview.RegionInfo;
import com.jock.pickerview.dao.DBManager;
import com.jock.pickerview.dao.RegionDAO;
import com.jock.pickerview.view.OptionsPickerView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.FriendsInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.BirthdayUtil;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 
 * @des:搜索好友信息
 */
public class FindPersonBySearchUI extends BaseActivity implements View.OnClickListener{

	private ListView list;
	private TextView search;
	private FrameLayout women;
	private FrameLayout men;
	private FrameLayout all;
	private RelativeLayout birth_item;
	private RelativeLayout location_item;
	private RelativeLayout age_item;
	private EditText edit;
	private CheckedTextView is_auth;
	private OptionsPickerView pvOptions, birth_pick,arg_range;
	private DBManager dbHelper;
	private boolean getInfoReady = false;//地址信息初始化未完毕
	/**
	 * Backing list shared with the adapter: getView reads it by position, and getInfos clears and
	 * refills it on each successful search.
	 */
	private List<FriendsInfo.UserInfos> search_friends = new ArrayList<FriendsInfo.UserInfos>();

	/**
	 * Stay empty until a region is picked, and getInfos sends them even when empty.
	 */
	private String provinceS = "", cityS = "", townS = "";
	/**
	 * 不限 is the "no filter" value for sex, birthday and age; getInfos leaves out any parameter
	 * still holding it.
	 */
	private String sex = "不限";
	private String birth_m = "不限", birth_d = "不限";
	private String args_start = "不限", args_end = "不限";
	private SearchInfoAdapter adapter;
	private RelativeLayout title_bar;

	@Override
	public int getLayoutId() {
		return R.layout.find_person_by_search;
	}
    
	/**
	 * Closes the database opened in initBarTint, so initBarTint must have run before the activity
	 * is destroyed.
	 */
	protected void onDestroy(){
    	dbHelper.closeDatabase();
    	super.onDestroy();
    }
	
	
	@Override
	protected void initBarTint() {
		dbHelper = new DBManager(this);
		dbHelper.openDatabase();
		
		initBirthInfo();
		// 静态列表在多次打开页面时会保留旧数据，先清空
		args.clear();
		args2.clear();
		// Index 0 is 不限 and index i holds the text of i, so a picker index equals the age it
		// shows, giving 100 entries: 不限 and then "1" to "99".
		for (int i = 0; i < 100; i++) {
			if (i == 0) {
				args.add("不限");
			} else {
				args.add(i + "");
			}
		}

		// Every one of the 100 rows is the same args list object, so the second column offers the
		// same 不限/1..99 choices whatever the first column shows.
		for (int i = 0; i < 100; i++) {
			args2.add(args);
		}
		
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("添加好友");
		
		// Child 2 of the title bar is made visible and sends its clicks to onClick.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		
		
		View head = View.inflate(this, R.layout.find_person_by_search_head,
				null);
		edit = (EditText) head.findViewById(R.id.edit);
		is_auth = (CheckedTextView) head.findViewById(R.id.is_auth);
		is_auth.setOnClickListener(this);

		women = (FrameLayout) head.findViewById(R.id.women);
		men = (FrameLayout) head.findViewById(R.id.men);
		all = (FrameLayout) head.findViewById(R.id.all);

		location_item = (RelativeLayout) head
				.findViewById(R.id.location_item);
		birth_item = (RelativeLayout) head.findViewById(R.id.birth_item);
		age_item = (RelativeLayout) head.findViewById(R.id.age_item);

		search = (TextView) head.findViewById(R.id.search);

		list = (ListView) findViewById(R.id.list);
		// The filter header scrolls with the results because it is a list header rather than a
		// fixed view.
		list.addHeaderView(head);

		adapter = new SearchInfoAdapter(search_friends, this);
		list.setAdapter(adapter);

		women.setOnClickListener(this);
		men.setOnClickListener(this);
		all.setOnClickListener(this);
		location_item.setOnClickListener(this);
		birth_item.setOnClickListener(this);
		age_item.setOnClickListener(this);
		search.setOnClickListener(this);

		pvOptions = new OptionsPickerView(this);
		birth_pick = new OptionsPickerView(this);
		arg_range = new OptionsPickerView(this);

		// The region tables are loaded off the main thread. The lock on the class object keeps two
		// instances from filling the static lists at once. Because item2 and item3 start as empty
		// lists, the check in effect asks whether an earlier instance already set item1; if so, it
		// only signals the handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (FindPersonBySearchUI.class) {
				if (item1 != null && item2 != null && item3 != null) {
					handler.sendEmptyMessage(291);
				} else {
					item1 = (ArrayList<RegionInfo>) RegionDAO
							.getProvencesOrCity(1);

					// Row p of item2 holds the children of province p, and item3.get(p).get(c)
					// holds the children of city c. This nesting lets the three picker indices
					// index all three lists.
					for (RegionInfo r : item1) {
						item2.add((ArrayList<RegionInfo>) RegionDAO
								.getProvencesOrCityOnParent(r.getId()));
					}

					for (ArrayList<RegionInfo> rs : item2) {
						ArrayList<ArrayList<RegionInfo>> list = new ArrayList<ArrayList<RegionInfo>>();

						for (RegionInfo r : rs) {
							ArrayList<RegionInfo> q = (ArrayList<RegionInfo>) RegionDAO
									.getProvencesOrCityOnParent(r.getId());
							list.add(q);
						}
						item3.add(list);
					}
					handler.sendEmptyMessage(291);
				}
				}
			}
		}).start();

		pvOptions.setTitle("选择城市");
		birth_pick.setTitle("选择生日");
		// Passing null as the third column makes a two-column picker; months and days are
		// index-aligned, so column two shows the days of the chosen month.
		birth_pick.setPicker(months, days, null, true);
		birth_pick.setCyclic(false, false, false);
		birth_pick.setSelectOptions(0, 0, 0);

		arg_range.setTitle("选择年龄");
		arg_range.setPicker(args, args2, null, true);
		arg_range.setCyclic(false, false, false);
		arg_range.setSelectOptions(0, 0, 0);

		birth_pick
				.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

					@Override
					public void onOptionsSelect(int options1, int option2,
							int options3) {
						// Index 0 is 不限, so only the month is set. birth_d may keep an earlier
						// day, but getInfos ignores it while birth_m is 不限.
						if (options1 == 0) {
							birth_m = months.get(options1);
							((TextView) birth_item.getChildAt(1))
									.setText(birth_m);
						} else {
							birth_m = months.get(options1);
							// days.get(options1) matches the month because row 0 of days is the
							// single 不限 entry placed for month index 0.
							birth_d = days.get(options1).get(option2);
							((TextView) birth_item.getChildAt(1))
									.setText(birth_m + "-" + birth_d);
						}

					}
				});

		arg_range
				.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

					@Override
					public void onOptionsSelect(int options1, int option2,
							int options3) {

						// When both columns are 不限, the label changes and both bounds are
						// cleared to 不限.
						if (options1 == 0 && option2 == 0) {
							args_start = "不限";
							args_end = "不限";
							((TextView) age_item.getChildAt(1))
									.setText("不限");
						} else if (options1 != 0 && option2 == 0) {
							// Example: first column 18 and second 不限 give args_start "18" and
							// args_end "不限", so the label reads 18岁及以上 and getInfos sends only
							// args_start.
							args_start = args.get(options1);
							args_end = args2.get(options1).get(
									option2);
							((TextView) age_item.getChildAt(1))
									.setText(args_start + "岁及以上");
						} else if (options1 == 0 && option2 != 0) {
							args_start = args.get(options1);
							args_end = args2.get(options1).get(
									option2);
							((TextView) age_item.getChildAt(1))
									.setText(args_end + "岁及以下");
						} else {
							// Both columns hold numeric text here. Example: 30 and 20 fail the
							// check; the toast shows, and the early return keeps the earlier
							// bounds and label.
							if (Integer.valueOf(args.get(options1)) > Integer
									.valueOf(args2.get(
											options1).get(option2))) {
								ToastUtils.show("年龄段必须从小到大");
								return;
							} else {
								args_start = args.get(options1);
								args_end = args2
										.get(options1).get(option2);
								((TextView) age_item
										.getChildAt(1)).setText(args_start
										+ "-" + args_end + "岁");
							}

						}

					}
				});
		pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// The three indices go into item1, item2 and item3 at the same depth. The label
				// joins the names with no separator.
				provinceS = item1.get(options1).getPickerViewText();
				cityS = item2.get(options1).get(option2).getPickerViewText();
				townS = item3.get(options1).get(option2).get(options3)
						.getPickerViewText();

				String tx = provinceS + cityS + townS;
				((TextView) location_item.getChildAt(1)).setText(tx);
			}
		});

		// Starts with 不限 selected; it must run after women, men and all have been found.
		sexChange(3);
	}

	static ArrayList<String> months = new ArrayList<String>();
	static ArrayList<ArrayList<String>> days = new ArrayList<ArrayList<String>>();
	static ArrayList<String> args = new ArrayList<String>();
	static ArrayList<ArrayList<String>> args2 = new ArrayList<ArrayList<String>>();

	/**
	 * Fills the static lists so that index i of months and index i of days belong to the same
	 * choice, with 不限 at index 0 of both.
	 */
	private void initBirthInfo() {
		months.clear();
		days.clear();

		// Runs one step past the source length to make room for the 不限 entry at index 0.
		for (int i = 0; i < BirthdayUtil.getInstance().months.length + 1; i++) {
			if (i == 0) {
				months.add("不限");
			} else {
				months.add(BirthdayUtil.getInstance().months[i - 1].trim());
			}
		}

		ArrayList<String> days1 = new ArrayList<String>();
		days1.add("不限");
		days.add(days1);
		for (int i = 0; i < BirthdayUtil.getInstance().days2.length; i++) {
			ArrayList<String> temp = new ArrayList<String>();

			for (int j = 0; j < BirthdayUtil.getInstance().days2[i].length; j++) {
				temp.add(BirthdayUtil.getInstance().days2[i][j].trim());
			}
			days.add(temp);
		}
	}

	/**
	 * Flag 1 selects women, 2 men and 3 不限. The chosen cell is coloured and its CheckedTextView
	 * checked, the other two are cleared, and sex gets the matching value. Any other flag changes
	 * nothing.
	 */
	private void sexChange(int flag) {
		switch (flag) {
		case 1:
			women.setBackgroundColor(Color.parseColor("#00a5df"));
			men.setBackgroundColor(Color.parseColor("#ffffff"));
			all.setBackgroundColor(Color.parseColor("#ffffff"));
			((CheckedTextView) women.getChildAt(0)).setChecked(true);
			((CheckedTextView) men.getChildAt(0)).setChecked(false);
			((CheckedTextView) all.getChildAt(0)).setChecked(false);
			sex = "女";
			break;
		case 2:
			women.setBackgroundColor(Color.parseColor("#ffffff"));
			men.setBackgroundColor(Color.parseColor("#00a5df"));
			all.setBackgroundColor(Color.parseColor("#ffffff"));
			((CheckedTextView) women.getChildAt(0)).setChecked(false);
			((CheckedTextView) men.getChildAt(0)).setChecked(true);
			((CheckedTextView) all.getChildAt(0)).setChecked(false);
			sex = "男";
			break;
		case 3:
			women.setBackgroundColor(Color.parseColor("#ffffff"));
			men.setBackgroundColor(Color.parseColor("#ffffff"));
			all.setBackgroundColor(Color.parseColor("#00a5df"));
			((CheckedTextView) women.getChildAt(0)).setChecked(false);
			((CheckedTextView) men.getChildAt(0)).setChecked(false);
			((CheckedTextView) all.getChildAt(0)).setChecked(true);
			sex = "不限";
			break;
		}
	}

	/**
	 * 用于初始化地区
	 */
	@SuppressWarnings("unchecked")
	private Handler handler = new Handler() {
		// The Handler is created while the activity is constructed on the main thread, so this
		// runs on the UI thread after the loader finishes. The message value is not read.
		public void handleMessage(Message msg) {
			pvOptions.setPicker(item1, item2, item3, true);
			pvOptions.setCyclic(false, false, false);
			pvOptions.setSelectOptions(0, 0, 0);
			getInfoReady = true;
		};
	};
	static ArrayList<RegionInfo> item1;
	static ArrayList<ArrayList<RegionInfo>> item2 = new ArrayList<ArrayList<RegionInfo>>();
	static ArrayList<ArrayList<ArrayList<RegionInfo>>> item3 = new ArrayList<ArrayList<ArrayList<RegionInfo>>>();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.women:
			sexChange(1);
			break;
		case R.id.men:
			sexChange(2);
			break;
		case R.id.all:
			sexChange(3);
			break;
		case R.id.is_auth:
			is_auth.toggle();
			break;
		case R.id.location_item:
			// Taps made before the regions finish loading do nothing, because the picker has no
			// data yet.
			if (getInfoReady) {
				pvOptions.show();
			}
			break;
		case R.id.birth_item:
			birth_pick.show();
			break;
		case R.id.age_item:
			arg_range.show();
			break;
		case R.id.search:
			getInfos();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the search request from the current filter fields and replaces the results when the
	 * reply parses.
	 */
	private void getInfos() {
		RequestParams params = new RequestParams();
		// The keyword is always sent, even when the box is empty.
		params.put("page.defaultString", edit.getText());
		params.put("page.location_province", provinceS);
		params.put("page.location_city", cityS);
		params.put("page.location_town", townS);
		if (!"不限".equals(birth_m)) {
			// Sent as the month text and day text joined with '-', as shown on the birthday row.
			params.put("birth_day", birth_m + "-" + birth_d);
		}
		if (!"不限".equals(sex)) {
			params.put("page.sex", sex);
		}
		if (is_auth.isChecked()) {
			// 1为实名认证
			params.put("page.states", 1);
		}

		if (!"不限".equals(args_start)) {
			params.put("args_start", args_start);
		}
		if (!"不限".equals(args_end)) {
			params.put("args_end", args_end);
		}
		
		SokeApi.loadData("findFriendInfo", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						FriendsInfo friendInfo = GsonUtils.fromJson(
								responseBody, FriendsInfo.class);
						// Replaces the results rather than appending, so each search shows only
						// its own reply; a failed parse keeps the previous list.
						search_friends.clear();
						search_friends.addAll(friendInfo.userInfos);
						adapter.notifyDataSetChanged();
					} else {
						ToastUtils.show("数据错误");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("数据错误");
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
	 * Renders each search result as a friend row with avatar, name, a verified badge and a request
	 * state, and sends friend requests from it.
	 */
	class SearchInfoAdapter extends ListViewBaseAdapter<FriendsInfo.UserInfos> {

		public SearchInfoAdapter(List<FriendsInfo.UserInfos> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Rows are inflated once, and the looked-up views are cached in a Holder stored as the
			// tag; recycled rows reuse it.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(FindPersonBySearchUI.this,
						R.layout.new_friend_list_group_item, null);
				holder.content = (LinearLayout) convertView
						.findViewById(R.id.content);
				holder.arrow = holder.content.findViewById(R.id.arrow);
				holder.line = holder.content.findViewById(R.id.line);
				holder.icon = (ImageView) holder.content
						.findViewById(R.id.icon);
				holder.authed = (ImageView) holder.content
						.findViewById(R.id.authed);
				holder.icon_name = (TextView) holder.content
						.findViewById(R.id.icon_name);
				holder.state = (TextView) holder.content
						.findViewById(R.id.state);
				holder.name = (TextView) holder.content.findViewById(R.id.name);

				((ViewGroup) convertView).getChildAt(0)
						.setVisibility(View.GONE);
				// The first child is hidden and the padding cleared only when a row is inflated;
				// recycled rows keep these settings.
				convertView.setPadding(0, 0, 0, 0);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// Reads the activity's list directly; it is the same list given to the base adapter.
			final FriendsInfo.UserInfos friendInfos = search_friends.get(position);
			ImageLoader.getInstance().displayImage(
					Utils.getHeaderUri(friendInfos.file_path,
							friendInfos.user_stag, friendInfos.personPic),
					holder.icon, ImageLoaderOptionUtils.journal_options);
			holder.name
					.setText((friendInfos.display_name == null ? ""
							: friendInfos.display_name));

			// The badge shows when org_states is 1 or states is one of "b", "a" or "f"; otherwise
			// it is hidden.
			if (friendInfos.org_states == 1 || "b".equals(friendInfos.states)
					|| "a".equals(friendInfos.states)
					|| "f".equals(friendInfos.states)) {
				holder.authed.setVisibility(View.VISIBLE);
			} else {
				holder.authed.setVisibility(View.GONE);
			}

			// Status 0 (pending) and 1 (already friends) show a label and make the row not
			// clickable; any other status hides the label and enables the add dialog.
			if (friendInfos.status == 0) {// 申请中
				holder.state.setVisibility(View.VISIBLE);
				holder.state.setText("申请中");
				convertView.setClickable(false);
			} else if (friendInfos.status == 1) {// 已是好友
				holder.state.setVisibility(View.VISIBLE);
				holder.state.setText("已是好友");
				convertView.setClickable(false);
			} else {
				holder.state.setVisibility(View.GONE);
				holder.state.setText("");

				convertView.setClickable(true);
				// friendInfos is final so the dialog's confirm button sends the request for this
				// row's user.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("提示");
						builder.setMessage("确认加为好友吗？");
						builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										insertFriends(friendInfos);
									}
								});
						builder.setNegativeButton("取消", null);
						builder.show();
					}
				});
			}

			// The last row hides its divider and shows child 2 instead; the other rows do the
			// reverse.
			if (position == search_friends.size() - 1) {
				holder.line.setVisibility(View.GONE);
				((ViewGroup) convertView).getChildAt(2).setVisibility(
						View.VISIBLE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
				((ViewGroup) convertView).getChildAt(2).setVisibility(
						View.GONE);
			}

			return convertView;
		}

		/**
		 * Posts an add-friend request with the user's display name as the remark and status "1". A
		 * reply whose JSON state is 1 shows 已提交申请, and any other reply shows 添加失败.
		 */
		private void insertFriends(final FriendsInfo.UserInfos friendInfos) {

			RequestParams params = new RequestParams();

			params.put("friendInfo.remark", friendInfos.display_name);
			params.put("friendInfo.friend_stag", friendInfos.user_stag);
			params.put("friendInfo.status", "" + 1);

			SokeApi.loadData("insertFriendInfo.html", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// A success call whose status code is not 200 shows no message.
							if (statusCode == 200) {
								String result = new String(responseBody);
								try {
									JSONObject obj = new JSONObject(result);
									if (obj.getInt("state") == 1) {
										ToastUtils.show("已提交申请");
									} else {
										ToastUtils.show("添加失败");
									}
								} catch (Exception e) {
									e.printStackTrace();
									ToastUtils.show("添加失败");
								}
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
		 * Holds the row's views, found once at inflation so later getView calls can skip the
		 * findViewById lookups.
		 */
		class Holder {
			LinearLayout content;
			View arrow;
			View line;
			ImageView icon;
			ImageView authed;
			TextView icon_name;
			TextView state;
			TextView name;

		}
	}
}
