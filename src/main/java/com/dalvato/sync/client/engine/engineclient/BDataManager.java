package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.mapping.BMappingFactory;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Wraps one connector and its sync-id mapping for a single database id. It decides whether the
 * sync is a refresh, works out the changed and deleted items, hands them out one at a time, and
 * saves the mapping on close.
 */
public class BDataManager {
    /**
     * Actions for close(). Only CLEAR and SAVE touch the mapping; NOTHING, UNKNOWN or any other
     * value only closes the connector.
     */
    public static final int NOTHING = 2;

    public static final int CLEAR = 1;

    public static final int SAVE = 0;

    public static final int UNKNOWN = -1;

    private static final String TAG = "BDatamanager - ";

    private IDataConnector _connector;

    private ISyncEvent _syncEvent;

    private IMapping _syncIdsMapping;

    private boolean _refresh;

    private boolean _refreshForced;

    private boolean _refreshIfEmpty;

    private int _itemsChanges;

    private int _itemsDeletedCount;

    /**
     * Single-pass iterators built by the modification checks; null means there is nothing left to
     * hand out.
     */
    private Iterator _replacedItems;

    private Iterator _deletedItems;

    /**
     * End date of the previous saved sync, read in open(). It is the threshold for date-based
     * change detection and is only read when no refresh is done.
     */
    private long _lastSyncDate;

    /**
     * Taken at the start of open() and stored as the mapping's start date only by close(SAVE).
     */
    private long _newSyncDate;

    private boolean _resume;

    /**
     * Set by stop(); nothing in this class clears it again.
     */
    private boolean _suspend;

    /**
     * Read from the resume stream in the constructor, written back by close() and then reset to
     * false.
     */
    private boolean _partial;

    private int _syncMode;

    private TConnectorCapabilities _coCapabilities;

    private int _dbId;

    /**
     * Create the data manager
     * 
     * @param a_ConnectorFactory Factory used to create the connector of the data manager
     * @param a_SyncEvent Listener for messages between data manager and users
     * @param a_ModeServer true if the data manager is use on a server side,
     *            false otherwise
     * @throws IOException
     */
    public BDataManager(IConnectorFactory a_ConnectorFactory, ISyncEvent a_SyncEvent,
            boolean a_ModeServer, int a_DbId, HashMap a_Parameters, DataInputStream a_DataInput,
            String a_ClientId, Object a_Context) throws IOException {

        // If the connector cannot be created or initialized it stays null. The failure only
        // surfaces as SyncException(5) from open(); the mapping is still created.
        _dbId = a_DbId;
        // Store the parameter
        _syncEvent = a_SyncEvent;

        // Initialize the connector
        _connector = a_ConnectorFactory.newConnector(a_DbId, a_Context);

        if (_connector != null) {
            try {

                // The partial flag comes before the connector's own state because close() writes
                // it in that order, so both sides must keep the same order.
                if (a_DataInput != null) {
                    _partial = a_DataInput.readBoolean();
                }

                _connector.init(a_Parameters, a_DataInput);
            } catch (SyncException ex) {
                // An init SyncException is dropped without logging; other exceptions are logged in
                // debug builds.
                _connector = null;
            } catch (Exception ex) {
                _connector = null;
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(ex);
                }
            }
        }

        // Initialize the mapping
        _syncIdsMapping = BMappingFactory.createInstance(a_Context, a_DbId, a_ModeServer);

        // Initialize variables
        _itemsChanges = 0;

        // The connector is null if its initialization failed, open() reports it
        _coCapabilities = _connector != null ? _connector.getCapabilities() : null;
    }

    /**
     * Builds a client-side mapping (server mode false) only to empty it, without needing a data
     * manager or connector.
     */
    public static void removeMapping(Object a_Context, int a_DbId) {
        IMapping mapping;

        // Initialize the mapping
        mapping = BMappingFactory.createInstance(a_Context, a_DbId, false);

        // Delete the mapping
        mapping.removeAll();
    }

    /**
     * Open the data manager.<br>
     * The mapping will be loaded<br>
     * The connector will be opened.<br>
     * The refresh flag will be set to true :<br>
     * * If the connector needs to refresh (the connector can tell if it need to
     * refresh, initial synchronization on an already existing base for example)<br>
     * * If it is a slow sync and not a resume<br>
     * * If the mapping has no last start synchronization date<br>
     * If _refresh is true and the connector asked for the refresh, the last field
     * when the base is empty is :<br>
     * * If there is no data in the mapping : false<br>
     * * Else : true<br>
     * 
     * @param a_SyncTask The sync mode
     * @param a_Resume True if data manager is in resume state, false otherwise
     * @throws SyncException
     * @throws IOException
     */
    // APIs
    public void open(int a_SyncTask, boolean a_Resume) throws SyncException, IOException {
        // Sets _refresh, clears the mapping when a refresh is chosen, and opens the connector with
        // the sync mode that results. Calling it without a connector throws SyncException(5).
        boolean connectorNeedToRefresh = false;
        int syncTask;

        _resume = a_Resume;
        _syncMode = a_SyncTask;

        if (AppConfig.DEBUG) {
            BSyncDBLogger.debug(TAG + "open() begin");
        }

        if (_connector == null) {
            throw new SyncException(5);
        }

        // Determine if a refresh will be done
        // * Never on a resume.
        // * For another synchronization mode only in case of slow synchronize.
        if (!_resume && PARSERENUM.SyncMode.isSlowMode(a_SyncTask)) {
            _refresh = true;
        } else {
            _refresh = false;
        }

        // If there is no mapping object
        if (_syncIdsMapping == null) {
            // Just open the connector
            if (_resume) {
                // Without a mapping nothing is loaded or cleared. A resume always opens with 225
                // here, whatever task was asked for.
                _connector.open(225);
            } else {
                _connector.open(a_SyncTask);
            }

            // If a mapping exist
        } else {
            // Set last start synchronization date and load the mapping
            _newSyncDate = System.currentTimeMillis();
            // Zeroed before loading. On the refresh path load() is skipped, so the start date
            // stays 0 until close(SAVE) writes _newSyncDate.
            _syncIdsMapping.setLastStartSyncDate(0);

            // If need to refresh the mapping doesn't need to be loaded
            if (!_refresh) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.debug("Mapping load");
                }

                // Load the mapping
                _syncIdsMapping.load();

                if (AppConfig.DEBUG) {
                    BSyncDBLogger.debug("Mapping /load");
                }

                // If the last start synchronization date is at 0, a refresh is
                // needed and the mapping must be cleared
                if (_syncIdsMapping.getLastStartSyncDate() == 0) {
                    // In this class only close(SAVE) writes a non-zero start date. A zero here
                    // means no sync was saved, so the stored ids cannot be trusted and everything
                    // is resent.
                    _refresh = true;
                    _syncIdsMapping.removeAll();

                    // Else get the last end synchronization date
                } else {
                    // Only set on this path. During a refresh prepareItems() passes 0 instead of
                    // this value.
                    _lastSyncDate = _syncIdsMapping.getLastEndSyncDate();
                }
            }

            // Get the synchronization mode
            // * If need to refresh slow synchronization is done
            // * Else if it is a resume use the resume mode
            // * Else get the synchronization task
            if (_refresh) {
                // A refresh turns the task into its slow variant even when the caller asked for a
                // resume.
                syncTask = PARSERENUM.SyncMode.toSlowSync(a_SyncTask);
            } else if (_resume) {
                syncTask = 225;
            } else {
                syncTask = a_SyncTask;
            }

            // The connector may ask for a refresh itself, but its answer only counts when no
            // refresh was already decided.
            try {
                // Open the connector
                connectorNeedToRefresh = _connector.open(syncTask);

                // If a refresh was not already needed, the connector decides it,
                // otherwise the connector request is ignored
                if (!_refresh) {
                    _refresh = connectorNeedToRefresh;
                } else {
                    // Cleared so that a refresh decided by this class leaves _refreshIfEmpty true
                    // below.
                    connectorNeedToRefresh = false;
                }
            } catch (Exception ex) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error("Error opening database " + _connector.getLocalName(), ex);
                }
                // Any failure while opening is reported with the same code as a missing connector.
                throw new SyncException(5);
            }

            // If need to refresh, mapping needs to be clear
            if (_refresh) {
                if ((a_SyncTask == 204) || (a_SyncTask == 205)) {
                    // Only tasks 204 and 205 force the partial flag during a refresh; otherwise it
                    // keeps the value read in the constructor.
                    _partial = true;
                }
                if (connectorNeedToRefresh) {
                    // When only the connector asked for the refresh, the flag is true only if the
                    // mapping held entries. It must be read before the removeAll() below empties
                    // the mapping. Example: a connector-requested refresh with an empty mapping
                    // gives false; a slow sync gives true.
                    _refreshIfEmpty = _syncIdsMapping.isEmpty() ? false : true;
                } else {
                    _refreshIfEmpty = true;
                }
                _syncIdsMapping.removeAll();
            }
        }
    }

    /**
     * Get the number of deleted items
     * 
     * @return The number of deleted items
     */
    // APIs
    public int getItemsDeletedCount() {

        // Return the number of deleted items
        return _itemsDeletedCount;
    }

    /**
     * Get the number of items changes
     * 
     * @return The number of items changes
     */
    // APIs
    public int getItemsChanges() {

        // Return the number of items changes
        return _itemsChanges;
    }

    /**
     * Get the number of folders changes. The data manager has no folders.
     * 
     * @return 0, always
     */
    // APIs
    public int getFoldersChanges() {
        return 0;
    }

    /**
     * Check if there is a last field (when no changes) for the connector inside
     * the count of changes
     * 
     * @return true if there is a last field, false otherwise
     */
    // APIs
    public boolean refreshIfEmptyChanges() {
        return _refreshIfEmpty;
    }

    /**
     * Check if there is any modification
     *
     * @param a_ReturnOnFirstChange True if the checkModification method should
     *            return on the first change, false otherwise
     */
    // APIs
    public void checkModifications(boolean a_ReturnOnFirstChange) throws SyncException {
        // _coCapabilities is null when the connector failed, so open() must have succeeded first.
        if (_coCapabilities.UseMapping) {
            checkModificationsWithMapping(a_ReturnOnFirstChange);
        } else {
            checkModificationsWithConnector();
        }
    }

    /**
     * Check if there is a modification using the states given by the connector
     * 
     * @throws SyncException
     */
    public void checkModificationsWithConnector() throws SyncException {
        // If there is a mapping and no need to refresh check omdifications
        if ((_syncIdsMapping != null) && (!_refresh)) {
            // The connector supplies each item's state. States 1 and 2 are counted, mapped and
            // queued for sending. State 3 is counted and queued for deletion but left in the
            // mapping. State 0 only refreshes the mapping. Items outside the filter are neither
            // mapped nor counted. This loop does not check stop().
            TSyncId syncId;
            TSyncInf eventInf;
            int state;
            ArrayList deletedItems = new ArrayList();
            ArrayList replacedItems = new ArrayList();

            // Prepare the list of items
            prepareItems();

            // Initialize the event information and get the number of items (it will be
            // use to inform listeners)
            eventInf = new TSyncInf();
            // Progress protocol: event 19 once with the total, event 20 every 5 items checked and
            // once more after the loop. Example: 12 items give events at 5 and 10, then a final
            // one.
            eventInf.ItemCount = _connector.getCount();
            if (_syncEvent != null) {
                _syncEvent.event(19, _dbId, eventInf);
            }

            // While there is a sync id
            while (_connector.hasNextId()) {

                // Get the next sync id from the connector
                syncId = _connector.nextSyncId(false);

                // Increase the number of item checked and a a number of item
                // checked every 5 items
                if (eventInf != null) {
                    eventInf.SendedItem++;
                    if (((eventInf.SendedItem % 5) == 0) && (_syncEvent != null)) {
                        _syncEvent.event(20, _dbId, eventInf);
                    }
                }

                // If there is no more item stop parsing of item
                if (syncId == null) {
                    break;
                }

                if (syncId.isInFilter()) {
                    state = syncId.getState();
                    switch (state) {
                        case 0:
                            // Update the mapping with the new information
                            _syncIdsMapping.add(syncId, true);
                            break;

                        case 1:
                            // Add the item to enumeration
                            replacedItems.add(syncId);
                            // Update the mapping with the new information
                            _syncIdsMapping.add(syncId, true);
                            // Increase the number of changes
                            _itemsChanges++;

                            break;

                        case 2:
                            // Add the item to enumeration
                            replacedItems.add(syncId);
                            // Update the mapping with the new information
                            _syncIdsMapping.add(syncId, true);
                            // Increase the number of changes
                            _itemsChanges++;

                            break;

                        case 3:
                            // Add the item to enumeration
                            deletedItems.add(syncId);
                            // Increase the number of changes
                            _itemsChanges++;

                            break;
                    }
                }
            }

            // Get enumeration updated items
            if ((replacedItems != null) && (replacedItems.size() > 0)) {
                _replacedItems = replacedItems.iterator();
            } else {
                _replacedItems = null;
            }

            if ((eventInf != null) && (_syncEvent != null)) {
                _syncEvent.event(20, _dbId, eventInf);
            }

            // Get enumeration deleted items
            _itemsDeletedCount = deletedItems.size();
            // Unlike _itemsChanges, which keeps growing, this count is replaced on each call.
            if ((deletedItems.size() > 0)) {
                _deletedItems = deletedItems.iterator();
            } else {
                _deletedItems = null;
            }
        } else {
            // In case of refresh or no mapping the count of changes is the
            // number of items in the data base
            if (_syncIdsMapping != null) {
                // During a refresh every item in the database counts as a change. The iterators
                // are left alone because getNextReplaced() walks the connector's ids instead.
                _itemsChanges = _connector.getCount();
            }
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("checkModificationsWithMapping, Refresh");
            }
        }
    }

    /**
     * Check if there is a modification using the mapping
     * 
     * @param a_ReturnOnFirstChange True if the checkModification method should
     *            return on the first change, false otherwise
     * @throws SyncException
     */
    private void checkModificationsWithMapping(boolean a_ReturnOnFirstChange) throws SyncException {
        // Compares the connector's current ids with the stored mapping. New ids, changed hash
        // codes and newer modification dates become replaced items; mapped ids no longer present
        // become deleted items. stop() ends the scan early. A stopped scan has not seen every id,
        // so deletion detection and the final commitIfNeeded() are skipped rather than treating
        // unseen entries as deleted.
        long start = 0;
        if (AppConfig.DEBUG) {
            start = System.currentTimeMillis();
            BSyncDBLogger.debug("checkModificationsWithMapping, Start at : " + start);
        }

        // If there is a mapping and no need to refresh check omdifications
        if ((_syncIdsMapping != null) && (!_refresh)) {
            TSyncId lastSyncId;
            TSyncId newSyncId;
            TSyncInf eventInf;
            boolean addReplace;
            // Every id the connector returns is recorded, filtered or not, so items outside the
            // filter are not later taken as deleted.
            ArrayList idsList = new ArrayList();
            ArrayList deletedItems;
            ArrayList replacedItems = new ArrayList();

            // Prepare the list of items
            prepareItems();

            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("checkModificationsWithMapping, Last modification date = "
                        + _lastSyncDate);
            }

            // Initialize the event information and get the number of items (it will be
            // use to inform listeners)
            eventInf = new TSyncInf();
            eventInf.ItemCount = _connector.getCount();
            if (_syncEvent != null) {
                _syncEvent.event(19, _dbId, eventInf);
            }

            // While there is a sync id and synchronization don't need to be
            // suspend
            while (_connector.hasNextId() && !_suspend) {

                // Get the next sync id from the connector
                newSyncId = _connector.nextSyncId(false);

                // Increase the number of item checked and a a number of item
                // checked every 5 items
                if (eventInf != null) {
                    eventInf.SendedItem++;
                    if (((eventInf.SendedItem % 5) == 0) && (_syncEvent != null)) {
                        _syncEvent.event(20, _dbId, eventInf);
                    }
                }

                // If there is no more item stop parsing of item
                if (newSyncId == null) {
                    break;
                }

                // Store the new sync id into list

                idsList.add(newSyncId.getId());

                // If map is not empty
                if (!_syncIdsMapping.isEmpty()) {
                    // Check if the new sync id is already in database and
                    // replace the id with the old one
                    lastSyncId = _syncIdsMapping.getAndRemove(newSyncId.getId());
                    // The stored entry carries the earlier sync id over to the freshly read id, so
                    // updates keep the server-side id.
                    if (lastSyncId != null) {

                        /* Replace new data with old data */

                        newSyncId.mSyncId = lastSyncId.mSyncId;
                        if (_coCapabilities.UseHashCode && AppConfig.DEBUG) {
                            BSyncDBLogger.debug("getNextReplaced() - Id = " + newSyncId.getId()
                                    + " Old hash code = " + lastSyncId.getHashcode()
                                    + " New hash code = " + newSyncId.getHashcode());
                        }
                    } else if (_coCapabilities.UseHashCode && AppConfig.DEBUG) {
                        BSyncDBLogger.debug("getNextReplaced() - New Id = " + newSyncId.getId()
                                + " New hash code = " + newSyncId.getHashcode());
                    }
                    // If there is a hashcode, synchronize items whose hashcode
                    // has changed or new items
                    if (_coCapabilities.UseHashCode) {
                        // If last id doesn't exist update the map
                        if (lastSyncId == null) {
                            // Update the mapping with the new information
                            _syncIdsMapping.add(newSyncId, true);
                            // Item is a new item
                            addReplace = true;
                            // Change the state to NEW
                            newSyncId.setState(1);

                            // Item already exist, compare hash code
                            // If hash code have changed update the mapping
                        } else if (lastSyncId.getHashcode() != newSyncId.getHashcode()) {
                            // With hash codes, any difference counts as an update, whatever the
                            // modification date.
                            if (AppConfig.DEBUG) {
                                BSyncDBLogger.debug(lastSyncId.getId() + " UPDATED, Old hashcode = "
                                        + lastSyncId.getHashcode() + ", new hashcode = "
                                        + newSyncId.getHashcode());
                            }
                            // Update the mapping with the new information
                            _syncIdsMapping.update(newSyncId, true);
                            // Item is not a new item
                            addReplace = true;
                            // Change the state to UPDATE
                            newSyncId.setState(2);

                            // Don't update the current Id information
                        } else {
                            // Set the synchronization date to sync id from
                            // mapping
                            _syncIdsMapping.setUnchanged(newSyncId);
                            addReplace = false;
                            newSyncId.setState(0);
                        }

                        // If there is no hashcode, synchronize items having a
                        // modification date newer than the last synchronization
                        // date
                    } else {
                        // If last id doesn't exist update the map
                        if (lastSyncId == null) {
                            // Update the mapping with the new information
                            _syncIdsMapping.add(newSyncId, true);
                            // Item is a new item
                            addReplace = true;
                            // Change the state to NEW
                            newSyncId.setState(1);
                            if (AppConfig.DEBUG) {
                                BSyncDBLogger.debug("getNextReplaced() - Id = " + newSyncId.getId()
                                        + " Modification date = "
                                        + newSyncId.getModificationDate() + " STATE_NEW");
                            }
                            // Item already exist, compare modification date
                            // If modification date is younger than the last
                            // synchronization date update the mapping
                        } else if (newSyncId.getModificationDate() > _lastSyncDate) {
                            // Update the mapping with the new information
                            _syncIdsMapping.update(newSyncId, true);
                            // Item is not a new item
                            addReplace = true;
                            // Change the state to UPDATE
                            newSyncId.setState(2);
                            // Reached only when the modification date is strictly after
                            // _lastSyncDate. Example: with a previous sync ending at 1000, an item
                            // modified at 1000 stays unchanged and one modified at 1001 is
                            // updated.
                            if (AppConfig.DEBUG) {
                                BSyncDBLogger.debug("getNextReplaced() - Id = " + newSyncId.getId()
                                        + " Modification date = "
                                        + newSyncId.getModificationDate() + " STATE_UPDATED");
                            }
                            // Don't update the current Id information
                        } else {
                            // Set the synchronization date to sync id from
                            // mapping
                            _syncIdsMapping.setUnchanged(newSyncId);
                            addReplace = false;
                            newSyncId.setState(0);
                            if (AppConfig.DEBUG) {
                                BSyncDBLogger.debug("getNextReplaced() - Id = " + newSyncId.getId()
                                        + " Modification date = "
                                        + newSyncId.getModificationDate() + " STATE_NO_CHANGE");
                            }
                        }
                    }

                    // Set the item status to popluate the list
                } else {
                    // Update the mapping with the new information
                    _syncIdsMapping.add(newSyncId, true);
                    // Change the state to NEW
                    newSyncId.setState(1);
                    // Item is a new item
                    addReplace = true;

                    if (AppConfig.DEBUG) {
                        BSyncDBLogger.debug("getNextReplaced() - Id = " + newSyncId.getId()
                                + " Modification date = " + newSyncId.getModificationDate()
                                + " STATE_NEW");
                    }
                }

                // The mapping is updated for every item, but only items inside the filter are
                // counted and sent.
                if (newSyncId.isInFilter()) {
                    // Increment the number of modified items
                    if (addReplace) {
                        _itemsChanges++;
                        // Returning early leaves the iterators unset, sends no final progress
                        // event and commits nothing. The caller only learns that _itemsChanges is
                        // non-zero.
                        if (!a_ReturnOnFirstChange) {
                            // To speed up the process, if return on first
                            // change
                            // do nothing here. If not add all items to the
                            // enumeration
                            replacedItems.add(newSyncId);
                        } else {
                            // Return on first item
                            return;
                        }
                    }
                }
            }

            // Get enumeration updated items
            if ((replacedItems != null) && (replacedItems.size() > 0)) {
                _replacedItems = replacedItems.iterator();
            } else {
                _replacedItems = null;
            }

            if ((eventInf != null) && (_syncEvent != null)) {
                _syncEvent.event(20, _dbId, eventInf);
            }

            // Look for deleted items only if synchronization is not suspended,
            // the map is not empty and it is not a resume on a slow sync
            if (!_suspend && !_syncIdsMapping.isEmpty()
                    && (!_resume || !PARSERENUM.SyncMode.isSlowMode(_syncMode))) {

                // Check if there is deleted items
                deletedItems = new ArrayList();
                // Skipped when suspended, when the mapping is empty, or on a resume of a slow
                // sync. A null entry list means no deletions, and the deleted count then becomes
                // 0.
                Iterator lastEntries = _syncIdsMapping.getLastEntries();
                boolean find;
                if (lastEntries != null) {
                    // Create a table with the ids
                    String[] ids = new String[idsList.size()];
                    // Copied into an array so matched ids can be nulled. Each current id matches
                    // at most one stored entry. Example: current ids [a, b] against stored entries
                    // a, a reports the second a as deleted.
                    idsList.toArray(ids);
                    while (lastEntries.hasNext()) {
                        lastSyncId = (TSyncId)lastEntries.next();

                        find = false;
                        // Look for the id in the new list
                        for (int j = 0; j < ids.length; j++) {
                            // If the id was found, this not a deleted item
                            if ((ids[j] != null) && (ids[j].compareTo(lastSyncId.getId()) == 0)) {
                                ids[j] = null;
                                find = true;
                                break;
                            }
                        }

                        // If last id is not find in the new list, the item has been
                        // deleted
                        if (!find) {
                            // Increase the number of item changes
                            _itemsChanges++;
                            // Add the item to enumeration
                            if (!a_ReturnOnFirstChange) {
                                deletedItems.add(lastSyncId);

                                // The entry is marked deleted and removed from the mapping here,
                                // before any status for it comes back.
                                lastSyncId.setState(3);
                                _syncIdsMapping.delete(lastSyncId, true);
                            } else {
                                // Return on first changes
                                return;
                            }
                        }
                    }
                }

                // Get enumeration deleted items
                _itemsDeletedCount = deletedItems.size();
                if (deletedItems.size() > 0) {
                    _deletedItems = deletedItems.iterator();
                }
            }

            // Commit if here is a mapping to commit
            // * We do nothing in case of stop or cancel operation
            if (!_suspend) {
                // Commit in one query
                _syncIdsMapping.commitIfNeeded();
            }
            if (AppConfig.DEBUG) {
                long end = System.currentTimeMillis();
                BSyncDBLogger.debug("checkModificationsWithMapping, end at : " + end);
                BSyncDBLogger.debug("checkModificationsWithMapping, Duration (in ms) : "
                        + (end - start));
            }

        } else {
            // In case of refresh or no mapping the count of changes is the
            // number of items in the base
            if (_syncIdsMapping != null) {
                // As in the connector-based check, a refresh counts every item in the database.
                _itemsChanges = _connector.getCount();
            }
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("checkModificationsWithMapping, Refresh ("
                        + (_refresh ? "_refresh" : "no mapping") + ")");
            }
            // Flushes pending mapping changes on this path too, for example the entries cleared by
            // open().
            if (_syncIdsMapping != null) {
                _syncIdsMapping.commitIfNeeded();
            }
        }
    }

    /**
     * Both commits require a mapping; with a null mapping they throw NullPointerException.
     */
    public void commitAll() {
        _syncIdsMapping.commit();
    }

    public void commit(String a_Id) {
        _syncIdsMapping.commit(a_Id);
    }

    /**
     * Prepare the list of items
     * 
     * @throws SyncException
     */
    public void prepareItems() throws SyncException {
        long lastSyncDate;

        // A date of 0 makes the connector list everything. An explicit refresh() forces this even
        // after open() chose an incremental sync.
        if (_refresh || _refreshForced) {
            lastSyncDate = 0;
        } else {
            lastSyncDate = _lastSyncDate;
        }

        _connector.createListIds(_refresh, _refreshForced, lastSyncDate);
    }

    /**
     * Get the next updated itemm, if there id no more updated items refresh it
     * in case of refresh
     * 
     * @param a_FreeSize The maximum size of the item
     * @return The item found or null if no more items are available
     * @throws SyncException
     */
    // APIs
    public TSyncItem getNextReplaced(int a_FreeSize) throws SyncException {
        // Order matters. First the rest of an item already being sent in chunks (State 4), then
        // either every connector id during a refresh or the queued replaced items. If reading the
        // remaining chunk fails, the error is only logged and the next item is returned.
        TSyncItem itemFound;
        TSyncId syncId;
        TSyncInf eventInf;

        if (_connector.hasMoreData()) {
            try {
                // Get the remaining data of the current item
                itemFound = _connector.getEntry(null, a_FreeSize, false);

                itemFound.State = 4;

                // return first item
                return itemFound;
            } catch (SyncException ex) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(ex);
                }
            }
        }

        // During a refresh every item returned is added to the mapping with state 1. A null sync
        // id, or an id the connector gives no entry for, is skipped and the next one read.
        if (_refresh) {
            // While there are items
            while (_connector.hasNextId()) {

                // Get the next sync id
                syncId = _connector.nextSyncId(true);

                if (syncId != null) {
                    if (_syncEvent != null) {
                        eventInf = new TSyncInf();
                        eventInf.ItemId = syncId.getId();
                        _syncEvent.event(15, _dbId, eventInf);
                    }

                    // Get the item for a sync id
                    itemFound = _connector.getEntry(syncId, a_FreeSize, _partial);

                    // If the item exists add it to the map and return it, otherwise continue
                    if (itemFound != null) {
                        // Add the item to the map
                        syncId.setState(1);
                        _syncIdsMapping.add(syncId, true);
                        itemFound.State = 1;
                        return itemFound;
                    }
                }
            }

        } else if (_replacedItems != null) {
            // While there are items
            while (_replacedItems.hasNext()) {

                // Get the next sync id
                syncId = (TSyncId)_replacedItems.next();

                if (_syncEvent != null) {
                    eventInf = new TSyncInf();
                    eventInf.ItemId = syncId._id;
                    _syncEvent.event(15, _dbId, eventInf);
                }

                // Get the item for a sync id
                itemFound = _connector.getEntry(syncId, a_FreeSize, _partial);

                // If the item exists return it, otherwise continue
                if (itemFound != null) {
                    // The state set by the scan (1 or 2) and the stored sync id go out with the
                    // item. Ids whose entry is missing are skipped.
                    itemFound.State = syncId.getState();
                    itemFound.SyncId = syncId.mSyncId;
                    return itemFound;
                }
            }
        }

        if (AppConfig.DEBUG) {
            BSyncDBLogger.debug("getNextReplaced - no more id");
        }
        // Dropped once exhausted, so later calls outside a refresh return null at once.
        _replacedItems = null;

        // No item found
        return null;
    }

    /**
     * Get the next deleted items
     * 
     * @return The item found or null if no more items are available
     */
    // APIs
    public TSyncId getNextDeleted() {
        TSyncId syncId = null;

        // If there is no more items
        if ((_deletedItems != null) && (!_refresh) && _deletedItems.hasNext()) {

            // Get the next sync id
            syncId = (TSyncId)_deletedItems.next();
        } else {
            _deletedItems = null;
        }

        // return first item
        return syncId;
    }

    /**
     * Get the next moved items
     * 
     * @return The item found or null if no more items are available
     */
    // APIs
    public TSyncItem getNextMoved() {
        return null;
    }

    /**
     * Close datamanager
     * 
     * @param a_Action Action to do with modifications (CLEAR, SAVE, NOTHING)
     * @param a_ItemsSuspendInf Items suspend information
     * @param a_FoldersSuspendInf Folders suspend information
     * @param a_DataOutput Stream where the suspend state is written
     */
    // APIs
    public void close(int a_Action, HashMap a_ItemsSuspendInf, HashMap a_FoldersSuspendInf,
            DataOutputStream a_DataOutput) {
        TSyncResult result;
        Iterator enu;

        // If there is a mapping
        if (_syncIdsMapping != null) {

            // Clear the mapping
            if (a_Action == CLEAR) {
                // Clearing on CLEAR depends on the ClearMappingIfNeeded capability.
                if (_coCapabilities.ClearMappingIfNeeded) {
                    _syncIdsMapping.removeAll();
                }

                // Save only confirmed modifications
            } else if (a_Action == SAVE) {

                // Remove items in error from map
                if (a_ItemsSuspendInf != null) {
                    // Map values must be TSyncResult entries. Results with nError 2 or 213 are
                    // removed from the mapping, and an id with no mapping entry is reported as new
                    // by the next mapping-based scan.
                    for (enu = a_ItemsSuspendInf.keySet().iterator(); enu.hasNext();) {

                        result = (TSyncResult)a_ItemsSuspendInf.get((String)enu.next());

                        if ((result.nError == 2) || (result.nError == 213)) {
                            _syncIdsMapping.removeWithValue(result.Id);
                        }
                    }
                }

                if (a_FoldersSuspendInf != null) {
                    for (enu = a_FoldersSuspendInf.keySet().iterator(); enu.hasNext();) {
                        result = (TSyncResult)a_FoldersSuspendInf.get((String)enu.next());

                        if ((result.nError == 2) || (result.nError == 213)) {
                            _syncIdsMapping.removeWithValue(result.Id);
                        }
                    }
                }

                // Connectors that do not use the mapping do not keep it from one sync to the next
                // when ClearMappingIfNeeded is set.
                if (!_coCapabilities.UseMapping && _coCapabilities.ClearMappingIfNeeded) {
                    _syncIdsMapping.removeAll();
                }

                // A non-zero start date lets the next open() load the mapping instead of forcing a
                // refresh.
                _syncIdsMapping.setLastStartSyncDate(_newSyncDate);

                // Stored the last end Syncdate even in case of suspend
                _syncIdsMapping.setLastEndSyncDate(System.currentTimeMillis());

                // Saved once, after error removals and both dates, so a single save holds the
                // whole result.
                _syncIdsMapping.save();
            }
        }

        try {
            // Add partial information if needed
            if (a_DataOutput != null) {
                // Written before the connector's own state, matching the read order in the
                // constructor.
                a_DataOutput.writeBoolean(_partial);
            }

            // Close the connector
            _connector.close(a_DataOutput);
        } catch (SyncException e) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.error(e);
            }
        } catch (IOException e) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.error(e);
            }
        }

        // Runs even when closing the connector failed. The connector must exist, or this throws
        // NullPointerException.
        _connector.terminate();
        _partial = false;

        return;
    }

    /**
     * Clear everything and reload everything to the server (Refresh)
     */
    // APIs
    public void refresh() {
        // Switches to a full resend in the middle of a sync. Pending replaced items are dropped
        // and getNextDeleted() returns nothing while _refresh is set.
        _refresh = true;
        _refreshForced = true;
        _itemsChanges = 0;
        if (_replacedItems != null) {
            _replacedItems = null;
        }
        if (_coCapabilities.ClearMappingIfNeeded) {
            _syncIdsMapping.removeAll();
        }
        // The change count becomes the number of items in the database, replacing the 0 set above.
        _itemsChanges = _connector.getCount();
    }

    /**
     * Check if a refresh will be done
     * 
     * @return True if a refresh will be done
     */
    // APIs
    public boolean isResfresh() {
        return _refresh;
    }

    /**
     * Get the last synchronization date
     * 
     * @return The last synchronization date
     */
    // APIs
    public long getLastSyncDate() {
        // Returns the stored start date, not _lastSyncDate. It is 0 with no mapping or before any
        // sync has been saved.
        return _syncIdsMapping == null ? 0 : _syncIdsMapping.getLastStartSyncDate();
    }

    /**
     * Get the new synchronization date
     *
     * @return The new synchronization date
     */
    // APIs
    public long getNewSyncDate() {
        return _newSyncDate;
    }

    /**
     * Delete an entry
     * 
     * @param a_Id The id of the item to delete
     * @return The result code
     * @throws IOException
     */
    // APIs
    public int deleteEntry(String a_Id) throws IOException {
        // This default is returned when there is no mapping or the connector fails.
        int syncResultCode = 8200;

        // If there is mapping
        if (_syncIdsMapping != null) {

            // Delete the item
            try {
                // Remove item from database
                _connector.deleteEntry(a_Id);

                // Remove item from map
                _syncIdsMapping.removeWithValue(a_Id);

                // The mapping entry is removed only after the connector has deleted the item.
                syncResultCode = 0;
            } catch (SyncException ex) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(ex);
                }
            }
        }

        return syncResultCode;
    }

    /**
     * Move an item from one folder to another
     * 
     * @param a_Id Id of the item to move
     * @param a_ClientParentId
     * @param a_ServerParentId
     * @return Always 0 for datamanager
     */
    // APIs
    public int moveEntry(String a_Id, String a_ClientParentId, String a_ServerParentId) {
        return 0;
    }

    /**
     * Add or update an entry
     * 
     * @param a_Entry The item to add or update
     * @return The SyncML result code
     * @throws IOException
     */
    // APIs
    public int replaceEntry(TSyncItem a_Entry) throws IOException {
        boolean found;
        long hashCode;
        TSyncId syncId;
        int syncResultCode = 201;

        // Without a mapping the entry is always added, never replaced. Exception type 18 gives
        // 420, 19 gives 424 and anything else gives 500; a truncated entry gives 213 instead of
        // 201.
        if (_syncIdsMapping == null) {
            try {
                // Add the item to the connector
                _connector.addEntry(null, a_Entry);
            } catch (SyncException ex) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(ex);
                }

                if (ex.getExceptionType() == 18) {
                    syncResultCode = 420;

                } else if (ex.getExceptionType() == 19) {
                    syncResultCode = 424;
                } else {
                    syncResultCode = 500;
                }
                return syncResultCode;
            }
            if (a_Entry.Truncated) {
                syncResultCode = 213;
            }

        } else {
            found = false;
            // A replace needs a non-empty ClientId that is already mapped. Otherwise the entry is
            // added as new, even if a ClientId was given.
            if ((a_Entry.ClientId != null) && (a_Entry.ClientId.length() > 0)) {
                if (_syncIdsMapping.exist(a_Entry.ClientId)) {
                    found = true;
                }
            }
            if (found) {
                try {
                    // Replace the entry to the connector
                    hashCode = _connector.replaceEntry(null, a_Entry);

                    // Without the hash-code capability the mapping entry is left as it was. With
                    // it, the new hash is stored with status 0 and the current time.
                    if ((_coCapabilities != null) && _coCapabilities.UseHashCode) {
                        _syncIdsMapping.update(a_Entry.ClientId, a_Entry.ServerId, hashCode, 0,
                                System.currentTimeMillis());
                    }

                    syncResultCode = 200;
                } catch (SyncException ex) {
                    if (AppConfig.DEBUG) {
                        BSyncDBLogger.error(ex);
                    }

                    if (ex.getExceptionType() == 18) {
                        syncResultCode = 420;

                    } else {
                        // For exception type 21 the mapping entry is dropped as well, and the
                        // result is still 500.
                        if (ex.getExceptionType() == 21) {
                            _syncIdsMapping.removeWithValue(a_Entry.ClientId);
                        }
                        syncResultCode = 500;
                    }
                }
            } else {
                try {
                    // Add the item to the connector
                    syncId = _connector.addEntry(null, a_Entry);
                } catch (SyncException ex) {
                    if (AppConfig.DEBUG) {
                        BSyncDBLogger.error(ex);
                    }

                    // Unlike the path without a mapping, type 19 is not mapped to 424 when adding
                    // here.
                    syncResultCode = ex.getExceptionType() == 18 ? 420 : 500;

                    return syncResultCode;
                }

                // The id the connector created is written back to a_Entry.ClientId so it can be
                // returned to the server.
                if (syncId != null) {
                    // Store this information to return it to the server
                    a_Entry.ClientId = syncId.getId();
                    syncId.mSyncId = a_Entry.SyncId;

                    // Add the new item to the mapping
                    syncId.setSyncDate(System.currentTimeMillis());

                    _syncIdsMapping.add(syncId);

                    syncResultCode = 201;
                } else {
                    // A null id with a truncated entry gives 213, because more chunks are still
                    // expected.
                    syncResultCode = a_Entry.Truncated ? 213 : 500;
                }
            }
        }

        return syncResultCode;
    }

    /**
     * Check if datamanager support truncated item
     * 
     * @return return true if datamanager support truncated item
     */
    // APIs
    public boolean supportTruncatedItem() {
        return _coCapabilities.SupportTruncatedItem;
    }

    /**
     * Check if the datamanager do need to receive one item per package
     * 
     * @return true if the datamanger need to received one item per package
     */
    // APIs
    public boolean oneItemPerPackage() {
        return _coCapabilities.OneItemPerPackage;
    }

    /**
     * Send the error code result
     * 
     * @param a_Id A sync id
     * @param a_nError The error
     */
    // APIs
    public void itemStatus(TSyncId a_Id, int a_nError) {
        _connector.itemStatus(a_Id, null, a_nError);
    }

    /**
     * Commit the item in the mapping unless the result is 213 or 215, and
     * inform the connector of the result
     * 
     * @param a_Cmd The command send to the item
     * @param a_Id The Id of the item
     * @param a_ServerId The id of the item as receive from the server (For add
     *            only)
     * @param a_nError The result of the operation
     */
    // APIs
    public void itemStatus(int a_Cmd, String a_Id, String a_ServerId, int a_nError) {

        TSyncId syncId;

        // Deletions go to the connector with a new id in state 3 and are committed whatever the
        // result.
        if (a_Cmd == 3) {
            _connector.itemStatus(new TSyncId(a_Id, 3, null), a_ServerId,
                    a_nError);
            commit(a_Id);
        } else if (_syncIdsMapping != null) {
            // Get information for ItemId
            syncId = _syncIdsMapping.get(a_Id);

            // If the item is not found create it from information given by the
            // command
            if (syncId == null) {
                // An unknown id is treated as a new item. During a refresh, known ids are treated
                // as new too.
                syncId = new TSyncId(a_Id, null);
                syncId.setState(1);
            } else if (_refresh) {
                syncId.setState(1);
            }

            // If an error occurs
            if (a_nError == 500) {
                // The status is set before the commit, so the committed entry keeps it.
                syncId.setStatus(1);
            }

            // Update the mapping unless the result is 213 or 215
            if (a_nError != 213
                    && a_nError != 215) {

                // A 420 result is still committed, but with state 0 so the item counts as
                // unchanged.
                if (a_nError == 420) {
                    // Mark the item as unchanged
                    syncId.setState(0);
                }

                commit(a_Id);
            }

            // Inform the connector of the status
            _connector.itemStatus(syncId, a_ServerId, a_nError);
        }

        return;
    }

    /**
     * Get the local name of the datamanager
     * 
     * @return The local name of the datamanager
     */
    // APIs
    public String getLocalName() {
        return _connector.getLocalName();
    }

    /**
     * Get the remote name of the datamanager
     * 
     * @return The local name of the connector
     */
    // APIs
    public String getRemoteName() {
        return _connector.getLocalName();
    }

    /**
     * Get SyncObject designed on the server's fieldlist
     * 
     * @return The SyncObject designed on the servers
     */
    // APIs
    public String getParameters() {
        return _connector.getParameters();
    }

    /**
     * Get the list of field
     * 
     * @return The list of field
     */
    // APIs
    public String getFilterRecord() {
        return _connector.getFilterRecord();
    }

    /**
     * Get the list of property
     * 
     * @return The list of property
     */
    // APIs
    public TProperty[] getFilterFields() {
        return _connector.getFilterFields();
    }

    /**
     * Get the datastore of the connector
     *
     * @return The datastore of the connector
     */
    // APIs
    public TDataStore getDataStore() {
        return _connector.getDataStore();
    }

    /**
     * Set the datastore of the connector
     *
     * @param a_DataStore The datastore of the connector
     */
    // APIs
    public void setDataStore(TDataStore a_DataStore) {
        _connector.setDataStore(a_DataStore);
    }

    /**
     * Check if it needs to send the devinf on the server
     * 
     * @return true if is needs to send the devinf on the server, false otherwise
     */
    // APIs
    public boolean sendDevInf() {
        return _connector.sendDevInf();
    }

    /**
     * Check if the connector uses a mapping
     * 
     * @return return true if the connector uses a mapping, false otherwise
     */
    // APIs
    public boolean useMapping() {
        return _coCapabilities.UseMapping;
    }

    /**
     * * Check if the connector need to send the mapping to the other device
     * 
     * @return return true if the connector need to send the mapping to the other
     *         device
     */
    // APIs
    public boolean sendMapping() {
        return _coCapabilities.SendMapping;
    }

    /**
     * Check if the connector will use soft delete
     * 
     * @return Return true if the connector will use soft delete, false otherwise
     */
    // APIs
    public boolean useSoftDelete() {
        return _coCapabilities.UseSoftDelete;
    }

    /**
     * Get the remaining data of the current entry
     * 
     * @param a_Id Id of specific entry
     * @return The entry found or null if no more data is available
     */
    // APIs
    public TSyncItem getEntry(String a_Id, int a_FreeSize) throws SyncException {
        // a_Id is not used. This only returns the rest of an item being sent in chunks, and null
        // when nothing is pending or reading fails.
        TSyncItem found = null;

        if (_connector.hasMoreData()) {
            // Get the item for a sync id
            try {
                found = _connector.getEntry(null, a_FreeSize, false);
            } catch (SyncException ex) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(ex);
                }
            }
        }

        return found;
    }

    /**
     * Get a specific entry
     * 
     * @param a_Id Ids of the specific entry
     * @return The entry found or null if no more items are available
     */
    // APIs
    public TSyncItem getEntry(String[] a_Id, int a_FreeSize) throws SyncException {

        if (_connector.hasMoreData()) {
            // Get the item for a sync id
            try {
                // Pending chunk data takes priority. If reading it fails, the entry for a_Id is
                // fetched instead.
                return _connector.getEntry(null, a_FreeSize, false);
            } catch (SyncException ex) {
                if (AppConfig.DEBUG) {
                    BSyncDBLogger.error(ex);
                }
            }
        }

        return _connector.getEntry(a_Id, a_FreeSize);
    }

    /**
     * Only the mapping-based check reads this flag.
     */
    public void stop() {
        // Suspend the data manager
        _suspend = true;
    }

    public String getItemIdWithSyncId(String a_SyncId) {
        return _syncIdsMapping.getItemIdWithSyncId(a_SyncId);
    }

    public void replaceMapEntry(String a_ItemId, String a_SyncId, int a_HashCode, int a_Status) {
        // Written with a sync date of 0.
        _syncIdsMapping.update(a_ItemId, a_SyncId, a_HashCode, a_Status, 0);
    }

    public void removeMapEntry(TSyncId a_SyncId) {
        _syncIdsMapping.delete(a_SyncId);
    }

    public void dumpMapping() {
        _syncIdsMapping.dump();
    }

}
