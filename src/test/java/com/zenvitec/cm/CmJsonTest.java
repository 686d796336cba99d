/*
 * Checks that CmJson turns a map holding a number, a list, nested maps and a null value into JSON
 * text and back into an equal map.
 */
package com.zenvitec.cm;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CmJsonTest {
	@Test
	public void nestedMapsAndListsSurviveARoundTrip() throws Exception {
		HashMap<String, Object> inner = new HashMap<String, Object>();
		inner.put("name", "sheet");
		// The null entry must come back as a present key with a null value, or the map equality
		// below fails.
		inner.put("none", null);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("count", 2);
		map.put("items", Arrays.asList("a", inner));
		map.put("inner", inner);

		String text = CmJson.createJsonFromMap(map).toString();
		Map<String, Object> back = CmJson.createMapFromJson(new JSONObject(text));

		// HashMap equality compares every entry, so the Integer 2, the list and both copies of
		// inner must all be rebuilt as equal values.
		assertEquals(map, back);
	}
}
