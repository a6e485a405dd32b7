/*
 * Holds one text message as a folder name, timestamps, sender, subject and a list of attachments,
 * and can fill itself from a content provider row. load reads the row and stores any non-empty
 * body as a single text/plain attachment. getSmsText reads that body back from the first
 * attachment, and the two folder helpers turn the folder name into numeric flags. The message
 * parser in this package fills the same fields one by one.
 */
package com.dalvato.sync.client.connector.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.service.event.Event;

import java.util.ArrayList;

public class TSMS {

    /**
     * Column order matters: load reads these by index 0 to 4.
     */
    private static final String[] SMS_PROJECTION = {
        "_status", "_begin", "_msisdn", "_data", "_modified",
    };

    private static final String TAG = "TSMSAccount - "; //$NON-NLS-1$

    private static final String FOLDER_RECEIVED = "Inbox";//$NON-NLS-1$
    private static final String FOLDER_SENT = "Outbox";//$NON-NLS-1$
    private static final String MIMETYPE_TEXT = "text/plain";//$NON-NLS-1$
    private static final String BODY_SMS = "body";//$NON-NLS-1$

    public String mFolder;
    public long mReceived;
    public String mSender;
    public String mSubject;
    /**
     * load keeps this equal to the list size, and getSmsText takes a positive count to mean the
     * list is non-null.
     */
    public int mNbAttachments;
    public ArrayList<TSMSAttachment> mAttachments;
    public long mModificationDate;
    // Phone Backup Restore //
    public long conversationId;
    public boolean isFavorite;
    public long serverId;
    // Phone Backup Restore //

    public TSMS() {
        super();
        // Do nothing
    }

    public int folderToStatus() {
        // Returns 2 for "Outbox" in any letter case, otherwise 1, including for a null folder.
        int result = 1;
        if (mFolder != null && mFolder.equalsIgnoreCase(FOLDER_SENT)) {
            result = 2;
        }
        return result;
    }

    public int folderToIsSent() {
        // Uses the same test as folderToStatus, giving 1 for "Outbox" and 0 otherwise.
        int result = 0;
        if (mFolder != null && mFolder.equalsIgnoreCase(FOLDER_SENT)) {
            result = 1;
        }
        return result;
    }

    public String getSmsText() {
        String result = ""; //$NON-NLS-1$
        if (mNbAttachments > 0) {
            TSMSAttachment attachment = mAttachments.get(0);
            // Only the first attachment is considered, and only when it is text/plain with a
            // non-empty body; in every other case an empty string is returned.
            if (MIMETYPE_TEXT.equalsIgnoreCase(attachment.MimeType) &&
                    attachment.Body != null && attachment.Body.length > 0) {
                // Decodes with the platform default charset, matching body.getBytes() in load.
                result = new String(attachment.Body);
            }
        }
        return result;
    }

    /**
     * Load an Item with the data !
     * @param a_Context The Android context to use.
     * @param a_Id The item identifier.
     * @return <code>TRUE</code> upon success <code>FALSE</code> upon error.
     */
    public boolean load(Context a_Context, String a_Id) {
        boolean result = false;
        // Load a SMS
        Uri uriToCall = Uri.withAppendedPath(Event.CONTENT_URI, a_Id);
        // The item id is appended as a path segment to the Event content URI.
        Cursor cursor = a_Context.getContentResolver().query(uriToCall, SMS_PROJECTION, null,
                null, null);
        if (cursor == null) {
            Log.e("PHONEBACKUP", TAG+"load failed cursor null");//$NON-NLS-1$
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            Log.e("PHONEBACKUP", TAG+"load failed moveToFirst");//$NON-NLS-1$
        } else {
            result = true;
            // Fill our object !
            switch (cursor.getInt(0)) {
                case 1:
                    mFolder = FOLDER_RECEIVED;
                    break;
                case 2:
                    mFolder = FOLDER_SENT;
                    break;
            }
            mReceived = cursor.getLong(1);
            mSender = cursor.getString(2);
            String body = cursor.getString(3);
            // Just create the body...
            if (body != null && body.length() > 0) {
                mNbAttachments = 1;
                mAttachments = new ArrayList<TSMSAttachment>(1);
                TSMSAttachment attachment = new TSMSAttachment();
                attachment.Name = BODY_SMS;
                attachment.MimeType = MIMETYPE_TEXT;
                // Encoded with the platform default charset, which getSmsText uses to decode it.
                attachment.Body = body.getBytes();
                mAttachments.add(attachment);
            } else {
                mNbAttachments = 0;
                // An empty or null body clears the attachments, so getSmsText then returns an
                // empty string.
                mAttachments = null;
            }
            mModificationDate = cursor.getLong(4);

            cursor.close();
        }

        return result;
    }

    public static class TSMSAttachment {
        String Name;
        String MimeType;
        byte[] Body;
    }
}
