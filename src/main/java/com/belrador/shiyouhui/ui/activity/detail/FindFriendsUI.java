/*
 * Runs a user search screen in one of two modes, chosen by the "isMsg" intent extra: picking
 * message recipients, or finding friends filtered by province, city and town spinners. A click on
 * the search view stores the typed text and calls search(). The first search puts a fragment into
 * R.id.result. Later searches reset that fragment to page one and reload it. The nested fragments
 * read the activity's fields (def, info, provinceS, cityS, townS) through getActivity() and write
 * the parsed response back into friendInfo or msgFriendInfo. In recipient mode, confirming returns
 * the selected users to the caller as result code 2.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.FriendsInfo;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.MsgRecevAdapter;
import com.belrador.shiyouhui.ui.adapter.SearchFriendAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ProvinceUtil;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

public class FindFriendsUI extends BaseActivity implements View.OnClickListener {
	private TextView search;
	private EditText info;
	private FrameLayout content;
	private BasePagerFragment fragment;
	private FriendsInfo friendInfo;
	private SharePersonInfo msgFriendInfo;
	private RelativeLayout title_bar;
	/**
	 * Holds the search text captured at click time; RecipientListFragment builds its URL from it.
	 */
	private String def;

	/**
	 * These are spinner positions, so 0 is the leading "不限" entry and position n maps to index n-1
	 * in the data tables.
	 */
	int provinceIndex, cityIndex, townIndex;
	private Spinner province, city, town;
	private String[] provinceNames, cityNames, townNames;
	private ArrayAdapter<String> pAdapter, cAdapter, tAdapter;
	/**
	 * The city and district tables are indexed by province position minus one (and city position
	 * minus one for districts), which the spinner listeners rely on.
	 */
	private String[][] cityData = ProvinceUtil.getInstance().cities;
	private String[][][] townData = ProvinceUtil.getInstance().districts;
	/**
	 * These start empty and are only filled by spinner selections; FriendListFragment sends them
	 * as location filters.
	 */
	private String provinceS = "", cityS = "", townS = "";

	@Override
	public int getLayoutId() {
		// provinceNames is filled here, with "不限" prepended, and initView needs it when it builds
		// the province adapter.
		provinceNames = getNewArray(ProvinceUtil.getInstance().provinces);
		return R.layout.findfriends;
	}
	
	@Override
	protected void initBarTint() {
		super.initBarTint();
        title_bar= (RelativeLayout) findViewById(R.id.title_bar);
        // The same "isMsg" extra picks the title here, the fragment type in search() and whether
        // the area spinners are shown in initView().
        if (getIntent().getBooleanExtra("isMsg", false)) {
        	((TextView) title_bar.getChildAt(0)).setText("添加收件人");
        } else {
        	((TextView) title_bar.getChildAt(0)).setText("添加好友");
        }
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        initView();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			def = info.getText().toString();
			search();
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	private void search(){
		TLog.log("search");
		if (fragment == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (getIntent().getBooleanExtra("isMsg", false)) {
				fragment = new RecipientListFragment();
			} else {
				fragment = new FriendListFragment();
			}
			transaction.replace(R.id.result, fragment).commit();
		} else {
			// Resetting currentPage makes initData fetch the first page again, so a new query
			// replaces the results instead of paging on from the old ones.
			fragment.currentPage = 1;
			fragment.initData();
		}
	}

	public static class RecipientListFragment extends BasePagerFragment {
					private MsgRecevAdapter adapter;
					@Override
					protected String getUrl() {
						sort.setVisibility(View.GONE);
						// The same captured text is sent as both q and userDefault, URI-encoded,
						// with a page size of 10.
						return "getUserInfo.html?q="+Uri.encode(((FindFriendsUI) getActivity()).def)+"&limit=10&userDefault="+Uri.encode(((FindFriendsUI) getActivity()).def);
					}
					
					@Override
					public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
						super.onViewCreated(view, savedInstanceState);
						bottom_btn.setText("确定");
						bottom_btn.setVisibility(View.VISIBLE);
						bottom_btn.setBackgroundResource(R.drawable.button_blue);
						bottom_btn.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								// Each selected user adds a trailing comma, so users A and B give
								// names "A,B," and an empty selection gives two empty strings.
								List<SharePersonInfo.BasicUserToList> list = adapter.getSelectedList();
								StringBuffer names = new StringBuffer(),stags = new StringBuffer();
								for (int i = 0;i < list.size();i++) {
									names.append(list.get(i).display_name+",");
									stags.append(list.get(i).user_stag+",");
								}
								Intent result = new Intent();
								result.putExtra("names", names.toString());
								result.putExtra("stags", stags.toString());
								getActivity().setResult(2, result);
								getActivity().finish();
							}
						});
					}
					
					@Override
					public void showListView() {
						listView.onRefreshComplete();
				        // Unless this response came from a load-more request, the old rows are
				        // dropped so a new search replaces the list; the flag is then cleared for
				        // the next request.
				        if(!isLoadMore){
				       	  list.clear();
				        }
				        isLoadMore=false;
				        ((FindFriendsUI) getActivity()).friendInfo=null;
				        TLog.log(result);
				        try {
				        	//json解析错误,会抛出异常
				        	((FindFriendsUI) getActivity()).msgFriendInfo = GsonUtils.fromJson(result, SharePersonInfo.class);
						} catch (Exception e) {
							// On a parse failure the list may already be cleared while the adapter
							// is not notified, and no total or empty view is updated.
							ToastUtils.show("数据异常");
							return;
						}
						setTotal_nums(((FindFriendsUI) getActivity()).msgFriendInfo.nums);//显示总条目数
						list.addAll(((FindFriendsUI) getActivity()).msgFriendInfo.basicUserToList);
						// The empty view is chosen by the size of this page's user list, not by
						// the total count.
						if (((FindFriendsUI) getActivity()).msgFriendInfo.basicUserToList.size() == 0) {
							listView.setVisibility(View.GONE);
							noDataView.setVisibility(View.VISIBLE);
							((TextView)noDataView.findViewById(R.id.nodata_info)).setText("没有搜索到任何用户");
						} else {
							noDataView.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							if (list == null) {
								ToastUtils.show("暂无数据");
							} else {
								if (adapter == null) {
				    				adapter = new MsgRecevAdapter(list, getActivity());
									listView.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
	}

	public static class FriendListFragment extends BasePagerFragment {
					private SearchFriendAdapter adapter;
					@Override
					protected String getUrl() {
						sort.setVisibility(View.GONE);
						return "findFriendInfo.html";
					}

					@Override
					protected RequestParams getParams() {
						RequestParams params = new RequestParams();
						// This reads the edit box live rather than def, so editing the text and
						// then paging sends the new text.
						params.put("page.defaultString", ((FindFriendsUI) getActivity()).info.getText().toString());
						// The "不限" placeholder is rewritten to an empty string in the activity
						// fields themselves, so the server gets no filter for that level.
						if ("不限".equals(((FindFriendsUI) getActivity()).provinceS)) {
							((FindFriendsUI) getActivity()).provinceS = "";
						}
						if ("不限".equals(((FindFriendsUI) getActivity()).cityS)) {
							((FindFriendsUI) getActivity()).cityS = "";
						}
						if ("不限".equals(((FindFriendsUI) getActivity()).townS)) {
							((FindFriendsUI) getActivity()).townS = "";
						}
						// The page number comes from BasePagerFragment, where search() resets it
						// to 1 for each new query.
						params.put("page.currentPage", currentPage);
						params.put("page.location_province", ((FindFriendsUI) getActivity()).provinceS);
						params.put("page.location_city", ((FindFriendsUI) getActivity()).cityS);
						params.put("page.location_town", ((FindFriendsUI) getActivity()).townS);
						return params;
					}
					
					@Override
					public void showListView() {
						listView.onRefreshComplete();
				        if(!isLoadMore){
				          	  list.clear();
				        }
				        isLoadMore=false;
				        ((FindFriendsUI) getActivity()).friendInfo=null;
				        TLog.log(result);
				        try {
				        	//json解析错误,会抛出异常
							((FindFriendsUI) getActivity()).friendInfo=GsonUtils.fromJson(result, FriendsInfo.class);
						} catch (Exception e) {
							ToastUtils.show("数据异常");
							return;
						}
						// Unlike the recipient list, this checks the total count nums; when it is
						// 0, nothing from userInfos is added.
						if (((FindFriendsUI) getActivity()).friendInfo.nums == 0) {
							listView.setVisibility(View.GONE);
							noDataView.setVisibility(View.VISIBLE);
							((TextView)noDataView.findViewById(R.id.nodata_info)).setText("没有搜索到任何好友");
						} else {
							noDataView.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							setTotal_nums(((FindFriendsUI) getActivity()).friendInfo.nums);//显示总条目数
				    		list.addAll(((FindFriendsUI) getActivity()).friendInfo.userInfos);
							if (list == null) {
								ToastUtils.show("暂无数据");
							} else {
								if (adapter == null) {
					    			adapter = new SearchFriendAdapter(list, getActivity());
									listView.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
	}

	private void initView() {
		search = (TextView) findViewById(R.id.search);
		info = (EditText) findViewById(R.id.info);
		content = (FrameLayout) findViewById(R.id.result);
		search.setOnClickListener(this);
		if (getIntent().getBooleanExtra("isMsg", false)) {
			// In recipient mode the area row is hidden and the spinners are never looked up or
			// given listeners.
			findViewById(R.id.area).setVisibility(View.GONE);	
		} else {
			province = (Spinner) findViewById(R.id.province);
			city = (Spinner) findViewById(R.id.city);
			town = (Spinner) findViewById(R.id.town);
			pAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, provinceNames);
			province.setAdapter(pAdapter);
			province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					provinceIndex = position;
					// Choosing "不限" for province collapses the city and town spinners to a single
					// "不限" entry each.
					if (position == 0) {
						cAdapter = new ArrayAdapter<String>(FindFriendsUI.this, R.layout.spinner_item, new String[]{"不限"});
						city.setAdapter(cAdapter);
						city.setSelection(0,true);
						tAdapter = new ArrayAdapter<String>(FindFriendsUI.this, R.layout.spinner_item, new String[]{"不限"});
						town.setAdapter(tAdapter);
						town.setSelection(0,true);
					} else {
						// Position is offset by one for the prepended entry; for example, province
						// position 3 reads cityData[2].
						cityNames = getNewArray(cityData[provinceIndex-1]);
						cAdapter = new ArrayAdapter<String>(FindFriendsUI.this, R.layout.spinner_item, cityNames);
						city.setAdapter(cAdapter);
						city.setSelection(0);
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					cityIndex = position;
					if (position == 0) {
						tAdapter = new ArrayAdapter<String>(FindFriendsUI.this, R.layout.spinner_item, new String[]{"不限"});
						town.setAdapter(tAdapter);
						town.setSelection(0,true);
					} else {
						// Both indexes drop the prepended entry; for example, province 2 and city
						// 4 read townData[1][3].
						townNames = getNewArray(townData[provinceIndex-1][cityIndex-1]);
						tAdapter = new ArrayAdapter<String>(FindFriendsUI.this, R.layout.spinner_item, townNames);
						town.setAdapter(tAdapter);
						town.setSelection(0);
						// The filter is set at once to the chosen province and city with the
						// town's "不限" entry (townNames[0]), before any town selection arrives.
						provinceS = provinceNames[provinceIndex].trim();
						cityS = cityNames[cityIndex].trim();
						townS = townNames[0].trim();
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			town.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					// All three filter strings are rebuilt from the current indexes, so the last
					// town event decides what getParams sends.
					townIndex = position;
					provinceS = provinceNames[provinceIndex].trim();
					// A province of "不限" forces city and town to "不限" as well, whatever those
					// spinners show.
					if (provinceIndex == 0) {
						cityS = "不限";
						townS = "不限";
					} else {
						cityS = cityNames[cityIndex].trim();
						if (cityIndex == 0) {
							townS = "不限";
						} else {
							townS = townNames[townIndex].trim();
						}
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
		
	}
	
	/**
	 * Returns a copy that is one longer, with "不限" at index 0; for example, {"X","Y"} becomes
	 * {"不限","X","Y"}, and an empty array becomes {"不限"}.
	 */
	private String[] getNewArray(String[] oldArr) {
		String[] newArr = new String[oldArr.length + 1];
		newArr[0] = "不限";
		for(int i = 0;i < newArr.length -1;i++) {
			newArr[i + 1] = oldArr[i];
		}
		return newArr;
	}
}
