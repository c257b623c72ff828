package com.renredor.mobilepaymentsapp;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/** Test helper: starts the host stand-in (stubs/host/HostStub.java) as its own process on
 *  127.0.0.1:443 and stops it when the test JVM exits. A lock file makes test runs of several
 *  checkouts take port 443 in turn, each with its own stand-in and keys. */
public final class HostStubProcess {
    private static Process process;

    private HostStubProcess() {
    }

    public static synchronized void start() throws Exception {
        if (process != null)
            return;
        FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "setpay-host-stub.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock(); // held until this JVM exits
        for (int i = 0; i < 100 && served(); i++)
            Thread.sleep(100); // the stand-in of the run before is still stopping
        File base = new File(System.getProperty("basedir", "."));
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/host/HostStub.java")
                .directory(base).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(base, "target/host-stub.log"))).start();
        final Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; i < 300 && !served(); i++) {
            if (!started.isAlive())
                throw new IllegalStateException("host stand-in exited, see target/host-stub.log");
            Thread.sleep(100);
        }
    }

    private static boolean served() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
