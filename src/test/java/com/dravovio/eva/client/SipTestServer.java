/*
 * Runs a minimal UDP SIP registrar on loopback for tests, on a daemon thread started by the
 * constructor. run receives each datagram and hands it to handle. handle parses the start line and
 * headers, challenges a REGISTER without a valid digest, and records each accepted request in
 * accepted. It then replies 200 OK and, for a SUBSCRIBE that is not an unsubscribe, also sends a
 * message-summary NOTIFY. Replies copy the request's Via, From, To, Call-ID and CSeq. close ends
 * the thread by closing the socket.
 */
package com.dravovio.eva.client;

import java.io.Closeable;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SIP registrar on 127.0.0.1 (UDP) for one account, with MD5 digest authentication, that also
 * answers a message-summary SUBSCRIBE with a NOTIFY saying two messages wait. Requests it accepted
 * are logged as "METHOD expires".
 */
final class SipTestServer implements Runnable, Closeable {
    /**
     * Matches name=value pairs in a Digest header, quoted or not; a value stops at a quote or
     * comma. For example, username="100", nonce="abc123" gives username→100 and nonce→abc123.
     */
    private static final Pattern PARAM = Pattern.compile("(\\w+)=\"?([^\",]*)\"?");
    private final DatagramSocket socket;
    private final String user;
    private final String password;
    /**
     * Each entry is "METHOD expires", e.g. "REGISTER 3600"; copy-on-write lets tests read the list
     * while the server thread appends.
     */
    final List<String> accepted = new CopyOnWriteArrayList<>();

    SipTestServer(String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        // Port 0 lets the system choose; address() reports the port actually bound.
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "SipTestServer");
        thread.setDaemon(true);
        thread.start();
    }

    String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    @Override
    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        // One buffer serves every packet; its bytes are copied into a String before the next
        // receive overwrites them. 65536 bytes covers the largest UDP datagram.
        byte[] buffer = new byte[65536];
        try {
            // Loops until an exception escapes; receive throws once close() closes the socket, and
            // an exception from handle ends the loop too.
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                handle(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8), packet.getSocketAddress());
            }
        } catch (Exception closed) {
            // socket closed
        }
    }

    private void handle(String message, SocketAddress from) throws Exception {
        String[] lines = message.split("\r\n");
        String method = lines[0].split(" ")[0];
        // Responses (start line beginning with SIP/) and ACKs get no reply and are not logged.
        if (method.startsWith("SIP/") || method.equals("ACK")) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        // Parsing stops at the blank line before the body. One-letter compact names are expanded
        // by their position in "vftimo": v→via, f→from, t→to, i→call-id, m→contact, o→event; any
        // other single letter stays as it is. putIfAbsent keeps the first of repeated headers,
        // e.g. the topmost Via.
        for (int i = 1; i < lines.length && !lines[i].isEmpty(); i++) {
            int colon = lines[i].indexOf(':');
            String name = lines[i].substring(0, colon).trim().toLowerCase();
            headers.putIfAbsent(name.length() == 1 ? "vftimo".indexOf(name) < 0 ? name
                    : new String[] {"via", "from", "to", "call-id", "contact", "event"}["vftimo".indexOf(name)]
                    : name, lines[i].substring(colon + 1).trim());
        }
        String contact = headers.getOrDefault("contact", "");
        Matcher expiresParam = Pattern.compile("expires=(\\d+)").matcher(contact);
        // An expires parameter in Contact wins over the Expires header, and with neither present,
        // 3600 is used. For example, Contact: <sip:100@h>;expires=0 gives "0" even if Expires says
        // 3600.
        String expires = expiresParam.find() ? expiresParam.group(1) : headers.getOrDefault("expires", "3600");
        // Only REGISTER is challenged; SUBSCRIBE and other requests are accepted without
        // credentials.
        if (method.equals("REGISTER") && !authorized(headers.get("authorization"))) {
            send(from, response("401 Unauthorized", headers, "WWW-Authenticate: Digest realm=\"eva\", nonce=\"abc123\", algorithm=MD5"));
            return;
        }
        accepted.add(method + " " + expires);
        // A REGISTER with a Contact gets it echoed back with ;expires added, unless it already has
        // one or is the wildcard *. Any other request gets an Expires header instead. For example,
        // <sip:100@x> with Expires 3600 becomes Contact: <sip:100@x>;expires=3600.
        String extra = method.equals("REGISTER") && !contact.isEmpty() ? "Contact: " + contact
                + (contact.contains("expires") || contact.equals("*") ? "" : ";expires=" + expires) : "Expires: " + expires;
        // A SUBSCRIBE's 200 OK also carries the server's own Contact as the target for the dialog.
        send(from, response("200 OK", headers, method.equals("SUBSCRIBE") ? extra + "\r\nContact: <sip:" + address() + ">" : extra));
        // Expires 0 is an unsubscribe, so no NOTIFY follows. The NOTIFY goes to the URI inside the
        // subscriber's Contact brackets, swaps From and To with server tag srv, reuses the
        // Call-ID, and reports 2 new and 0 old messages. The body is ASCII, so its length in chars
        // equals its Content-Length in bytes.
        if (method.equals("SUBSCRIBE") && !expires.equals("0")) {
            String body = "Messages-Waiting: yes\r\nMessage-Account: sip:" + user + "@" + address() + "\r\nVoice-Message: 2/0\r\n";
            send(from, "NOTIFY " + contact.replaceAll(".*<([^>]*)>.*", "$1") + " SIP/2.0\r\n"
                    + "Via: SIP/2.0/UDP " + address() + ";branch=z9hG4bK" + System.nanoTime() + "\r\n"
                    + "From: " + headers.get("to") + ";tag=srv\r\nTo: " + headers.get("from") + "\r\n"
                    + "Call-ID: " + headers.get("call-id") + "\r\nCSeq: 1 NOTIFY\r\nMax-Forwards: 70\r\n"
                    + "Contact: <sip:" + address() + ">\r\nEvent: message-summary\r\n"
                    + "Subscription-State: active;expires=" + expires + "\r\n"
                    + "Content-Type: application/simple-message-summary\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
        }
    }

    /**
     * Recomputes the MD5 digest response without qop: HA1 = md5(user:eva:password), HA2 =
     * md5(REGISTER:uri), response = md5(HA1:nonce:HA2). eva is the realm sent in the 401. The
     * username must match as well, and a request with no Authorization header fails.
     */
    private boolean authorized(String authorization) throws Exception {
        if (authorization == null) {
            return false;
        }
        Map<String, String> p = new HashMap<>();
        for (Matcher m = PARAM.matcher(authorization); m.find(); ) {
            p.put(m.group(1), m.group(2));
        }
        String ha1 = md5(user + ":eva:" + password);
        String ha2 = md5("REGISTER:" + p.get("uri"));
        return user.equals(p.get("username")) && md5(ha1 + ":" + p.get("nonce") + ":" + ha2).equals(p.get("response"));
    }

    /**
     * Adds tag=srv to To only when the request had none, so a request that already carries a To
     * tag keeps it; every response ends with an empty body.
     */
    private static String response(String status, Map<String, String> h, String extra) {
        String to = h.get("to");
        return "SIP/2.0 " + status + "\r\nVia: " + h.get("via") + "\r\nFrom: " + h.get("from") + "\r\nTo: " + to
                + (to.contains("tag=") ? "" : ";tag=srv") + "\r\nCall-ID: " + h.get("call-id") + "\r\nCSeq: "
                + h.get("cseq") + "\r\n" + extra + "\r\nContent-Length: 0\r\n\r\n";
    }

    private void send(SocketAddress to, String message) throws Exception {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    /**
     * Signum 1 reads the digest as positive, and %032x pads to 32 hex digits, keeping leading
     * zeros that BigInteger alone would drop.
     */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
