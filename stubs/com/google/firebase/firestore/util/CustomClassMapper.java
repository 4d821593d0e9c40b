// Stand-in for Firestore's object mapper (CustomClassMapper): convertToPlainJavaTypes(object) turns
// an object into plain data (HashMap, ArrayList, String, Number, Boolean, Date, null),
// convertToCustomClass(data, class) builds an object from plain data.
// Properties are the public getters (getX / isX) and the setters or fields of the same name; a
// @PropertyName gives the stored name, @Exclude leaves a member out. Stored fields that a
// class has no setter or field for are skipped. Classes built from data need a no-argument
// constructor.
package com.google.firebase.firestore.util;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only getters make a class's properties here, so a public field with no getter is neither written
 * nor read, where Firestore's mapper treats public fields as properties too.
 */
public final class CustomClassMapper {
    private CustomClassMapper() {
    }

    public static Object convertToPlainJavaTypes(Object object) {
        return plain(object);
    }

    @SuppressWarnings("unchecked")
    public static <T> T convertToCustomClass(Object data, Class<T> clazz) {
        return (T) convert(data, clazz);
    }

    private static Object plain(Object o) {
        // Any Number passes unchanged here, a BigDecimal or Short too, where Firestore's mapper
        // takes only int, long, float and double and throws for other number types.
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Date) {
            return o;
        }
        if (o instanceof Character) return o.toString();
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) throw new IllegalArgumentException("Map keys must be strings: " + e.getKey());
                map.put((String) e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        // Any Collection, a Set too, becomes a list here, where Firestore's mapper serializes only
        // Lists and throws for other collections.
        if (o instanceof Collection) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) o) list.add(plain(item));
            return list;
        }
        if (o.getClass().isArray()) throw new IllegalArgumentException("Arrays are not supported, use lists");
        // Every other object is read through its getters here, including Firestore's own value
        // types such as Timestamp, GeoPoint, Blob and DocumentReference, which Firestore's mapper
        // keeps as values.
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Method> getter : bean(o.getClass()).getters.entrySet()) {
            map.put(getter.getKey(), plain(call(getter.getValue(), o)));
        }
        return map;
    }

    private static Object convert(Object o, Type type) {
        if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
        // Every type variable becomes Object here, so a field of type T in a generic class gets
        // plain maps and lists, where Firestore's mapper resolves the class's type arguments.
        if (type instanceof TypeVariable) type = Object.class;
        if (o == null) return null;
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            if (raw.isAssignableFrom(ArrayList.class)) return list(o, args[0]);
            if (raw.isAssignableFrom(HashMap.class)) return map(o, args[1]);
            type = raw;
        }
        Class<?> c = (Class<?>) type;
        if (c == Object.class) return plain(o);
        if (c == String.class) return expect(o, String.class);
        if (c == Boolean.class || c == boolean.class) return expect(o, Boolean.class);
        if (c == Date.class) return expect(o, Date.class);
        if (c == Integer.class || c == int.class) return (int) whole(o, Integer.MIN_VALUE, Integer.MAX_VALUE);
        if (c == Long.class || c == long.class) return whole(o, Long.MIN_VALUE, Long.MAX_VALUE);
        if (c == Double.class || c == double.class) return expect(o, Number.class).doubleValue();
        if (c == Float.class || c == float.class) return expect(o, Number.class).floatValue();
        if (c.isEnum()) return enumValue(c, expect(o, String.class));
        if (c.isAssignableFrom(ArrayList.class)) return list(o, Object.class);
        if (c.isAssignableFrom(HashMap.class)) return map(o, Object.class);
        if (c.isArray() || c.isPrimitive() || c.isInterface()) throw mismatch(o, c);
        return object(expect(o, Map.class), c);
    }

    private static Object object(Map<?, ?> data, Class<?> c) {
        Bean bean = bean(c);
        if (bean.constructor == null) throw new RuntimeException("Class " + c.getName() + " does not define a no-argument constructor");
        Object obj;
        try {
            obj = bean.constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        for (Map.Entry<?, ?> e : data.entrySet()) {
            Method setter = bean.setters.get(e.getKey());
            Field field = bean.fields.get(e.getKey());
            Type type = setter != null ? setter.getGenericParameterTypes()[0] : field != null ? field.getGenericType() : null;
            // A stored field with no setter or field is dropped without notice here, where
            // Firestore's mapper logs a warning for it unless the class has
            // @IgnoreExtraProperties.
            if (type == null) continue;
            Object value = convert(e.getValue(), type);
            if (value == null && type instanceof Class && ((Class<?>) type).isPrimitive()) continue;
            try {
                if (setter != null) setter.invoke(obj, value);
                else field.set(obj, value);
            } catch (InvocationTargetException ex) {
                throw new RuntimeException("Could not set " + e.getKey() + " on " + c.getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        }
        return obj;
    }

    private static ArrayList<Object> list(Object o, Type item) {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : expect(o, List.class)) list.add(convert(value, item));
        return list;
    }

    private static HashMap<String, Object> map(Object o, Type value) {
        HashMap<String, Object> map = new HashMap<>();
        Map<?, ?> data = expect(o, Map.class);
        for (Map.Entry<?, ?> e : data.entrySet()) map.put((String) e.getKey(), convert(e.getValue(), value));
        return map;
    }

    private static long whole(Object o, long min, long max) {
        double value = expect(o, Number.class).doubleValue();
        if (value < min || value > max) throw new RuntimeException("Numeric value out of range: " + o);
        return ((Number) o).longValue();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> c, String name) {
        return Enum.valueOf((Class) c, name);
    }

    private static <T> T expect(Object o, Class<T> c) {
        if (!c.isInstance(o)) throw mismatch(o, c);
        return c.cast(o);
    }

    private static RuntimeException mismatch(Object o, Class<?> c) {
        return new RuntimeException("Failed to convert value of type " + o.getClass().getName() + " to " + c.getName());
    }

    private static Object call(Method getter, Object o) {
        try {
            return getter.invoke(o);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Map<Class<?>, Bean> beans = new ConcurrentHashMap<>();

    private static Bean bean(Class<?> c) {
        return beans.computeIfAbsent(c, Bean::new);
    }

    /** A class's properties: getters (public getX / isX), setters, and fields named as a getter. */
    private static final class Bean {
        final Map<String, Method> getters = new LinkedHashMap<>();
        final Map<String, Method> setters = new HashMap<>();
        final Map<String, Field> fields = new HashMap<>();
        final Constructor<?> constructor;

        Bean(Class<?> c) {
            for (Method m : c.getMethods()) {
                String n = m.getName();
                boolean named = (n.startsWith("get") && n.length() > 3) || (n.startsWith("is") && n.length() > 2);
                if (named && m.getParameterCount() == 0 && m.getReturnType() != void.class && m.getDeclaringClass() != Object.class
                        && !Modifier.isStatic(m.getModifiers()) && !m.isBridge() && !m.isSynthetic() && !excluded(m)) {
                    getters.putIfAbsent(name(m), m);
                }
            }
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterCount() == 1 && m.getReturnType() == void.class
                            && !Modifier.isStatic(m.getModifiers()) && !m.isBridge() && !m.isSynthetic() && !excluded(m)
                            && !setters.containsKey(name(m))) {
                        m.setAccessible(true);
                        setters.put(name(m), m);
                    }
                }
                for (Field f : k.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic() && !excluded(f)
                            && getters.containsKey(name(f)) && !fields.containsKey(name(f))) {
                        f.setAccessible(true);
                        fields.put(name(f), f);
                    }
                }
            }
            Constructor<?> ctor = null;
            try {
                ctor = c.getDeclaredConstructor();
                ctor.setAccessible(true);
            } catch (NoSuchMethodException | SecurityException ignored) {
                // built from data only when the class has a no-argument constructor
            }
            constructor = ctor;
        }

        private static boolean excluded(AnnotatedElement e) {
            return e.isAnnotationPresent(Exclude.class);
        }

        private static String name(Field f) {
            PropertyName p = f.getAnnotation(PropertyName.class);
            return p != null ? p.value() : f.getName();
        }

        /** The @PropertyName, else the method name without get/set/is and its leading capitals lowered. */
        private static String name(Method m) {
            PropertyName p = m.getAnnotation(PropertyName.class);
            if (p != null) return p.value();
            String n = m.getName();
            char[] chars = n.substring(n.startsWith("is") ? 2 : 3).toCharArray();
            for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
            return new String(chars);
        }
    }
}
