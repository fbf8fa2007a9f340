/*
 * Wraps a reflective Type for use as a map key. The constructor canonicalizes the type with Gson's
 * $Gson$Types, so differently built but equal types compare equal, and it caches the raw class and
 * the hash. equals compares the canonical types, and toString renders Gson's type text.
 */
package app.types;

import java.lang.reflect.Type;
import java.util.Objects;

import com.google.gson.internal.$Gson$Types;

public class TypeKey
{
	public final Type type;
	public final Class rawType;
	public final int hash;

	public TypeKey(final Type type)
	{
		// A null type fails here with NullPointerException before canonicalize runs.
		Objects.requireNonNull(type);
		this.type = $Gson$Types.canonicalize(type);
		this.rawType = $Gson$Types.getRawType(this.type);
		this.hash = this.type.hashCode();
	}

	public static TypeKey ofClass(final Class clazz)
	{
		return new TypeKey(clazz);
	}

	public static TypeKey ofType(final Type type)
	{
		return new TypeKey(type);
	}

	public final Class getRawType()
	{
		return rawType;
	}

	public final Type getType()
	{
		return type;
	}

	@Override
	public final boolean equals(final Object o)
	{
		return o instanceof TypeKey && $Gson$Types.equals(type, ((TypeKey) o).type);
	}

	@Override
	public final int hashCode()
	{
		return hash;
	}

	@Override
	public final String toString()
	{
		return $Gson$Types.typeToString(type);
	}

}
