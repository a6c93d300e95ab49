package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonArrayTest {
	@Test
	public void readsEachKindOfElement() throws JsonException {
		JsonArray array = new JsonArray(" [\"a\\\"\\\\\\/\\b\\f\\n\\r\\t\\u00e9\\u20AC\", -12, 0.5e+2, 1E3, true, false, null,"
				+ " 99999999999999999999 ]\n");
		assertEquals(8, array.length());
		assertEquals("a\"\\/\b\f\n\r\t\u00e9\u20ac", array.opt(0));
		assertEquals(Long.valueOf(-12), array.opt(1));
		assertEquals(Double.valueOf(50), array.opt(2));
		assertEquals(Double.valueOf(1000), array.opt(3));
		assertEquals(Boolean.TRUE, array.opt(4));
		assertEquals(Boolean.FALSE, array.opt(5));
		assertNull(array.opt(6));
		assertEquals(Double.valueOf(1e20), array.opt(7));
		assertNull(array.opt(8));
		assertNull(array.opt(-1));
		assertEquals(0, new JsonArray("[ ]").length());
	}

	@Test
	public void refusesWhatIsNotSuchAnArray() {
		String[] texts = {"", " ", "{}", "\"a\"", "[", "[\"a\"", "[\"a\",]", "[,]", "[1 2]", "[] []",
				"[{}]", "[[1]]", "[nul]", "[-]", "[01]", "[1.]", "[1e]", "[.5]", "[\"\\x\"]", "[\"\\u12G4\"]",
				"[\"\\u12\"]", "[\"a\nb\"]"};
		for (String text : texts) {
			try {
				new JsonArray(text);
				fail("read " + text);
			} catch (JsonException e) {
				// refused, as it must be
			}
		}
	}
}
