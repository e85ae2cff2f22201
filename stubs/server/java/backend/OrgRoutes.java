/*
 * Stand-in for the app's backend (which can't be had): organizations (机构): orgs, members, notices, structure and roles. Part of the backend stand-in in
 * stubs/server.
 */
package backend;

public class OrgRoutes implements Router.Routes {

	private final BackendServer server;

	public OrgRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		return Answer.error(404);
	}
}
