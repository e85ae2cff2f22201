/*
 * Stand-in for the app's backend (which can't be had: no host of it appears in the app). A small
 * working replacement on 127.0.0.1: one router for every HTTP call the app makes, its websockets
 * on the same port, the data in memory (empty but for the optional seed file backend/seed.json),
 * the files it received served back by their relative paths.
 *
 * Tests start it in-process with start(0), which returns the port; the start command runs main
 * (port 8080 unless given), matching the app's default api_base_url "http://127.0.0.1:8080/".
 * Captchas and SMS codes it makes are logged to stdout and read by captchaFor, lastCaptcha and
 * smsCodeFor, since no phone or image reader exists here.
 */
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {

	public static final String SEED = "backend/seed.json";

	private static BackendServer running;
	private static String lastCaptcha;

	public final Store store = new Store();
	public final Sessions sessions = new Sessions();
	public final FileStore files = new FileStore();
	public final Uploads uploads = new Uploads(this);
	public final Sockets sockets = new Sockets(this);

	private final ExecutorService threads = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "backend");
			thread.setDaemon(true);
			return thread;
		}
	});
	private HttpServer http;
	private FrontDoor door;

	/**
	 * Starts the server once, with the seed loaded, and returns its port (a free one for 0). A
	 * second call returns the running server's port.
	 */
	public static synchronized int start(int port) throws Exception {
		if (running == null) {
			BackendServer server = new BackendServer();
			server.open(port);
			running = server;
		}
		return running.door.getPort();
	}

	public static synchronized BackendServer get() {
		return running;
	}

	public static synchronized void stop() throws Exception {
		if (running != null) {
			running.door.stop();
			running.http.stop(0);
			running.sockets.stop();
			running.threads.shutdownNow();
			running = null;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		log("listening on http://127.0.0.1:" + port + "/");
	}

	private void open(int port) throws Exception {
		InputStream seed = BackendServer.class.getClassLoader().getResourceAsStream(SEED);
		if (seed != null) {
			try {
				store.load(seed);
			} finally {
				seed.close();
			}
		}
		Router router = new Router(this);
		Tables tables = new Tables(this, router);
		new AccountRoutes(this).register(router, tables);
		new CommonRoutes(this).register(router, tables);
		new HomeRoutes(this).register(router, tables);
		new MessagesRoutes(this).register(router, tables);
		new OrgRoutes(this).register(router, tables);
		new UnionRoutes(this).register(router, tables);
		new ResourceRoutes(this).register(router, tables);
		new JournalRoutes(this).register(router, tables);
		new PublicActivityRoutes(this).register(router, tables);
		new SponsorRoutes(this).register(router, tables);
		new WalletRoutes(this).register(router, tables);
		new VerificationRoutes(this).register(router, tables);
		new PreparationRoutes(this).register(router, tables);
		new TalkingRoutes(this).register(router, tables);
		new EvaluationRoutes(this).register(router, tables);
		new EvaActivityRoutes(this).register(router, tables);
		new ListenRoutes(this).register(router, tables);
		new ReportRoutes(this).register(router, tables);
		new MeetingRoutes(this).register(router, tables);
		uploads.register(router);

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", router);
		http.setExecutor(threads);
		http.start();
		sockets.startAndWait();
		door = new FrontDoor(port, http.getAddress().getPort(), sockets.getPort(), threads);
		door.start();
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}

	public static void log(String message) {
		System.out.println("[backend] " + message);
	}

	/**
	 * The text of the captcha image last shown to that session (its JSESSIONID), null when none.
	 */
	public static String captchaFor(String sessionId) {
		BackendServer server = get();
		Sessions.Session session = server == null ? null : server.sessions.get(sessionId);
		return session == null ? null : session.captcha;
	}

	/**
	 * The text of the last captcha image the server made.
	 */
	public static synchronized String lastCaptcha() {
		return lastCaptcha;
	}

	/**
	 * The last SMS code sent to that phone, null when none.
	 */
	public static String smsCodeFor(String phone) {
		BackendServer server = get();
		if (server == null) {
			return null;
		}
		synchronized (server.store) {
			List<Row> codes = server.store.table(AccountRoutes.SMS_CODES).where("phone", phone);
			return codes.isEmpty() ? null : codes.get(codes.size() - 1).str("code");
		}
	}

	static synchronized void captchaMade(Sessions.Session session, String code) {
		lastCaptcha = code;
		log("captcha for session " + session.id + ": " + code);
	}
}
