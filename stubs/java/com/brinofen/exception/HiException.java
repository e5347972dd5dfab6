// Stand-in for the integration platform that loads the components: only what they and the example host use.
package com.brinofen.exception;

public class HiException extends Exception {

	public HiException(String message) {
		super(message);
	}
}
