package unnamed;

import java.util.Vector;

/**
 * A JSON array whose elements are strings, numbers, true, false or null, read from its text.
 * Strings are kept as String, numbers as Long or Double, true and false as Boolean, null as null.
 */
public class JsonArray {
	private Vector values = new Vector();
	private String text;
	private int pos;

	/**
	 * Parses text, which must hold one such array and nothing else but white space.
	 */
	public JsonArray(String text) throws JsonException {
		this.text = text;
		skipSpace();
		if (next() != '[') {
			throw error("A JSON array must start with [");
		}
		skipSpace();
		if (peek() == ']') {
			pos++;
		} else {
			while (true) {
				values.addElement(readValue());
				skipSpace();
				char c = next();
				if (c == ']') {
					break;
				}
				if (c != ',') {
					throw error("Expected , or ]");
				}
			}
		}
		skipSpace();
		if (pos < text.length()) {
			throw error("Text after the end of the array");
		}
	}

	public int length() {
		return values.size();
	}

	/**
	 * Returns the element at index, or null when index is out of range or the element is null.
	 */
	public Object opt(int index) {
		if (index < 0 || index >= values.size()) {
			return null;
		}
		return values.elementAt(index);
	}

	private Object readValue() throws JsonException {
		skipSpace();
		char c = peek();
		if (c == '"') {
			pos++;
			return readString();
		}
		if (text.startsWith("true", pos)) {
			pos += 4;
			return Boolean.TRUE;
		}
		if (text.startsWith("false", pos)) {
			pos += 5;
			return Boolean.FALSE;
		}
		if (text.startsWith("null", pos)) {
			pos += 4;
			return null;
		}
		return readNumber();
	}

	private String readString() throws JsonException {
		StringBuffer buf = new StringBuffer();
		while (true) {
			char c = next();
			if (c == '"') {
				return buf.toString();
			}
			if (c < ' ') {
				throw error("Control character in a string");
			}
			if (c != '\\') {
				buf.append(c);
				continue;
			}
			c = next();
			switch (c) {
			case '"':
			case '\\':
			case '/':
				buf.append(c);
				break;
			case 'b':
				buf.append('\b');
				break;
			case 'f':
				buf.append('\f');
				break;
			case 'n':
				buf.append('\n');
				break;
			case 'r':
				buf.append('\r');
				break;
			case 't':
				buf.append('\t');
				break;
			case 'u':
				int code = 0;
				for (int i = 0; i < 4; i++) {
					int digit = Character.digit(next(), 16);
					if (digit < 0) {
						throw error("Bad \\u escape");
					}
					code = code * 16 + digit;
				}
				buf.append((char) code);
				break;
			default:
				throw error("Bad escape \\" + c);
			}
		}
	}

	/**
	 * Reads -?(0|[1-9][0-9]*)(.[0-9]+)?([eE][+-]?[0-9]+)?
	 */
	private Object readNumber() throws JsonException {
		int start = pos;
		if (at('-')) {
			pos++;
		}
		int first = pos;
		int count = digits();
		if (count == 0) {
			throw error("Unexpected value");
		}
		if (count > 1 && text.charAt(first) == '0') {
			throw error("Leading zero in a number");
		}
		boolean integral = true;
		if (at('.')) {
			pos++;
			integral = false;
			if (digits() == 0) {
				throw error("No digits after .");
			}
		}
		if (at('e') || at('E')) {
			pos++;
			integral = false;
			if (at('+') || at('-')) {
				pos++;
			}
			if (digits() == 0) {
				throw error("No digits in the exponent");
			}
		}
		String number = text.substring(start, pos);
		if (integral) {
			try {
				return new Long(Long.parseLong(number));
			} catch (NumberFormatException e) {
				// too large for a long: read as a double
			}
		}
		return Double.valueOf(number);
	}

	private int digits() {
		int start = pos;
		while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
			pos++;
		}
		return pos - start;
	}

	private boolean at(char c) {
		return pos < text.length() && text.charAt(pos) == c;
	}

	private char peek() throws JsonException {
		if (pos >= text.length()) {
			throw error("Unexpected end of text");
		}
		return text.charAt(pos);
	}

	private char next() throws JsonException {
		char c = peek();
		pos++;
		return c;
	}

	private void skipSpace() {
		while (at(' ') || at('\t') || at('\n') || at('\r')) {
			pos++;
		}
	}

	private JsonException error(String message) {
		return new JsonException(message + " at character " + pos);
	}
}
