/*
 * Drives the EscPosBridge plug-in by method name through the stub bridge and checks what each
 * method resolves or rejects with. Network printing is checked against a local listener on port
 * 9100. USB printing is checked against devices added to Robolectric's UsbManager shadow:
 * KernelUsbDevice gives them their ids, and RecordingUsbConnection records or fails their bulk
 * transfers. start gives each test a fresh MainActivity, and call blocks on the call's future, so
 * a method that never settles fails after 60 seconds.
 */
package com.almelia.agent;

import static android.hardware.usb.UsbConstants.USB_CLASS_HID;
import static android.hardware.usb.UsbConstants.USB_CLASS_PRINTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EscPosBridgePluginTest.KernelUsbDevice.class, EscPosBridgePluginTest.RecordingUsbConnection.class})
public class EscPosBridgePluginTest {
    /** Gives /dev/bus/usb/BBB/DDD the kernel's id, bus * 1000 + device. */
    @Implements(UsbDevice.class)
    public static class KernelUsbDevice {
        /**
         * Strips every non-digit and parses what is left, so /dev/bus/usb/001/003 becomes 001003,
         * that is 1003.
         */
        @Implementation
        protected static int getDeviceId(String name) {
            return Integer.parseInt(name.replaceAll("\\D", ""));
        }
    }

    /** Keeps what each bulk transfer sends, each followed by '|', or fails it while unplugged. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Static and never cleared by start; only unplugged is reset between tests.
         */
        static final StringBuffer sent = new StringBuffer();
        /**
         * A test sets this to make every transfer fail; start resets it to false before each test.
         */
        static boolean unplugged;

        /**
         * Returns -1, the value Android's bulkTransfer gives on failure, while unplugged;
         * otherwise reports the whole length as written. The '|' after each piece shows where the
         * plug-in split the data.
         */
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (unplugged) return -1;
            sent.append(new String(buffer, 0, length)).append('|');
            return length;
        }
    }

    private MainActivity activity;

    @Before
    public void start() {
        // Gives each test a new activity with its own bridge and plug-in, because setup runs
        // onCreate, which loads the plug-ins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecordingUsbConnection.unplugged = false;
    }

    private JSObject call(String method, JSObject options) throws Exception {
        // The stub bridge invokes the method by reflection; a reject then surfaces as an
        // ExecutionException and a call that never settles as a TimeoutException.
        PluginCall call = new PluginCall(options);
        activity.callPluginMethod("EscPosBridge", method, call);
        return call.outcome.get(60, TimeUnit.SECONDS);
    }

    private String rejection(String method, JSObject options) {
        // Fails unless the call is rejected, and returns the message given to reject, which the
        // stub carries in the exception's cause.
        return assertThrows(ExecutionException.class, () -> call(method, options)).getCause().getMessage();
    }

    /** Interface 0 has an IN endpoint, then the OUT one. */
    private void attach(int number, int interfaceClass, String product, int outPacketSize) {
        // The interface class is what the tests vary to make a device a printer or not. Endpoint
        // 0x81 is IN and 2 is OUT, both bulk (type 2), and the tests expect data split by the OUT
        // packet size.
        UsbInterface iface = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        iface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(2, 2, outPacketSize, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[] {iface});
        // A single-digit number gives /dev/bus/usb/001/00N and so deviceId 100N; productId is the
        // number too, and vendor 0x0416 appears as 1046 in the listing.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + number, 0x0416, number, 0, 0, 0, "Maker",
                product, "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // true gives the app permission for the device in the shadow UsbManager.
        Shadows.shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    // Adds ids 1002 (named, 64-byte OUT packets), 1003 (no product name, 16-byte packets) and 1004
    // (a HID keyboard).
    private void attachTwoPrintersAndAKeyboard() {
        attach(2, USB_CLASS_PRINTER, "Receipt 80", 64);
        attach(3, USB_CLASS_PRINTER, null, 16);
        attach(4, USB_CLASS_HID, "Keyboard", 8);
    }

    @Test
    public void scanNetworkFindsEachHostListeningOn9100() throws Exception {
        // The listener stays open for the whole scan; the expected JSON lists the two hosts in
        // this order and writes '/' as '\/'.
        try (ServerSocket printer = new ServerSocket(9100)) {
            assertEquals("[{\"host\":\"192.168.77.10\",\"port\":9100,\"name\":\"ESC\\/POS @ 192.168.77.10\"},"
                    + "{\"host\":\"192.168.77.20\",\"port\":9100,\"name\":\"ESC\\/POS @ 192.168.77.20\"}]",
                    call("scanNetwork", new JSObject()).getJSONArray("printers").toString());
        }
    }

    @Test
    public void printNetworkWritesTheDecodedBytesToPort9100() throws Exception {
        try (ServerSocket printer = new ServerSocket(9100)) {
            // The base64 data holds the bytes asserted below. The call can resolve before accept
            // because the connection waits in the listener's backlog; readAllBytes returns only at
            // end of stream, so the sender must close the socket.
            call("printNetwork", new JSObject().put("host", "192.168.77.20").put("data", "G0BIaQo="));
            try (Socket received = printer.accept()) {
                assertEquals("\u001b@Hi\n", new String(received.getInputStream().readAllBytes()));
            }
        }
    }

    @Test
    public void printNetworkRejectsMissingOptionsAndPortsWhereNothingListens() throws Exception {
        // A missing host gives this fixed message even when data is present.
        assertEquals("host and data required", rejection("printNetwork", new JSObject().put("data", "AA==")));
        try (ServerSocket printer = new ServerSocket(9100)) {
            // Nothing listens on 9101, so the connection is refused even though 9100 is open. The
            // message goes on with the error's own text, so only its prefix is checked.
            String message = rejection("printNetwork",
                    new JSObject().put("host", "127.0.0.1").put("port", 9101).put("data", "AA=="));
            assertTrue(message, message.startsWith("print failed: "));
        }
    }

    @Test
    public void listUsbListsPrinterClassDevicesOnly() throws Exception {
        attachTwoPrintersAndAKeyboard();
        // Keyboard 1004 is left out, and 1003, which has no product name, is listed under its
        // device path.
        assertEquals("[{\"deviceId\":1002,\"name\":\"Receipt 80\",\"vendorId\":1046,\"productId\":2},"
                + "{\"deviceId\":1003,\"name\":\"\\/dev\\/bus\\/usb\\/001\\/003\",\"vendorId\":1046,\"productId\":3}]",
                call("listUsb", new JSObject()).getJSONArray("printers").toString());
    }

    @Test
    public void printUsbSendsToTheGivenPrinterInMaxPacketPieces() throws Exception {
        attachTwoPrintersAndAKeyboard();
        String data = "0123456789abcdefghijklmnopqrstuvwxyzABCD";
        // Device 1003 has 16-byte OUT packets, so the 40 bytes go in pieces of 16, 16 and 8.
        call("printUsb", new JSObject().put("deviceId", 1003).put("data", Base64.encodeToString(data.getBytes(), Base64.DEFAULT)));
        assertEquals("0123456789abcdef|ghijklmnopqrstuv|wxyzABCD|", RecordingUsbConnection.sent.toString());
    }

    @Test
    public void printUsbRejectsMissingDataMissingPrintersAndFailedTransfers() throws Exception {
        assertEquals("data required", rejection("printUsb", new JSObject()));
        attach(4, USB_CLASS_HID, "Keyboard", 8);
        // With only a keyboard attached and no deviceId, no printer is found.
        assertEquals("未发现 USB 打印机", rejection("printUsb", new JSObject().put("data", "AA==")));
        attach(2, USB_CLASS_PRINTER, "Receipt 80", 64);
        // 1004 is the keyboard, so an id that names a non-printer gets the same message as no
        // printer at all.
        assertEquals("未发现 USB 打印机", rejection("printUsb", new JSObject().put("deviceId", 1004).put("data", "AA==")));
        // With no deviceId and printer 1002 present, the transfer now returns -1 and the call is
        // rejected with the print-failure message.
        RecordingUsbConnection.unplugged = true;
        assertEquals("USB 打印失败", rejection("printUsb", new JSObject().put("data", "AA==")));
    }
}
