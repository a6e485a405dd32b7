package com.dalvato.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.DeviceService;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.UIImportBroadcastReceiver;

/**
 * This class is used to display a progress dialog.
 * 
 */
public class ImportProgressDialog extends ProgressDialog implements BImportAbstract.IImportUIListener
{

	/** Context in which the current activity is executed. */
	private Context mContext;

	/** TAG string for debugging. */
	private static final String TAG = "ImportProgressDialog - ";

	/** Receiver for broadcast message. */
	private UIImportBroadcastReceiver mImportBroadcastReceiver = null;

	/** Handler to set the progress value. */
	private Handler mHandler = new Handler();

	/** Current progression. */
	private int miCurrentProgression = 0;

	public ImportProgressDialog(Context pContext)
	{
		super(pContext);
		mContext = pContext;
		// The receiver lives as long as the dialog and is closed only in ImportEnd.
		mImportBroadcastReceiver =
				new UIImportBroadcastReceiver(mContext, ImportProgressDialog.this);
	}

	/**
	 * Used to set the progress bar.
	 */
	private final Runnable mUpdateProgressBar = new Runnable()
	{
		/** {@inheritDoc} */
		public void run()
		{
			// Negative totals are not shown.
			if (miCurrentProgression >= 0)
			{
				setProgress(miCurrentProgression);
			}
		}
	};

	/**
	 * Called when the import ends.
	 */
	public void ImportEnd(int piCount)
	{
		// Close the receiver first so no further progress callbacks reach a dismissed dialog.
		mImportBroadcastReceiver.close();
		dismiss();
	}

	/**
	 * Increment the progress bar.
	 */
	public void ImportIncrementProgressBy(int piValue)
	{
		// Update progress bar
		miCurrentProgression += piValue;
		// The Handler was created on the constructing thread, so setProgress runs there even when
		// this callback arrives on another thread.
		mHandler.post(mUpdateProgressBar);
	}

	/**
	 * Set the maximum of the progress bar, or cancel the dialog if there is nothing to import.
	 * 
	 * @param piValue Number of items to import.
	 */
	public void ImportsetCount(int piValue)
	{
		// With nothing to import, the dialog cancels instead of showing a zero maximum.
		if (piValue <= 0)
		{
			cancel();
		}
		else
		{
			setMax(piValue);
		}

	}

	/**
	 * Do nothing.
	 */
	public void ImportStep()
	{
	}

	/**
	 * Do nothing.
	 */
	public void ImportsetItemName(String piName)
	{
	}

	/**
	 * Do nothing.
	 */
	public void ImportsetText(int piRessourcesString)
	{
	}

	/**
	 * Start the service to import.
	 */
	public void startServiceAndImport()
	{
		if (AppConfig.DEBUG)
		{
			Log.d("PHONEBACKUP", TAG + "startServiceAndImport");
		}
		DeviceService.startService(mContext, "SimManager", null);
	}

	/**
	 * Stop importation.
	 */
	private void stopImportation()
	{
		if (AppConfig.DEBUG)
		{
			Log.d("PHONEBACKUP", TAG + "stopImportation");
		}
		mContext.sendBroadcast(new Intent("com.dalvato.phonebackup.SimManager.action.importclose"));
	}

	/**
	 * Do nothing.
	 */
	@Override
	public void onBackPressed()
	{
	}

}
