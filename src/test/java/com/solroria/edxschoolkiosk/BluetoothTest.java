/*
 * Tests the three kinds of Bluetooth scanning MainActivity offers. Each test feeds LE adverts
 * straight into the scan callback registered with the shadow adapter and reads the engine calls
 * that follow. The beacon and IPT scans each turn one advert into a JSON report. The BT007 test
 * follows a rope through scanning, connection, service discovery, counter notifications and a
 * dropped link, driving each step through the GATT callback the app registered.
 */
package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class BluetoothTest extends EngineTest {
    private static final String ROPE = "C4:7C:8D:6A:00:01";

    /**
     * Lets byte values be written as ints such as 0xff without a cast on each one; the cast keeps
     * only the low eight bits of each value.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    /** The advert as the adapter's LE scan delivers it. */
    private static void advert(BluetoothDevice device, int rssi, byte[] record) {
        // Calls the scan callback the app registered with the adapter directly, as if the radio
        // had received the advert.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, rssi, record);
    }

    private static List<String> calls(String prefix) {
        return engine().stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void iBeaconAdvertGivesItsIdAndOtherRecordsNothing() throws Exception {
        MainActivity.callOpenBeacons();
        idle();
        BluetoothDevice beacon = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        advert(beacon, -70, bytes(2, 1, 6, 3, 3, 0xaa, 0xfe));
        byte[] ibeacon = bytes(2, 1, 6, 0x1a, 0xff, 0x4c, 0x00, 0x02, 0x15,
                0xe2, 0xc5, 0x6d, 0xb5, 0xdf, 0xfb, 0x48, 0xd2, 0xb0, 0x60, 0xd0, 0xf5, 0xa7, 0x10, 0x96, 0xe0,
                0x00, 0x01, 0x01, 0x02, 0xc5);
        advert(beacon, -59, ibeacon);
        // The first advert is not an iBeacon record, so only the second one may produce a report.
        List<String> reports = calls("bcReturn(");
        assertEquals(1, reports.size());
        // substring(9) drops the nine characters of "bcReturn(", and the last character dropped is
        // the closing parenthesis.
        JSONObject json = new JSONObject(reports.get(0).substring(9, reports.get(0).length() - 1));
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0:1:258", json.getString("uuid"));
        assertEquals(-59, json.getInt("rssi"));
        assertEquals(2, json.getInt("dist"));
    }

    @Test
    public void iptAdvertGivesMacCountAndBattery() throws Exception {
        MainActivity.callOpenScanIPT();
        idle();
        BluetoothDevice rope = ShadowBluetoothDevice.newInstance(ROPE);
        shadowOf(rope).setName("IPT\u667a\u80fd\u8df3\u7ef3");
        advert(rope, -60, bytes(2, 1, 6, 12, 0xff, 0x01, 0xc4, 0x7c, 0x8d, 0x6a, 0x00, 0x01, 0x34, 0x12, 0x00, 0x57));
        List<String> reports = calls("iptReturn(");
        assertEquals(1, reports.size());
        // Same stripping as for beacons, with the ten characters of "iptReturn(".
        JSONObject json = new JSONObject(reports.get(0).substring(10, reports.get(0).length() - 1));
        assertEquals("c47c8d6a0001", json.getString("rope_mac"));
        assertEquals(4660, json.getInt("rope_count"));
        assertEquals(0x57, json.getInt("battery"));
    }

    @Test
    public void bt007RopeIsScannedConnectedCountedAndReconnected() throws Exception {
        MainActivity.RopeSetScan(1);
        BluetoothDevice rope = ShadowBluetoothDevice.newInstance(ROPE);
        advert(rope, -50, bytes(2, 1, 6));
        // The same address advertised twice must be reported only once, because scanned devices
        // are kept by address.
        advert(rope, -52, bytes(2, 1, 6));
        assertEquals(List.of("onRopeScanedJNI(" + ROPE + ")"), calls("onRopeScanedJNI("));

        MainActivity.RopeConnect(ROPE);
        idle();
        // RopeConnect opens a GATT link on the scanned device; the test takes that link's callback
        // and plays the device side through it.
        BluetoothGatt gatt = shadowOf(rope).getBluetoothGatts().get(0);
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        // Both a successful connection and a successful service discovery are delivered before the
        // connected call is checked.
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        link.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        assertTrue(engine().contains("onRopeConnectedJNI(" + ROPE + ")"));

        // A random UUID means the app's handling cannot depend on which characteristic sent the
        // notification.
        BluetoothGattCharacteristic counter = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        byte[] tooShort = bytes(0x82, 0, 0, 0, 0, 0, 0, 0x2c, 0x01, 0);
        counter.setValue(tooShort);
        // A notification one byte shorter than the next one must produce no count update.
        link.onCharacteristicChanged(gatt, counter, tooShort);
        assertTrue(calls("onSkipCountUpdateJNI(").isEmpty());
        byte[] value = bytes(0x82, 0, 0, 0, 0, 0, 0, 0x2c, 0x01, 0, 0);
        counter.setValue(value);
        link.onCharacteristicChanged(gatt, counter, value);
        assertTrue(engine().contains("onSkipCountUpdateJNI(" + ROPE + ", 300)"));

        // After a good connection, a drop must be reported as a disconnect, and the reconnect
        // shows up as the device's GATT link count growing to two.
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(engine().contains("onRopeDisconnectedJNI(" + ROPE + ")"));
        assertEquals(2, shadowOf(rope).getBluetoothGatts().size());
    }
}
