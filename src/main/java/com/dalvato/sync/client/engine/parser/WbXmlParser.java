package com.dalvato.sync.client.engine.parser;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Push parser for WBXML 1.x (own code, from the WAP WBXML specification). Bytes come in with
 * parseBuffer and resume(byte[]); a token cut at the end of the bytes waits for the next ones,
 * while opaque content is handed on piece by piece as it arrives. The parser suspends when
 * dataElement(String) returns true, and goes on with resume(). Text is handed on whole, when the
 * token after it arrives. Attributes and extension tokens are not supported.
 */
public class WbXmlParser {

    private static final int SWITCH_PAGE = 0x00, END = 0x01, ENTITY = 0x02, STR_I = 0x03,
            STR_T = 0x83, OPAQUE = 0xC3;

    private final IWbXmlEvent _handler;
    private final int _ext;

    private byte[] _buf = new byte[0];
    private int _pos;
    private int _end;

    private boolean _header;
    private boolean _done;
    private boolean _suspended;
    private byte[] _stringTable;
    private int _page;
    /** Open elements: {code space, token}, and the stream each one returned. */
    private final ArrayList<int[]> _tags = new ArrayList<int[]>();
    private final ArrayList<TOutputStream> _outputs = new ArrayList<TOutputStream>();
    /** Text read but not handed on yet. */
    private StringBuilder _text;
    /** Opaque bytes still to come. */
    private long _opaqueLeft;

    public WbXmlParser(IWbXmlEvent a_Handler, int a_Ext) {
        _handler = a_Handler;
        _ext = a_Ext;
    }

    /** Starts a new document with the first a_Len bytes of a_Data. */
    public void parseBuffer(byte[] a_Data, int a_Len) throws IOException {
        _buf = new byte[0];
        _pos = 0;
        _end = 0;
        _header = false;
        _done = false;
        _suspended = false;
        _stringTable = null;
        _page = 0;
        _tags.clear();
        _outputs.clear();
        _text = null;
        _opaqueLeft = 0;
        resume(a_Data, a_Len);
    }

    /** Goes on after a suspend, with the bytes already given. */
    public void resume() throws IOException {
        _suspended = false;
        parse();
    }

    /** Adds the next bytes of the document and goes on. */
    public void resume(byte[] a_Data) throws IOException {
        resume(a_Data, a_Data == null ? 0 : a_Data.length);
    }

    private void resume(byte[] a_Data, int a_Len) throws IOException {
        if (a_Len > 0) {
            byte[] buf = new byte[_end - _pos + a_Len];
            System.arraycopy(_buf, _pos, buf, 0, _end - _pos);
            System.arraycopy(a_Data, 0, buf, _end - _pos, a_Len);
            _buf = buf;
            _end = buf.length;
            _pos = 0;
        }
        resume();
    }

    private void parse() throws IOException {
        if (!_header && !readHeader()) {
            return;
        }
        while (!_done && !_suspended) {
            if (_opaqueLeft > 0) {
                int n = (int) Math.min(_opaqueLeft, _end - _pos);
                if (n == 0) {
                    return;
                }
                byte[] piece = new byte[n];
                System.arraycopy(_buf, _pos, piece, 0, n);
                _pos += n;
                _opaqueLeft -= n;
                opaque(piece);
                continue;
            }
            if (_pos >= _end) {
                return;
            }
            int start = _pos;
            int token = _buf[_pos++] & 0xFF;
            if (token == STR_I) {
                int zero = _pos;
                while (zero < _end && _buf[zero] != 0) {
                    zero++;
                }
                if (zero >= _end) {
                    _pos = start;
                    return;
                }
                addText(new String(_buf, _pos, zero - _pos, "UTF-8"));
                _pos = zero + 1;
                continue;
            }
            if (token == STR_T || token == ENTITY) {
                long value = readInt();
                if (value < 0) {
                    _pos = start;
                    return;
                }
                if (token == ENTITY) {
                    addText(new String(Character.toChars((int) value)));
                } else {
                    addText(tableString((int) value));
                }
                continue;
            }
            // Any other token ends the text before it: hand it on first, and stop here if the
            // handler asks to suspend.
            if (_text != null) {
                _pos = start;
                String text = _text.toString();
                _text = null;
                _suspended = _handler.dataElement(text);
                continue;
            }
            switch (token) {
                case SWITCH_PAGE:
                    if (_pos >= _end) {
                        _pos = start;
                        return;
                    }
                    _page = _buf[_pos++] & 0xFF;
                    break;
                case END:
                    if (_tags.isEmpty()) {
                        throw new IOException("WBXML: END without element");
                    }
                    int[] tag = _tags.remove(_tags.size() - 1);
                    _outputs.remove(_outputs.size() - 1);
                    _handler.endElement(tag[0], tag[1]);
                    _done = _tags.isEmpty();
                    break;
                case OPAQUE:
                    long len = readInt();
                    if (len < 0) {
                        _pos = start;
                        return;
                    }
                    _opaqueLeft = len;
                    break;
                default:
                    if ((token & 0x3F) < 5 || (token & 0x80) != 0) {
                        throw new IOException("WBXML: unsupported token " + token);
                    }
                    int ext = SYNCMLENUM.TagTable.getExtension(_ext, _page);
                    TOutputStream out = _handler.startElement(ext, _page == 0, token & 0x3F, null);
                    if ((token & 0x40) != 0) {
                        _tags.add(new int[] { ext, token & 0x3F });
                        _outputs.add(out);
                    } else {
                        _handler.endElement(ext, token & 0x3F);
                        _done = _tags.isEmpty();
                    }
                    break;
            }
        }
    }

    /**
     * Opaque bytes go to the stream of the current element when it gave one, at most up to its
     * total size when that is known, else to the handler.
     */
    private void opaque(byte[] a_Piece) throws IOException {
        TOutputStream out = _outputs.isEmpty() ? null : _outputs.get(_outputs.size() - 1);
        if (out == null || out.outputStream == null) {
            _handler.dataElement(a_Piece);
            return;
        }
        int n = a_Piece.length;
        if (out.totalSize > 0) {
            n = (int) Math.max(0, Math.min(n, out.totalSize - out.currentSize));
        }
        out.outputStream.write(a_Piece, 0, n);
        out.currentSize += n;
        _handler.dataElement(a_Piece, n);
    }

    private void addText(String a_Text) {
        if (_text == null) {
            _text = new StringBuilder();
        }
        _text.append(a_Text);
    }

    private String tableString(int a_Offset) throws IOException {
        if (_stringTable == null || a_Offset < 0 || a_Offset >= _stringTable.length) {
            throw new IOException("WBXML: bad string table reference " + a_Offset);
        }
        int zero = a_Offset;
        while (zero < _stringTable.length && _stringTable[zero] != 0) {
            zero++;
        }
        return new String(_stringTable, a_Offset, zero - a_Offset, "UTF-8");
    }

    /** Version, public id, charset and string table; false while they are not all there. */
    private boolean readHeader() throws IOException {
        int start = _pos;
        if (_pos >= _end) {
            return false;
        }
        _pos++; // version
        long publicId = readInt();
        if (publicId == 0 && readInt() < 0) { // public id given as a string table index
            publicId = -1;
        }
        long charset = publicId < 0 ? -1 : readInt();
        long tableLen = charset < 0 ? -1 : readInt();
        if (tableLen < 0 || _end - _pos < tableLen) {
            _pos = start;
            return false;
        }
        if (tableLen > 0) {
            _stringTable = new byte[(int) tableLen];
            System.arraycopy(_buf, _pos, _stringTable, 0, (int) tableLen);
            _pos += tableLen;
        }
        _header = true;
        return true;
    }

    /** A mb_u_int32 at the position, or -1 when its bytes are not all there yet. */
    private long readInt() {
        long value = 0;
        while (_pos < _end) {
            int b = _buf[_pos++] & 0xFF;
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        return -1;
    }
}
