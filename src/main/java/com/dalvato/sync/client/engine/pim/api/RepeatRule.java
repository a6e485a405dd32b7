package com.dalvato.sync.client.engine.pim.api;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Repeat rule of an event. Fields: 0 frequency (16 daily, 17 weekly, 18 monthly, 19 yearly),
 * 1 day in month, 2 day in week, 4 day in year, 8 month in year, 16 week in month, 32 count,
 * 64 end date, 128 interval.
 */
public class RepeatRule {

	private Hashtable<Integer, Long> mValues = new Hashtable<Integer, Long>();

	private Vector<Date> mExceptDates = new Vector<Date>();

	public RepeatRule() {
	}

	/**
	 * @return the value of the field, 0 if it is not set
	 */
	public int getInt(int a_Field) {
		Long value = mValues.get(a_Field);
		return value == null ? 0 : value.intValue();
	}

	public void setInt(int a_Field, int a_Value) {
		mValues.put(a_Field, (long) a_Value);
	}

	/**
	 * @return the date of the field in milliseconds, 0 if it is not set
	 */
	public long getDate(int a_Field) {
		Long value = mValues.get(a_Field);
		return value == null ? 0 : value.longValue();
	}

	public void setDate(int a_Field, long a_Value) {
		mValues.put(a_Field, a_Value);
	}

	/**
	 * @return the fields that hold a value
	 */
	public int[] getFields() {
		int[] fields = new int[mValues.size()];
		int i = 0;
		for (Integer field : mValues.keySet()) {
			fields[i++] = field;
		}
		return fields;
	}

	/**
	 * @return the exception dates, as Date elements
	 */
	public Enumeration getExceptDates() {
		return mExceptDates.elements();
	}

	public void addExceptDate(long a_Value) {
		mExceptDates.addElement(new Date(a_Value));
	}
}
