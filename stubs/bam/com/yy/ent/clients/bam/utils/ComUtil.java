package com.yy.ent.clients.bam.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the BAM monitoring client's utilities, which no registry serves: only the local
 * address lookup that LogContext calls.
 */
public final class ComUtil {

    private ComUtil() {
    }

    public static String getLocalHostIP() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }
}
