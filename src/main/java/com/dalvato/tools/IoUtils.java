package com.dalvato.tools;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers, by commons-io.
 */
public class IoUtils {

	/**
	 * Copy the whole input to the output.
	 * 
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream a_In, OutputStream a_Out) throws IOException {
		return IOUtils.copyLarge(a_In, a_Out);
	}
}
