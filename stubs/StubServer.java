/*
 * Stand-in for Crack's two outside hosts, the ad server and the high-score server: a small local HTTP
 * server for development and tests, not the real services. Start: java stubs/StubServer.java [port]
 * (port 18080 by default, where the design's url.ad-server and url.highscore point).
 *
 * /ads?hit=N     the "key: value" lines of one ad description of stubs/ads.txt (blocks split by "---"),
 *                block (N - 1) mod count, with {hit} and {base} filled in
 * /ad.png, /ad.gif  the ad images of stubs/;  /beacon  counts the ad's beacon
 * /hs?hs.group=G&hs.score=S&hs.nickname=N&hs.hash=H
 *                with a score: checks the hash as Game.saveChecksum makes it and keeps the score;
 *                answers the group's best scores as text lines
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

	static final Path DIR = Path.of("stubs");
	static final Map<String, List<String[]>> scores = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StubServer::handle);
		server.start();
		System.out.println("stub server on port " + port);
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		System.out.println("GET " + ex.getRequestURI());
		Map<String, String> q = query(ex);
		byte[] body;
		if (path.equals("/ads")) {
			String[] ads = Files.readString(DIR.resolve("ads.txt")).split("(?m)^---\\s*$");
			String hit = q.getOrDefault("hit", "1");
			int i = Math.floorMod(Integer.parseInt(hit) - 1, ads.length);
			String base = "http://" + ex.getRequestHeaders().getFirst("Host");
			body = ads[i].trim().replace("{hit}", hit).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/ad.png") || path.equals("/ad.gif")) {
			body = Files.readAllBytes(DIR.resolve(path.substring(1)));
		} else if (path.equals("/beacon")) {
			body = "ok".getBytes();
		} else if (path.equals("/hs")) {
			body = highScores(q).getBytes(StandardCharsets.UTF_8);
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The hash of Game.saveChecksum: sdbm over salt, score and nickname, made non-negative. */
	static long hash(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); i++) {
			h = s.charAt(i) + (h << 6) + (h << 16) - h;
		}
		return h & 0x7fffffff;
	}

	static synchronized String highScores(Map<String, String> q) {
		String group = q.getOrDefault("hs.group", "");
		String score = q.getOrDefault("hs.score", "");
		String nickname = q.getOrDefault("hs.nickname", "");
		List<String[]> table = scores.computeIfAbsent(group, g -> new ArrayList<>());
		String head = "";
		if (!score.isEmpty()) {
			if (!String.valueOf(hash("HASH_SALT" + Integer.parseInt(score) + nickname)).equals(q.get("hs.hash"))) {
				return "Refused: the score's hash does not match.";
			}
			table.add(new String[] { nickname.isEmpty() ? "Player" : nickname, score });
			table.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
			head = "Score " + score + " received.\n";
		}
		StringBuilder s = new StringBuilder(head);
		for (int i = 0; i < table.size() && i < 10; i++) {
			s.append(i + 1).append(". ").append(table.get(i)[0]).append("  ").append(table.get(i)[1]).append('\n');
		}
		return table.isEmpty() ? s + "No scores yet." : s.toString();
	}
}
