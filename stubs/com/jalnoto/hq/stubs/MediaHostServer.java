/*
 * Serves a folder, a /stream endpoint and a Shoutcast v1 style status page on loopback HTTP,
 * counting stream connections to fill that page.
 */
package com.jalnoto.hq.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not part of the app: a small HTTP server on loopback that takes the place of the
 * remote media host and the Shoutcast server the track lists name (http://localhost:8765/...).
 * It serves the files of one folder (audio files, RSS feeds), the live stream at /stream (the
 * bytes of the folder's stream.mp3 or stream.wav) and a Shoutcast v1 status page at /7.html
 * ({@code <body>cur,status,peak,max,unique,bitrate,title</body>}) computed from its own state:
 * the stream connections it is serving now, the most it served at once, the distinct listener
 * addresses it has seen, the stream file's bit rate and name.
 */
public final class MediaHostServer implements AutoCloseable {

	public static final int PORT = 8765;
	/** Listener slots the status page reports. */
	public static final int MAX_LISTENERS = 32;

	private final HttpServer server;
	private final File folder;
	private int currentListeners;
	private int peakListeners;
	private final Set<String> listenerAddresses = new HashSet<>();

	private MediaHostServer(File folder, int port) throws IOException {
		this.folder = folder;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		this.server.createContext("/7.html", this::serveStatus);
		this.server.createContext("/stream", this::serveStream);
		this.server.createContext("/", this::serveFile);
		this.server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "media-host");
			t.setDaemon(true);
			return t;
		}));
		this.server.start();
	}

	/** Serves {@code folder} on loopback at {@code port} (0 = any free port). */
	public static MediaHostServer start(File folder, int port) throws IOException {
		return new MediaHostServer(folder, port);
	}

	/** The media folder that ships with the stand-in (relative to the project's root). */
	public static File defaultFolder() {
		return new File("stubs/media");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://localhost:" + getPort() + (path.startsWith("/") ? path : "/" + path);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private File streamFile() {
		File mp3 = new File(folder, "stream.mp3");
		return mp3.isFile() ? mp3 : new File(folder, "stream.wav");
	}

	private void serveStatus(HttpExchange exchange) throws IOException {
		File stream = streamFile();
		String title = stream.getName().replaceFirst("\\.[^.]*$", "");
		String body;
		synchronized (this) {
			// Unlike a Shoutcast server, which reports its configured maximum and the current song
			// title, this page always gives 32 and the stream file's name without extension.
			body = "<html><body>" + currentListeners + "," + (stream.isFile() ? 1 : 0) + "," + peakListeners
					+ "," + MAX_LISTENERS + "," + listenerAddresses.size() + "," + bitrateKbps(stream) + ","
					+ title + "</body></html>";
		}
		send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
	}

	private void serveStream(HttpExchange exchange) throws IOException {
		File stream = streamFile();
		if (!stream.isFile()) {
			send(exchange, 404, "text/plain", "no stream".getBytes(StandardCharsets.UTF_8));
			return;
		}
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			// A live Shoutcast stream keeps sending until the client leaves. This sends the file
			// once and ends, so a listener counts as current only during that transfer.
			send(exchange, 200, contentType(stream.getName()), Files.readAllBytes(stream.toPath()));
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path);
		if (path.contains("..") || !file.isFile()) {
			send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(code, head ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!head) {
				out.write(body);
			}
		} catch (IOException closedByClient) {
			// the client stopped reading (a cancelled download or a stream that was left)
		}
	}

	static String contentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".mp3")) return "audio/mpeg";
		if (lower.endsWith(".wav")) return "audio/wav";
		if (lower.endsWith(".xml") || lower.endsWith(".rss")) return "application/rss+xml";
		if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
		return "application/octet-stream";
	}

	/** kbit/s from a WAV header's byte rate; 0 when the file gives none. */
	private static int bitrateKbps(File file) {
		if (!file.getName().toLowerCase().endsWith(".wav") || !file.isFile()) {
			return 0;
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(28);
			int byteRate = Integer.reverseBytes(in.readInt());
			return byteRate * 8 / 1000;
		} catch (IOException e) {
			return 0;
		}
	}
}
