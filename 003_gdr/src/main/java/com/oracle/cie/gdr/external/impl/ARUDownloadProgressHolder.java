package com.oracle.cie.gdr.external.impl;

/**
 * How far a download of patches has come: its status (0 started, 1 downloading, 2 downloaded,
 * 3 done), and the bytes in all and so far.
 */
public class ARUDownloadProgressHolder
{
    /**
     * Volatile so that a thread reading progress sees the values written by the downloading
     * thread.
     */
    private volatile int _status;
    private volatile long _totalSizeInBytes;
    private volatile long _downloadedBytes;

    public int getStatus()
    {
        return _status;
    }

    public void setStatus(int status)
    {
        _status = status;
    }

    public long getTotalSizeInBytes()
    {
        return _totalSizeInBytes;
    }

    public void setTotalSizeInBytes(long totalSizeInBytes)
    {
        _totalSizeInBytes = totalSizeInBytes;
    }

    public long getDownloadedBytes()
    {
        return _downloadedBytes;
    }

    /**
     * Adds to the running total and has no reset, so each download needs a new holder.
     */
    public void addDownloadedBytes(long bytes)
    {
        _downloadedBytes += bytes;
    }
}
