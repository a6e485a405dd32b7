/*
 * Keeps tracked events in an in-memory FIFO list and persists it as one serialized EventWrapper
 * array in a private app file named after the concrete subclass. start must be called first: it
 * sets the context, creates the list and reloads saved events through addEventWrapper, so the size
 * rule also applies on reload. save writes only when serialAt is above zero. addEventWrapper also
 * saves after every add under SERIAL_AT_ALL_TRACK, and stop saves once more. Subclasses set
 * serialAt, bufferMaxSize and replaceOldData, and take events out with getOldest.
 */
package com.dalvato.service.tracker;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Abstract class wrapping all ITracker methods and doing the serialization.
 */
public abstract class SerializableTrackerAdapter implements ITracker {

	/**
	 * Wrapper class describing the event, implements Serializable
	 */
	public static class EventWrapper implements Serializable {
		
		/**
		 * A fixed serialVersionUID keeps saved files readable across builds as long as the field
		 * layout stays compatible.
		 */
		private static final long serialVersionUID = 6949121322452299534L;
		
		public String category;
		public String action;
		public String label;
		public int value;
		public boolean pageOnly;
			
		/**
		 * Get the event serializable summary.
		 * 
		 * @return The event label
		 */
		public String toString() {
			// Only the label is returned, so printing the list shows event labels alone.
			return label;
		}
	}

	/**
	 * Filled lazily by getFileName on first use.
	 */
	private String fileName = null;

	private static final String TAG = "SerializableTracker - ";

	/**
	 * Stays null until start; save and load do nothing while it is null.
	 */
	protected Context mContext = null;

	/**
	 * flag indicating if the the oldest data should be replaced when we try to add
	 * a new trackingEvent when the buffer is full, if false if will refuse to add it.
	 */
	protected boolean replaceOldData = true;

	/** List used to save the past events */
	private LinkedList<EventWrapper> lBuffer;

	/**
	 * Used to know when we should perform the serialization.
	 * If 0, no serialization will be performed.
	 */
	protected int serialAt = 0;

	/**
	 * No serialization, buffer not used.
	 */
	public static final int SERIAL_NEVER = 0;

	/**
	 * Serialization done only at tracking failure.
	 */
	public static final int SERIAL_AT_FAILED_DISPATCH = 1;

	/**
	 * Serialization done at every tracking
	 */
	public static final int SERIAL_AT_ALL_TRACK = 2;

	/**
	 * Maximum number of events kept in the buffer
	 */
	protected int bufferMaxSize = 0;

	@Override
	public void start(Object context) {
		mContext = (Context) context;
		// The list is created only here, so clear, addEventWrapper and getOldest need start to
		// have run.
		lBuffer = new LinkedList<EventWrapper>();

		load();
	}

	@Override
	public void stop() {
			save();
	}

	/**
	 * Serialize the queued event in a local file
	 * 
	 * @return <code>true</code> if the serialization succeed
	 */
	public boolean save() {
		boolean serialized = false;

		// With serialAt at SERIAL_NEVER or no context, nothing is written and false is returned.
		if (mContext != null && serialAt > 0) {
			FileOutputStream fos;
			try {
				// MODE_PRIVATE overwrites the file, so each save stores the whole current list.
				fos = mContext.openFileOutput(getFileName(), Context.MODE_PRIVATE);

				ObjectOutputStream oos = new ObjectOutputStream(fos);
				// The list is written as a single array object, which load casts back to
				// EventWrapper[].
				oos.writeObject(lBuffer.toArray(new EventWrapper[0]));
				oos.close();
				serialized = true;
			} catch (FileNotFoundException e) {
				Log.e("PHONEBACKUP", TAG + "serialize", e);
			} catch (IOException e) {
				Log.e("PHONEBACKUP", TAG + "serialize", e);
			}
		}
		return serialized;
	}

	/**
	 * Load the queued events on the local file
	 * 
	 * @return <code>true</code> if the local file was successfully loaded
	 */
	public boolean load() {
		boolean deserialized = false;

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "load");
		}
		
		if (mContext != null) {
			FileInputStream fis;
			try {
				fis = mContext.openFileInput(getFileName());

				ObjectInputStream oos = new ObjectInputStream(fis);

				EventWrapper[] array;
				try {
					array = (EventWrapper[]) oos.readObject();

					if (array != null) {
						for (int i = 0; i < array.length; i++) {
							// Reloaded events pass through addEventWrapper, so the size limit and
							// replacement rule apply. Under SERIAL_AT_ALL_TRACK, each reloaded
							// event also triggers a save.
							addEventWrapper(array[i]);
						}
					}
				} catch (ClassNotFoundException e) {
					Log.e("PHONEBACKUP", TAG + "deserialize", e);
					return deserialized;
				}

				oos.close();
			} catch (FileNotFoundException e) {
				if (AppConfig.DEBUG) {
					Log.w("PHONEBACKUP", TAG + e.getLocalizedMessage());
				}
				return deserialized;
			} catch (IOException e) {
				Log.e("PHONEBACKUP", TAG + "deserialize", e);
				return deserialized;
			}

			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "loaded : " + lBuffer.size());
			}
			
			// True means the file was opened and read, even if it held an empty array.
			deserialized = true;
		}

		return deserialized;
	}

	/**
	 * Remove all the serialized events
	 */
	public void clear() {
		lBuffer.clear();
		// Saving the emptied list keeps a later load from restoring the old events.
		save();
	}

	/**
	 * Add an {@link EventWrapper} to the queue.
	 * 
	 * @param eWrapper
	 *            the {@link EventWrapper} containing the event information.
	 * @return <code>true</code> if the event was refused because the buffer is full
	 */
	protected boolean addEventWrapper(EventWrapper eWrapper) {
		// When the list holds exactly bufferMaxSize events, the new one is either refused or the
		// head is dropped first. For example, with a maximum of 3 and replaceOldData true, adding
		// a fourth removes the first.
		if (lBuffer.size() == bufferMaxSize){
			if (!replaceOldData) {
				// Here true means the event was refused, and false means it was added.
				return true;
			} else {
				lBuffer.poll();
			}
		}

		lBuffer.add(eWrapper);

		if (serialAt == SERIAL_AT_ALL_TRACK) {
			save();
		}

		return false;
	}

	/**
	 * Get the oldest stored event.
	 * 
	 * @return the oldest {@link EventWrapper}
	 */
	protected EventWrapper getOldest() {
		EventWrapper eventWrapper = null;

		try {
			// poll removes and returns the head, which is the oldest event, or null when the list
			// is empty.
			eventWrapper = lBuffer.poll();
		} catch (NoSuchElementException e) {
			return null;
		}

		return eventWrapper;
	}

	private String getFileName() {
		if (fileName == null) {
			// The runtime subclass's canonical name gives each subclass its own file.
			fileName = getClass().getCanonicalName();
		}

		return fileName;
	}
}
