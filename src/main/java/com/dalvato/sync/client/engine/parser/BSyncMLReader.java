package com.dalvato.sync.client.engine.parser;

import com.dalvato.sync.client.engine.parser.SYNCMLENUM.DevInf;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM.MetInf;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM.SyncML;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Reads a SyncML 1.2 message (WBXML) into the T* types and hands each part to an ISyncMLEvent as
 * soon as it is whole: the header, then each command of the body in order, then endMessage. The
 * opaque Data of the next chunk of a truncated item goes straight into the stream the listener
 * returned for that item (see ISyncMLEvent.syncCmd).
 */
public class BSyncMLReader extends BSyncMLCommonReader implements IWbXmlEvent {

    private final ISyncMLEvent _listener;
    private Node _current;
    private boolean _final;
    private boolean _syncStarted;
    private TOutputStream _output;

    public BSyncMLReader(ISyncMLEvent a_Listener) {
        _listener = a_Listener;
    }

    /** Reads one whole message. */
    public void parse(byte[] a_Data, int a_Len) throws IOException {
        _current = new Node(0, null);
        _final = false;
        _syncStarted = false;
        new WbXmlParser(this, SYNCMLENUM.SyncMLExtension).parseBuffer(a_Data, a_Len);
    }

    /** The device information of a Put or Results item's Data. */
    public static TDevInf readDevInf(byte[] a_Data) throws IOException {
        Node devInf = readTree(a_Data).kid(DevInf.DEV_INF);
        if (devInf == null) {
            throw new IOException("no DevInf");
        }
        TDevInf inf = new TDevInf();
        inf.Man = devInf.text(DevInf.MAN);
        inf.Mod = devInf.text(DevInf.MOD);
        inf.OEM = devInf.text(DevInf.OEM);
        inf.FwV = devInf.text(DevInf.FW_V);
        inf.SwV = devInf.text(DevInf.SW_V);
        inf.HwV = devInf.text(DevInf.HW_V);
        inf.DevId = devInf.text(DevInf.DEV_ID);
        inf.DevTyp = devInf.text(DevInf.DEV_TYP);
        inf.UTC = devInf.kid(DevInf.UTC) != null;
        inf.SupportLargeObjs = devInf.kid(DevInf.SUPPORT_LARGE_OBJS) != null;
        inf.SupportNumberOfChanges = devInf.kid(DevInf.SUPPORT_NUMBER_OF_CHANGES) != null;
        List<Node> stores = devInf.kids(DevInf.DATA_STORE);
        inf.DataStores = new TDataStore[stores.size()];
        for (int i = 0; i < stores.size(); i++) {
            inf.DataStores[i] = dataStore(stores.get(i));
        }
        return inf;
    }

    private static Node readTree(byte[] a_Data) throws IOException {
        BSyncMLReader reader = new BSyncMLReader(null);
        Node root = new Node(0, null);
        reader._current = root;
        new WbXmlParser(reader, SYNCMLENUM.DevInfExtension).parseBuffer(a_Data, a_Data.length);
        return root;
    }

    private static TDataStore dataStore(Node a_Node) {
        TDataStore ds = new TDataStore();
        ds.SourceRef = a_Node.text(DevInf.SOURCE_REF);
        ds.DisplayName = a_Node.text(DevInf.DISPLAY_NAME);
        ds.MaxGuidSize = toInt(a_Node.text(DevInf.MAX_GUID_SIZE));
        ds.DecodingPref = encodingInf(a_Node.kid(DevInf.RX_PREF));
        ds.EncodingPref = encodingInf(a_Node.kid(DevInf.TX_PREF));
        ds.FilterRx = encodingInf(a_Node.kid(DevInf.FILTER_RX));
        List<Node> caps = a_Node.kids(DevInf.CT_CAP);
        ds.SyncCapabilities = new TSyncCapabilities[caps.size()];
        for (int i = 0; i < caps.size(); i++) {
            Node cap = caps.get(i);
            ds.SyncCapabilities[i] = new TSyncCapabilities();
            ds.SyncCapabilities[i].ContentType = cap.text(DevInf.CT_TYPE);
            ds.SyncCapabilities[i].Version = cap.text(DevInf.VER_CT);
            ds.SyncCapabilities[i].FieldLevel = cap.kid(DevInf.FIELD_LEVEL) != null;
            ds.SyncCapabilities[i].Properties = properties(cap);
        }
        ds.SupportHierarchicalSync = a_Node.kid(DevInf.SUPPORT_HIERARCHICAL_SYNC) != null;
        Node syncCap = a_Node.kid(DevInf.SYNC_CAP);
        List<Node> types = syncCap == null ? new ArrayList<Node>() : syncCap.kids(DevInf.SYNC_TYPE);
        ds.SyncModes = new int[types.size()];
        for (int i = 0; i < types.size(); i++) {
            // DevInf sync types 1-6 are the alert codes 200-205, 7 the server-alerted ones.
            int type = toInt(types.get(i).text());
            ds.SyncModes[i] = type >= 1 && type <= 7 ? type + 199 : type;
        }
        Node fc = a_Node.kid(DevInf.FILTER_CAP);
        if (fc != null) {
            ds.FilterCapabilities = new TFilterCapabilities();
            ds.FilterCapabilities.Type = fc.text(DevInf.CT_TYPE);
            ds.FilterCapabilities.Version = fc.text(DevInf.VER_CT);
            ds.FilterCapabilities.KeyWords = texts(fc.kids(DevInf.FILTER_KEYWORD));
            ds.FilterCapabilities.PropNames = texts(fc.kids(DevInf.PROP_NAME));
        }
        return ds;
    }

    private static TEncodingInf encodingInf(Node a_Node) {
        if (a_Node == null) {
            return null;
        }
        TEncodingInf inf = new TEncodingInf();
        inf.ContentType = a_Node.text(DevInf.CT_TYPE);
        inf.Version = a_Node.text(DevInf.VER_CT);
        return inf;
    }

    private static TProperty[] properties(Node a_Node) {
        List<Node> props = a_Node.kids(DevInf.PROPERTY);
        TProperty[] result = new TProperty[props.size()];
        for (int i = 0; i < result.length; i++) {
            Node prop = props.get(i);
            result[i] = new TProperty();
            result[i].Name = prop.text(DevInf.PROP_NAME);
            List<Node> params = prop.kids(DevInf.PROP_PARAM);
            if (!params.isEmpty()) {
                result[i].PropParams = new TPropParam[params.size()];
                for (int j = 0; j < params.size(); j++) {
                    TPropParam param = new TPropParam();
                    param.Name = params.get(j).text(DevInf.PARAM_NAME);
                    param.Type = params.get(j).text(DevInf.DATA_TYPE);
                    List<Node> vals = params.get(j).kids(DevInf.VAL_ENUM);
                    param.ValEnums = vals.isEmpty() ? null : texts(vals);
                    result[i].PropParams[j] = param;
                }
            }
        }
        return result;
    }

    private static String[] texts(List<Node> a_Nodes) {
        String[] texts = new String[a_Nodes.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = a_Nodes.get(i).text();
        }
        return texts;
    }

    // IWbXmlEvent

    @Override
    public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id, Hashtable a_Attributes)
            throws IOException {
        int id = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        Node parent = _current;
        _current = new Node(id, parent);
        parent.kids.add(_current);
        if (_listener != null) {
            if (parent.id == SyncML.SYNC && isSyncCmd(id) && !_syncStarted) {
                _syncStarted = true;
                _listener.startSync(sync(parent));
            }
            if (id == SyncML.DATA && parent.id == SyncML.ITEM && _output != null) {
                // The next chunk of the truncated item goes to its stream.
                Node source = parent.kid(SyncML.SOURCE);
                String sourceId = source == null ? null : source.text(SyncML.LOC_URI);
                if (_output.id == null || _output.id.equals(sourceId)) {
                    _current.streamed = true;
                    return _output;
                }
            }
        }
        return null;
    }

    @Override
    public void endElement(int a_Ext, int a_Id) throws IOException {
        Node node = _current;
        _current = node.parent;
        if (_listener == null) {
            return;
        }
        if (node.id == SyncML.SYNC_HDR) {
            _listener.header(header(node));
        } else if (_current.id == SyncML.SYNC_BODY) {
            command(node);
        } else if (_current.id == SyncML.SYNC && isSyncCmd(node.id)) {
            truncated(node, _listener.syncCmd(syncCmd(node)));
        } else if (node.id == SyncML.SYNC_BODY) {
            _listener.endMessage(_final);
        } else {
            return;
        }
        // A command handed on is not kept.
        _current.kids.remove(node);
    }

    @Override
    public boolean dataElement(String a_Data) throws IOException {
        if (_current.text == null) {
            _current.text = new StringBuilder();
        }
        _current.text.append(a_Data);
        return false;
    }

    @Override
    public void dataElement(byte[] a_Data) throws IOException {
        if (_current.data == null) {
            _current.data = new ByteArrayOutputStream();
        }
        _current.data.write(a_Data);
    }

    @Override
    public void dataElement(byte[] a_Data, int a_Size) throws IOException {
    }

    private void command(Node a_Node) throws IOException {
        switch (a_Node.id) {
            case SyncML.STATUS:
                _listener.status(status(a_Node));
                break;
            case SyncML.ALERT:
                _listener.alert(alert(a_Node));
                break;
            case SyncML.SYNC:
                if (!_syncStarted) {
                    _listener.startSync(sync(a_Node));
                }
                _syncStarted = false;
                _listener.endSync();
                break;
            case SyncML.ADD:
            case SyncML.REPLACE:
            case SyncML.DELETE:
                truncated(a_Node, _listener.syncCmd(syncCmd(a_Node)));
                break;
            case SyncML.GET:
                TGet get = new TGet();
                get.CmdId = toInt(a_Node.text(SyncML.CMD_ID));
                get.EMI = metaText(a_Node, MetInf.EMI);
                get.Items = items(a_Node);
                _listener.get(get);
                break;
            case SyncML.PUT:
                Node item = a_Node.kid(SyncML.ITEM);
                Node data = item == null ? null : item.kid(SyncML.DATA);
                _listener.put(toInt(a_Node.text(SyncML.CMD_ID)),
                        data == null ? null : readDevInf(data.bytes()));
                break;
            case SyncML.RESULTS:
                TResults results = new TResults();
                results.CmdId = toInt(a_Node.text(SyncML.CMD_ID));
                results.MsgRef = toInt(a_Node.text(SyncML.MSG_REF));
                results.CmdRef = toInt(a_Node.text(SyncML.CMD_REF));
                results.TargetRef = a_Node.text(SyncML.TARGET_REF);
                results.SourceRef = a_Node.text(SyncML.SOURCE_REF);
                results.Items = items(a_Node);
                truncated(a_Node, _listener.results(results));
                break;
            case SyncML.MAP:
                TMap map = new TMap();
                map.CmdId = toInt(a_Node.text(SyncML.CMD_ID));
                map.Target = sourceTarget(a_Node.kid(SyncML.TARGET));
                map.Source = sourceTarget(a_Node.kid(SyncML.SOURCE));
                List<Node> mapItems = a_Node.kids(SyncML.MAP_ITEM);
                map.Items = new TMapItem[mapItems.size()];
                for (int i = 0; i < map.Items.length; i++) {
                    map.Items[i] = new TMapItem();
                    map.Items[i].Target = sourceTarget(mapItems.get(i).kid(SyncML.TARGET));
                    map.Items[i].Source = sourceTarget(mapItems.get(i).kid(SyncML.SOURCE));
                }
                _listener.map(map);
                break;
            case SyncML.FINAL:
                _final = true;
                break;
        }
    }

    /** Keeps the stream for the next chunk when the command's last item is truncated. */
    private void truncated(Node a_Cmd, TOutputStream a_Output) {
        List<Node> items = a_Cmd.kids(SyncML.ITEM);
        boolean more = !items.isEmpty() && items.get(items.size() - 1).kid(SyncML.MORE_DATA) != null;
        _output = more ? a_Output : null;
    }

    private static boolean isSyncCmd(int a_Id) {
        return a_Id == SyncML.ADD || a_Id == SyncML.REPLACE || a_Id == SyncML.DELETE;
    }

    private static TSyncHdr header(Node a_Node) throws IOException {
        TSyncHdr hdr = new TSyncHdr();
        hdr.VerDTD = a_Node.text(SyncML.VER_DTD);
        hdr.VerProto = a_Node.text(SyncML.VER_PROTO);
        hdr.SessionID = a_Node.text(SyncML.SESSION_ID);
        hdr.MsgID = toInt(a_Node.text(SyncML.MSG_ID));
        hdr.Target = sourceTarget(a_Node.kid(SyncML.TARGET));
        hdr.Source = sourceTarget(a_Node.kid(SyncML.SOURCE));
        hdr.RespURI = a_Node.text(SyncML.RESP_URI);
        Node cred = a_Node.kid(SyncML.CRED);
        if (cred != null) {
            hdr.CredType = metaText(cred, MetInf.TYPE);
            hdr.CredFormat = metaText(cred, MetInf.FORMAT);
            hdr.CredData = cred.text(SyncML.DATA);
        }
        hdr.MaxMsgSize = toInt(metaText(a_Node, MetInf.MAX_MSG_SIZE));
        hdr.MaxObjSize = toInt(metaText(a_Node, MetInf.MAX_OBJ_SIZE));
        return hdr;
    }

    private static TStatus status(Node a_Node) throws IOException {
        TStatus status = new TStatus();
        status.CmdId = toInt(a_Node.text(SyncML.CMD_ID));
        status.MsgRef = toInt(a_Node.text(SyncML.MSG_REF));
        status.CmdRef = toInt(a_Node.text(SyncML.CMD_REF));
        status.Cmd = a_Node.text(SyncML.CMD);
        status.TargetRef = a_Node.text(SyncML.TARGET_REF);
        status.SourceRef = a_Node.text(SyncML.SOURCE_REF);
        Node chal = a_Node.kid(SyncML.CHAL);
        if (chal != null) {
            status.ChalType = metaText(chal, MetInf.TYPE);
            status.ChalFormat = metaText(chal, MetInf.FORMAT);
            status.NextNonce = metaText(chal, MetInf.NEXT_NONCE);
        }
        status.Data = toInt(a_Node.text(SyncML.DATA));
        status.Items = items(a_Node);
        return status;
    }

    private static TAlert alert(Node a_Node) throws IOException {
        TAlert alert = new TAlert();
        alert.CmdId = toInt(a_Node.text(SyncML.CMD_ID));
        alert.Data = toInt(a_Node.text(SyncML.DATA));
        alert.Items = items(a_Node);
        Node item = a_Node.kid(SyncML.ITEM);
        Node meta = item == null ? null : item.kid(SyncML.META);
        Node anchor = meta == null ? null : meta.kid(MetInf.ANCHOR);
        if (anchor != null) {
            alert.Last = anchor.text(MetInf.LAST);
            alert.Next = anchor.text(MetInf.NEXT);
        }
        return alert;
    }

    private static TSync sync(Node a_Node) throws IOException {
        TSync sync = new TSync();
        sync.CmdId = toInt(a_Node.text(SyncML.CMD_ID));
        sync.Target = sourceTarget(a_Node.kid(SyncML.TARGET));
        sync.Source = sourceTarget(a_Node.kid(SyncML.SOURCE));
        String changes = a_Node.text(SyncML.NUMBER_OF_CHANGES);
        sync.NumberOfChanges = changes == null ? -1 : toInt(changes);
        return sync;
    }

    private static TSyncCmd syncCmd(Node a_Node) throws IOException {
        TSyncCmd cmd = new TSyncCmd(a_Node.id == SyncML.ADD ? PARSERENUM.CmdType.ADD
                : a_Node.id == SyncML.REPLACE ? PARSERENUM.CmdType.REPLACE : PARSERENUM.CmdType.DELETE);
        cmd.CmdId = toInt(a_Node.text(SyncML.CMD_ID));
        cmd.EMI = metaText(a_Node, MetInf.EMI);
        cmd.Items = items(a_Node);
        return cmd;
    }

    private static TItem[] items(Node a_Node) throws IOException {
        List<Node> nodes = a_Node.kids(SyncML.ITEM);
        if (nodes.isEmpty()) {
            return null;
        }
        TItem[] items = new TItem[nodes.size()];
        for (int i = 0; i < items.length; i++) {
            Node node = nodes.get(i);
            TItem item = new TItem();
            item.Target = sourceTarget(node.kid(SyncML.TARGET));
            item.Source = sourceTarget(node.kid(SyncML.SOURCE));
            item.SourceParent = sourceTarget(node.kid(SyncML.SOURCE_PARENT));
            item.TargetParent = sourceTarget(node.kid(SyncML.TARGET_PARENT));
            Node meta = node.kid(SyncML.META);
            if (meta != null) {
                item.Meta = new TItem.TMeta();
                item.Meta.Type = meta.text(MetInf.TYPE);
                item.Meta.EMI = meta.text(MetInf.EMI);
                item.Meta.Size = meta.text(MetInf.SIZE);
            }
            Node data = node.kid(SyncML.DATA);
            item.Data = data == null || data.streamed ? null : data.bytes();
            item.Truncated = node.kid(SyncML.MORE_DATA) != null;
            items[i] = item;
        }
        return items;
    }

    private static TSourceTarget sourceTarget(Node a_Node) throws IOException {
        if (a_Node == null) {
            return null;
        }
        TSourceTarget st = new TSourceTarget();
        st.LocUri = a_Node.text(SyncML.LOC_URI);
        Node filter = a_Node.kid(SyncML.FILTER);
        if (filter != null) {
            st.Filter = new TFilter();
            st.Filter.FilterType = filter.text(SyncML.FILTER_TYPE);
            Node record = filter.kid(SyncML.RECORD);
            Node recordItem = record == null ? null : record.kid(SyncML.ITEM);
            st.Filter.Record = recordItem == null ? null : recordItem.text(SyncML.DATA);
            Node field = filter.kid(SyncML.FIELD);
            Node fieldItem = field == null ? null : field.kid(SyncML.ITEM);
            if (fieldItem != null) {
                st.Filter.FieldType = metaText(fieldItem, MetInf.TYPE);
                Node data = fieldItem.kid(SyncML.DATA);
                if (data != null) {
                    Node cap = readTree(data.bytes()).kid(DevInf.CT_CAP);
                    st.Filter.FieldProperties = cap == null ? null : properties(cap);
                }
            }
        }
        return st;
    }

    /** Text of a MetInf element in the Meta of a_Node. */
    private static String metaText(Node a_Node, int a_Id) {
        Node meta = a_Node.kid(SyncML.META);
        return meta == null ? null : meta.text(a_Id);
    }

    private static int toInt(String a_Text) {
        return a_Text == null ? 0 : Integer.parseInt(a_Text.trim());
    }

    /** One element read so far. */
    private static final class Node {
        final int id;
        final Node parent;
        final ArrayList<Node> kids = new ArrayList<Node>();
        StringBuilder text;
        ByteArrayOutputStream data;
        boolean streamed;

        Node(int a_Id, Node a_Parent) {
            id = a_Id;
            parent = a_Parent;
        }

        Node kid(int a_Id) {
            for (Node kid : kids) {
                if (kid.id == a_Id) {
                    return kid;
                }
            }
            return null;
        }

        List<Node> kids(int a_Id) {
            List<Node> list = new ArrayList<Node>();
            for (Node kid : kids) {
                if (kid.id == a_Id) {
                    list.add(kid);
                }
            }
            return list;
        }

        String text() {
            if (text != null) {
                return text.toString();
            }
            byte[] bytes = data == null ? null : data.toByteArray();
            return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
        }

        String text(int a_Id) {
            Node kid = kid(a_Id);
            return kid == null ? null : kid.text();
        }

        byte[] bytes() {
            if (data != null) {
                return data.toByteArray();
            }
            return text == null ? null : text.toString().getBytes(StandardCharsets.UTF_8);
        }
    }
}
