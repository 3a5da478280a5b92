package valvadex.agent.control;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfigMake;
import valvadex.lang.value.MapValue;
import valvadex.util.StringLinkedSet;

public class CmdConfig {

	/**
	 * Every setting with the value in effect: the public Configure fields, defaults included, and
	 * any other key of the settings file (with the environment over it).
	 */
	public static MapValue readConfig() {
		Configure conf = Configure.getInstance();
		MapValue m = new MapValue();
		try {
			// File keys come first; a public field of the same name overwrites them below. A
			// failed parse is ignored, leaving only the field values.
			for (String key : ConfigMake.load(conf.getPropertyFile()).keyArray())
				m.put(key, conf.getValue(key));
		} catch (Exception e) {
		}
		for (Field f : Configure.class.getFields()) {
			// Only per-instance settings are reported.
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			try {
				Object v = f.get(conf);
				// Lists are joined with commas, the form the settings file uses.
				if (v instanceof String[])
					v = String.join(",", (String[]) v);
				else if (v instanceof StringLinkedSet)
					v = String.join(",", ((StringLinkedSet) v).getArray());
				m.put(f.getName(), v == null ? null : String.valueOf(v));
			} catch (IllegalAccessException e) {
			}
		}
		return m;
	}
}
