package com.dalvato.service.event;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Fills a TEvent from a feed object (see BFeedObjectEncoder for the tags).
 */
public class BFeedObjectParser extends BSyncMLCommonReader implements IWbXmlEvent {

    private final WbXmlParser mWbxmlParser;
    private final TEvent mEvent;

    public BFeedObjectParser(TEvent a_Event) {
        mEvent = a_Event;
        mWbxmlParser = new WbXmlParser(this, SYNCMLENUM.FeedExtension);
    }

    /** An IOException of the parser becomes SyncException(10). */
    public void parse(byte[] a_Data) throws SyncException {
        try {
            mWbxmlParser.parseBuffer(a_Data, a_Data.length);
        } catch (IOException e) {
            BSyncDBLogger.error(e);
            throw new SyncException(10);
        }
    }

    public void close() {
        // Nothing is held open.
    }

    @Override
    public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id, Hashtable a_Attributes) throws IOException {
        _currentTag = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        return null;
    }

    @Override
    public void endElement(int a_Ext, int a_Id) throws IOException {
        _currentTag = 0;
    }

    @Override
    public boolean dataElement(String a_Data) throws IOException {
        switch (_currentTag) {
            case BFeedObjectEncoder.TYPE:
                mEvent.Type = (int) BUtils.toLong(a_Data);
                break;
            case BFeedObjectEncoder.READ:
                mEvent.Read = (int) BUtils.toLong(a_Data);
                break;
            case BFeedObjectEncoder.STATUS:
                mEvent.Status = (int) BUtils.toLong(a_Data);
                break;
            case BFeedObjectEncoder.PRIORITY:
                mEvent.Priority = (int) BUtils.toLong(a_Data);
                break;
            case BFeedObjectEncoder.BEGIN:
                mEvent.Begin = BUtils.toLong(a_Data);
                break;
            case BFeedObjectEncoder.MSISDN:
                mEvent.Msisdn = a_Data;
                break;
            case BFeedObjectEncoder.DATA:
                mEvent.Data = a_Data;
                break;
            case BFeedObjectEncoder.LPARAM:
                mEvent.LParam = BUtils.toLong(a_Data);
                break;
            case BFeedObjectEncoder.CREATED:
                mEvent.Created = BUtils.toLong(a_Data);
                break;
            case BFeedObjectEncoder.MODIFIED:
                mEvent.Modified = BUtils.toLong(a_Data);
                break;
            case BFeedObjectEncoder.EXID:
                mEvent.ExId = BUtils.toLong(a_Data);
                break;
            case BFeedObjectEncoder.CONTACT_GUID:
                mEvent.ContactGUID = BUtils.toLong(a_Data);
                break;
            case BFeedObjectEncoder.SERVICE:
                mEvent.Service = a_Data;
                break;
        }
        return false;
    }

    @Override
    public void dataElement(byte[] a_Data) throws IOException {
    }

    @Override
    public void dataElement(byte[] a_Data, int a_Size) throws IOException {
    }
}
