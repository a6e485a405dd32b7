package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.provider.SyncProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Information about the last Synchronization that occurred.
 */
public class BLastSyncInfos extends BPersistentObject {
    /** Unique ID to identify the object on the serialization engine. */
    private static final String OBJECT_ID = "lastsyncinfos";                   //$NON-NLS-1$

    /** List of databases to synchronize or restore during the next sync. */
    private ArrayList _databases;

    /** List of databases synchronized or restored during the last sync. Results for each one are stored. */
    private ArrayList _lastSyncDatabases = new ArrayList();

    /** Automatic or manual Synchronize? */
    private boolean _lastSyncAuto;

    /** Whether Synchronize or Restore? */
    private int _lastSyncType;

    /** Last Synchronization Date                                                                                     */
    private long _lastSyncDate;

    /** The last Synchronization duration in second                                                                   */
    private long _lastSyncDuration;

    /** The size of the previous synchronisation */
    private int _lastSyncSize;

    /** Last error number that occurred during synchronization */
    private int _lastSyncError;

    /**
     * The engine client needs the context during the loading and saving of the settings. The context is passed to the
     * constructor.
     */
    private Object _context;

    /** this is the identifier of the unique record */
    private long _id;

    /**
     * Dirty flag for the history fields, passed to the history store on save. It is separate from
     * the base class flag that setFirstSync raises. setLastSyncSize, setLastSyncDuration,
     * setLastSyncError, setLastSyncType and setLastSyncDate raise it only on a real change, and
     * determineSyncResult raises it after rebuilding the results.
     */
    private boolean mHasChanged;

    /**
     * First-sync flag per database id, with Integer keys and Boolean values. This map is the only
     * state written by writeInfosToOutputStream; the other fields go through the sync history.
     */
    private HashMap mFirstSync = new HashMap();

    /**
     * Creates a new empty object with default values. The Context is passed.
     * @param a_Parameter a reference to an object in platform to use by the persitence manager
     */
    public BLastSyncInfos(Object a_Parameter) {
        super(a_Parameter);
        _context = a_Parameter;
        // -1 is the record id passed to saveHistory until another value is set.
        _id = -1;
    }

    /**
     * Clean the stored history and the persisted data of this object.
     */
    @Override
    public void clean() {

        // The history is cleared before the base object's persisted data.
        SyncProvider.cleanHistory(_context);

        super.clean();
    }

    /**
     * Load the settings from the last sync.
     */
    @Override
    public void load() {
        // Base data, which is the first-sync map, is loaded first; the history then overwrites the
        // fields in memory.
        super.load();

        SyncProvider.TVoxSyncHistory History = SyncProvider.loadHistory(_context);

        // With no stored history, the fields keep their current values.
        if (History != null) {
            _lastSyncDate = History.Date;
            _lastSyncDuration = History.Duration;
            _lastSyncType = History.Type;
            _lastSyncAuto = History.SyncAuto;
            _lastSyncError = History.Error;
            _lastSyncSize = History.Size;
            _lastSyncDatabases = History.Databases;
        }
    }

    /**
     * Save the settings from the last sync to the persistent storage.
     */
    @Override
    public void save() {
        super.save();

        // The record id and the dirty flag are passed along with every field.
        SyncProvider.saveHistory(_context, _id, _lastSyncDate, _lastSyncDuration, _lastSyncType, _lastSyncAuto, _lastSyncError,
                _lastSyncSize, _lastSyncDatabases, mHasChanged);
    }

    /**
     * Set the first sync flag of a database and persist it when it changes.
     * @param a_DbId the DbId of the database.
     * @param a_FirstSync the value of the parameter FirstSync.
     */
    public void setFirstSync(int a_DbId, boolean a_FirstSync) {

        Boolean t_FirstSyncValue = (Boolean) mFirstSync.get(a_DbId);

        // Writes only when the flag is absent or different, so setting the same value again does
        // not trigger a save.
        if ((t_FirstSyncValue == null) || (t_FirstSyncValue.booleanValue() != a_FirstSync)) {
            mFirstSync.put(a_DbId, a_FirstSync);
            _hasChanged = true;
            // Calls the base save directly, so only the first-sync map is written and the history
            // is not.
            super.save();

        }
    }

    /** Get the firstSync option for this database */
    public Boolean getFirstSync(int a_DbId) {
        return (Boolean) mFirstSync.get(a_DbId);
    }

    /**
     * Method called during load to read the object's info from the input stream.
     * @throws IOException if any error occurs reading the object's info
     * @param a_DataInputStream
     */
    @Override
    public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException {

        // Format is an int count, then that many pairs of int database id and boolean flag, as
        // written by writeInfosToOutputStream.
        int t_NbDbs = a_DataInputStream.readInt();
        for (int i = 0; i < t_NbDbs; i++) {
            int dbId = a_DataInputStream.readInt();
            boolean firstSync = a_DataInputStream.readBoolean();
            // Entries are merged into the current map, and a repeated id keeps the last value
            // read.
            mFirstSync.put(dbId, firstSync);
        }
    }

    /**
     * Method called during save to write the object's infos to the output stream.
     * @throws IOException if any error occurs writing the object's info
     * @param a_DataOutputStream
     */
    @Override
    public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException {

        Iterator iter = mFirstSync.entrySet().iterator();
        // The count precedes the pairs so the reader knows how many to read. Pair order follows
        // the hash map and does not matter to the reader.
        a_DataOutputStream.writeInt(mFirstSync.size());
        while (iter.hasNext()) {
            java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();
            // These casts hold because setFirstSync autoboxes int keys and boolean values.
            a_DataOutputStream.writeInt(((Integer) entry.getKey()).intValue());
            a_DataOutputStream.writeBoolean(((Boolean) entry.getValue()).booleanValue());
        }
    }

    /**
     * Give default values to the object.
     */
    @Override
    public void setDefaultValues() {

    }

    /**
     * Returns the unique id associated to this object.
     */
    @Override
    public String getObjectId() {
        return OBJECT_ID;
    }

    /**
     * Get the last Synchronization size.
     * @return The last Synchronization size in bytes.
     */
    public int getLastSyncSize() {
        return _lastSyncSize;
    }

    /**
     * Set the last sync size.
     * @param a_Size The size in bytes.
     */
    public void setLastSyncSize(int a_Size) {

        if (_lastSyncSize != a_Size) {
            _lastSyncSize = a_Size;
            mHasChanged = true;
        }
    }

    /**
     * Get the last Synchronization duration.
     * @return The last Synchronization duration in second.
     */
    public long getLastSyncDuration() {
        return _lastSyncDuration;
    }

    /**
     * Set the last sync duration
     * @param a_Duration The duration in seconds.
     */
    public void setLastSyncDuration(long a_Duration) {

        if (_lastSyncDuration != a_Duration) {
            _lastSyncDuration = a_Duration;
            mHasChanged = true;
        }
    }

    /**
     * Set the last Synchronization error.
     * @param a_Error the last Synchronization error number.
     */
    public void setLastSyncError(int a_Error) {

        if (_lastSyncError != a_Error) {
            _lastSyncError = a_Error;
            mHasChanged = true;
        }
    }

    /**
     * Returns the last Sync Error occured
     */
    public int getLastSyncError() {
        return _lastSyncError;
    }

    /**
     * Set the last Synchronization type.
     * @param a_Type The last Synchronization type: 0 for a backup, 1 for a restore.
     */
    public void setLastSyncType(int a_Type) {
        if (_lastSyncType != a_Type) {
            _lastSyncType = a_Type;
            mHasChanged = true;
        }
    }

    /**
     * Returns the last synchronization type: 0 for a backup, 1 for a restore
     */
    public int getLastSyncType() {
        return _lastSyncType;
    }

    /**
     * Set the boolean which define if the last synchro has been launched manually or automatically.
     * @param a_SyncAuto <code>true</code> if the last synchronization has been done automatically.
     */
    public void setLastSyncAuto(boolean a_SyncAuto) {
        _lastSyncAuto = a_SyncAuto;
    }

    /**
     * Returns <code>true</code> if the last synchro had been launched automatically.
     */
    public boolean isLastSyncAuto() {
        return _lastSyncAuto;
    }

    /**
     * Set last sync date
     * @param a_Date last sync date
     */
    public void setLastSyncDate(long a_Date) {

        if (_lastSyncDate != a_Date) {
            _lastSyncDate = a_Date;
            mHasChanged = true;
        }
    }

    /**
     * get last sync date
     */
    public long getLastSyncDate() {
        return _lastSyncDate;
    }

    /**
     * Return all the results of the last Synchro / Restore operation for the database selected.
     * @param a_DbId A dbId which specifies a defined database in the platform.
     * @return the last sync client and server results for each kind of sync (Add, Replace, Delete)
     * @throws SyncException if the searched database does not exist or result array have a bad size
     */
    public int[][] getLastSyncResults(int a_DbId) throws SyncException {

        // Searches the last-sync list, not the list prepared for the next sync.
        TDataBaseParameters t_CurDatabase = findDatabase(_lastSyncDatabases, a_DbId);

        if (t_CurDatabase == null) {
            throw new SyncException(7);
        }

        // Expected shape is 4 rows by 3 columns, as built by determineSyncResult; only the first
        // row's length is checked.
        if ((t_CurDatabase.ResultsValues == null) || (t_CurDatabase.ResultsValues.length != 4)
                || (t_CurDatabase.ResultsValues[0].length != 3)) {
            throw new SyncException(15);
        }

        // The stored array itself is returned, so changes made by the caller alter the kept
        // results.
        return t_CurDatabase.ResultsValues;
    }

    /**
     * Return the result value in the result array specified
     * @param a_DbId A dbId which specifies a defined database in the platform.
     * @param a_HostType host type row of the result array
     * @param a_CmdType command type column of the result array
     * @throws SyncException if database has not been added
     * @return int the value found
     */
    public int getLastSyncResultsType(int a_DbId, int a_HostType, int a_CmdType) throws SyncException {

        int[][] t_Stats = getLastSyncResults(a_DbId);
        // Valid indexes are rows 0 to 3 and columns 0 to 2; others throw
        // ArrayIndexOutOfBoundsException.
        return t_Stats[a_HostType][a_CmdType];
    }

    /**
     * Return the size of the last used list of databases. This liste may have been reset since.
     * @return the size of the last database list
     */
    public long getLastNbDatabases() {
        return _lastSyncDatabases.size();
    }

    /**
     * Return the database at the given index in the last database list.
     * @param a_Index - The index in the list (from 0 to SizeLastDatabases-1).
     * @return The content of the database.
     */
    public TDataBaseParameters getLastDatabase(int a_Index) {
        // Throws IndexOutOfBoundsException outside 0 to getLastNbDatabases()-1.
        TDataBaseParameters t_CurDatabase = (TDataBaseParameters) _lastSyncDatabases.get(a_Index);
        return t_CurDatabase;
    }

    /**
     * Determine the Synchronization results (adds to the client...)
     * must be called at the end of the sync, to translate into a more readable form
     * results received from the engine.
     */
    public void determineSyncResult() {
        // -1 is never used as an index, because only types 0 to 5 reach the code below and each of
        // them assigns both values.
        int HostType = -1;
        int CmdType = -1;

        // Nothing happens, not even the dirty flag, when no databases were set up for the sync.
        if (_databases != null) {
            // The old list object is cleared before it is replaced, so a list obtained earlier
            // from getLastDatabases becomes empty.
            freeDataBases(_lastSyncDatabases);
            _lastSyncDatabases = new ArrayList();

            for (int nBase = 0; nBase < _databases.size(); nBase++) {
                TDataBaseParameters t_CurTmpDatabase = (TDataBaseParameters) _databases.get(nBase);
                TDataBaseParameters t_CurDatabase = new TDataBaseParameters();
                t_CurDatabase.DbId = t_CurTmpDatabase.DbId;
                t_CurDatabase.nSyncTask = t_CurTmpDatabase.nSyncTask;
                t_CurDatabase.LastError = t_CurTmpDatabase.LastError;
                // Rows 0 and 2 count outcomes on the two hosts, and rows 1 and 3 count every
                // handled status for the row above. The columns are the three command kinds.
                t_CurDatabase.ResultsValues = new int[4][3];

                if ((t_CurTmpDatabase.ItemsStatus != null) && (t_CurTmpDatabase.ItemsStatus.size() > 0)) {
                    Iterator t_DbIdEnum = t_CurTmpDatabase.ItemsStatus.values().iterator();

                    // For each record. use the status to fill the stats (client or sever + add or renew or delete)
                    while (t_DbIdEnum.hasNext()) {
                        TSyncResult t_CurStatus = (TSyncResult) t_DbIdEnum.next();
                        if (t_CurStatus != null) {
                            // Statuses with a type outside 0 to 5 are ignored and not counted at
                            // all.
                            if ((t_CurStatus.Type >= 0) && (t_CurStatus.Type < 6)) {
                                // Map the result type to a host row (0 or 2) and a command column (0 to 2)
                                switch (t_CurStatus.Type) {
                                    // Even types go to row 0 and odd types to row 2, and the
                                    // column is Type / 2. For example, type 3 gives row 2, column
                                    // 1.
                                    case 0 :
                                        HostType = 0;
                                        CmdType = 0;
                                        break;
                                    case 1 :
                                        HostType = 2;
                                        CmdType = 0;
                                        break;
                                    case 2 :
                                        HostType = 0;
                                        CmdType = 1;
                                        break;
                                    case 3 :
                                        HostType = 2;
                                        CmdType = 1;
                                        break;
                                    case 4 :
                                        HostType = 0;
                                        CmdType = 2;
                                        break;
                                    case 5 :
                                        HostType = 2;
                                        CmdType = 2;
                                        break;
                                }

                                // The status code can move the count to another column, and
                                // CmdType keeps that change for the total count below.
                                switch (t_CurStatus.nError) {
                                    case 200 :
                                        // A 200 is counted as an outcome only in columns 1 and 2.
                                        if (CmdType != 0) {
                                            t_CurDatabase.ResultsValues[HostType][CmdType]++;
                                        }
                                    
                                        break;
                                        
                                    case 201:
                                        
                                        // A 201 always counts in column 0, whatever the type said.
                                        CmdType = 0;
                                        t_CurDatabase.ResultsValues[HostType][CmdType]++;  
                                        
                                        break;

                                    case 207:
                                    case 208:
                                    case 209:
                                    case 409:
                                        // These codes always count in column 2.
                                        CmdType = 2;
                                        t_CurDatabase.ResultsValues[HostType][CmdType]++;
                                        break;

                                    case 420:

                                        int error;
                                        if (HostType == 0) {
                                            error = 8224;
                                        } else {
                                            error = 8212;
                                        }
                                        // A previous per-database error of 0 or 8222 is replaced;
                                        // any other error is kept.
                                        if ((t_CurDatabase.LastError == 0)
                                                || (t_CurDatabase.LastError == 8222)) {
                                            t_CurDatabase.LastError = error;
                                        }
                                        // The global error is set here only if none is set yet.
                                        if (_lastSyncError == 0) {
                                            _lastSyncError = error;
                                        }

                                        break;

                                    case 500:
                                        // if there is no other error get this one
                                        System.out.println("***** BLastSyncInfos determineSyncResult case PARSERENUM.RetCode.COMMAND_FAILED:");
                                        if ((t_CurDatabase.LastError == 0)
                                                || (t_CurDatabase.LastError == 8222)) {
                                            t_CurDatabase.LastError = 8225;
                                        }
                                        break;

                                    default :
                                        // other errors are not taken into account
                                        break;
                                }

                                // Runs for every handled status, including those with an error
                                // code. For example, type 2 with status 201 adds one to [0][0] and
                                // one to [1][0].
                                t_CurDatabase.ResultsValues[HostType + 1][CmdType]++;

                            }
                        }
                    }
                }

                // Merge into the global error by precedence: 8222 yields to any error, 8225 yields
                // to any error but 8222, and any other error, once set, is kept.
                if (t_CurDatabase.LastError != 0) // At least one error occurred
                {
                    // if there is no global error yet
                    // or if global error is 8222
                    // or if global error is 8225 and the database error is not 8222
                    if ((_lastSyncError == 0) // 
                            || (_lastSyncError == 8222) //                    
                            || ((t_CurDatabase.LastError != 8222)
                                    && (_lastSyncError == 8225))) {
                        _lastSyncError = t_CurDatabase.LastError;
                    }
                }

                // Databases keep the order of the next-sync list.
                _lastSyncDatabases.add(t_CurDatabase);

            }
            mHasChanged = true;
        }
    }

    /**
     * Remove all databases.
     */
    public void freeDataBases() {
        // Clears the list given to setDatabases in place, so the caller's list is emptied too.
        freeDataBases(_databases);
    }

    /**
     * Remove all databases in list.
     * @param a_Databases The list of databases to suppress.
     */
    private void freeDataBases(ArrayList a_Databases) {
        if (a_Databases != null) {
            a_Databases.clear();
        }
    }

    /**
     * Entry point to add a ne database to the internal database list.
     * TDataBaseParameters object is allocated if needed and returned to caller.
     * @param a_DbId A dbId which specifies a defined database in the platform.
     * @param a_nSyncTask Defines the task to do.
     * @param a_ConnectorParam Parameters to pass to the connector.
     * @param a_Uids The list of remote uids of the database.
     * @return The database parameters.
     */
    public TDataBaseParameters addDatabase(int a_DbId, int a_nSyncTask, Object a_ConnectorParam, TUids[] a_Uids) {

        // An existing entry with the same id is reused and its four fields below are overwritten.
        // Its other fields, such as item status and last error, are kept.
        TDataBaseParameters t_curDbParams = findDatabase(a_DbId);
        if (t_curDbParams == null) {
            // allocate
            t_curDbParams = new TDataBaseParameters();
            // add to the list

            if (_databases == null) {
                _databases = new ArrayList();
            }

            // New entries are appended, so list order is the order of first addition.
            _databases.add(t_curDbParams);
        }
        t_curDbParams.DbId = a_DbId;
        t_curDbParams.nSyncTask = a_nSyncTask;
        t_curDbParams.ConnectorParameters = a_ConnectorParam;
        t_curDbParams.Uids = a_Uids;

        // The live list entry is returned, so changes made by the caller go into the list.
        return t_curDbParams;
    }

    /**
     * Return a specified database from the given identifier.
     * @param a_DbId A dbId which specifies a defined database in the platform.
     * @return It returns null if it doesn't find it.
     */
    public TDataBaseParameters findDatabase(int a_DbId) {
        return findDatabase(_databases, a_DbId);
    }

    /**
     * Return a specified database from the given identifier.
     * @param a_Databases List of database in which we want to find the one defined by the dbId.
     * @param a_DbId A dbId which specifies a defined database in the platform
     * @return It returns null if it doesn't find it.
     */
    private TDataBaseParameters findDatabase(ArrayList a_Databases, int a_DbId) {

        TDataBaseParameters t_CurDatabase;

        // A null list gives null, and with repeated ids the first match wins.
        if (a_Databases != null) {
            for (int index = 0; index < a_Databases.size(); index++) {
                t_CurDatabase = (TDataBaseParameters) a_Databases.get(index);

                if (t_CurDatabase.DbId == a_DbId) {
                    return t_CurDatabase;
                }
            }
        }

        return null;
    }

    /**
     * Return the sync mode for a database, or throw an exception if the DB id is not found.
     * @param a_DbId A dbId which specifies a defined database in the platform             
     * @return The sync task of the database
     * @throws SyncException if the database is not found                                       
     */
    public int getSyncMode(int a_DbId) throws SyncException {

        TDataBaseParameters t_CurDatabase = findDatabase(a_DbId);

        if (t_CurDatabase == null) {
            // Uses the same code 7 as getLastSyncResults for an unknown database.
            throw new SyncException(7);
        }

        return t_CurDatabase.nSyncTask;
    }

    /**
     * Return the list of databases that will be synchronized during the next process.
     * @return The list if successfull or null if not found.
     */
    public Iterator getDatabases() {
        // Returns null rather than an empty iterator when no list has been set.
        return _databases == null ? null : _databases.iterator();
    }

    /**
     * Return the number of databases that will be synchronized during the next process.
     * @return The number of databases, 0 if there is no list.
     */
    public int getNbDatabases() {
        return _databases == null ? 0 : _databases.size();
    }

    /**
     * Return the database parameters with a given index.
     * @param a_Index Index to get the database (beetween 0 and getNb()-1).
     * @return The database (should not be null).
     */
    public TDataBaseParameters getDatabase(int a_Index) {
        // Throws NullPointerException when no list has been set yet.
        return (TDataBaseParameters) _databases.get(a_Index);
    }

    /** @return true if the last backup was regular(backup is not manual) */
    public boolean isRegularBackup() {

        // Only types 0 and 1 are recognised; any other type makes these four checks false.
        return ((getLastSyncType() == 0) && isLastSyncAuto());
    }

    /** @return true if the last backup was manual */
    public boolean isManualBackup() {
        return ((getLastSyncType() == 0) && !isLastSyncAuto());
    }

    /** @return true if the last restore was manual */
    public boolean isManualRestore() {

        return ((getLastSyncType() == 1) && !isLastSyncAuto());
    }

    /** @return true if the last restore was regular(restore is not manual) */
    public boolean isAutoRestore() {

        return ((getLastSyncType() == 1) && isLastSyncAuto());
    }

    /** @return true if the last process was a backup */
    public boolean isBackup() {

        return (getLastSyncType() == 0);
    }

    /** @return true if the last operation was manual (could be backup or restore) */
    public boolean isManual() {

        return !isLastSyncAuto();
    }

    /**
     * Set a list of databases to the object.
     * @param a_Databases list db which will be givend to be filled
     */
    public void setDatabases(ArrayList a_Databases) {
        // The list is kept by reference, not copied, so addDatabase and freeDataBases change the
        // caller's list.
        _databases = a_Databases;
    }

    /**
     * Return the list of databases of the last sync.
     */
    public ArrayList getLastDatabases() {
        // The internal list is returned, not a copy.
        return _lastSyncDatabases;
    }
}
