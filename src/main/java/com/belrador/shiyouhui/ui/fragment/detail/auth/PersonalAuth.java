/*
 * Runs a personal verification screen that shows either an entry form or a read-only summary of an
 * earlier submission, chosen from the server's JSON reply in showListView. The form collects name,
 * sex, a birth date from three linked spinners, email, a region from a three-level
 * province/city/town picker, and either a phone code alone or a phone code plus an ID card type,
 * number and picture. The region lists load once on a background thread into static tables and
 * reach the picker through a main-thread Handler. Submitting first checks the SMS code with the
 * server, and only then does toAuth upload the fields: a multipart request carrying the picture in
 * card mode, or a socket post with progress messages in phone mode. The fields verifyMode,
 * birthSets, card_path and the three region strings carry state between the listeners and the
 * upload.
 */
package com.belrador.shiyouhui.ui.fragment.detail.auth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.jock.pickerview.RegionInfo;
import com.jock.pickerview.dao.DBManager;
import com.jock.pickerview.dao.RegionDAO;
import com.jock.pickerview.view.OptionsPickerView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.FormFile;
import com.belrador.shiyouhui.bean.PersonalAuthInfo;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.AuthUI;
import com.belrador.shiyouhui.ui.activity.detail.RecommendUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.BirthdayUtil;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.PictureHelper;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ThreadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.pics2co.SocketHttpRequester;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the code button, the submit button, the card picture and the
 * summary's action button. Both layouts are inflated once and reused each time showListView
 * switches between them.
 */
public class PersonalAuth extends BasePagerFragment implements View.OnClickListener {
	private RadioGroup auth_type, sex;
	private ImageView card, card1;
	private TextView real_name1, sex1, phone1, birth_day, throug_time, state, email1, local, commit1, id_type1, id_no1;
	private LinearLayout img1;
	private TextView notice, commit, set_location;
	private EditText checkNum, phone, email, real_name, no;
	private TextView checkCode;
	private LinearLayout img, check, card_type_item, phone_item, email_item, card_item, local_item;
	private Spinner id_type, year, month, day;
	/**
	 * In the card picture dialog, index 1 opens the gallery and any other index starts the camera.
	 */
	private String[] pickPhoto = { "拍摄", "相册" };
	/**
	 * The id_type spinner's position indexes this array when the card type is sent. Only position
	 * 0 has its number checked with isIDNo before submitting.
	 */
	private String[] id_types = { "身份证", "学生证", "教师证" };
	/**
	 * Indexed as verifyMode - 1. Only indices 0 and 2 are used, because verifyMode is only ever
	 * set to 1 or 3.
	 */
	private String[] types = { "idcard", "mail", "UserAuth" };
	private View unAuth, authed;
	/**
	 * isFirst lets onCreateView build views and listeners on its first call only. getInfoReady
	 * turns true once local_handler has handed the region lists to the picker, and until then the
	 * location row refuses to open it.
	 */
	private boolean isFirst = true, getInfoReady = false;
	/**
	 * The verification mode is 1 for card and 3 for phone. It indexes types as verifyMode - 1, so 1
	 * sends "idcard" and 3 sends "UserAuth". It starts at 3 to match the phone layout that
	 * onCreateView shows by default.
	 */
	private int verifyMode = 3;
	/**
	 * years and months feed the year and month spinners. days is a month-indexed table of day
	 * strings, switched between days1 and days2 by whether the chosen year divides by 4.
	 */
	private String[] years = BirthdayUtil.getInstance().years;
	private String[] months = BirthdayUtil.getInstance().months;
	private String[][] days = null;
	/**
	 * Holds the year, month and day strings that toAuth joins with dashes, so the defaults send
	 * "1950-01-01". The spinner listeners and setInfo overwrite the entries.
	 */
	private String[] birthSets = { "1950", "01", "01" };
	private ArrayAdapter<String> yAdapter, mAdapter, dAdapter;
	private PersonalAuthInfo info;
	/**
	 * Path of the chosen or captured card image. Null means no picture, which makes a card-mode
	 * submit stop with a toast.
	 */
	private String card_path;
	private OptionsPickerView pvOptions;
	/**
	 * Created on the main thread, so the picker is filled there after the loader thread posts. The
	 * message's contents are not read; any message installs the lists and sets getInfoReady.
	 */
	private Handler local_handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			pvOptions.setPicker(item1, item2, item3, true);
			pvOptions.setCyclic(false, false, false);
			pvOptions.setSelectOptions(0, 0, 0);
			getInfoReady = true;
		};
	};
	/**
	 * Region names sent with the upload. The picker listener sets them, and setInfo prefills them
	 * from the profile, so a user who never opens the picker still sends the stored region.
	 */
	private String provinceS;
	private String cityS;
	private String townS;
	private DBManager dbHelper;

	/**
	 * Static so the region tables are shared by all instances and filled from the database only
	 * while item1 is null. item2.get(i) lists the cities of province i, and item3.get(i).get(j)
	 * lists the towns of city j in province i, matching the picker's three indices.
	 */
	static ArrayList<RegionInfo> item1;
	static ArrayList<ArrayList<RegionInfo>> item2 = new ArrayList<ArrayList<RegionInfo>>();
	static ArrayList<ArrayList<ArrayList<RegionInfo>>> item3 = new ArrayList<ArrayList<ArrayList<RegionInfo>>>();

	/**
	 * Shown after a successful phone-mode upload. The positive button asks the host activity, cast
	 * to AuthUI, to open RecommendUI; the negative button only closes the dialog.
	 */
	private void showCommendDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示");
		builder.setMessage("立即去推荐，可获得更多收益");
		builder.setNegativeButton("暂不", null);
		builder.setPositiveButton("去推荐", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((AuthUI) getActivity()).goToOtherActivity(RecommendUI.class);

			}
		});
		builder.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Opened on every onCreateView call and closed in onDestroy.
		dbHelper = new DBManager(getActivity());
		dbHelper.openDatabase();

		if (isFirst) {
			unAuth = View.inflate(getActivity(), R.layout.personal_auth, null);

			auth_type = (RadioGroup) unAuth.findViewById(R.id.auth_type);
			sex = (RadioGroup) unAuth.findViewById(R.id.sex);
			card = (ImageView) unAuth.findViewById(R.id.card);
			notice = (TextView) unAuth.findViewById(R.id.notice);
			set_location = (TextView) unAuth.findViewById(R.id.set_location);
			commit = (TextView) unAuth.findViewById(R.id.commit);
			year = (Spinner) unAuth.findViewById(R.id.year);
			month = (Spinner) unAuth.findViewById(R.id.month);
			day = (Spinner) unAuth.findViewById(R.id.day);
			commit.setOnClickListener(this);
			checkNum = (EditText) unAuth.findViewById(R.id.checkNum);
			checkCode = (TextView) unAuth.findViewById(R.id.checkCode);

			img = (LinearLayout) unAuth.findViewById(R.id.img);
			check = (LinearLayout) unAuth.findViewById(R.id.check);
			card_type_item = (LinearLayout) unAuth.findViewById(R.id.card_type_item);
			card_item = (LinearLayout) unAuth.findViewById(R.id.card_item);
			phone_item = (LinearLayout) unAuth.findViewById(R.id.phone_item);
			local_item = (LinearLayout) unAuth.findViewById(R.id.local);
			// Opens the picker only after the region lists are installed; before that it shows a
			// loading toast instead.
			local_item.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getInfoReady)
						pvOptions.show();
					else
						ToastUtils.show("城市列表加载中..");
				}
			});

			pvOptions = new OptionsPickerView<RegionInfo>(getActivity());

			// load the province/city/town lists once, off the UI thread
			new Thread(new Runnable() {

				public void run() {
					// Locking on the class keeps two instances from filling the shared static
					// lists at the same time. A thread that finds the lists already built only
					// sends the ready message.
					synchronized (PersonalAuth.class) {
					// item2 and item3 are created at declaration, so in practice item1 alone
					// decides whether loading is needed.
					if (item1 != null && item2 != null && item3 != null) {
						local_handler.sendEmptyMessage(291);
					} else {
						item1 = (ArrayList<RegionInfo>) RegionDAO.getProvencesOrCity(1);
						for (RegionInfo regionInfo : item1) {
							item2.add((ArrayList<RegionInfo>) RegionDAO.getProvencesOrCityOnParent(regionInfo.getId()));
						}
						// item3 is built by walking item2 in the same order, so each town list
						// sits at the same province and city indices as its city.
						for (ArrayList<RegionInfo> arrayList : item2) {
							ArrayList<ArrayList<RegionInfo>> itemList = new ArrayList<ArrayList<RegionInfo>>();
							for (RegionInfo info1 : arrayList) {
								itemList.add((ArrayList<RegionInfo>) RegionDAO.getProvencesOrCityOnParent(info1.getId()));
							}
							item3.add(itemList);
						}

						// Hands control back to the main thread, where local_handler installs the
						// lists into the picker.
						local_handler.sendEmptyMessage(291);
					}
					}
				}
			}).start();

			pvOptions.setTitle("选择城市");
			pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
				// Maps the three picker indices into item1, item2 and item3. For example, indices
				// (0, 1, 2) store and display province 0, city 1 of that province and town 2 of
				// that city, concatenated with no separator.
				public void onOptionsSelect(int options1, int option2, int options3) {
					provinceS = item1.get(options1).getPickerViewText();
					cityS = item2.get(options1).get(option2).getPickerViewText();
					townS = item3.get(options1).get(option2).get(options3).getPickerViewText();
					String tx = item1.get(options1).getPickerViewText() + item2.get(options1).get(option2).getPickerViewText() + item3.get(options1).get(option2).get(options3).getPickerViewText();
					set_location.setText(tx);
				}
			});
			email_item = (LinearLayout) unAuth.findViewById(R.id.email_item);

			card.setOnClickListener(this);
			checkCode.setOnClickListener(this);
			// verifyMode set here later decides which checks the submit button runs, which type
			// string is sent, and which upload path toAuth takes. The card rows appear only in
			// mode 1.
			auth_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
					case R.id.bycard:
						verifyMode = 1;
						card_type_item.setVisibility(View.VISIBLE);
						card_item.setVisibility(View.VISIBLE);
						img.setVisibility(View.VISIBLE);
						notice.setText(getResources().getString(R.string.auth_personal_card));
						break;
					case R.id.byphone:
						verifyMode = 3;
						card_type_item.setVisibility(View.GONE);
						card_item.setVisibility(View.GONE);
						img.setVisibility(View.GONE);
						notice.setText(getResources().getString(R.string.auth_personal_phone));

						break;
					}
				}
			});

			phone = (EditText) unAuth.findViewById(R.id.phone);
			email = (EditText) unAuth.findViewById(R.id.email);
			real_name = (EditText) unAuth.findViewById(R.id.real_name);
			no = (EditText) unAuth.findViewById(R.id.no);

			// The spinner is the first child of the id_type layout rather than having its own id.
			id_type = (Spinner) ((LinearLayout) unAuth.findViewById(R.id.id_type)).getChildAt(0);
			id_type.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, id_types));

			yAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, years);
			year.setAdapter(yAdapter);
			// birthY is still 0 on the first call; setInfo later sets it from the profile and
			// reselects the year.
			year.setSelection(birthY, true);
			year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Picks the day table by year % 4, then resets the month to the first entry
					// and rebuilds the day adapter from days[0]. This keeps the day list matched
					// to the displayed month; choosing a year divisible by 4 switches to days2.
					int year = Integer.valueOf(years[position].trim());
					if (year % 4 == 0)
						days = BirthdayUtil.getInstance().days2;
					else
						days = BirthdayUtil.getInstance().days1;
					birthSets[0] = years[position].trim();
					month.setSelection(0);
					PersonalAuth.this.birthM = 0;
					birthSets[1] = months[0].trim();
					dAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, days[0]);
					PersonalAuth.this.day.setAdapter(dAdapter);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, months);
			month.setAdapter(mAdapter);
			month.setSelection(birthM, true);
			month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Records the month index in birthM and rebuilds the day list for it from the
					// current days table, resetting the day spinner to its first entry.
					birthSets[1] = months[position].trim();
					PersonalAuth.this.birthM = position;
					dAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, days[birthM]);
					PersonalAuth.this.day.setAdapter(dAdapter);
					PersonalAuth.this.day.setSelection(0);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Chooses the initial day table from the first year in the list, before any year has
			// been selected.
			int year = Integer.valueOf(years[0].trim().trim());
			if (year % 4 == 0)
				days = BirthdayUtil.getInstance().days2;
			else
				days = BirthdayUtil.getInstance().days1;

			dAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, days[0]);
			this.day.setAdapter(dAdapter);
			this.day.setSelection(birthD, true);
			this.day.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Reads days[birthM], so birthM must match the month whose days the adapter
					// currently shows.
					birthSets[2] = days[birthM][position].trim();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Starts in phone mode, matching verifyMode's initial value of 3.
			card_type_item.setVisibility(View.GONE);
			card_item.setVisibility(View.GONE);
			img.setVisibility(View.GONE);
			notice.setText(getResources().getString(R.string.auth_personal_phone));

			// The summary layout is inflated alongside the form; showListView places one of the
			// two into success.
			authed = View.inflate(getActivity(), R.layout.personal_auth_commited, null);
			card1 = (ImageView) authed.findViewById(R.id.card1);
			img1 = (LinearLayout) authed.findViewById(R.id.img1);
			id_type1 = (TextView) authed.findViewById(R.id.id_type1);
			id_no1 = (TextView) authed.findViewById(R.id.id_no1);
			real_name1 = (TextView) authed.findViewById(R.id.real_name1);
			sex1 = (TextView) authed.findViewById(R.id.sex1);
			phone1 = (TextView) authed.findViewById(R.id.phone1);
			birth_day = (TextView) authed.findViewById(R.id.birth_day);
			email1 = (TextView) authed.findViewById(R.id.email1);
			local = (TextView) authed.findViewById(R.id.local);
			commit1 = (TextView) authed.findViewById(R.id.commit1);
			throug_time = (TextView) authed.findViewById(R.id.throug_time);
			state = (TextView) authed.findViewById(R.id.state);

			commit1.setOnClickListener(this);

			isFirst = false;
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected String getUrl() {
		// Hides the base fragment's sort bar and list, since this page shows a single record
		// instead of a list, and returns the endpoint name.
		sort.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		return "selectUserAuthInfoForApp";
	}

	@Override
	protected void showListView() {
		// If the response fails to parse, the view switches to the error state and nothing else
		// runs.
		try {
			info = GsonUtils.fromJson(result, PersonalAuthInfo.class);
		} catch (Exception e) {
			currentState = NetState.STATE_ERROR;
			switchView(currentState);
			return;
		}
		// Shows the form when the top-level states field is null or empty, or when the nested
		// record's states is "D"; otherwise it shows the summary. A null top-level states
		// short-circuits before the nested record is read.
		if (info.states == null || "".equals(info.states) || "D".equals(info.userAuthInfoForApp.states)) {
			success.removeAllViews();
			success.addView(unAuth);
			// With auth_count above 1, the mode choice is hidden and card mode is forced through
			// the radio group's listener.
			if (info.userAuthInfoForApp != null && info.userAuthInfoForApp.auth_count > 1) {
				auth_type.setVisibility(View.GONE);
				auth_type.check(R.id.bycard);
			}
			setInfo();
		} else {
			success.removeAllViews();
			success.addView(authed);
			real_name1.setText("真实姓名：" + info.userAuthInfoForApp.real_name);
			sex1.setText("性别：" + info.userAuthInfoForApp.sex);
			String loc = "";
			// When province equals city, the name appears once; for example, province "X", city
			// "X" and town "Y" show "XY". Otherwise the province and city are both shown when the
			// city is present, and the town is appended when it is present.
			if (info.userAuthInfoForApp.location_province != null && info.userAuthInfoForApp.location_province.equals(info.userAuthInfoForApp.location_city))
				loc = loc + info.userAuthInfoForApp.location_province;
			else if (info.userAuthInfoForApp.location_city != null)
				loc = loc + info.userAuthInfoForApp.location_province + info.userAuthInfoForApp.location_city;
			if (info.userAuthInfoForApp.location_town != null)
				loc = loc + info.userAuthInfoForApp.location_town;
			local.setText("所在地：" + loc);

			// Keeps only the part before "T", so "1990-05-01T00:00:00" shows as "1990-05-01".
			birth_day.setText("出生年月：" + (TextUtils.isEmpty(info.userAuthInfoForApp.birth_day) ? "" : info.userAuthInfoForApp.birth_day.split("T")[0]));

			email1.setText("邮箱：" + (info.userAuthInfoForApp.mail == null ? "" : info.userAuthInfoForApp.mail));
			phone1.setText("手机号码：" + (info.userAuthInfoForApp.phone_no == null ? "" : info.userAuthInfoForApp.phone_no));
			// For "P", the time shown is pass_time, falling back to modify_time, with "T" replaced
			// by a space.
			if ("P".equals(info.userAuthInfoForApp.states)) {
				if (info.userAuthInfoForApp.pass_time == null)
					throug_time.setText("通过时间：" + info.userAuthInfoForApp.modify_time.replace("T", " "));
				else
					throug_time.setText("通过时间：" + info.userAuthInfoForApp.pass_time.replace("T", " "));
				state.setText("认证状态：认证通过");
				throug_time.setVisibility(View.VISIBLE);
				// For "a" and "f", the card fields are hidden and the action button appears as
				// re-verify only when auth_count is exactly 1.
				if ("a".equals(info.states)) {
					id_type1.setVisibility(View.GONE);
					id_no1.setVisibility(View.GONE);
					if (info.userAuthInfoForApp.auth_count == 1) {
						commit1.setVisibility(View.VISIBLE);
						commit1.setText("重新认证");
					} else {
						commit1.setVisibility(View.GONE);
					}
				} else if ("f".equals(info.states)) {
					id_type1.setVisibility(View.GONE);
					id_no1.setVisibility(View.GONE);
					if (info.userAuthInfoForApp.auth_count == 1) {
						commit1.setVisibility(View.VISIBLE);
						commit1.setText("重新认证");
					} else {
						commit1.setVisibility(View.GONE);
					}
				} else {
					id_type1.setVisibility(View.VISIBLE);
					id_no1.setVisibility(View.VISIBLE);
					id_type1.setText("证件类型：" + info.userAuthInfoForApp.card_type);
					id_no1.setText("证件号码：" + info.userAuthInfoForApp.card_no);
					// The image URL is assembled from file_path, user_stag and card_picture under
					// upload/commonUser/.../userAuth/ and resolved by ApiHttpClient.
					String url = "upload/commonUser/" + info.userAuthInfoForApp.file_path + "/" + info.userAuthInfoForApp.user_stag + "/userAuth/" + info.userAuthInfoForApp.card_picture;
					ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(url), card1, ImageLoaderOptionUtils.img_options);

					commit1.setVisibility(View.GONE);
				}
				if (info.userAuthInfoForApp != null) {
					// Runs after the branches above, so with auth_count above 2 and states other
					// than "b", it shows the re-verify button even where a branch hid it.
					if (info.userAuthInfoForApp.auth_count > 2 && !"b".equals(info.states)) {
						commit1.setVisibility(View.VISIBLE);
						commit1.setText("重新认证");
					}

				}
				// The card image row stays visible only when the top-level states is "b".
				if (!"b".equals(info.states))
					img1.setVisibility(View.GONE);

			} else if ("C".equals(info.userAuthInfoForApp.states)) {
				// A pending record always offers cancel. The "c" variant shows the email instead
				// of card data and reuses the phone row for the application date.
				commit1.setText("取消认证");
				if ("c".equals(info.states)) {
					state.setText("认证状态：邮箱认证中");
					commit1.setVisibility(View.VISIBLE);
					img1.setVisibility(View.GONE);
					email1.setText("认证邮箱：" + info.userAuthInfoForApp.mail);
					phone1.setText("申请时间：" + info.userAuthInfoForApp.create_time.split("T")[0]);
					id_type1.setVisibility(View.GONE);
					id_no1.setVisibility(View.GONE);
				} else {
					id_type1.setVisibility(View.VISIBLE);
					id_no1.setVisibility(View.VISIBLE);
					id_type1.setText("证件类型：" + info.userAuthInfoForApp.card_type);
					id_no1.setText("证件号码：" + info.userAuthInfoForApp.card_no);
					String url = "upload/commonUser/" + info.userAuthInfoForApp.file_path + "/" + info.userAuthInfoForApp.user_stag + "/userAuth/" + info.userAuthInfoForApp.card_picture;
					ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(url), card1, ImageLoaderOptionUtils.img_options);
					state.setText("认证状态：审核中");
					commit1.setVisibility(View.VISIBLE);
					img1.setVisibility(View.VISIBLE);
				}
				// Pending records have no pass time, so that row is hidden.
				throug_time.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Prefills the form from the profile held by GlobleContext and moves the birth spinners to the
	 * stored date.
	 */
	private void setInfo() {
		UserInfo.BasicUserTo userInfo = GlobleContext.getInstance().getInfo().basicUserTo;
		// Falls back from real_name to display_name and then to an empty string.
		real_name.setText(userInfo.real_name == null ? ((userInfo.display_name == null ? "" : userInfo.display_name)) : userInfo.real_name);
		// Leaves sex unchecked when the profile value is null or empty; any non-empty value other
		// than the male string checks the women button.
		if (userInfo.sex != null && !"".equals(userInfo.sex))
			if (userInfo.sex.equals("男"))
				sex.check(R.id.man);
			else
				sex.check(R.id.women);
		if (userInfo.phone == null)
			phone.setText("");
		else
			phone.setText(userInfo.phone);
		String birth_date = userInfo.birth_date;
		TLog.log("birth_date=" + birth_date);
		if (!TextUtils.isEmpty(birth_date)) {
			// Splits the stored date into parts, so "1990-05-01T..." becomes {"1990","05","01"}.
			// Linear searches then set birthY, birthM and birthD; a part with no match leaves the
			// previous index.
			birthSets = birth_date.split("T")[0].split("-");
			for (int i = 0; i < years.length; i++)
				if (years[i].trim().equals(birthSets[0])) {
					birthY = i;
					if (Integer.valueOf(birthSets[0].trim()) % 4 == 0)
						isRun = true;
					else
						isRun = false;
					break;
				}
			for (int i = 0; i < months.length; i++)
				if (months[i].trim().equals(birthSets[1])) {
					birthM = i;
					break;
				}
			if (isRun)
				days = BirthdayUtil.getInstance().days2;
			else
				days = BirthdayUtil.getInstance().days1;
			// Searches the days of the month found above, so birthM must be set before this loop.
			for (int i = 0; i < days[birthM].length; i++) {
				if (days[birthM][i].trim().equals(birthSets[2])) {
					birthD = i;
					break;
				}
			}
		} else {
			int year = Integer.valueOf(years[0].trim().trim());
			if (year % 4 == 0)
				days = BirthdayUtil.getInstance().days2;
			else
				days = BirthdayUtil.getInstance().days1;
		}


		// Reinstalls the year adapter and reselects birthY. The month and day spinners are not
		// reselected here.
		yAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, years);
		year.setAdapter(yAdapter);
		year.setSelection(birthY, true);

		String mail = userInfo.mail;
		if (mail == null)
			email.setText("");
		else
			email.setText(mail);
		// Builds the display string from province, then city only when it differs from the
		// province, then town only when a city is present. The region fields are set alongside,
		// for the upload.
		String location = "";
		if (userInfo.location_province != null) {
			provinceS = userInfo.location_province;
			location = location + userInfo.location_province;
			if (userInfo.location_city != null) {
				cityS = userInfo.location_city;
				if (!userInfo.location_province.equals(userInfo.location_city))
					location = location + userInfo.location_city;
				if (userInfo.location_town != null) {
					townS = userInfo.location_town;
					location = location + userInfo.location_town;
				}
			}
		}
		set_location.setText(location);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A valid phone disables the button, starts the countdown in handler from 60, and requests
		// an SMS code.
		case R.id.checkCode:
			if (!StringUtils.isPhone(phone.getText().toString())) {
				ToastUtils.show("手机号码不正确");
			} else {
				checkCode.setClickable(false);
				secondsLeft = 60;
				handler.sendEmptyMessage(1);
				if (phone.getText().toString().equals(GlobleContext.getInstance().getInfo().basicUserTo.phone)) {
					getMMSCode();
				}else{
					getMMSCode();
				}
			}
			break;
		case R.id.commit:
			// Checks run in this order: name, location, email, then the mode's own checks. The
			// first failing check shows a toast and stops the submit.
			if (!Utils.checkName(real_name.getText().toString())) {
				ToastUtils.show("姓名必须为2-4位中文");
				break;
			}
			if (TextUtils.isEmpty(set_location.getText())) {
				ToastUtils.show("请先选择所在地");
				break;
			}

			if (!StringUtils.isEmail(email.getText().toString())) {
				ToastUtils.show("邮箱不正确");
				break;
			}
			switch (verifyMode) {
			case 1:
				// The ID number is validated only when the first card type is selected.
				if (id_type.getSelectedItemPosition() == 0 && !StringUtils.isIDNo(no.getText().toString())) {
					ToastUtils.show("身份证不正确");
					break;
				}
				if (card_path == null) {
					ToastUtils.show("您还没有选择证件图片");
					break;
				}

				// Card mode also needs the SMS code, since checkCode runs before any upload.
				checkCode();

				break;

			case 3:
				if (!StringUtils.isPhone(phone.getText().toString())) {
					ToastUtils.show("手机号码不正确");
					break;
				}
				TLog.log("num2getCode=" + num2getCode + "-----phone=" + phone.getText());
				// num2getCode holds the phone number a code was last requested for. Submitting is
				// refused if no code was requested or the number has changed since.
				if (num2getCode == null) {
					ToastUtils.show("请先获取验证码");
					break;
				}
				if (!num2getCode.equals(phone.getText().toString())) {
					ToastUtils.show("手机号变更，请重新获取验证码");
					break;
				}
				checkCode();
				break;
			}
			break;
		case R.id.card:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
			builder1.setTitle("请选择");
			builder1.setItems(pickPhoto, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 1) {
						Intent choiceFromAlbum = new Intent(Intent.ACTION_GET_CONTENT);
						choiceFromAlbum.addCategory(Intent.CATEGORY_OPENABLE);
						choiceFromAlbum.setType("image/*");
						// Uses request code 6 from KitKat on and 1 below it; onActivityResult
						// resolves the returned path differently for each.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							startActivityForResult(choiceFromAlbum, 6);
						} else {
							startActivityForResult(choiceFromAlbum, 1);
						}
					} else {
						// card_path is set before the capture starts, so onActivityResult can
						// decode the fixed file under the download root when request code 2
						// returns.
						card_path = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/" + "auth.png";
						Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(card_path)));
						startActivityForResult(takePicture, 2);
					}

				}
			});
			builder1.show();

			break;
		case R.id.commit1:
			// The button's current text chooses the action. Cancel sends the record id to
			// undoAuthInfo.html, and a "b" reply reloads the page.
			if ("取消认证".equals(commit1.getText()))
				SokeApi.loadData("undoAuthInfo.html", new RequestParams("id", info.userAuthInfoForApp.id), new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							String state = new JSONObject(new String(responseBody)).getString("states");
							if ("b".equals(state)) {
								reLoad();
							} else {
								ToastUtils.show("取消失败");
							}
						} catch (Exception e) {
							ToastUtils.show("取消失败");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
			// Re-verify swaps the form back in and forces card mode, with the mode choice hidden.
			if ("重新认证".equals(commit1.getText())) {
				success.removeAllViews();
				success.addView(unAuth);
				verifyMode = 1;
				auth_type.setVisibility(View.GONE);
				card_type_item.setVisibility(View.VISIBLE);
				card_item.setVisibility(View.VISIBLE);
				img.setVisibility(View.VISIBLE);
				notice.setText(getResources().getString(R.string.auth_personal_card));
			}

			break;
		}
	}

	/**
	 * Sends the typed code with the mode's type string; only a reply accepted by Utils.isOK leads
	 * on to toAuth.
	 */
	private void checkCode() {
		RequestParams params = new RequestParams();
		params.put("mmsCode", checkNum.getText());
		// types[verifyMode - 1] tells the server which verification the code belongs to.
		params.put("type", types[verifyMode - 1]);

		SokeApi.loadData("checkMmsCode.html", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						toAuth();
					} else {
						ToastUtils.show("验证码错误");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("网络异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * Proceeds to toAuth only on HTTP 200 with a "state" of 2. A JSON error is only printed, and
	 * any other status shows a network toast.
	 */
	protected void checkEmail() {
		RequestParams params = new RequestParams("mail", email);

		SokeApi.loadData("checkMailName.html", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200) {
					try {
						if (new JSONObject(new String(responseBody)).getInt("state") == 2) {
							toAuth();
						} else {
							ToastUtils.show("该邮箱已被注册");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastUtils.show("网络异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * Builds the full-screen progress popup and the form map shared by both modes, then uploads by
	 * the route that verifyMode selects.
	 */
	protected void toAuth() {
		FrameLayout loading = (FrameLayout) View.inflate(getActivity(), R.layout.loading, null);
		textView = (TextView) loading.findViewById(R.id.tv);
		textView.setVisibility(View.VISIBLE);
		textView.setText("上传中，请稍等...");
		uploadPopup = new PopupWindow(loading, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		uploadPopup.setFocusable(true);
		uploadPopup.setTouchable(true);
		uploadPopup.setOutsideTouchable(false);

		Map<String, String> params = new HashMap<String, String>();
		final List<FormFile[]> list = new ArrayList<FormFile[]>();
		FormFile[] formFiles = new FormFile[1];
		byte[] bts = new byte[]{};

		// A single part named "pic" with an empty byte array is what the phone-mode socket post
		// sends as its file list.
		formFiles[0] = new FormFile("", bts, "pic", "appliction/octet-stream");
		list.add(formFiles);
		params.put("type", types[verifyMode - 1]);
		// Card mode falls through into the phone case, so it sends the card fields plus mail,
		// phone code and phone number. The mail key is put twice with the same value.
		switch (verifyMode) {
		case 1:
			params.put("userAuthInfo.card_type", id_types[id_type.getSelectedItemPosition()]);
			params.put("userAuthInfo.card_no", no.getText().toString());
			params.put("userAuthInfo.mail", email.getText().toString());
			// falls through: card auth also sends the phone fields
		case 3:
			params.put("userAuthInfo.mail", email.getText().toString());
			params.put("phoneCode", checkNum.getText().toString());
			params.put("userAuthInfo.phone_no", phone.getText().toString());
			break;
		}


		params.put("userAuthInfo.real_name", real_name.getText().toString());

		// Joins birthSets with dashes, for example {"1990","05","01"} becomes "1990-05-01".
		params.put("userAuthInfo.birth_day", birthSets[0] + "-" + birthSets[1] + "-" + birthSets[2]);
		// Any checked id other than the man button, including none, sends the women value.
		params.put("userAuthInfo.sex", sex.getCheckedRadioButtonId() == R.id.man ? "男" : "女");
		params.put("userAuthInfo.location_province", provinceS);
		params.put("userAuthInfo.location_city", cityS);
		params.put("userAuthInfo.location_town", townS);
		switch (verifyMode) {
		case 1:
			// If the card file is missing, the exception is only printed and the request is still
			// sent without it.
			RequestParams parames = new RequestParams(params);
			try {
				parames.put("pic", new File(card_path));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			SokeApi.loadData("uploadUserAuthInfo.html", parames, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						String state = new JSONObject(new String(responseBody)).getString("states");
						// "1" reloads the page and sets activity result 5. Each other listed code
						// has its own toast, and any other value or an unparseable reply shows a
						// generic failure toast.
						if ("1".equals(state)) {
							reLoad();
							getActivity().setResult(5);
						} else if ("3".equals(state)) {
							ToastUtils.show("未上传证件");
						} else if ("6".equals(state)) {
							ToastUtils.show("手机验证码错误");
						} else if ("7".equals(state)) {
							ToastUtils.show("上传文件类型不符合要求");
						} else if ("4".equals(state)) {
							ToastUtils.show("手机号已经被使用 ");
						} else if ("5".equals(state)) {
							ToastUtils.show("邮箱已经被使用");
						} else
							ToastUtils.show("提交失败");
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("提交失败");
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("提交失败");

				}
			}
			);
			break;
		case 3:
			// url is a field so the background runnable can read it. The popup is shown before the
			// thread starts, and any exception from the post becomes message 3 so the popup is
			// dismissed.
			url = "uploadPhoneUserAuthInfo";
			params.put("phoneCode", checkNum.getText().toString());
			uploadPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
			ThreadUtils.runInThread(new Runnable() {

				public void run() {
					try {
						// The requester reports progress and the final response through uploadHandler
						// on the main thread.
						SocketHttpRequester.post(ApiHttpClient.getAbsoluteApiUrl(url), params, list, uploadHandler, null);
					} catch (Exception e) {
						e.printStackTrace();
						uploadHandler.sendEmptyMessage(3);
					}
				}
			});
			break;
		}
	}

	// what == 2: upload finished, 3: upload failed, otherwise progress (arg1 of arg2)
	private Handler uploadHandler = new Handler() {

		// Runs on the main thread. what 2 carries the response JSON in obj; on "1" it shows the
		// recommend dialog, reloads and sets activity result 5. Other what values, apart from 3,
		// are progress reports; for example arg1 512 and arg2 2048 display 25%, using integer
		// division.
		public void handleMessage(android.os.Message msg) {

			if (msg.what == 2) {
				if (uploadPopup != null && uploadPopup.isShowing()) {
					uploadPopup.dismiss();
				}
				String json = (String) msg.obj;
				TLog.log("json=" + json);
				String state;
				try {
					state = new JSONObject(json).getString("states");
					if ("1".equals(state)) {
						showCommendDialog();
						reLoad();
						getActivity().setResult(5);
					} else {
						ToastUtils.show("提交失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("提交失败");
				}
			} else if (msg.what == 3) {
				if (uploadPopup != null && uploadPopup.isShowing()) {
					uploadPopup.dismiss();
				}
				ToastUtils.show("提交认证失败");
			} else {
				textView.setText("当前上传进度：" + (msg.arg1 * 100 / msg.arg2) + "%");
			}

		};
	};
	/**
	 * textView and uploadPopup are created in toAuth and read by uploadHandler; url holds the
	 * phone-mode endpoint.
	 */
	private TextView textView;
	private PopupWindow uploadPopup;
	String url;

	/**
	 * Asks the server whether the phone number is registered: state 1 means registered, 0 means a
	 * server error, and any other value goes on to request a code.
	 */
	private void getCheckNum() {
		RequestParams check_phone = new RequestParams();
		check_phone.put("phone", phone.getText().toString());
		SokeApi.loadData("checkPhone.html", check_phone, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					String state = new JSONObject(result).getString("state");
					switch (Integer.valueOf(state)) {
					case 0:
						TLog.log("验证手机号服务器异常");
						ToastUtils.show("服务器错误");
						break;
					case 1:
						ToastUtils.show("手机号已注册");
						break;
					default:
						getMMSCode();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.show("网络异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("服务器错误");
			}
		});
	}

	/**
	 * The phone number a code was last requested for, compared against the field at submit time.
	 */
	private String num2getCode;

	protected void getMMSCode() {
		RequestParams params = new RequestParams();
		params.put("phone", phone.getText().toString());
		params.put("type", types[verifyMode - 1]);
		// Recorded before the request is sent, so the number is remembered even if sending the
		// code fails.
		num2getCode = phone.getText().toString();
		SokeApi.loadData("sendMmsCode.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String result = new String(responseBody);
					JSONObject jsonObject = new JSONObject(result);
					if ("1".equals(jsonObject.getString("state"))) {
						ToastUtils.show("验证码已发送，请注意查收");
					} else if ("7".equals(jsonObject.getString("state"))) {
						ToastUtils.show("手机号已注册");
					} else
						ToastUtils.show("获取验证码失败");
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("获取验证码失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("获取验证码失败");
			}
		});
	}

	/**
	 * secondsLeft drives the resend countdown. birthY, birthM and birthD are spinner indices set
	 * by setInfo and the listeners, and isRun records whether setInfo's year divides by 4.
	 */
	int secondsLeft = 60;
	int birthY, birthM, birthD;
	boolean isRun;
	// counts down the resend delay of the verification code button
	Handler handler = new Handler() {

		// Each message shows the remaining seconds and reschedules itself one second later.
		// Starting from 60, it shows 60 down to 1, and at about 60 seconds it resets and
		// re-enables the button.
		public void handleMessage(android.os.Message msg) {
			if (secondsLeft > 0) {
				checkCode.setText("(" + secondsLeft + ")秒后重试");
				secondsLeft--;
				handler.sendEmptyMessageDelayed(1, 1000);
			} else {
				secondsLeft = 60;
				checkCode.setText("获取验证码");
				checkCode.setClickable(true);
			}
		};
	};

	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns before calling super when no data came back. Request code 1 reads the path from
		// the media DATA column, and 6 asks PictureHelper to resolve it.
		if (requestCode == 1 || requestCode == 6) {
			if (data == null)
				return;
			String path;
			Uri originalUri = data.getData();
			if (requestCode == 1) {
				String[] proj = { MediaStore.Images.Media.DATA };
				@SuppressWarnings("deprecation")
				Cursor cursor = getActivity().managedQuery(originalUri, proj, null, null, null);

				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			} else {
				path = PictureHelper.getPath(getActivity(), originalUri);
			}
			card_path = path;
			Bitmap bitmap = getBitmap(card_path);

			card.setImageBitmap(bitmap);
		} else if (requestCode == 2) {
			// A decoded camera picture is rewritten to the same file as PNG, so the later upload
			// sends the downsampled image. A null bitmap clears card_path so submit asks for a
			// picture again.
			Bitmap bitmap = getBitmap(card_path);
			// a cancelled capture leaves no decodable picture
			if (bitmap != null) {
				File file = new File(card_path);
				BufferedOutputStream bos = null;
				try {
					bos = new BufferedOutputStream(new FileOutputStream(file));
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
					bos.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				card.setImageBitmap(bitmap);
			} else {
				card_path = null;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A first pass reads only the bounds. The sample size is the larger of the integer width and
	 * height ratios to the screen, with a minimum of 1; for example, 4000x3000 on a 1080x1920
	 * screen gives 3 and 1, so 3. ww and hh are only logged. RGB_565 uses two bytes per pixel
	 * instead of four.
	 */
	private Bitmap getBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		int w = options.outWidth;
		int h = options.outHeight;

		int ww = Utils.dip2px(getActivity(), 150.0F);
		int hh = Utils.dip2px(getActivity(), 150.0F);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
		int screenW = defaultDisplay.getWidth();
		int screenH = defaultDisplay.getHeight();

		TLog.log("图片宽：" + w + " 图片高：" + h);
		TLog.log("  ww=" + ww + "  hh=" + hh);
		int scaleX = w / screenW;
		int scaleY = h / screenH;
		int scale = scaleX > scaleY ? scaleX : scaleY;
		if (scale <= 0) {
			scale = 1;
		}
		options.inSampleSize = scale;
		TLog.log("压缩比例：" + scale);

		options.inPreferredConfig = Bitmap.Config.RGB_565;

		options.inPurgeable = true;
		options.inInputShareable = true;
		bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database that onCreateView opened.
		dbHelper.closeDatabase();
	}
}
