/*
 * Stand-in for the outside radio web services, which can't be had here: station guide and search,
 * listener login, track relay, ad spots, live-stream locator and its FLV stream, listener ping,
 * play history, preroll configs (https), preroll ad and banner XML, tracking URLs, images, the
 * version file (https) and the station ad ids. Each answer is computed from the data files in
 * stubs/services/data and from the request; every request is recorded.
 *
 * The app reaches it as an HTTP proxy (http.proxyHost/Port, https.proxyHost/Port), so no URL in
 * the app changes: plain requests come with an absolute URI, https ones through CONNECT, answered
 * with TLS under a certificate made at start and trusted by this JVM. The live stream is served
 * straight from its own loopback address and port, which the locator hands out.
 *
 * Run on its own: java stubs/services/com/callavik/standin/RadioServices.java [port]
 */
package com.callavik.standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class RadioServices {

	private static final String LOOPBACK = "127.0.0.1";
	private static final char[] PASSWORD = "standin".toCharArray();

	private static RadioServices running;

	private final File dataDir;
	private final Properties config = new Properties();
	private final List<String[]> stations = new ArrayList<String[]>();
	private final List<String[]> songs = new ArrayList<String[]>();
	private final List<String[]> ads = new ArrayList<String[]>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> listeners = new HashMap<String, String>();
	private final AtomicInteger counter = new AtomicInteger();
	private ServerSocket serverSocket;
	private SSLContext sslContext;

	public RadioServices(File dataDir) throws IOException {
		this.dataDir = dataDir;
		try (InputStream in = new FileInputStream(new File(dataDir, "config.txt"))) {
			config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		read("stations.txt", stations);
		read("playlists.txt", songs);
		read("ads.txt", ads);
	}

	private void read(String name, List<String[]> rows) throws IOException {
		for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.trim().length() > 0) {
				rows.add(line.split("\\|"));
			}
		}
	}

	/**
	 * Starts the stand-in once for this JVM, on the port of the system property standin.port
	 * (0: any free port), and points the JVM's proxy settings and TLS trust at it.
	 */
	public static synchronized RadioServices start() throws Exception {
		if (running == null) {
			RadioServices services = new RadioServices(new File(System.getProperty("standin.data",
					"stubs/services/data")));
			services.listen(Integer.getInteger("standin.port", 0));
			for (String scheme : new String[] { "http", "https" }) {
				System.setProperty(scheme + ".proxyHost", LOOPBACK);
				System.setProperty(scheme + ".proxyPort", String.valueOf(services.getPort()));
			}
			HttpsURLConnection.setDefaultSSLSocketFactory(services.sslContext.getSocketFactory());
			running = services;
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		RadioServices services = new RadioServices(new File("stubs/services/data"));
		services.listen(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Radio stand-in listening on " + LOOPBACK + ":" + services.getPort());
		// The accepting thread is a daemon: serve until the process is stopped.
		Thread.currentThread().join();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** What was asked so far, oldest first: "GET http://host/path?query". */
	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void listen(int port) throws Exception {
		sslContext = makeSslContext();
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName(LOOPBACK));
		Thread acceptor = new Thread("radio-standin") {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						new Thread("radio-standin-conn") {
							public void run() {
								serve(socket);
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * A certificate for every https host the app calls, made with the JDK's keytool, and a TLS
	 * context that serves it and trusts it.
	 */
	private SSLContext makeSslContext() throws Exception {
		File store = File.createTempFile("standin", ".p12");
		store.delete();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize",
				"2048", "-validity", "30", "-dname", "CN=config.radio.example", "-ext",
				"SAN=dns:config.radio.example,dns:player.streaming.example,dns:localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, PASSWORD);
		}
		store.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	private void serve(Socket socket) {
		try {
			socket.setSoTimeout(30000);
			String[] request = readHead(socket.getInputStream());
			if (request == null) {
				return;
			}
			if ("CONNECT".equals(request[0])) {
				OutputStream out = socket.getOutputStream();
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				String host = request[1].split(":")[0];
				SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, 443, true);
				tls.setUseClientMode(false);
				String[] inner = readHead(tls.getInputStream());
				if (inner != null) {
					answer(inner[0], "https://" + host + inner[1], tls.getOutputStream());
				}
				tls.close();
			} else {
				answer(request[0], request[1].startsWith("/") ? "http://" + LOOPBACK + ":" + getPort() + request[1]
						: request[1], socket.getOutputStream());
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** The method and target of a request; its headers are read and dropped. */
	private static String[] readHead(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1), 1);
		String line = reader.readLine();
		if (line == null || line.trim().length() == 0) {
			return null;
		}
		String header;
		// Only the request line is kept: headers are skipped and a body is never read, so a POST
		// body announced by Content-Length is ignored, unlike an HTTP server, which reads it. Each
		// connection or CONNECT tunnel also serves just this one request and then closes, where
		// HTTP/1.1 keeps a connection open for more requests by default.
		while ((header = reader.readLine()) != null && header.length() > 0) {
		}
		String[] parts = line.split(" ");
		return new String[] { parts[0], parts[1] };
	}

	private void answer(String method, String url, OutputStream out) throws Exception {
		requests.add(method + " " + url);
		URI uri = new URI(url);
		String host = uri.getHost();
		String path = uri.getRawPath();
		Map<String, String> q = query(uri.getRawQuery());
		if (LOOPBACK.equals(host) && path.length() > 1) {
			streamFlv(path.substring(1), out);
		} else if (path.endsWith("_version.xml")) {
			send(out, 200, "text/xml", xml("version", "<for_version prior=\"1\">" + config.getProperty("version.number")
					+ "</for_version>" + el("do", config.getProperty("version.do"))
					+ el("number", config.getProperty("version.number")) + el("link", config.getProperty("version.link"))
					+ el("wifi", "MP3_128") + el("value", "MP3_32") + el("content-ip", "relay.play.it")
					+ el("guide-ip", "guide.play.it")), null);
		} else if (path.endsWith("RadioCom_SiteID.xml")) {
			StringBuilder sb = new StringBuilder();
			for (String[] s : stations) {
				sb.append("<Station>").append(el("StationID", s[0])).append(el("BannerID", "banner-" + s[0]))
						.append(el("InterstitialID", "interstitial-" + s[0])).append("</Station>");
			}
			send(out, 200, "text/xml", xml("Stations", sb.toString()), null);
		} else if (path.endsWith("preroll.config.xml") || path.endsWith("preroll_stage.config.xml")) {
			send(out, 200, "text/xml", prerollConfig(path.endsWith("_stage.config.xml") ? "stage." : "prod."), null);
		} else if (path.endsWith("/GetStationInfoByID")) {
			send(out, 200, "text/xml", stationInfo(q.get("stationID")), null);
		} else if (path.endsWith("/Search") || path.endsWith("/GetStationsByGenre") || path.endsWith("/GetStationsByCity")) {
			send(out, 200, "text/xml", search(path, q), null);
		} else if (path.endsWith("playerlogin.aspx")) {
			String listenerId = "L" + (1000 + counter.incrementAndGet());
			String cookie = UUID.randomUUID().toString();
			synchronized (listeners) {
				listeners.put(listenerId, cookie);
			}
			send(out, 200, "text/xml", xml("PlayerLogin", el("ListenerID", listenerId)), "set-cookie: session=" + cookie
					+ "; path=/");
		} else if (path.endsWith("/GetNextItemEx3")) {
			send(out, 200, "text/xml", nextItem(q), null);
		} else if (path.endsWith("/RunSpot")) {
			send(out, 200, "text/xml", runSpot(q.get("maxduration")), null);
		} else if (path.endsWith("/api/livestream")) {
			send(out, 200, "text/xml", locate(q.get("mount")), null);
		} else if ("lt.andomedia.com".equals(host)) {
			String guid = q.containsKey("guid") ? q.get("guid") : UUID.randomUUID().toString();
			// the ping service answers chunked, with no Content-Length
			byte[] body = ("guid=" + guid + "\ninterval=" + config.getProperty("ping.interval") + "\n").getBytes(
					StandardCharsets.UTF_8);
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nTransfer-Encoding: chunked\r\nConnection: close"
					+ "\r\n\r\n" + Integer.toHexString(body.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		} else if (path.contains("/pfadx/")) {
			send(out, 200, "text/xml", path.contains("sz=320x50") ? banner(path) : prerollAd(path), null);
		} else if (path.endsWith(".png")) {
			send(out, 200, "image/png", png(path), null);
		} else {
			// history reports, tracking hits and media: recorded, answered empty
			send(out, 200, "text/plain", "", null);
		}
	}

	private static Map<String, String> query(String rawQuery) throws Exception {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static void send(OutputStream out, int status, String type, Object body, String extraHeader)
			throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n"
				+ (extraHeader != null ? extraHeader + "\r\n" : "") + "\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String el(String name, String text) {
		return "<" + name + ">" + esc(text) + "</" + name + ">";
	}

	private static String xml(String root, String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root + ">" + body + "</" + root + ">";
	}

	private String[] station(String id) {
		for (String[] s : stations) {
			if (s[0].equals(id)) {
				return s;
			}
		}
		return null;
	}

	private List<String[]> playlist(String stationId) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] song : songs) {
			if (song[0].equals(stationId)) {
				list.add(song);
			}
		}
		return list;
	}

	private String prerollConfig(String mode) {
		StringBuilder sb = new StringBuilder();
		for (String key : new String[] { "PrerollVideo_On", "OnlyPlayOnWiFi", "PrerollEveryXStations",
				"StaticBanner_On", "SiteID", "PartnerID" }) {
			sb.append(el(key, config.getProperty(mode + key)));
		}
		for (String key : new String[] { "FavStationNo", "FavSongNo", "HistoryStationNo", "HistorySongNo",
				"FacebookSong", "FacebookSongLinkLable", "FacebookSongLink", "FacebookStation",
				"FacebookStationLinkLable", "FacebookStationLink", "TwitterSong", "TwitterStation" }) {
			sb.append(el(key, config.getProperty(key)));
		}
		return xml("PrerollConfig", sb.toString());
	}

	/** An unknown station gets an empty answer, as the guide gives. */
	private String stationInfo(String id) {
		String[] s = station(id);
		if (s == null) {
			return xml("StationInfo", "");
		}
		boolean live = "live".equals(s[8]);
		String body = el("StationName", s[1]) + el("StationSlogan", s[2]) + el("Format", s[3]) + el("Source", s[4])
				+ el("StationImageURL", "http://images.play.it/station/" + id + ".png")
				+ el("AllowSkip", String.valueOf(!live));
		if (live) {
			body += el("StreamURL_HQ", "http://provisioning.streamtheworld.com/pls/S" + id + "?CALLSIGN=S" + id + "_HQ&type=.flv")
					+ el("StreamURL_LQ", "http://provisioning.streamtheworld.com/pls/S" + id + "?CALLSIGN=S" + id + "_LQ&type=.flv");
		}
		return xml("StationInfo", body);
	}

	private String stationRow(String[] s) {
		return "<Station>" + el("StationID", s[0]) + el("StationName", s[1]) + el("StationSlogan", s[2]) + "</Station>";
	}

	/**
	 * Search: the genres, cities and stations whose names hold the keyword, any case. By genre or
	 * city: that one's stations.
	 */
	private String search(String path, Map<String, String> q) {
		StringBuilder sb = new StringBuilder();
		List<String> seen = new ArrayList<String>();
		for (String[] s : stations) {
			if (path.endsWith("/GetStationsByGenre")) {
				if (s[5].equals(q.get("genreID"))) {
					sb.append(stationRow(s));
				}
			} else if (path.endsWith("/GetStationsByCity")) {
				if (s[7].equals(q.get("city"))) {
					sb.append(stationRow(s));
				}
			}
		}
		if (path.endsWith("/Search")) {
			String k = q.get("keyword").toLowerCase();
			StringBuilder genres = new StringBuilder();
			StringBuilder cities = new StringBuilder();
			for (String[] s : stations) {
				if (s[6].toLowerCase().contains(k) && !seen.contains("g" + s[5])) {
					seen.add("g" + s[5]);
					genres.append("<Genre>").append(el("GenreID", s[5])).append(el("GenreName", s[6])).append("</Genre>");
				}
				if (s[7].toLowerCase().contains(k) && !seen.contains("c" + s[7])) {
					seen.add("c" + s[7]);
					cities.append(el("City", s[7]));
				}
				if ((s[1] + " " + s[2] + " " + s[3]).toLowerCase().contains(k)) {
					sb.append(stationRow(s));
				}
			}
			sb.insert(0, genres.toString() + cities);
		}
		return xml("SearchResult", sb.toString());
	}

	/**
	 * The relay: item sequenceID of the station's program for this listener; every adEvery-th item
	 * is an ad, the others go through the station's playlist.
	 */
	private String nextItem(Map<String, String> q) {
		String stationId = q.get("stationID");
		List<String[]> list = playlist(stationId);
		boolean known;
		synchronized (listeners) {
			known = listeners.containsKey(q.get("userID"));
		}
		if (list.isEmpty() || !known) {
			return xml("NextItem", "");
		}
		int seq = Integer.parseInt(q.get("sequenceID"));
		int adEvery = Integer.parseInt(config.getProperty("relay.adEvery"));
		boolean isAd = seq % adEvery == adEvery - 1;
		Map<String, String> meta = new LinkedHashMap<String, String>();
		String url;
		if (isAd) {
			String[] ad = ads.get(seq % ads.size());
			meta.put("ID", "ad-" + ad[0]);
			meta.put("ContentType", "Spot");
			meta.put("Line1", ad[2]);
			meta.put("Duration", ad[1]);
			url = "http://media.play.it/spot/" + ad[0] + ".mp3";
		} else {
			String[] song = list.get((seq - seq / adEvery) % list.size());
			meta.put("ID", stationId + "-" + song[1].hashCode());
			meta.put("ContentType", "Track");
			meta.put("Line1", song[1]);
			meta.put("Line2", song[2]);
			meta.put("Line3", song[3]);
			meta.put("Image", "http://images.play.it/song/" + Math.abs(song[1].hashCode()) + ".png");
			meta.put("Duration", song[4]);
			url = "http://media.play.it/track/" + stationId + "/" + Math.abs(song[1].hashCode()) + "_" + q.get("format")
					+ ".mp3";
		}
		StringBuilder sb = new StringBuilder(el("URL", url)).append("<Metadata>");
		for (Map.Entry<String, String> e : meta.entrySet()) {
			sb.append("<Item>").append(el("Key", e.getKey())).append(el("Value", e.getValue())).append("</Item>");
		}
		sb.append("</Metadata>").append(el("SequenceID", String.valueOf(seq + 1)));
		return xml("NextItem", sb.toString());
	}

	/** The longest spot that fits maxduration seconds; adid 0 when none does. */
	private String runSpot(String maxDuration) {
		int max = Integer.parseInt(maxDuration.trim());
		String[] best = null;
		for (String[] ad : ads) {
			int d = Integer.parseInt(ad[1]);
			if (d <= max && (best == null || d > Integer.parseInt(best[1]))) {
				best = ad;
			}
		}
		if (best == null) {
			return xml("RunSpotResult", el("adid", "0"));
		}
		String base = "http://media.ads.example/spot/" + best[0];
		return xml("RunSpotResult", el("adid", best[0]) + el("adURL_high", base + "_high.mp3")
				+ el("adURL_med", base + "_med.mp3") + el("adURL_low", base + "_low.mp3"));
	}

	/** The live-stream locator: this stand-in's own address and port serve the mount. */
	private String locate(String mount) {
		String[] s = mount == null ? null : station(mount.replaceAll("^S|_[HL]Q$", ""));
		if (s == null || !"live".equals(s[8])) {
			return xml("live_stream_config", "<mountpoints><mountpoint><status>" + el("status-code", "404")
					+ "</status></mountpoint></mountpoints>");
		}
		return xml("live_stream_config", "<mountpoints><mountpoint><status>" + el("status-code", "200")
				+ "</status><servers><server>" + el("ip", LOOPBACK) + "<ports>" + el("port", String.valueOf(getPort()))
				+ "</ports></server></servers>" + el("mount", mount) + "</mountpoint></mountpoints>");
	}

	private String prerollAd(String path) {
		String n = String.valueOf(counter.incrementAndGet());
		String track = "http://track.ads.example/preroll/" + n;
		String hit = "?ad=" + n + "&site=radio.android";
		return xml("VideoAdServingTemplate", "<Ad id=\"" + n + "\"><InLine>" + el("AdSystem", "DART")
				+ el("AdTitle", "Preroll " + n) + "<Impression><URL id=\"a\">" + track
				+ "/impression?server=1</URL><URL id=\"b\">" + track + "/impression?server=2</URL></Impression>"
				+ "<Video>" + el("Duration", "00:00:15") + "<MediaFiles><MediaFile delivery=\"High\">"
				+ el("URL", "http://media.ads.example/video/" + n + "_high.mp4")
				+ "</MediaFile><MediaFile delivery=\"Low\">" + el("URL", "http://media.ads.example/video/" + n + "_low.mp4")
				+ "</MediaFile></MediaFiles></Video><TrackingEvents><Tracking event=\"start\">"
				+ el("URL", track + "/start" + hit) + "</Tracking><Tracking event=\"midpoint\">"
				+ el("URL", track + "/midpoint" + hit) + "</Tracking><Tracking event=\"complete\">"
				+ el("URL", track + "/complete" + hit)
				+ "</Tracking></TrackingEvents>" + el("DARTTag", "http://ad.preroll.example/pfadx/radio.android/leave;sz=320x50")
				+ "</InLine></Ad>");
	}

	private String banner(String path) {
		String n = String.valueOf(counter.incrementAndGet());
		return xml("banner", el("creativead", "http://images.ads.example/banner/" + n + ".png")
				+ el("creativeclickthru", "http://www.ads.example/click/" + n));
	}

	/** A 220 px square in a colour of its own for each path. */
	private static byte[] png(String path) throws IOException {
		BufferedImage image = new BufferedImage(220, 220, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int y = 0; y < 220; y++) {
			for (int x = 0; x < 220; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * A live station's FLV stream: script tags with a NowPlaying object (Album, Artist, BreakAdId,
	 * IMGURL, Label, Title, Type) before each song's audio tags, and an Ads break after every
	 * live.adEvery-th song. It ends when the listener goes away or after its playlist has gone round
	 * ten times.
	 */
	private void streamFlv(String mount, OutputStream out) throws Exception {
		String[] s = station(mount.replaceAll("^S|_[HL]Q$", ""));
		if (s == null) {
			send(out, 404, "text/plain", "no such mount", null);
			return;
		}
		List<String[]> list = playlist(s[0]);
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: video/x-flv\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(new byte[] { 'F', 'L', 'V', 1, 4, 0, 0, 0, 9, 0, 0, 0, 0 });
		int tagsPerSong = Integer.parseInt(config.getProperty("live.tagsPerSong"));
		int tagMillis = Integer.parseInt(config.getProperty("live.tagMillis"));
		int adEvery = Integer.parseInt(config.getProperty("live.adEvery"));
		int time = 0;
		for (int i = 0; i < list.size() * 10; i++) {
			String[] song = list.get(i % list.size());
			Map<String, String> nowPlaying = new LinkedHashMap<String, String>();
			nowPlaying.put("Album", song[3]);
			nowPlaying.put("Artist", song[2]);
			nowPlaying.put("BreakAdId", "");
			nowPlaying.put("IMGURL", "http://images.play.it/song/" + Math.abs(song[1].hashCode()) + ".png");
			nowPlaying.put("Label", s[1]);
			nowPlaying.put("Title", song[1]);
			nowPlaying.put("Type", "MUS");
			time = writeTag(out, 18, amf("NowPlaying", nowPlaying), time);
			for (int t = 0; t < tagsPerSong; t++) {
				byte[] audio = new byte[1200 + (t % 3) * 100];
				audio[0] = 0x2f;
				time = writeTag(out, 8, audio, time + tagMillis);
				out.flush();
				Thread.sleep(tagMillis);
			}
			if (i % adEvery == adEvery - 1) {
				Map<String, String> ad = new LinkedHashMap<String, String>();
				ad.put("BreakAdId", String.valueOf(i));
				ad.put("Duration", "30");
				time = writeTag(out, 18, amf("Ads", ad), time);
				for (int t = 0; t < tagsPerSong / 2; t++) {
					time = writeTag(out, 8, new byte[1200], time + tagMillis);
					out.flush();
					Thread.sleep(tagMillis);
				}
			}
		}
	}

	/** AMF0: the name as a string, then an ECMA array of string properties. */
	private static byte[] amf(String name, Map<String, String> properties) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(2);
		writeUtf(out, name);
		out.write(8);
		out.write(new byte[] { 0, 0, 0, (byte) properties.size() });
		for (Map.Entry<String, String> e : properties.entrySet()) {
			writeUtf(out, e.getKey());
			out.write(2);
			writeUtf(out, e.getValue());
		}
		out.write(new byte[] { 0, 0, 9 });
		return out.toByteArray();
	}

	private static void writeUtf(ByteArrayOutputStream out, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.write(bytes.length >> 8);
		out.write(bytes.length);
		out.write(bytes);
	}

	/** One FLV tag and the previous-tag-size that follows it. */
	private static int writeTag(OutputStream out, int type, byte[] data, int time) throws IOException {
		int size = data.length;
		out.write(new byte[] { (byte) type, (byte) (size >> 16), (byte) (size >> 8), (byte) size, (byte) (time >> 16),
				(byte) (time >> 8), (byte) time, (byte) (time >> 24), 0, 0, 0 });
		out.write(data);
		int tagSize = size + 11;
		out.write(new byte[] { (byte) (tagSize >> 24), (byte) (tagSize >> 16), (byte) (tagSize >> 8), (byte) tagSize });
		return time;
	}
}
