// Stand-in for the AAC stream player, which no registry serves. It does the stream's work (HTTP,
// Shoutcast/ICY metadata) and leaves out only the AAC decoding and the sound device: the audio bytes
// are read and dropped.
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AACPlayer {

    private static final Pattern METADATA_ENTRY = Pattern.compile("(\\w+)='(.*?)';");

    final PlayerCallback callback;
    boolean metadataEnabled = false;
    volatile boolean stopped = true;
    volatile HttpURLConnection connection = null;

    public AACPlayer(PlayerCallback callback) {
        this.callback = callback;
    }

    public void setMetadataEnabled(boolean enabled) {
        metadataEnabled = enabled;
    }

    public void playAsync(final String url) {
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    play(url);
                } catch (Throwable t) {
                    if (!stopped) callback.playerException(t);
                } finally {
                    stopped = true;
                    callback.playerStopped(0);
                }
            }
        }).start();
    }

    public void stop() {
        stopped = true;
        HttpURLConnection current = connection;
        // Closing the connection ends a read that is waiting for the stream.
        if (current != null) current.disconnect();
    }

    void play(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        try {
            if (metadataEnabled) conn.setRequestProperty("Icy-MetaData", "1");
            InputStream in = conn.getInputStream();
            int metaInterval = conn.getHeaderFieldInt("icy-metaint", 0);
            callback.playerStarted();

            byte[] audio = new byte[metaInterval > 0 ? metaInterval : 4096];
            while (!stopped) {
                if (!readFully(in, audio, metaInterval > 0 ? audio.length : 1)) break;
                if (metaInterval > 0) {
                    int length = in.read() * 16;
                    if (length < 0) break;
                    byte[] metadata = new byte[length];
                    if (!readFully(in, metadata, length)) break;
                    Matcher entry = METADATA_ENTRY.matcher(new String(metadata, "UTF-8"));
                    while (entry.find()) callback.playerMetadata(entry.group(1), entry.group(2));
                }
            }
        } finally {
            connection = null;
            conn.disconnect();
        }
    }

    // Reads at least min bytes (all of buffer when min is its length); false at the stream's end.
    private static boolean readFully(InputStream in, byte[] buffer, int min) throws IOException {
        int read = 0;
        while (read < min) {
            int n = in.read(buffer, read, buffer.length - read);
            if (n < 0) return false;
            read += n;
        }
        return true;
    }
}
