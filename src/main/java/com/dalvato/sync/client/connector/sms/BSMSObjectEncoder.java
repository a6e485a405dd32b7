package com.dalvato.sync.client.connector.sms;

import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;

/**
 * Encodes a TSMS as the SMS object that BSMSObjectParser reads: root 212 holding 140 folder,
 * 213 received (ms, decimal), 214 sender, 215 subject, 217 number of attachments, then per
 * attachment 218 holding 219 name, 220 mime type and 221 body (opaque).
 */
public class BSMSObjectEncoder {

    /** Content type and version of the SMS object. */
    public static final String CONTENT_TYPE = "application/vnd.omads-email+wbxml";
    public static final String CONTENT_VERSION = "1.2";

    private static final int SMS = 212, FOLDER = 140, RECEIVED = 213, SENDER = 214, SUBJECT = 215,
            NB_ATTACHMENTS = 217, ATTACHMENT = 218, NAME = 219, MIME_TYPE = 220, BODY = 221;

    /** WBXML public id "unknown": the object has none of its own. */
    private static final int PUBLIC_ID = 1;

    private final TSMS mItem;

    public BSMSObjectEncoder(TSMS a_Item) {
        mItem = a_Item;
    }

    public byte[] encode() {
        WbXmlWriter writer = new WbXmlWriter(128);
        writer.startDocument(SYNCMLENUM.MessageExtension, PUBLIC_ID, false);
        writer.startElement(SMS);
        writer.element(FOLDER, mItem.mFolder);
        writer.element(RECEIVED, Long.toString(mItem.mReceived));
        writer.element(SENDER, mItem.mSender);
        writer.element(SUBJECT, mItem.mSubject);
        writer.element(NB_ATTACHMENTS, Integer.toString(mItem.mNbAttachments));
        for (int i = 0; i < mItem.mNbAttachments; i++) {
            TSMS.TSMSAttachment attachment = mItem.mAttachments.get(i);
            writer.startElement(ATTACHMENT);
            writer.element(NAME, attachment.Name);
            writer.element(MIME_TYPE, attachment.MimeType);
            writer.element(BODY, attachment.Body);
            writer.endElement(ATTACHMENT);
        }
        writer.endElement(SMS);
        writer.endDocument();
        return writer.getData();
    }
}
