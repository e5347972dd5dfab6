// Stand-in for the integration platform that loads the components: only what they and the example host use.
package com.brinofen.message;

public class HiMessage {

	private final HiETF body = new HiETF();

	public HiETF getETFBody() {
		return body;
	}
}
