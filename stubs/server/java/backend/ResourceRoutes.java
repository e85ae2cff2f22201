/*
 * Stand-in for the app's backend (which can't be had): resources (资源) and files. Part of the backend stand-in in
 * stubs/server.
 */
package backend;

public class ResourceRoutes implements Router.Routes {

	private final BackendServer server;

	public ResourceRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		return Answer.error(404);
	}
}
