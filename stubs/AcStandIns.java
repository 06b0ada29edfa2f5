/*
 * Stand-ins for the two machines the app talks to, neither of which can be had here:
 *  - Unit: the air conditioner's Wi-Fi module (a device). It keeps the unit's state, answers each
 *    command the app sends on TCP port 2000 from that state, and announces itself by UDP to this
 *    machine (port 55222) every two seconds.
 *  - Reflector: the internet reflector (acremote.php, port 80), which passes each command on to the
 *    unit whose serial it names, answering FAIL: for a serial it does not know and ERROR: when the
 *    unit cannot be reached.
 * Both print each command they receive. Run from the project folder:
 *   java stubs/AcStandIns.java SERIAL [--password P] [--zones] [--louvre LC] [--stages N]
 *        [--no-announce] [--reflector]
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AcStandIns {

	public static final int UNIT_PORT = 2000;
	public static final int REFLECTOR_PORT = 80;
	public static final int ANNOUNCE_PORT = 55222;

	public static void main(String[] args) throws Exception {
		List<String> a = Arrays.asList(args);
		if (a.isEmpty()) {
			System.out.println("usage: AcStandIns SERIAL [--password P] [--zones] [--louvre LC] [--stages N] [--no-announce] [--reflector]");
			return;
		}
		Unit unit = new Unit(a.get(0), option(a, "--password", null), a.contains("--zones"),
				Integer.parseInt(option(a, "--louvre", "0")), Integer.parseInt(option(a, "--stages", "5")),
				!a.contains("--no-announce"));
		if (a.contains("--reflector"))
			new Reflector(Collections.singletonMap(unit.serial, new InetSocketAddress(InetAddress.getLoopbackAddress(), UNIT_PORT)));
		System.out.println("Unit " + unit.serial + " listening on port " + UNIT_PORT);
		Thread.currentThread().join();
	}

	private static String option(List<String> a, String name, String def) {
		int i = a.indexOf(name);
		return (i >= 0 && i + 1 < a.size()) ? a.get(i + 1) : def;
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** "a=1&b=2" as an ordered map of decoded values. */
	static Map<String, String> parseQuery(String query) {
		Map<String, String> m = new LinkedHashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0) m.put(decode(pair), "");
				else m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
		return m;
	}

	static String toQuery(Map<String, String> m) {
		StringBuilder sb = new StringBuilder();
		synchronized (m) {
			for (Map.Entry<String, String> e : m.entrySet()) {
				if (sb.length() > 0) sb.append('&');
				sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
			}
		}
		return sb.toString();
	}

	/** A one-request-per-connection server speaking the unit's HTTP-like protocol on loopback. */
	abstract static class Server implements Closeable {
		private final ServerSocket server;
		protected volatile boolean running = true;

		Server(int port) throws IOException {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		}

		/** Called at the end of a subclass's constructor, once its fields are set. */
		protected void start(Runnable loop, String name) {
			Thread t = new Thread(loop, name);
			t.setDaemon(true);
			t.start();
		}

		/** The reply body for "GET /target", or null for an unknown command. */
		abstract String answer(String target, String body) throws IOException;

		protected void acceptLoop() {
			while (running) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					String request = in.readLine();
					int length = 0;
					String line;
					while ((line = in.readLine()) != null && !line.isEmpty()) {
						if (line.toLowerCase().startsWith("content-length:"))
							length = Integer.parseInt(line.substring(15).trim());
					}
					char[] body = new char[length];
					int n = 0;
					while (n < length) {
						int r = in.read(body, n, length - n);
						if (r < 0) break;
						n += r;
					}
					String target = request == null ? "" : request.split(" ")[1].substring(1);
					String reply = answer(target, new String(body, 0, n));
					OutputStream out = s.getOutputStream();
					out.write((reply == null ? "HTTP/1.0 404 Not Found\r\n\r\n" : "HTTP/1.0 200 OK\r\n\r\n" + reply)
							.getBytes(StandardCharsets.UTF_8));
					out.flush();
					s.shutdownOutput();
				} catch (IOException | RuntimeException e) {
					if (running) System.out.println(getClass().getSimpleName() + ": " + e);
				}
			}
		}

		@Override
		public void close() throws IOException {
			running = false;
			server.close();
		}
	}

	/** The air conditioner's Wi-Fi module. */
	public static class Unit extends Server {
		public final String serial;
		private final String password;
		private final String identity;
		private final DatagramSocket announcer;
		/** What ac.cgi reports, plus the timers' minutes. */
		public final Map<String, String> ac = Collections.synchronizedMap(new LinkedHashMap<>());
		public final Map<String, String> zones = Collections.synchronizedMap(new LinkedHashMap<>());
		public final Map<String, String> wifi = Collections.synchronizedMap(new LinkedHashMap<>());
		public final Map<String, String> wifiTest = Collections.synchronizedMap(new LinkedHashMap<>());
		public final Map<String, String> schedule = Collections.synchronizedMap(new LinkedHashMap<>());
		public final Map<String, String> inspection = Collections.synchronizedMap(new LinkedHashMap<>());
		public volatile String dealer = "Your dealer: Cool Air Services, phone 555 0100";

		public Unit(String serial, String password, boolean zoneControl, int louvreControl, int louvreStages,
				boolean announce) throws IOException {
			super(UNIT_PORT);
			this.serial = serial;
			this.password = password;
			this.identity = "identify=PeldarelAC&serial=" + encode(serial) + "&zc=" + (zoneControl ? 1 : 0)
					+ "&lc=" + louvreControl + "&ls=" + louvreStages;
			ac.putAll(parseQuery("opmode=0&acmode=8&units=C&settemp=22&fanflags=1&fanspeed=1&zone=128&day=0&time=6:00"
					+ "&louvre=0&outsidetemp=18&roomtemp=23&flt=0&test=0&tonact=0&toffact=0&tonmins=0&toffmins=0"));
			for (int i = 1; i <= 8; i++) zones.put("zone" + i, i == 1 ? "Living" : i == 2 ? "Bedrooms" : "");
			wifi.putAll(parseQuery("router=f&ssid=&sec=0&key="));
			inspection.putAll(parseQuery("inunit=2114&inunithp=80&outunit=2114&outunithp=251&errdata=0"));
			for (int d = 0; d < 7; d++) for (int p = 1; p <= 2; p++) schedule.put("en" + d + p, "0");
			announcer = announce ? new DatagramSocket() : null;
			if (announce) start(this::announceLoop, "Announce:" + serial);
			start(this::acceptLoop, "Unit:" + serial);
		}

		private void announceLoop() {
			byte[] data = new byte[110];
			byte[] id = ("PeldarelAC:" + serial).getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(id, 0, data, 60, Math.min(id.length, 49));
			while (running) {
				try {
					announcer.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), ANNOUNCE_PORT));
					Thread.sleep(2000);
				} catch (IOException | InterruptedException e) {
					return;
				}
			}
		}

		@Override
		String answer(String target, String body) {
			int q = target.indexOf('?');
			String command = q < 0 ? target : target.substring(0, q);
			Map<String, String> p = parseQuery(q < 0 ? "" : target.substring(q + 1));
			String pass = p.remove("pass");
			System.out.println("Unit " + serial + " <- " + command + " " + p + (body.isEmpty() ? "" : " body=" + body));
			if (password != null && !command.equals("identify.cgi") && !password.equals(pass))
				return "500 Bad Password";
			switch (command) {
			case "identify.cgi":
				return identity;
			case "ac.cgi":
				return toQuery(ac);
			case "set.cgi":
				copy(p, "p", "opmode");
				copy(p, "t", "settemp");
				copy(p, "m", "acmode");
				copy(p, "lv", "louvre");
				if (p.containsKey("f")) {
					int f = Integer.parseInt(p.get("f"));
					ac.put("fanspeed", Integer.toString(f & 3));
					ac.put("fanflags", f >= 4 ? "3" : "1");
				}
				return "";
			case "key.cgi":
				press(Integer.parseInt(p.get("key")));
				return "";
			case "setzone.cgi":
				int bit = 0x80 >> (Integer.parseInt(p.get("z")) - 1);
				int zone = Integer.parseInt(ac.get("zone"));
				ac.put("zone", Integer.toString("1".equals(p.get("s")) ? zone | bit : zone & ~bit));
				return "";
			case "zones.cgi":
				return readOrWrite(zones, p);
			case "setup.cgi":
				return readOrWrite(wifi, p);
			case "testwifi.cgi":
				if (!p.isEmpty()) {
					wifiTest.clear();
					wifiTest.put("test", p.getOrDefault("ssid", "").isEmpty() ? "FAIL" : "OK");
					wifiTest.put("ssid", p.getOrDefault("ssid", ""));
					wifiTest.put("sec", p.getOrDefault("sec", "0"));
					wifiTest.put("key", p.getOrDefault("key", ""));
					wifiTest.put("ip", InetAddress.getLoopbackAddress().getHostAddress());
				}
				return toQuery(wifiTest);
			case "contact.txt":
				return encode(dealer);
			case "upload.cgi":
				if (!"contact.txt".equals(p.get("fn"))) return null;
				dealer = decode(body);
				return "status=OK";
			case "clearfilter.cgi":
				ac.put("flt", "0");
				return "";
			case "settestmode.cgi":
				ac.put("test", p.get("enable"));
				return "";
			case "inspection.cgi":
				return toQuery(inspection);
			case "setontimer.cgi":
			case "setofftimer.cgi":
				String timer = command.equals("setontimer.cgi") ? "ton" : "toff";
				ac.put(timer + "mins", p.get("mins"));
				ac.put(timer + "act", Integer.parseInt(p.get("mins")) > 0 ? "1" : "0");
				return "";
			case "schedule.cgi":
				if (p.isEmpty()) return toQuery(schedule);
				String code = p.remove("d") + p.remove("p");
				for (Map.Entry<String, String> e : p.entrySet()) schedule.put(e.getKey() + code, e.getValue());
				return "status=OK";
			case "setclock.cgi":
				ac.put("day", p.get("day"));
				ac.put("time", p.get("time"));
				return "";
			default:
				return null;
			}
		}

		private void copy(Map<String, String> p, String param, String key) {
			if (p.containsKey(param)) ac.put(key, p.get(param));
		}

		private static String readOrWrite(Map<String, String> store, Map<String, String> p) {
			if (p.isEmpty()) return toQuery(store);
			store.putAll(p);
			return "status=OK";
		}

		/** Key numbers as the app's Keypress ordinals: power, temperature up/down, zones 1-8. */
		private void press(int key) {
			double temp = Double.parseDouble(ac.get("settemp"));
			if (key == 0) ac.put("opmode", "1".equals(ac.get("opmode")) ? "0" : "1");
			else if (key == 3 && temp < 32) ac.put("settemp", Double.toString(temp + 1));
			else if (key == 4 && temp > 16) ac.put("settemp", Double.toString(temp - 1));
			else if (key >= 12 && key <= 19)
				ac.put("zone", Integer.toString(Integer.parseInt(ac.get("zone")) ^ (0x80 >> (key - 12))));
		}

		@Override
		public void close() throws IOException {
			super.close();
			if (announcer != null) announcer.close();
		}
	}

	/** The internet reflector: acremote.php?id=SERIAL&viewer=V&cmd=COMMAND. */
	public static class Reflector extends Server {
		private final Map<String, InetSocketAddress> units;

		public Reflector(Map<String, InetSocketAddress> units) throws IOException {
			super(REFLECTOR_PORT);
			this.units = new HashMap<>(units);
			start(this::acceptLoop, "Reflector");
		}

		@Override
		String answer(String target, String body) {
			if (!target.startsWith("acremote.php?")) return null;
			Map<String, String> p = parseQuery(target.substring(target.indexOf('?') + 1));
			String serial = p.getOrDefault("id", "");
			System.out.println("Reflector -> " + serial + ": " + p.get("cmd"));
			InetSocketAddress unit = units.get(serial);
			if (unit == null) return "FAIL:Unknown airconditioner " + serial;
			try (Socket s = new Socket()) {
				s.connect(unit, 5000);
				s.setSoTimeout(10000);
				s.getOutputStream().write(("GET /" + p.get("cmd") + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				InputStream in = s.getInputStream();
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				in.transferTo(reply);
				String r = reply.toString(StandardCharsets.UTF_8);
				int end = r.indexOf("\r\n\r\n");
				return end < 0 ? "ERROR:No reply from " + serial : r.substring(end + 4);
			} catch (IOException e) {
				return "ERROR:" + e.getMessage();
			}
		}
	}
}
