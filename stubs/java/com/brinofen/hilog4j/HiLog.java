// Stand-in for the integration platform that loads the components: only what they and the example host use.
package com.brinofen.hilog4j;

public class HiLog {

	public static Logger getLogger(String name) {
		return new Logger(name);
	}
}
