/*
 * Hashes the first argument's UTF-8 bytes with SHA256 and prints the digest as hex, then lists
 * every device's type, serial number and label, freeing each device and finally the set.
 */
import net.belrerix.pki.Device;
import net.belrerix.pki.DeviceSet;
import net.belrerix.pki.Hash;

/** Prints the SHA256 digest of its argument, then lists the devices. */
public class Example {
    public static void main(String[] args) throws Exception {
        byte[] digest = Hash.computeHash(Hash.SHA256, args[0].getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Each byte becomes two lowercase hex digits, and a negative byte is printed unsigned,
            // so -1 gives ff.
            hex.append(String.format("%02x", b));
        }
        System.out.println("SHA256: " + hex);

        DeviceSet devices = new DeviceSet(Device.ANY_DEVICE, 0);
        for (int i = 0; i < devices.count(); i++) {
            Device device = devices.get(i);
            System.out.println(device.getType() + " " + device.getSerialNumber() + " " + device.getLabel());
            device.free();
        }
        devices.free();
    }
}
