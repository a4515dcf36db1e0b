/*
 * Stand-in, not part of the product: a small JSON writer for the stand-in server (org.json exists
 * only inside Android).
 */
package stubs.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds JSON text: obj gathers name/value pairs into an insertion-ordered map and skips null
 * values, and write renders maps, collections, numbers, booleans and null, quoting every other
 * value's toString.
 */
final class Json
{
	private Json()
	{
	}

	/** An object from name/value pairs; null values are left out. */
	static Map<String, Object> obj(Object... pairs)
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
		{
			if (pairs[i + 1] != null)
				map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	static String write(Object value)
	{
		StringBuilder sb = new StringBuilder();
		append(sb, value);
		return sb.toString();
	}

	private static void append(StringBuilder sb, Object value)
	{
		if (value == null)
			sb.append("null");
		else if (value instanceof Number || value instanceof Boolean)
			sb.append(value);
		else if (value instanceof Map)
		{
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
			{
				sb.append(sep);
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				append(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		}
		else if (value instanceof Collection)
		{
			sb.append('[');
			String sep = "";
			for (Object o : (Collection<?>) value)
			{
				sb.append(sep);
				append(sb, o);
				sep = ",";
			}
			sb.append(']');
		}
		else
			quote(sb, value.toString());
	}

	private static void quote(StringBuilder sb, String s)
	{
		sb.append('"');
		for (char c : s.toCharArray())
		{
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append('"');
	}
}
