package com.dalvato.sync.client.media.connector.file;

/**
 * Interface used to receive file transfer event
 */
public interface IUploadEvent {
    /**
     * Call when backup is start
     * @param a_Size Current queue file Size
     */
    void start(long[] a_Size, long[] a_IdSync, long[] a_IdMedia);
    /**
     * Call when a file is starting
     * @param a_IdMedia Current MediaFile
     * @param a_Size Current file size
     */
    void startFile(long a_IdMedia, int a_Size);

    /**
     * Call when a file is ended
     * @param a_IdMedia Current transferred MediaFile
     * @param a_Status Status of the uploaded file
     * @param a_PercentTotal Current Total progress percent
     */
    void endFile(long a_IdMedia, int a_Status, int a_PercentTotal);

    /**
     * Call at the end of backup
     * @param a_Cancelled true if the backup process have been cancelled
     */
    void end(boolean a_Cancelled);
}
