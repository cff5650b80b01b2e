/*
 * Tests DeviceDiscover against UpnpDevice instances on the loopback interface. initialize builds
 * the discoverer with a callback that queues the event type, device name, state and current device
 * count, and next() takes these in order. tearDown closes every device made through device() and
 * finalizes discover, so each test must assign discover first. The tests cover Start and Stop
 * codes, failure without Initialize or with an unknown interface, add, update and remove events,
 * and listing, filtering, lookup, clearing and search.
 */
package com.draratro.cfwif.devicediscover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import upnp.UpnpDevice;

/** Runs on the interface lo only, so that no SSDP multicast leaves this machine. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoverTest {
	/**
	 * Filled from the callback and drained by next(); poll can wait for an event that has not
	 * arrived yet.
	 */
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
	/**
	 * Keeps every device made through device() so tearDown can close each one.
	 */
	private final List<UpnpDevice> devices = new ArrayList<>();
	private DeviceDiscover discover;

	private DeviceDiscover initialize(String netif) {
		discover = new DeviceDiscover(netif, null);
		// The listener calls back into the library, as the list lock is released before posting.
		discover.SetDeviceStatusCallback((type, info) ->
				events.add(new Object[] {type, info.DeviceName, info.DeviceState, discover.GetNumOfDevices(null)}));
		discover.Initialize();
		return discover;
	}

	private UpnpDevice device(String type, String udn, String name) throws Exception {
		UpnpDevice device = new UpnpDevice("lo", type, udn, name);
		devices.add(device);
		return device;
	}

	/** The next event's type, device name, state and the count of devices then. */
	private Object[] next() throws InterruptedException {
		// Gives null after ten seconds with no event, so the assertion that follows fails instead
		// of hanging.
		return events.poll(10, TimeUnit.SECONDS);
	}

	@After
	public void tearDown() {
		// Closing the socket ends each device's answer loop and stops its HTTP server.
		devices.forEach(UpnpDevice::close);
		discover.Finalize();
	}

	@Test
	public void startsAndStops() {
		initialize("lo");
		assertEquals(DeviceDiscover.DD_SUCCESS, discover.Start());
		// A second Start while running, or Stop while stopped, gives DD_FAILED.
		assertEquals(DeviceDiscover.DD_FAILED, discover.Start());
		assertEquals(DeviceDiscover.DD_SUCCESS, discover.Stop());
		assertEquals(DeviceDiscover.DD_FAILED, discover.Stop());
	}

	@Test
	public void failsWithoutInterfaceOrInitialize() {
		// Without Initialize, every call fails: counts and codes give DD_FAILED, list and lookup
		// give null.
		discover = new DeviceDiscover("lo", null);
		assertEquals(DeviceDiscover.DD_FAILED, discover.Start());
		assertEquals(DeviceDiscover.DD_FAILED, discover.GetNumOfDevices(null));
		assertNull(discover.GetDeviceList(0, 10, null));
		assertNull(discover.GetDeviceInfo("uuid:any"));
		assertEquals(DeviceDiscover.DD_FAILED, discover.RemoveAllDeviceList());
		assertEquals(DeviceDiscover.DD_FAILED, discover.SearchDevice(null));
		// With an interface that does not exist, Start and Stop fail even after Initialize.
		initialize("nosuch0");
		assertEquals(DeviceDiscover.DD_FAILED, discover.Start());
		assertEquals(DeviceDiscover.DD_FAILED, discover.Stop());
	}

	@Test
	public void notifiesArrivalUpdateAndDeparture() throws Exception {
		initialize("lo").Start();
		UpnpDevice first = device("MediaServer", "uuid:dd-test-1", "First");
		first.alive();
		assertArrayEquals(new Object[] {DeviceDiscover.EVENT_TYPE_ADDED, "First", 1, 1}, next());
		// The same LOCATION again changes nothing, so the next event is the new one's.
		first.alive();
		// Same UDN with a new HTTP port, and so a new LOCATION, updates the one entry to the name
		// Second instead of adding a device.
		device("MediaServer", "uuid:dd-test-1", "Second").alive();
		assertArrayEquals(new Object[] {DeviceDiscover.EVENT_TYPE_UPDATED, "Second", 1, 1}, next());
		// The byebye is matched by UDN, so the removed entry still carries the updated name
		// Second, and the count drops to 0.
		first.byebye();
		assertArrayEquals(new Object[] {DeviceDiscover.EVENT_TYPE_REMOVED, "Second", 2, 0}, next());
	}

	@Test
	public void listsLooksUpSearchesAndClears() throws Exception {
		// This device never announces, so it can be found only by answering a search sent after
		// Start.
		device("MediaServer", "uuid:dd-test-server", "Server");
		initialize("lo").Start();
		assertEquals("Server", next()[1]);
		device("MediaRenderer", "uuid:dd-test-renderer", "Renderer").alive();
		assertEquals("Renderer", next()[1]);

		assertEquals(2, discover.GetNumOfDevices(null));
		// Of the two devices, only the renderer matches MediaRenderer, so the count is 1 despite
		// the null entry.
		assertEquals(1, discover.GetNumOfDevices(new String[] {null, "MediaRenderer"}));
		// An empty filter array takes all types, and index 0 is the server, found first.
		DeviceInfo server = discover.GetDeviceList(0, 1, new String[0])[0];
		assertEquals("urn:schemas-upnp-org:device:MediaServer:1", server.DeviceType);
		assertEquals("uuid:dd-test-server", server.DeviceId);
		assertEquals("127.0.0.1", server.IpAddress);
		assertEquals("ssdp:alive", server.DeviceState);
		// The port is whatever the system gave the device's HTTP server, since it binds port 0.
		assertEquals("http://127.0.0.1:" + server.PortNumber + "/description.xml", server.DeviceDescriptionURL);
		assertArrayEquals(new String[] {"DMS-1.50", "M-DMS-1.50"}, server.X_DLNADOC);
		assertEquals("/cm/control", server.Service[0].ControlUrl);
		assertEquals(48, server.IconList[0].Width);
		// Index 1 skips the server. Index 2 equals the size and gives an empty array, while -1
		// gives null.
		assertEquals("Renderer", discover.GetDeviceList(1, 1, null)[0].DeviceName);
		assertEquals(0, discover.GetDeviceList(2, 1, null).length);
		assertNull(discover.GetDeviceList(-1, 1, null));
		assertEquals("Server", discover.GetDeviceInfo("uuid:dd-test-server").DeviceName);
		assertNull(discover.GetDeviceInfo("uuid:unknown"));

		// Both REMOVED events see a count of 0, so the list is emptied before the first event is
		// posted.
		assertEquals(DeviceDiscover.DD_SUCCESS, discover.RemoveAllDeviceList());
		assertEquals(0, discover.GetNumOfDevices(null));
		assertArrayEquals(new Object[] {DeviceDiscover.EVENT_TYPE_REMOVED, "Server", 0, 0}, next());
		assertArrayEquals(new Object[] {DeviceDiscover.EVENT_TYPE_REMOVED, "Renderer", 0, 0}, next());

		// Only the renderer answers, so exactly one device returns and no second event comes
		// within a second.
		assertEquals(DeviceDiscover.DD_SUCCESS, discover.SearchDevice("MediaRenderer"));
		assertEquals("Renderer", next()[1]);
		assertNull(events.poll(1, TimeUnit.SECONDS));
		assertEquals(1, discover.GetNumOfDevices(null));
	}
}
