package org.gradle.internal.remote.internal.inet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Helpers to generate and verify the shared secret exchanged when establishing a connection.
 */
public final class ConnectionHandshake {
    /**
     * Length, in bytes, of the connection token.
     */
    public static final int TOKEN_LENGTH = 32;
    /**
     * Length, in bytes, of each half of the exchanged proof.
     */
    public static final int PROOF_LENGTH = TOKEN_LENGTH / 2;

    private ConnectionHandshake() {
    }

    /**
     * Generates a new random connection token.
     */
    public static byte[] newConnectionToken() {
        byte[] connectionToken = new byte[TOKEN_LENGTH];
        new SecureRandom().nextBytes(connectionToken);
        return connectionToken;
    }

    /**
     * The part of the connection token sent from the client to the server.
     */
    public static byte[] clientProof(byte[] connectionToken) {
        return Arrays.copyOfRange(checkLength(connectionToken), 0, PROOF_LENGTH);
    }

    /**
     * The part of the connection token sent from the server to the client.
     */
    static byte[] serverProof(byte[] connectionToken) {
        // With 32-byte tokens, the client proof is bytes 0 to 15 and the server proof is bytes 16
        // to 31.
        return Arrays.copyOfRange(checkLength(connectionToken), PROOF_LENGTH, TOKEN_LENGTH);
    }

    static boolean matches(byte[] expectedProof, byte[] receivedProof) {
        return MessageDigest.isEqual(expectedProof, receivedProof);
    }

    private static byte[] checkLength(byte[] connectionToken) {
        if (connectionToken.length != TOKEN_LENGTH) {
            throw new IllegalArgumentException("Connection token must be " + TOKEN_LENGTH + " bytes long, but was " + connectionToken.length);
        }
        return connectionToken;
    }

    /**
     * Reads exactly the given number of bytes from the socket, waiting no longer than the given timeout for the peer to send them.
     */
    static byte[] read(SocketChannel socket, int bytes, long timeoutMillis) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(bytes);
        // A single deadline bounds the whole read, not each individual read call
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        try (Selector selector = Selector.open()) {
            socket.register(selector, SelectionKey.OP_READ);
            while (buffer.hasRemaining()) {
                // Truncating to whole milliseconds treats under 1 ms left as expired, so select
                // never gets 0, which would mean waiting without limit.
                long millisLeft = TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime());
                if (millisLeft <= 0) {
                    throw new SocketTimeoutException("Peer did not complete the connection handshake in time");
                }
                // An interrupted thread makes select return at once, so without this check the
                // loop would spin until the deadline.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Interrupted while waiting for the connection handshake");
                }
                // The channel must already be non-blocking for the register call above. Whether
                // select woke for data, a timeout or an interrupt, the read below only takes what
                // is available.
                selector.select(millisLeft);
                selector.selectedKeys().clear();
                // A read of 0 bytes just loops again; only -1 means the peer closed.
                if (socket.read(buffer) == -1) {
                    throw new EOFException("Peer closed the connection during the connection handshake");
                }
            }
        }
        return buffer.array();
    }

    static void write(SocketChannel socket, byte[] bytes) throws IOException {
        // One write call on a non-blocking channel may send part of the bytes; that counts as
        // failure, not a retry.
        if (socket.write(ByteBuffer.wrap(bytes)) != bytes.length) {
            throw new IOException("Could not send the connection handshake");
        }
    }
}
