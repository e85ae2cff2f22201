/*
 * Routes the app's launch. It reads deep-link query values from the launch intent into the
 * GlobleContext singleton and clears the preview folder. It then either jumps straight on, when
 * the app was already started, or runs the sign-in chain. That chain, tryLogin, tries the stored
 * username and password first, then a stored third-party openId and type, and otherwise opens the
 * login screen; both server paths end in saveUserInfo, which loads the user profile and opens
 * AppCenterUI. A splash video copied from assets can play alongside, while a Handler counts its
 * remaining seconds down on the skip label and calls tryLogin at zero; tapping the label cancels
 * the countdown and logs in at once.
 */
package com.belrador.shiyouhui.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.utils.CreateStepHelper;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ThreadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	/**
	 * Read from preferences in tryLogin and passed to checkThirdLogin when no username and
	 * password are stored.
	 */
	protected String openId;
	protected String otherLoginType;
	/**
	 * Bitmap cache for pager pages, keyed by page index as a string and measured in kilobytes; it
	 * is created in onCreate only on the first-launch path.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	private ViewPager pagers;
	private TextView start_use;
	private String userName;
	private String pwd;
	/**
	 * True only when both a username and a password are stored; set by checkAble and read by
	 * tryLogin.
	 */
	private boolean login_able;
	private int instance;
	private String stag;
	public int type;
	public String hash;
	private int journal_id;
	private String journal_title;
	private String journal_content;
	/**
	 * Folder for the copied splash video; videoName is appended to it to form the full path used
	 * by doCopyAssets and startVideo.
	 */
	private final String video_savedPath = DownloadUtils.DOWNLOAD_ROOTPATH
			+ "/asset/";
	private final String videoName = "splash_video.mp4";
	private VideoView videoView;
	/**
	 * Set on the UI thread after the video is freshly copied; onResume restarts playback only when
	 * it is true.
	 */
	private boolean is_ok;
	/**
	 * Only the label's first value; the handler later replaces it with seconds computed from the
	 * video itself.
	 */
	private int seconds = 29;
	TextView msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CreateStepHelper.clear(this);
		noneed = true;
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		if (uri != null) {
			try {
				// Integer.valueOf throws when the type parameter is absent or not numeric, and the
				// catch leaves type at 0, so no hash is stored and none of the typed branches
				// below match.
				this.type = Integer.valueOf(uri.getQueryParameter("type"));
				// For type 9 no hash is read, so the check below fails and only the book id is
				// recorded further down.
				if (type != 9)
					this.hash = uri.getQueryParameter("hash");
				TLog.log("hash=" + hash + "-----type=" + type);
				if (!TextUtils.isEmpty(this.hash) && this.type != 0) {
					GlobleContext.getInstance().hash = this.hash;
					GlobleContext.getInstance().type = this.type;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (uri != null) {
			try {
				// Each link type stores its own id: 6 stores a journal id, title and content, 7
				// and 8 an activity id, and 9 a book id. A missing or non-numeric id throws, and
				// the catch skips the rest of that branch.
				if (this.type == 6) {
					this.journal_id = Integer.valueOf(uri
							.getQueryParameter("id"));
					GlobleContext.getInstance().type = this.type;
					this.journal_title = uri.getQueryParameter("title");
					this.journal_content = uri.getQueryParameter("content");
					GlobleContext.getInstance().journal_id = this.journal_id;
					GlobleContext.getInstance().journal_title = this.journal_title;
					GlobleContext.getInstance().journal_content = this.journal_content;
					TLog.log("journal_id=" + this.journal_id);
				} else if (this.type == 7) {
					GlobleContext.getInstance().type = this.type;
					GlobleContext.getInstance().activity_id = Integer
							.valueOf(uri.getQueryParameter("id"));
				} else if (this.type == 9) {
					GlobleContext.getInstance().type = this.type;
					GlobleContext.getInstance().book_id = Integer.valueOf(uri
							.getQueryParameter("id"));

				} else if (this.type == 8) {
					GlobleContext.getInstance().type = this.type;
					GlobleContext.getInstance().activity_id = Integer
							.valueOf(uri.getQueryParameter("id"));
					Log.d("djlsah",
							GlobleContext.getInstance().activity_id
									+ "----------------------");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (uri != null) {
			try {
				// The tag is copied to the singleton even when the link has no user_stag, in which
				// case getQueryParameter yields null and null is stored.
				this.stag = uri.getQueryParameter("user_stag");
				TLog.log("stag=" + this.stag);
				GlobleContext.getInstance().stag = this.stag;
			} catch (Exception e) {
			}
		}

		// Deletes each entry directly inside the preview folder on every launch; listFiles returns
		// null when the folder does not exist, which the check below skips.
		File file = new File(DownloadUtils.PREVIEW);
		File[] files = file.listFiles();
		if (files != null && files.length > 0) {
			for (File f : files) {
				f.delete();
			}
		}
		// ready is set on the first pass through onCreate, so a later launch in the same process
		// skips login and the video. There, a non-null cookie store opens AppCenterUI, and
		// otherwise the login screen opens.
		if (GlobleContext.getInstance().ready) {
			if (SokeApi.myCookieStore != null)
				goToOtherActivity(AppCenterUI.class);
			else
				goToOtherActivity(LoginActiviy.class);
			this.finish();
		} else {
			GlobleContext.getInstance().ready = true;

			ShareSDK.initSDK(this);

			// The cache budget is an eighth of the heap limit in kilobytes: for a 64 MB limit,
			// 67108864 / 1024 = 65536, so the cache holds 8192 KB of bitmaps.
			int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			int cacheSize = maxMemory / 8;
			TLog.log("cacheSize=" + cacheSize);

			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@SuppressLint("NewApi")
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Returns kilobytes so each entry's size uses the same unit as cacheSize; a
					// 1080 by 1920 ARGB_8888 bitmap is 8294400 bytes and counts as 8100.
					int size = bitmap.getByteCount() / 1024;
					TLog.log("key=" + key + "----size=" + size);
					return size;
				}
			};
			login_able = checkAble();
			// Stores the running version code under the key versionCode each time this
			// first-launch path runs.
			SharedUtils.putInt(this, "versionCode", Utils.getVersionCode(this));
			// Clears any pending countdown tick before logging in, so the handler cannot start a
			// second call to tryLogin.
			handler.removeMessages(1);
			tryLogin();
		}

	}

	private boolean checkAble() {
		userName = SharedUtils.getString(getApplicationContext(), "username", "");
		pwd = SharedUtils.getString(getApplicationContext(), "password", "");
		return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(pwd);
	}

	/**
	 * Looks up the pager, video view and skip label, starts the asset copy on a worker thread, and
	 * wires up the pager and the skip tap. mMemoryCache must already exist, since instantiateItem
	 * reads it.
	 */
	private void initView() {
		pagers = (ViewPager) findViewById(R.id.pager);
		videoView = (VideoView) findViewById(R.id.videoView);
		// The copy runs off the UI thread because it reads the whole video asset; playback starts
		// from doCopyAssets once the file is on disk.
		ThreadUtils.runInThread(new Runnable() {

			@Override
			public void run() {
				SplashActivity.this.doCopyAssets();
			}
		});
		videoView = (VideoView) this.findViewById(R.id.videoView);
		videoView.setOnCompletionListener(this);
		videoView.setNeed_full(true);
		pagers.setOffscreenPageLimit(1);
		pagers.setAdapter(new PagerAdapter() {
			// Views removed in destroyItem wait here and are reused by instantiateItem, so paging
			// back and forth reuses the same ImageViews instead of creating new ones.
			private LinkedList<View> mViewCache = new LinkedList<View>();

			class ViewHolder {
				public ImageView imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				View contentView = (View) object;
				container.removeView(contentView);
				mViewCache.add(contentView);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View convertView = null;
				ViewHolder viewHolder = null;
				if (mViewCache.size() == 0) {
					ImageView imageView = new ImageView(SplashActivity.this);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					convertView = imageView;
					viewHolder = new ViewHolder();
					viewHolder.imageView = imageView;
					convertView.setTag(viewHolder);
				} else {
					convertView = mViewCache.removeFirst();
					viewHolder = (ViewHolder) convertView.getTag();
				}
				// Page bitmaps are looked up by index as a string, so page 0 uses key "0"; on a
				// miss, the image for that index of Utils.pics is loaded and then cached.
				Bitmap bitmap = mMemoryCache.get(position + "");
				if (bitmap == null) {
					try {
						bitmap = Utils.getBitmap(Utils.pics[position],
								SplashActivity.this);
					} catch (IOException e) {
						e.printStackTrace();
					}
					mMemoryCache.put(position + "", bitmap);
				}
				viewHolder.imageView.setImageBitmap(bitmap);
				container.addView(convertView, ViewPager.LayoutParams.MATCH_PARENT,
						ViewPager.LayoutParams.MATCH_PARENT);
				return convertView;
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return Utils.pics.length;
			}
		});
		start_use = (TextView) findViewById(R.id.start);
		start_use.setVisibility(View.VISIBLE);
		start_use.setText(seconds + "|跳过");
		start_use.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops pending countdown ticks so the timer cannot trigger a second login after
				// the tap.
				handler.removeMessages(1);
				tryLogin();
			}
		});
		msg = (TextView) findViewById(R.id.msg);
	}

	/**
	 * Runs on a worker thread and copies the video asset to the save folder in 10 KB chunks, but
	 * only when the file is not already there. Any exception skips the video and goes straight to
	 * tryLogin.
	 */
	private void doCopyAssets() {
		File file = new File(video_savedPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		File videoFile;
		try {
			videoFile = new File(video_savedPath + videoName);
			if (!videoFile.exists()) {
				InputStream in = this.getAssets().open(videoName);
				OutputStream out = new FileOutputStream(videoFile);
				byte[] b = new byte[1024 * 10];
				int len;
				while ((len = in.read(b)) != -1) {
					out.write(b, 0, len);
				}
				in.close();
				out.close();
				// The flag and playback are posted to the main thread after a fresh copy, because
				// the VideoView is a UI widget.
				ThreadUtils.runUIThread(new Runnable() {

					@Override
					public void run() {
						is_ok = true;
						startVideo();
					}
				});
			} else {
				startVideo();
			}
		} catch (Exception e) {
			e.printStackTrace();
			tryLogin();
		}
	}

	/**
	 * Points the VideoView at the saved file, shows it and starts it, then schedules the first
	 * countdown tick, message 1, one second later.
	 */
	private void startVideo() {
		File videoFile = new File(video_savedPath + videoName);
		TLog.log("videoFile.exists=" + videoFile.exists());
		Uri uri = Uri.fromFile(videoFile);
		videoView.setVideoPath("file:///" + video_savedPath + videoName);
		TLog.log("path=" + video_savedPath + videoName);
		videoView.setVisibility(View.VISIBLE);
		videoView.start();
		handler.sendEmptyMessageDelayed(1, 1000);
		Log.i("livemain", "-----------Splash----------");
	}

	// what 2: log in; otherwise update the countdown until the video ends
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				tryLogin();
			} else {
				// Remaining whole seconds, rounded down: with a 30000 ms video at 12400 ms played,
				// (30000 - 12400) / 1000 = 17, so the label reads 17|跳过 and the next check runs
				// 500 ms later.
				int time = (int) (videoView.getDuration() - videoView
						.getCurrentPosition()) / 1000;
				if (time == 0) {
					// At zero the ticks stop, and message 2 runs tryLogin one second later.
					sendEmptyMessageDelayed(2, 1000);
				} else {
					start_use.setText(time + "|跳过");
					sendEmptyMessageDelayed(1, 500);
				}
			}
		};
	};

	/**
	 * Picks the sign-in route. Stored username and password go to realLogin; otherwise a stored
	 * openId and login type go to checkThirdLogin; otherwise the login screen opens.
	 */
	private void tryLogin() {
		if (login_able)
			realLogin();
		else {
			openId = SharedUtils.getString(getApplicationContext(), "openId", "");
			otherLoginType = SharedUtils.getString(getApplicationContext(), "type", "");
			TLog.log("openId set=" + !TextUtils.isEmpty(openId) + "--------type=" + otherLoginType);
			if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(otherLoginType)) {
				checkThirdLogin(openId, otherLoginType);
			} else
				toLogin();
		}

	}

	/**
	 * Asks the server whether the third-party account given by openId and type can sign in; a
	 * network failure or an unreadable reply shows a toast and opens the login screen.
	 */
	private void checkThirdLogin(String openId, String otherLoginType) {
		RequestParams params = new RequestParams();
		params.put("openid", openId);
		params.put("type", otherLoginType);
		TLog.log("checkThirdLogin");
		SokeApi.loadData("checkUserLoginByOther.html", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						TLog.log("onSuccess");
						try {
							JSONObject jsonObject = new JSONObject(
									new String(responseBody));
							String state = jsonObject.getString("state");
							// States 1 to 3 count as logged in, 4 sends the user to the login
							// page, and any other state shows a toast and goes to the login page.
							if ("1".equals(state) || "2".equals(state)
									|| "3".equals(state))
								saveUserInfo();
							else if ("4".equals(state))
								toLogin();
							else {
								ToastUtils.show("服务器异常");
								toLogin();
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("校验登录信息错误");
							toLogin();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						TLog.log("onFailure");
						ToastUtils.show("网络异常");
						toLogin();
					}
				});
	}

	/**
	 * Logs in with the stored credentials. States 1 to 3 all continue to saveUserInfo, and states
	 * 2 and 3 first set sys_manager or area_manager in GlobleContext.
	 */
	private void realLogin() {
		SokeApi.login(userName, pwd, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int code, Header[] headers, byte[] response) {
				// A non-200 code or an unlisted state goes to the login page.
				if (code == 200) {
					String result = new String(response);
					try {
						// getInt throws JSONException for a missing or non-numeric state, and the
						// catch turns that into the login screen plus a toast.
						switch (new JSONObject(result).getInt("state")) {
						// 成功
						case 1:
							saveUserInfo();
							break;
						// 最高用户
						case 2:
							GlobleContext.getInstance().sys_manager = true;
							saveUserInfo();
							break;
						// 区域管理员
						case 3:
							GlobleContext.getInstance().area_manager = true;
							saveUserInfo();
							break;
						case 4:
						default:
							toLogin();
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						toLogin();
						ToastUtils.show("网络数据异常");
					}
				} else {
					toLogin();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
				toLogin();
			}
		});
	}

	/**
	 * Loads the current user's profile from the address held in the userinfo string resource. A
	 * parsed UserInfo is stored in GlobleContext and the app moves to AppCenterUI; both login
	 * paths reach this step on success.
	 */
	protected void saveUserInfo() {
		SokeApi.loadData(getResources().getString(R.string.userinfo), null,
				new AsyncHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						if (statusCode == 200) {
							try {
								UserInfo info = GsonUtils.fromJson(
										responseBody, UserInfo.class);
								// A null parse result falls back to login, and a parse exception
								// shows a toast and falls back to login.
								if (info != null) {
									GlobleContext.getInstance().setInfo(info);
									goToOtherActivity(AppCenterUI.class);
									SplashActivity.this.finish();
								} else {
									toLogin();
								}
							} catch (Exception e) {
								ToastUtils.show("网络数据异常");
								toLogin();
							}

						}
					};

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
						toLogin();
					}
				});

	}

	/**
	 * Opens the login screen and finishes the splash, so it is removed from the back stack.
	 */
	private void toLogin() {
		goToOtherActivity(LoginActiviy.class);
		SplashActivity.this.finish();
	}

	@Override
	public int getLayoutId() {
		return R.layout.splash;
	}

	@Override
	protected void onPause() {
		// Countdown ticks stop while playback is paused, so the label does not keep counting in
		// the background.
		if (videoView != null && videoView.isPlaying()) {
			handler.removeMessages(1);
			videoView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Resumes only after a fresh copy has set is_ok, and sends a tick at once so the label
		// updates immediately.
		if (videoView != null && is_ok) {
			videoView.start();
			handler.sendEmptyMessage(1);
		}
		super.onResume();
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		TLog.log("onCompletion");
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		TLog.log("onPrepared");
	}
}
