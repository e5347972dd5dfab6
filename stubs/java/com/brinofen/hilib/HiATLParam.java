// Stand-in for the integration platform that loads the components: only what they and the example host use.
package com.brinofen.hilib;

import java.util.HashMap;

/** The component's arguments by name, filled by the host; get(name) is null when absent. */
public class HiATLParam extends HashMap<String, String> {
}
