// Stand-in for the integration platform that loads the components: only what they and the example host use.
package com.brinofen.hilog4j;

/** Writes each line to standard error with the logger's name and level. */
public class Logger {

	private final String name;

	Logger(String name) {
		this.name = name;
	}

	public boolean isInfoEnabled() {
		return true;
	}

	public boolean isErrorEnabled() {
		return true;
	}

	public void info(String message) {
		System.err.println(name + " INFO " + message);
	}

	public void error(String message) {
		System.err.println(name + " ERROR " + message);
	}

	public void error(String message, Throwable t) {
		error(message + t);
	}
}
