/*
 * Stand-in for the servers the app talks to (the LCM platform, the D-Store, the game-list host and
 * the game servers it lists). Not the real servers: one in-process program with in-memory state
 * (State) whose answers are computed from the requests. It serves HTTPS on ${standin.ip}:443 for the
 * code's fixed hosts (the hosts file and trust store set up by the build point them here) and plain
 * HTTP game servers on localhost:<free port>. Each area of paths is one Area class.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

	private static final String GLOBAL_KEY = "standin.server";
	private static StandInServer instance;

	public final State state = new State();
	private final List<Area> areas = new ArrayList<Area>();
	private HttpsServer https;
	private HttpServer game;
	private ExecutorService executor;

	/** Starts the stand-in once (per class loader; a server left by another class loader is stopped). */
	public static synchronized StandInServer start() {
		if (instance != null) {
			return instance;
		}
		Object previous = System.getProperties().get(GLOBAL_KEY);
		if (previous != null) {
			try {
				previous.getClass().getMethod("stop").invoke(previous);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		StandInServer s = new StandInServer();
		try {
			s.listen();
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server failed to start", e);
		}
		instance = s;
		System.getProperties().put(GLOBAL_KEY, s);
		return s;
	}

	public static synchronized StandInServer get() {
		return instance == null ? start() : instance;
	}

	/** "localhost:<port>" of the HTTP game server. */
	public String gameHost() {
		return "localhost:" + game.getAddress().getPort();
	}

	public int gamePort() {
		return game.getAddress().getPort();
	}

	public synchronized void stop() {
		if (https != null) {
			https.stop(0);
			game.stop(0);
			executor.shutdownNow();
			https = null;
		}
		synchronized (StandInServer.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private void listen() throws Exception {
		areas.add(new AdminArea(state));
		areas.add(new LcmArea(state));
		areas.add(new SocialArea(state));
		areas.add(new BankArea(state));
		areas.add(new CsArea(state));
		areas.add(new DStoreLoginArea(state));
		areas.add(new DStoreSettingsArea(state));
		areas.add(new DStorePayArea(state));
		areas.add(new GameArea(state));
		areas.add(new GameTxArea(state));

		executor = Executors.newCachedThreadPool();
		String ip = System.getProperty("standin.address", "127.0.0.1");
		https = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", ex -> dispatch(ex, false));
		https.setExecutor(executor);
		game = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
		game.createContext("/", ex -> dispatch(ex, true));
		game.setExecutor(executor);
		https.start();
		game.start();
	}

	private static SSLContext sslContext() throws Exception {
		String store = System.getProperty("javax.net.ssl.trustStore", "target/standin.jks");
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** Hands the request to the area with the longest matching path prefix. */
	private void dispatch(HttpExchange ex, boolean gameServer) {
		Req r = null;
		try {
			r = new Req(ex);
			Area best = null;
			int bestLen = -1;
			for (Area a : areas) {
				for (String p : gameServer ? a.gamePaths() : a.paths()) {
					if (r.path.startsWith(p) && p.length() > bestLen) {
						best = a;
						bestLen = p.length();
					}
				}
			}
			state.log.add(r.method + " " + (gameServer ? "game:" : "") + r.path);
			if (best == null) {
				r.reply(404, "text/plain", "no such path: " + r.path);
			} else {
				best.handle(r);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				if (r != null && !r.replied) {
					r.reply(500, "text/plain", String.valueOf(t));
				}
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}
}
