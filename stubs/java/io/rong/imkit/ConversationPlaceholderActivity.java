/*
 * Stand-in screen for the chat screen of the RongCloud IMKit, which can't be had here.
 * A plain placeholder started by RongIM.startConversation/startPrivateChat: it shows the title
 * and the target id of the conversation.
 */
package io.rong.imkit;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ConversationPlaceholderActivity extends Activity {

	static final String EXTRA_TYPE = "conversationType";
	static final String EXTRA_TARGET_ID = "targetId";
	static final String EXTRA_TITLE = "title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		String targetId = getIntent().getStringExtra(EXTRA_TARGET_ID);
		setTitle(title);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(title + "\n" + targetId);
		setContentView(text);
	}
}
