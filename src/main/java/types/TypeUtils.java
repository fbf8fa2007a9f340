package types;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

/** Type helpers for TypeKey; each hands on to gson's own type helpers. */
public final class TypeUtils {
	private TypeUtils() {
	}

	public static Type canonicalize(Type type) {
		return $Gson$Types.canonicalize(type);
	}

	public static Class<?> getRawType(Type type) {
		return $Gson$Types.getRawType(type);
	}

	public static boolean equal(Type a, Type b) {
		return $Gson$Types.equals(a, b);
	}

	public static String typeToString(Type type) {
		return $Gson$Types.typeToString(type);
	}
}
