/*
 * Runs the app's main screen: a three-tab FragmentTabHost, plus the startup work done in onCreate,
 * which opens a shared item whose hash, type or id sits in the GlobleContext singleton, connects
 * the RongIM chat client, loads the teaching-book filter lists and checks for an APK update. Share
 * detail screens start for a result with one of four request codes, and onActivityResult resets
 * the matching GlobleContext fields and finishes this screen. Static helpers register an item on
 * the server to get a share hash, build share links through OnekeyShare, and download and open
 * PDFs. The activity also answers RongIM's user and group lookups from GlobleContext caches and
 * fills those caches from the server in the background.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.artifex.mupdflib.MuPDFActivity;
import com.baidu.mobstat.StatService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.CoShareInfo;
import com.belrador.shiyouhui.bean.ConversationServerInfo;
import com.belrador.shiyouhui.bean.CoordinaryInfoTOList;
import com.belrador.shiyouhui.bean.EvaSharedInfo;
import com.belrador.shiyouhui.bean.EvaluateLessonList;
import com.belrador.shiyouhui.bean.ExplainLessonList;
import com.belrador.shiyouhui.bean.LisSharedInfo;
import com.belrador.shiyouhui.bean.ListenLessons;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.bean.SponorActivityList;
import com.belrador.shiyouhui.bean.SrcSharedInfo;
import com.belrador.shiyouhui.bean.TalkSharedInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.service.WebSocketService;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.CoorPreviewUI;
import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.fragment.AppCenterMessageFragment;
import com.belrador.shiyouhui.ui.fragment.MineFragment;
import com.belrador.shiyouhui.ui.fragment.WorkFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.push.RongPushClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RongIM's user info provider, group info provider and unread-count listener, so the
 * RongIM client calls back into this activity once connectRong registers it.
 */
public class AppCenterUI extends BaseActivity implements RongIM.UserInfoProvider,RongIM.GroupInfoProvider,RongIM.OnReceiveUnreadCountChangedListener{

	private Intent intent;
	
	/**
	 * Filled by getMaterialAllInfo from the selectTeachingBookAllList response, one entry per list
	 * item in server order; each array stays null until that request succeeds.
	 */
	public String[] sections,grades,subjects,versions;
	public boolean listenrecordRefresh, evaluateGroupRefresh, prepareGroupRefresh;
	public static boolean eva_state;
	private ProgressDialog progressDialog;
	/**
	 * Last progress values reported by the APK download; onFinish in toUpdateAPP compares them to
	 * decide whether the file arrived whole.
	 */
	private long total, current;
	/**
	 * Request codes for the share detail screens; onActivityResult matches each one to the
	 * GlobleContext fields it resets.
	 */
	private int SHARE_INFO_CLEAN = 1001,JOURNAL_SHARE_INFO_CLEAN=1002,ACTIVITY_SHARE_INFO_CLEAN=1003,BOOK_SHARE_INFO_CLEAN=1004;
	/**
	 * Set by onActivityResult from result codes 4, 3 and 2 of any returning screen; nothing in
	 * this class sets them back to false.
	 */
	public boolean after_pub_create = false, after_spo_create = false,
			after_edu_create = false;
	private FragmentTabHost host;
	/**
	 * tabs, fragments and drawables are parallel arrays read with the same index in initView and
	 * getItemView; the tab labels double as the fragment tags that getFragment looks up, so all
	 * three must keep the same length and order.
	 */
	private String[] tabs = new String[] { "消息", "发现", "我的"};
	private Class[] fragments = new Class[] { AppCenterMessageFragment.class, WorkFragment.class, MineFragment.class};
	private int[] drawables = new int[] { R.drawable.appcenter_msg_selector,
			R.drawable.appcenter_work_selector,R.drawable.appcenter_mine_selector };
	public WebSocketService.WebSocketBinder webSocketBinder;
	public ServiceConnection conn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView runs first because showUnReadCount, reached from connectRong and onResume,
		// reads the tab host it sets up.
		initView();
		StatService.start(this);
		// Only starts the token request; the chat connection itself happens later in connectRong
		// when the response arrives.
		initConcersation();
		// A failure from the manifest check is printed and otherwise ignored, so startup
		// continues.
		try {
			RongPushClient.checkManifest(AppCenterUI.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		StatService.setAppChannel(this, "师友汇", true);
		//别人分享的信息
	    TLog.log("hash type in main="+GlobleContext.getInstance().hash+"----"+GlobleContext.getInstance().type);
		if (!TextUtils.isEmpty(GlobleContext.getInstance().hash)&&
				GlobleContext.getInstance().type!=0&&GlobleContext.getInstance().type<6) {
			
			// The types 1 to 5 with a non-empty hash go through getSharedInfo. show_share is set
			// to false here so a second AppCenterUI created while the detail screen is open
			// finishes at once instead of opening the share again. The later else branches only set
			// show_share back to true when no share type is set.
			if (GlobleContext.getInstance().show_share) {
				GlobleContext.getInstance().show_share=false;
				getSharedInfo(GlobleContext.getInstance().hash,GlobleContext.getInstance().type);
			}else{
				finish();
			}
		}else{
			// An empty hash or any type outside 1 to 5 sets show_share to true here, before the
			// type 9 and type 7 checks below read it.
			GlobleContext.getInstance().show_share=true;
		}
		
		//分享公开课
		if (GlobleContext.getInstance().type==9) {
			
			if (GlobleContext.getInstance().show_share) {
				GlobleContext.getInstance().show_share=false;
				// For type 9 the book_id in GlobleContext is the item id; the detail opens in
				// preview mode, and BOOK_SHARE_INFO_CLEAN makes its return reset type, book_id and
				// show_share.
				Intent intent=new Intent(this, PersonalPreparationDetailUI.class);
				intent.putExtra("id", GlobleContext.getInstance().book_id);
				intent.putExtra("preview", true);
				startActivityForResult(intent, BOOK_SHARE_INFO_CLEAN);
			}else{
				finish();
			}
		}else if (GlobleContext.getInstance().type==0){
			GlobleContext.getInstance().show_share=true;
		}
		//分享的线下活动
		if (GlobleContext.getInstance().activity_id!=0&&GlobleContext.getInstance().type!=0&&
				GlobleContext.getInstance().type==7) {
			
			// Type 7 also needs a non-zero activity_id; getActivityInfo fetches the activity and
			// opens its detail only after the server answers.
			if (GlobleContext.getInstance().show_share) {
				GlobleContext.getInstance().show_share=false;
				getActivityInfo(GlobleContext.getInstance().activity_id);
			}else{
				finish();
			}
		}else if (GlobleContext.getInstance().type==0){
			GlobleContext.getInstance().show_share=true;
		}
		
		if (GlobleContext.getInstance().journal_id!=0) {
			
			// show_journal_share guards journals the way show_share guards other shares: it is
			// cleared before the journal screen opens and set back to true by the
			// JOURNAL_SHARE_INFO_CLEAN result, or below when no journal_id is set.
			if (GlobleContext.getInstance().show_journal_share) {
				GlobleContext.getInstance().show_journal_share=false;
				Intent intent=new Intent(this,ShowJournalUI.class);
				intent.putExtra("id", GlobleContext.getInstance().journal_id);
				intent.putExtra("title", GlobleContext.getInstance().journal_title);
				intent.putExtra("content", GlobleContext.getInstance().journal_content);
				startActivityForResult(intent, JOURNAL_SHARE_INFO_CLEAN);
			}else{
				finish();
			}
			
		}else{
			GlobleContext.getInstance().show_journal_share=true;
		}
		
		// Type 8 opens the journal screen with the same extras without reading show_journal_share.
		if(GlobleContext.getInstance().type==8){//日志
			Log.d("appcenter", "3------------");
			Intent intent=new Intent(this,ShowJournalUI.class);
			intent.putExtra("id", GlobleContext.getInstance().journal_id);
			intent.putExtra("title", GlobleContext.getInstance().journal_title);
			intent.putExtra("content", GlobleContext.getInstance().journal_content);
			startActivityForResult(intent, JOURNAL_SHARE_INFO_CLEAN);
		}else if (GlobleContext.getInstance().type==0){
			GlobleContext.getInstance().show_share=true;
		}
		
		
		
		// setMain runs before loginOk, so GlobleContext already holds this activity when loginOk
		// runs.
		GlobleContext.getInstance().setMain(this);
		GlobleContext.getInstance().loginOk();
		
		// The material lists and the update check are requested on every creation, including an
		// instance that called finish above; finish only ends the activity after onCreate returns.
		getMaterialAllInfo();
		
		checkUpdate();
	}
	
	/**
	 * 获取融云token并连接
	 */
	public void initConcersation(){
		SokeApi.loadData("getRongYunToken", null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// The state and token sit under a results object here, while getSharedInfo
					// reads its state from the top level of its response.
					JSONObject result=new JSONObject(new String(responseBody)).getJSONObject("results");
					String state=result.getString("state");
					if ("1".equals(state)) {
						String token=result.getString("token");
						connectRong(token);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}
		});
	}
	
	/**
	 * Returns the SHA-1 digest of the UTF-8 bytes of inStr as 40 lowercase hex characters (20
	 * bytes, two digits each), or null for a null or empty input or when SHA1 or UTF-8 is
	 * unavailable.
	 */
	public static String SHAEncode(String inStr) {
		if (inStr == null || inStr.length() == 0) {
			return null;
		}
		MessageDigest sha = null;
		try {
			sha = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}

		byte[] byteArray;
		try {
			byteArray = inStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		byte[] shaBytes = sha.digest(byteArray);
		StringBuilder hexValue = new StringBuilder();
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9','a', 'b', 'c', 'd', 'e', 'f' };
		for (byte b : shaBytes) {
			// Masking with 0xff turns the signed byte into 0 to 255 so the shift can't carry the
			// sign: byte -1 becomes 255, written as 'f' from 255>>>4 = 15 and 'f' from 255&0xf =
			// 15, and byte 10 becomes '0' then 'a'.
			int val = ((int) b) & 0xff;
			hexValue.append(hexDigits[val >>> 4]).append(hexDigits[val & 0xf]);
		}
		return hexValue.toString();
	}
	
	/**
	 * Registers the unread listener first, with its 500 ms delay, then connects; the info
	 * providers, the conversation list load and the first badge refresh wait for a successful
	 * connect, while errors and a rejected token are only logged.
	 */
	protected void connectRong(String token) {
		TLog.log("connectRong");
		initUnreadCountListener();
		RongIM.connect(token, new RongIMClient.ConnectCallback() {
			@Override
			public void onSuccess(String userId) {
				TLog.log("onSuccess");
				// conversationOk in GlobleContext is set only here, on a successful connect.
				GlobleContext.getInstance().conversationOk=true;
				RongIM.setUserInfoProvider(AppCenterUI.this, false);
				RongIM.setGroupInfoProvider(AppCenterUI.this, false);
				GlobleContext.getInstance().loadConversationList();
				showUnReadCount();
			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
				TLog.log("onError:"+errorCode.getMessage());
			}

			@Override
			public void onTokenIncorrect() {
				TLog.log("onTokenIncorrect:");
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * this is used to get_dialog activity info when getting a shared info
	 * @param activity_id
	 */
	private void getActivityInfo(int activity_id){
		SokeApi.loadData("showActivityAllowAboutLive", new RequestParams("id", activity_id), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						// GsonUtils parses the raw bytes into SponorActivityList; only its
						// activitySponsorshipTO goes to the detail screen.
						SponorActivityList activityInfo = GsonUtils.fromJson(responseBody, SponorActivityList.class);
						Intent intent=new Intent(AppCenterUI.this,SponedActivityDetail.class);
						intent.putExtra("info", activityInfo.activitySponsorshipTO);
						startActivityForResult(intent, ACTIVITY_SHARE_INFO_CLEAN);
					}else{
						ToastUtils.show("网络异常");
					}
				} catch (Exception e) {
					ToastUtils.show("网络异常");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * 检测更新
	 */
	private void checkUpdate() {
		SokeApi.loadData(Utils.getUpdateJson(), null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					int newVersion = jsonObject.getInt("versionCode");
					// 更新标识 , 1强制更新
					int have_to = jsonObject.getInt("have_to");
					if (newVersion > Utils.getVersionCode(getApplicationContext())) {
						toUpdate(jsonObject.getString("info"), have_to);
					}else {
						showAuthDialog();
					}
				} catch (JSONException e) {
					showAuthDialog();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				showAuthDialog();
			}
		});
	}
	
	
	
	
	
	/**
	 * 首次登陆弹出该对话框
	 */
	private void showAuthDialog(){
		if (SharedUtils.getBoolean(AppCenterUI.this, "first_login", false)) {
			SharedUtils.putBoolean(AppCenterUI.this, "first_login",false);
			AlertDialog.Builder builder = new AlertDialog.Builder(AppCenterUI.this);
			View leader_view = View.inflate(AppCenterUI.this,R.layout.first_login_dialog, null);
			TextView congriduration=(TextView) leader_view.findViewById(R.id.congriduration);
			TextView info=(TextView) leader_view.findViewById(R.id.info);
			ImageView pic=(ImageView) leader_view.findViewById(R.id.pic);
			TextView tip=(TextView) leader_view.findViewById(R.id.tip);
			String commend_red_packeg=SharedUtils.getString(AppCenterUI.this,"commend_red_packeg" , null);
			if (commend_red_packeg!=null&&!"".equals(commend_red_packeg)) {
				try {
					// Double.valueOf prints the parsed number, so a stored "5" shows as 5.0; a
					// non-numeric string throws before the blanking below and lands in the catch.
					congriduration.setText("恭喜您获得"+Double.valueOf(commend_red_packeg)+"元现金红包");
					SharedUtils.putString(AppCenterUI.this,"commend_red_packeg" ,"");
				} catch (Exception e) {
					info.setText("马上去认证，即可获得至少5元奖励哦");
					congriduration.setText("欢迎您使用尚课网");
					pic.setVisibility(View.GONE);
					tip.setText("提示："+"\n1、根据国家相关规定，我们建议您尽早进行个人认证"+"\n2、只有认证过的用户才可以进行提现操作"+"\n3、认证后您可以推荐好友，从而获得推荐收益");
				}
			}else{
				info.setText("马上去认证，即可获得至少5元奖励哦");
				congriduration.setText("欢迎您使用尚课网");
				pic.setVisibility(View.GONE);
				tip.setText("提示："+"\n1、根据国家相关规定，我们建议您尽早进行个人认证"+"\n2、只有认证过的用户才可以进行提现操作"+"\n3、认证后您可以推荐好友，从而获得推荐收益");
			}
			builder.setView(leader_view);
			builder.setNegativeButton("暂不", null);
			builder.setPositiveButton("去认证",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					goToOtherActivity(AuthUI.class);
				}
			});
			builder.show();
		}
	}
	
	
	// 更新
	protected void toUpdate(String info, int have_to) {
		AlertDialog.Builder builder = new AlertDialog.Builder(AppCenterUI.this);
		builder.setTitle("更新提示");
		builder.setMessage(info);
		if (have_to == 1) {
			builder.setCancelable(false);
		} else {
			builder.setNegativeButton("取消", null);
		}
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				toUpdateAPP();
			}
		});
		builder.show();
	}

	// 更新apk
	protected void toUpdateAPP() {
		String filePath = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/";
		// The final File is shared with the callback below, so onFinish checks, deletes or
		// installs the same path.
		final File file = new File(filePath, "ShiYouhui.apk");
		if (file.exists()) {
			file.delete();
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage("正在下载，请稍等...");
		progressDialog.show();
		DownloadUtils.cacheFile("ShiYouhui.apk", Utils.getNewAPPUri(), null, new DownloadUtils.DownloadCallback() {

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				// Only the latest values are kept; onFinish checks them after the download ends.
				current = bytesWritten;
				total = totalSize;
			}

			@Override
			public void onFinish() {
				progressDialog.dismiss();
				// A short download fails this check: 4,800,000 bytes written of 5,000,000 deletes
				// the file and offers a retry or skipping, and skipping opens LoginActiviy and
				// finishes this screen.
				if (current != total) {
					if (file.exists()) {
						file.delete();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(AppCenterUI.this);
					builder.setTitle("更新包下载异常");
					builder.setMessage("您需要重新更新吗");
					builder.setNegativeButton("跳过更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							goToOtherActivity(LoginActiviy.class);
							finish();
						}
					});
					builder.setPositiveButton("重新更新", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							toUpdateAPP();
						}
					});
					builder.show();
				} else if (!isSignedLikeThisApp(file)) {
					if (file.exists()) {
						file.delete();
					}
					ToastUtils.show("更新失败");
				} else {
					// ACTION_VIEW with the package-archive MIME type hands the downloaded file to
					// the system installer.
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					startActivity(intent);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("更新失败");
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError() {
			}
		});
	}

	/**
	 * Returns true only when the archive's package name equals this app's and its signature set
	 * equals the installed app's; comparing HashSets makes the order of signatures irrelevant. An
	 * unreadable archive, no signatures, a different package or any exception gives false.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Replaces the four public arrays with the names from the selectTeachingBookAllList response,
	 * each sized to its list, so three sections give sections a length of 3. A failed request or a
	 * bad state leaves the arrays as they were, and an exception partway leaves the earlier ones
	 * already replaced.
	 */
	public void getMaterialAllInfo() {
		SokeApi.loadData("selectTeachingBookAllList", null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						MaterialAllInfo materialAllInfo = GsonUtils.fromJson(responseBody, MaterialAllInfo.class);
						sections=new String[materialAllInfo.sectionList.size()];
						for (int i = 0; i < sections.length; i++) {
							sections[i]=materialAllInfo.sectionList.get(i).section;
						}
						grades=new String[materialAllInfo.teachingBookGrades.size()];
						for (int i = 0; i < grades.length; i++) {
							grades[i]=materialAllInfo.teachingBookGrades.get(i).grade;
						}
						subjects=new String[materialAllInfo.teachingBookSubjects.size()];
						for (int i = 0; i < subjects.length; i++) {
							subjects[i]=materialAllInfo.teachingBookSubjects.get(i).subject;
						}
						versions=new String[materialAllInfo.teachingBookVersions.size()];
						for (int i = 0; i < versions.length; i++) {
							versions[i]=materialAllInfo.teachingBookVersions.get(i).version;
						}
					}

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }
	
	
	/**
	 * 根据hash获取分享出来的信息
	 */
	private void getSharedInfo(final String hash,final int type){
		RequestParams params=new RequestParams();
		 params.put("hash", hash);
		SokeApi.loadData("getSharedInfo", params, new AsyncHttpResponseHandler() {
			boolean opened;

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsonObject=new JSONObject(new String(responseBody));
					String state=jsonObject.getString("state");
					// Any state other than "1" opens nothing, which onFinish then treats as a
					// share to clear.
					if ("1".equals(state)) {
						TLog.log("hash="+hash);
						// Each case copies the server's "back" object into the list bean the
						// detail screen expects and opens it with SHARE_INFO_CLEAN, so its return
						// clears the share state. When the back object is null nothing opens,
						// this activity stays and onFinish clears the share state.
						switch (type) {
						case 1://协同备课
							CoShareInfo coShareInfo=GsonUtils.fromJson(responseBody, CoShareInfo.class);
							if (coShareInfo.coordinaryInfoToback!=null) {
								CoordinaryInfoTOList coordinaryInfo=new CoordinaryInfoTOList();
								coordinaryInfo.co_title= coShareInfo.coordinaryInfoToback.co_title;
								coordinaryInfo.grade=coShareInfo.coordinaryInfoToback.grade;
								coordinaryInfo.subject=coShareInfo.coordinaryInfoToback.subject;
								coordinaryInfo.group_name=coShareInfo.coordinaryInfoToback.group_name;
								coordinaryInfo.create_time=coShareInfo.coordinaryInfoToback.create_time;
								coordinaryInfo.latest_time=coShareInfo.coordinaryInfoToback.latest_time;
								coordinaryInfo.doc_type=coShareInfo.coordinaryInfoToback.doc_type;
								coordinaryInfo.display_name=coShareInfo.coordinaryInfoToback.display_name;
								coordinaryInfo.state=coShareInfo.coordinaryInfoToback.state;
								coordinaryInfo.w_res_name=coShareInfo.coordinaryInfoToback.w_res_name;
								coordinaryInfo.co_state=coShareInfo.coordinaryInfoToback.co_state;
								coordinaryInfo.id=coShareInfo.coordinaryInfoToback.id;
								coordinaryInfo.create_user_stag=coShareInfo.coordinaryInfoToback.create_user_stag;
								coordinaryInfo.is_exceed=coShareInfo.coordinaryInfoToback.is_exceed;

								Intent intent1=new Intent(getBaseContext(),CoorPreviewUI.class);
								intent1.putExtra("id", coordinaryInfo.id);
								intent1.putExtra("info", coordinaryInfo);
								intent1.setAction(Intent.ACTION_VIEW);
								intent1.putExtra("flag", -1);
								opened=true;
								startActivityForResult(intent1, SHARE_INFO_CLEAN);
							}
							break;
						case 2://说课评课
							TalkSharedInfo talkSharedInfo=GsonUtils.fromJson(responseBody, TalkSharedInfo.class);
							if (talkSharedInfo.explainLessonback!=null) {
								ExplainLessonList explainLessonList=new ExplainLessonList();
								explainLessonList.id=talkSharedInfo.explainLessonback.id;
								explainLessonList.create_time=talkSharedInfo.explainLessonback.create_time;
								explainLessonList.create_user_stag=talkSharedInfo.explainLessonback.create_user_stag;
								explainLessonList.title=talkSharedInfo.explainLessonback.title;
								explainLessonList.subject=talkSharedInfo.explainLessonback.subject;
								explainLessonList.display_name=talkSharedInfo.explainLessonback.display_name;

								Intent intent2=new Intent(getBaseContext(),TalkingDetailUI.class);
								intent2.putExtra("itemInfo", explainLessonList);
								opened=true;
								startActivityForResult(intent2, SHARE_INFO_CLEAN);
							}
							break;
						case 3://名师讲堂
							LisSharedInfo lisSharedInfo=GsonUtils.fromJson(responseBody, LisSharedInfo.class);
							if (lisSharedInfo.listenLessonback!=null) {
								ListenLessons listenLessons=new ListenLessons();
								listenLessons.id=lisSharedInfo.listenLessonback.id;
								listenLessons.title=lisSharedInfo.listenLessonback.title;
								listenLessons.type=lisSharedInfo.listenLessonback.type;
								listenLessons.resource_type=lisSharedInfo.listenLessonback.resource_type;
								listenLessons.is_free=lisSharedInfo.listenLessonback.is_free;
								listenLessons.listen_state=lisSharedInfo.listenLessonback.listen_state;
								listenLessons.resource_id=lisSharedInfo.listenLessonback.resource_id;
								listenLessons.store_path=lisSharedInfo.listenLessonback.store_path;
								listenLessons.create_user_stag=lisSharedInfo.listenLessonback.create_user_stag;
								listenLessons.grade=lisSharedInfo.listenLessonback.grade;
								listenLessons.subject=lisSharedInfo.listenLessonback.subject;
								listenLessons.tokens=lisSharedInfo.listenLessonback.tokens;
								listenLessons.display_name=lisSharedInfo.listenLessonback.display_name;
								listenLessons.time=lisSharedInfo.listenLessonback.time;
								listenLessons.create_time=lisSharedInfo.listenLessonback.create_time;
								listenLessons.recommend=lisSharedInfo.listenLessonback.recommend;

								Intent intent3=new Intent(getBaseContext(),ShareListenDetailUI.class);
								intent3.putExtra("itemInfo", listenLessons);
								opened=true;
								startActivityForResult(intent3, SHARE_INFO_CLEAN);
							}
							break;
						case 4://上课评课
							EvaSharedInfo evaSharedInfo=GsonUtils.fromJson(responseBody, EvaSharedInfo.class);
							if (evaSharedInfo.evaluateLessonback!=null) {
								EvaluateLessonList evaluateLessonList=new EvaluateLessonList();
								evaluateLessonList.evaluate_display_name=evaSharedInfo.evaluateLessonback.evaluate_group_name;
								evaluateLessonList.create_time=evaSharedInfo.evaluateLessonback.create_time;
								evaluateLessonList.evaluate_group_name=evaSharedInfo.evaluateLessonback.evaluate_group_name;
								evaluateLessonList.evaluate_group_id=evaSharedInfo.evaluateLessonback.evaluate_group_id;
								evaluateLessonList.create_user_stag=evaSharedInfo.evaluateLessonback.create_user_stag;
								evaluateLessonList.is_allpeople=1;
								evaluateLessonList.type=evaSharedInfo.evaluateLessonback.type;
								evaluateLessonList.title=evaSharedInfo.evaluateLessonback.title;
								evaluateLessonList.grade=evaSharedInfo.evaluateLessonback.grade;
								evaluateLessonList.subject=evaSharedInfo.evaluateLessonback.subject;
								evaluateLessonList.state=evaSharedInfo.evaluateLessonback.state;
								evaluateLessonList.exorco_id=evaSharedInfo.evaluateLessonback.exorco_id;
								evaluateLessonList.id=evaSharedInfo.evaluateLessonback.id;
								evaluateLessonList.handle_state=evaSharedInfo.evaluateLessonback.handle_state;

								Intent intent4=new Intent(getBaseContext(),EvaluateUI.class);
								intent4.putExtra("allEva", true);
								intent4.putExtra("itemInfo", evaluateLessonList);
								opened=true;
								startActivityForResult(intent4, SHARE_INFO_CLEAN);
							}
							break;
						case 5:
							SrcSharedInfo srcSharedInfo=GsonUtils.fromJson(responseBody, SrcSharedInfo.class);
							if (srcSharedInfo.resourceback!=null) {
								ResourceList resourceList=new ResourceList();
								resourceList.resource_type=srcSharedInfo.resourceback.resource_type;
								resourceList.alias_name=srcSharedInfo.resourceback.alias_name;
								resourceList.res_name=srcSharedInfo.resourceback.res_name;
								resourceList.doc_type=srcSharedInfo.resourceback.doc_type;
								resourceList.down_count=srcSharedInfo.resourceback.down_count;
								resourceList.res_description=srcSharedInfo.resourceback.res_description;
								resourceList.modify_time=srcSharedInfo.resourceback.modify_time;
								resourceList.create_time=srcSharedInfo.resourceback.create_time;
								resourceList.user_stag=srcSharedInfo.resourceback.user_stag;
								resourceList.w_res_name=srcSharedInfo.resourceback.w_res_name;
								resourceList.store_path=srcSharedInfo.resourceback.store_path;
								resourceList.id=srcSharedInfo.resourceback.id;
								resourceList.share_id=srcSharedInfo.resourceback.share_id;
								resourceList.display_name=srcSharedInfo.resourceback.display_name;

								Intent intent5=new Intent(getBaseContext(),SourcesDetailUI.class);
								intent5.putExtra("itemInfo", resourceList);
								// for_android picks one flag extra: -1 adds unable, 1 adds mine, 2
								// adds school, and any other value adds none.
								if(srcSharedInfo.resourceback.for_android==-1){
									intent5.putExtra("unable", true);
								}else if (srcSharedInfo.resourceback.for_android==1) {
									intent5.putExtra("mine", true);
								}else if (srcSharedInfo.resourceback.for_android==2) {
									intent5.putExtra("school", true);
								}
								opened=true;
								startActivityForResult(intent5, SHARE_INFO_CLEAN);
							}
							break;

						default:
							break;
						}
					}else if ("3".equals(state)) {
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Nothing opened (a failed request, an unknown or removed item): the share is
				// cleared as the detail's return clears it, so later main screens don't finish.
				if (!opened) {
					clearSharedInfo();
				}
			}
		});
	}

	/** Clears the shared item (hash, type) and sets show_share back to true, as a handled share does. */
	private void clearSharedInfo() {
		GlobleContext.getInstance().hash="";
		GlobleContext.getInstance().type=0;
		GlobleContext.getInstance().show_share=true;
	}
	
	
	/**
	 * Tints the second child of the layout held in main, then builds three tabs from the parallel
	 * arrays, each with its own indicator view, and selects index 1, the WorkFragment tab, as the
	 * starting tab.
	 */
	private void initView() {
		View view = ((LinearLayout) main).getChildAt(1);
		view.setBackgroundColor(Color.parseColor("#c0c0c2"));

		host = (FragmentTabHost) findViewById(R.id.tabhost);
		// setup must run before addTab; R.id.realcontent is the container the tab fragments are
		// placed in.
		host.setup(getApplicationContext(), getSupportFragmentManager(), R.id.realcontent);
		host.setVisibility(View.VISIBLE);
		// 获取数据源的长度
		int count = tabs.length;
		for (int i = 0; i < count; i++) {
			// 创建选项卡,参数一是标识选中哪个选项卡  参数二是选项卡展现效果
			TabHost.TabSpec spec = host.newTabSpec(tabs[i]).setIndicator(getItemView(i));			
			host.addTab(spec, fragments[i], null);
		}
		host.getTabWidget().setDividerDrawable(android.R.color.transparent);
		host.setCurrentTab(1);
	}
	
	/**
	 * Looks up a tab's fragment by its label, since addTab used the labels as tags; tabId must be
	 * 0 to 2, and the result is null for a tab whose fragment hasn't been created yet.
	 */
	public Fragment getFragment(int tabId) {	
		return getSupportFragmentManager().findFragmentByTag(tabs[tabId]);
	}	
	
	
	/**
	 * Shows the unread total on the first tab's badge: 1 to 99 as the number, anything above 99
	 * capped at "99", and zero or less hides it. For example 150 unread shows 99, and 0 hides the
	 * badge.
	 */
	private void showUnReadCount() {
		TextView tv = (TextView) host.getTabWidget().getChildTabViewAt(0).findViewById(R.id.unread_count);
		TLog.log("RongIM.getInstance().getTotalUnreadCount()="+RongIM.getInstance().getTotalUnreadCount());
		if (RongIM.getInstance().getTotalUnreadCount()>0&&RongIM.getInstance().getTotalUnreadCount()<100) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(RongIM.getInstance().getTotalUnreadCount()+"");
		}else if(RongIM.getInstance().getTotalUnreadCount()>99){
			tv.setVisibility(View.VISIBLE);
			tv.setText("99");
		}else {
			tv.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
			// Refreshes the badge each time the screen returns to the front, since counts can
			// change while another screen is shown.
			showUnReadCount();
	}

	/**
	 * Builds one tab indicator from tab_item with the selector drawable and label at index i.
	 */
	private View getItemView(int i) {
		View view = View.inflate(getApplicationContext(), R.layout.tab_item,null);
		view.setBackgroundColor(Color.parseColor("#f8f8f8"));
		ImageView tab_icon = (ImageView) view.findViewById(R.id.tab_icon);
		tab_icon.setBackgroundResource(drawables[i]);
		TextView tab_title = (TextView) view.findViewById(R.id.tab_title);
		tab_title.setText(tabs[i]);
		return view;
	}

	@Override
	public int getLayoutId() {
		return R.layout.main;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 分享功能
	 */
	public static void showShare(Context context,String msg,String title,String hash,int type,PlatformActionListener callback) {
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.setSilent(true);
		oks.disableSSOWhenAuthorize();
		
		oks.setTitle(title);
		
		
		// url在微信中使用（微信、微信朋友圈与微信收藏）
		String share_url;
		if (type==9) {//公开课
			share_url=context.getString(R.string.share_url)+"?id="+hash+"&type="+type;
		}else{
			share_url=context.getString(R.string.share_url)+"?hash="+hash+"&type="+type;
		}

		
		TLog.log("share_url="+share_url);
		// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		oks.setTitleUrl(share_url);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(msg==null?"":msg);

		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl(share_url);
		oks.setImageUrl(context.getString(R.string.logo_url));
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(context.getString(R.string.app_name));
		if (callback!=null) {
			oks.setCallback(callback);
		}

		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(share_url);

		// The customize callback only logs the platform and content type and leaves the share
		// parameters unchanged.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				TLog.log("platform="+platform.getName());
				TLog.log("paramsToShare="+paramsToShare.getContentType());
			}
		});
		// 启动分享GUI
		oks.show(context);

	}
	
	
	/**
	 * Shares an invite link built from the recommend_url string plus the signed-in user's
	 * user_stag, titled with that user's display name; it reads GlobleContext's user info, so it
	 * needs a logged-in user.
	 */
	public static void showReconmmondShare(Context context,PlatformActionListener callback) {
		OnekeyShare oks = new OnekeyShare();
		final com.belrador.shiyouhui.bean.UserInfo.BasicUserTo info=GlobleContext.getInstance().getInfo().basicUserTo;
		//关闭sso授权
		oks.setSilent(true);
		oks.disableSSOWhenAuthorize();
		oks.setTitle(info.display_name+"邀请您");
		// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		oks.setTitleUrl(context.getString(R.string.recommend_url)+"?user_stag="+info.user_stag);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(context.getString(R.string.invite));

		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl(context.getString(R.string.recommend_url)+"?user_stag="+info.user_stag);
		oks.setImageUrl(context.getString(R.string.logo_url));
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(context.getString(R.string.app_name));
		if (callback!=null) {
			oks.setCallback(callback);
		}
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(context.getString(R.string.recommend_url)+"?user_stag="+info.user_stag);
		TLog.log("recommend_url="+context.getString(R.string.recommend_url)+"?user_stag="+info.user_stag);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				TLog.log("platform="+platform.getName());
				TLog.log("paramsToShare="+paramsToShare.getContentType());
			}
		});
		
		// For WechatMoments the title gets the invite text appended; other platforms keep the
		// title set above.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				TLog.log("name="+platform.getName());
				if ("WechatMoments".equals(platform.getName())) {
					paramsToShare.setTitle(info.display_name+"邀请您"+context.getString(R.string.invite));
				}
			}
		});
		// 启动分享GUI
		oks.show(context);
	}
	
	/**
	 * 发布内容后询问是否分享
	 * @param msg
	 * @param title
	 * @param context
	 */
	public static void afterCreate(String title,String msg,Context context,int id,int type){
		TLog.log("type="+type);
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("是否分享");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getHash(context, msg, title, id, type);
			}
		});
		builder.show();
	}
	
	/**
	 * Registers the item as shareMobileInfo with ob_id and type and, on state "1", opens showShare
	 * with the resulting hash. State "3" shows a toast that the evaluation doesn't allow public
	 * review; any other state, a parse error or a failed request shows an error toast.
	 */
	protected static void getHash(final Context context, final String msg,
			final String title, final int id, final int type) {
		RequestParams params=new RequestParams();
		params.put("shareMobileInfo.ob_id", id);
		params.put("shareMobileInfo.type", type);
		
		SokeApi.loadData("insertShareMobile", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsonObject=new JSONObject(new String(responseBody));
					String state=jsonObject.getString("state");
					if ("1".equals(state)) {
						String hash;
						// Type 9 uses the item id itself instead of the server hash, matching the
						// id= link showShare builds for that type.
						if (type==9) {//公开课
							hash=id+"";
						}else{
							hash=jsonObject.getString("hash");
						}
						showShare(context, msg, title,hash,type,new PlatformActionListener() {
							@Override
							public void onError(Platform platform, int action, Throwable t) {
								TLog.log("onError="+platform.getName());
								TLog.log("ErrorInfo="+t.getMessage());
								ToastUtils.show("分享失败");
								t.printStackTrace();
							}

							@Override
							public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
								ToastUtils.show("分享到"+platform.getName()+"成功");
								TLog.log("onComplete="+platform.getName());
							}
							
							@Override
							public void onCancel(Platform platform, int action) {
								TLog.log("onCancel="+platform.getName());
							}
						});
					}else if ("3".equals(state)) {
						ToastUtils.show("该评课不允许大众评价，不能分享");
					}else{
						ToastUtils.show("服务器异常");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("服务器异常");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}	
	
	
	/**
	 * Opens a local path in MuPDFActivity as ACTION_VIEW data, with the same path also in the path
	 * extra.
	 */
	private static void showPDF(Context context, String path) {
		Intent intent = new Intent(context, MuPDFActivity.class);
		intent.setData(Uri.parse(path));
		intent.setAction(Intent.ACTION_VIEW);
		
		intent.putExtra("path", path);
		intent.putExtra("flag", 10);
		intent.putExtra("preview", true);
		
		context.startActivity(intent);
	}
	/**
	 * Opens a cached copy in MuPDFActivity at once when the file exists; otherwise it downloads
	 * the file to the cache folder under a blocking progress dialog and opens PDFPreviewUI when
	 * the download callback finishes.
	 */
	public static void checkPdf(final Context context, String path) {
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在加载中");

		// The name keeps its leading slash: a path ending in /docs/b.pdf gives "/b.pdf" and the
		// cache path root/cache//b.pdf. A path with no slash makes lastIndexOf return -1, and
		// substring throws.
		String fileName = path.substring(path.lastIndexOf("/"), path.length());
		TLog.log("fileName:" + fileName);
		File file = new File(DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/" + fileName);
		if (file.exists()) {
			showPDF(context, DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/" + fileName);
		} else {
			progressDialog.show();
			DownloadUtils.cacheFile(fileName, path, null, new DownloadUtils.DownloadCallback() {

				@Override
				public void onProgress(long bytesWritten, long totalSize) {
				}

				@Override
				public void onFinish() {
					progressDialog.dismiss();
					Intent intent=new Intent(context, PDFPreviewUI.class);
					String path=DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/" + fileName;
					intent.putExtra("path", path);
					intent.setAction(Intent.ACTION_VIEW);
					TLog.log("path="+path);
	                context.startActivity(intent);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					TLog.log("下载失败");
					ToastUtils.show("资源异常");
				}

				@Override
				public void onCancel() {
					TLog.log("下载取消");
				}

				@Override
				public void onError() {
				}
			});
		}

	}
	
	
	/**
	 * Finishes every tracked activity other than AppCenterUI, drops the cookie store, empties the
	 * tracked list, then opens LoginActiviy with out set to true and finishes this screen.
	 * Clearing the list only after the loop keeps its indexes stable while the activities are
	 * finished.
	 */
	public  void logined() {

		for (int i = 0; i < GlobleContext.getInstance().activities.size(); i++) {
			if (!(GlobleContext.getInstance().activities.get(i) instanceof AppCenterUI)) {
				GlobleContext.getInstance().activities.get(i).finish();
			}
		}
		
		SokeApi.myCookieStore=null;
		GlobleContext.getInstance().activities.clear();
		
		Intent intent = new Intent(this, LoginActiviy.class);
		intent.putExtra("out", true);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==SHARE_INFO_CLEAN) {
			clearSharedInfo();
			finish();
		}
		if (requestCode==BOOK_SHARE_INFO_CLEAN) {
			// Book and activity shares clear their id and type; only the book case also sets
			// show_share back to true.
			GlobleContext.getInstance().type=0;
			GlobleContext.getInstance().book_id=0;
			GlobleContext.getInstance().show_share=true;
			finish();
		}
		if (requestCode==ACTIVITY_SHARE_INFO_CLEAN) {
			GlobleContext.getInstance().type=0;
			GlobleContext.getInstance().activity_id=0;
			finish();
		}
		// The journal case leaves type as it is and resets only journal_id and show_journal_share.
		if (requestCode==JOURNAL_SHARE_INFO_CLEAN) {
			GlobleContext.getInstance().journal_id=0;
			GlobleContext.getInstance().show_journal_share=true;
			finish();
		}
		
		// A return with request code 10086 opens JournalListUI with needback set to true, without
		// finishing this screen.
		if(requestCode==10086 ){
			Intent to_journal=new Intent(this, JournalListUI.class);
			to_journal.putExtra("needback", true);
			startActivity(to_journal);
		}
		
		switch (resultCode) {
		case 2:// 教育动态发布成功后传回result
			after_edu_create = true;
			break;
		case 3:// 活动发布成功后传回result
			after_spo_create = true;
			break;
		case 4:// 公开课资源发布成功后传回result
			after_pub_create = true;
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public io.rong.imlib.model.UserInfo getUserInfo(final String user_stag) {
		TLog.log("getUserInfo");
		final io.rong.imlib.model.UserInfo save_info;
		if (user_stag.equals(GlobleContext.getInstance().getInfo().basicUserTo.user_stag)) {//自己的信息
			com.belrador.shiyouhui.bean.UserInfo.BasicUserTo mine=GlobleContext.getInstance().getInfo().basicUserTo;
			save_info=new io.rong.imlib.model.UserInfo(user_stag, mine.display_name, Uri.parse(
					Utils.getHeaderUri(mine.file_path,mine.user_stag,mine.personPic)));
		}else{//别人的信息
			save_info=GlobleContext.getInstance().getUserById(user_stag);
			final io.rong.imlib.model.UserInfo info=save_info;
			SokeApi.loadData("findFriendInfo?page.defaultString="+user_stag+"&type=1", null, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						SharePersonInfo userInfo=GsonUtils.fromJson(responseBody, SharePersonInfo.class);
						// An empty userInfos list changes nothing; a parse failure shows the
						// data-error toast.
						if (userInfo.userInfos.size()!=0) {
							SharePersonInfo.BasicUserToList user=userInfo.userInfos.get(0);
							String name;
							if (user.remark==null) {
								name=user.display_name;
							}else{
								name=user.remark;
							}
							io.rong.imlib.model.UserInfo info1=new io.rong.imlib.model.UserInfo(user.user_stag, name, Uri.parse(
									Utils.getHeaderUri(user.file_path,user.user_stag,user.personPic)));
							TLog.log("user.personPic="+Utils.getHeaderUri(user.file_path,user.user_stag,user.personPic));
							// info is the value cached before the request, which tells a first
							// lookup from a known user: an unknown user is added to users and
							// pushed to RongIM, while a cached name "A" against a remark "B"
							// renames the entry and refreshes RongIM, and an equal name changes
							// nothing.
							if(info==null){
								GlobleContext.getInstance().users.add(info1);
								RongIM.getInstance().refreshUserInfoCache(info1);
								TLog.log("getUserInfo  null");
							}else{
								TLog.log("getUserInfo  ...");
								if (!name.equals(info.getName())) {
									info.setName(info1.getName());
									RongIM.getInstance().refreshUserInfoCache(info1);
								}
							}
							
						}
					} catch (Exception e) {
						ToastUtils.show("数据错误");
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					
				}
			});
		}
		return save_info;
	}

	@Override
	public Group getGroupInfo(String groupId) {
		TLog.log("identifier_id="+groupId);
		Group group = GlobleContext.getInstance().getGroupById(groupId);
		if (group==null) {
			RequestParams params=new RequestParams();
			params.put("identifier_id", groupId);
			SokeApi.loadData("getTalkGroupInfoById", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						if (Utils.isOK(responseBody)) {
							ConversationServerInfo info=GsonUtils.fromJson(responseBody, ConversationServerInfo.class);
							Group group=new Group(info.rongCloudSdk1.identifier_id,info.rongCloudSdk1.name,null);
							GlobleContext.getInstance().groups.add(group);
							RongIM.getInstance().refreshGroupInfoCache(group);
						}
					} catch (Exception e) {
						
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
			});
		}
		return group;
	}
	
	/**
	 * Watches private, discussion, group, system and public service conversations. The listener is
	 * registered 500 ms later through a Handler bound to the calling thread's looper, so
	 * connectRong must be called from a thread that has a looper, such as the main thread.
	 */
	private void initUnreadCountListener() {
		Conversation.ConversationType[] conversationTypes = {
			Conversation.ConversationType.PRIVATE,
			Conversation.ConversationType.DISCUSSION,
			Conversation.ConversationType.GROUP,
			Conversation.ConversationType.SYSTEM,
			Conversation.ConversationType.PUBLIC_SERVICE};
		//延迟注册未读数监听
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	RongIM.getInstance().setOnReceiveUnreadCountChangedListener(AppCenterUI.this, conversationTypes);
		    }
		}, 500);	
	}
	
	@Override
	public void onMessageIncreased(int i) {
		TLog.log("i="+i);
		showUnReadCount();
	}
}
