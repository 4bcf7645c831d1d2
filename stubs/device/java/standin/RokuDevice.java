// Stands in for a Roku device on the local network, for the start and the tests: it answers the
// SSDP search for "roku:ecp" on a UDP port of 127.0.0.1 and serves Roku's HTTP control protocol
// (ECP) on 127.0.0.1:8060 (description, query/device-info, query/active-app, keypress and launch),
// recording each HTTP request it is sent.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class RokuDevice {
	private final String friendlyName;
	private final int ssdpPort;
	private final List<String> requests = new ArrayList<String>();
	private String activeApp = null;
	private DatagramSocket ssdp;
	private HttpServer http;

	/** An ssdpPort of 0 takes a free port (see getSsdpPort). */
	public RokuDevice(String friendlyName, int ssdpPort) {
		this.friendlyName = friendlyName;
		this.ssdpPort = ssdpPort;
	}

	public void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(loopback, 8060), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		http.start();
		ssdp = new DatagramSocket(ssdpPort, loopback);
		Thread responder = new Thread(new Runnable() {
			public void run() {
				respond();
			}
		});
		responder.setDaemon(true);
		responder.start();
	}

	public void stop() {
		ssdp.close();
		http.stop(0);
	}

	public int getSsdpPort() {
		return ssdp.getLocalPort();
	}

	/** Each HTTP request so far as "METHOD /path?query", path and query as sent (URL-encoded), in order. */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	private void respond() {
		byte[] buffer = new byte[2048];
		try {
			while (true) {
				DatagramPacket search = new DatagramPacket(buffer, buffer.length);
				ssdp.receive(search);
				String text = new String(search.getData(), 0, search.getLength(), "US-ASCII");
				if (text.startsWith("M-SEARCH") && text.contains("roku:ecp")) {
					byte[] reply = ("HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\n"
							+ "USN: uuid:roku:ecp:SI0000000001\r\nLOCATION: http://127.0.0.1:8060/\r\n\r\n").getBytes("US-ASCII");
					ssdp.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
				}
			}
		} catch (IOException e) {
			// Closed by stop().
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		String request = method + " " + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
		System.out.println("RokuDevice: " + request);
		String name = friendlyName.replace("&", "&amp;").replace("<", "&lt;");
		String body = "";
		int status = 200;
		synchronized (this) {
			requests.add(request);
			if (method.equals("GET") && path.equals("/")) {
				body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
						+ "<deviceType>urn:roku-com:device:player:1-0</deviceType><friendlyName>" + name + "</friendlyName>"
						+ "<manufacturer>Roku</manufacturer><modelName>Roku Stand-in</modelName><modelNumber>SI-1</modelNumber>"
						+ "<serialNumber>SI0000000001</serialNumber></device></root>";
			} else if (method.equals("GET") && path.equals("/query/device-info")) {
				body = "<device-info><serial-number>SI0000000001</serial-number><friendly-device-name>" + name
						+ "</friendly-device-name><model-name>Roku Stand-in</model-name><model-number>SI-1</model-number></device-info>";
			} else if (method.equals("GET") && path.equals("/query/active-app")) {
				// A running app is reported by its id attribute only; a Roku's own answer also
				// gives the app's name, type and version.
				body = "<active-app>" + (activeApp == null ? "<app>Roku</app>" : "<app id=\"" + activeApp + "\"/>") + "</active-app>";
			} else if (method.equals("POST") && path.startsWith("/keypress/")) {
				if (path.equals("/keypress/Home")) {
					activeApp = null;
				}
			} else if (method.equals("POST") && path.startsWith("/launch/")) {
				activeApp = path.substring("/launch/".length());
			} else {
				status = 404;
			}
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
