package com.belrador.shiyouhui.globle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.MessageObservable;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.tencent.TIMManager;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.livesdk.ILVLiveConfig;
import com.tencent.livesdk.ILVLiveManager;
import com.tencent.qalsdk.sdk.MsfSdkUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Group;
import io.vov.vitamio.Vitamio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobleContext extends MultiDexApplication {

	public List<Activity> activities = new ArrayList<Activity>();
	
	private UserInfo info;

	private static GlobleContext instance;

	private static Context mContext;

	private AppCenterUI main;

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public UserInfo getInfo() {
		if (info == null) {
			try {
				info = GsonUtils.fromJson(SharedUtils.getString(GlobleContext.this, "userInfo", null), UserInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return info;
	}

	public void setInfo(UserInfo info) {
		this.info = info;
		SharedUtils.putString(GlobleContext.this, "userInfo", GsonUtils.toJson(info));
	}

	public AppCenterUI getMain() {
		return main;
	}

	public void setMain(AppCenterUI main) {
		this.main = main;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		instance = this;
		ApiHttpClient.setHttpClient(new AsyncHttpClient());

		Vitamio.initialize(getApplicationContext());

		RongIM.init(this);
		RongIM.setOnReceiveMessageListener(new MyReceiveMessageListener());

		FaultHandler.getInstance().init(this);
		File cacheDir = new File(DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/imageloader/");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		File[] files = cacheDir.listFiles();
		if (files != null && files.length > 0) {
			for (File f : files) {
				f.delete();
			}
		}

		try {
			ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this).memoryCacheExtraOptions(480, 480)
					// 3 - 5 threads (default - 3)
					.threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory().memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
					.memoryCacheSize(2 * 1024 * 1024).discCacheSize(50 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO).discCacheFileCount(20)
					.discCache(new LruDiskCache(cacheDir, new Md5FileNameGenerator(), 50 * 1024 * 1024))
					// connectTimeout (5 s), readTimeout (30 s)
					.defaultDisplayImageOptions(ImageLoaderOptionUtils.options).imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000))
					.build();
			ImageLoader.getInstance().init(configuration);
		} catch (IOException e) {
			e.printStackTrace();
			ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this).memoryCacheExtraOptions(480, 480)
					// 3 - 5 threads (default - 3)
					.threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory().memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
					.memoryCacheSize(2 * 1024 * 1024).discCacheSize(50 * 1024 * 1024).discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO).discCacheFileCount(20).defaultDisplayImageOptions(ImageLoaderOptionUtils.options)
					// connectTimeout (5 s), readTimeout (30 s)
					.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000))
					.build();
			ImageLoader.getInstance().init(configuration);
		}


		if(MsfSdkUtils.isMainProcess(this)){
			Log.i("livemain", "-----------初始化----------");
			TIMManager.getInstance().disableBeaconReport();
			ILiveSDK.getInstance().initSdk(getApplicationContext(), 1400031686, 15041);

			// 初始化直播
			ILVLiveConfig liveConfig = new ILVLiveConfig();
			liveConfig.setLiveMsgListener(MessageObservable.getInstance());
			ILVLiveManager.getInstance().init(liveConfig);
		}
	}

	public PackageInfo getPackageInfo() {
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		if (info == null)
			info = new PackageInfo();
		return info;
	}

	/**
	 * 获取App唯一标识，不存在时生成并保存
	 *
	 * @return
	 */
	public String getAppId() {
		String uniqueID = getProperty("APP_UNIQUEID");
		if (StringUtils.isEmpty(uniqueID)) {
			uniqueID = UUID.randomUUID().toString();
			setProperty("APP_UNIQUEID", uniqueID);
		}
		return uniqueID;
	}

	@SuppressWarnings("deprecation")
	public String getProperty(String key) {
		return AppConfig.getAppConfig(this).get(key);
	}

	public void setProperty(String key, String value) {
		AppConfig.getAppConfig(this).set(key, value);
	}

	public static GlobleContext getInstance() {
		return instance;
	}

	public boolean ready = false;

	private Handler centerConversationHandler;

	private boolean centerConversationHandler_enable;

	public void loadConversationList() {
		if (centerConversationHandler_enable) {
			centerConversationHandler.sendEmptyMessage(1);
		}
	}

	public void setCenterConversationHandler(Handler handler) {
		centerConversationHandler_enable = true;
		GlobleContext.this.centerConversationHandler = handler;
	}

	public static Context getContext() {
		return mContext;
	}

	public boolean show_share = true;
	public boolean show_journal_share = true;

	public void setLastLocationCallBack(RongIM.LocationProvider.LocationCallback callback) {
	}

	public boolean conversationOk = false;

	public boolean sys_manager = false;
	public boolean area_manager = false;

	public int book_id;
	public int activity_id;

	public String journal_title;
	public String journal_content;
	public int journal_id;

	public String hash;
	public String stag;
	public int type;
	public List<io.rong.imlib.model.UserInfo> users = new ArrayList<io.rong.imlib.model.UserInfo>();
	public List<Group> groups = new ArrayList<Group>();


	public io.rong.imlib.model.UserInfo getUserById(String user_stag) {
		for (io.rong.imlib.model.UserInfo userInfo : users) {
			if (userInfo.getUserId().equals(user_stag)) {
				return userInfo;
			}
		}
		return null;
	}

	public Group getGroupById(String targitId) {
		for (Group group : groups) {
			if (group.getId().equals(targitId)) {
				return group;
			}
		}
		return null;
	}
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	private String pwd;
	private String userName;

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sendEmptyMessageDelayed(1, 10 * 1000);

			if (getInfo() != null) {
				RequestParams params = new RequestParams();
				params.put("receiver_stag", getInfo().basicUserTo.user_stag);
				params.put("searchType", "u");
				SokeApi.loadData("getUnReadMsgNums.html", params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							JSONObject obj = new JSONObject(new String(responseBody));
							String state = obj.getString("state");
							if("2".equals(state)){
								handler.removeMessages(1);
								ToastUtils.show("您的账号在其他地方登陆，请重新登陆");
								main.logined();
								main = null;
							}else if("0".equals(state)){
								if(checkAble()){
									realLogin();
								}else{
									Intent intent = new Intent(GlobleContext.this,LoginActiviy.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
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
		}

	};

	private boolean checkAble() {
		userName = SharedUtils.getString(getApplicationContext(), "username", "");
		pwd = SharedUtils.getString(getApplicationContext(), "password", "");
		TLog.log("userName=" + userName);
		return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(pwd);
	}

	protected void saveUserInfo() {
		SokeApi.loadData(getResources().getString(R.string.userinfo), null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200) {
					UserInfo bean;
					try {
						bean = GsonUtils.fromJson(responseBody, UserInfo.class);
						if (bean == null) {
							toLogin();
						}
					} catch (Exception e) {
						ToastUtils.show("网络数据异常");
						return;
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});

	}

	private void realLogin() {
		SokeApi.login(userName, pwd, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int code, Header[] headers, byte[] response) {
				String result = null;
				if (code != 200)
					return;
				result = new String(response);
				try {
					JSONObject obj = new JSONObject(result);
					int state = obj.getInt("state");
					switch (state) {
						case 1:
							saveUserInfo();
							break;
						case 2:// 管理员
							GlobleContext.getInstance().sys_manager = true;
							saveUserInfo();
							break;
						case 3:// 片区管理员
							GlobleContext.getInstance().area_manager = true;
							saveUserInfo();
							break;
						case 4:// 登录失败
							toLogin();
							break;
						default:
							break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					toLogin();
					ToastUtils.show("网络数据异常");
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
				toLogin();
			}

		});
	}
	private void toLogin() {
		Intent intent = new Intent(this,LoginActiviy.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void loginOk() {
		handler.sendEmptyMessage(1);
	}

}
