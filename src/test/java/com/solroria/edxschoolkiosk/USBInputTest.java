/*
 * Feeds key events from named input devices into the activity. A QR scanner's or card reader's
 * keys are gathered into one engine call when Enter arrives, while keys from other devices are
 * left unconsumed. The QR scanner path is on until callSetUSBQRcodeEnable(0), and the card reader
 * needs callSetUSBBleCardEnable(1) first.
 */
package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.InputDevice;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowInputDevice;

public class USBInputTest extends EngineTest {
    /** Types keys (down and up, letters shifted) from the named device; true when all were consumed. */
    private boolean type(String deviceName, int... keyCodes) {
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed(deviceName);
        boolean consumed = true;
        for (int code : keyCodes)
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                // Letters carry META_SHIFT_ON so they come out upper case, which makes the AB12
                // sequence read "AB12".
                boolean letter = code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z;
                KeyEvent event = new KeyEvent(0, 0, action, code, 0, letter ? KeyEvent.META_SHIFT_ON : 0);
                shadowOf(event).setDevice(device);
                // Because of &=, a single event the activity does not consume makes the whole
                // result false.
                consumed &= app.dispatchKeyEvent(event);
            }
        return consumed;
    }

    private static final int[] AB12_ENTER = {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_1,
            KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER};

    @Test
    public void scannerKeysGiveOneCodeOnEnterWhileEnabled() {
        String scanner = "SuperLead 7130";
        assertTrue(type(scanner, AB12_ENTER));
        assertEquals("usbQRcodeReturn(AB12)", engine().get(engine().size() - 1));

        MainActivity.callSetUSBQRcodeEnable(0);
        idle();
        // Clears the log so the check below sees only what typing after disabling produced.
        LOG.delete();
        type(scanner, AB12_ENTER);
        assertFalse(engine().stream().anyMatch(l -> l.startsWith("usb")));
    }

    @Test
    public void cardReaderKeysGiveOneCodeAndOtherDevicesPassThrough() {
        String reader = "WCH.CN 7 Serial To HID";
        MainActivity.callSetUSBBleCardEnable(1);
        idle();
        type(reader, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ENTER);
        // The keyboard's key is expected to pass through unconsumed. Only one usb line, the card
        // code 90, is recorded overall.
        assertFalse(type("USB Keyboard", KeyEvent.KEYCODE_5));
        assertTrue(engine().contains("usbBleCardReturn(90)"));
        assertEquals(1, engine().stream().filter(l -> l.startsWith("usb")).count());
    }
}
