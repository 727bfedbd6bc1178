/*
 * Stand-in for the e-signature service, which cannot be had here. It is not the real service: it
 * serves only the calls that ESignature makes, keeps the registered devices and the stored checks
 * while it runs, and prints one line per request.
 *
 *     java stubs/EsignatureService.java [port] [keystore] [folder]
 *
 * Defaults: 8443, target/stub.p12 (password changeit, made with keytool for localhost and
 * 127.0.0.1 when missing; clients take it as their trust store) and target/received, where each
 * uploaded check is kept as <TransactionID>.xml and <TransactionID>.pdf.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class EsignatureService {

    static final char[] PASSWORD = "changeit".toCharArray();

    // The server runs every exchange on its one dispatcher thread, so plain sets will do.
    static final Set<String> devices = new HashSet<>();
    static final Set<String> checks = new HashSet<>();
    static Path folder;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8443");
        File keystore = new File(args.length > 1 ? args[1] : "target/stub.p12");
        folder = Files.createDirectories(Path.of(args.length > 2 ? args[2] : "target/received"));

        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", String.valueOf(PASSWORD), "-keypass", String.valueOf(PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool could not make " + keystore);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", EsignatureService::handle);
        server.start();
        System.out.println("e-signature stand-in on https://localhost:" + port + "/, checks in " + folder);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String hardwareId = exchange.getRequestHeaders().getFirst("hardwareId");
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String reply = "";
        try {
            if (path.equals("/rest/fb/client/validate")) {
                reply = response(devices.contains(hardwareId) ? "CIV" : "CNR");
            } else if (path.equals("/rest/fb/client/register")) {
                Document client = parse(body);
                String id = text(client, "HardwareId");
                String type = devices.contains(id) ? "COL" : blank(text(client, "SoftwareVersion")) ? "SNR" : "CIV";
                if (type.equals("CIV")) {
                    devices.add(id);
                }
                reply = response(type);
            } else if (path.equals("/rest/fb/client/signIn")) {
                status = devices.contains(hardwareId) ? 200 : 403;
            } else if (path.equals("/rest/fb/check/upload")) {
                if (!devices.contains(hardwareId)) {
                    status = 403;
                } else {
                    String id = upload(body);
                    status = id == null ? 406 : 201;
                    reply = id == null ? "" : "<Check><TransactionID>" + id + "</TransactionID></Check>";
                }
            } else if (path.startsWith("/rest/fb/check/void/")) {
                String id = path.substring("/rest/fb/check/void/".length());
                status = checks.remove(id) ? 200 : 404;
                if (status == 200) {
                    Files.delete(folder.resolve(id + ".xml"));
                    Files.delete(folder.resolve(id + ".pdf"));
                }
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 400;
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " hardwareId=" + hardwareId + " -> " + status
                + (reply.isEmpty() ? "" : " " + reply));
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** Stores a Check whose CheckNo is set and whose DocData is a base64 PDF, under a new id. */
    static String upload(byte[] body) throws Exception {
        Document check = parse(body);
        byte[] pdf;
        try {
            pdf = Base64.getMimeDecoder().decode(text(check, "DocData"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (blank(text(check, "CheckNo")) || pdf.length < 4
                || !new String(pdf, 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF")) {
            return null;
        }
        String id = UUID.randomUUID().toString();
        Files.write(folder.resolve(id + ".xml"), body);
        Files.write(folder.resolve(id + ".pdf"), pdf);
        checks.add(id);
        return id;
    }

    static String response(String type) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><EsResponse><EsResponseType>" + type
                + "</EsResponseType></EsResponse>";
    }

    static Document parse(byte[] body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    static String text(Document document, String name) {
        NodeList nodes = document.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    static boolean blank(String value) {
        return value.isEmpty() || value.equals("null");
    }
}
