/*
 * Converts scripts between the ilm model, whose input values are strings, and the adept2 model,
 * whose input values are Serializable objects. fromIlm Base64-decodes and deserializes each
 * string, passing StreamTools.PLATFORM_CLASSES; toIlm encodes each value through the ilm util
 * Transformation.
 */
package de.bellero.ilm.model.scripts;

import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.StreamTools;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class Transformation {
	public static de.bellero.adept2.model.scripts.Script fromIlm(Script script)
			throws IOException,
			ClassNotFoundException {
		de.bellero.adept2.model.scripts.Script ret = null;
		// A null script yields null.
		if (null != script) {
			LinkedHashMap<String, Serializable> map = null;
			// A null or empty map leaves map null, so the adept2 script gets null rather than an
			// empty map.
			if ((null != script.inputValues) && !script.inputValues.isEmpty()) {
				map = new LinkedHashMap<String, Serializable>();
				for (Entry<String, String> entry : script.inputValues.entrySet()) {
					map.put(entry.getKey(), StreamTools.fromByteArray(Base64.decode(entry.getValue()), StreamTools.PLATFORM_CLASSES));
				}
			}
			
			ret = new de.bellero.adept2.model.scripts.Script(script.type, script.name, map, script.extensions, script.body);
		}
		
		return ret;
	}
	
	
	/**
	 * Unlike fromIlm, a null script throws NullPointerException at getType.
	 */
	public static Script toIlm(de.bellero.adept2.model.scripts.Script script)
			throws IOException {
		Script ret = new Script();
		ret.type = script.getType();
		ret.name = script.getName();
		
		Map<String, Serializable> map = script.getInputValues();
		// For a null or empty map, inputValues is left unset.
		if ((null != map) && (0 < map.size())) {
			ret.inputValues = new LinkedHashMap<>(map.size());
			String value;
			for (Entry<String, Serializable> entry : map.entrySet()) {
				// Null values keep their key but are stored as null instead of being encoded.
				if (null != entry.getValue()) {
					value = de.bellero.ilm.util.Transformation.toIlm(entry.getValue());
				}
				else {
					value = null;
				}
				
				ret.inputValues.put(entry.getKey(), value);
			}
		}
		
		ret.extensions = script.getExtensions();
		ret.body = script.getBody();
		
		return ret;
	}
}
