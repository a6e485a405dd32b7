package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Store of the persistent objects: one private file of the application per object id.
 */
public class BPersistenceManager {

	private static final String SUFFIX = ".dat";

	private Context mContext;

	public BPersistenceManager(Object a_Context) {
		mContext = (Context) a_Context;
	}

	/**
	 * @return false when nothing is stored for the object or it can't be read
	 */
	public boolean load(BPersistentObject a_Object) {
		if (!alreadyExist(a_Object)) {
			return false;
		}
		DataInputStream in = null;
		try {
			in = new DataInputStream(mContext.openFileInput(getFileName(a_Object)));
			a_Object.readInfosFromInputStream(in);
			return true;
		} catch (IOException ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error("load " + a_Object.getObjectId(), ex);
			}
			return false;
		} finally {
			close(in);
		}
	}

	public boolean save(BPersistentObject a_Object) {
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(mContext.openFileOutput(getFileName(a_Object), Context.MODE_PRIVATE));
			a_Object.writeInfosToOutputStream(out);
			out.flush();
			return true;
		} catch (IOException ex) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.error("save " + a_Object.getObjectId(), ex);
			}
			return false;
		} finally {
			close(out);
		}
	}

	public void clean(BPersistentObject a_Object) {
		mContext.deleteFile(getFileName(a_Object));
	}

	public boolean alreadyExist(BPersistentObject a_Object) {
		File file = mContext.getFileStreamPath(getFileName(a_Object));
		return file != null && file.exists();
	}

	private static String getFileName(BPersistentObject a_Object) {
		return a_Object.getObjectId() + SUFFIX;
	}

	private static void close(java.io.Closeable a_Stream) {
		if (a_Stream != null) {
			try {
				a_Stream.close();
			} catch (IOException ex) {
				// nothing more to do
			}
		}
	}
}
