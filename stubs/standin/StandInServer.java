/*
 * Stand-in for the app's web hosts, which can't be had here: share.example (voice upload and
 * /wechatvoice-media/<id>.mp3), media.example (/voice-media/<id>.mp3), feedback.example (/do/write)
 * and stats.example (/cgi-bin/report.py). stubs/hosts maps those names to 127.0.0.1, where this
 * server listens on port 80. It keeps what it receives in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
	/** Uploaded voices by media id. */
	public static final Map<String, byte[]> MEDIA = new ConcurrentHashMap<>();
	/** Each feedback form received, field by field. */
	public static final List<Map<String, String>> FEEDBACK = Collections.synchronizedList(new ArrayList<>());
	/** Each report file received, by its file name. */
	public static final Map<String, String> REPORTS = new ConcurrentHashMap<>();

	private static HttpServer server = null;

	public static void main(String[] args) throws IOException {
		start(80);
		System.out.println("stand-in server on 127.0.0.1:80");
	}

	public static synchronized void start(int port) throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/upload", StandInServer::upload);
		server.createContext("/wechatvoice-media/", StandInServer::media);
		server.createContext("/voice-media/", StandInServer::media);
		server.createContext("/do/write", StandInServer::feedback);
		server.createContext("/cgi-bin/report.py", StandInServer::report);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Stores the uploaded file under an id made from its content and answers {"media_id": id}. */
	private static void upload(HttpExchange exchange) throws IOException {
		Map<String, byte[]> files = multipart(exchange);
		if (files.isEmpty()) {
			answer(exchange, 400, "no file".getBytes());
			return;
		}
		byte[] voice = files.values().iterator().next();
		String id = mediaId(voice);
		MEDIA.put(id, voice);
		answer(exchange, 200, ("{\"media_id\":\"" + id + "\"}").getBytes());
	}

	private static void media(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath();
		String id = name.substring(name.lastIndexOf('/') + 1).replaceFirst("\\.mp3$", "");
		byte[] voice = MEDIA.get(id);
		if (voice == null) {
			answer(exchange, 404, "unknown media".getBytes());
		} else {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			answer(exchange, 200, voice);
		}
	}

	private static void feedback(HttpExchange exchange) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		FEEDBACK.add(form);
		System.out.println("feedback: " + form);
		answer(exchange, 200, "ok".getBytes());
	}

	private static void report(HttpExchange exchange) throws IOException {
		for (Map.Entry<String, byte[]> file : multipart(exchange).entrySet()) {
			REPORTS.put(file.getKey(), new String(file.getValue(), StandardCharsets.UTF_8));
			System.out.println("report: " + file.getKey());
		}
		answer(exchange, 200, "ok".getBytes());
	}

	/**
	 * The files of a multipart/form-data body by file name. Lines may end in CRLF or LF.
	 */
	static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
		Map<String, byte[]> files = new LinkedHashMap<>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			return files;
		}
		// ISO-8859-1 maps every byte to one char, so file bytes survive the string round trip
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String[] parts = body.split("--" + java.util.regex.Pattern.quote(type.substring(at + 9)));
		for (String part : parts) {
			int headEnd = part.indexOf("\r\n\r\n");
			int gap = 4;
			if (headEnd < 0 || part.indexOf("\n\n") >= 0 && part.indexOf("\n\n") < headEnd) {
				headEnd = part.indexOf("\n\n");
				gap = 2;
			}
			int name = part.indexOf("filename=\"");
			if (headEnd < 0 || name < 0 || name > headEnd) {
				continue;
			}
			String content = part.substring(headEnd + gap);
			content = content.substring(0, content.length() - (content.endsWith("\r\n") ? 2 : content.endsWith("\n") ? 1 : 0));
			files.put(part.substring(name + 10, part.indexOf('"', name + 10)), content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return files;
	}

	static String mediaId(byte[] voice) {
		try {
			StringBuilder id = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(voice)) {
				id.append(String.format("%02x", b));
			}
			return id.substring(0, 24);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
