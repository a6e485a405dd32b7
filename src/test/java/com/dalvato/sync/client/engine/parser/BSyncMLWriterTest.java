package com.dalvato.sync.client.engine.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvato.sync.client.engine.encoder.file.BFileObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.SyncException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SyncML messages written by BSyncMLWriter and read back by BSyncMLReader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BSyncMLWriterTest {

    /** Keeps what the reader hands on, in order. */
    private static class Recorder implements ISyncMLEvent {
        final List<Object> events = new ArrayList<Object>();
        TOutputStream output;

        public void header(TSyncHdr a_Header) { events.add(a_Header); }
        public void status(TStatus a_Status) { events.add(a_Status); }
        public void alert(TAlert a_Alert) { events.add(a_Alert); }
        public void startSync(TSync a_Sync) { events.add(a_Sync); }
        public TOutputStream syncCmd(TSyncCmd a_Cmd) { events.add(a_Cmd); return null; }
        public void endSync() { events.add("endSync"); }
        public void get(TGet a_Get) { events.add(a_Get); }
        public void put(int a_CmdId, TDevInf a_DevInf) { events.add(a_DevInf); }
        public TOutputStream results(TResults a_Results) throws IOException {
            events.add(a_Results);
            return output;
        }
        public void map(TMap a_Map) { events.add(a_Map); }
        public void endMessage(boolean a_Final) { events.add("end " + a_Final); }
    }

    private static TSourceTarget uri(String a_Uri) {
        TSourceTarget st = new TSourceTarget();
        st.LocUri = a_Uri;
        return st;
    }

    private static TItem item(String a_Target, String a_Source) {
        TItem item = new TItem();
        item.Target = a_Target == null ? null : uri(a_Target);
        item.Source = a_Source == null ? null : uri(a_Source);
        return item;
    }

    private static TSyncHdr header(int a_MsgId) {
        TSyncHdr hdr = new TSyncHdr();
        hdr.SessionID = "12";
        hdr.MsgID = a_MsgId;
        hdr.Target = uri("http://localhost/sync");
        hdr.Source = uri("IMEI:3520");
        return hdr;
    }

    private static BFileObjectEncoder file(byte[] a_Body) {
        BFileObjectEncoder encoder = new BFileObjectEncoder();
        encoder.setName("a.jpg");
        encoder.setModificationDate(1300000000000L);
        encoder.setSize(a_Body.length);
        encoder.setBody(new ByteArrayInputStream(a_Body), 0);
        return encoder;
    }

    @Test
    public void messageReadsBackIntoTheSameCommands() throws Exception {
        BSyncMLWriter writer = new BSyncMLWriter();
        TSyncHdr hdr = header(1);
        hdr.CredType = "syncml:auth-basic";
        hdr.CredFormat = "b64";
        hdr.CredData = "dXNlcjpwYXNz";
        hdr.MaxMsgSize = 20000;
        writer.startMessage(hdr);

        TStatus status = new TStatus();
        status.CmdId = 1;
        status.MsgRef = 1;
        status.CmdRef = 0;
        status.Cmd = "SyncHdr";
        status.TargetRef = "http://localhost/sync";
        status.SourceRef = "IMEI:3520";
        status.Data = 401;
        status.ChalType = "syncml:auth-md5";
        status.ChalFormat = "b64";
        status.NextNonce = "bm9uY2U=";
        writer.status(status);

        TAlert alert = new TAlert();
        alert.CmdId = 2;
        alert.Data = 200;
        alert.Last = "1299000000";
        alert.Next = "1300000000";
        TItem alertItem = item("./Photo?hierachical=false", "./photo");
        alertItem.Target.Filter = new TFilter();
        alertItem.Target.Filter.Record = "NUMBER&EQ;20&AND;START&EQ;0";
        alertItem.Target.Filter.FilterType = "INCLUSIVE";
        alertItem.Target.Filter.FieldType = BSyncMLWriter.DEVINF_TYPE;
        TProperty thumbnail = new TProperty();
        thumbnail.Name = "thumbnail";
        TPropParam width = new TPropParam();
        width.Name = "width";
        width.Type = "int";
        width.ValEnums = new String[] { "96" };
        thumbnail.PropParams = new TPropParam[] { width };
        alertItem.Target.Filter.FieldProperties = new TProperty[] { thumbnail };
        alert.Items = new TItem[] { alertItem };
        writer.alert(alert);

        TDevInf devInf = new TDevInf();
        devInf.Man = "Brand";
        devInf.DevId = "IMEI:3520";
        devInf.DevTyp = "phone";
        devInf.SupportLargeObjs = true;
        TDataStore store = new TDataStore();
        store.SourceRef = "./photo";
        store.EncodingPref = new TEncodingInf();
        store.EncodingPref.ContentType = BFileObjectEncoder.CONTENT_TYPE;
        store.EncodingPref.Version = "1.2";
        store.SyncModes = new int[] { 200, 205 };
        devInf.DataStores = new TDataStore[] { store };
        writer.put(3, devInf);

        TGet get = new TGet();
        get.CmdId = 4;
        get.EMI = "./Photo?mapping=false";
        get.Items = new TItem[] { item("s1", "c1"), item("s2", null) };
        writer.get(get);

        TSync sync = new TSync();
        sync.CmdId = 5;
        sync.Target = uri("./Photo");
        sync.Source = uri("./photo");
        sync.NumberOfChanges = 3;
        writer.startSync(sync);
        byte[] body = new byte[2500];
        BFileObjectEncoder file = file(body);
        file.setAvailableSize(1000);
        TSyncCmd add = new TSyncCmd(PARSERENUM.CmdType.ADD);
        add.CmdId = 6;
        TItem added = item(null, "P:1");
        added.Meta = new TItem.TMeta();
        added.Meta.Type = BFileObjectEncoder.CONTENT_TYPE;
        added.Meta.Size = "2500";
        added.Data = BSyncMLWriter.encode(file);
        added.Truncated = file.moreData();
        add.Items = new TItem[] { added };
        writer.add(add);
        TSyncCmd replace = new TSyncCmd(PARSERENUM.CmdType.REPLACE);
        replace.CmdId = 7;
        TItem replaced = item(null, "P:2");
        replaced.Data = "BEGIN:VCARD".getBytes("UTF-8");
        replace.Items = new TItem[] { replaced };
        writer.replace(replace);
        TSyncCmd delete = new TSyncCmd(PARSERENUM.CmdType.DELETE);
        delete.CmdId = 8;
        delete.Items = new TItem[] { item(null, "P:3") };
        writer.delete(delete);
        writer.endSync();

        TMap map = new TMap();
        map.CmdId = 9;
        map.Target = uri("./Photo");
        map.Source = uri("./photo");
        TMapItem mapItem = new TMapItem();
        mapItem.Target = uri("s9");
        mapItem.Source = uri("c9");
        map.Items = new TMapItem[] { mapItem };
        writer.map(map);
        byte[] message = writer.endMessage(true);
        assertEquals(message.length, writer.getLength());

        Recorder recorder = new Recorder();
        new BSyncMLReader(recorder).parse(message, message.length);
        List<Object> ev = recorder.events;
        assertEquals(12, ev.size());

        TSyncHdr h = (TSyncHdr) ev.get(0);
        assertEquals("1.2", h.VerDTD);
        assertEquals("SyncML/1.2", h.VerProto);
        assertEquals("12", h.SessionID);
        assertEquals(1, h.MsgID);
        assertEquals("http://localhost/sync", h.Target.LocUri);
        assertEquals("IMEI:3520", h.Source.LocUri);
        assertEquals("syncml:auth-basic", h.CredType);
        assertEquals("b64", h.CredFormat);
        assertEquals("dXNlcjpwYXNz", h.CredData);
        assertEquals(20000, h.MaxMsgSize);

        TStatus s = (TStatus) ev.get(1);
        assertEquals(1, s.CmdId);
        assertEquals(1, s.MsgRef);
        assertEquals(0, s.CmdRef);
        assertEquals("SyncHdr", s.Cmd);
        assertEquals("http://localhost/sync", s.TargetRef);
        assertEquals("IMEI:3520", s.SourceRef);
        assertEquals(401, s.Data);
        assertEquals("syncml:auth-md5", s.ChalType);
        assertEquals("bm9uY2U=", s.NextNonce);

        TAlert a = (TAlert) ev.get(2);
        assertEquals(2, a.CmdId);
        assertEquals(200, a.Data);
        assertEquals("1299000000", a.Last);
        assertEquals("1300000000", a.Next);
        assertEquals("./Photo?hierachical=false", a.Items[0].Target.LocUri);
        assertEquals("./photo", a.Items[0].Source.LocUri);
        TFilter filter = a.Items[0].Target.Filter;
        assertEquals("NUMBER&EQ;20&AND;START&EQ;0", filter.Record);
        assertEquals("INCLUSIVE", filter.FilterType);
        assertEquals(BSyncMLWriter.DEVINF_TYPE, filter.FieldType);
        assertEquals("thumbnail", filter.FieldProperties[0].Name);
        assertEquals("width", filter.FieldProperties[0].PropParams[0].Name);
        assertEquals("int", filter.FieldProperties[0].PropParams[0].Type);
        assertArrayEquals(new String[] { "96" }, filter.FieldProperties[0].PropParams[0].ValEnums);

        TDevInf d = (TDevInf) ev.get(3);
        assertEquals("Brand", d.Man);
        assertEquals("IMEI:3520", d.DevId);
        assertTrue(d.SupportLargeObjs);
        assertFalse(d.UTC);
        assertEquals("./photo", d.DataStores[0].SourceRef);
        assertEquals(BFileObjectEncoder.CONTENT_TYPE, d.DataStores[0].EncodingPref.ContentType);
        assertArrayEquals(new int[] { 200, 205 }, d.DataStores[0].SyncModes);

        TGet g = (TGet) ev.get(4);
        assertEquals(4, g.CmdId);
        assertEquals("./Photo?mapping=false", g.EMI);
        assertEquals("s1", g.Items[0].Target.LocUri);
        assertEquals("c1", g.Items[0].Source.LocUri);
        assertEquals("s2", g.Items[1].Target.LocUri);
        assertNull(g.Items[1].Source);

        TSync sy = (TSync) ev.get(5);
        assertEquals(5, sy.CmdId);
        assertEquals("./Photo", sy.Target.LocUri);
        assertEquals("./photo", sy.Source.LocUri);
        assertEquals(3, sy.NumberOfChanges);

        TSyncCmd c = (TSyncCmd) ev.get(6);
        assertEquals(PARSERENUM.CmdType.ADD, c.CmdType);
        assertEquals(6, c.CmdId);
        assertEquals("P:1", c.Items[0].Source.LocUri);
        assertEquals(BFileObjectEncoder.CONTENT_TYPE, c.Items[0].Meta.Type);
        assertEquals("2500", c.Items[0].Meta.Size);
        assertArrayEquals(added.Data, c.Items[0].Data);
        assertTrue(c.Items[0].Truncated);
        c = (TSyncCmd) ev.get(7);
        assertEquals(PARSERENUM.CmdType.REPLACE, c.CmdType);
        assertEquals("BEGIN:VCARD", new String(c.Items[0].Data, "UTF-8"));
        assertFalse(c.Items[0].Truncated);
        c = (TSyncCmd) ev.get(8);
        assertEquals(PARSERENUM.CmdType.DELETE, c.CmdType);
        assertEquals("P:3", c.Items[0].Source.LocUri);
        assertEquals("endSync", ev.get(9));

        TMap m = (TMap) ev.get(10);
        assertEquals(9, m.CmdId);
        assertEquals("./Photo", m.Target.LocUri);
        assertEquals("s9", m.Items[0].Target.LocUri);
        assertEquals("c9", m.Items[0].Source.LocUri);
        assertEquals("end true", ev.get(11));
    }

    /**
     * A file sent in two Results: the listener decodes the first chunk as BFileConnector does and
     * returns its output; the second chunk's Data goes straight into it, without the object's
     * closing bytes.
     */
    @Test
    public void nextChunkOfTruncatedItemGoesToItsOutput() throws Exception {
        byte[] body = new byte[1800];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        BFileObjectEncoder sent = file(body);
        final BFileObjectEncoder received = new BFileObjectEncoder();
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        final List<TResults> results = new ArrayList<TResults>();
        ISyncMLEvent listener = new Recorder() {
            @Override
            public TOutputStream results(TResults a_Results) throws IOException {
                results.add(a_Results);
                TItem item = a_Results.Items[0];
                if (item.Data != null) {
                    try {
                        received.decode(item.Data, false);
                        received.setOutput(file);
                        received.decode();
                    } catch (SyncException e) {
                        throw new IOException(e);
                    }
                }
                TOutputStream out = received.getOutput();
                out.id = item.Source.LocUri;
                return out;
            }
        };
        BSyncMLReader reader = new BSyncMLReader(listener);
        for (int msg = 1; msg <= 2; msg++) {
            sent.setAvailableSize(1000);
            BSyncMLWriter writer = new BSyncMLWriter();
            writer.startMessage(header(msg));
            TResults res = new TResults();
            res.CmdId = 1;
            res.MsgRef = msg;
            res.CmdRef = 3;
            TItem item = item("c1", "s1");
            item.Meta = new TItem.TMeta();
            item.Meta.Type = BFileObjectEncoder.CONTENT_TYPE;
            item.Data = BSyncMLWriter.encode(sent);
            item.Truncated = sent.moreData();
            res.Items = new TItem[] { item };
            writer.results(res);
            byte[] message = writer.endMessage(!item.Truncated);
            reader.parse(message, message.length);
        }
        assertEquals(2, results.size());
        assertTrue(results.get(0).Items[0].Truncated);
        assertNull(results.get(1).Items[0].Data);
        assertFalse(results.get(1).Items[0].Truncated);
        assertArrayEquals(body, file.toByteArray());
        assertEquals(body.length, received.getFileSizeReceive());
    }
}
