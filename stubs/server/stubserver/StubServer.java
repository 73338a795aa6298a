// The stub server that replaces the app's backend and the outside services it asks: one HTTP
// server on 127.0.0.1 (port 80 unless -Dstub.port says otherwise), to which stubs/hosts points
// the app's host names. POST /engine/valida.php is dispatched on the form field "accion".
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubServer {
	private static StubServer running;

	final Backend backend;
	private final HttpServer server;

	private StubServer(int port, InputStream seed) throws IOException {
		backend = new Backend(seed);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", this::serve);
		server.start();
	}

	/** Starts the one server of this JVM, seeded from stubs/server/seed.txt, if none runs yet. */
	public static synchronized StubServer start() throws IOException {
		if (running == null)
			running = new StubServer(Integer.getInteger("stub.port", 80), new FileInputStream("stubs/server/seed.txt"));
		return running;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Stub server listening on 127.0.0.1:" + Integer.getInteger("stub.port", 80));
	}

	static Map<String, String> parseForm(String body, Charset charset) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		if (body == null || body.isEmpty())
			return form;
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
		}
		return form;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
			byte[] body = readAll(exchange.getRequestBody());
			Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			byte[] image = null;
			// Picture bytes are sent at once with status 200, whereas Facebook's Graph API answers
			// /picture with a redirect to the image unless redirect=false is asked.
			if (host.equals("graph.facebook.com") && path.endsWith("/picture"))
				image = backend.facebookPicture(path.substring(1, path.length() - "/picture".length()));
			else if (path.startsWith("/engine/local/logo/") || path.startsWith("/engine/local/foto/"))
				image = backend.venuePicture(path.substring(path.lastIndexOf('/') + 1));
			else if (path.startsWith("/engine/foto/"))
				image = backend.photo(path.substring("/engine/foto/".length()));
			else if (path.startsWith("/engine/avatar/"))
				image = backend.avatar(path.substring("/engine/avatar/".length()));
			if (host.equals("api.twitter.com")) {
				String tweet = backend.tweet(parseForm(new String(body, StandardCharsets.UTF_8), StandardCharsets.UTF_8));
				reply(exchange, tweet == null ? 403 : 200, "application/json", String.valueOf(tweet).getBytes(StandardCharsets.UTF_8));
			} else if (host.equals("graph.facebook.com") && !path.endsWith("/picture")) {
				query.putAll(parseForm(new String(body, StandardCharsets.UTF_8), StandardCharsets.UTF_8));
				reply(exchange, 200, "application/json; charset=UTF-8", backend.graph(path, query).getBytes(StandardCharsets.UTF_8));
			} else if (image != null)
				reply(exchange, 200, "image/jpeg", image);
			else if (new File("stubs/server/pages" + path).isFile() && !path.contains(".."))
				reply(exchange, 200, "text/html; charset=UTF-8", Files.readAllBytes(new File("stubs/server/pages" + path).toPath()));
			else if (path.equals("/InterfacesExternas/DiscotecasMadrid.php"))
				reply(exchange, 200, "application/json; charset=UTF-8", backend.discotecas(query.getOrDefault("fecha", "")).getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/InterfacesExternas/ListasGratis.php"))
				reply(exchange, 200, "application/json; charset=UTF-8", backend.listaGratis(query).getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/engine/valida.php")) {
				Map<String, String> form = parseForm(new String(body, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
				reply(exchange, 200, "text/html; charset=UTF-8", backend.handle(form).getBytes(StandardCharsets.UTF_8));
			} else
				reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
