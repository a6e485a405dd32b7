package com.dalvato.service;

import java.util.List;

/**
 * Base of the service components, with the default behaviour of the members a component may leave out.
 */
public abstract class BAbstractServiceComponent implements IServiceComponent
{
	/**
	 * The version of the components.
	 */
	private static final int SERVICE_VERSION = 5000;

	/**
	 * True once onStart has been called.
	 */
	private boolean mStarted = false;

	@Override
	public int getServiceVersion()
	{
		return SERVICE_VERSION;
	}

	@Override
	public void onStart(Object a_Params)
	{
		mStarted = true;
	}

	@Override
	public boolean isStarted()
	{
		return mStarted;
	}

	@Override
	public Object onBind(Object a_Intent)
	{
		return null;
	}

	@Override
	public ShareObject getShareObject()
	{
		return null;
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents()
	{
		return null;
	}
}
