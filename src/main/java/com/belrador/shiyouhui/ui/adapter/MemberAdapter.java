/*
 * Binds each organization member to a row. For a verification still under review, the hosting
 * screen decides what the badge does. getView fills in the picture, name, sex icon, roles (成员 when
 * there are none), join date and badge. review runs only from a badge click. It asks the server
 * for the verification by teacher_auth_id and the org_id given at construction, then starts
 * TeacherAuthManageUI for result 2. It goes through the fragment when setFragment was called, and
 * otherwise through the OrgManagerUI context.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MembersInfos;
import com.belrador.shiyouhui.bean.TeacherAuthInfo;
import com.belrador.shiyouhui.ui.activity.detail.OrgManagerUI;
import com.belrador.shiyouhui.ui.activity.detail.TeacherAuthManageUI;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.MemberManager;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

/**
 * The members of an organization: picture, name, sex, roles, join date and famous-teacher
 * verification. In the organization's management (OrgManagerUI) a member whose verification
 * waits for the organization can be opened for review in TeacherAuthManageUI; its result 2 makes
 * OrgManagerUI reload the members.
 */
public class MemberAdapter extends ListViewBaseAdapter<MembersInfos> {

	/**
	 * teacher_auth_state of a verification under review, and of one passed.
	 */
	private static final int AUTH_CHECKING = 1;
	private static final int AUTH_PASSED = 2;

	/**
	 * Sent as teacherAuthInfo.org_id with every review request.
	 */
	private int org_id;
	/**
	 * Optional. When it is set, review starts TeacherAuthManageUI through it instead of through
	 * the context.
	 */
	private MemberManager fragment;

	public MemberAdapter(List<MembersInfos> list, Context context, int org_id) {
		super(list, context);
		this.org_id = org_id;
	}

	public void setFragment(MemberManager fragment) {
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.org_member_item, null);
			holder = new Holder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.sex = (ImageView) convertView.findViewById(R.id.sex);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.roles = (TextView) convertView.findViewById(R.id.roles);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.auth = (TextView) convertView.findViewById(R.id.auth);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final MembersInfos info = list.get(position);
		ImageLoader.getInstance().displayImage(Utils.getHeaderUri(info.file_path, info.user_stag, info.personPic),
				holder.icon, ImageLoaderOptionUtils.options);
		holder.name.setText(info.display_name);
		// The sex text is compared only with 女 and 男. Any other value, null included, hides the
		// icon with INVISIBLE rather than GONE, so the icon's space stays in the row.
		if ("女".equals(info.sex)) {
			holder.sex.setBackgroundResource(R.drawable.women);
			holder.sex.setVisibility(View.VISIBLE);
		} else if ("男".equals(info.sex)) {
			holder.sex.setBackgroundResource(R.drawable.man);
			holder.sex.setVisibility(View.VISIBLE);
		} else {
			holder.sex.setVisibility(View.INVISIBLE);
		}
		holder.roles.setText("角色：" + (info.role_names == null ? "成员" : info.role_names));
		// Only the part before the first T is shown. A time without a T is shown whole.
		holder.time.setText("加入时间：" + (info.create_time == null ? "" : info.create_time.split("T")[0]));

		// This is cleared first because rows are recycled. Without it, a row once bound to a
		// member under review would keep a listener that reviews that earlier member.
		holder.auth.setOnClickListener(null);
		if (info.teacher_auth_state == AUTH_CHECKING) {
			holder.auth.setVisibility(View.VISIBLE);
			// Only the organization's management screen can start a review. Elsewhere the badge
			// only says that a review is going on.
			if (mContext instanceof OrgManagerUI) {
				holder.auth.setText("名师认证待审核");
				holder.auth.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						review(info);
					}
				});
			} else {
				holder.auth.setText("名师认证审核中");
			}
		} else if (info.teacher_auth_state == AUTH_PASSED) {
			holder.auth.setVisibility(View.VISIBLE);
			holder.auth.setText("名师");
		} else {
			holder.auth.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Loads the member's verification and opens it for the organization's review.
	 */
	private void review(MembersInfos info) {
		RequestParams params = new RequestParams();
		params.put("teacherAuthInfo.id", info.teacher_auth_id);
		params.put("teacherAuthInfo.org_id", org_id);
		SokeApi.loadData("selectTeacherAuthInfoById.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					TeacherAuthInfo authInfo = GsonUtils.fromJson(responseBody, TeacherAuthInfo.class);
					// A reply that parses but has no teacherAuthInfoTo is treated as a failure. So
					// is any exception from parsing or from starting the screen.
					if (authInfo.teacherAuthInfoTo == null) {
						ToastUtils.show("获取认证信息失败");
						return;
					}
					// The parsed TeacherAuthInfo itself goes to the review screen as the info
					// extra.
					Intent intent = new Intent(mContext, TeacherAuthManageUI.class);
					intent.putExtra("info", authInfo);
					// The result goes through the activity, where result 2 reloads the members.
					if (fragment != null) {
						// review is only wired up when the context is an OrgManagerUI, so the cast
						// to OrgManagerUI in the other branch holds.
						fragment.startActivityForResult(intent, 2);
					} else {
						((OrgManagerUI) mContext).startActivityForResult(intent, 2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("获取认证信息失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	class Holder {
		ImageView icon;
		ImageView sex;
		TextView name;
		TextView roles;
		TextView time;
		TextView auth;
	}
}
