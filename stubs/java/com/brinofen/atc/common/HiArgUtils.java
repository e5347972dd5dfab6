// Stand-in for the integration platform that loads the components: only what they and the example host use.
package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

public class HiArgUtils {

	public static String getStringNotNull(HiATLParam args, String name) throws HiException {
		String value = args.get(name);
		if (value == null || value.isEmpty()) {
			throw new HiException("argument " + name + " is empty");
		}
		return value;
	}
}
