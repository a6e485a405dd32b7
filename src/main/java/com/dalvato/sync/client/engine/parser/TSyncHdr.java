package com.dalvato.sync.client.engine.parser;

/**
 * SyncML message header. Cred is written when CredData is set (CredType syncml:auth-basic or
 * syncml:auth-md5, CredFormat b64); MaxMsgSize / MaxObjSize when above 0.
 */
public class TSyncHdr {
    public String VerDTD = "1.2";
    public String VerProto = "SyncML/1.2";
    public String SessionID;
    public int MsgID;
    public TSourceTarget Target;
    public TSourceTarget Source;
    public String RespURI;
    public String CredType;
    public String CredFormat;
    public String CredData;
    public long MaxMsgSize;
    public long MaxObjSize;
}
