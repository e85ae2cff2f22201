/*
 * Stand-in for io.rong.imlib.model.Conversation of the RongCloud IMLib, which can't be had here.
 * Only the conversation types the app names.
 */
package io.rong.imlib.model;

import java.util.Locale;

public class Conversation {

	public enum ConversationType {
		PRIVATE, DISCUSSION, GROUP, SYSTEM, PUBLIC_SERVICE;

		/** Name of the type as used in the conversation list URI, e.g. "private". */
		public String getName() {
			return name().toLowerCase(Locale.US);
		}
	}
}
