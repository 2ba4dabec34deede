package components.base.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflective access to fields and methods; fields are found up the superclass chain, private ones too.
 */
public class BeanUtils {

	/**
	 * Searches from the runtime class upward and returns the first declared match, so a subclass
	 * field hides a superclass field of the same name. When no class declares it, this throws with
	 * only the name.
	 */
	public static Field getField(Object object, String name) throws NoSuchFieldException {
		for (Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass()) {
			try {
				Field field = cls.getDeclaredField(name);
				// Opened for access so private and protected fields can be read and written
				// through it.
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static Object getProperty(Object object, String name) throws IllegalAccessException, NoSuchFieldException {
		return getProperty(object, getField(object, name));
	}

	public static Object getProperty(Object object, Field field) throws IllegalAccessException {
		field.setAccessible(true);
		return field.get(object);
	}

	public static void setProperty(Object object, String name, Object value) throws IllegalAccessException, NoSuchFieldException {
		setProperty(object, getField(object, name), value);
	}

	public static void setProperty(Object object, Field field, Object value) throws IllegalAccessException {
		field.setAccessible(true);
		field.set(object, value);
	}

	public static Object getMethodValue(Object object, String name) throws ReflectiveOperationException {
		return getMethodValue(object, name, new Class[0], new Object[0]);
	}

	/**
	 * The parameter types must equal the declared ones. The method run is the first one found
	 * going up the chain. Exceptions thrown by the method itself are not caught here.
	 */
	public static Object getMethodValue(Object object, String name, Class<?>[] parameterTypes, Object[] parameters) throws ReflectiveOperationException {
		for (Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass()) {
			try {
				Method method = cls.getDeclaredMethod(name, parameterTypes);
				method.setAccessible(true);
				return method.invoke(object, parameters);
			}
			catch (NoSuchMethodException e) {
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Copies every field of one object that is neither static nor final to the field of the same name of another.
	 */
	public static void copyObject(Object from, Object to) throws IllegalAccessException, NoSuchFieldException {
		for (Class<?> cls = from.getClass(); cls != null; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				// Static and final fields are skipped. Every other field needs a field of that
				// name in the target, or this throws.
				if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0) continue;
				// a field that a subclass hides under the same name is set as itself
				if (field.getDeclaringClass().isInstance(to)) setProperty(to, field, getProperty(from, field));
				else setProperty(to, field.getName(), getProperty(from, field));
			}
		}
	}
}
