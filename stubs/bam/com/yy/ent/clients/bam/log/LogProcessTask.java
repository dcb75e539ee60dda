package com.yy.ent.clients.bam.log;

import com.yy.ent.clients.bam.context.BamContext;
import com.yy.ent.clients.bam.utils.MessageBody;

/**
 * Stand-in for the BAM monitoring client's sender, which no registry serves: instead of sending a
 * message to the monitoring server it writes it on one line to standard output, line breaks
 * escaped.
 */
public final class LogProcessTask {

    private static final LogProcessTask INSTANCE = new LogProcessTask();

    private LogProcessTask() {
    }

    public static LogProcessTask getInstance() {
        return INSTANCE;
    }

    public void addMessage(MessageBody message) {
        String line = "[bam]\tsrvname=" + BamContext.srvname + "\t" + message;
        System.out.println(line.replace("\r", "\\r").replace("\n", "\\n"));
    }
}
