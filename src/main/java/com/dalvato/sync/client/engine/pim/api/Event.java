package com.dalvato.sync.client.engine.pim.api;

/**
 * An item of an event list, with its repeat rule.
 */
public interface Event extends PIMItem {

	RepeatRule getRepeat();

	void setRepeat(RepeatRule a_Value);
}
