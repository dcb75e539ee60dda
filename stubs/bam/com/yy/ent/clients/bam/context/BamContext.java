package com.yy.ent.clients.bam.context;

/**
 * Stand-in for the BAM monitoring client's context, which no registry serves: it holds the
 * service name that LogManager.init sets.
 */
public final class BamContext {

    public static String srvname;

    private BamContext() {
    }
}
