/*
 * Stand-in for io.rong.imlib.model.Message of the RongCloud IMLib, which can't be had here.
 * No message ever arrives without the IM service; the app only reads these two members (the
 * setters are the library's own).
 */
package io.rong.imlib.model;

public class Message {

	private Conversation.ConversationType conversationType;
	private String targetId;

	public Conversation.ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setConversationType(Conversation.ConversationType conversationType) {
		this.conversationType = conversationType;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
}
