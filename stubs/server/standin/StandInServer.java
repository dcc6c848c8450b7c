/*
 * Stand-in for the servers the app talks to (audio files, podcast feeds, a live stream with its
 * SHOUTCAST v1 status page), which can't be had here. A small HTTP server on 127.0.0.1 for tests and
 * tries: it serves the files and data it is given, loops a given audio file as a live stream with
 * ICY headers, and reports that stream's listeners on /7.html. Not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServer implements Closeable {

	private final HttpServer server;
	private final Map<String, Entry> files = new ConcurrentHashMap<>();
	private Stream stream;

	private static final class Entry {
		final byte[] body;
		final String type;

		Entry(byte[] body, String type) {
			this.body = body;
			this.type = type;
		}
	}

	private static final class Stream {
		final String path;
		final Entry audio;
		final String songTitle;
		final int bitrate;
		final int maxListeners;
		final Set<String> clients = new HashSet<>();
		int listeners;
		int peak;

		Stream(String path, Entry audio, String songTitle, int bitrate, int maxListeners) {
			this.path = path;
			this.audio = audio;
			this.songTitle = songTitle;
			this.bitrate = bitrate;
			this.maxListeners = maxListeners;
		}
	}

	/** Starts serving at once on 127.0.0.1; port 0 takes a free port. */
	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public StandInServer serve(String path, byte[] body, String contentType) {
		files.put(path, new Entry(body, contentType));
		return this;
	}

	/** Serves each file under dir at its path relative to dir, typed by its extension. */
	public StandInServer serveDirectory(File dir) throws IOException {
		for (File f : Files.walk(dir.toPath()).map(java.nio.file.Path::toFile).toArray(File[]::new)) {
			if (f.isFile()) {
				String path = "/" + dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
				serve(path, Files.readAllBytes(f.toPath()), typeOf(f.getName()));
			}
		}
		return this;
	}

	/** A live stream at path that loops audio until the client leaves; /7.html reports it. */
	public synchronized StandInServer stream(String path, byte[] audio, String contentType, String songTitle, int bitrate,
			int maxListeners) {
		stream = new Stream(path, new Entry(audio, contentType), songTitle, bitrate, maxListeners);
		return this;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Stream live;
		synchronized (this) {
			live = stream;
		}
		try {
			if (live != null && path.equals(live.path)) {
				streamTo(exchange, live);
			} else if (live != null && path.equals("/7.html")) {
				String line;
				synchronized (live) {
					line = live.listeners + ",1," + live.peak + "," + live.maxListeners + "," + live.clients.size() + ","
							+ live.bitrate + "," + live.songTitle;
				}
				send(exchange, 200, new Entry(("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8),
						"text/html"));
			} else if (files.containsKey(path)) {
				send(exchange, 200, files.get(path));
			} else {
				send(exchange, 404, new Entry("not found".getBytes(StandardCharsets.UTF_8), "text/plain"));
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, Entry entry) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", entry.type);
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(entry.body.length));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, entry.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(entry.body);
		}
	}

	private static void streamTo(HttpExchange exchange, Stream live) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", live.audio.type);
		exchange.getResponseHeaders().set("icy-name", live.songTitle);
		exchange.getResponseHeaders().set("icy-br", String.valueOf(live.bitrate));
		synchronized (live) {
			live.listeners++;
			live.peak = Math.max(live.peak, live.listeners);
			live.clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while (!Thread.currentThread().isInterrupted()) {
				out.write(live.audio.body);
				out.flush();
				Thread.sleep(250);
			}
		} catch (IOException | InterruptedException gone) {
			// the listener left
		} finally {
			synchronized (live) {
				live.listeners--;
			}
		}
	}

	private static String typeOf(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".mp3")) return "audio/mpeg";
		if (n.endsWith(".wav")) return "audio/wav";
		if (n.endsWith(".ogg")) return "audio/ogg";
		if (n.endsWith(".xml") || n.endsWith(".rss")) return "application/rss+xml";
		if (n.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}

	/** Usage: StandInServer PORT DIR [STREAM_FILE SONG_TITLE]: serves DIR, and STREAM_FILE live at /stream. */
	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(Integer.parseInt(args[0])).serveDirectory(new File(args[1]));
		if (args.length > 3) {
			File audio = new File(args[2]);
			server.stream("/stream", Files.readAllBytes(audio.toPath()), typeOf(audio.getName()), args[3], 128, 100);
		}
		System.out.println("stand-in server on " + server.url("/"));
	}
}
