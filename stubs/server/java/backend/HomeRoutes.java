/*
 * Stand-in for the app's backend (which can't be had): the home tab (发现) and discovery. Part of the backend stand-in in
 * stubs/server.
 */
package backend;

public class HomeRoutes implements Router.Routes {

	private final BackendServer server;

	public HomeRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		return Answer.error(404);
	}
}
