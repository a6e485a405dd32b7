package com.dalvato.service;

/**
 * An object that a {@link IServiceComponent} publishes to the components created after it.
 * ServiceFactory stores it under its name when both the name and the shared object are set.
 */
public class ShareObject
{
	/**
	 * The name under which the object is published.
	 */
	private final String mName;

	/**
	 * The shared object itself.
	 */
	private final Object mShareObject;

	/**
	 * Constructor.
	 * @param a_Name the name under which the object is published.
	 * @param a_ShareObject the shared object.
	 */
	public ShareObject(String a_Name, Object a_ShareObject)
	{
		mName = a_Name;
		mShareObject = a_ShareObject;
	}

	public String getName()
	{
		return mName;
	}

	public Object getShareObject()
	{
		return mShareObject;
	}
}
