/*
 * Sets up a five-tab screen on a FragmentTabHost, then loads teaching-material lookup lists from
 * the server in the background into public string arrays. Each tab takes its label, fragment class
 * and icon selector from the same index of three parallel arrays. The label is also the fragment's
 * tag, which is how getFragment finds it again. The lookup arrays stay null until the request's
 * success callback fills them, so readers must run after that or handle null.
 */
package com.belrador.shiyouhui.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.ui.fragment.ContentBaseFragment;
import com.belrador.shiyouhui.ui.fragment.EvaluateFragment;
import com.belrador.shiyouhui.ui.fragment.ListenFragment;
import com.belrador.shiyouhui.ui.fragment.PreparationFragment;
import com.belrador.shiyouhui.ui.fragment.ResourceFragment;
import com.belrador.shiyouhui.ui.fragment.TalkingFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class MainActivity extends BaseActivity {
	/**
	 * Tab labels double as fragment tags. tabs, fragments and drawables are read by the same
	 * index, so they must keep equal length and matching order.
	 */
	private String[] tabs = { "备课", "说课", "听课", "评课", "资源" };
	private Class<?>[] fragments = { PreparationFragment.class,
			TalkingFragment.class, ListenFragment.class,
			EvaluateFragment.class, ResourceFragment.class };
	private int[] drawables = { R.drawable.preparation_selector,
			R.drawable.talking_selector, R.drawable.listen_selector,
			R.drawable.comment_selector, R.drawable.res_selector };

	private FragmentTabHost host;
	/**
	 * These four arrays are replaced, not merged, on each successful load. Until then, or after a
	 * response Utils.isOK rejects, they keep their previous values, which are null at first.
	 */
	public String[] grades; // 年级列表
	public String[] subjects; // 学科列表
	public String[] sections; // 学段列表
	public String[] versions; // 版本列表
	public boolean listenrecordRefresh;
	public boolean evaluateGroupRefresh;
	public boolean prepareGroupRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		getMaterialAllInfo();
	}

	/**
	 * Asks for the lookup lists with no parameters, and a failure leaves the arrays unchanged.
	 * Each list in the parsed result is copied element by element into its array in list order:
	 * sections first, then grades, subjects and versions. An exception partway through, such as
	 * from a null list, is caught and printed. Arrays assigned before it keep their new contents,
	 * while later ones keep their old contents.
	 */
	public void getMaterialAllInfo() {
		SokeApi.loadData("selectTeachingBookAllList", null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] arg1,
							byte[] arg2, Throwable arg3) {
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							if (Utils.isOK(arg2)) {
								MaterialAllInfo materialAllInfo = GsonUtils
										.fromJson(arg2, MaterialAllInfo.class);
								sections = new String[materialAllInfo.sectionList
										.size()];
								for (int i = 0; i < sections.length; i++)
									sections[i] = materialAllInfo.sectionList
											.get(i).section;
								grades = new String[materialAllInfo.teachingBookGrades
										.size()];
								for (int i = 0; i < grades.length; i++)
									grades[i] = materialAllInfo.teachingBookGrades
											.get(i).grade;
								subjects = new String[materialAllInfo.teachingBookSubjects
										.size()];
								for (int i = 0; i < subjects.length; i++)
									subjects[i] = materialAllInfo.teachingBookSubjects
											.get(i).subject;

								versions = new String[materialAllInfo.teachingBookVersions
										.size()];
								for (int i = 0; i < versions.length; i++)
									versions[i] = materialAllInfo.teachingBookVersions
											.get(i).version;

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void initView() {
		// Paints the second child of the base layout's main view gray. This assumes main is a
		// LinearLayout with at least two children.
		View view = ((LinearLayout) main).getChildAt(1);
		view.setBackgroundColor(Color.parseColor("#c0c0c2"));

		host = (FragmentTabHost) findViewById(R.id.tabhost);
		// setup must run before any addTab call, and tab content is placed in the realcontent
		// container.
		host.setup(getApplicationContext(), getSupportFragmentManager(),
				R.id.realcontent);

		for (int i = 0, count = tabs.length; i < count; i++) {
			TabHost.TabSpec tabSpec = host.newTabSpec(tabs[i]).setIndicator(
					getItemView(i));
			host.addTab(tabSpec, fragments[i], null);
		}
		// A caller can open a given tab through the "position" extra; without it the first tab
		// shows.
		host.setCurrentTab(getIntent().getIntExtra("position", 0));
	}

	/**
	 * Looks up the tab's fragment by its label tag. Returns null while that fragment has not been
	 * added, and throws for a tabId outside 0 to 4.
	 */
	public ContentBaseFragment getFragment(int tabId) {
		return (ContentBaseFragment) getSupportFragmentManager()
				.findFragmentByTag(tabs[tabId]);
	}

	private View getItemView(int i) {
		View view = View.inflate(getApplicationContext(), R.layout.tab_item,
				null);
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

}
