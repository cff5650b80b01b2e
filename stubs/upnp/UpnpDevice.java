/*
 * Stand-in for one UPnP/DLNA device on the local network, for the tests and the README's try. It
 * serves its description XML over HTTP, answers SSDP M-SEARCH requests and multicasts NOTIFY
 * alive and byebye on one interface; nothing stands behind its services or icon.
 * Run one: java stubs/upnp/UpnpDevice.java lo MediaServer "Living Room"
 */
package upnp;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.List;
import java.util.UUID;

public class UpnpDevice {
	private static final InetSocketAddress SSDP = new InetSocketAddress("239.255.255.250", 1900);

	private final String type;
	private final String udn;
	private final String location;
	private final MulticastSocket socket;
	private final HttpServer http;

	public UpnpDevice(String netif, String type, String udn, String friendlyName) throws IOException {
		this.type = "urn:schemas-upnp-org:device:" + type + ":1";
		this.udn = udn;
		NetworkInterface ni = NetworkInterface.getByName(netif);
		InetAddress addr = ni.inetAddresses().filter(a -> a instanceof Inet4Address).findFirst().orElseThrow();
		byte[] description = description(friendlyName).getBytes(UTF_8);
		http = HttpServer.create(new InetSocketAddress(addr, 0), 0);
		http.createContext("/description.xml", exchange -> {
			exchange.sendResponseHeaders(200, description.length);
			exchange.getResponseBody().write(description);
			exchange.close();
		});
		http.start();
		location = "http://" + addr.getHostAddress() + ":" + http.getAddress().getPort() + "/description.xml";
		socket = new MulticastSocket(SSDP.getPort());
		socket.setNetworkInterface(ni);
		socket.joinGroup(SSDP, ni);
		Thread thread = new Thread(this::answer, "UpnpDevice " + udn);
		thread.setDaemon(true);
		thread.start();
	}

	private String description(String friendlyName) {
		return """
				<?xml version="1.0" encoding="utf-8"?>
				<root xmlns="urn:schemas-upnp-org:device-1-0" xmlns:dlna="urn:schemas-dlna-org:device-1-0">
				<device>
				<deviceType>%s</deviceType>
				<friendlyName>%s</friendlyName>
				<manufacturer>Stand-in</manufacturer>
				<modelName>UpnpDevice</modelName>
				<UDN>%s</UDN>
				<dlna:X_DLNADOC>DMS-1.50</dlna:X_DLNADOC>
				<dlna:X_DLNADOC>M-DMS-1.50</dlna:X_DLNADOC>
				<iconList><icon><mimetype>image/png</mimetype><width>48</width><height>48</height>\
				<depth>24</depth><url>/icon.png</url></icon></iconList>
				<serviceList><service><serviceType>urn:schemas-upnp-org:service:ConnectionManager:1</serviceType>\
				<serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId><SCPDURL>/cm.xml</SCPDURL>\
				<controlURL>/cm/control</controlURL><eventSubURL>/cm/event</eventSubURL></service></serviceList>
				</device>
				</root>
				""".formatted(type, friendlyName, udn);
	}

	private void answer() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				String message = new String(packet.getData(), 0, packet.getLength(), UTF_8);
				// The value of the ST header, whatever its case
				String st = message.replaceAll("(?is).*\r\nST:[ \t]*([^\r]*).*", "$1");
				if (message.startsWith("M-SEARCH ") && List.of("ssdp:all", "upnp:rootdevice", udn, type).contains(st)) {
					// For ssdp:all this stub answers once, with the device type as ST, and the USN
					// is always udn::type. A UPnP device answers ssdp:all once per target (root
					// device, UUID and type) and builds the USN to match the ST.
					send("HTTP/1.1 200 OK\r\nEXT:", "ST: " + (st.equals("ssdp:all") ? type : st), packet.getSocketAddress());
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void send(String start, String kind, SocketAddress to) throws IOException {
		byte[] message = (start + "\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + location + "\r\n"
				+ kind + "\r\nUSN: " + udn + "::" + type + "\r\n\r\n").getBytes(UTF_8);
		socket.send(new DatagramPacket(message, message.length, to));
	}

	/**
	 * NOTIFY goes out once, for the device type only, with no SERVER header. A UPnP device
	 * announces its root device, UUID and type separately.
	 */
	private void announce(String nts) throws IOException {
		send("NOTIFY * HTTP/1.1\r\nHOST: " + SSDP.getHostString() + ":" + SSDP.getPort(), "NT: " + type + "\r\nNTS: " + nts, SSDP);
	}

	public void alive() throws IOException {
		announce("ssdp:alive");
	}

	public void byebye() throws IOException {
		announce("ssdp:byebye");
	}

	public void close() {
		socket.close();
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		UpnpDevice device = new UpnpDevice(args[0], args[1], "uuid:" + UUID.randomUUID(), args[2]);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				device.byebye();
			} catch (IOException e) {
				// leaving anyway
			}
			device.close();
		}));
		device.alive();
		System.out.println(device.udn + " at " + device.location + "; Ctrl+C to stop");
		Thread.currentThread().join();
	}
}
