package com.dalvato.sync.client.engine.parser;

/**
 * Status of one command (or of the header: CmdRef 0, Cmd "SyncHdr"). A challenge is written
 * when ChalType is set (Meta Type, Format, NextNonce).
 */
public class TStatus {
    public int CmdId;
    public int MsgRef;
    public int CmdRef;
    public String Cmd;
    public String TargetRef;
    public String SourceRef;
    public int Data;
    public String ChalType;
    public String ChalFormat;
    public String NextNonce;
    public TItem[] Items;
}
