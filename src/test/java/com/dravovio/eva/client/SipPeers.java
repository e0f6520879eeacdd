/*
 * Starts a local SIP registrar and proxy (kamailio) and a softphone (baresip) as child processes
 * for call tests, on ports picked during construction. The constructor writes a kamailio config
 * into a fresh temp directory and starts kamailio. It then writes baresip's config and accounts,
 * which point at the proxy port and at the STUN test server, starts baresip, and starts a daemon
 * thread that copies its merged output into log. Construction blocks in await until baresip
 * reports a registration. Call stop afterwards to end both processes and close the STUN server;
 * the constructor calls stop itself if that wait fails.
 */
package com.dravovio.eva.client;

import com.dravovio.eva.client.ice.StunTestServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The far end for call tests, all on 127.0.0.1: Debian's kamailio as registrar and proxy, and
 * baresip registered there as user 200, answering automatically, as 201, which only rings, and as 202, which answers
 * with ICE; and coturn as STUN server ({@link #stun}). baresip takes menu commands on
 * stdin; its output is kept in {@link #log}.
 */
final class SipPeers {
    /**
     * Chosen before any config is written, because kamailio's listen line and every baresip
     * account URI embed it.
     */
    final int proxyPort = freePort();
    final StunTestServer stun = StunTestServer.start();
    final StringBuffer log = new StringBuffer();
    private final Process kamailio;
    private final Process baresip;
    private final OutputStream commands;

    SipPeers() throws Exception {
        File dir = Files.createTempDirectory("peers").toFile();
        File modules = null;
        // Scans each entry under /usr/lib for a kamailio modules folder holding tm.so, so mpath
        // fits the library directory this system uses; if several match, the last one found wins,
        // and if none does, modules stays null and mpath reads "null/".
        for (File lib : new File("/usr/lib").listFiles()) {
            if (new File(lib, "kamailio/modules/tm.so").exists()) {
                modules = new File(lib, "kamailio/modules");
            }
        }
        // The route saves each REGISTER in the location table and relays in-dialog requests (those
        // with a To tag) along their Record-Route. It record-routes INVITE and REFER so later
        // requests pass the proxy, answers 404 for a local user with no registration, and relays
        // everything else.
        write(new File(dir, "kamailio.cfg"), "#!KAMAILIO\nlisten=udp:127.0.0.1:" + proxyPort
                + "\nchildren=1\ndisable_tcp=yes\nlog_stderror=yes\nmpath=\"" + modules + "/\"\n"
                + "loadmodule \"tm.so\"\nloadmodule \"sl.so\"\nloadmodule \"rr.so\"\nloadmodule \"pv.so\"\n"
                + "loadmodule \"textops.so\"\nloadmodule \"siputils.so\"\nloadmodule \"usrloc.so\"\n"
                + "loadmodule \"registrar.so\"\n"
                + "request_route {\n"
                + " if (is_method(\"REGISTER\")) { save(\"location\"); exit; }\n"
                + " if (has_totag()) { loose_route(); t_relay(); exit; }\n"
                + " if (is_method(\"INVITE|REFER\")) { record_route(); }\n"
                + " if (uri==myself && !lookup(\"location\")) { sl_send_reply(\"404\", \"Not Found\"); exit; }\n"
                + " t_relay();\n}\n");
        // -DD keeps kamailio from detaching, so the Process handle stays on the running server; -E
        // logs to stderr, which is merged into kamailio.log in the temp directory.
        kamailio = new ProcessBuilder("kamailio", "-f", new File(dir, "kamailio.cfg").getPath(), "-DD", "-E")
                .redirectErrorStream(true).redirectOutput(new File(dir, "kamailio.log")).start();
        File bs = new File(dir, "baresip");
        bs.mkdir();
        // baresip listens on its own free port; audio it receives is written to heard.wav, and its
        // microphone is a 440 Hz sine at 48 kHz, two channels.
        write(new File(bs, "config"), "sip_listen 127.0.0.1:" + freePort()
                + "\naudio_player aufile," + new File(dir, "heard.wav") + "\naudio_source ausine,440\nausrc_srate 48000\nausrc_channels 2\n"
                + "net_interface 127.0.0.1\nmodule_path /usr/lib/baresip/modules\nmodule stdio.so\nmodule g711.so\n"
                + "module aufile.so\nmodule ausine.so\nmodule ice.so\nmodule account.so\nmodule menu.so\n");
        // 200 answers at once; 201 only rings.
        write(new File(bs, "accounts"), "<sip:200@127.0.0.1:" + proxyPort + ">;answermode=auto;regint=60\n"
                + "<sip:201@127.0.0.1:" + proxyPort + ">;regint=60\n"
                + "<sip:202@127.0.0.1:" + proxyPort + ">;answermode=auto;regint=60;medianat=ice;stunserver=stun:127.0.0.1:" + stun.getLocalPort() + "\n");
        // Merging stderr into stdout lets the reader thread see every line in one stream, and
        // stdin becomes the command channel.
        baresip = new ProcessBuilder("baresip", "-f", bs.getPath()).redirectErrorStream(true).start();
        commands = baresip.getOutputStream();
        InputStream out = baresip.getInputStream();
        // Copies output as it arrives and stops at end of stream or on an I/O error; as a daemon
        // it never holds the JVM open. StringBuffer is synchronized, so await can search it from
        // the test thread while this thread appends.
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = out.read(buffer)) > 0; ) {
                    log.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // If registration never appears, both processes are ended before the failure is rethrown,
        // because the caller gets no instance to stop.
        try {
            await("registered successfully");
        } catch (AssertionError failure) {
            stop();
            throw failure;
        }
    }

    /** Runs a baresip menu command, e.g. "/dial sip:100@127.0.0.1:5060". */
    void command(String line) throws IOException {
        // The newline ends the command line for baresip's stdio menu, and flush pushes it through
        // the pipe at once.
        commands.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        commands.flush();
    }

    /**
     * Polls every 100 ms for about 10 s. The text may appear anywhere in all output so far, so a
     * line printed by an earlier step also matches. On timeout, the whole log goes into the
     * AssertionError.
     */
    void await(String text) throws InterruptedException {
        for (int i = 0; i < 100 && log.indexOf(text) < 0; i++) {
            Thread.sleep(100);
        }
        if (log.indexOf(text) < 0) {
            throw new AssertionError("baresip never printed \"" + text + "\":\n" + log);
        }
    }

    void stop() {
        // baresip is killed outright, while kamailio gets a normal termination request.
        baresip.destroyForcibly();
        kamailio.destroy();
        stun.close();
    }

    private static int freePort() {
        // Binding UDP port 0 on loopback lets the system pick an unused port; it is read and
        // released when the socket closes, so kamailio or baresip can bind it next.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
