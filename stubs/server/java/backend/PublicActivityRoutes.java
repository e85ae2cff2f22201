/*
 * Stand-in for the app's backend (which can't be had): public activities (公开活动). Part of the backend stand-in in
 * stubs/server.
 */
package backend;

public class PublicActivityRoutes implements Router.Routes {

	private final BackendServer server;

	public PublicActivityRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		return Answer.error(404);
	}
}
