/*
 * Stand-in for the offline neural text-to-speech engine that NeuralTts drives. No served package
 * offers a multi-speaker neural synthesizer, so this one is plain: it reads a small model
 * description (speaker count, sample rate) and turns text into 16-bit PCM computed from the text,
 * the speaker and the speed: one tone per character, pitched by character and speaker, a pause
 * for white space, each as long as the speed says.
 */
package com.pelneza.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class VoiceEngine {

    private static final double CHAR_SECONDS = 0.12;

    private final int speakers;
    private final int sampleRate;

    /** Reads "key=value" lines; speakers must be positive. */
    public VoiceEngine(InputStream model) throws IOException {
        int n = 0, rate = 16000;
        BufferedReader r = new BufferedReader(new InputStreamReader(model, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("speakers=")) n = Integer.parseInt(line.substring(9).trim());
            else if (line.startsWith("sample_rate=")) rate = Integer.parseInt(line.substring(12).trim());
        }
        if (n <= 0) throw new IOException("model names no speakers");
        speakers = n;
        sampleRate = rate;
    }

    public int numSpeakers() { return speakers; }

    public int sampleRate() { return sampleRate; }

    /** Mono 16-bit little-endian PCM for the text; speed 2 halves its length. */
    public byte[] generate(String text, int sid, float speed) {
        int per = (int) (sampleRate * CHAR_SECONDS / (speed > 0 ? speed : 1f));
        byte[] out = new byte[2 * per * text.length()];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) continue;
            double hz = 180 + sid * 40 + (c % 24) * 12;
            for (int k = 0; k < per; k++) {
                int v = (int) (Math.sin(2 * Math.PI * hz * k / sampleRate) * 9000);
                out[2 * (i * per + k)] = (byte) v;
                out[2 * (i * per + k) + 1] = (byte) (v >> 8);
            }
        }
        return out;
    }
}
