/*
 * Stand-in for io.rong.imlib.model.Message of the RongCloud IMLib, which can't be had here.
 * No message ever arrives without the IM service; the app only reads these two members.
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
}
