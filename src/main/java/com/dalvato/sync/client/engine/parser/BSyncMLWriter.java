package com.dalvato.sync.client.engine.parser;

import com.dalvato.sync.client.engine.parser.SYNCMLENUM.DevInf;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM.MetInf;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM.SyncML;

/**
 * Writes one SyncML 1.2 message in WBXML. A session calls, in message order:
 * startMessage(header); status, alert, put, get, results, map, or startSync then add / replace /
 * delete then endSync, as many as needed; endMessage(final) gives the bytes. getLength() is the
 * size so far, to stay under the server's MaxMsgSize. Item Data goes as OPAQUE; an item whose
 * data comes from an IEncoderWriter takes encode(writer) as its Data. BSyncMLReader reads all of
 * it back.
 */
public class BSyncMLWriter {

    public static final String DEVINF_TYPE = "application/vnd.syncml-devinf+wbxml";
    public static final String DEVINF_URI = "./devinf12";
    public static final String FILTER_TYPE = "syncml:filtertype-cgi";

    private WbXmlWriter _writer;

    /** SyncML, its SyncHdr, and opens the SyncBody. */
    public void startMessage(TSyncHdr a_Hdr) {
        _writer = new WbXmlWriter(1024);
        _writer.startDocument(SYNCMLENUM.SyncMLExtension, SYNCMLENUM.PUBLIC_ID_SYNCML, false);
        _writer.startElement(SyncML.SYNCML);
        _writer.startElement(SyncML.SYNC_HDR);
        _writer.element(SyncML.VER_DTD, a_Hdr.VerDTD);
        _writer.element(SyncML.VER_PROTO, a_Hdr.VerProto);
        _writer.element(SyncML.SESSION_ID, a_Hdr.SessionID);
        _writer.element(SyncML.MSG_ID, Integer.toString(a_Hdr.MsgID));
        sourceTarget(SyncML.TARGET, a_Hdr.Target);
        sourceTarget(SyncML.SOURCE, a_Hdr.Source);
        _writer.element(SyncML.RESP_URI, a_Hdr.RespURI);
        if (a_Hdr.CredData != null) {
            _writer.startElement(SyncML.CRED);
            meta(a_Hdr.CredType, a_Hdr.CredFormat, null, null);
            _writer.element(SyncML.DATA, a_Hdr.CredData);
            _writer.endElement(SyncML.CRED);
        }
        if (a_Hdr.MaxMsgSize > 0 || a_Hdr.MaxObjSize > 0) {
            _writer.startElement(SyncML.META);
            _writer.element(MetInf.MAX_MSG_SIZE, positive(a_Hdr.MaxMsgSize));
            _writer.element(MetInf.MAX_OBJ_SIZE, positive(a_Hdr.MaxObjSize));
            _writer.endElement(SyncML.META);
        }
        _writer.endElement(SyncML.SYNC_HDR);
        _writer.startElement(SyncML.SYNC_BODY);
    }

    public void status(TStatus a_Status) {
        _writer.startElement(SyncML.STATUS);
        _writer.element(SyncML.CMD_ID, Integer.toString(a_Status.CmdId));
        _writer.element(SyncML.MSG_REF, Integer.toString(a_Status.MsgRef));
        _writer.element(SyncML.CMD_REF, Integer.toString(a_Status.CmdRef));
        _writer.element(SyncML.CMD, a_Status.Cmd);
        _writer.element(SyncML.TARGET_REF, a_Status.TargetRef);
        _writer.element(SyncML.SOURCE_REF, a_Status.SourceRef);
        if (a_Status.ChalType != null) {
            _writer.startElement(SyncML.CHAL);
            _writer.startElement(SyncML.META);
            _writer.element(MetInf.TYPE, a_Status.ChalType);
            _writer.element(MetInf.FORMAT, a_Status.ChalFormat);
            _writer.element(MetInf.NEXT_NONCE, a_Status.NextNonce);
            _writer.endElement(SyncML.META);
            _writer.endElement(SyncML.CHAL);
        }
        _writer.element(SyncML.DATA, Integer.toString(a_Status.Data));
        items(a_Status.Items);
        _writer.endElement(SyncML.STATUS);
    }

    public void alert(TAlert a_Alert) {
        _writer.startElement(SyncML.ALERT);
        _writer.element(SyncML.CMD_ID, Integer.toString(a_Alert.CmdId));
        _writer.element(SyncML.DATA, Integer.toString(a_Alert.Data));
        TItem[] items = a_Alert.Items;
        for (int i = 0; items != null && i < items.length; i++) {
            item(items[i], i == 0 && (a_Alert.Last != null || a_Alert.Next != null) ? a_Alert : null);
        }
        _writer.endElement(SyncML.ALERT);
    }

    /** Put of the device information as ./devinf12. */
    public void put(int a_CmdId, TDevInf a_DevInf) {
        _writer.startElement(SyncML.PUT);
        _writer.element(SyncML.CMD_ID, Integer.toString(a_CmdId));
        meta(DEVINF_TYPE, null, null, null);
        TItem item = new TItem();
        item.Source = new TSourceTarget();
        item.Source.LocUri = DEVINF_URI;
        item.Data = devInf(a_DevInf);
        item(item, null);
        _writer.endElement(SyncML.PUT);
    }

    /** Get; its EMI goes in the command's Meta. */
    public void get(TGet a_Get) {
        command(SyncML.GET, a_Get.CmdId, a_Get.EMI, a_Get.Items);
    }

    public void results(TResults a_Results) {
        _writer.startElement(SyncML.RESULTS);
        _writer.element(SyncML.CMD_ID, Integer.toString(a_Results.CmdId));
        _writer.element(SyncML.MSG_REF, Integer.toString(a_Results.MsgRef));
        _writer.element(SyncML.CMD_REF, Integer.toString(a_Results.CmdRef));
        _writer.element(SyncML.TARGET_REF, a_Results.TargetRef);
        _writer.element(SyncML.SOURCE_REF, a_Results.SourceRef);
        items(a_Results.Items);
        _writer.endElement(SyncML.RESULTS);
    }

    public void startSync(TSync a_Sync) {
        _writer.startElement(SyncML.SYNC);
        _writer.element(SyncML.CMD_ID, Integer.toString(a_Sync.CmdId));
        sourceTarget(SyncML.TARGET, a_Sync.Target);
        sourceTarget(SyncML.SOURCE, a_Sync.Source);
        if (a_Sync.NumberOfChanges >= 0) {
            _writer.element(SyncML.NUMBER_OF_CHANGES, Integer.toString(a_Sync.NumberOfChanges));
        }
    }

    public void endSync() {
        _writer.endElement(SyncML.SYNC);
    }

    public void add(TSyncCmd a_Cmd) {
        command(SyncML.ADD, a_Cmd.CmdId, a_Cmd.EMI, a_Cmd.Items);
    }

    public void replace(TSyncCmd a_Cmd) {
        command(SyncML.REPLACE, a_Cmd.CmdId, a_Cmd.EMI, a_Cmd.Items);
    }

    /**
     * Delete, inside a Sync or alone (items deleted on the server, EMI = database). Declares
     * SyncParserException as BCmdsEngine.sendDeleteItems expects.
     */
    public void delete(TSyncCmd a_Cmd) throws SyncParserException {
        command(SyncML.DELETE, a_Cmd.CmdId, a_Cmd.EMI, a_Cmd.Items);
    }

    public void map(TMap a_Map) {
        _writer.startElement(SyncML.MAP);
        _writer.element(SyncML.CMD_ID, Integer.toString(a_Map.CmdId));
        sourceTarget(SyncML.TARGET, a_Map.Target);
        sourceTarget(SyncML.SOURCE, a_Map.Source);
        for (int i = 0; a_Map.Items != null && i < a_Map.Items.length; i++) {
            _writer.startElement(SyncML.MAP_ITEM);
            sourceTarget(SyncML.TARGET, a_Map.Items[i].Target);
            sourceTarget(SyncML.SOURCE, a_Map.Items[i].Source);
            _writer.endElement(SyncML.MAP_ITEM);
        }
        _writer.endElement(SyncML.MAP);
    }

    /** Closes the message, with Final when a_Final, and gives its bytes. */
    public byte[] endMessage(boolean a_Final) {
        if (a_Final) {
            _writer.emptyElement(SyncML.FINAL);
        }
        _writer.endElement(SyncML.SYNC_BODY);
        _writer.endElement(SyncML.SYNCML);
        _writer.endDocument();
        return _writer.getData();
    }

    /** Bytes of the message so far. */
    public int getLength() {
        return _writer.getLength();
    }

    /** The next chunk of an object (TSyncItem.Writer), exactly getEncodedSize() bytes. */
    public static byte[] encode(IEncoderWriter a_Encoder) throws SyncParserException {
        WbXmlWriter writer = new WbXmlWriter(a_Encoder.getEncodedSize());
        a_Encoder.encode(writer);
        return writer.getData();
    }

    /** The DevInf document, as Data of a Put or of Results. */
    public static byte[] devInf(TDevInf a_DevInf) {
        WbXmlWriter w = new WbXmlWriter(512);
        w.startDocument(SYNCMLENUM.DevInfExtension, SYNCMLENUM.PUBLIC_ID_DEVINF, false);
        w.startElement(DevInf.DEV_INF);
        w.element(DevInf.VER_DTD, "1.2");
        w.element(DevInf.MAN, a_DevInf.Man);
        w.element(DevInf.MOD, a_DevInf.Mod);
        w.element(DevInf.OEM, a_DevInf.OEM);
        w.element(DevInf.FW_V, a_DevInf.FwV);
        w.element(DevInf.SW_V, a_DevInf.SwV);
        w.element(DevInf.HW_V, a_DevInf.HwV);
        w.element(DevInf.DEV_ID, a_DevInf.DevId);
        w.element(DevInf.DEV_TYP, a_DevInf.DevTyp);
        flag(w, DevInf.UTC, a_DevInf.UTC);
        flag(w, DevInf.SUPPORT_LARGE_OBJS, a_DevInf.SupportLargeObjs);
        flag(w, DevInf.SUPPORT_NUMBER_OF_CHANGES, a_DevInf.SupportNumberOfChanges);
        for (int i = 0; a_DevInf.DataStores != null && i < a_DevInf.DataStores.length; i++) {
            dataStore(w, a_DevInf.DataStores[i]);
        }
        w.endElement(DevInf.DEV_INF);
        return w.getData();
    }

    private static void dataStore(WbXmlWriter w, TDataStore a_Ds) {
        w.startElement(DevInf.DATA_STORE);
        w.element(DevInf.SOURCE_REF, a_Ds.SourceRef);
        w.element(DevInf.DISPLAY_NAME, a_Ds.DisplayName);
        if (a_Ds.MaxGuidSize > 0) {
            w.element(DevInf.MAX_GUID_SIZE, Integer.toString(a_Ds.MaxGuidSize));
        }
        encodingInf(w, DevInf.RX_PREF, a_Ds.DecodingPref);
        encodingInf(w, DevInf.TX_PREF, a_Ds.EncodingPref);
        for (int i = 0; a_Ds.SyncCapabilities != null && i < a_Ds.SyncCapabilities.length; i++) {
            TSyncCapabilities cap = a_Ds.SyncCapabilities[i];
            w.startElement(DevInf.CT_CAP);
            w.element(DevInf.CT_TYPE, cap.ContentType);
            w.element(DevInf.VER_CT, cap.Version);
            flag(w, DevInf.FIELD_LEVEL, cap.FieldLevel);
            properties(w, cap.Properties);
            w.endElement(DevInf.CT_CAP);
        }
        flag(w, DevInf.SUPPORT_HIERARCHICAL_SYNC, a_Ds.SupportHierarchicalSync);
        w.startElement(DevInf.SYNC_CAP);
        for (int i = 0; a_Ds.SyncModes != null && i < a_Ds.SyncModes.length; i++) {
            w.element(DevInf.SYNC_TYPE, Integer.toString(syncType(a_Ds.SyncModes[i])));
        }
        w.endElement(DevInf.SYNC_CAP);
        encodingInf(w, DevInf.FILTER_RX, a_Ds.FilterRx);
        TFilterCapabilities fc = a_Ds.FilterCapabilities;
        if (fc != null) {
            w.startElement(DevInf.FILTER_CAP);
            w.element(DevInf.CT_TYPE, fc.Type);
            w.element(DevInf.VER_CT, fc.Version);
            for (int i = 0; fc.KeyWords != null && i < fc.KeyWords.length; i++) {
                w.element(DevInf.FILTER_KEYWORD, fc.KeyWords[i]);
            }
            for (int i = 0; fc.PropNames != null && i < fc.PropNames.length; i++) {
                w.element(DevInf.PROP_NAME, fc.PropNames[i]);
            }
            w.endElement(DevInf.FILTER_CAP);
        }
        w.endElement(DevInf.DATA_STORE);
    }

    /** Alert codes 200-205 become DevInf sync types 1-6, the server-alerted ones 7. */
    private static int syncType(int a_Mode) {
        if (a_Mode >= 200 && a_Mode <= 205) {
            return a_Mode - 199;
        }
        return a_Mode > 205 ? 7 : a_Mode;
    }

    private static void encodingInf(WbXmlWriter w, int a_Id, TEncodingInf a_Inf) {
        if (a_Inf != null) {
            w.startElement(a_Id);
            w.element(DevInf.CT_TYPE, a_Inf.ContentType);
            w.element(DevInf.VER_CT, a_Inf.Version);
            w.endElement(a_Id);
        }
    }

    private static void properties(WbXmlWriter w, TProperty[] a_Props) {
        for (int i = 0; a_Props != null && i < a_Props.length; i++) {
            TProperty p = a_Props[i];
            w.startElement(DevInf.PROPERTY);
            w.element(DevInf.PROP_NAME, p.Name);
            for (int j = 0; p.PropParams != null && j < p.PropParams.length; j++) {
                TPropParam param = p.PropParams[j];
                w.startElement(DevInf.PROP_PARAM);
                w.element(DevInf.PARAM_NAME, param.Name);
                w.element(DevInf.DATA_TYPE, param.Type);
                for (int k = 0; param.ValEnums != null && k < param.ValEnums.length; k++) {
                    w.element(DevInf.VAL_ENUM, param.ValEnums[k]);
                }
                w.endElement(DevInf.PROP_PARAM);
            }
            w.endElement(DevInf.PROPERTY);
        }
    }

    private static void flag(WbXmlWriter w, int a_Id, boolean a_Set) {
        if (a_Set) {
            w.emptyElement(a_Id);
        }
    }

    private void command(int a_Id, int a_CmdId, String a_EMI, TItem[] a_Items) {
        _writer.startElement(a_Id);
        _writer.element(SyncML.CMD_ID, Integer.toString(a_CmdId));
        meta(null, null, a_EMI, null);
        items(a_Items);
        _writer.endElement(a_Id);
    }

    private void items(TItem[] a_Items) {
        for (int i = 0; a_Items != null && i < a_Items.length; i++) {
            item(a_Items[i], null);
        }
    }

    /** Item; the anchors of a_Alert go in its Meta. */
    private void item(TItem a_Item, TAlert a_Alert) {
        _writer.startElement(SyncML.ITEM);
        sourceTarget(SyncML.TARGET, a_Item.Target);
        sourceTarget(SyncML.SOURCE, a_Item.Source);
        sourceTarget(SyncML.SOURCE_PARENT, a_Item.SourceParent);
        sourceTarget(SyncML.TARGET_PARENT, a_Item.TargetParent);
        if (a_Alert != null) {
            _writer.startElement(SyncML.META);
            _writer.startElement(MetInf.ANCHOR);
            _writer.element(MetInf.LAST, a_Alert.Last);
            _writer.element(MetInf.NEXT, a_Alert.Next);
            _writer.endElement(MetInf.ANCHOR);
            _writer.endElement(SyncML.META);
        } else if (a_Item.Meta != null) {
            meta(a_Item.Meta.Type, null, a_Item.Meta.EMI, a_Item.Meta.Size);
        }
        _writer.element(SyncML.DATA, a_Item.Data);
        if (a_Item.Truncated) {
            _writer.emptyElement(SyncML.MORE_DATA);
        }
        _writer.endElement(SyncML.ITEM);
    }

    private void meta(String a_Type, String a_Format, String a_EMI, String a_Size) {
        if (a_Type != null || a_Format != null || a_EMI != null || a_Size != null) {
            _writer.startElement(SyncML.META);
            _writer.element(MetInf.TYPE, a_Type);
            _writer.element(MetInf.FORMAT, a_Format);
            _writer.element(MetInf.EMI, a_EMI);
            _writer.element(MetInf.SIZE, a_Size);
            _writer.endElement(SyncML.META);
        }
    }

    private void sourceTarget(int a_Id, TSourceTarget a_St) {
        if (a_St != null) {
            _writer.startElement(a_Id);
            _writer.element(SyncML.LOC_URI, a_St.LocUri);
            if (a_St.Filter != null) {
                filter(a_St.Filter);
            }
            _writer.endElement(a_Id);
        }
    }

    /**
     * Filter: Meta Type syncml:filtertype-cgi, Field (its properties as a DevInf document whose
     * root CTCap holds the Property elements), Record (the cgi expression), FilterType.
     */
    private void filter(TFilter a_Filter) {
        _writer.startElement(SyncML.FILTER);
        meta(FILTER_TYPE, null, null, null);
        if (a_Filter.FieldProperties != null) {
            WbXmlWriter w = new WbXmlWriter(128);
            w.startDocument(SYNCMLENUM.DevInfExtension, SYNCMLENUM.PUBLIC_ID_DEVINF, false);
            w.startElement(DevInf.CT_CAP);
            properties(w, a_Filter.FieldProperties);
            w.endElement(DevInf.CT_CAP);
            _writer.startElement(SyncML.FIELD);
            _writer.startElement(SyncML.ITEM);
            meta(a_Filter.FieldType, null, null, null);
            _writer.element(SyncML.DATA, w.getData());
            _writer.endElement(SyncML.ITEM);
            _writer.endElement(SyncML.FIELD);
        }
        if (a_Filter.Record != null) {
            _writer.startElement(SyncML.RECORD);
            _writer.startElement(SyncML.ITEM);
            _writer.element(SyncML.DATA, a_Filter.Record);
            _writer.endElement(SyncML.ITEM);
            _writer.endElement(SyncML.RECORD);
        }
        _writer.element(SyncML.FILTER_TYPE, a_Filter.FilterType);
        _writer.endElement(SyncML.FILTER);
    }

    private static String positive(long a_Value) {
        return a_Value > 0 ? Long.toString(a_Value) : null;
    }
}
