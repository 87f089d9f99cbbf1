/*
 * Tests device enumeration, lookup, PINs, locking, data objects, random numbers and hashing on the
 * software device SW0001, the USB key UK0001 and the pseudo device. Each test gets the USB key
 * from findUsbKey and frees it afterwards. The PIN test ends with the user PIN back at 12345678,
 * so later logins still work.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DeviceTest {
    /** The stand-in USB key's type; no stand-in device has type 1. */
    static final int USB_KEY_TYPE = 5;
    Device key;

    @Before
    public void findUsbKey() {
        key = Device.findDevice(Device.ANY_DEVICE, "UK0001", 0);
    }

    @After
    public void freeUsbKey() {
        key.free();
    }

    @Test
    public void enumeratesDevicesByTypeAndUsbIds() throws Exception {
        DeviceSet all = new DeviceSet(Device.ANY_DEVICE, 0);
        // The set lists the software device and then the USB key; an index past the end gives null
        // rather than throwing.
        assertEquals(2, all.count());
        Device first = all.get(0);
        assertEquals("SW0001", first.getSerialNumber());
        assertEquals("UK0001", all.get(1).getSerialNumber());
        assertNull(all.get(2));
        all.free();
        // Freeing the set empties it, but a Device already taken from it keeps working.
        assertEquals(0, all.count());
        assertEquals("SW0001", first.getSerialNumber());

        DeviceSet keys = new DeviceSet(USB_KEY_TYPE, Device.DEVICE_FLAG_SILENT);
        assertEquals(1, keys.count());
        assertEquals("UK0001", keys.get(0).getSerialNumber());
        // The three-argument form filters by USB ids, so only the matching pair finds the key, and
        // a type no device has gives an empty set.
        DeviceSet usb = new DeviceSet(0x1234, 0x0001, 0);
        assertEquals("UK0001", usb.get(0).getSerialNumber());
        assertEquals(0, new DeviceSet(0x1234, 0x0002, 0).count());
        assertEquals(0, new DeviceSet(1, 0).count());
    }

    @Test
    public void findsDevicesAndReadsTheirInfo() {
        assertEquals(USB_KEY_TYPE, key.getType());
        assertEquals("USB Key", key.getLabel());
        assertEquals(Device.DEVICE_CLASS_USB, key.getDeviceClass());
        assertTrue(key.mustLogin());
        // Both type and serial must match, so the USB key's serial under the software type finds
        // nothing.
        assertNull(Device.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, "UK0001", 0));
        assertEquals("SW0001", Device.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, "", 0).getSerialNumber());

        Device pseudo = Device.getPseudoDevice();
        assertEquals("PSEUDO", pseudo.getSerialNumber());
        assertEquals("虚拟密码设备", pseudo.getLabel());
        assertEquals(Device.DEVICE_CLASS_BUILDIN, pseudo.getDeviceClass());
        assertFalse(pseudo.mustLogin());

        Device copy = (Device) pseudo.clone();
        pseudo.free();
        // A freed Device reports type -1 and its clone returns null, while a clone made before
        // free keeps working.
        assertEquals(-1, pseudo.getType());
        assertEquals("", pseudo.getSerialNumber());
        assertNull(pseudo.clone());
        assertEquals("PSEUDO", copy.getSerialNumber());
        assertFalse(copy.mustLogin());
    }

    @Test
    public void wrongPinsLockAndTheSoPinUnlocks() throws Exception {
        // One wrong PIN drops retries to 5 and a right PIN restores 6. Six wrong PINs reach 0, and
        // after that even the right PIN fails.
        assertFalse(key.verifyPwd(Device.USER_PWD, "00000000"));
        assertEquals(5, key.getPwdRetryNumber(Device.USER_PWD, false));
        assertTrue(key.verifyPwd(Device.USER_PWD, "12345678"));
        assertEquals(6, key.getPwdRetryNumber(Device.USER_PWD, false));
        for (int i = 0; i < 6; i++) {
            assertFalse(key.verifyPwd(Device.USER_PWD, "00000000"));
        }
        assertFalse(key.verifyPwd(Device.USER_PWD, "12345678"));
        assertEquals(0, key.getPwdRetryNumber(Device.USER_PWD, false));

        // A wrong SO PIN costs an SO retry. The right SO PIN sets the user PIN to 1111 and
        // restores both counters to 6, and changePwd then puts 12345678 back.
        assertFalse(key.unlockPwd(Device.USER_PWD, "00000000", "1111"));
        assertEquals(5, key.getPwdRetryNumber(Device.SO_PWD, false));
        assertTrue(key.unlockPwd(Device.USER_PWD, "87654321", "1111"));
        assertEquals(6, key.getPwdRetryNumber(Device.SO_PWD, false));
        assertEquals(6, key.getPwdRetryNumber(Device.USER_PWD, false));
        assertFalse(key.changePwd(Device.USER_PWD, "12345678", "2222"));
        assertTrue(key.changePwd(Device.USER_PWD, "1111", "12345678"));
        assertTrue(key.verifyPwd(Device.USER_PWD, "12345678"));
    }

    @Test
    public void lockMakesASecondThreadWait() throws Exception {
        CountDownLatch locked = new CountDownLatch(1);
        key.lock();
        Thread other = new Thread(() -> {
            try {
                key.lock();
                locked.countDown();
                key.unlock();
            } catch (PkiException e) {
            }
        });
        other.start();
        // The second thread blocks in lock while this thread holds it, so the latch stays closed
        // for 200 ms and opens only after unlock.
        assertFalse(locked.await(200, TimeUnit.MILLISECONDS));
        key.unlock();
        assertTrue(locked.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void dataObjectsKeepTheirBounds() throws Exception {
        key.createData(7, "0a0B", 4);
        try {
            key.writeData(7, new byte[] {1, 2, 3});
            byte[] buf = new byte[6];
            // Asking for 10 bytes returns the object's 4: the 3 written bytes and a trailing zero
            // land at offsets 1 to 4, leaving buf[0] and buf[5] zero.
            assertEquals(4, key.readData(7, buf, 1, 10));
            assertArrayEquals(new byte[] {0, 1, 2, 3, 0, 0}, buf);
            assertEquals(2, key.readData(7, buf, 0, 2));
            // Writing 5 bytes exceeds the size 4 given at creation, and creating id 7 again is
            // refused while it exists.
            assertThrows(JniException.class, () -> key.writeData(7, new byte[5]));
            assertThrows(JniException.class, () -> key.createData(7, "00", 1));
        } finally {
            key.deleteData(7);
        }
        assertThrows(JniException.class, () -> key.readData(7, new byte[1], 0, 1));
        // A non-hex character or an odd length in the second argument fails with PkiException.
        assertThrows(PkiException.class, () -> key.createData(8, "0g", 1));
        assertThrows(PkiException.class, () -> key.createData(8, "abc", 1));
    }

    @Test
    public void randomAndDigestsComeFromTheDevice() throws Exception {
        byte[] random = key.generateRandom(16);
        assertEquals(16, random.length);
        // Two draws must differ; a length of zero gives an empty array and a negative length
        // throws.
        assertFalse(java.util.Arrays.equals(random, key.generateRandom(16)));
        assertEquals(0, key.generateRandom(0).length);
        assertThrows(PkiException.class, () -> key.generateRandom(-1));

        Hash hash = key.newHash(Hash.SM3);
        hash.update("abc".getBytes());
        assertArrayEquals(Hash.computeHash(Hash.SM3, "abc".getBytes()), hash.doFinal());
        assertNull(key.newHash(0x8000));
    }
}
