/*
 * Exposes a Capacitor plugin that sends raw ESC/POS bytes, passed in from JavaScript as Base64, to
 * printers over a TCP socket or over USB bulk transfer. Network discovery takes a /24 prefix from
 * the device's own IPv4 address and probes every host on port 9100; printNetwork then opens one
 * socket and writes the whole payload. USB listing and printing both keep only devices with a
 * printer-class interface. printUsb claims interface 0, finds an OUT endpoint and sends the data
 * in packet-sized chunks. Blocking work runs on a new thread, which resolves or rejects the
 * PluginCall itself.
 */
package com.almelia.agent;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;

/** 底层 ESC/POS 直连桥：TCP/9100 局域网打印 + USB 直打 */
@CapacitorPlugin(name = "EscPosBridge")
public class EscPosBridgePlugin extends Plugin {
    /**
     * Raw-print port, used for every scan probe and as printNetwork's default when the call gives
     * no port.
     */
    private static final int PORT = 9100;

    // ── 1) 局域网扫描打印机（ESC/POS，端口 9100） ───────────────────────────────
    @PluginMethod
    public void scanNetwork(PluginCall call) {
        // Runs off the calling thread because up to 254 sequential probes at 120 ms each can take
        // about 30 seconds.
        new Thread(() -> {
            try {
                JSArray printers = new JSArray();
                String myIp = getLocalIpAddress();
                if (myIp != null) {
                    String base = myIp.substring(0, myIp.lastIndexOf('.') + 1);
                    for (int i = 1; i <= 254; i++) {
                        // A released call ends the scan early, and the hosts found so far are
                        // still resolved.
                        if (call.isReleased()) break;
                        String host = base + i;
                        if (probeTcp(host, PORT, 120)) {
                            printers.put(new JSObject()
                                    .put("host", host)
                                    .put("port", PORT)
                                    .put("name", "ESC/POS @ " + host));
                        }
                    }
                }
                // With no local address the loop is skipped, so this resolves an empty list rather
                // than rejecting.
                call.resolve(new JSObject().put("printers", printers));
            } catch (Exception e) {
                call.reject("scan failed: " + e.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void printNetwork(PluginCall call) {
        String host = call.getString("host");
        int port = call.getInt("port", PORT);
        String dataBase64 = call.getString("data");
        // Only host and data are checked; port falls back to 9100 without error.
        if (host == null || dataBase64 == null) {
            call.reject("host and data required");
            return;
        }
        byte[] data = Base64.decode(dataBase64, Base64.DEFAULT);
        new Thread(() -> {
            try (Socket s = new Socket()) {
                // The connect waits at most 8000 ms; a refusal or timeout lands in the IOException
                // branch.
                s.connect(new InetSocketAddress(host, port), 8000);
                OutputStream os = s.getOutputStream();
                os.write(data);
                // The promise resolves only after the bytes are written and flushed, and
                // try-with-resources closes the socket afterwards.
                os.flush();
                call.resolve();
            } catch (IOException e) {
                call.reject("print failed: " + e.getMessage());
            }
        }).start();
    }

    // ── 2) USB 直接打印机 ───────────────────────────────────────────────────────
    @PluginMethod
    public void listUsb(PluginCall call) {
        UsbManager usb = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        JSArray printers = new JSArray();
        // Each matching device is reported with its deviceId, which printUsb accepts to select it;
        // the name falls back to the system device path when the product string is null.
        for (UsbDevice d : usb.getDeviceList().values()) {
            if (isPrinterDevice(d)) {
                printers.put(new JSObject()
                        .put("deviceId", d.getDeviceId())
                        .put("name", d.getProductName() != null ? d.getProductName() : d.getDeviceName())
                        .put("vendorId", d.getVendorId())
                        .put("productId", d.getProductId()));
            }
        }
        call.resolve(new JSObject().put("printers", printers));
    }

    @PluginMethod
    public void printUsb(PluginCall call) {
        String dataBase64 = call.getString("data");
        if (dataBase64 == null) { call.reject("data required"); return; }
        byte[] data = Base64.decode(dataBase64, Base64.DEFAULT);
        UsbManager usb = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        // Null when the call has no deviceId, which makes the lookup below accept any
        // printer-class device; otherwise the Integer is unboxed for the comparison.
        Integer deviceId = call.getInt("deviceId", null);
        UsbDevice target = null;
        for (UsbDevice d : usb.getDeviceList().values()) {
            // Takes the printer-class device with the call's deviceId, or the first one the map
            // yields when the call gives none.
            if (isPrinterDevice(d) && (deviceId == null || d.getDeviceId() == deviceId)) { target = d; break; }
        }
        if (target == null) { call.reject("未发现 USB 打印机"); return; }
        // Copied into a final local so the lambda can capture it.
        final UsbDevice device = target;
        new Thread(() -> {
            try {
                UsbDeviceConnection conn = usb.openDevice(device);
                // No interface has been claimed yet, so a null connection needs no cleanup before
                // rejecting.
                if (conn == null) { call.reject("无法打开 USB 设备（可能被占用）"); return; }
                // Interface 0 is used both for the claim and for the endpoint search.
                UsbInterface iface = device.getInterface(0);
                // force=true asks the system to detach any kernel driver; a false result skips the
                // send loop and ends in rejection.
                boolean ok = conn.claimInterface(iface, true);
                UsbEndpoint out = findOutEndpoint(iface);
                if (out == null) { conn.releaseInterface(iface); conn.close(); call.reject("未找到输出端点"); return; }
                // 按端点最大包长分块发送
                int chunk = out.getMaxPacketSize();
                // Sends one max-size packet per transfer, so 150 bytes over a 64-byte endpoint go
                // as 64, 64 and 22. Stops at a failed claim or transfer.
                for (int off = 0; ok && off < data.length; off += chunk) {
                    int len = Math.min(chunk, data.length - off);
                    byte[] part = new byte[len];
                    System.arraycopy(data, off, part, 0, len);
                    ok = conn.bulkTransfer(out, part, len, 3000) >= 0;
                }
                // Runs after both a finished and an aborted loop, so the interface is released
                // before the call settles either way.
                conn.releaseInterface(iface);
                conn.close();
                if (ok) call.resolve(); else call.reject("USB 打印失败");
            } catch (Exception e) {
                call.reject("USB 打印失败: " + e.getMessage());
            }
        }).start();
    }

    /**
     * True as soon as any interface reports the printer class, even when it isn't interface 0.
     */
    private boolean isPrinterDevice(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return true;
        }
        return false;
    }

    /**
     * Picks the first endpoint by direction alone, not by transfer type; null means the caller
     * must release and reject.
     */
    private UsbEndpoint findOutEndpoint(UsbInterface iface) {
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint ep = iface.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) return ep;
        }
        return null;
    }

    // ── 工具：TCP 探测 + 本机 IP ────────────────────────────────────────────────
    private boolean probeTcp(String host, int port, int timeoutMs) {
        // A completed connect means something is listening; a refusal or a timeout within
        // timeoutMs both return false, and the socket is closed in every case.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private String getLocalIpAddress() {
        String first = null;
        try {
            // Returns the Wi-Fi (wlan*) IPv4 address, else the first non-loopback one in
            // enumeration order.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address)) {
                        // An address on a wlan interface wins at once, even if another interface
                        // was seen earlier.
                        if (nif.getName().startsWith("wlan")) return addr.getHostAddress();
                        if (first == null) first = addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        // Returns null when no address was found.
        return first;
    }
}
