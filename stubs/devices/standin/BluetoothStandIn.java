/*
 * Stand-in for a Bluetooth card reader or receipt printer, the device at the other end of the
 * app's RFCOMM socket under Robolectric. No device can be had here, so each subclass plays one
 * device with the bytes its driver expects: it records what the app writes, answers as the
 * device does, and sends card reads when a test swipes a card. It holds no business logic.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

public abstract class BluetoothStandIn {
    private static final Map<String, BluetoothStandIn> inRange = new HashMap<>();

    public final String name;
    public final String address;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private Link link;
    private int connections;
    private boolean armed;

    protected BluetoothStandIn(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** Pairs the device with the phone: it is in range and listed among the bonded devices. */
    public BluetoothStandIn pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
        synchronized (inRange) {
            inRange.put(address, this);
        }
        return this;
    }

    /** A new RFCOMM socket to the device at address; connecting fails when none is in range. */
    static BluetoothSocket socketTo(String address) {
        BluetoothStandIn device;
        synchronized (inRange) {
            device = inRange.get(address);
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        if (device == null) {
            shadow.setConnectException(new IOException("no device in range at " + address));
        } else {
            Link link = device.new Link();
            shadow.setOutputStream(link.fromApp);
            ReflectionHelpers.setField(shadow, "inputStream", link.toApp);
        }
        return socket;
    }

    /** How many connections the app has opened to the device. */
    public synchronized int connections() {
        return connections;
    }

    /** Every byte the app has written to the device. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public String receivedText() {
        return new String(received(), StandardCharsets.ISO_8859_1);
    }

    /** Waits until the app has written text (ISO-8859-1), at most ms. */
    public boolean waitForReceived(String text, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (receivedText().contains(text))
                return true;
        }
        return receivedText().contains(text);
    }

    /** The device's answer to bytes the app wrote, called as they arrive. */
    protected abstract void onReceived(byte[] bytes);

    /** Sends bytes to the app over the open connection; lost when there is none. */
    protected void send(byte[] bytes) {
        Link current;
        synchronized (this) {
            current = link;
        }
        if (current != null)
            current.toApp.feed(bytes);
    }

    /** The reader is enabled: the next card read goes out. */
    protected synchronized void arm() {
        armed = true;
        notifyAll();
    }

    /** Sends a card read as the reader does: once the app has enabled the reader. */
    protected void sendCard(byte[] read) throws InterruptedException {
        synchronized (this) {
            for (long end = System.currentTimeMillis() + 10000; !armed && System.currentTimeMillis() < end; )
                wait(100);
            if (!armed)
                throw new IllegalStateException(name + ": the app never enabled the reader");
            armed = false;
        }
        Thread.sleep(200); // the card passes through the slot
        send(read);
    }

    /** One connection: the socket's two streams, with no thread of their own. */
    private class Link {
        final PipedOutputStream fromApp = new PipedOutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (toApp.closed)
                    throw new IOException("socket closed");
                synchronized (BluetoothStandIn.this) {
                    received.write(b, off, len);
                }
                byte[] bytes = new byte[len];
                System.arraycopy(b, off, bytes, 0, len);
                onReceived(bytes);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
                toApp.close();
            }
        };

        final Feed toApp = new Feed();

        Link() {
            synchronized (BluetoothStandIn.this) {
                link = this;
                connections++;
            }
        }
    }

    /** Bytes from the device, read by the app. */
    private static class Feed extends InputStream {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private byte[] buffer = new byte[0];
        private int position;
        boolean closed;

        synchronized void feed(byte[] bytes) {
            if (closed)
                return;
            pending.write(bytes, 0, bytes.length);
            notifyAll();
        }

        private void take() {
            if (position == buffer.length && pending.size() > 0) {
                buffer = pending.toByteArray();
                pending.reset();
                position = 0;
            }
        }

        @Override
        public synchronized int available() {
            take();
            return buffer.length - position;
        }

        @Override
        public synchronized int read() throws IOException {
            while (available() == 0) {
                if (closed)
                    return -1;
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            return buffer[position++] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0)
                return 0;
            int first = read();
            if (first < 0)
                return -1;
            b[off] = (byte) first;
            int n = Math.min(len - 1, available());
            System.arraycopy(buffer, position, b, off + 1, n);
            position += n;
            return n + 1;
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
