// Stand-in for the iBeacon parser of an outside library (not served): it reads Apple's iBeacon
// advert (company 0x004C, type 0x02, length 0x15, 16-byte uuid, major, minor, tx power) wherever
// it sits in a scan record, and grades proximity by the distance that rssi gives against tx power.
package com.radiusnetworks.ibeacon;

public class IBeacon {
    public static final int PROXIMITY_UNKNOWN = 0;
    public static final int PROXIMITY_IMMEDIATE = 1;
    public static final int PROXIMITY_NEAR = 2;
    public static final int PROXIMITY_FAR = 3;

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;

    private IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    /** Null when the record holds no iBeacon advert. */
    public static IBeacon fromScanData(byte[] scanData, int rssi) {
        for (int i = 0; i + 25 <= scanData.length; i++) {
            if ((scanData[i] & 0xff) == 0x4c && scanData[i + 1] == 0x00
                    && scanData[i + 2] == 0x02 && scanData[i + 3] == 0x15) {
                StringBuilder uuid = new StringBuilder();
                for (int j = 0; j < 16; j++) {
                    if (j == 4 || j == 6 || j == 8 || j == 10)
                        uuid.append('-');
                    uuid.append(String.format("%02x", scanData[i + 4 + j] & 0xff));
                }
                int major = ((scanData[i + 20] & 0xff) << 8) | (scanData[i + 21] & 0xff);
                int minor = ((scanData[i + 22] & 0xff) << 8) | (scanData[i + 23] & 0xff);
                return new IBeacon(uuid.toString(), major, minor, scanData[i + 24], rssi);
            }
        }
        return null;
    }

    public String getProximityUuid() { return proximityUuid; }
    public int getMajor() { return major; }
    public int getMinor() { return minor; }
    public int getRssi() { return rssi; }

    /** Metres by the free-space path loss from the 1 m power (tx power) to rssi; -1 unknown. */
    private double getAccuracy() {
        if (rssi == 0 || txPower == 0)
            return -1;
        return Math.pow(10.0, (txPower - rssi) / 20.0);
    }

    public int getProximity() {
        double metres = getAccuracy();
        if (metres < 0)
            return PROXIMITY_UNKNOWN;
        if (metres < 0.5)
            return PROXIMITY_IMMEDIATE;
        return metres <= 4.0 ? PROXIMITY_NEAR : PROXIMITY_FAR;
    }
}
