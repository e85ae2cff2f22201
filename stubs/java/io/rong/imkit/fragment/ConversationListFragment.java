/*
 * Stand-in for io.rong.imkit.fragment.ConversationListFragment of the RongCloud IMKit, which can't
 * be had here. Without the IM service there are no conversations: it shows "暂无会话".
 */
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ConversationListFragment extends Fragment {

	private Uri uri;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView empty = new TextView(getActivity());
		empty.setGravity(Gravity.CENTER);
		empty.setText("暂无会话");
		return empty;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}
}
