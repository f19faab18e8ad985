package com.evtelio;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import java.util.HashMap;

/**
 * Keeps the BT007 ropes seen by the scan and the ones connected, by address, and reports their
 * events to the subclass. An unknown address does nothing.
 */
public abstract class BT007HostAndroid {
    protected Activity act;
    private final HashMap<String, BluetoothDevice> scanned = new HashMap<String, BluetoothDevice>();
    private final HashMap<String, BT007RopeAndroid> ropes = new HashMap<String, BT007RopeAndroid>();

    public BT007HostAndroid(Activity act) {
        this.act = act;
    }

    public abstract void log(String TAG, String msg);
    public abstract void onRopeScaned(String os);
    public abstract void onRopeConnected(String os);
    public abstract void onRopeDisconnected(String os);
    public abstract void onSkipCountUpdate(String os, int count);

    public void checkAddRope(BluetoothDevice device) {
        String addr = device.getAddress();
        if (!scanned.containsKey(addr)) {
            scanned.put(addr, device);
            onRopeScaned(addr);
        }
    }

    public void connectRope(String addr) {
        BluetoothDevice device = scanned.get(addr);
        if (device == null || ropes.containsKey(addr))
            return;
        BT007RopeAndroid rope = new BT007RopeAndroid(act, this);
        ropes.put(addr, rope);
        rope.connect(device, addr);
    }

    public void querySkipCount(String addr) {
        BT007RopeAndroid rope = ropes.get(addr);
        if (rope != null)
            rope.sendRopeQueryToDevice();
    }

    public void resetRope(String addr) {
        BT007RopeAndroid rope = ropes.get(addr);
        if (rope != null)
            rope.sendRopeResetToDevice();
    }

    /** Called by a rope whose link dropped, before it reconnects. */
    public void removeRope(String addr) {
        if (ropes.containsKey(addr))
            onRopeDisconnected(addr);
    }
}
