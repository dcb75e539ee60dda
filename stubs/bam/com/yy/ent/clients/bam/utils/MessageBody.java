package com.yy.ent.clients.bam.utils;

/**
 * Stand-in for the BAM monitoring client's message, which no registry serves: the fields that
 * LogManager hands over, printed by the LogProcessTask stand-in.
 */
public class MessageBody {

    private final String content;
    private final int count;
    private final String level;
    private final String file;
    private final String line;
    private final String firsttime;
    private final String exceptionType;
    private final String msg;

    public MessageBody(String content, int count, String level, String file, String line, String firsttime,
        String exceptionType, String msg) {
        this.content = content;
        this.count = count;
        this.level = level;
        this.file = file;
        this.line = line;
        this.firsttime = firsttime;
        this.exceptionType = exceptionType;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "content=" + content + "\tcount=" + count + "\tlevel=" + level + "\tfile=" + file + "\tline=" + line
            + "\tfirsttime=" + firsttime + "\texceptionType=" + exceptionType + "\tmsg=" + msg;
    }
}
