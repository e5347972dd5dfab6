// Stand-in for the integration platform that loads the components: an example host that does its part and no more.
package host;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;

/**
 * ComponentHost &lt;component class&gt; name=value ... fills the arguments from the pairs, calls the
 * component's execute, and prints the return code and then each ETF value as NAME=value.
 */
public class ComponentHost {

	public static void main(String[] args) {
		HiMessageContext ctx = new HiMessageContext();
		try {
			System.out.println(execute(args[0], params(Arrays.copyOfRange(args, 1, args.length)), ctx));
		} catch (Exception e) {
			System.out.println(e.getClass().getName() + ": " + e.getMessage());
			System.exit(1);
		}
		for (Map.Entry<String, String> value : ctx.getCurrentMsg().getETFBody().entrySet()) {
			System.out.println(value.getKey() + "=" + value.getValue());
		}
	}

	/** The component's arguments from name=value pairs. */
	public static HiATLParam params(String... pairs) {
		HiATLParam params = new HiATLParam();
		for (String pair : pairs) {
			int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return params;
	}

	/** Creates the component and calls its execute(HiATLParam, HiMessageContext), as the platform does. */
	public static int execute(String componentClass, HiATLParam params, HiMessageContext ctx) throws Exception {
		Object component = Class.forName(componentClass).newInstance();
		try {
			return (Integer) component.getClass().getMethod("execute", HiATLParam.class, HiMessageContext.class)
					.invoke(component, params, ctx);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}
}
