package com.dalvato.sync.client.engine.parser;

import java.io.IOException;

/**
 * What BSyncMLReader finds in a SyncML message, handed on in document order, each command once
 * it is whole. A command inside a Sync comes between startSync and endSync.
 */
public interface ISyncMLEvent {

    void header(TSyncHdr a_Header) throws IOException;

    void status(TStatus a_Status) throws IOException;

    void alert(TAlert a_Alert) throws IOException;

    void startSync(TSync a_Sync) throws IOException;

    /**
     * Add, Replace or Delete (the command type of TSyncCmd). When its last item is truncated, the
     * returned stream (TSyncItem.Output) takes the opaque Data of that item's next chunk, whose
     * Data then comes as null.
     */
    TOutputStream syncCmd(TSyncCmd a_Cmd) throws IOException;

    void endSync() throws IOException;

    void get(TGet a_Get) throws IOException;

    /** A Put of device information (./devinf12). */
    void put(int a_CmdId, TDevInf a_DevInf) throws IOException;

    /** As syncCmd for the stream (BCmdsEngine.results). */
    TOutputStream results(TResults a_Results) throws IOException;

    void map(TMap a_Map) throws IOException;

    /** End of the message; a_Final when it holds Final (end of the package). */
    void endMessage(boolean a_Final) throws IOException;
}
