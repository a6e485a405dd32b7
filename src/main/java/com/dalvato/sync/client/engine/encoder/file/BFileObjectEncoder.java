/*
 * Turns a file and its metadata into WBXML file-object documents, sending the body in size-limited
 * chunks, and hands the receiving direction to a BFileObjectParser. To send, the caller sets name,
 * size, date and metadata, attaches the stream with setBody, then calls encode(int) until
 * moreData() is false. Each call first sizes the chunk in setAvailableSize and then writes it in
 * encode(WbXmlWriter). The first chunk carries the full header, a resumed transfer (offset above
 * zero) carries only the remaining size, and later chunks are raw body bytes that continue the
 * open body element. To receive, setOutput or the first decode creates the parser; decode then
 * feeds it data and the getters read its results.
 */
package com.dalvato.sync.client.engine.encoder.file;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.IEncoderWriter;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BFileObjectEncoder implements IEncoderWriter {

    public static final String CONTENT_TYPE = "application/vnd.omads-file+wbxml"; //$NON-NLS-1$
    public static final String CONTENT_VERSION = "1.2"; //$NON-NLS-1$

    private InputStream _inputStream;
    private BFileObjectParser _fileObjectParser;

    // File Object
    private String _title;
    private String _description;
    private String _tags;
    private String _publishers;
    private String _transform;
    /**
     * These sizes are counted in UTF-8 bytes and stay zero when the matching text was not set;
     * they decide whether the optional element is written and counted.
     */
    private int _titleSize;
    private int _descriptionSize;
    private int _tagsSize;
    // SyncML File Object
    private String _name;
    private int _nameSize;
    private long _size;
    /**
     * Decimal text of the byte count sent in the size element; setBody replaces it with the
     * remaining count.
     */
    private String _stringSize;
    private String _modificationDate;
    private String _uid;
    // for the get
    private long _offset;
    /**
     * Stays true until the first chunk is written and selects the full header; setBody clears it
     * when the offset is positive.
     */
    private boolean _first;
    private boolean _resume;
    private boolean _moreData;
    /**
     * Bytes still to send, _size minus _offset, narrowed to int.
     */
    private int _streamSize;
    /**
     * Body bytes carried by the chunk being built, also returned by getDataSize.
     */
    private int _availableSize;

    public BFileObjectEncoder() {

        _first = true;
    }

    public void setName(String a_Name) {
        _name = a_Name;
        if (_name != null) {
            try {
                // Counts UTF-8 bytes, so "é.txt" gives 6 though it has 5 characters. getBytes can
                // throw UnsupportedEncodingException, which is an IOException, hence the catch.
                byte[] rawData = _name.getBytes("UTF-8"); //$NON-NLS-1$
                _nameSize = rawData.length;

            } catch (IOException e) {
                if(AppConfig.DEBUG)
                   BSyncDBLogger.error(e);
            }
        }
    }

    public void setUid(String a_Uid) {

        _uid = a_Uid;
    }

    public void setSize(long a_Size) {
        _size = a_Size;
        // Call before setBody, which overwrites this string with the remaining byte count.
        _stringSize = Long.toString(_size);
    }

    public void setModificationDate(long a_ModificationDate) {

        _modificationDate = BUtils.dateToUTC(a_ModificationDate);
    }

    public void setMetaData(int a_Publishers, String a_Title, String a_Description, String[] a_Tags,
             int a_Transform) {

        // Always set, even to "0", so the publishers and transform elements are written once this
        // is called. Integer.toString yields ASCII digits, so their character counts equal their
        // byte counts in the size sums.
        _publishers = Integer.toString(a_Publishers);
        _transform = Integer.toString(a_Transform);
        byte[] rawData;
        if (a_Title != null && a_Title.length() > 0) {
            _title = a_Title;
            try {
                rawData = _title.getBytes("UTF-8"); //$NON-NLS-1$
                _titleSize = rawData.length;
            } catch (IOException e) {
                if(AppConfig.DEBUG)
                   BSyncDBLogger.error(e);
            }
        }
        if (a_Description != null && a_Description.length() > 0) {
            _description = a_Description;
            try {
                rawData = _description.getBytes("UTF-8"); //$NON-NLS-1$
                _descriptionSize = rawData.length;
            } catch (IOException e) {
                BSyncDBLogger.error(e);
            }
        }
        if (a_Tags != null && a_Tags.length > 0) {
            // Tags are joined with single spaces, so {"a","bc"} becomes "a bc", 4 bytes.
            _tags = ""; //$NON-NLS-1$
            for (int i = 0; i < a_Tags.length; i++) {
                if (i > 0) {
                    _tags += " "; //$NON-NLS-1$
                }
                _tags += a_Tags[i];
            }
            try {
                rawData = _tags.getBytes("UTF-8"); //$NON-NLS-1$
                _tagsSize = rawData.length;
            } catch (IOException e) {
                BSyncDBLogger.error(e);
            }
        }
    }

    public String getFileName() {
        // Falls back to the parser only when no name was set, and that path needs setOutput or
        // decode to have run first.
        return _name != null ? _name : _fileObjectParser.getName();
    }

    public String getUid() {
        // These getters delegate to the parser and need it to exist; close() discards it.
        return _fileObjectParser.getUid();
    }

    public String getModified() {
        return _fileObjectParser.getModified();
    }

    public long getFileSize() {
        return _fileObjectParser.getSize();
    }

    public long getFileSizeReceive() {
        return _fileObjectParser.getSizeReceive();
    }

    public long getBodySize() {
        return _fileObjectParser.getBodySize();
    }

    public String getUrl() {
        return _fileObjectParser.getUrl();
    }

    public long getOffset() {
        // After encode this already includes the bytes of the chunk just written.
        return _offset;
    }

    /**
     * Predicts the size of a single-shot document from name, date, size string, whole body and
     * metadata. It returns 0 until both a name and a body stream are set, and it expects
     * setModificationDate to have been called.
     */
    public long getSize() {

        long size = 0;

        if (_inputStream != null && _name != null) {

            // complete size
            long streamSize = _size;
            size = WbXmlWriter.getSize(4610L) + 1 + // Header
                WbXmlWriter.getSize(106L) + WbXmlWriter.getSize(0L) + 1 + 1 +
                1 + _nameSize + 1 + // Name
                1 + 1 + 1 + _modificationDate.length() + 1 + // Last Modified
                1 + 1 + 1 + _stringSize.length() + 1 + // Size
                1 + 1 + 1 + WbXmlWriter.getSize(streamSize) + streamSize + 1 + // Body
                1; // END
            // header end metadata optional

            if (_titleSize > 0) {
                // Each optional element adds four framing bytes to its content, so a 7-byte title
                // adds 11.
                size += 1 + 1 + _titleSize + 1 + 1;
            }
            if (_descriptionSize > 0) {
                size += 1 + 1 + _descriptionSize + 1 + 1;
            }
            if (_tagsSize > 0) {
                size += 1 + 1 + _tagsSize + 1 + 1;
            }
            if (_publishers != null && _publishers.length() > 0) {

                size += 1 + 1 + _publishers.length() + 1 + 1;
            }
            if (_transform != null && _transform.length() > 0) {
                size += 1 + 1 + _transform.length() + 1 + 1;
            }
        }
        return size;
    }

    @Override
    public int getDataSize() {
        return _availableSize;
    }

    public void setBody(InputStream a_InputStream, long a_Offset) {
        // Any previous body stream is closed before it is replaced.
        closeInput();
        _inputStream = a_InputStream;
        _offset = a_Offset;
        // Example: size 1000 and offset 400 give "600" as the size sent on resume.
        _stringSize = Long.toString(_size - _offset);

        // A positive offset switches to resume mode; an offset of 0 leaves the mode flags
        // unchanged.
        if (a_Offset > 0) {
            _resume = true;
            _first = false;
        }
    }

    public void setOutput(OutputStream a_OuputStream) {

        // The parser is created only once; later calls only redirect its output and ignore a new
        // start size.
        if (_fileObjectParser == null) {
            _fileObjectParser = new BFileObjectParser(0);
        }
        _fileObjectParser.setOutput(a_OuputStream);
    }

    public void setOutput(OutputStream a_OuputStream, long a_StartSize) {

        if (_fileObjectParser == null) {
            _fileObjectParser = new BFileObjectParser(a_StartSize);
        }
        _fileObjectParser.setOutput(a_OuputStream);
    }

    public TOutputStream getOutput() {
        if (_fileObjectParser != null) {
            return _fileObjectParser.getOutput();
        } else {
            return null;
        }
    }

    public void closeOutput() {
        if (_fileObjectParser != null) {
            _fileObjectParser.closeOutput();
        }
    }

    public void closeInput() {

        if (_inputStream != null) {

            try {
                _inputStream.close();
            } catch (IOException e) {
                if(AppConfig.DEBUG)
                   BSyncDBLogger.error(e);
            }
            _inputStream = null;

        }
    }

    public void close() {

        if(AppConfig.DEBUG)
           BSyncDBLogger.debug("BFileObjectEncoder : close");
        closeOutput();
        closeInput();

        // After this, a parser is created again only by setOutput, or by decode while the encoder
        // is still in first-chunk mode.
        _fileObjectParser = null;
    }

    public boolean moreData() {
        return _moreData;
    }

    public byte[] encode() throws SyncException {

        // Builds a header-only document with the name, the optional date, the size and the
        // optional uid, and no body.
        WbXmlWriter writer = new WbXmlWriter(100);

        writer.startDocument(3, 4610, false);

        writer.startElement(124);
        writer.element(125, _name);
        if (_modificationDate != null) {
            writer.element(128, _modificationDate);
        }
        writer.element(127, _stringSize);
        if (_uid != null) {

            writer.element(129, _uid);
        }
        writer.endElement(124);

        return writer.getData();
    }

    public void decode(byte[] a_Data, boolean a_Ignore) throws SyncException {

        if (a_Data != null) {
            try {
                // The first buffer starts a full parse with the ignore flag; every later buffer
                // continues that parse through resume.
                if (_first) {
                    if (_fileObjectParser == null) {
                        _fileObjectParser = new BFileObjectParser(0);
                    }
                    _fileObjectParser.parse(a_Data, a_Ignore);
                    _first = false;
                } else {
                    _fileObjectParser.resume(a_Data);
                }
            } catch (IOException e) {
                if(AppConfig.DEBUG){
                        BSyncDBLogger.error(e);}
                throw new SyncException(10);
            }
        }

    }

    public void decode() throws SyncException {
        // Continues the parse without new data; the parser must already exist.
        _fileObjectParser.resume();
    }

    public void setAvailableSize(int a_Size) throws SyncException {
        // A size of -1 skips all sizing and leaves the previous chunk size and moreData unchanged.
        if (_size != -1) {
            if (_resume) {

                try {
                    // Runs only on the first call after setBody, because encode(WbXmlWriter)
                    // clears _resume. Skipping fewer bytes than the offset aborts with
                    // SyncException 14.
                    long nbSkip = _inputStream.skip(_offset);
                    if (nbSkip != _offset) {
                        if (AppConfig.DEBUG) {
                            BSyncDBLogger.error("Bad skipping  of the file : we want to skip "//$NON-NLS-1$
                                    + _offset + " and we skip " + nbSkip);//$NON-NLS-1$
                        }
                        throw new SyncException(14);
                    }
                } catch (IOException e) {
                    BSyncDBLogger.error(e);
                    // Releases the stream and parser before failing.
                    close();
                    throw new SyncException(14);

                }
            }

            _streamSize = (int) (_size - _offset);
            // data size available

            if (_first) {
                // The first chunk subtracts the name length in characters from the budget, since
                // the header also carries the name. Example: a 10000-byte file, a budget of 4096
                // and the name "a.jpg" give 4091 bytes.
                if ((_streamSize) > a_Size - _name.length()) {
                    _availableSize = a_Size - _name.length();
                } else {
                    _availableSize = _streamSize;
                }
            } else {
                // Later chunks use the full budget. Continuing the example, offset 4091 leaves
                // 5909, so 4096 bytes go next and then the last 1813.
                if ((_streamSize) > a_Size) {
                    _availableSize = a_Size;
                } else {
                    _availableSize = _streamSize;
                }
            }

            // more data
            if (_offset + _availableSize < _size) {
                // Uses the offset before this chunk is added: 8187 + 1813 = 10000 is not below
                // 10000, so the third chunk of the example is the last.
                _moreData = true;
            } else {
                _moreData = false;
            }
        }
    }

    public byte[] encode(int a_Size) throws SyncException {
        // The writer gets 100 bytes beyond the body budget for the header and framing.
        WbXmlWriter writer = new WbXmlWriter(a_Size + 100);
        // Encode the object
        setAvailableSize(a_Size);
        try {
            encode(writer);
        } catch (SyncParserException e) {
            // Writer errors are reported as SyncException 9.
            throw new SyncException(9);
        }
        return writer.getData();
    }

    @Override
    public void encode(WbXmlWriter a_Writer) throws SyncParserException {
        boolean stId = true;
        // Advanced before writing, so getOffset and the next setAvailableSize treat this chunk as
        // consumed.
        _offset += _availableSize;

        // the header
        if (_first) {

            // First chunk: a full header with all set metadata, then the body element opened with
            // the total remaining size and the first _availableSize bytes.
            a_Writer.startDocument(3, 4610, false);
            a_Writer.startElement(124);
            a_Writer.element(125, _name);
            a_Writer.element(128, _modificationDate);
            a_Writer.element(127, _stringSize);
            if (_titleSize > 0) {
                a_Writer.element(132, _title);
            }
            if (_descriptionSize > 0) {
                a_Writer.element(133, _description);
            }
            if (_tagsSize > 0) {
                a_Writer.element(134, _tags);
            }
            if (_publishers != null && _publishers.length() > 0) {
                a_Writer.element(135, _publishers);
            }
            if (_transform != null && _transform.length() > 0) {
                a_Writer.element(136, _transform);
            }
            a_Writer.element(126, _streamSize, _inputStream, _availableSize);
        } else if (_resume) {
            // Resumed transfer: only the remaining size is repeated before the body element.
            a_Writer.startDocument(3, 4610, false);
            a_Writer.startElement(124);
            a_Writer.element(127, _stringSize);
            a_Writer.element(126, _streamSize, _inputStream, _availableSize);
        } else {
            // Continuation: raw bytes extend the body element left open by the previous chunk,
            // with no document start or end.
            a_Writer.writeBytes(_inputStream, _availableSize);
            stId = false;
        }

        if (_moreData == false) {
            if(AppConfig.DEBUG)
               BSyncDBLogger.debug("BFileObjectEncoder.encode : no more data");
            // On the last chunk the input stream and parser are released before the closing tags
            // are written.
            close();
            // The body element is closed here only for a continuation chunk.
            if (_first == false && _resume == false) {

                a_Writer.endElement(126);
            }
            a_Writer.endElement(124);
        }
        if (stId) { // for a Document
            a_Writer.endDocument();
        }

        // After any chunk, the next call runs in continuation mode.
        if (_first) {
            _first = false;
        }
        if (_resume) {
            _resume = false;
        }

    }

    @Override
    public int getEncodedSize() {

        // get the size without Data

        int size2 = 0;

        // A size of -1 gives a name-only frame with no size or body.
        if (_size == -1) { // the name

            size2 = WbXmlWriter.getSize(4610L) + 1 + // Header
                    WbXmlWriter.getSize(106L) + WbXmlWriter.getSize(0L) + 1 + 1 +
                    1 + _nameSize + // Name
                    1 + 1 + 1; // END
        } else {
            // Follows encode(WbXmlWriter): the first chunk counts the header, the size, the
            // optional metadata and, when a stream is set, the body opening plus the chunk bytes.
            if (_first) {
                // mandatory
                size2 = WbXmlWriter.getSize(4610L) + 1 + // Header
                        WbXmlWriter.getSize(106L) + WbXmlWriter.getSize(0L) + 1 + 1 +
                        1 + _nameSize + // Name
                        1 + 1 + // END
                        1 + 1 + _stringSize.length() + // Size
                        1 + 1; // END
                // header end metadata optional
                if (_modificationDate != null) {
                    // Each optional element costs its content plus four bytes.
                    size2 += _modificationDate.length() + 2 + // Last Modified
                            1 + // END
                            1; // END
                }
                if (_titleSize > 0) {
                    size2 += _titleSize + 2 + // title
                            1 + // END
                            1; // END
                }
                if (_descriptionSize > 0) {
                    size2 += _descriptionSize + 2 + // description
                            1 + // END
                    1; // END
                }
                if (_tagsSize > 0) {
                    size2 += _tagsSize + 2 + // tags
                            1 + // END
                            1; // END
                }
                if (_publishers != null && _publishers.length() > 0) {
                    size2 += _publishers.length() + 2 + // publishers
                            1 + // END
                            1; // END
                }
                if (_transform != null && _transform.length() > 0) {
                    size2 += _transform.length() + 2 + // transform
                            1 + // END
                            1; // END

                }
                if (_inputStream != null) {
                    size2 += 1 + // Body
                            WbXmlWriter.getSize(_streamSize) + // Opaque
                            // size
                            1; // Opaque
                    size2 += _availableSize; // Opaque data
                }
            } else if (_resume) {
                // Resumed chunk: the header, the size element, and the body opening plus the chunk
                // bytes.
                size2 = WbXmlWriter.getSize(4610L) + 1 + // Header
                        WbXmlWriter.getSize(106L) + WbXmlWriter.getSize(0L) + 1 + 1 +
                        1 + _stringSize.length() + // Size
                        1 + 1 + // END
                        1 + 1 + WbXmlWriter.getSize(_streamSize) + _availableSize; // Body
            } else {
                // Continuation: only the raw bytes, such as 1813 for the last chunk of the
                // example.
                size2 = _availableSize; // Opaque data
            }
            // The last chunk adds two closing bytes, so that final chunk counts 1815.
            if (_moreData == false) {
                size2 = size2 + // END
                        1 +
                        1; // END
            }
        }
        return size2;
    }

}
