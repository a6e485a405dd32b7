package com.dalvato.sync.client.engine.parser;

import com.dalvato.sync.client.engine.engineclient.SyncException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes WBXML (own code, from the WAP WBXML specification): one byte per tag (code pages are
 * switched when needed), text as inline UTF-8 strings, no string table, binary as OPAQUE. Tags are
 * given by their SYNCMLENUM id. The layout is the one BFileObjectEncoder.getEncodedSize counts:
 * header 3 bytes + mb_u_int32 public id, element with text = text bytes + 4, opaque element =
 * 3 + mb_u_int32 length + bytes.
 */
public class WbXmlWriter {

    private static final int SWITCH_PAGE = 0x00, END = 0x01, STR_I = 0x03, OPAQUE = 0xC3;

    private byte[] _buf;
    private int _len;
    private int _ext;
    private int _page;

    public WbXmlWriter(int a_InitialCapacity) {
        _buf = new byte[Math.max(16, a_InitialCapacity)];
    }

    /**
     * Header of a document of code space a_Ext: version 1.3 (1.2 if a_Version12), public id,
     * charset UTF-8, empty string table.
     */
    public void startDocument(int a_Ext, int a_PublicId, boolean a_Version12) {
        _ext = a_Ext;
        _page = 0;
        write(a_Version12 ? 0x02 : 0x03);
        writeInt(a_PublicId);
        writeInt(106);
        writeInt(0);
    }

    public void endDocument() {
    }

    /** Opens an element with content. */
    public void startElement(int a_Id) {
        tag(a_Id, true);
    }

    /** An element without content, e.g. Final. */
    public void emptyElement(int a_Id) {
        tag(a_Id, false);
    }

    public void endElement(int a_Id) {
        write(END);
    }

    /** An element with text; nothing at all for null text. */
    public void element(int a_Id, String a_Text) {
        if (a_Text != null) {
            tag(a_Id, true);
            write(STR_I);
            write(a_Text.getBytes(StandardCharsets.UTF_8));
            write(0);
            write(END);
        }
    }

    /** An element with binary content; nothing for null. */
    public void element(int a_Id, byte[] a_Data) {
        if (a_Data != null) {
            startOpaque(a_Id, a_Data.length);
            write(a_Data);
            write(END);
        }
    }

    /**
     * An opaque element of a_TotalLen bytes of which the first a_Count are read from a_In now;
     * the rest follows through writeBytes. The element is closed when it is whole.
     */
    public void element(int a_Id, long a_TotalLen, InputStream a_In, int a_Count)
            throws SyncParserException {
        startOpaque(a_Id, a_TotalLen);
        writeBytes(a_In, a_Count);
        if (a_Count == a_TotalLen) {
            write(END);
        }
    }

    /** Opens an element and its opaque content of a_Len bytes, to be written next. */
    public void startOpaque(int a_Id, long a_Len) {
        tag(a_Id, true);
        write(OPAQUE);
        writeInt(a_Len);
    }

    /** a_Count bytes read from a_In, written as they are. */
    public void writeBytes(InputStream a_In, int a_Count) throws SyncParserException {
        ensure(a_Count);
        int done = 0;
        try {
            while (done < a_Count) {
                int n = a_In.read(_buf, _len + done, a_Count - done);
                if (n < 0) {
                    break;
                }
                done += n;
            }
        } catch (IOException e) {
            throw new SyncParserException(SyncException.ITEM_ACCESS_ERROR, e.getMessage());
        }
        if (done < a_Count) {
            throw new SyncParserException(SyncException.ITEM_ACCESS_ERROR, "end of stream");
        }
        _len += a_Count;
    }

    /** Raw bytes, e.g. a whole sub-document. */
    public void write(byte[] a_Data) {
        ensure(a_Data.length);
        System.arraycopy(a_Data, 0, _buf, _len, a_Data.length);
        _len += a_Data.length;
    }

    /** Bytes written so far. */
    public int getLength() {
        return _len;
    }

    public byte[] getData() {
        byte[] data = new byte[_len];
        System.arraycopy(_buf, 0, data, 0, _len);
        return data;
    }

    /** Length of the mb_u_int32 encoding of a_Value. */
    public static int getSize(long a_Value) {
        int size = 1;
        while ((a_Value >>>= 7) != 0) {
            size++;
        }
        return size;
    }

    private void tag(int a_Id, boolean a_Content) {
        int page = _page;
        int token = SYNCMLENUM.TagTable.getToken(SYNCMLENUM.TagTable.getExtension(_ext, page), a_Id);
        for (page = 0; token == 0; page++) {
            int ext = SYNCMLENUM.TagTable.getExtension(_ext, page);
            if (ext < 0) {
                throw new IllegalArgumentException("tag " + a_Id + " not in code space " + _ext);
            }
            token = SYNCMLENUM.TagTable.getToken(ext, a_Id);
            if (token != 0) {
                _page = page;
                write(SWITCH_PAGE);
                write(page);
            }
        }
        write(a_Content ? token | 0x40 : token);
    }

    private void writeInt(long a_Value) {
        int size = getSize(a_Value);
        for (int i = size - 1; i >= 0; i--) {
            write((int) ((a_Value >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
        }
    }

    private void write(int a_Byte) {
        ensure(1);
        _buf[_len++] = (byte) a_Byte;
    }

    private void ensure(int a_More) {
        if (_len + a_More > _buf.length) {
            byte[] buf = new byte[Math.max(_buf.length * 2, _len + a_More)];
            System.arraycopy(_buf, 0, buf, 0, _len);
            _buf = buf;
        }
    }
}
