package org.gradle.internal.remote.internal.inet;

import static org.gradle.internal.remote.internal.inet.ConnectionHandshake.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Does the caller's part of the connection handshake over a loopback connection: each side proves that it holds the token.
 */
public class ConnectionHandshakeExample {
    /**
     * Runs the handshake and prints whether each side accepted the other's proof.
     */
    public static void main(String[] args) throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (SocketChannel client = SocketChannel.open(server.getLocalAddress());
                 SocketChannel accepted = server.accept()) {
                client.configureBlocking(false);
                accepted.configureBlocking(false);
                byte[] token = newConnectionToken();

                write(client, clientProof(token));
                boolean serverAccepts = matches(clientProof(token), read(accepted, PROOF_LENGTH, 5000));
                System.out.println("Server " + (serverAccepts ? "accepted" : "refused") + " the client's proof");

                write(accepted, serverProof(token));
                boolean clientAccepts = matches(serverProof(token), read(client, PROOF_LENGTH, 5000));
                System.out.println("Client " + (clientAccepts ? "accepted" : "refused") + " the server's proof");
            }
        }
    }
}
