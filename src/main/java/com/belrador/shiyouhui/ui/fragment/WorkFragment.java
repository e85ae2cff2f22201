/*
 * Builds an app-center home screen with a time-of-day greeting, a city label taken from a location
 * fix, an auto-rolling pager of journals loaded from the server, and three icon grids that launch
 * other screens. The root view is inflated once and reused, and initView wires every view and
 * starts three asynchronous jobs (live status, roll journals, current position) whose callbacks
 * update the views later. A Handler moves the pager forward every 4000 ms. onResume restarts that
 * timer, while onPause and user dragging cancel it. The greeting's name comes from a global
 * user-info holder, which is fetched and stored when it is missing.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.JournalsInfoList;
import com.belrador.shiyouhui.bean.PublicActInfoList;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.DemoLiveActivity;
import com.belrador.shiyouhui.ui.activity.LiveActivity;
import com.belrador.shiyouhui.ui.activity.LiveMainActivity;
import com.belrador.shiyouhui.ui.activity.MainActivity;
import com.belrador.shiyouhui.ui.activity.ReportUI;
import com.belrador.shiyouhui.ui.activity.URLPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.EliteSchoolUI;
import com.belrador.shiyouhui.ui.activity.detail.EliteTeacherUI;
import com.belrador.shiyouhui.ui.activity.detail.JournalListUI;
import com.belrador.shiyouhui.ui.activity.detail.MyActivitiesUI;
import com.belrador.shiyouhui.ui.activity.detail.NewFriendUI;
import com.belrador.shiyouhui.ui.activity.detail.RecommendUI;
import com.belrador.shiyouhui.ui.activity.detail.ShowJournalUI;
import com.belrador.shiyouhui.ui.activity.detail.TeachLessonFileListUI;
import com.belrador.shiyouhui.ui.view.DepthPageTransformer;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.JournalUtils;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OnClickListener interface is implemented with an empty onClick, so every real click is
 * handled by the anonymous listeners set in initView and ivOnclick.
 */
public class WorkFragment extends Fragment implements OnClickListener{
	/**
	 * Kept across onCreateView calls, so the view tree and everything initView sets up survive the
	 * fragment's view being recreated.
	 */
	protected View rootView;
	private TextView user;
	private TextView city;
	private View time;
	
	private ViewPager pagers;
	
	private GridView normals;
	private GridView circle;
	private GridView others;
	
	/**
	 * Set after the pager height is first adjusted in onViewCreated, so later view creations leave
	 * the height alone.
	 */
	private boolean setlayout_ok;
	/**
	 * Set by a tap on the live icon and consumed by the next ivOnclick call, so only a
	 * tap-triggered status check can navigate.
	 */
	private boolean liveTapPending = false;
	/**
	 * Non-null from getCurrentPosition until the first non-null location result or onDestroy,
	 * whichever comes first.
	 */
	private AMapLocationClient mlocationClient;
	
	/**
	 * True once the handler has advanced the pager itself, and false after a user drag. The idle
	 * callback schedules a new tick only when this is false, because the handler already queues
	 * its own next tick after each automatic advance.
	 */
	private boolean page_change_ing;

	/**
	 * Only grows, through addAll in getRollJournal; the pager adapter's count and bindings read it
	 * directly.
	 */
	private List<JournalsInfoList.Journal> journal_list = new ArrayList<>();

	/**
	 * Icon arrays and name arrays are index-matched. ItemAdapter reads names[position] for each
	 * position below pics.length, so each names array must be at least as long as its pics array.
	 */
	private int[] normals_pics = {R.drawable.app_center_pre,R.drawable.app_center_talk,R.drawable.app_center_teaching,R.drawable.app_center_listen,R.drawable.app_center_eva};

	private int[] circle_pics = {R.drawable.app_center_friend,R.drawable.app_center_commend,R.drawable.app_center_journal,R.drawable.app_center_res,R.drawable.app_center_activity};
	private List<PublicActInfoList.OpenActivities> list = new ArrayList<>();
	
	private String[] normals_names = {"备课","说课","授课","听课","评课"};
	private String[] circle_names = {"好友","推荐","日志","资源","活动"};
	
	private int[] others_pics = {R.drawable.app_center_live,R.drawable.app_center_report,R.drawable.app_center_videomeeting,R.drawable.app_center_query,R.drawable.app_center_test};
	private String[] others_names = {"现场直播","智能报表","视频会议","校务巡查","综合测评"};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation and initView run only on the first call, so the network requests and the
		// location request start once per fragment instance.
		if(rootView == null)
		{
			rootView = View.inflate(getActivity(), R.layout.app_center_ui, null);
			initView();
		}
		// A reused rootView can still be attached to the previous container, and returning it
		// while attached would make the framework's addView throw, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if(parent != null)
		{
			parent.removeView(rootView);
		}
		return rootView;
	}
	
	/**
	 * Each message advances the pager one page and wraps from the last journal back to 0. With 3
	 * journals, page 2 goes to 0 and page 0 goes to 1. It then queues the next message, so the
	 * cycle keeps running until removeMessages(1) stops it.
	 */
	private Handler page_change_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Marks this change as automatic, so when the scroll settles the idle branch does not
			// queue a second tick.
			page_change_ing = true;
			if(pagers.getCurrentItem() == (journal_list.size() - 1))
			{
				pagers.setCurrentItem(0);
			}else
			{
				pagers.setCurrentItem(pagers.getCurrentItem() + 1);
			}
			sendEmptyMessageDelayed(1, 4000);
		};
	};

	protected void initView() {
		// The live-status callback reaches demoLive, which looks up a view in rootView; rootView
		// is already assigned at this point.
		checkLive();
		pagers = (ViewPager) rootView.findViewById(R.id.pager);
		// Keeps one page on each side attached; pages beyond that go through destroyItem into the
		// adapter's view cache.
		pagers.setOffscreenPageLimit(1);
		// The response handler calls getAdapter().notifyDataSetChanged(), so it depends on the
		// adapter being set just below before the response arrives.
		getRollJournal();
		pagers.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				switch(state)
				{
				case ViewPager.SCROLL_STATE_IDLE:
					TLog.log("SCROLL_STATE_IDLE");
					// After a user drag the flag is false, so auto-rolling resumes 4000 ms after
					// the pager comes to rest.
					if(!page_change_ing)
						page_change_handler.sendEmptyMessageDelayed(1, 4000);
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					TLog.log("SCROLL_STATE_DRAGGING");
					// Cancels the pending tick while the user is dragging, so the pager cannot be
					// moved from under the user's finger.
					page_change_handler.removeMessages(1);
					page_change_ing = false;
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageSelected(int position) {
			}
		});
		pagers.setAdapter(new PagerAdapter() {
			
			// Views taken off the pager by destroyItem are stored here, and instantiateItem reuses
			// the first one before it inflates a new view.
			private LinkedList<View> mViewCache = new LinkedList<View>();
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				final View contentView=(View)object;
				// remove child first
				container.removeView(contentView);
				mViewCache.add(contentView);
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View convertView = null;
				ViewHolder viewHolder = null;
				// A fresh view gets its holder, plus a tag label and colour that are the same on
				// every page, so recycled views keep them and are not set again.
				if(mViewCache.size()==0){
					convertView = View.inflate(getActivity(), R.layout.roll_journal_item, null);
					viewHolder = new ViewHolder();
					viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageview);
					viewHolder.time = (TextView) convertView.findViewById(R.id.time);
					viewHolder.tag = (TextView) convertView.findViewById(R.id.tag);
					viewHolder.creater = (TextView) convertView.findViewById(R.id.creater);
					viewHolder.title = (TextView) convertView.findViewById(R.id.title);
					viewHolder.tag.setText("日志");
					viewHolder.tag.setBackgroundColor(Color.parseColor("#6699ff"));
					convertView.setTag(viewHolder);
				}else{
					// Every per-journal field is overwritten below, so a recycled view never shows
					// the previous journal's text, image or click target.
					convertView = mViewCache.removeFirst();
					viewHolder = (ViewHolder) convertView.getTag();
				}
				final JournalsInfoList.Journal journal = journal_list.get(position);
				// The listener is replaced on each bind so it captures the journal shown now. It
				// starts from the host activity with request code 10086, so the result goes to the
				// activity and not to this fragment.
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), ShowJournalUI.class);
						intent.putExtra("id", journal.id);
						getActivity().startActivityForResult(intent, 10086);
					}
				});
				viewHolder.creater.setText(journal.display_name);
				viewHolder.title.setText(journal.title);
				// Keeps only the text before the first "T", which is the date part of an ISO-style
				// timestamp; a value with no "T" is shown whole.
				viewHolder.time.setText(journal.create_time.split("T")[0]);
				// Image priority: the journal's uploaded picture if store_path is set, otherwise
				// the label's picture, otherwise the default cover.
				if(TextUtils.isEmpty(journal.store_path)){
					if(TextUtils.isEmpty(journal.lable_phone_path)){//设置为默认图片
						ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(JournalUtils.default_surface_img), viewHolder.imageView, ImageLoaderOptionUtils.journal_options);
					}else{//设置为标签对应的图片
						ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(journal.lable_phone_path), viewHolder.imageView, ImageLoaderOptionUtils.journal_options);
					}
				}else{//设置日志上传的图片
					// The upload URL is built from file_path, create_user_stag and store_path,
					// with fixed segments between them.
					ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl("upload/commonUser/" + journal.file_path + "/" + journal.create_user_stag + "/journal/" + journal.store_path), viewHolder.imageView, ImageLoaderOptionUtils.journal_options);
				}
				container.addView(convertView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				return convertView;
			}
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key object, so a view
				// matches its key only by identity.
				return view==object;
			}
			
			@Override
			public int getCount() {
				return journal_list.size();
			}
		});
		// Passing true makes pages draw in reverse order, which the depth transformer's overlap
		// relies on.
		pagers.setPageTransformer(true,new DepthPageTransformer());
		user = (TextView) rootView.findViewById(R.id.user);
		city = (TextView) rootView.findViewById(R.id.city);
		// Shows the last saved city at once, before the location fix arrives.
		String citySaved = SharedUtils.getString(getActivity(), "city", null);
		if(citySaved != null){
			city.setText(citySaved);
		}
		time = rootView.findViewById(R.id.time);
		normals = (GridView) rootView.findViewById(R.id.normals);
		normals.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Cells 0 and 1 open MainActivity at the same index, and cell 2 opens the lesson
				// file list.
				if(position < 2){
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("position", position);
					startActivity(intent);
				}else if(position == 2){
					Intent intent = new Intent(getActivity(), TeachLessonFileListUI.class);
					startActivity(intent);
				}else if(position == 6){
					Intent intent = new Intent(getActivity(), EliteTeacherUI.class);
					startActivity(intent);
				}
				else if(position == 7){
					Intent intent = new Intent(getActivity(), EliteSchoolUI.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("position", position - 1);
					startActivity(intent);
				}
			}
		});
		
		circle = (GridView) rootView.findViewById(R.id.circle);
		circle.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				// Cases 0 and 4 cast the host to AppCenterUI, so this fragment must be hosted by
				// that activity or the tap throws ClassCastException.
				case 0:
					((AppCenterUI)getActivity()).goToOtherActivity(NewFriendUI.class);
					break;
				case 1:
					Intent recommendIntent = new Intent(getActivity(), RecommendUI.class);
					startActivity(recommendIntent);
					break;
				case 2:
					Intent toJournal = new Intent(getActivity(), JournalListUI.class);
					toJournal.putExtra("needback", true);
					startActivity(toJournal);
					break;
				// The resources cell opens MainActivity at index 4.
				case 3:
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("position", 4);
					startActivity(intent);
					break;
				case 4:
					((AppCenterUI)getActivity()).goToOtherActivity(MyActivitiesUI.class);
					break;
				}
			}
		});
		
		others = (GridView) rootView.findViewById(R.id.others);
		normals.setAdapter(new ItemAdapter(normals_pics,normals_names));
		others.setAdapter(new ItemAdapter(others_pics,others_names));
		circle.setAdapter(new ItemAdapter(circle_pics,circle_names));
		others.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Cells 0 to 2 go through the host activity, cell 3 shows a not-yet-open toast,
				// and cell 4 fetches test-login data and then opens a web preview.
				switch (position) {
				case 0:
					((AppCenterUI)getActivity()).goToOtherActivity(LiveActivity.class);
					break;
				case 1:
					((AppCenterUI)getActivity()).goToOtherActivity(ReportUI.class);
					break;
				case 2:
					((AppCenterUI)getActivity()).goToOtherActivity(LiveMainActivity.class);
					break;
				case 3:
					waitingForOpen();
					break;
				case 4:
					getTestLoginInfo();
					break;
				case 5:
					waitingForOpen();
					break;
				case 6:
					waitingForOpen();
					break;
				case 7:
					waitingForOpen();
					break;
				}
			}
		});
		// Starts auto-rolling; onResume later removes this tick and queues a new one.
		page_change_handler.sendEmptyMessageDelayed(1, 4000);
		// Runs last; the client it creates is kept in mlocationClient until released.
		getCurrentPosition();
	}
	
	private void getTestLoginInfo() {
		// The response must hold href, password and username. A missing key throws inside the try
		// and gives the server-error toast. With href "h", password "p" and username "u", the
		// preview opens "h?password=p&username=u".
		SokeApi.loadData("appraisal/simulation/launch", null, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if(Utils.isOK(responseBody)){
						JSONObject js = new JSONObject(new String(responseBody));
						String href = js.getString("href");
						String password = js.getString("password");
						String username = js.getString("username");
						Intent intent = new Intent(getActivity(),URLPreviewUI.class);
						intent.putExtra("content", href+"?password="+password+"&username="+username);
						intent.putExtra("title", "评测");
						startActivity(intent);
					}else{
						ToastUtils.show("服务器异常");
					}
				} catch (Exception e) {
					ToastUtils.show("服务器异常");
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	@Override
	public void onResume() {
		// The greeting is rebuilt on every resume, so its morning, afternoon or evening text
		// follows the clock.
		setTimeInfo();
		// Removing first means resuming never leaves two ticks queued at once.
		page_change_handler.removeMessages(1);
		page_change_handler.sendEmptyMessageDelayed(1, 4000);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Stops auto-rolling while the fragment is not in the foreground.
		page_change_handler.removeMessages(1);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Releases the location client if no result ever arrived.
		releaseLocation();
		super.onDestroy();
	}

	/** Stops and releases the location client, if one is still held. */
	private void releaseLocation() {
		// Clearing the field makes a second call, from onDestroy after the listener has already
		// released the client, do nothing.
		if(mlocationClient != null){
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
			mlocationClient = null;
		}
	}
	
	private void setTimeInfo() {
		Date date = new Date();
		TLog.log("hour=" + date.getHours());
		String name = "";
		// Without stored user info, the greeting shows an empty name and saveUserInfo is called; a
		// successful response calls this method again with the name filled in.
		if(GlobleContext.getInstance().getInfo() != null && GlobleContext.getInstance().getInfo().basicUserTo != null){
			name = GlobleContext.getInstance().getInfo().basicUserTo.display_name;
		}else{
			saveUserInfo();
		}
		// Hours 6 to 11 say morning and hours 12 to 18 say afternoon, both on the day background;
		// any other hour says evening on the night background. For example, 18:59 has hour 18 and
		// gets afternoon, while 19:00 and 05:30 get evening.
		if(date.getHours() >= 6 && date.getHours() <= 18){
			if(date.getHours() < 12){
				time.setBackgroundResource(R.drawable.oa_good_day);
				user.setText("上午好，" + name + "!");
			}else{
				time.setBackgroundResource(R.drawable.oa_good_day);
				user.setText("下午好，" + name + "!" );
			}
		}else{
			time.setBackgroundResource(R.drawable.oa_good_night);
			user.setText("晚上好，" + name + "!");
		}
	}

	private void getCurrentPosition() {
		AMapLocationClientOption mLocationOption = null; 
		mLocationOption = new AMapLocationClientOption();
		mlocationClient = new AMapLocationClient(getActivity());
		mlocationClient.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation aMapLocation) {
				TLog.log("onLocationChanged");
				// A null result is ignored and the client keeps running.
				if (aMapLocation != null) {
	                if (aMapLocation.getErrorCode() == 0) {
	                	// The label is city and district joined with no separator.
	                	final String currentCity = aMapLocation.getCity()+aMapLocation.getDistrict();
	            	   	String citySaved = SharedUtils.getString(getActivity(), "city",null);
	            	   	// The first fix is saved silently, a different city later asks before
	            	   	// replacing, and the same city does nothing.
	            	   	if(citySaved == null){
	            	   		SharedUtils.putString(getActivity(), "city", currentCity);
		                	city.setText(currentCity);
	            	   	}else{
	            	   		if(!currentCity.equals(citySaved)){//和之前保存的城市不一样
	            	   			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            	   			builder.setTitle("提示");
	            	   			builder.setMessage("您当前正在" + currentCity + "，是否替换成当前位置");
	            	   			builder.setNegativeButton("取消", null);
	            	   			builder.setPositiveButton("替换", new DialogInterface.OnClickListener() {
	            	   				@Override
	            	   				public void onClick(DialogInterface dialog, int which) {
	            	   					SharedUtils.putString(getActivity(), "city", currentCity);
	            	                	city.setText(currentCity);
	            	   				}
	            	   			});
	            	   			builder.show();
	            	   		}
	            	   	}
	                }
	                // Runs for any non-null result, with or without an error code, so each
	                // fragment gets one location attempt.
	                releaseLocation();
				}
			}
		});
		//设置定位模式为高精度模式
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		// Options are applied before startLocation so the first request already uses high-accuracy
		// mode.
		mlocationClient.setLocationOption(mLocationOption);
		mlocationClient.startLocation();
	}

	/**
	 * Serves one grid's icons and labels.
	 */
	class ItemAdapter extends BaseAdapter
	{
		private int[] pics;
		private String[] names;
		private ItemAdapter(int[] pics,String[] names)
		{
			this.pics = pics;
			this.names = names;
		}
		
		@Override
		public int getCount() {
			// Rounds the cell count up to a whole multiple of 5 so the last row is full. For
			// example, 7 icons give 7/5 = 1 row plus a remainder of 2, so 2 rows and 10 cells; 0
			// icons give 0 cells.
			int rows = pics.length / 5;
			int remainder = pics.length % 5;
			if(remainder > 0){
				rows++;
			}
			return rows * 5;
		}

		@Override
		public Object getItem(int position) {
			// Click listeners work from the position alone, so item objects and ids are never
			// needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call and convertView is not reused.
			View view = View.inflate(getActivity(), R.layout.app_center_item, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			TextView name = (TextView) view.findViewById(R.id.name);
			// Padding cells past the icon arrays show a transparent image and no text.
			if(position < pics.length)
			{
				imageView.setBackgroundResource(pics[position]);
				name.setText(names[position]);
			}else
			{
				imageView.setBackgroundColor(Color.TRANSPARENT);
				name.setText("");
			}
			return view;
		}
		
	}
	
	private void getRollJournal()
	{
		// New journals are appended and never cleared, which matches this request being made once
		// from initView. A non-OK response or a failure leaves the pager as it was.
		SokeApi.loadData("selectRollJournal", null, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if(Utils.isOK(responseBody)){
						JournalsInfoList info = GsonUtils.fromJson(responseBody, JournalsInfoList.class);
						// A null journals list makes addAll throw, and the catch below absorbs it.
						journal_list.addAll(info.journals);
						pagers.getAdapter().notifyDataSetChanged();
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

	private void waitingForOpen() {
		ToastUtils.show("该功能即将开放");
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// onViewCreated runs after each onCreateView, so the flag limits the resize to the first
		// time.
		if(!setlayout_ok){
			ViewGroup.LayoutParams layoutParams = pagers.getLayoutParams();
			DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
			int screen_with = dm.widthPixels;
			// The pager height becomes 45% of the screen width; a 1080 px wide screen gives 486
			// px.
			layoutParams.height = (int) (screen_with*0.45);
			pagers.setLayoutParams(layoutParams);
			setlayout_ok = true;
		}
	}

	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Caches a journal page's child views; it is stored as the page view's tag and read back when
	 * the view is recycled.
	 */
	class ViewHolder
	{
		public ImageView imageView;
		public TextView time;
		public TextView tag;
		public TextView creater;
		public TextView title;
	}
	
	protected void saveUserInfo() {
		// The request path comes from a string resource.
		SokeApi.loadData(getResources().getString(R.string.userinfo),
				null,new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int code, Header[] headers, byte[] data) {
						// User info is stored only for status 200 and a non-null parse result, and
						// the greeting is refreshed only when it has the basic user part.
						if (code == 200) {
							try {
								UserInfo info = GsonUtils.fromJson(data, UserInfo.class);
								if (info != null) {
									//保存用户信息
									GlobleContext.getInstance().setInfo(info);
									//刷新页面
									if (info.basicUserTo != null) {
										setTimeInfo();
									}
								}
							} catch (Exception e) {
								ToastUtils.show("网络数据异常");
							}
						}
					}

					@Override
					public void onFailure(int code, Header[] headers,
							byte[] data, Throwable error) {
						ToastUtils.show("网络异常");
					}
					
				});
	}

	//获取现场直播的开放状态和地址
	private void checkLive(){
		// Reads the string fields openFlag and address. Invalid JSON or a missing key is only
		// logged, and the live icon keeps its last image and listener. This runs from initView and
		// again on every icon tap.
		SokeApi.loadData("download/app/classLive.txt", null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try {
					JSONObject jsonObject = new JSONObject(new String(bytes));
					String openFlag = jsonObject.getString("openFlag");
					String address = jsonObject.getString("address");
					demoLive(openFlag, address);
				}catch (JSONException e){
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

			}
		});
	}

	/**
	 * Only the exact string "true" counts as open, so any other value takes the closed branch.
	 * Both branches update the icon on the UI thread and rebind its click through ivOnclick.
	 */
	private void demoLive(String openFlag, final String address){
		final ImageView iv = (ImageView) rootView.findViewById(R.id.live);
		if (openFlag.equals("true")){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The open and closed branches load two different drawables by resource-id URI
					// through the image loader.
					ImageLoader.getInstance().displayImage("drawable://2130838533", iv);
					ivOnclick(iv, true, address);
				}
			});
		}else {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageLoader.getInstance().displayImage("drawable://2130838534", iv);
					ivOnclick(iv, false, address);
				}
			});
		}
	}

	/**
	 * The click only sets liveTapPending and re-runs checkLive. When the answer arrives, this method
	 * runs again, sees the flag, clears it and opens DemoLiveActivity only if the fresh result
	 * says open. The initial load never navigates because the flag starts false. Each call
	 * replaces the icon's click listener.
	 */
	private void ivOnclick(ImageView iv, final boolean openFlag, final String address){
		// The listener is set again on every status result, so a tap always starts a fresh check
		// and never reuses the flags saved earlier.
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkLive(); //重新检测
				liveTapPending = true; //标记由点击触发，检测结果返回后进入直播页面
			}
		});
		// The flag is cleared before the open check, so a tap followed by a closed result opens
		// nothing and the next tap starts over.
		if (liveTapPending){
			liveTapPending = false;
			if (openFlag){
				Intent intent = new Intent(getContext(), DemoLiveActivity.class);
				intent.putExtra("address", address);
				startActivity(intent);
			}
		}
	}
}
