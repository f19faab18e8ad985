/*
 * Connects to one Bluetooth LE device over GATT, enables notifications on its characteristics and
 * turns incoming frames that start with 0x82 into a count passed to the host callback. connect
 * opens the GATT link on the UI thread. onConnectionStateChange then either starts service
 * discovery or closes the link and reconnects, and onServicesDiscovered queues one
 * notification-enable descriptor write for each descriptor of every notifiable characteristic.
 * Reads, writes and descriptor writes go through a RunQueue so that only one GATT operation is
 * outstanding, and each completion callback calls ioqueuepoll to start the next one.
 * mBluetoothGatt, device, connected and connectwait are shared between the GATT callbacks and the
 * runnables posted to the UI thread.
 */
package com.evtelio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Calendar;
import java.util.List;

public class BT007RopeAndroid  {
    private static final String TAG = "BT007RopeAndroid";
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice device;
    private String mBluetoothDeviceAddress;
    /**
     * Only while this is true does HiPri ask for high connection priority before each queued GATT
     * operation.
     */
    boolean lollipop = false;

    private Activity act;
    private BT007HostAndroid cb;

    private static final String UU = "";

    /**
     * Countdown that stops connect from opening a new link while an attempt is pending. It is set
     * to 30 when an attempt starts, lowered by one on each connect call, and reset to 0 by any
     * connection-state callback.
     */
    int connectwait = 0;

    /**
     * Returns true for every UUID, so onServicesDiscovered scans the characteristics of every
     * service.
     */
    public boolean isUU(String uu) {
        return true;
    }

    /**
     * Queued read whose result arrives in onCharacteristicRead, which then polls the queue for the
     * next task.
     */
    class SeqReadChar implements Runnable {
        BluetoothGattCharacteristic chr;

        public SeqReadChar(BluetoothGattCharacteristic chr) {
            this.chr = chr;
        }

        @Override
        public void run() {
            logOnUiThread(TAG, " SeqReadChar() " + chr.getUuid().toString() + chrPropStr(chr.getProperties()));
            THi(mBluetoothGatt.readCharacteristic(chr), "RQRead() " + chr.getUuid().toString() + chrPropStr(chr.getProperties()));
        }
    }

    /**
     * Queued write that pushwrite accepts only for characteristics with the write property;
     * onCharacteristicWrite starts the next task when the device answers.
     */
    class SeqWriteChr implements Runnable {
        public byte[] bytes;
        public BluetoothGattCharacteristic chr;

        public SeqWriteChr(BluetoothGattCharacteristic chr, byte[] bytes) {
            this.bytes = bytes;
            this.chr = chr;
        }

        @Override
        public void run() {
            THi(chr.setValue(bytes), "writeSetVal");
            THi(mBluetoothGatt.writeCharacteristic(chr), "");
        }
    }

    /**
     * Queued descriptor write that stores the notification-enable value; onDescriptorWrite polls
     * the queue once the write completes.
     */
    class SeqNotiChr implements Runnable {
        BluetoothGattDescriptor desc;

        public SeqNotiChr(BluetoothGattDescriptor desc) {
            this.desc = desc;
        }

        @Override
        public void run() {
            THi(desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE), "AllSetVal");
            THi(mBluetoothGatt.writeDescriptor(desc), "AllWriteDes");
        }
    }

    RunQueue ioqueue;

    public BT007RopeAndroid(Activity act, BT007HostAndroid cb) {
        this.act = act;
        this.cb = cb;
        ioqueue = new RunQueue(this.act);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Called from GATT completion callbacks. It waits 100 ms on the calling thread, then runs poll
     * on the UI thread, where every queued task executes.
     */
    public void ioqueuepoll() {
        sleep(100);
        act.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ioqueue.poll();
                    }
                }
        );
    }

    /**
     * Reads four bytes starting at s as a little-endian value, so the caller must keep s+3 inside
     * the array. For example, 0x2C,0x01,0x00,0x00 gives 44 + 256 = 300, and a top byte of 0x80 or
     * more makes the int negative.
     */
    protected int bytes2u32(byte[] bytes, int s) {
        return ( toUnsignedShifted(bytes[s], 0) + toUnsignedShifted(bytes[s + 1], 8) + toUnsignedShifted(bytes[s + 2], 16) + toUnsignedShifted(bytes[s + 3], 24) );
    }

    /**
     * Handles data from reads and notifications. Frames starting with 0x85 are dropped silently,
     * and frames shorter than 11 bytes or starting with any other byte than 0x82 are logged and
     * dropped. For 0x82 frames, the count in bytes 7 to 10 goes to the host on the UI thread.
     */
    protected void readChrData(final byte[] bytes) {
        final int len = (bytes != null) ? bytes.length : 0;
        if (len > 0 && bytes[0] == -123)    //bytes[0]==0x85
            return;
        if (len < 11){
            logOnUiThread(TAG, "readChrData null or len < 11 " + bytes2str(bytes));
            return;
        }
        if (bytes[0] != -126)   //0x82，命令读取蓝牙跳绳累计跳数
        {
            logOnUiThread(TAG, "readChrData [0]!=x82 " + bytes[0] + "<>-126" );
            return;
        }
        // The length check above guarantees that indexes 7 to 10 exist.
        final int _num_skip = bytes2u32(bytes, 7);

        act.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        cb.onSkipCountUpdate(mBluetoothDeviceAddress, _num_skip);
                    }
                }
        );
    }

    /**
     * A characteristic without PROPERTY_WRITE is skipped silently, including one that only allows
     * writes without response.
     */
    protected void pushwrite(SeqWriteChr swrite) {
        BluetoothGattCharacteristic chr = swrite.chr;
        int prop = chr.getProperties();
        boolean bWRsp = ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0);
        if (!bWRsp)
            return;
        ioqueue.push(swrite);
    }

    protected void pushread(BluetoothGattCharacteristic chr) {
        int prop = chr.getProperties();
        boolean bRead = ((prop & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
        if (!bRead)
            return;
        ioqueue.push(new SeqReadChar(chr));
    }

    /**
     * Turns on local delivery of notifications at once, then queues one descriptor write per
     * descriptor; a characteristic with no descriptors queues nothing.
     */
    protected void pushnotichr(BluetoothGattCharacteristic chr) {
        THi(mBluetoothGatt.setCharacteristicNotification(chr, true), "AllNoti");
        for (BluetoothGattDescriptor dsc : chr.getDescriptors()) {
            ioqueue.push(new SeqNotiChr(dsc));
        }
    }


    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newstat) {
            super.onConnectionStateChange(gatt, status, newstat);
            logOnUiThread(TAG, "onConnectionStateChange() st=" + status + ", newst==" + newstat + ", gatt=" + (mBluetoothGatt == gatt));

            if (mBluetoothGatt != gatt)
                return;

            // A link counts as connected only when a successful status comes with the connected
            // state.
            connected = status == BluetoothGatt.GATT_SUCCESS && newstat == BluetoothProfile.STATE_CONNECTED;

            // Because && binds tighter than ||, the link closes when it is neither connected nor
            // connecting, or whenever the new state is disconnected. For example, a failed status
            // that reports the connected state also closes.
            final boolean toClose = !connected && newstat != BluetoothProfile.STATE_CONNECTING || newstat == BluetoothProfile.STATE_DISCONNECTED;

            act.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Each state change ends the countdown, so the reconnect below is not
                            // held back by connect.
                            connectwait = 0;
                            logOnUiThread(TAG, "onConnectionStateChange() connected=" + connected + ", constate=" + newstat + ", status=" + status);
                            if (connected) {
                                // Blocks the queue so that any task pushed before discovery
                                // finishes waits instead of running against an empty service list.
                                ioqueue.clearAndBlock();
                                mBluetoothGatt.discoverServices();
                            }

                            if (toClose) {
                                gatt.disconnect();
                                gatt.close();
                                cb.removeRope(device.getAddress());
                                ioqueue.clear();

                                // connected is false and connectwait is 0 here, so connect opens a
                                // new GATT link to the same device straight away.
                                connect(device, mBluetoothDeviceAddress);
                            }
                        }
                    }
            );
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);
            if (mBluetoothGatt != gatt)
                return;

            // Blocking first means the descriptor writes pushed below are only queued; ioqueuepoll
            // then starts the first one, or marks the queue idle if nothing was pushed.
            ioqueue.clearAndBlock();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService gattService : mBluetoothGatt.getServices())     //iterate servs
                {
                    String uu = gattService.getUuid().toString();
                    if (!isUU(uu))
                        continue;

                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        if (canNotiChr(gattCharacteristic)) {
                            pushnotichr(gattCharacteristic);
                        }
                    }
                }
            }
            ioqueuepoll();
            logOnUiThread(TAG, "onServicesDiscovered() status=" + status + "onServicesDiscovered()");

            act.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The host is told about the connection even when discovery returned a
                            // failure status.
                            cb.onRopeConnected(device.getAddress());
                        }
                    }
            );
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic chr, int status) {
            super.onCharacteristicRead(gatt, chr, status);
            if (mBluetoothGatt != gatt)
                return;

            final String str = chr.getUuid().toString() + " " + chrPropStr(chr.getProperties());
            final String dat = bytes2str(chr.getValue());
            // The value is parsed whatever the status, and the queue moves on either way.
            readChrData(chr.getValue());
            if (status != BluetoothGatt.GATT_SUCCESS)
                logOnUiThread(TAG, "onCharacteristicRead() status=" + status + "" + str + ", data=" + dat);
            ioqueuepoll();
        }

        @Override
        // result of a characteristic notification
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic chr) {
            // Notifications do not complete a queued operation, so this callback does not poll the
            // queue.
            super.onCharacteristicChanged(gatt, chr);
            if (mBluetoothGatt != gatt)
                return;

            readChrData(chr.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic chr, int status) {
            super.onCharacteristicWrite(gatt, chr, status);
            if (mBluetoothGatt != gatt)
                return;
            if (status != BluetoothGatt.GATT_SUCCESS)
                logOnUiThread(TAG, "onCharacteristicWrite() =" + status + "" + chr.toString());
            ioqueuepoll();
        }


        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            if (mBluetoothGatt != gatt)
                return;

            if (status != BluetoothGatt.GATT_SUCCESS)
                logOnUiThread(TAG, "onDescriptorRead() =" + status + ", " + gatt.toString() + ", " + descriptor.toString());
            ioqueuepoll();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Like the other completion callbacks, this one polls even after a failure, so the
            // remaining queued tasks are not left waiting.
            super.onDescriptorWrite(gatt, descriptor, status);
            if (mBluetoothGatt != gatt)
                return;
            if (status != BluetoothGatt.GATT_SUCCESS)
                logOnUiThread(TAG, "onDescriptorWrite() ok=" + (status == BluetoothGatt.GATT_SUCCESS) + "(" + status + "), " + gatt.toString() + ", " + descriptor.toString());
            ioqueuepoll();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            if (mBluetoothGatt != gatt)
                return;

            if (status != BluetoothGatt.GATT_SUCCESS)
                logOnUiThread(TAG, "onReliableWriteCompleted() =" + status + ", " + gatt.toString());
            ioqueuepoll();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (mBluetoothGatt != gatt)
                return;
            if (status != BluetoothGatt.GATT_SUCCESS)
                logOnUiThread(TAG, "onReadRemoteRssi() =" + status + ", " + rssi + ", " + gatt.toString());
            ioqueuepoll();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (mBluetoothGatt != gatt)
                return;

            if (status != BluetoothGatt.GATT_SUCCESS)
                logOnUiThread(TAG, status + ", " + mtu + ", " + gatt.toString());
            ioqueuepoll();
        }
    };


    private boolean connected = false;

    /**
     * device and address are stored before the null check, so they change even when false is
     * returned. While the countdown runs or a link is up, it returns true without connecting.
     * Otherwise it closes any old GATT object and opens a new one with auto-connect on the UI
     * thread. For example, a call made while connectwait is 30 only lowers the count to 29.
     */
    public boolean connect(BluetoothDevice dev, String connectedRopeAddr) {
        mBluetoothDeviceAddress = connectedRopeAddr;
        device = dev;
        if (device == null)
            return false;

        if (connectwait > 0) connectwait--;
        if (connectwait <= 0 && !connected) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
            connectwait = 30;
            act.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            mBluetoothGatt = device.connectGatt(act, true, mGattCallback); //true: autoc
                        }
                    }
            );
        }
        return true;
    }

    /**
     * Relies on the service list from a finished discovery. Each writable characteristic gets its
     * own queued write, and all of them share the same array.
     */
    protected void sendToAllServiceOfDevice(byte[] sd) {
        for (BluetoothGattService service : mBluetoothGatt.getServices())
            for (BluetoothGattCharacteristic chr : service.getCharacteristics()) {
                pushwrite(new SeqWriteChr(chr, sd));
            }
    }

    public void sendRopeQueryToDevice() {
        byte[] sd = {};
        // write:
        sendToAllServiceOfDevice(sd);
    }

    public void sendRopeResetToDevice() {
        Calendar cal = Calendar.getInstance();
        int nYear = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to give 1 to 12.
        int nMonth = cal.get(Calendar.MONTH) + 1;
        int nDay = cal.get(Calendar.DAY_OF_MONTH);
        int nHour = cal.get(Calendar.HOUR_OF_DAY);
        int nMin = cal.get(Calendar.MINUTE);
        int nSec = cal.get(Calendar.SECOND);

        // After the leading byte, the clock is packed as seconds, minutes, hours, day, month and
        // year minus 2000, one byte each. The five calls below queue their writes in this order,
        // each waiting for the previous completion.
        byte[] sd0 = {49, (byte) nSec, (byte) nMin, (byte) nHour, (byte) nDay, (byte) nMonth, (byte) (nYear - 2000),};
        byte[] sd3 = {51,};

        // write:
        sendToAllServiceOfDevice(sd3);
        sendToAllServiceOfDevice(sd0);
        sendToAllServiceOfDevice(sd3);
        sendToAllServiceOfDevice(new byte[]{});
        sendToAllServiceOfDevice(sd3);
    }

    // utilities:
    protected void sleep(int ms) {
        // Interrupts and other exceptions are swallowed, so the pause can end early without any
        // notice.
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    private void log(String tag, String msg) {
        cb.log(tag, msg);
    }

    public void logOnUiThread(final String tag, final String msg)
    {
    }

    /**
     * Requests high connection priority only while lollipop is set, and only logs the result.
     */
    public void HiPri() {
        if (lollipop) {
            T(mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH), "requestConnectionPriority");
        }
    }

    /**
     * Asks for priority first, then returns bb unchanged and logs ss when bb is false.
     */
    public boolean THi(boolean bb, String ss) {
        HiPri();
        return T(bb, ss);
    }

    public boolean T(boolean bb, String ss) {
        if (!bb)
            logOnUiThread(TAG, "Fail!! " + ss);
        return bb;
    }

    @SuppressWarnings("deprecation")
    String bytes2str(byte[] bytes) {
        if (bytes == null)
            return "" + "";
        if (bytes.length <= 0)
            return "" + bytes.length + ")";
        StringBuilder stringBuilder = new StringBuilder(bytes.length);
        for (byte byteChar : bytes)
            stringBuilder.append(String.format("", byteChar));

        return "" + bytes.length + "] = " + stringBuilder.toString() + "\n" + new String(bytes);
    }

    /**
     * Maps a signed byte to 0..255 before shifting. For example, -1 becomes 255, and 255 << 8
     * gives 65280.
     */
    int toUnsignedShifted(byte b, int shift) {
        int ret = b; // sign extended
        if (ret < 0) ret += 256; // unsign extended
        return (ret << shift);
    }

    /**
     * Builds one marker per property flag in a fixed order, from broadcast first to
     * write-without-response last.
     */
    protected String chrPropStr(int p) {
        return ("" + ((p & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0 ? "" : "_")
                + ((p & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0 ? "" : "_")
                + ((p & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 ? "" : "_")
                + ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ? "" : "_")
                + ((p & BluetoothGattCharacteristic.PROPERTY_READ) != 0 ? "" : "_")
                + ((p & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0 ? "" : "_")
                + ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ? "" : "_")
                + ((p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 ? "" : "_")
        );
    }

    public boolean canNotiChr(BluetoothGattCharacteristic chr) {
        int prop = chr.getProperties();
        boolean bNotiChr = ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0);
        return bNotiChr;
    }
}
