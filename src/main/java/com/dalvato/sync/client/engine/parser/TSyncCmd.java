package com.dalvato.sync.client.engine.parser;

/**
 * A sync command (Add 1, Replace 2, Delete 3) with its items.
 */
public class TSyncCmd {
	public int CmdType;
	public int CmdId;
	public String EMI;
	public TItem[] Items;

	public TSyncCmd(int a_CmdType) {
		CmdType = a_CmdType;
	}
}
