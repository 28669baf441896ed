/*
 * Reads a broadcast response with JsonReader token by token, skipping every top-level value except
 * broadcasts. It checks that JsonUtilsKt.getJSONObject turns each array element into a JSONObject
 * that keeps number types, nulls, nested arrays and nested objects.
 */
package de.evlator.jsonx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonReaderTest {

	@Test
	public void readsTheBroadcastsOfAResponse() throws Exception {
		// The doubled backslash leaves a JSON unicode escape in the text, so the title check shows
		// that the reader decodes it.
		JsonReader reader = new JsonReader("{\"state\":\"ok\",\"broadcasts\":[{\"id\":100017,\"startTime\":1711911600,\"duration\":90,"
				+ "\"title\":\"Tatort \\u00e4\",\"m\":[3,5],\"a\":true,\"k\":1.5,\"o\":null,\"I\":[{\"a\":100230,\"b\":1712000000}]},{\"id\":100230,\"st\":true}]}");
		List<JSONObject> broadcasts = new ArrayList<>();
		reader.beginObject();
		while (reader.hasNext()) {
			if ("broadcasts".equals(reader.nextName())) {
				reader.beginArray();
				while (reader.hasNext()) {
					broadcasts.add(JsonUtilsKt.getJSONObject(reader));
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		reader.close();

		assertEquals(2, broadcasts.size());
		JSONObject first = broadcasts.get(0);
		// Whole numbers come back as Long and 1.5 as Double, because assertEquals compares the
		// boxed objects and an Integer here would fail.
		assertEquals(100017L, first.get("id"));
		assertEquals("Tatort \u00e4", first.getString("title"));
		assertEquals(5, first.getJSONArray("m").getInt(1));
		assertEquals(1.5, first.get("k"));
		assertTrue(first.isNull("o"));
		assertEquals(1712000000L, first.getJSONArray("I").getJSONObject(0).get("b"));
		assertTrue(broadcasts.get(1).getBoolean("st"));
	}
}
