package com.belrador.shiyouhui.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrador.shiyouhui.R;

/**
 * Tab "消息" of AppCenterUI. It holds the chat list (AppCenterConversationFragment) and the
 * mailbox (MessageFragment) in one container and shows one of them; the 消息/信箱 switch in their
 * title bars calls changeFragment. The chat list shows first.
 */
public class AppCenterMessageFragment extends Fragment {

	/** Shows the mailbox. */
	public static final int MAILBOX = 1;
	/** Shows the chat list. */
	public static final int CONVERSATION = 2;

	private View rootView;
	private AppCenterConversationFragment conversationFragment;
	private MessageFragment messageFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// The view is built once and reused when the tab comes back, so the two pages stay in
		// it with their state.
		if (rootView == null) {
			rootView = View.inflate(getActivity(), R.layout.app_center_message_fragment, null);
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The pages go into the activity's fragment manager, not a child one: the chat list looks
		// up the conversation list fragment of its own layout through getFragmentManager, and that
		// fragment is inflated into the activity's manager.
		if (conversationFragment == null) {
			conversationFragment = new AppCenterConversationFragment();
			getFragmentManager().beginTransaction()
					.add(R.id.message_content, conversationFragment).commit();
		}
	}

	/**
	 * MAILBOX (1) shows the mailbox and CONVERSATION (2) the chat list. The mailbox is created the
	 * first time it is asked for; afterwards both are only hidden and shown.
	 */
	public void changeFragment(int which) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		switch (which) {
		case MAILBOX:
			if (messageFragment == null) {
				messageFragment = new MessageFragment();
				transaction.add(R.id.message_content, messageFragment);
			} else {
				transaction.show(messageFragment);
			}
			if (conversationFragment != null) {
				transaction.hide(conversationFragment);
			}
			break;
		case CONVERSATION:
			if (messageFragment != null) {
				transaction.hide(messageFragment);
			}
			if (conversationFragment == null) {
				conversationFragment = new AppCenterConversationFragment();
				transaction.add(R.id.message_content, conversationFragment);
			} else {
				transaction.show(conversationFragment);
			}
			break;
		default:
			return;
		}
		transaction.commit();
	}
}
