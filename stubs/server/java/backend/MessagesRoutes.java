/*
 * Stand-in for the app's backend (which can't be had): friends, friend requests, the blacklist, chat groups and the mailbox. Part of the backend stand-in in
 * stubs/server.
 */
package backend;

public class MessagesRoutes implements Router.Routes {

	private final BackendServer server;

	public MessagesRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		return Answer.error(404);
	}
}
