/*
 * A JUnit rule that tees System.out into a buffer for the length of one test and restores it
 * afterwards; sent then picks the Unity message lines out of everything printed so far. Each test
 * instance gets its own rule, so captures never leak between tests.
 */
package com.norritra.android;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects what the Unity stand-in prints, one "UnitySendMessage object.method text" line per
 * message, while still printing it.
 */
public class UnityMessages extends ExternalResource {
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        // Autoflush is on, and output from any thread lands here, since System.out is
        // process-wide.
        System.setOut(new PrintStream(new TeeStream(original, captured), true));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    /**
     * The texts sent so far to the given "object.method", in order.
     */
    public synchronized List<String> sent(String objectAndMethod) {
        List<String> texts = new ArrayList<>();
        String prefix = "UnitySendMessage " + objectAndMethod + " ";
        // The whole buffer is rescanned on each call, so results grow as the test goes on; a
        // message text containing a newline keeps only its first line.
        for (String line : captured.toString().split("\n")) {
            if (line.startsWith(prefix))
                texts.add(line.substring(prefix.length()));
        }
        return texts;
    }

    private static class TeeStream extends java.io.OutputStream {
        private final PrintStream first;
        private final ByteArrayOutputStream second;

        TeeStream(PrintStream first, ByteArrayOutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void write(int b) {
            first.write(b);
            synchronized (second) {
                second.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) {
            first.write(b, off, len);
            synchronized (second) {
                second.write(b, off, len);
            }
        }
    }
}
