/*
 * Stand-in for the app's backend (which can't be had): wallet, payments and points: personal and org token balances. Part of the backend stand-in in
 * stubs/server.
 */
package backend;

public class WalletRoutes implements Router.Routes {

	private final BackendServer server;

	public WalletRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		return Answer.error(404);
	}
}
