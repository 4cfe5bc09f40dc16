package org.xx.armory.commons;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Utility class for JSON.
 */
public final class JsonUtils {
    /**
     * Cache of getter methods of passed classes.
     */
    private static final Map<Class<?>, Map<String, Method>> PROPS_CACHE = new ConcurrentHashMap<>();

    /**
     * Set of classes that will be treated as primitive types.
     */
    private static final Set<String> CLASSES_AS_PRIMITIVE_TYPE = createPrimitiveClasses();

    /**
     * String value of null reference.
     */
    private static final String JSON_NULL = "null";

    /**
     * Disallow external instantiation.
     */
    private JsonUtils() {
    }

    /**
     * Creates the set of class names that are written as plain strings.
     *
     * @return the set of class names.
     */
    private static Set<String> createPrimitiveClasses() {
        // HashSet gives constant-time lookup by canonical class name; the set is never modified
        // after construction.
        final Set<String> ret = new HashSet<>();
        // @3rd party dependencies
        ret.add("org.apache.logging.log4j.Level");
        return ret;
    }

    /**
     * Creates JsonFactory instance.
     *
     * @return JsonFactory instance.
     */
    private static JsonFactory createJsonFactory() {
        // With FLUSH_PASSED_TO_STREAM, a flush of the generator also flushes the underlying
        // stream, so the buffer holds every byte once the generator closes.
        return new JsonFactory().enable(JsonGenerator.Feature.FLUSH_PASSED_TO_STREAM);
    }

    /**
     * Creates DefaultPrettyPrinter instance.
     *
     * @return DefaultPrettyPrinter instance.
     */
    private static DefaultPrettyPrinter createDefaultPretty() {
        // SPACES must be filled before any indenter writes, otherwise indentation would emit NUL
        // characters; this runs once when Constants is loaded.
        NewLineIndent.initOnce();
        return new DefaultPrettyPrinter().withObjectIndenter(new NewLineIndent());
    }

    /**
     * Converts any object to a JSON string.
     *
     * @param obj
     *     object is to be converted, may be array, list, map or any other reference with getter/setter methods.
     *
     * @return JSON string.
     */
    public static String toJson(final Object obj) {
        // A null or empty Optional yields the bare JSON literal null.
        if (obj == null) {
            return JSON_NULL;
        }
        if (obj instanceof Optional) {
            final Optional<?> opt = (Optional<?>)obj;
            // Optionals are unwrapped recursively, so Optional.of(Optional.empty()) also yields
            // null.
            return opt.isPresent() ? toJson(opt.get()) : JSON_NULL;
        }
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // A fresh pretty printer instance per call, because DefaultPrettyPrinter carries nesting
        // state and is kept in Constants only as a factory.
        try (final JsonGenerator jg = Constants.FACTORY
                .createGenerator(buffer, JsonEncoding.UTF8)
                .enable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
                .setPrettyPrinter(Constants.PRETTY.createInstance())
        ) {
            // The generator must be closed, which the try block does, before the buffer is read;
            // otherwise buffered output would be missing from the result.
            writeJsonObject(jg, obj);
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        }

        try {
            // Decodes with the same UTF-8 encoding the generator wrote with.
            return buffer.toString(StandardCharsets.UTF_8.name());
        } catch (final UnsupportedEncodingException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Writes any object into an open JsonGenerator.
     *
     * @param jsonGenerator
     *     the open generator whose having been configured as you wish.
     * @param obj
     *     object is to be written into JsonGenerator, may be array, list, map or any other reference with
     *     getter/setter methods.
     */
    public static void writeJsonObject(final JsonGenerator jsonGenerator, final Object obj) {
        // This method does not close or flush the generator; the caller owns it.
        Validators.notNull(jsonGenerator, "jsonGenerator");

        try {
            if (obj == null) {
                jsonGenerator.writeNull();
            } else if (obj instanceof BigDecimal) {
                // written as a plain string to keep its full precision
                jsonGenerator.writeString(((BigDecimal)obj).toPlainString());
            } else if (obj instanceof Number) {
                // Number subclasses not listed below, such as DoubleAdder or Decimal24, are written
                // from their text.
                final Number n = (Number)obj;

                if (n instanceof Integer) {
                    jsonGenerator.writeNumber(n.intValue());
                } else if (n instanceof Long) {
                    jsonGenerator.writeNumber(n.longValue());
                } else if (n instanceof Double) {
                    jsonGenerator.writeNumber(n.doubleValue());
                } else if (n instanceof Float) {
                    jsonGenerator.writeNumber(n.floatValue());
                } else if (n instanceof Short) {
                    jsonGenerator.writeNumber(n.shortValue());
                } else if (n instanceof Byte) {
                    // written as a short
                    jsonGenerator.writeNumber((short)n.byteValue());
                } else if (n instanceof BigInteger) {
                    // Casts obj rather than n; the two are the same reference.
                    jsonGenerator.writeNumber((BigInteger)obj);
                } else if (n instanceof AtomicInteger) {
                    jsonGenerator.writeNumber(((AtomicInteger)n).get());
                } else if (n instanceof AtomicLong) {
                    jsonGenerator.writeNumber(((AtomicLong)n).get());
                } else {
                    jsonGenerator.writeNumber(n.toString());
                }
            } else if (obj instanceof Character || obj instanceof CharSequence) {
                // A Character becomes a one-character JSON string.
                jsonGenerator.writeString(obj.toString());
            } else if (obj instanceof Boolean) {
                jsonGenerator.writeBoolean((Boolean)obj);
            } else if (obj instanceof AtomicBoolean) {
                jsonGenerator.writeBoolean(((AtomicBoolean)obj).get());
            } else if (obj instanceof Date) {
                // A Date is written as epoch milliseconds, for example 1970-01-01T00:00:01Z
                // becomes 1000.
                jsonGenerator.writeNumber(((Date)obj).getTime());
            } else if (obj.getClass().isEnum() && obj instanceof ValueEnum) {
                // enum with a value is written as its value
                jsonGenerator.writeNumber(((ValueEnum)obj).value());
            } else if (obj instanceof byte[]) {
                // binary
                jsonGenerator.writeBinary((byte[])obj);
            } else if (obj.getClass().isArray()) {
                // Array.get boxes primitive elements, so int[] and similar arrays go through the
                // Number branch element by element.
                writeJsonArray(jsonGenerator, obj);
            } else if (obj instanceof Collection) {
                // Copies the collection into a snapshot, so it is iterated once in its own order.
                final Object[] array = ((Collection<?>)obj).toArray();
                writeJsonArray(jsonGenerator, array);
            } else if (obj instanceof Map) {
                writeJsonMap(jsonGenerator, (Map<?, ?>)obj);
            } else {
                // getCanonicalName returns null for anonymous and local classes; contains(null) on
                // a HashSet simply returns false.
                if (CLASSES_AS_PRIMITIVE_TYPE.contains(obj.getClass().getCanonicalName())) {
                    // take this object as a primitive type
                    jsonGenerator.writeString(obj.toString());
                } else {
                    // take this object as a general POJO and write it out its all accessible properties
                    writeJsonMap(jsonGenerator, toPropsMap(obj));
                }
            }
        } catch (final IOException ex) {
            // Wraps I/O errors so callers need not declare IOException; in toJson the generator is
            // still closed by try-with-resources.
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Writes an array into an open JsonGenerator.
     *
     * @param jsonGenerator
     *     the open generator whose having been configured as you wish.
     * @param array
     *     array type object waiting for written.
     *
     * @throws IllegalArgumentException
     *     argument is null.
     */
    private static void writeJsonArray(final JsonGenerator jsonGenerator, final Object array) {
        Validators.notNull(jsonGenerator, "jsonGenerator");
        Validators.notNull(array, "array");

        try {
            jsonGenerator.writeStartArray();
            // Array.getLength works for both object arrays and primitive arrays.
            final int size = Array.getLength(array);
            for (int i = 0; i < size; i++) {
                writeJsonObject(jsonGenerator, Array.get(array, i));
            }
            jsonGenerator.writeEndArray();
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Writes a Map into an open JsonGenerator.
     *
     * @param jsonGenerator
     *     the open generator whose having been configured as you wish.
     * @param map
     *     Map type object waiting for written.
     *
     * @throws IllegalArgumentException
     *     any argument is null.
     */
    private static void writeJsonMap(final JsonGenerator jsonGenerator, final Map<?, ?> map) {
        Validators.notNull(jsonGenerator, "jsonGenerator");
        Validators.notNull(map, "map");

        try {
            jsonGenerator.writeStartObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // String.valueOf turns a null key into the field name "null".
                jsonGenerator.writeFieldName(String.valueOf(entry.getKey()));
                writeJsonObject(jsonGenerator, entry.getValue());
            }
            jsonGenerator.writeEndObject();
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Converts a POJO object to an insertion-ordered map and only puts the properties whose value is not null. The
     * argument <i>obj</i> cannot be null.
     *
     * @param obj
     *     POJO object with getter methods, cannot be null.
     *
     * @return map of property names and values.
     *
     * @throws IllegalArgumentException
     *     argument is invalid.
     */
    private static Map<String, Object> toPropsMap(final Object obj) {
        Validators.notNull(obj, "obj");

        // get all accessor methods from cache or create it
        final Map<String, Object> ret = new LinkedHashMap<>();
        // Accessors are looked up once per class and reused; ConcurrentHashMap makes the lookup
        // thread safe.
        final Map<String, Method> accessors = PROPS_CACHE.computeIfAbsent(obj.getClass(), JsonUtils::getPropAccessors);
        for (final Map.Entry<String, Method> accessor : accessors.entrySet()) {
            final String key = accessor.getKey();
            // setAccessible is needed because a public method on a non-public class cannot
            // otherwise be invoked reflectively.
            final Method method = accessor.getValue();
            // bypass access modifiers
            method.setAccessible(true);

            // invoke method to write out into JSON string
            final Object value;
            try {
                // A getter that throws ends the whole serialization with IllegalStateException.
                value = method.invoke(obj, (Object[])null);
            } catch (final ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot invoke method", ex);
            }
            // Null-valued properties are dropped, so they never appear as keys in the output.
            if (value != null) {
                // only add non-null value property
                ret.put(key, value);
            }
        }
        return ret;
    }

    /**
     * Gets all accessor methods of a class.
     *
     * @param clazz
     *     the class to be scanned. Only public accessors will be returned; inherited accessors are included unless the
     *     class is an enum or loaded by the bootstrap class loader.
     *
     * @return map of property names and their accessor methods, sorted by name.
     *
     * @throws IllegalArgumentException
     *     argument is null.
     */
    public static Map<String, Method> getPropAccessors(final Class<?> clazz) {
        Validators.notNull(clazz, "clazz");

        // iterate class methods, and find out the empty parameters getter methods
        final Map<String, Method> ret = new TreeMap<>();
        // JDK bootstrap classes (null class loader) and enums are scanned only for their declared
        // methods, which skips the inherited getters of Object and Enum.
        final boolean includeSuperClass = !clazz.isEnum() && clazz.getClassLoader() != null;
        final Method[] methods = includeSuperClass ? clazz.getMethods() : clazz.getDeclaredMethods();
        for (final Method method : methods) {
            if (!Modifier.isPublic(method.getModifiers())) {
                // note: only public methods are allowed
                continue;
            }

            final String name = method.getName();
            String key;
            if (name.startsWith("get")) {
                // getClass and getDeclaringClass are excluded so the Class object is never
                // serialized.
                if (!"getClass".equals(name) && !"getDeclaringClass".equals(name)) {
                    key = name.substring(3);
                } else {
                    // An empty key fails the length check below, so the method is skipped.
                    key = "";
                }
            } else if (name.startsWith("is")) {
                // Any "is" method matches, whatever its return type, for example isEmpty.
                key = name.substring(2);
            } else {
                // neither "get" nor "is" property, ignore
                key = "";
            }

            // The uppercase check rejects names like "getter" or "island"; the zero-parameter
            // check rejects overloads that take arguments.
            if (key.length() > 0 && Character.isUpperCase(key.charAt(0)) && method.getParameterTypes().length == 0) {
                // only handle pure get/is methods
                if (key.length() == 1) {
                    key = key.toLowerCase();
                } else {
                    // Only the first letter is lowered, so getURL gives "uRL" and isActive gives
                    // "active".
                    key = key.substring(0, 1).toLowerCase() + key.substring(1);
                }
                // When getX and isX both exist, whichever comes later in method order wins the
                // key.
                ret.put(key, method);
            }
        }
        return ret;
    }

    /**
     * Private class that stores constants.
     */
    private static class Constants {
        /**
         * JsonFactory instance that could be shared by any thread.
         */
        static final JsonFactory FACTORY = createJsonFactory();

        /**
         * DefaultPrettyPrinter that could be shared by any thread, for the sake of only used as factory.
         */
        static final DefaultPrettyPrinter PRETTY = createDefaultPretty();
    }

    /**
     * {@link com.fasterxml.jackson.core.util.DefaultPrettyPrinter.Indenter Indenter} implementation adding a new line
     * and two spaces per level as an indentation, written in chunks of at most 64 spaces.
     */
    private static class NewLineIndent implements DefaultPrettyPrinter.Indenter {
        /**
         * The max count of spaces written at once.
         */
        static final int SPACE_COUNT = 64;

        /**
         * The buffer of spaces as an indentation.
         */
        static final char[] SPACES = new char[SPACE_COUNT];

        /**
         * Initializes {@link #SPACES} with spaces.
         */
        static void initOnce() {
            Arrays.fill(SPACES, ' ');
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void writeIndentation(final JsonGenerator jsonGenerator, int level) throws IOException {
            jsonGenerator.writeRaw('\n');

            // Doubles the level, giving two spaces per level: level 40 becomes 80, written as 64
            // spaces then 16.
            level += level;
            while (level > SPACE_COUNT) {
                jsonGenerator.writeRaw(SPACES, 0, SPACE_COUNT);
                // The loop stops at exactly 64, so the final write never exceeds the buffer
                // length.
                level -= SPACES.length;
            }
            jsonGenerator.writeRaw(SPACES, 0, level);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final boolean isInline() {
            // not inline, as named
            return false;
        }
    }
}
