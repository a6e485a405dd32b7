/*
 * Runs one synchronization through a BSyncManager, either on a new minimum-priority thread or in
 * the caller's thread when NO_THREAD is set, and reports progress through the ISyncEvent callback.
 * start stores the callback, factory and flags, then launchSync builds and initializes or resumes
 * the manager, counts changes per database, may end early, and loops on synchronise while the
 * server suspends. The instance, the BSyncInfos and the syncing flag are static and shared, so
 * newInstance must run before getInstance or any start. _count and _isSyncing are reset on each
 * return of launchSync and when it rethrows a RuntimeException.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Class to control synchronization progress
 */
public class SyncLauncher implements Runnable {

	/**
	 * The flags below are bits combined with OR and tested with a mask in start and launchSync;
	 * zero requests none of them.
	 */
	public static final int NOTHING = 0x00;

	/** Force a previous suspended synchronization */
	public static final int FORCE_RESUME = 0x01;

	/** Stop synchronization if no changes */
	public static final int STOP_IF_NO_CHANGES = 0x02;

	/** Execute the synchronization in the calling thread context */
	public static final int NO_THREAD = 0x04;

	/** Do not save the suspend informations */
	public static final int NO_SUSPEND = 0x08;

	/** Contains the count of started SyncLauncher */
	private int _count;

	/** Common instance */
	private static SyncLauncher _instance = null;

	/** Contains informations about ultimate synchronization */
	private static BSyncInfos _syncInfos = null;

	/** Indicates if a synchronization is running */
	private static boolean _isSyncing = false;

	/** Number of changes of synchronization task */
	private int _numberOfChanges;

	/** Callback to get syncEvents during synchronization process */
	private ISyncEvent _syncEvent;

	/** flags used for start the synchronization */
	private int _flags;

	/** Contains the synchronization task */
	private Thread _thread;

	/** Synchronization manager */
	private BSyncManager _syncManager;

	/** Indicates if the refresh mode */
	private boolean _refreshIfEmptyChanges;

	/**
	 * Factory handed to BSyncManager when launchSync builds it; it always comes from the latest
	 * start call.
	 */
	private IConnectorFactory _connectorFactory;

	/*
	 * Returns the instance of SyncLauncher
	 */
	public static SyncLauncher getInstance() {
		// Returns null until newInstance has been called.
		return _instance;
	}

	/**
	 * Creates a new instance of SyncLauncher and keep a referenc to a_SyncInfos
	 * 
	 * @param a_SyncInfos
	 *            informations about synchronization
	 */
	public static void newInstance(BSyncInfos a_SyncInfos) {
		// Replaces any earlier instance and also overwrites the static _syncInfos, so the static
		// helpers use the latest infos.
		_instance = new SyncLauncher(a_SyncInfos);
	}

	/**
	 * A _numberOfChanges of -1 marks that no manager is prepared, which makes the first pass of
	 * launchSync build one.
	 */
	private SyncLauncher(BSyncInfos a_SyncInfos) {
		_syncInfos = a_SyncInfos;
		_thread = null;
		_numberOfChanges = -1;
	}

	/**
	 * Uses only the static infos, so it can run without a started launcher.
	 */
	public static void removeSuspendedInfos(IConnectorFactory a_ConnectorFactory) {
		BSyncManager.removeSuspendedInfos(a_ConnectorFactory, _syncInfos);
	}

	/**
	 * While a sync runs with a manager, asks that manager whether the client suspended it;
	 * otherwise builds a manager with no factory or callback just to call isSuspended against the
	 * current infos.
	 */
	public static boolean isSuspended() {
		if (_isSyncing && getInstance()._syncManager != null) {
			return getInstance()._syncManager.isSuspendedByClient();
		} else {
			BSyncManager mgr = new BSyncManager(null, null, _syncInfos);
			return mgr.isSuspended();
		}
	}

	/**
	 * With NO_THREAD, runs launchSync directly and returns its result, skipping the _count check.
	 * Otherwise it waits for the previous thread, starts launchSync on a new thread and returns OK
	 * at once, so the real result only reaches the callback. Example: with one sync running
	 * (_count 1), a second start raises _count to 2 and blocks in waitEndSync; a third start then
	 * gets SYNC_ALREADY_STARTED.
	 */
	public int start(IConnectorFactory a_ConnectorFactory, ISyncEvent a_SyncEvent, int a_Flags) {
		if ((a_Flags & NO_THREAD) > 0) {
			_syncEvent = a_SyncEvent;
			_connectorFactory = a_ConnectorFactory;
			_flags = a_Flags;
			_isSyncing = true;

			++_count;
			return launchSync();
		}
		if (_count > 1) {
			return CLIENTENUM.RetCode.SYNC_ALREADY_STARTED;
		}
		++_count;
		// Joins the previous thread before the fields below are replaced, so that thread never
		// sees the new callback or flags.
		waitEndSync();

		_syncEvent = a_SyncEvent;
		_connectorFactory = a_ConnectorFactory;
		_flags = a_Flags;
		_isSyncing = true;

		_thread = new Thread(this);
		_thread.setPriority(Thread.MIN_PRIORITY);
		_thread.start();
		return CLIENTENUM.RetCode.OK;
	}

	/**
	 * Does nothing when no manager exists, such as before launchSync builds one or after it has
	 * finished; a Throwable from the manager is only logged in debug builds.
	 */
	public void stop(boolean a_ForceCloseConnection) {
		if (_syncManager != null) {
			try {
				_syncManager.stop(a_ForceCloseConnection);
			} catch (Throwable t) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.error(t);
				}
			}
		}
	}

	/**
	 * Counts the ids from getDbIds, giving 0 when there are none; it also resets _numberOfChanges
	 * to 0, which checkNumberOfChanges recomputes later.
	 */
	private int getPimDbCount() {
		int nb = 0;
		_numberOfChanges = 0;

		int[] id = getDbIds();
		if (id != null) {
			for (int i = 0; i < id.length; i++) {
				nb++;
			}
		}
		return nb;
	}

	/**
	 * Returns null, not an empty array, when the last sync has no databases or every one is left
	 * out by the task filter.
	 */
	private int[] getDbIds() {
		int[] tab = null;
		Vector ids = new Vector();
		Iterator idsIt = _syncInfos.getLastSyncInfos().getDatabases();
		if (idsIt != null && idsIt.hasNext()) {
			while (idsIt.hasNext()) {
				TDataBaseParameters db = (TDataBaseParameters) idsIt.next();
				// Sync tasks 2001 and 2002 are left out of the PIM databases
				if (db.nSyncTask != 2001 && db.nSyncTask != 2002) {
					ids.addElement(db.DbId);
				}
			}
			if (ids.size() > 0) {
				tab = new int[ids.size()];
				int pos = 0;
				Enumeration e = ids.elements();
				while (e.hasMoreElements()) {
					tab[pos++] = ((Integer) e.nextElement()).intValue();
				}
				return tab;
			}
		}

		return tab;
	}

	/**
	 * Opens a data manager for one database outside a sync (SYNC is false), checks its
	 * modifications and returns the change count, or -1 if any step throws. The manager is closed
	 * whenever it was created, even after a failure.
	 */
	public static int getNumberOfChanges(Object a_Context, IConnectorFactory a_ConnectorFactory, Object a_ConnectorParameters, int a_DbId) {
		int changes = -1;

		HashMap connectorParameters = new HashMap();
		connectorParameters.put("SYNC", Boolean.valueOf(false));
		if (a_ConnectorParameters != null) {
			connectorParameters.put("UI", a_ConnectorParameters);
		}
		BDataManager dm = null;

		try {
			dm = new BDataManager(a_ConnectorFactory, null, false, a_DbId, connectorParameters, null, null, a_Context);
			dm.open(200, false);
			dm.checkModifications(false);
			changes = dm.getItemsChanges();
		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error(e);
			}
		}
		if (dm != null) {
			dm.close(2, null, null, null);
		}

		return changes;
	}

	/**
	 * Adds each database's change count into _numberOfChanges and reports it with
	 * NUMBER_OF_CHANGES, reusing one TSyncInf. Example: counts 3 and 0 give 3, so
	 * STOP_IF_NO_CHANGES does not end the sync.
	 */
	private void checkNumberOfChanges() {
		_numberOfChanges = 0;

		int[] id = _syncManager.getDbIds();
		if (id != null) {
			TSyncInf syncInf = new TSyncInf();
			for (int i = 0; i < id.length; i++) {
				syncInf.ItemCount = _syncManager.getNumberOfChanges(id[i]);
				_numberOfChanges += syncInf.ItemCount;
				if (_syncEvent != null) {
					_syncEvent.event(CLIENTENUM.SyncState.NUMBER_OF_CHANGES, id[i], syncInf);
				}
			}
		}
	}

	/**
	 * Stops at the first database that asks for a refresh; a set _refreshIfEmptyChanges lets
	 * launchSync go on even with zero changes.
	 */
	private void checkRefreshIfEmptyChanges() {
		_refreshIfEmptyChanges = false;

		int[] id = _syncManager.getDbIds();
		if (id != null) {
			boolean refresh = false;
			for (int i = 0; i < id.length; i++) {
				refresh = _syncManager.refreshIfEmptyChanges(id[i]);
				if (refresh) {
					_refreshIfEmptyChanges = refresh;
					return;
				}
			}
		}
	}

	/**
	 * Each loop pass rebuilds the manager when _numberOfChanges is -1 or there is no manager, then
	 * synchronises; a server suspend sets FORCE_RESUME and -1 so the next pass resumes, and any
	 * other outcome leaves the loop.
	 */
	private int launchSync() {

		// With a proxy, login and password are put into the infos' HTTP headers before any manager
		// is built.
		if (_syncInfos.isProxyUsed()) {
			// The phone headers
			_syncInfos.getHttpParams().getHeaders().put("x-up-calling-line-id", _syncInfos.getUserInfos().getLogin());
			_syncInfos.getHttpParams().getHeaders().put("x-up-subno", _syncInfos.getUserInfos().getPassword());
		}
		int syncErr;
		try {
		for (;;) {
			if (_numberOfChanges == -1 || _syncManager == null) {
				if (_syncEvent != null) {
					_syncEvent.event(CLIENTENUM.SyncState.INITIALIZING, 0, null);
					_syncEvent.event(CLIENTENUM.SyncState.INIT_STAGE_COUNT, getPimDbCount(), null);
				}
				_syncManager = new BSyncManager(_connectorFactory, _syncEvent, _syncInfos);
				if ((_flags & NO_SUSPEND) > 0) {
					_syncManager.setSaveSuspendInfos(false);
				}
				if ((_flags & FORCE_RESUME) > 0) {
					if (AppConfig.DEBUG) {
						BSyncDBLogger.debug("previous sync was stopped, so resume the sync");
					}
					// Collects each database's connector parameters keyed by DbId before
					// freeDataBases is called, then passes them to resume.
					Iterator dataBases = _syncInfos.getLastSyncInfos().getDatabases();
					Hashtable connectorParameters = new Hashtable(_syncInfos.getLastSyncInfos().getNbDatabases());
					while (dataBases.hasNext()) {
						TDataBaseParameters db = (TDataBaseParameters) dataBases.next();
						if (db != null && db.ConnectorParameters != null) {
							connectorParameters.put(new Integer(db.DbId), db.ConnectorParameters);
						}
					}
					_syncInfos.getLastSyncInfos().freeDataBases();
					_syncManager.resume(connectorParameters);
				} else {
					_syncManager.initialize();
				}
				checkNumberOfChanges();
				checkRefreshIfEmptyChanges();
				// A client suspend during initialize or resume ends the run as STOPPED and records
				// that as the last sync error.
				if (_syncManager.isSuspendedByClient()) {
					_syncInfos.getLastSyncInfos().setLastSyncError(CLIENTENUM.RetCode.STOPPED);
					if (_syncEvent != null) {
						_syncEvent.event(CLIENTENUM.SyncState.SUSPENDED, CLIENTENUM.RetCode.STOPPED, null);
					}
					_isSyncing = false;
					_syncManager = null;
					_numberOfChanges = -1;
					--_count;
					return CLIENTENUM.RetCode.STOPPED;
				}
				// Ends with NO_ITEM only when nothing changed, STOP_IF_NO_CHANGES is set and no
				// database asked for a refresh.
				if (!_refreshIfEmptyChanges && (_numberOfChanges == 0 && (_flags & STOP_IF_NO_CHANGES) > 0)) {
					_syncManager = null;
					_numberOfChanges = -1;
					if (_syncEvent != null) {
						_syncEvent.event(CLIENTENUM.SyncState.END, CLIENTENUM.RetCode.NO_ITEM, null);
					}
					_isSyncing = false;
					--_count;
					return CLIENTENUM.RetCode.NO_ITEM;
				}

				// A callback answering false to START_SYNC cancels the run, reported the same way
				// as having no changes.
				if (_syncEvent != null && !_syncEvent.event(CLIENTENUM.SyncState.START_SYNC, _flags, null)) {
					_syncManager = null;
					_numberOfChanges = -1;
					if (_syncEvent != null) {
						_syncEvent.event(CLIENTENUM.SyncState.END, CLIENTENUM.RetCode.NO_ITEM, null);
					}
					_isSyncing = false;
					--_count;
					return CLIENTENUM.RetCode.NO_ITEM;
				}
			}
			syncErr = _syncManager.synchronise();

			if (_syncManager.isSuspendedByServer()) {
				_flags |= FORCE_RESUME;
				_numberOfChanges = -1;
			}
			if (!_syncManager.isSuspendedByServer()) {
				break;
			}
		}
		} catch (RuntimeException e) {
			// Resets the shared state before rethrowing, so a stale _count does not block later
			// starts.
			_isSyncing = false;
			_syncManager = null;
			_numberOfChanges = -1;
			--_count;
			throw e;
		}
		_isSyncing = false;
		_numberOfChanges = -1;
		--_count;
		// A manager left suspended reports SUSPENDED with the sync result, otherwise END; both
		// return syncErr.
		if (_syncManager.isSuspended()) {
			_syncManager = null;
			if (_syncEvent != null) {
				_syncEvent.event(CLIENTENUM.SyncState.SUSPENDED, syncErr, null);
			}
			return syncErr;
		} else {
			_syncManager = null;
			if (_syncEvent != null) {
				_syncEvent.event(CLIENTENUM.SyncState.END, syncErr, null);
			}
			return syncErr;
		}
	}

	@Override
	public void run() {
		// Thread entry used by start; the result is dropped here and only reaches the callback.
		launchSync();
	}

	/**
	 * Makes the next launchSync pass rebuild the manager instead of reusing it.
	 */
	public void resetNumberOfChanges() {
		_numberOfChanges = -1;
	}

	public boolean isSyncing() {
		return _isSyncing;
	}

	/**
	 * Joins the last thread started, if any; an interruption is only logged, and the reference is
	 * cleared either way.
	 */
	public void waitEndSync() {
		if (_thread != null) {
			try {
				_thread.join();
			} catch (Exception e) {
				if (AppConfig.DEBUG) {
					BSyncDBLogger.error(e);
				}
			}
			_thread = null;
		}
	}

	/**
	 * Adds FORCE_RESUME so launchSync resumes the saved sync instead of initializing a new one.
	 */
	public int resume(IConnectorFactory a_ConnectorFactory, ISyncEvent a_SyncEvent, int a_Flags) {
		return start(a_ConnectorFactory, a_SyncEvent, a_Flags | SyncLauncher.FORCE_RESUME);
	}
}
