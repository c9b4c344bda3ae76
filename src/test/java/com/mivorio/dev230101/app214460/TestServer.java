/*
 * Serves every path on the loopback address, on a port the system picks, with a fixed-length body
 * of the given content type. The body can optionally be held back partway until the test opens
 * release. Tests build addresses with url(), can wait on requested for the first hit, and read
 * accept and requests afterward. close() stops the server without waiting. record() and names()
 * collect local broadcasts and shorten their actions.
 */
package com.mivorio.dev230101.app214460;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP server on 127.0.0.1 answering every path with size bytes of one type. With holdAfter >= 0
 * the first response stops after holdAfter bytes until release.
 */
final class TestServer implements AutoCloseable {

    /**
     * Counts down at the first request, so a test can block until its client has actually
     * connected.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Every response waits on this latch. Once it is open, all responses go through unheld, and a
     * negative holdAfter opens it in the constructor.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the handler thread writes it and the test thread reads it.
     */
    volatile String accept;
    private final HttpServer server;

    TestServer(String type, int size, int holdAfter) throws IOException {
        if (holdAfter < 0)
            release.countDown();
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 leaves
        // the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            requests.incrementAndGet();
            requested.countDown();
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is declared before any body is sent, so a client sees the complete
            // size even while the body is held.
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                // For example, size 100 and holdAfter 40 sends 40 zero bytes, waits, then sends
                // 60. A negative holdAfter sends nothing before the wait.
                int first = Math.max(holdAfter, 0);
                out.write(new byte[first]);
                out.flush();
                // The wait lasts at most ten seconds, after which the rest is written anyway, so a
                // test that never releases cannot hang the handler.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[size - first]);
            } catch (InterruptedException e) {
                // Wrapped because the handler may only throw IOException.
                throw new IOException(e);
            }
        });
        server.start();
    }

    String url(String name) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The local broadcasts of these actions, as they come. */
    static List<Intent> record(String... actions) {
        // The receiver fills this list as broadcasts are delivered, so the returned reference
        // grows after the call.
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /** The last part of each action. */
    static List<String> names(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents)
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }
}
