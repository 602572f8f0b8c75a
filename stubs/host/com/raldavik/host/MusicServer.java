package com.raldavik.host;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stands in for the online music server, on loopback, over a catalogue folder of MP3 files (song
 * id n is the n-th file by name). The URLs and answers are those MusicInterface_Util describes:
 * search?key=&page=&size= and song?id=&bit=&size=; it serves music/<id>.mp3 (with Range
 * requests), lrc/<id>.lrc (the .lrc beside the MP3), pic/<rest>/<id>.jpg (the catalogue's
 * cover.png) and banner/<name> (that file of the catalogue).
 */
public class MusicServer implements HttpHandler {
	private static HttpServer server;
	private static File catalogue;
	private static String base;

	/** Starts the server on 127.0.0.1:8090 unless it runs already. */
	public static void start(File dir) throws IOException {
		start(dir, 8090);
	}

	public static synchronized void start(File dir, int port) throws IOException {
		catalogue = dir;
		base = "http://127.0.0.1:" + port + "/";
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			} catch (BindException e) {
				// Another Robolectric sandbox of this JVM (its own copy of this class) serves it.
				return;
			}
			server.createContext("/", new MusicServer());
			// A download in progress doesn't hold up the other requests.
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The catalogue's MP3 file that a music/<id>.mp3 link of this server names, or null. */
	public static File fileFor(String url) {
		Song song = url.startsWith(base + "music/") ? song(url.substring(url.lastIndexOf('/') + 1)) : null;
		return song == null ? null : song.file;
	}

	/** The song whose id the name starts with ("3.mp3" is song 3), or null. */
	private static Song song(String name) {
		List<Song> songs = Song.list(catalogue);
		try {
			int id = Integer.parseInt(name.replaceFirst("\\..*", ""));
			return id >= 1 && id <= songs.size() ? songs.get(id - 1) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			Song song = path.startsWith("/music/") || path.startsWith("/lrc/") ? song(name) : null;
			if (path.equals("/search")) {
				json(ex, search(query(ex)));
			} else if (path.equals("/song")) {
				Map<String, String> q = query(ex);
				Map<String, Object> details = details(q);
				if (details == null) {
					send(ex, 404, null, null);
				} else {
					json(ex, details);
				}
			} else if (path.startsWith("/music/") && song != null) {
				send(ex, 200, song.file, "audio/mpeg");
			} else if (path.startsWith("/lrc/") && song != null) {
				send(ex, 200, song.beside(".lrc"), "text/plain; charset=utf-8");
			} else if (path.startsWith("/pic/")) {
				send(ex, 200, new File(catalogue, "cover.png"), "image/png");
			} else if (path.startsWith("/banner/")) {
				send(ex, 200, new File(catalogue, name), "image/png");
			} else {
				send(ex, 404, null, null);
			}
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					// The app encodes the key from GB2312 bytes.
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "GB2312"));
				}
			}
		}
		return q;
	}

	/** The ids of the songs whose title, singer or album contains the key, page by page. */
	private static Map<String, Object> search(Map<String, String> q) {
		String key = q.get("key").toLowerCase(Locale.ROOT);
		int page = Integer.parseInt(q.get("page"));
		int size = Integer.parseInt(q.get("size"));
		List<Song> songs = Song.list(catalogue);
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < songs.size(); i++) {
			Song s = songs.get(i);
			if (contains(s.title, key) || contains(s.artist, key) || contains(s.album, key)) {
				Map<String, Object> hit = new LinkedHashMap<String, Object>();
				hit.put("song_id", i + 1);
				hits.add(hit);
			}
		}
		int from = Math.min((page - 1) * size, hits.size());
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("song_list", hits.subList(from, Math.min(from + size, hits.size())));
		return answer;
	}

	private static boolean contains(String field, String key) {
		return field != null && field.toLowerCase(Locale.ROOT).contains(key);
	}

	/** A song's info and its files up to the bitrate asked for; null for no such song. */
	private static Map<String, Object> details(Map<String, String> q) {
		String id = q.get("id");
		Song s = song(id);
		if (s == null) {
			return null;
		}
		String pic = base + "pic/" + Integer.parseInt(id) % 100 + "/" + id + ".jpg";
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("song_id", Integer.parseInt(id));
		info.put("title", s.title);
		// Like the media store, a missing tag reads "<unknown>".
		info.put("author", s.artist == null ? "<unknown>" : s.artist);
		info.put("album_title", s.album == null ? "<unknown>" : s.album);
		for (String size : new String[] { "pic_big", "pic_huge", "pic_premium", "pic_radio", "pic_small" }) {
			info.put(size, pic);
		}
		if (s.beside(".lrc").exists()) {
			info.put("lrclink", base + "lrc/" + id + ".lrc");
		}
		List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
		if (s.bitrate <= Integer.parseInt(q.get("bit")) && Integer.parseInt(q.get("size")) > 0) {
			Map<String, Object> file = new LinkedHashMap<String, Object>();
			file.put("file_link", base + "music/" + id + ".mp3");
			file.put("file_size", s.file.length());
			file.put("file_extension", "mp3");
			file.put("file_bitrate", s.bitrate);
			files.add(file);
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("songinfo", info);
		answer.put("bitrate", files);
		return answer;
	}

	private static void json(HttpExchange ex, Map<String, Object> answer) throws IOException {
		byte[] body = new Gson().toJson(answer).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}

	/** Sends the file, or the part of it a "Range: bytes=from-[to]" header asks for. */
	private static void send(HttpExchange ex, int code, File file, String type) throws IOException {
		if (file == null || !file.isFile()) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		long total = file.length();
		long from = 0;
		long to = total - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", 2);
			from = Long.parseLong(r[0]);
			if (!r[1].isEmpty()) {
				to = Math.min(Long.parseLong(r[1]), total - 1);
			}
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long length = to - from + 1;
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", Long.toString(length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, length);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			in.seek(from);
			OutputStream out = ex.getResponseBody();
			byte[] buf = new byte[8192];
			while (length > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, length));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				length -= n;
			}
		} finally {
			in.close();
		}
	}
}
