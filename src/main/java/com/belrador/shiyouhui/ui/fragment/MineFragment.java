/*
 * Builds the user's personal tab: it inflates the layout once, sends every entry tile to one click
 * handler, and fills in profile, balance, points and personal labels from separate asynchronous
 * server calls. initView takes the profile from GlobleContext, or fetches it through saveUserInfo
 * when none is held, and both paths end in initPersonalSettings, which draws the name, ID, badge
 * and avatar. The label grid shows the shared list field through LabelsAdapter. getLableInfo fills
 * that list, insertLableInfo adds to it on the server, and deleteLable removes from it. Most tiles
 * open a screen at once, while the pay settings, points and agent tiles first fetch data and pass
 * it in the Intent.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.google.gson.Gson;
import com.jrmf360.rylib.JrmfClient;
import com.jrmf360.rylib.util.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AgentApplicationInfo;
import com.belrador.shiyouhui.bean.LablesInfo;
import com.belrador.shiyouhui.bean.PaySetListInfo;
import com.belrador.shiyouhui.bean.PointsInfo;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.ReportUI;
import com.belrador.shiyouhui.ui.activity.detail.AboutUsUI;
import com.belrador.shiyouhui.ui.activity.detail.AgentManageUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.AuthUI;
import com.belrador.shiyouhui.ui.activity.detail.JournalListUI;
import com.belrador.shiyouhui.ui.activity.detail.MyAccountUI;
import com.belrador.shiyouhui.ui.activity.detail.MyActivitiesUI;
import com.belrador.shiyouhui.ui.activity.detail.MyOrganizUI;
import com.belrador.shiyouhui.ui.activity.detail.MyPoints;
import com.belrador.shiyouhui.ui.activity.detail.NewFriendUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgPowerUI;
import com.belrador.shiyouhui.ui.activity.detail.PaySetUI;
import com.belrador.shiyouhui.ui.activity.detail.PersonalSettings;
import com.belrador.shiyouhui.ui.activity.detail.RecommendUI;
import com.belrador.shiyouhui.ui.activity.detail.SettingsUI;
import com.belrador.shiyouhui.ui.activity.live.LiveCreatBean;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderUtils_circle;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Every tile registers this fragment as its listener, so onClick dispatches on the clicked view's
 * id.
 */
public class MineFragment extends  BaseFragment implements View.OnClickListener {

	private LinearLayout myorganiz, myfriend, activites,
			settings, auth, red_packet,report,file_manage;
	private LinearLayout area_manage,personal_settings,recommend,help,about;
	private LinearLayout org_power;
	private ImageView headIcon;
	private TextView displayname, sokeId, add_lable,mypoint,mycount;
	/**
	 * Cached basic profile; it stays null until GlobleContext or saveUserInfo supplies it, so
	 * onResume and several onClick branches check it first.
	 */
	private UserInfo.BasicUserTo info;
	/**
	 * Local path of the downloaded avatar; setHead writes it and onActivityResult shows it again
	 * after the profile screen changes it.
	 */
	private File file = new File(DownloadUtils.getCacheHeaderPath());
	private LinearLayout  journals;
	private RelativeLayout myaccount,pay_set,mypoints;
	private GridView lables;
	/**
	 * The same instance is read by LabelsAdapter and changed by the network callbacks, so it is
	 * cleared and refilled rather than replaced.
	 */
	private List<LablesInfo.LableTag11> list = new ArrayList<LablesInfo.LableTag11>();//标签列表
	private LabelsAdapter adapter;
	private Spinner type_sp,lable_sp;
	/**
	 * Server label-type keys in the order of the type spinner entries after its placeholder;
	 * spinner position p maps to types[p-1], so position 2 sends "subject".
	 */
	private String[] types = new String[]{"grade","subject","doc_type"};
	/**
	 * Options of the label spinner, with a placeholder at index 0; insertLableInfo reads it by the
	 * spinner's selected position, so the array and the spinner adapter must stay aligned.
	 */
	private String[] lables_names;
	/**
	 * Last points response stored by initData.
	 */
	private PointsInfo pointsInfo;

	@Override
	protected View initView() {
		// Creates the cache directory before anything tries to write the avatar file into it.
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		// rootView is reused across calls, so lookups, icons, captions and listeners are set up
		// only on the first inflate.
		if (rootView == null) {
			rootView = View.inflate(getActivity(), R.layout.fragment_mine, null);
			personal_settings = (LinearLayout) rootView.findViewById(R.id.personal_settings);
			headIcon = (ImageView) rootView.findViewById(R.id.icon);
			// A leftover avatar file is deleted and both image loader caches cleared, so a stale
			// picture cached under the same file URI is not shown.
			if(file.exists()){
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiskCache();
				file.delete();
			}
			// info is assigned further down, so on a fresh instance this usually skips; setHead
			// runs here only when a profile is already held.
			if(info!=null){
				setHead();
			}
			myaccount = (RelativeLayout) rootView.findViewById(R.id.myaccount);
			lables = (GridView) rootView.findViewById(R.id.lable);
			// Grid spacing of 8dp converted to pixels for the current screen density.
			lables.setHorizontalSpacing(Utils.dip2px(getActivity(), 8));
			lables.setVerticalSpacing(Utils.dip2px(getActivity(), 8));
			// Asks the grid's parents not to intercept touch events so taps reach the label cells.
			lables.requestDisallowInterceptTouchEvent(true);
			pay_set = (RelativeLayout) rootView.findViewById(R.id.pay_set);
			mypoints = (RelativeLayout) rootView.findViewById(R.id.mypoints);
			mycount = (TextView) rootView.findViewById(R.id.mycount);
			mypoint = (TextView) rootView.findViewById(R.id.mypoint);
			add_lable = (TextView) rootView.findViewById(R.id.add_lable);
			myaccount.setOnClickListener(this);
			pay_set.setOnClickListener(this);
			mypoints.setOnClickListener(this);
			add_lable.setOnClickListener(this);
			myorganiz = (LinearLayout) rootView.findViewById(R.id.myorganiz);
			// Each tile is a LinearLayout whose child 0 takes the icon as background and whose
			// child 1 is the caption TextView; the casts that set captions rely on this order.
			myorganiz.getChildAt(0).setBackgroundResource(
					R.drawable.icon_ornazition);
			myfriend = (LinearLayout) rootView.findViewById(R.id.myfriend);
			myfriend.getChildAt(0).setBackgroundResource(R.drawable.icon_friends);
			settings = (LinearLayout) rootView.findViewById(R.id.settings);
			settings.getChildAt(0).setBackgroundResource(R.drawable.icon_settings);
			activites = (LinearLayout) rootView.findViewById(R.id.activites);
			activites.getChildAt(0).setBackgroundResource(R.drawable.icon_activities);
			auth = (LinearLayout) rootView.findViewById(R.id.auth);
			auth.getChildAt(0).setBackgroundResource(R.drawable.icon_auth);
			red_packet = (LinearLayout) rootView.findViewById(R.id.red_packet);
			red_packet.getChildAt(0).setBackgroundResource(R.drawable.icon_red_packet);
			report = (LinearLayout) rootView.findViewById(R.id.report);
			report.getChildAt(0).setBackgroundResource(R.drawable.icon_report);
			journals = (LinearLayout) rootView.findViewById(R.id.journal);
			journals.getChildAt(0).setBackgroundResource(R.drawable.icon_journal);
			file_manage = (LinearLayout) rootView.findViewById(R.id.file_manage);
			file_manage.getChildAt(0).setBackgroundResource(R.drawable.icon_folder);
			org_power = (LinearLayout) rootView.findViewById(R.id.org_power);
			org_power.getChildAt(0).setBackgroundResource(R.drawable.icon_orgpower);
			recommend = (LinearLayout) rootView.findViewById(R.id.recommend);
			recommend.getChildAt(0).setBackgroundResource(R.drawable.icon_recommend);
			about = (LinearLayout) rootView.findViewById(R.id.about);
			about.getChildAt(0).setBackgroundResource(R.drawable.icon_about);
			help = (LinearLayout) rootView.findViewById(R.id.help);
			help.getChildAt(0).setBackgroundResource(R.drawable.icon_help);
			settings.setOnClickListener(this);
			red_packet.setOnClickListener(this);
			activites.setOnClickListener(this);
			myfriend.setOnClickListener(this);
			personal_settings.setOnClickListener(this);
			myorganiz.setOnClickListener(this);
			auth.setOnClickListener(this);
			report.setOnClickListener(this);
			file_manage.setOnClickListener(this);
			org_power.setOnClickListener(this);
			journals.setOnClickListener(this);
			recommend.setOnClickListener(this);
			about.setOnClickListener(this);
			help.setOnClickListener(this);
			((TextView)myfriend.getChildAt(1)).setText("好友");
			((TextView)red_packet.getChildAt(1)).setText("钱包");
			((TextView)myorganiz.getChildAt(1)).setText("机构");
			((TextView)settings.getChildAt(1)).setText("设置");
			((TextView)activites.getChildAt(1)).setText("活动");
			((TextView)auth.getChildAt(1)).setText("认证");
			((TextView)report.getChildAt(1)).setText("报表");
			((TextView)journals.getChildAt(1)).setText("日志");
			((TextView)file_manage.getChildAt(1)).setText("文件");
			((TextView)recommend.getChildAt(1)).setText("推荐");
			((TextView)org_power.getChildAt(1)).setText("权限");
			((TextView)help.getChildAt(1)).setText("帮助");
			((TextView)about.getChildAt(1)).setText("关于我们");
			// The agent tile is looked up by id here and again for its caption rather than kept in
			// a field.
			rootView.findViewById(R.id.agent).setOnClickListener(this);
			((TextView)((LinearLayout) rootView.findViewById(R.id.agent)).getChildAt(1)).setText("代理");
		}
		// A reused rootView may still be attached to the container it was last returned to, and
		// adding a view that already has a parent throws, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		// The profile comes from the shared GlobleContext when present; otherwise saveUserInfo
		// fetches it and calls initPersonalSettings itself when the reply arrives.
		if (GlobleContext.getInstance().getInfo() != null) {
			info = GlobleContext.getInstance().getInfo().basicUserTo;
			if (info != null) {
				initPersonalSettings();
			}
		} else {
			saveUserInfo();
		}
		// Labels and both balances are requested again on every initView call, including reuse of
		// the inflated view.
		getLableInfo();
		initData();
		return rootView;
	}

	/**
	 * Loads the user's labels into the shared list. The adapter is created on the first reply
	 * whether it is accepted, rejected or unparsable, so the grid is bound after any answer; later
	 * replies only notify it. A network failure leaves the grid as it was.
	 */
	private void getLableInfo(){
		SokeApi.loadData("selectLableTag", null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try{
					if(Utils.isOK(bytes)){
						LablesInfo info = GsonUtils.fromJson(bytes,LablesInfo.class);
						// Clearing and refilling keeps the list instance the adapter reads from.
						list.clear();
						list.addAll(info.lableTag11);
						if(adapter == null){
							adapter = new LabelsAdapter();
							lables.setAdapter(adapter);
							lables.requestDisallowInterceptTouchEvent(true);
						}else{
							adapter.notifyDataSetChanged();
						}
					}else{
						if(adapter == null){
							adapter = new LabelsAdapter();
							lables.setAdapter(adapter);
						}else{
							adapter.notifyDataSetChanged();
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					if(adapter == null){
						adapter = new LabelsAdapter();
						lables.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
			}
		});
	}

	/**
	 * 获取余额、尚课币
	 */
	private void initData() {
		// Points request; a reply that fails to parse or lacks the nested points info shows 0, as
		// does a network failure.
		SokeApi.loadData("selectUserPointByUser.html",null,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try{
					pointsInfo = GsonUtils.fromJson(bytes,PointsInfo.class);
					mypoint.setText(pointsInfo.userPointInfo.sumPoint+"");
				}catch(Exception e){
					mypoint.setText("0");
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				mypoint.setText("0");
			}
		});
		// Reloads the full user info only to refresh the token balance, which get2Number formats;
		// on failure a toast is shown and the previous text stays.
		SokeApi.loadData(getResources().getString(R.string.userinfo), null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try{
					UserInfo info = GsonUtils.fromJson(bytes,UserInfo.class);
					mycount.setText(Utils.get2Number(info.basicUserTo.tokens)+"");
				}catch(Exception e){
					ToastUtils.show("获取余额失败");
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				ToastUtils.show("获取余额失败");
			}
		});
	}

	/**下载并显示头像*/
	private void setHead(){
		// A profile whose picture is the plain name "person.jpg" gets no download.
		if(!"person.jpg".equals(info.personPic)){
			// The relative path is built from the profile's file_path, user_stag and picture name.
			SokeApi.loadData("upload/commonUser/" +info.file_path + "/" + info.user_stag + "/portrait/"
							 + info.personPic, null, new AsyncHttpResponseHandler() {
						// The stream is shared by this handler's callbacks: onSuccess opens and
						// writes it, and onFinish closes it before displaying, so the image loader
						// reads the file only after the bytes are flushed.
						OutputStream outputStream = null;
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
						try {
							outputStream = new FileOutputStream(file);
							outputStream.write(bytes);
						} catch (Exception e) {
							e.printStackTrace();
						}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					if(outputStream!=null){
						try {
							outputStream.close();
							// The file path is turned into a file URI for the image loader.
							ImageLoader.getInstance().displayImage("file:///"+file, headIcon);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
					// On failure the stream is closed if it was opened; the file is not shown.
					try {
						if(outputStream!=null){
							outputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * @category 初始化 “个人设置” 的内容
	 */
	private void initPersonalSettings() {
		// Shows the cached token balance right away; initData overwrites it when the server
		// replies.
		mycount.setText(Utils.get2Number(info.tokens)+"");
		sokeId = (TextView) personal_settings.findViewById(R.id.sk_id);
		displayname = (TextView) personal_settings.findViewById(R.id.user_name);
		sokeId.setText("尚课号：" + info.user_stag);
		String str = "昵称：" + info.display_name;
		SpannableStringBuilder ssb = new SpannableStringBuilder(str);
		// The verified badge is shown when org_states is 1 or states is "b", "a" or "f".
		if((info.org_states==1)
				|| "b".equals(info.states)
				|| "a".equals(info.states)
				|| "f".equals(info.states)){
			ImageSpan span = new ImageSpan(getActivity(),R.drawable.authed_personal);
			// Two spaces are appended and the ImageSpan covers exactly them, so the badge replaces
			// those characters; for a five-character str the span runs from 5 to 7.
			ssb.append("  ");
			ssb.setSpan(span, str.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		displayname.setText(ssb);
		// Runs on every onResume as well, so the avatar is requested again each time the tab
		// returns.
		if (info.user_stag != null) {//如果尚课号不为空,则获取头像
			loadHeadIcon(info.user_stag);
		}


	}

	/**
	 * 网络获取显示的图标
	 */
	private void loadHeadIcon(final String sokoNo) {
		// Asks for user records by ID and shows the first record's picture as a circle through its
		// absolute URL; a reply state other than "1" or a network failure shows a connection
		// toast.
		RequestParams params = new RequestParams();
		params.put("user_stags", sokoNo);
		SokeApi.loadData("getBasicUserInfoByUserStags",params,new AsyncHttpResponseHandler() {
			private String iconUrl;
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				String json = new String(bytes);
				Gson gson = new Gson();
				LiveCreatBean liveCreatBean = gson.fromJson(json, LiveCreatBean.class);
				if(liveCreatBean.state.equals("1")){
					try {
						Log.i("dsasd",liveCreatBean.basicUserToList.get(0).userPic);
						 iconUrl = liveCreatBean.basicUserToList.get(0).userPic;
						ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(iconUrl),
								headIcon, ImageLoaderUtils_circle.MyDisplayImageOptions());
					} catch (Exception e) {//如果有异常,则获取用户的Logo
						// The fallback reads the shared profile from GlobleContext rather than
						// this fragment's info field.
						UserInfo.BasicUserTo basicUserTo = GlobleContext.getInstance().getInfo().basicUserTo;
						Log.i("dsasd",basicUserTo.personPic);
						ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(basicUserTo.personPic),
								headIcon, ImageLoaderUtils_circle.MyDisplayImageOptions());
					}
				}else{
					ToastUtil.showToast(getActivity(), "网络连接错误");
				}
			}
			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				ToastUtil.showToast(getActivity(), "网络连接错误");
			}
		});
	}

	@Override
	protected CharSequence getTitle() {
		// Hides the third child of the title bar while supplying this tab's title.
		title_bar.getChildAt(2).setVisibility(View.GONE);
		return "我";
	}

	@Override
	public void onResume() {
		// Redraws the profile on each resume, which picks up changes made in screens opened from
		// this tab.
		if (info != null) {
			initPersonalSettings();
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Personal settings gets an auth flag from states "b", "a" or "f" only; unlike the badge,
		// org_states is not counted.
		case R.id.personal_settings:
			if (info == null) {
				break;
			}
			Intent intent = new Intent(getActivity(), PersonalSettings.class);
			intent.putExtra("auth",
					"b".equals(info.states)||
					"a".equals(info.states)||
					"f".equals(info.states));
			TLog.log("auth="+("b".equals(info.states)||
							  "a".equals(info.states)||
							  "f".equals(info.states)));
			// Request code 1; the reply is handled by onActivityResult, which acts on the result
			// code and extras rather than the request code.
			startActivityForResult(intent,1);
			break;
		case R.id.add_lable://添加标签
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle("添加个人标签");
			View view = View.inflate(getActivity(),R.layout.insert_lable_dialog,null);
			// The spinners are stored in fields so that the positive button's insertLableInfo can
			// read the selection after the dialog was built.
			type_sp = (Spinner) view.findViewById(R.id.type_sp);
			lable_sp = (Spinner) view.findViewById(R.id.lable_sp);
			// A placeholder sits at position 0, followed by the three types matching the order of
			// types.
			type_sp.setAdapter(new ArrayAdapter<String>(getActivity(),R.layout.textview_normal,new String[]{"未选择","年级","学科","备课类型"}));
			type_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Choosing the placeholder resets the label spinner to a placeholder-only
					// list, so insertLableInfo sees position 0 and refuses to add.
					if(position == 0){
						lable_sp.setAdapter(new ArrayAdapter<String>(getActivity(),R.layout.textview_normal,new String[]{"未选择"}));
					}else{
						// The spinner position selects the key from types and is also passed as
						// type_id to pick which label field to read.
						getLable4Type(types[position-1],position);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			dialog.setView(view);
			dialog.setNegativeButton("取消",null);
			dialog.setPositiveButton("添加", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Sends whatever the label spinner shows when the button is pressed.
					insertLableInfo();
				}
			});
			dialog.show();
			break;
		case R.id.myaccount:
			if (info == null) {
				break;
			}
			Intent accountIntent = new Intent(getActivity(),MyAccountUI.class);
			// The account screen gets the cached tokens and an auth flag that, like the badge,
			// also counts org_states equal to 1.
			accountIntent.putExtra("tokens",info.tokens);
			accountIntent.putExtra("auth",info.org_states==1 || "b".equals(info.states)||
					"a".equals(info.states)||
					"f".equals(info.states));
			startActivity(accountIntent);
			break;
		case R.id.pay_set:
			// Pay settings are fetched first and the screen opens only from the success callback.
			getPaySets();
			break;
		case R.id.mypoints:
			// Points are requested fresh here rather than taken from pointsInfo, and the parsed
			// object is passed in the Intent.
			SokeApi.loadData("selectUserPointByUser.html", null, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					try{
						if(Utils.isOK(bytes)){
							PointsInfo info = GsonUtils.fromJson(bytes,PointsInfo.class);
							Intent intent = new Intent(getActivity(),MyPoints.class);
							intent.putExtra("info",info);
							startActivity(intent);
						}else{
							ToastUtils.show("数据异常");
						}
					}catch(Exception e){
						e.printStackTrace();
						ToastUtils.show("数据异常");
					}
				}

				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
					ToastUtils.show("网络异常");
				}
			});
			break;
		case R.id.red_packet:
			JrmfClient.intentWallet(getActivity());
			break;

		// These tiles go through the host activity's goToOtherActivity, so this fragment must be
		// hosted by AppCenterUI or the cast throws.
		case R.id.activites:
			((AppCenterUI) getActivity())
					.goToOtherActivity(MyActivitiesUI.class);
			break;
		case R.id.myorganiz:
			((AppCenterUI) getActivity()).goToOtherActivity(MyOrganizUI.class);
			break;
		case R.id.auth:
			Intent authIntent = new Intent(getActivity(), AuthUI.class);
			// Auth also uses request code 1, so its reply goes through the same onActivityResult
			// checks.
			startActivityForResult(authIntent,1);
			break;
		case R.id.myfriend:
			((AppCenterUI) getActivity()).goToOtherActivity(NewFriendUI.class);
			break;
		case R.id.journal:
			Intent toJournal = new Intent(getActivity(), JournalListUI.class);
			// The journal list is told it needs a back control.
			toJournal.putExtra("needback",true);
			startActivity(toJournal);
			break;
		case R.id.report://报表
			((AppCenterUI) getActivity()).goToOtherActivity(ReportUI.class);
			break;
		case R.id.file_manage://文件
			Intent filesIntent = new Intent(getActivity(), FolderActivity.class);
			// Opens the folder screen in manage mode.
			filesIntent.putExtra("manage", true);
			startActivity(filesIntent);
			break;
		case R.id.org_power:
			Intent org_powerIntent = new Intent(getActivity(), OrgPowerUI.class);
			startActivity(org_powerIntent);
			break;
		case R.id.help:
			ToastUtils.show("该功能即将开放");
			break;
		case R.id.settings:
			((AppCenterUI) getActivity()).goToOtherActivityForResult(SettingsUI.class);
			break;
		case R.id.about:
			Intent aboutIntent = new Intent(getActivity(), AboutUsUI.class);
			startActivity(aboutIntent);
			break;
		case R.id.agent:
			getAgentState();
			break;
		case R.id.recommend:
			Intent recommendIntent = new Intent(getActivity(), RecommendUI.class);
			startActivity(recommendIntent);
			break;
		// Title-bar ids: back finishes the host activity.
		case R.id.back:
			getActivity().finish();
			break;
		case R.id.bar_right_button:
			// Shares an invitation titled with the user's display name; the listener ignores
			// error, completion and cancel alike.
			AppCenterUI.showShare(getActivity(),getResources().getString(R.string.invite),info.display_name+"邀请",
					"",0,new PlatformActionListener() {
				@Override public void onError(Platform platform, int arg1, Throwable arg2) { }
				@Override public void onComplete(Platform platform, int arg1,HashMap<String, Object> map) { }
				@Override public void onCancel(Platform arg0, int arg1) { }
			});
			break;
		default:
			break;
		}

	}

	/**添加标签*/
	private void insertLableInfo(){
		// Position 0 is the placeholder, so nothing is sent; any other position sends the matching
		// entry of lables_names.
		if(lable_sp.getSelectedItemPosition()==0){
			ToastUtils.show("您未选择标签");
		}else{
			SokeApi.loadData("insertLableTag", new RequestParams("lable",lables_names[lable_sp.getSelectedItemPosition()]),
							 new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes){
					try{
						JSONObject object = new JSONObject(new String(bytes));
						String state = object.getString("state");
						// State "1" reloads the labels from the server, "2" means the label
						// already exists, and any other state or unparsable reply is reported as
						// failure.
						if("1".equals(state)){
							getLableInfo();
						}else if ("2".equals(state)){
							ToastUtils.show("您已经添加过该标签");
						}else{
							ToastUtils.show("添加失败");
						}
					}catch(Exception e){
						e.printStackTrace();
						ToastUtils.show("添加失败");
					}
				}

				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable){
					ToastUtils.show("网络异常");
				}
			});
		}
	}
	/**type_Id的下标从1-3*/
	private void getLable4Type(String type,final int type_id){
		// The request sends the server key for the chosen type, while type_id picks which field of
		// each returned tag becomes the option text.
		SokeApi.loadData("getLableTagBySelect", new RequestParams("lableType",type), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try{
					if(Utils.isOK(bytes)){
						LablesInfo info = GsonUtils.fromJson(bytes,LablesInfo.class);
						// One slot more than the results, for the placeholder; four tags give a
						// length of five, and the loop fills indexes 1 to 4.
						lables_names = new String[info.lableTag11.size()+1];
						lables_names[0] = "未选择";
						for(int j=0; j<lables_names.length-1;j++){
							// type_id 1 reads grade, 2 reads subject and 3 reads doc_Type; any
							// other value leaves the entries null.
							switch(type_id){
							case 1:
								lables_names[j+1] = info.lableTag11.get(j).grade;
								break;
							case 2:
								lables_names[j+1] = info.lableTag11.get(j).subject;
								break;
							case 3:
								lables_names[j+1] = info.lableTag11.get(j).doc_Type;
								break;
							}
						}
						// A new adapter resets the label spinner's selection to the placeholder.
						lable_sp.setAdapter(new ArrayAdapter<String>(getActivity(),R.layout.textview_normal,lables_names));
					}else{
						ToastUtils.show("获取标签列表失败");
					}
				}catch(Exception e){
					e.printStackTrace();
					ToastUtils.show("获取标签列表失败");
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**获取支付设置列表*/
	private void getPaySets(){
		// The parsed pay settings list travels to PaySetUI as an Intent extra; a rejected or
		// unparsable reply shows a toast instead of opening it.
		SokeApi.loadData("selectPersonalPaymentSorting", null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try{
					if(Utils.isOK(bytes)){
						PaySetListInfo info = GsonUtils.fromJson(bytes,PaySetListInfo.class);
						Intent intent = new Intent(getActivity(), PaySetUI.class);
						intent.putExtra("info",info);
						startActivity(intent);
					}else{
						ToastUtils.show("获取支付设置信息失败");
					}
				}catch(Exception e){
					ToastUtils.show("获取支付设置信息失败");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				ToastUtils.show("网络异常");
			}
		});
	}
	/**获取加盟店是否已申请*/
	private void getAgentState(){
		// The agent application status is fetched and handed to AgentManageUI; the screen opens
		// only when the reply is accepted and parses.
		SokeApi.loadData("getAgentStatus", null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try{
					if(Utils.isOK(bytes)){
						AgentApplicationInfo agentApplicationInfo = GsonUtils.fromJson(bytes,AgentApplicationInfo.class);
						Intent intent = new Intent(getActivity(), AgentManageUI.class);
						intent.putExtra("agentApplicationInfo",agentApplicationInfo);
						startActivity(intent);
					}else{
						ToastUtils.show("获取加盟信息失败");
					}
				}catch(Exception e){
					e.printStackTrace();
					ToastUtils.show("获取加盟信息失败");
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				ToastUtils.show("网络异常");
			}
		});
	}

	@Override
	public void onStart() {
		// Refreshes points and balance each time the fragment starts, on top of the request made
		// by initView.
		initData();
		super.onStart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only when the result carries setIcon true and the result code is 1 or 2.
		if(data!=null&&data.getBooleanExtra("setIcon", false)){
			if(resultCode ==1||resultCode==2){
				// A non-empty real_name updates the nickname text and is saved in shared
				// preferences under display_name; the badge span is not redrawn here.
				if(!TextUtils.isEmpty(data.getStringExtra("real_name"))){
					displayname.setText("昵称："+data.getStringExtra("real_name"));
					SharedUtils.putString(getActivity(), "display_name",data.getStringExtra("real_name"));
				}
				// Both caches are cleared because the avatar path never changes, and a cached copy
				// would otherwise hide the new picture.
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiskCache();
				ImageLoader.getInstance().displayImage("file:///"+file, headIcon);
			}
		}
		// Result code 5 reloads the whole profile whatever the extras contain.
		if(resultCode==5){
			saveUserInfo();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fetches the profile, stores it in GlobleContext and in this fragment, then downloads the
	 * avatar and redraws the profile; only status 200 is parsed.
	 */
	protected void saveUserInfo() {
		SokeApi.loadData(getResources().getString(R.string.userinfo), null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				if(i == 200){
					try{
						UserInfo info = GsonUtils.fromJson(bytes,UserInfo.class);
						if(info != null){
							GlobleContext.getInstance().setInfo(info);
							// The qualified name is needed because the local info shadows the
							// field.
							MineFragment.this.info = info.basicUserTo;
							setHead();
							initPersonalSettings();
						}
					}catch(Exception e){
						ToastUtils.show("网络数据异常");
					}
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * Reads the shared list directly; getItem returns null and getItemId returns 0, so only
	 * getCount and getView carry data.
	 */
	class LabelsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused, so every property below is set again on each bind.
			if(convertView==null){
				convertView = View.inflate(getActivity(),R.layout.lable_item,null);
			}
			((TextView)convertView).setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.delete),null);
			((TextView)convertView).setText(list.get(position).lable);
			// The click listener is replaced on each bind so that the captured position matches
			// the row now shown.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("提示");
					builder.setMessage("是否删除该标签");
					builder.setNegativeButton("取消",null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteLable(position);
						}
					});
					builder.show();
				}
			});
			// Seeding with the position gives each cell the same colour on every bind; each
			// channel falls between 50 and 199.
			Random rd = new Random(position);
			((TextView)convertView).setTextColor(Color.rgb(50+rd.nextInt(150),50+rd.nextInt(150),50+rd.nextInt(150)));
			return convertView;
		}

		/**删除标签*/
		private void deleteLable(final int position){
			// The tag is captured before the request, so the success callback removes that object
			// even if the list changed meanwhile.
			final LablesInfo.LableTag11 item = list.get(position);
			SokeApi.loadData("deleteLableTag", new RequestParams("id",item.id),  new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					try{
						if(Utils.isOK(bytes)){
							// On success only the local copy is trimmed, by removing the item
							// captured when the delete was confirmed. The list is not reloaded.
							list.remove(item);
							// The adapter field is the one set by getLableInfo, which is this same
							// adapter instance.
							adapter.notifyDataSetChanged();
						}else{
							ToastUtils.show("删除失败");
						}
					}catch(Exception e){
						e.printStackTrace();
						ToastUtils.show("删除失败");
					}
				}

				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
					ToastUtils.show("网络异常");
				}
			});
		}
	}
}
