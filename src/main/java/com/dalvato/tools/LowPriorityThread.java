package com.dalvato.tools;

/**
 * A thread which runs at the lowest priority.
 */
public class LowPriorityThread extends Thread
{
	public LowPriorityThread()
	{
		setPriority(Thread.MIN_PRIORITY);
	}
}
