/*
 * Decodes one WBXML-encoded message object into the TSMS given at construction and fills its
 * fields in place. parse hands the whole buffer to a WbXmlParser, which calls back startElement,
 * endElement and the dataElement overloads. Those callbacks map each element to a tag number, keep
 * it in the inherited _currentTag, and route text and binary content to the matching TSMS field.
 * The attachment-count tag must arrive before the attachment tags, because it allocates the list
 * that later attachment tags index into.
 */
package com.dalvato.sync.client.connector.sms;

import android.util.Log;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class BSMSObjectParser extends BSyncMLCommonReader implements IWbXmlEvent {

    private static final String TAG = "BSMSObjectParser - "; //$NON-NLS-1$

    private WbXmlParser mWbxmlParser;

    /**
     * Target object, mutated in place by the callbacks; getItem returns this same instance.
     */
    private TSMS mItem;

    /**
     * Index of the attachment being filled. The count tag resets it to -1, so the first tag 218
     * moves it to 0, and every attachment write checks it against the list bounds.
     */
    private int mCurrentAttachment;

    /**
     * Byte length of the buffer passed to parse, used to cap the declared attachment count.
     */
    private int mDataLength;

    public BSMSObjectParser(TSMS a_Item) {
        super();
        mWbxmlParser = new WbXmlParser(this, SYNCMLENUM.MessageExtension);
        mItem = a_Item;
    }

    public TSMS getItem() {
        return mItem;
    }

    public void close() {
        // Do nothing
    }

    public void parse(byte[] a_Data) throws SyncException {
        try {
            // Recorded before parsing because data() reads it during the callbacks that
            // parseBuffer triggers.
            mDataLength = a_Data.length;
            mWbxmlParser.parseBuffer(a_Data, a_Data.length);
        } catch (IOException e) {
            BSyncDBLogger.error(e);
            // Parser I/O failures are logged and reported as a SyncException with code 10.
            throw new SyncException(10);
        }
    }

    public void start(int a_tagId) {
        // Remembered so the next text or binary callback knows which field it belongs to.
        _currentTag = a_tagId;
        // A new attachment starts
        if ((a_tagId == 218) && (mItem.mAttachments != null)) {
            // Moves to the next preallocated slot. Past the end it only logs, and the bounds
            // checks in data() and dataElement() then drop that attachment's content.
            mCurrentAttachment++;
            if (mCurrentAttachment >= mItem.mAttachments.size()) {
                Log.e("PHONEBACKUP_SRV", TAG + "Too many attachements! NbAtt="//$NON-NLS-1$
                        + mItem.mAttachments.size() + " and index=" + mCurrentAttachment);//$NON-NLS-1$
            }
        }
    }

    public void end(int a_tagId) {
        // Cleared on any mapped closing tag so text after it is not routed to the previous field.
        _currentTag = 0;
    }

    public boolean data(String a_Data) {

        switch (_currentTag) {

            case 140:
                mItem.mFolder = a_Data;
                break;

            case 213:
                mItem.mReceived = BUtils.toLong(a_Data);
                break;

            case 214:
                mItem.mSender = a_Data;
                break;

            case 215:
                mItem.mSubject = a_Data;
                break;

            case 217:
                // A non-numeric count throws NumberFormatException out of this callback.
                int nbAttachments = Integer.parseInt(a_Data);
                // Each attachment takes at least one byte of the encoded object
                if (nbAttachments > mDataLength) {
                    Log.e("PHONEBACKUP_SRV", TAG + "Attachment count exceeds data size! NbAtt="//$NON-NLS-1$
                            + nbAttachments + " and size=" + mDataLength);//$NON-NLS-1$
                    // Example: a declared count of 5000 in a 300-byte object is lowered to 300.
                    nbAttachments = mDataLength;
                }
                mItem.mNbAttachments = nbAttachments;

                // A zero or negative count allocates nothing, so mAttachments keeps its previous
                // value, which is null on a fresh TSMS.
                if (mItem.mNbAttachments > 0) {
                    mCurrentAttachment = -1;
                    // Empty slots are created up front so the later name, MIME type and body
                    // callbacks can fill them by index.
                    mItem.mAttachments = new ArrayList<TSMS.TSMSAttachment>(mItem.mNbAttachments);
                    for (int i = 0; i < mItem.mNbAttachments; i++) {
                        mItem.mAttachments.add(i, new TSMS.TSMSAttachment());
                    }
                }
                break;

            case 219:
                if ((mItem.mAttachments != null) && (mCurrentAttachment >= 0)
                        && (mCurrentAttachment < mItem.mAttachments.size())) {
                    mItem.mAttachments.get(mCurrentAttachment).Name = a_Data;
                }
                break;

            case 220:
                if ((mItem.mAttachments != null) && (mCurrentAttachment >= 0)
                        && (mCurrentAttachment < mItem.mAttachments.size())) {
                    mItem.mAttachments.get(mCurrentAttachment).MimeType = a_Data;
                }
                break;

            case 222:
                // Only the exact string "1" marks the message as a favourite; any other value
                // clears the flag.
                mItem.isFavorite = "1".equals(a_Data);
                break;

            case 223:
                // Long.valueOf throws NumberFormatException on non-numeric text; the result is
                // unboxed into the primitive field.
                mItem.conversationId = Long.valueOf(a_Data);
                break;

            case 224:
                mItem.serverId = Long.valueOf(a_Data);
                break;
        }

        // Returns false for every tag.
        return false;
    }

    @Override
    public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id,
            Hashtable a_Attributes) throws IOException {
        // Maps the extension and element id to a flat tag number. A result of 0 means unmapped,
        // and the current tag is then left unchanged.
        int tag = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        if (tag != 0) {
            start(tag);
        }
        return null;
    }

    @Override
    public void endElement(int a_Ext, int a_Id) throws IOException {
        int tag = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        if (tag != 0) {
            end(tag);
        }
    }

    @Override
    public boolean dataElement(String a_Data) throws IOException {
        // Null or empty text is dropped before it reaches data(), so it never overwrites a field.
        if (a_Data != null && a_Data.length() > 0) {
            return data(a_Data);
        }
        return false;
    }

    @Override
    public void dataElement(byte[] a_Data) throws IOException {
        if (a_Data != null && a_Data.length > 0) {
            dataElement(a_Data, a_Data.length);
        }
    }

    @Override
    public void dataElement(byte[] a_Data, int a_Size) throws IOException {
        // Binary content is kept only inside tag 221 and only for an attachment slot that exists;
        // the array reference is stored as given.
        if (a_Data != null && a_Size > 0 && _currentTag == 221 &&
                        mItem.mAttachments != null && mCurrentAttachment >= 0 &&
                        mCurrentAttachment < mItem.mAttachments.size()) {
            mItem.mAttachments.get(mCurrentAttachment).Body = a_Data;
        }
    }

}
