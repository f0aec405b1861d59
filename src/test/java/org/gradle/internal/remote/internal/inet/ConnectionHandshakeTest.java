/*
 * Tests the static helpers of ConnectionHandshake: token creation, splitting a token into client
 * and server proofs, proof comparison, and the read and write helpers. Before each test a loopback
 * pair is opened, where local is the accepted, non-blocking end given to the helpers and peer is
 * the blocking end that feeds or drains it; both are closed after each test.
 */
package org.gradle.internal.remote.internal.inet;

import static org.gradle.internal.remote.internal.inet.ConnectionHandshake.*;
import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnectionHandshakeTest {
    private SocketChannel local;
    private SocketChannel peer;

    // A loopback connection: the handshake end is non-blocking, the peer blocking.
    @Before
    public void connect() throws IOException {
        // Binding port 0 lets the system pick a free port, and try-with-resources closes only the
        // listener, so the connected pair stays open until close().
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            peer = SocketChannel.open(server.getLocalAddress());
            local = server.accept();
        }
        local.configureBlocking(false);
    }

    @After
    public void close() throws IOException {
        local.close();
        peer.close();
    }

    @Test
    public void tokenIs32RandomBytes() {
        byte[] token = newConnectionToken();
        assertEquals(32, token.length);
        // Two independent 32-byte tokens being equal is vanishingly unlikely, so this checks that
        // each call yields fresh bytes.
        assertFalse(Arrays.equals(token, newConnectionToken()));
    }

    @Test
    public void proofsAreTheHalvesOfTheToken() {
        byte[] token = newConnectionToken();
        assertArrayEquals(Arrays.copyOfRange(token, 0, 16), clientProof(token));
        assertArrayEquals(Arrays.copyOfRange(token, 16, 32), serverProof(token));
        // A 31-byte token lacks the last byte of the second half, so serverProof must reject it.
        assertThrows(IllegalArgumentException.class, () -> serverProof(new byte[31]));
    }

    @Test
    public void matchesOnlyTheSameProof() {
        byte[] proof = clientProof(newConnectionToken());
        byte[] other = proof.clone();
        assertTrue(matches(proof, other));
        // Changing only the last byte of the 16-byte proof checks that matches compares every
        // byte.
        other[15]++;
        assertFalse(matches(proof, other));
    }

    @Test
    public void readWaitsForAllParts() throws Exception {
        peer.write(ByteBuffer.wrap(new byte[] {1, 2}));
        Thread second = new Thread(() -> {
            try {
                // The pause makes the third byte arrive after the first two, so read must keep
                // waiting within its 500 ms limit.
                Thread.sleep(100);
                peer.write(ByteBuffer.wrap(new byte[] {3}));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        second.start();
        assertArrayEquals(new byte[] {1, 2, 3}, read(local, 3, 500));
        second.join();
    }

    @Test
    public void readFailsOnTimeoutInterruptAndClose() throws Exception {
        // Only one of the two requested bytes is ever sent, so each read below can't complete.
        peer.write(ByteBuffer.wrap(new byte[1]));
        assertThrows(SocketTimeoutException.class, () -> read(local, 2, 200));
        Thread.currentThread().interrupt();
        try {
            // A timeout is an InterruptedIOException too, so check the exact class
            assertEquals(InterruptedIOException.class,
                assertThrows(InterruptedIOException.class, () -> read(local, 2, 200)).getClass());
        } finally {
            // Clears the interrupt flag so the following steps and later tests aren't affected.
            Thread.interrupted();
        }
        // Ending the stream before two bytes arrive must be reported as EOFException, not a
        // timeout.
        peer.close();
        assertThrows(EOFException.class, () -> read(local, 2, 200));
    }

    @Test
    public void writeSendsAllOrFails() throws Exception {
        write(local, new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, peer.socket().getInputStream().readNBytes(2));
        // Far more than the socket buffers hold, to a peer that reads nothing
        assertThrows(IOException.class, () -> write(local, new byte[64 << 20]));
    }
}
