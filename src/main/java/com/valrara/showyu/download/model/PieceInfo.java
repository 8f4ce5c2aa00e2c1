/*
 * Plain holder for one download piece: the owning thread id, its start and end positions, how much
 * of it has completed, and its URL; toString leaves the URL out.
 */
package com.valrara.showyu.download.model;

public class PieceInfo {
    public long threadId; 
    public long startPos; 
    public long endPos;
    public long completeSize; //完成度      
    public String url; 
    public PieceInfo(long threadId, long startPos, long endPos, long completeSize,
            String url) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.completeSize = completeSize;
        this.url = url;
    }
    
    @Override
    public String toString() {
        return "PieceInfo [threadId=" + threadId + ", startPos=" + startPos
                + ", endPos=" + endPos + ", completeSize=" + completeSize + "]";
    }
    
}
