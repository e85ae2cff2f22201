/*
 * Shows the members of a lesson-preparation group and lets the viewer approve, reject, delete or
 * hand management to each of them. onCreate parses a PreGroupMember from the "members" byte-array
 * extra, and initView binds its verifyBasicUserToList to PreGroupManageAdapter. Each row's buttons
 * call verify, delet or doChange, and each of these posts to a server endpoint. A successful
 * reject or delete removes the row at its bound position. A successful approve sets that entry's
 * group_user_state to 1 in place, and a successful handover sets result code 2 and closes the
 * screen. The row whose user_stag equals the "create_stag" extra gets no action buttons.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.PreGroupMember;
import com.belrador.shiyouhui.bean.PreGroupMember.VerifyBasicUserToList;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ManagePreGroupMember extends BaseActivity implements View.OnClickListener{

	private RelativeLayout title_bar;
	/**
	 * Parsed once in onCreate and read later by initView and delet; the early return on a parse
	 * error keeps initView from running without it.
	 */
	private PreGroupMember members;
	private ListView listView;		
	private byte[] infos;			
	private int temp;
	private String create_user_stag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		infos=getIntent().getByteArrayExtra("members");
		create_user_stag=getIntent().getStringExtra("create_stag");
		// Any exception from parsing shows a data-error toast and finishes the activity, and the
		// return stops initView from running after finish.
		try {
			members=GsonUtils.fromJson(infos, PreGroupMember.class);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show("数据错误");
			finish();
			return;
		}
		initView();
	}

	private void initView() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("管理备课组");// 标题，设置文字
		// 给后退按钮设置监听
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.list);
		PreGroupManageAdapter adapter = new PreGroupManageAdapter(members.verifyBasicUserToList, this);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}
	
	/**
	 * 管理备课组成员适配器
	 */
	class PreGroupManageAdapter extends ListViewBaseAdapter<PreGroupMember.VerifyBasicUserToList>{

		public PreGroupManageAdapter(List<PreGroupMember.VerifyBasicUserToList> list,
				Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Rows are recycled through the Holder tag, so every branch below sets text,
			// visibility and listeners again and a reused row never keeps the previous member's
			// values.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.pregroup_manage_item, null);
				holder.name=(TextView) convertView.findViewById(R.id.name);
				holder.sokeid=(TextView) convertView.findViewById(R.id.sokeid);
				holder.sex=(TextView) convertView.findViewById(R.id.sex);
				holder.location=(TextView) convertView.findViewById(R.id.location);
				holder.power=(TextView) convertView.findViewById(R.id.power);
				holder.org=(TextView) convertView.findViewById(R.id.org);
				holder.jointime=(TextView) convertView.findViewById(R.id.jointime);
				holder.btn1=(TextView) convertView.findViewById(R.id.btn1);
				holder.btn2=(TextView) convertView.findViewById(R.id.btn2);
				convertView.setTag(holder);
			}else {
				holder = (Holder) convertView.getTag();
			}
			// Declared final so the click listeners below can capture it along with position.
			final VerifyBasicUserToList info =list.get(position);
			holder.name.setText(info.display_name);
			holder.sokeid.setText("尚课号："+info.user_stag);//尚课号
			
			if (info.sex!=null) {
				holder.sex.setText("性别："+info.sex);
			}else {
				holder.sex.setText("性别：");
			}
			if (info.location_province!=null) {
				holder.location.setText("所在地："+info.location_province);
			}else {
				holder.location.setText("所在地：");
			}
			// user_stag must not be null here or at the creator check below, because equals is
			// called on it; a member counts as administrator only when it matches
			// first_verify_user_stag.
			if (info.user_stag.equals(info.first_verify_user_stag)) {
				holder.power.setText("权限：管理员");
			}else {
				holder.power.setText("权限：无");
			}
			
			if (info.org_name!=null) {
				holder.org.setText("机构："+info.org_name);
			}else {
				holder.org.setText("机构：");
			}
			// join_time must not be null; a value such as yyyy-MM-ddTHH:mm:ss is shown as
			// yyyy-MM-dd HH:mm:ss.
			holder.jointime.setText("申请时间："+info.join_time.replace("T", " "));
			
			// If the intent has no "create_stag" extra, create_user_stag is null, equals returns
			// false, and every row shows its buttons.
			if (info.user_stag.equals(create_user_stag)) {// 创建者本人不显示操作按钮
				holder.btn1.setVisibility(View.INVISIBLE);
				holder.btn2.setVisibility(View.INVISIBLE);
			} else {
				holder.btn1.setVisibility(View.VISIBLE);
				holder.btn2.setVisibility(View.VISIBLE);
				// State 1 marks an approved member, who is offered handover and deletion; any
				// other state gets approve and reject, and a successful approve sets the state to
				// 1.
				if (info.group_user_state == 1) {
					holder.btn2.setText("移交管理");
					holder.btn2.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
							builder.setTitle("提示");
							builder.setMessage("确定要移交管理吗");
							builder.setNegativeButton("取消",null);
							builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									doChange(info.user_stag,position);
								}
							});
							builder.show();
						}
					});
					holder.btn1.setText("删除");
					holder.btn1.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
							builder.setTitle("提示");
							builder.setMessage("确定要删除该成员吗");
							builder.setNegativeButton("取消",null);
							builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									delet(info.id,info.user_stag,position);
								}
							});
							builder.show();
						}
					});
				} else {
					holder.btn1.setText("通过");
					holder.btn2.setText("拒绝");
					holder.btn2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Status 3 rejects and status 1 approves; the same values decide in
							// verify whether the row is removed or updated.
							verify(info.id, 3,position);
						}
					});
					holder.btn1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							verify(info.id, 1,position);
						}
					});
				}
			}
			return convertView;
		}
		
		class Holder{
			TextView name,sokeid,sex,location,power,org,jointime,btn1,btn2;
		}
		
		/**
		 * Sends the group id taken from the first entry of groupUserTOBasicUserList, so that list
		 * must not be empty, together with the member's user_stag. A state of "1" removes the row,
		 * "2" reports that the member still has unfinished lesson preparation, and any other state
		 * or a parse error shows a failure toast.
		 */
		protected void delet(int id,final String user_stag,final int position) {
			RequestParams params=new RequestParams();
			params.put("groupUser.group_id", members.groupUserTOBasicUserList.get(0).group_id);
			params.put("groupUser.user_stag", user_stag);
			SokeApi.loadData("delLessonGroupUser.html", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
					try {
						JSONObject json=new JSONObject(new String(responseBody));
						String state=json.getString("state");
						if ("1".equals(state)) {
							// Removes by the index captured when the row was bound, so it relies
							// on the list not having changed since then.
							list.remove(position);
							notifyDataSetChanged();
						}else if ("2".equals(state)) {
							ToastUtils.show("有未完成备课，不可删除该成员");
						}else {
							ToastUtils.show("操作失败");
						}
					} catch (Exception e) {
						TLog.log("e.msg="+e.getMessage());
						ToastUtils.show("操作失败");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
					ToastUtils.show("网络异常");
				}
			});
		}
		
		/**
		 * Sends the lesson group id from the "id" extra, which falls back to -1 when that extra is
		 * absent, together with the new creator's user_stag. When Utils.isOK accepts the reply,
		 * the screen hands result code 2 back to its caller and closes; any other reply reports
		 * that unfinished group lesson preparation blocks the change.
		 */
		protected void doChange(String user_stag,final int position) {
			TLog.log(user_stag);
			RequestParams params=new RequestParams();
			params.put("lessonGroup.id",getIntent().getIntExtra("id", -1));
			params.put("lessonGroup.create_user_stag", user_stag);
			SokeApi.loadData("changeCreater.html", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
					try {
						if (Utils.isOK(responseBody)) {
							ToastUtils.show("设置成功");
							setResult(2);
							finish();
						}else {
							ToastUtils.show("当前还有集体备课未完成,无法更换管理员");
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("数据错误");
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
					ToastUtils.show("网络错误");
				}
			});
		}
		
		/**
		 * Sends the row's id and the chosen status; when Utils.isOK accepts the reply, the local
		 * list is changed to match instead of being reloaded.
		 */
		protected void verify(int id, final int status,final int position) {
			RequestParams params=new RequestParams();
			params.put("id",id);
			params.put("status", status);
			SokeApi.loadData("verifyGroupUser.html", params, new AsyncHttpResponseHandler() {	
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
					try {
						if (Utils.isOK(responseBody)) {
							if (status==3) {					
								list.remove(position);
								notifyDataSetChanged();
							}
							if (status==1) {
								// After notifyDataSetChanged this row is bound again through the
								// approved branch, so its buttons switch to delete and handover.
								list.get(position).group_user_state=1;					
								notifyDataSetChanged();
							}
						}else {
							ToastUtils.show("操作失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("数据错误");
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
					ToastUtils.show("网络错误");
				}
			});
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.pregroup_manage;
	}
}
