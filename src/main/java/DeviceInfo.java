/**
 * Facts about the phone the MIDlet runs on.
 */
final class DeviceInfo {

	static boolean isSonyEricsson() {
		String platform = System.getProperty("microedition.platform");
		return platform != null && platform.startsWith("SonyEricsson");
	}
}
