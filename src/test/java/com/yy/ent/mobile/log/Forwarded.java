/*
 * Captures what a piece of logging code prints on standard output and returns only the lines that
 * begin with [bam], so tests can count and inspect the messages that were forwarded.
 */
package com.yy.ent.mobile.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The lines that the BAM client stand-in prints on standard output, one a forwarded message.
 */
final class Forwarded {

    private Forwarded() {
    }

    static List<String> during(Runnable logging) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once, and the finally block puts the
        // old stream back even if the logging throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            logging.run();
        } finally {
            System.setOut(out);
        }
        List<String> lines = new ArrayList<>();
        for (String line : buffer.toString().split("\n")) {
            if (line.startsWith("[bam]")) {
                lines.add(line);
            }
        }
        return lines;
    }
}
