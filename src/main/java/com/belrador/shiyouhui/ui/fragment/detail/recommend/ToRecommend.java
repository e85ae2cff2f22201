package com.belrador.shiyouhui.ui.fragment.detail.recommend;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;

/**
 * Description:推荐好友. Shows the user's 尚课号 and invitation link (the registration page with
 * the user's user_stag) and shares the invitation through AppCenterUI.showReconmmondShare.
 */
public class ToRecommend extends Fragment implements View.OnClickListener {

	private View rootView;
	private TextView soke_id;
	private TextView recommend_link;
	private TextView share;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = View.inflate(getActivity(), R.layout.to_recommend, null);
			soke_id = (TextView) rootView.findViewById(R.id.soke_id);
			recommend_link = (TextView) rootView.findViewById(R.id.recommend_link);
			share = (TextView) rootView.findViewById(R.id.share);
			share.setOnClickListener(this);
			UserInfo.BasicUserTo info = GlobleContext.getInstance().getInfo().basicUserTo;
			soke_id.setText("我的尚课号：" + info.user_stag);
			// The same link the share carries, so a friend who registers from it gets this user
			// as referrer.
			recommend_link.setText(getString(R.string.recommend_url) + "?user_stag=" + info.user_stag);
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share:
			AppCenterUI.showReconmmondShare(getActivity(), null);
			break;
		}
	}
}
