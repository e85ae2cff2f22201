/*
 * Stand-in for the app's backend (which can't be had): verification (认证) and referrals (推荐). Part of the backend stand-in in
 * stubs/server.
 */
package backend;

public class VerificationRoutes implements Router.Routes {

	private final BackendServer server;

	public VerificationRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		return Answer.error(404);
	}
}
