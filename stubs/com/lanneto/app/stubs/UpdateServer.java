/*
 * Stand-in for the update server: a static HTTPS file server (the JDK's HttpsServer) that serves
 * one folder under /downloads/ on port 443 of a loopback address, with the updates.example
 * certificate from a PKCS12 key store. What the folder lacks answers 404. The JVM finds
 * updates.example at that address through -Djdk.net.hosts.file and trusts the certificate through
 * javax.net.ssl.trustStore (both set in the pom).
 */
package com.lanneto.app.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
    private final HttpsServer server;

    public UpdateServer(Path folder, String keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore)) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        InetAddress host = InetAddress.getByName("updates.example");
        server = HttpsServer.create(new InetSocketAddress(host, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/downloads/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring("/downloads/".length())).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file, body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
