package com.dalvato.service.event;

import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;

/**
 * Encodes a TEvent as a feed object (application/dalvato-feed+wbxml 1.0): root 240 holding
 * 241 Type, 242 Read, 243 Status, 244 Priority, 245 Begin, 246 Msisdn, 247 Data, 248 LParam,
 * 249 Created, 250 Modified, 251 ExId, 252 ContactGUID, 253 Service; numbers and dates (ms) as
 * decimal text. BFeedObjectParser reads it back.
 */
public class BFeedObjectEncoder {

    static final int FEED = 240, TYPE = 241, READ = 242, STATUS = 243, PRIORITY = 244,
            BEGIN = 245, MSISDN = 246, DATA = 247, LPARAM = 248, CREATED = 249, MODIFIED = 250,
            EXID = 251, CONTACT_GUID = 252, SERVICE = 253;

    /** WBXML public id "unknown": the format has none of its own. */
    private static final int PUBLIC_ID = 1;

    private final TEvent mEvent;

    public BFeedObjectEncoder(TEvent a_Event) {
        mEvent = a_Event;
    }

    /**
     * @param a_WithData false leaves the text (Data) out.
     */
    public byte[] encode(boolean a_WithData) {
        WbXmlWriter writer = new WbXmlWriter(128);
        writer.startDocument(SYNCMLENUM.FeedExtension, PUBLIC_ID, false);
        writer.startElement(FEED);
        writer.element(TYPE, Integer.toString(mEvent.Type));
        writer.element(READ, Integer.toString(mEvent.Read));
        writer.element(STATUS, Integer.toString(mEvent.Status));
        writer.element(PRIORITY, Integer.toString(mEvent.Priority));
        writer.element(BEGIN, Long.toString(mEvent.Begin));
        writer.element(MSISDN, mEvent.Msisdn);
        if (a_WithData) {
            writer.element(DATA, mEvent.Data);
        }
        writer.element(LPARAM, Long.toString(mEvent.LParam));
        writer.element(CREATED, Long.toString(mEvent.Created));
        writer.element(MODIFIED, Long.toString(mEvent.Modified));
        writer.element(EXID, Long.toString(mEvent.ExId));
        if (mEvent.ContactGUID > 0) {
            writer.element(CONTACT_GUID, Long.toString(mEvent.ContactGUID));
        }
        // A loaded event holds its service as the stored number.
        writer.element(SERVICE, mEvent.Service != null ? mEvent.Service : Integer.toString(mEvent.ServiceId));
        writer.endElement(FEED);
        writer.endDocument();
        return writer.getData();
    }
}
