/*
 * Robolectric tests that run RadioPlayer against a loopback ServerSocket acting as an ICY stream
 * server, then check the engine calls NativeEngine.calls() records. The constructor sets up a
 * Gaturro activity so Gaturro.getGLView() has a view to give the player, then opens the server on
 * a free port with a backlog of one and builds the stream URL. serve() accepts the player's
 * request, records its header lines and answers with icy-metaint 16 and blocks built by block().
 * awaitCalls() pumps the main looper until enough calls arrive, then compares the whole list.
 */
package com.belnovik.gaturro.radioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belnovik.gaturro.Gaturro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {

    RadioPlayer radio;
    ServerSocket server;
    String url;

    public RadioPlayerTest() throws IOException {
        Robolectric.buildActivity(Gaturro.class).setup();
        radio = new RadioPlayer(Gaturro.getGLView());
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        url = "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/radio";
    }

    static void awaitCalls(String... expected) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, while pumping the main
        // looper; it waits only on the count of calls.
        for (int i = 0; i < 500 && NativeEngine.calls().size() < expected.length; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The extra 50 ms lets an unexpected late call land, so the exact comparison catches it.
        Thread.sleep(50);
        assertEquals(List.of(expected), NativeEngine.calls());
    }

    // A 16-byte audio block, then a metadata block (length in 16-byte units, zero padded).
    static byte[] block(String metadata) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[16]);
        byte[] text = metadata.getBytes(StandardCharsets.UTF_8);
        // For example, "StreamTitle='Uno';" is 18 bytes, so (18+15)/16 = 2 units: the length byte
        // is 2 and 14 zero bytes pad it to 32. An empty string gives 0 units, a block with no
        // metadata. out.write keeps only the low 8 bits, so units must stay below 256.
        int units = (text.length + 15) / 16;
        out.write(units);
        out.writeBytes(text);
        out.writeBytes(new byte[units * 16 - text.length]);
        return out.toByteArray();
    }

    // Accepts the player's request and answers with an ICY stream's head and blocks.
    Socket serve(List<String> request, String... metadata) throws IOException {
        Socket client = server.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            // Lowercased so the header check does not depend on the case the player sends.
            request.add(line.toLowerCase());
        }
        // icy-metaint 16 matches the 16 audio bytes that begin each block.
        client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: audio/aacp\r\nicy-metaint: 16\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        for (String block : metadata) {
            client.getOutputStream().write(block(block));
        }
        client.getOutputStream().flush();
        // The socket is left open so the stream does not end; callers close it.
        return client;
    }

    @Test
    public void streamTitlesReachTheEngineUntilStopped() throws Exception {
        // Building the player reports one ready call before any play.
        awaitCalls("nativeOnReadyToPlay()");
        radio.play(url);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> request = new ArrayList<>();
        try (Socket client = serve(request, "StreamTitle='Uno';StreamUrl='http://radio.test';", "", "StreamTitle='Dos - Tres';")) {
            assertTrue(request.contains("icy-metadata: 1"));
            NativeEngine.await("nativeOnMetadataReceived(Dos - Tres)");
            radio.stop();
            // Only StreamTitle values reach the engine; the StreamUrl entry and the empty block
            // add nothing, and stop reports ready again.
            awaitCalls("nativeOnReadyToPlay()", "nativeOnMetadataReceived(Uno)", "nativeOnMetadataReceived(Dos - Tres)", "nativeOnReadyToPlay()");
        }
    }

    @Test
    public void aStreamThatFailsBeforeItStartsIsALoadErrorAndAfterwardsIsNot() throws Exception {
        // With the server closed, the connection fails before the stream starts.
        server.close();
        radio.play(url);
        awaitCalls("nativeOnReadyToPlay()", "nativeOnLoadError()", "nativeOnReadyToPlay()", "nativeOnReadyToPlay()");

        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        radio.play("http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/radio");
        shadowOf(Looper.getMainLooper()).idle();
        Socket client = serve(new ArrayList<>(), "StreamTitle='Uno';");
        NativeEngine.await("nativeOnMetadataReceived(Uno)");
        // A linger time of zero makes close reset the connection, which breaks the stream after it
        // has started; that gives a ready call and no load error.
        client.setSoLinger(true, 0);
        client.close();
        awaitCalls("nativeOnReadyToPlay()", "nativeOnLoadError()", "nativeOnReadyToPlay()", "nativeOnReadyToPlay()",
                "nativeOnMetadataReceived(Uno)", "nativeOnReadyToPlay()");
    }
}
