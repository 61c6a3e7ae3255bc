// Stand-in for the country-lookup server that GDPRActivity asks (the lookup.url property). Each GET
// is answered with the two-letter country code of the caller's address, looked up in TABLE, a text
// file of "ADDRESS CODE" lines read on each request; an address not in it gets "XX".
// Start: java stubs/com/evdetor/quickdailymotionsearch/CountryLookupServer.java PORT TABLE
package com.evdetor.quickdailymotionsearch;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CountryLookupServer {
    public static void main(String[] args) throws IOException {
        final Path table = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestMethod().equals("GET")) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
            String code = "XX";
            for (String line : Files.readAllLines(table)) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 2 && fields[0].equals(caller)) {
                    code = fields[1];
                }
            }
            byte[] body = code.getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
