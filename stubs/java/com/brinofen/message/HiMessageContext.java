// Stand-in for the integration platform that loads the components: only what they and the example host use.
package com.brinofen.message;

/** Its current message starts with an empty ETF body. */
public class HiMessageContext {

	private final HiMessage currentMsg = new HiMessage();

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}
}
