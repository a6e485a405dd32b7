package com.dalvato.sync.client.engine.parser;

/**
 * Sync command around the Add / Replace / Delete of one database. NumberOfChanges is written
 * when 0 or more.
 */
public class TSync {
    public int CmdId;
    public TSourceTarget Target;
    public TSourceTarget Source;
    public int NumberOfChanges = -1;
}
