/*
 * Mutable record of one chunk's byte range and progress, shared by its download thread and the
 * chunk database.
 */
package com.pridefen.multidownload.entitis;

/**
 * One byte range [start, end] of a file; finished: bytes already downloaded.
 */
public class FileChunk {
    public int id;
    public String url;
    public long start;
    public long end;
    /**
     * The next byte to fetch is start + finished; a chunk with start 0 and end 999 is done when
     * finished reaches 1000.
     */
    public long finished;

    public FileChunk(int id, String url, long start, long end) {
        this.id = id;
        this.url = url;
        this.start = start;
        this.end = end;
    }
}
