package com.dalvato.sync.client.engine.parser;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Callbacks of WbXmlParser. a_Ext is the code space of the token's code page (see
 * SYNCMLENUM.TagTable.getSyncMlId) and a_Id the raw token.
 */
public interface IWbXmlEvent {

    /**
     * An element starts. a_rootExt is true on the document's own code page; attributes are not
     * used (null). A returned stream receives the opaque content of this element instead of
     * dataElement(byte[]).
     */
    TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id, Hashtable a_Attributes)
            throws IOException;

    void endElement(int a_Ext, int a_Id) throws IOException;

    /** Text of the current element. Returning true suspends the parser until resume. */
    boolean dataElement(String a_Data) throws IOException;

    /** Opaque bytes of the current element, piece by piece as they arrive. */
    void dataElement(byte[] a_Data) throws IOException;

    /** Opaque bytes just written to the stream returned by startElement (a_Size of them). */
    void dataElement(byte[] a_Data, int a_Size) throws IOException;
}
