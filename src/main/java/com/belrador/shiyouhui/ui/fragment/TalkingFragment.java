/*
 * Shows the talking-lesson screen as tabs built by TalkingAdapter, and adds a title-bar button
 * that starts creating a talking lesson. Creating one runs as a chain of dialogs: a source chooser
 * sets type, then one of three loaders fetches candidates through SokeApi, and a second
 * single-choice dialog picks one item. The picked id is sent to TalkingEditUI with a type code of
 * 1, 2 or 3. The two preparation loaders page through results by calling themselves and append to
 * lists that createTalking clears first; currentPage, type, the selection indexes and those lists
 * are shared across these callbacks.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.PreToCreateTalking;
import com.belrador.shiyouhui.bean.SecondPreInfo;
import com.belrador.shiyouhui.bean.SourceInfo;
import com.belrador.shiyouhui.ui.activity.detail.TalkingEditUI;
import com.belrador.shiyouhui.ui.adapter.TalkingAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.talking.MyTalkingFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 说课
 *
 */
public class TalkingFragment extends ContentBaseFragment {
	@Override
	protected FragmentStatePagerAdapter getAdapter() {
		return new TalkingAdapter(getFragmentManager());
	}
	@Override
	protected CharSequence getTitle() {
		return "说课";
	}
	@Override
	protected void initBar() {
		super.initBar();
		// Child 1 of the title bar is used as a text button labelled 发起 that opens the source
		// chooser, and child 2 closes the hosting activity.
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		((TextView)title_bar.getChildAt(1)).setText("发起");
		title_bar.getChildAt(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createTalking();
			}
		});
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}
	
	protected void createTalking() {
		// The picked index is read back through the type field: 0 loads the user's own collective
		// preparations, 1 second preparations, and 2 uploaded resources.
		final String[] choices={"我的备课","二次备课","已上传资源"};
		// Reset to match the item checked by default (0), so confirming without a tap never reuses
		// an earlier choice.
		type = 0;
		new AlertDialog.Builder(getActivity())
		//设置对话框标题
		.setTitle("选择课件来源")
		//设置显示的选项
		.setSingleChoiceItems(choices, 0, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				type = which;
			}
		})
		
		//为对话框设置一个确定按钮
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (type) {
				case 0:
					// Cleared before paging starts because showMyPre appends each page and
					// compares the running size to the server total.
					infoTOList.clear();
					currentPage = 1;
					showMyPre();
					break;
				case 1:
					currentPage = 1;
					secinfoTOList.clear();
					showSecPre();
					break;
				case 2:
					currentPage=1;
					showSrc();
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		})
		//为对话框设置一个关闭按钮
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		//显示对话框
		.show();
	}
	
	protected void showSrc() {
		// Sends no parameters and takes the whole resource list from one response.
		SokeApi.loadData("getRelationResource.html", null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				sourceInfo = GsonUtils.fromJson(arg2, SourceInfo.class);
				// An empty list only shows a toast and opens no picker.
				if (sourceInfo.resourceList.size()==0) {
					ToastUtils.show("您没有上传过任何可用课件");
				}else {
					// ids and docNames are filled at the same index, so the picker's which value
					// maps straight to a resource id.
					ids = new String[sourceInfo.resourceList.size()];
					String[] docNames=new String[sourceInfo.resourceList.size()];
					for (int i = 0; i < sourceInfo.resourceList.size(); i++) {
						ids[i]=""+sourceInfo.resourceList.get(i).id;
						// The alias name is shown when present, otherwise res_name; for example,
						// alias null and res_name "a.ppt" shows "a.ppt".
						docNames[i]=sourceInfo.resourceList.get(i).alias_name==null?sourceInfo.resourceList.get(i).res_name:sourceInfo.resourceList.get(i).alias_name;
					}
					showResourceList(docNames);
				}
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络错误");
			}
		});
	}
	/**
	 * Initial selection is -1, so name and id stay null until the user taps an
	 * item.
	 */
	protected void showResourceList(final String[] docNames) {
		name=null;
		id=null;
		new AlertDialog.Builder(getActivity())
		//设置标题
		.setTitle("请选择要上传的文件")
		//设置单选列表
		.setSingleChoiceItems(docNames, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// name and id are set together, so checking name alone on confirm also covers id.
				name=docNames[which];
				id=ids[which];
			}
		})
		//设置确定按钮
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//执行创建说课操作
				if (name==null) {
					ToastUtils.show("您没有选择任何资源");
				}else {
					Intent intent=new Intent(getActivity(),TalkingEditUI.class);
					// Type code 3 marks the id as an uploaded resource; request code 1 is used by
					// all three paths.
					intent.putExtra("type", 3);
					intent.putExtra("id", id);
					startActivityForResult(intent, 1);
				}
			}
		})
		//设置取消按钮
		.setNegativeButton("取消", null)
		//显示对话框
		.show();
	}
	protected void showSecPre() {
		RequestParams params=new RequestParams();
		// The page number grows by one on each recursive call, and results are sorted newest first
		// by create_time.
		params.put("page.currentPage",currentPage);
		params.put("page.order_filed","create_time");
		params.put("defaultString","");
		params.put("page.order_type","desc");
		SokeApi.loadData("getSecondPreparationByPage.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络错误");
			}
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					SecondPreInfo info=GsonUtils.fromJson(arg2, SecondPreInfo.class);
					// Each page is appended, so the list has to be emptied before the first call,
					// which createTalking does.
					secinfoTOList.addAll(info.secondPreparationTOList);
					if (secinfoTOList==null||secinfoTOList.size()==0) {
						ToastUtils.show("您暂时没有可用的二次备课");
					}else if (info.nums==secinfoTOList.size()) {
							String[] names=new String[secinfoTOList.size()];
							for (int i = 0; i < names.length; i++) {
								names[i]=secinfoTOList.get(i).co_title;
							}
							showSecPreList(names);
						}else {
							currentPage++;
							showSecPre();
						}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("网络数据异常");
				}
			}
		});
		}
	protected void showSecPreList(String[] names) {
		// Matches the default checked item 0, so confirming without a tap picks the first entry.
		sec_position=0;
		new AlertDialog.Builder(getActivity())
		.setTitle("请选择您的二次备课：")
		.setSingleChoiceItems(names, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sec_position=which;
			}
		})
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//二次备课进行设课操作
				Intent intent=new Intent(getActivity(),TalkingEditUI.class);
				intent.putExtra("type", 2);
				// sec_position indexes secinfoTOList, which holds the entries in the same order as
				// names; type 2 with isPre true marks a second preparation.
				intent.putExtra("id", secinfoTOList.get(sec_position).id);
				intent.putExtra("isPre", true);
				startActivityForResult(intent, 1);
			}
		})
		.setNegativeButton("取消", null)
		.show();
	}
	/**
	 * Page number shared by both paged loaders, counted from 1 and reset by createTalking before
	 * each run.
	 */
	int currentPage;
	protected void showMyPre() {
		// Shown once per page request, since each further page calls this method again.
		ToastUtils.show("正在加载，请稍等...");
		RequestParams params=new RequestParams();
		params.put("page.currentPage",currentPage);
		params.put("page.order_filed","create_time");
		params.put("defaultString","");
		params.put("page.order_type","desc");
		SokeApi.loadData("getCoordinaryInfoToListByUserStag.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					TLog.log("result="+new String(arg2));
					PreToCreateTalking info=GsonUtils.fromJson(arg2, PreToCreateTalking.class);
					// Same append-and-compare paging as showSecPre, applied to infoTOList.
					infoTOList.addAll(info.coordinaryInfoToList);
					if (infoTOList.size()==0) {
						ToastUtils.show("您暂时没有可用的集体备课");
					}else if (info.nums==infoTOList.size()){
						String[] names=new String[infoTOList.size()];
						for (int i = 0; i < names.length; i++) {
							names[i]=infoTOList.get(i).co_title;
						}
						showMyPreList(names);
					}else{
						currentPage++;
						showMyPre();
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("网络数据异常");
				}
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络错误");
			}
		});
	}
	/**
	 * Index of the checked second preparation, written by the picker and read when it is
	 * confirmed.
	 */
	int sec_position;
	protected void showMyPreList(String[] names) {
		pre_position=0;
		new AlertDialog.Builder(getActivity())
		.setTitle("请选择您的集体备课：")
		.setSingleChoiceItems(names, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pre_position=which;
			}
		})
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//自己备课进行设课操作
				Intent intent=new Intent(getActivity(),TalkingEditUI.class);
				// Type 1 with isPre true marks the user's own collective preparation.
				intent.putExtra("type", 1);
				intent.putExtra("id", infoTOList.get(pre_position).id);
				intent.putExtra("isPre", true);
				startActivityForResult(intent, 1);
			}
		})
		.setNegativeButton("取消", null)
		.show();
	}
	int pre_position=0;
	/**
	 * Source index from the first dialog, read when its confirm button fires.
	 */
	private int type=0;
	private String name;
	/**
	 * Resource ids from the last showSrc response, in the same order as the names shown in the
	 * picker.
	 */
	private String[] ids;
	private String id;
	private SourceInfo sourceInfo;
	private List<SecondPreInfo.SecondPreparationTOList> secinfoTOList=new ArrayList<SecondPreInfo.SecondPreparationTOList>();
	private List<PreToCreateTalking.CoordinaryInfoToList> infoTOList=new ArrayList<PreToCreateTalking.CoordinaryInfoToList>();
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 2 reloads the first tab, which is cast to MyTalkingFragment.
		if (resultCode==2) {
			((MyTalkingFragment)adapter.getItem(0)).reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
