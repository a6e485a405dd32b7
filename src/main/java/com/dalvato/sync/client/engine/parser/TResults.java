package com.dalvato.sync.client.engine.parser;

/**
 * Results command: CmdRef and MsgRef name the command it answers.
 */
public class TResults {
	public int CmdId;
	public int CmdRef;
	public int MsgRef;
	public String TargetRef;
	public String SourceRef;
	public TItem[] Items;
}
