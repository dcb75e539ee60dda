package com.yy.ent.mobile.log.domain;

/**
 * One "class,line,url" line from the short link server: the short URL for the errors logged at
 * that class and line.
 */
public class ShortLinkConfig {

    private String fileName;
    private int line;
    private String url;

    public ShortLinkConfig(String fileName, int line, String url) {
        this.fileName = fileName;
        this.line = line;
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public int getLine() {
        return line;
    }

    public String getUrl() {
        return url;
    }
}
