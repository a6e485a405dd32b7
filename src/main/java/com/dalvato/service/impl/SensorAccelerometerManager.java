/*
 * Watches the accelerometer and calls one listener when the X reading drops sharply between two
 * samples, with separate low and high thresholds. open starts both timers and registers this
 * object with the SensorManager. onSensorChanged then compares each new X value with the previous
 * one and throttles each event kind on its own timer. close unregisters and drops the listener.
 * getIntent only builds an intent carrying a level value and is not called by the other methods.
 */
package com.dalvato.service.impl;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * {@hide}
 */
public class SensorAccelerometerManager implements SensorEventListener
{
	private static final String TAG = "SensorAccelerometerManager - ";

	/**
	 * Intent for accelerometer level 
	 */
	public static final String ACTION_ACCELEROMETER_LEVEL = "com.dalvato.on.sensoraccelerometer.level";
	public static final String INTENT_EXTRA_LEVEL = "Level";
	
	public static final int ACCELERATION_LEVEL_LOW  = 0;
	public static final int ACCELERATION_LEVEL_HIGH = 1;

	/**
	 * Compared against the floored drop in X. With 1.1 a drop must reach 2.0 to count, and the
	 * high limit of 2.5 likewise needs a drop of 3.0.
	 */
	private static final double ACCELERATION_LOW_LIMIT  = 1.1;
	private static final double ACCELERATION_HIGH_LIMIT = 2.5;
	/**
	 * Minimum gap, in milliseconds, between two events of the same kind.
	 */
	private static final int EVENT_DELAY = 2000;
	
	private final Context mContext;
	
	private SensorAccelerometerEventListener mSensorAccelerometerEventListener = null;
	private SensorManager mSensorManager = null;
	
	private double miLowLimit = ACCELERATION_LOW_LIMIT;
	private double miHighLimit = ACCELERATION_HIGH_LIMIT;
	
	private int miEventLowDelay = EVENT_DELAY;
	private int miEventHighDelay = EVENT_DELAY;
	
	/**
	 * Previous sample. Only the X value is compared, so a drop is measured along that axis alone.
	 */
	private float mxValue = 0f;
	private float myValue = 0f;
	private float mzValue = 0f;

	private long mEventLowSentTime = 0L;
	private long mEventHighSentTime = 0L;
	
	/**
	 * Sensor Accelerometer Event Listener
	 */
	public interface SensorAccelerometerEventListener {
		
		/**
		 * Low acceleration event
		 */
		public void sensorAccelerometerLevelLow();
		
		/**
	     * High acceleration event
	     */
	    public void sensorAccelerometerLevelHigh();
	}

	/*
	 * SensorAccelerometerManager Constructor 
	 * @param a_context App context.
	 */
	public SensorAccelerometerManager(final Context a_Context)
	{		
		if (AppConfig.VERBOSE)
			Log.d("PHONEBACKUP_SRV", TAG + "constructor");

		mContext = a_Context;
	}

	/*
	 * Open Accelerometer sensor service.
	 */
	public void open() 
	{
		if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP_SRV", TAG + "open");
		
		// Starting both timers here means no event can fire in the first 2000 ms after open, since
		// each check needs more than the delay to have passed.
		mEventLowSentTime = System.currentTimeMillis();
		mEventHighSentTime = System.currentTimeMillis();
		
		if ( mContext!=null )
		{
			mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
			 
			// Sensor callbacks reach this object's onSensorChanged until close unregisters it.
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_UI);
			// SENSOR_DELAY_UI (60msec)
		}
		else
			Log.e("PHONEBACKUP_SRV", TAG + "open mContext null");
	}

	/*
	 * Close Accelerometer sensor service.
	 */
	public void close() 
	{
		if (AppConfig.DEBUG)
			Log.v("PHONEBACKUP_SRV", TAG + "close");
		
		if ( mSensorManager!=null )
			mSensorManager.unregisterListener(this);
		else
			Log.e("PHONEBACKUP_SRV", TAG + "close mContext null");
		
		// A null listener skips resetFlag, so the last samples stay until setEventListener is next
		// called with a listener.
		setEventListener(null);
		mSensorManager = null;
	}

	public void setLimitLow(int a_iLimitLow)
	{
		if (AppConfig.VERBOSE)
			Log.d("PHONEBACKUP_SRV", TAG + "setLimitLow");
		
		// Only positive whole values are taken, so a fraction such as the 1.1 default cannot be
		// set again. Zero or negative input keeps the previous limit.
		if ( a_iLimitLow>0 )
			miLowLimit = a_iLimitLow;
		else
			if (AppConfig.VERBOSE)
				Log.e("PHONEBACKUP_SRV", TAG + "setLimitLow bad value");
	}
	
	public void setLimitHigh(int a_iLimitHigh)
	{
		if (AppConfig.VERBOSE)
			Log.d("PHONEBACKUP_SRV", TAG + "setLimitHigh");
		
		if ( a_iLimitHigh>0 )
			miHighLimit = a_iLimitHigh;
		else
			if (AppConfig.VERBOSE)
				Log.e("PHONEBACKUP_SRV", TAG + "setLimitHigh bad value");
	}
	
	/* (non-Javadoc) 
	 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}

	/*
	 * (non-Javadoc) 
	 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
	 */
	public void onSensorChanged(SensorEvent event) 
	{
		if ( event!=null )
		{
			// Previous minus current, so only a fall in X is positive. For example, 9.8 to 6.0
			// gives 3.8, floored to 3, which exceeds both defaults, so one sample can send both a
			// low and a high event.
			final float iDiff = mxValue - event.values[0];
			
			if (Math.floor(iDiff) > miLowLimit && mSensorAccelerometerEventListener!=null)
			{
				if (AppConfig.DEBUG)
					Log.w("PHONEBACKUP_SRV", TAG + "onSensorChanged send sensorAccelerometerLevelLow");
				
				// Milliseconds since the last low event was sent. The timestamp changes only when
				// an event is sent, so suppressed samples do not extend the wait.
				final double iDiffl = Math.floor(System.currentTimeMillis() - mEventLowSentTime);
				if ( iDiffl > miEventLowDelay)
				{
					if (AppConfig.DEBUG)
						Log.w("PHONEBACKUP_SRV", TAG + "onSensorChanged send sensorAccelerometerLevelLow iDiff "+iDiffl);
					
					mEventLowSentTime = System.currentTimeMillis();
					// now here, call the listener ...
					mSensorAccelerometerEventListener.sensorAccelerometerLevelLow();
				}
			}
			
			if (Math.floor(iDiff) > miHighLimit && mSensorAccelerometerEventListener!=null )
			{
				if (AppConfig.DEBUG)
					Log.w("PHONEBACKUP_SRV", TAG + "onSensorChanged send sensorAccelerometerLevelHigh");
				
				final double iDiffl = Math.floor(System.currentTimeMillis() - mEventHighSentTime);
				if ( iDiffl > miEventHighDelay)
				{
					if (AppConfig.DEBUG)
						Log.w("PHONEBACKUP_SRV", TAG + "onSensorChanged send sensorAccelerometerLevelHigh iDiff "+iDiffl);
					mEventHighSentTime = System.currentTimeMillis();
					// now here, call the listener ...
					mSensorAccelerometerEventListener.sensorAccelerometerLevelHigh();
				}
			}
			
			// Stored after both checks on every event, whether or not a listener is set.
			mxValue = event.values[0];
			myValue = event.values[1];
			mzValue = event.values[2];
		}
	}

	/**
	 * Set the listener of the Accelerometer events
	 * @param a_SensorAccelerometerEventListener listener to notify event
	 */
	public void setEventListener(SensorAccelerometerEventListener a_SensorAccelerometerEventListener)
	{
		mSensorAccelerometerEventListener = a_SensorAccelerometerEventListener;
		if ( a_SensorAccelerometerEventListener!=null )
			resetFlag();
	}

	public void resetFlag()
	{
		// With X zeroed, the first sample after a new listener is compared against 0. It therefore
		// counts as a drop only if that reading is -2.0 or less under the default low limit.
		mxValue = 0f;
		myValue = 0f;
		mzValue = 0f;
	}

	/**
	 * Create an Intent...
	 * @param a_iLevel (0, 1)
	 * @return a_iLevel Intent
	 */
	public Intent getIntent(int a_iLevel)
	{
		// Action and extra key are this class's public constants, so a receiver can read the level
		// using the same names.
		final Intent intent = new Intent(ACTION_ACCELEROMETER_LEVEL);
	    intent.putExtra(INTENT_EXTRA_LEVEL, a_iLevel);
	    return intent;
	}

}
