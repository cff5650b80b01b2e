/*
 * Runs discovery on the interface named by the first argument and prints each event the callback
 * reports. After five seconds it prints every device found, with its services and icons, looks the
 * first one up again by ID, then stops and finalizes.
 */
import com.draratro.cfwif.devicediscover.DeviceDiscover;
import com.draratro.cfwif.devicediscover.DeviceInfo;
import com.draratro.cfwif.devicediscover.IconInfo;
import com.draratro.cfwif.devicediscover.ServiceInfo;

/**
 * Discover
 * @brief Lists the UPnP/DLNA devices found on one network interface
 *        java -cp target/classes -Djava.library.path=target example/Discover.java lo
 */
public class Discover {

	public static void main(String[] args) throws InterruptedException {
		// With no argument, args[0] throws before anything starts.
		DeviceDiscover discover = new DeviceDiscover(args[0], null);

		discover.SetDeviceStatusCallback((EventType, UpdateInfo) ->
				System.out.println("Event " + EventType + ": " + UpdateInfo.DeviceName
						+ " " + UpdateInfo.DeviceId + " state " + UpdateInfo.DeviceState));
		discover.Initialize();
		if (discover.Start() != DeviceDiscover.DD_SUCCESS) {
			System.out.println("Start failed on " + args[0]);
			// Finalize still pairs with the Initialize above when Start fails.
			discover.Finalize();
			return;
		}
		// Only devices found during this wait are seen by the count and list below.
		Thread.sleep(5000);

		int count = discover.GetNumOfDevices(null);
		System.out.println("Devices: " + count);
		// Asks for up to count devices from index 0, with no type filter.
		DeviceInfo[] list = discover.GetDeviceList(0, count, null);
		for (DeviceInfo info : list) {
			System.out.println(info.DeviceName + " (" + info.DeviceType + ") at "
					+ info.IpAddress + ":" + info.PortNumber + ", " + info.DeviceId);
			for (ServiceInfo service : info.Service) {
				System.out.println("  service " + service.ServiceType + ", control " + service.ControlUrl);
			}
			for (IconInfo icon : info.IconList) {
				System.out.println("  icon " + icon.Mimetype + " " + icon.Width + "x" + icon.Height + " " + icon.URL);
			}
		}
		if (list.length > 0) {
			// The device may leave after the list is taken, so this lookup can give null.
			DeviceInfo first = discover.GetDeviceInfo(list[0].DeviceId);
			System.out.println("Looked up " + list[0].DeviceId + ": " + (first == null ? "gone" : first.DeviceName));
		}

		discover.Stop();
		discover.Finalize();
	}
}
