/*
 * Holds one database's sync settings and results as public fields; SyncLauncher reads DbId,
 * nSyncTask and ConnectorParameters from the last sync's database list.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.TProperty;

import java.util.HashMap;

public class TDataBaseParameters {

	public int DbId;
	public int FirstSync = 1;
	public int[][] ResultsValues;
	public TUids[] Uids;
	public int nSyncTask;
	public int ConflictRules;
	public String FilterRecord;
	public TProperty[] FilterFields;
	public int LastError;
	// type : [<Uid>,<value>]
	public HashMap ItemsStatus;
	// type : [<Uid>,<value>]
	public HashMap FoldersStatus;
	public Object ConnectorParameters;
}
