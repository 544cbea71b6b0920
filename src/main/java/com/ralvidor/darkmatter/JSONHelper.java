/*
 * Converts Java objects to JSON text, and JSON back into objects, by reflection over their
 * instance fields. Writing goes from Dump to DumpJSON for plain objects, or to constructJSON and
 * constructJSONArray for maps and lists, which recurse into one another. Every scalar is written
 * as a string, and kept nulls become the JSON_NULL marker that Dump swaps for a bare null. Reading
 * goes through Make, which fills a new instance field by field, and through MakeMap and MakeList
 * for collections, which parse those strings back to the declared types. Most failures on one
 * field, key or element are printed or swallowed, and only that entry is skipped.
 */
package com.ralvidor.darkmatter;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHelper {
    /**
     * Text written in place of the quoted marker by Dump, producing a bare JSON null.
     */
    public static final String TINYJSON_NULL = "null";
    /**
     * Marker string the writers store for a null field, map value or list item when nulls are
     * kept. A real string value equal to it would also turn into null in Dump's output.
     */
    public static final String JSON_NULL = "_B$_nul_A$_";

    /**
     * Compact output, with null map values and list items kept as JSON null.
     */
    public static String Dump(Object object) {
        return Dump(object, false, false);
    }

    public static String Dump(Object object, boolean pretty) {
        return Dump(object, pretty, false);
    }

    /**
     * Picks a builder by runtime type: a List goes to constructJSONArray, a Map to constructJSON,
     * and anything else to field reflection through DumpJSON. A null object returns the empty
     * string. A failed pretty print does too, since toString(2) can throw and output keeps its
     * initial value.
     */
    public static String Dump(Object object, boolean pretty, boolean excludeNulls) {
        String output = "";

        // Each method here starts by logging its own name at debug level through DarkMatter.Log.
        DarkMatter.Log(Log.DEBUG, "JSONHelper.Dump", "", null);

        if (object != null) {
            if (object instanceof List) {
                JSONArray json = constructJSONArray(object, excludeNulls);
                if (pretty) {
                    try {
                        // Indents each nesting level by two spaces.
                        output = json.toString(2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    output = json.toString();
                }
            }

            else if (object instanceof Map) {
                JSONObject json = constructJSON(object, excludeNulls);
                if (pretty) {
                    try {
                        output = json.toString(2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    output = json.toString();
                }
            }

            else {
                // Plain objects go through the one-argument DumpJSON, whose default leaves null
                // fields out.
                JSONObject json = DumpJSON(object);
                if (pretty) {
                    try {
                        output = json.toString(2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    output = json.toString();
                }
            }

            // JSONObject cannot hold a true null value, so nulls are stored as the
            // JSON_NULL placeholder string; here the quoted placeholder is replaced
            // with a bare JSON null
            if (excludeNulls == false) {
                output = output.replace("\"" + JSON_NULL + "\"", TINYJSON_NULL);
            }
        }

        return output;
    }

    /**
     * Defaults to leaving out null fields, so a null String field is absent rather than written.
     */
    public static JSONObject DumpJSON(Object object) {
        return DumpJSON(object, true);
    }

    /**
     * Writes each non-static field declared on the object's own class under its field name; a Map
     * input goes to constructJSON instead. Returns null for a null object.
     */
    public static JSONObject DumpJSON(Object object, boolean excludeNulls) {
        JSONObject json = null;

        DarkMatter.Log(Log.DEBUG, "JSONHelper.DumpJSON", "", null);

        if (object != null) {
            // maps are constructed directly instead of through their fields
            if (object instanceof Map) {
                return constructJSON(object, excludeNulls);
            }

            json = new JSONObject();

            for (Field field : GetAllFields(object.getClass())) {
                // Needed so private fields can be read. Without it, field.get throws
                // IllegalAccessException and the catch below skips the field.
                field.setAccessible(true);
                try {
                    Type genericType = field.getGenericType();
                    Class<?> fieldType = field.getType();

                    // is primitive type
                    if (fieldType.equals(String.class) || fieldType.isPrimitive() || fieldType.isEnum() || isBoxedPrimitive(fieldType)) {
                        // Scalars are stored as text: an int 5 becomes "5" and an enum becomes its
                        // toString, which Make and MakeMap parse back with valueOf.
                        String value = JSON_NULL;
                        Object objValue = field.get(object);
                        if (objValue != null) {
                            // "" is a true value we want to send to json
                            value = String.valueOf(objValue); 
                        }
                        // With excludeNulls true, a null scalar is skipped entirely; otherwise the
                        // marker is put so the key stays present.
                        if (objValue != null || excludeNulls == false) {
                            json.put(field.getName(), value);
                        }
                    }

                    // is list or map
                    else if (genericType instanceof ParameterizedType) {
                        ParameterizedType pt = (ParameterizedType) genericType;
                        Object value = field.get(object);

                        // The choice rests only on the number of type arguments: any one-argument
                        // generic field is written as an array, and any two-argument one as an
                        // object. A value of another kind makes the builder return null, which
                        // leaves the key out.
                        if (pt.getActualTypeArguments().length == 1) {
                            // it's a List<>
                            json.put(field.getName(), constructJSONArray(value, excludeNulls));
                        }
                        else if (pt.getActualTypeArguments().length == 2) {
                            // it's a Map<,>
                            json.put(field.getName(), constructJSON(value, excludeNulls));
                        }
                    }

                    // is a complex type, written through its own fields as Make reads it; a null
                    // one, and an inner class's reference to its outer object, are omitted
                    else if (!fieldType.equals(Object.class) && !field.isSynthetic()) {
                        json.put(field.getName(), DumpJSON(field.get(object), excludeNulls));
                    }

                } catch (Exception e) {
                    // A failure on one field is printed and that field is skipped; the remaining
                    // fields are still written.
                    e.printStackTrace();
                }
            }
        }

        return json;
    }

    /**
     * Builds a JSONObject from a Map and returns an existing JSONObject unchanged. A List only
     * gets a debug log and yields an empty object, and any other type yields null.
     */
    private static JSONObject constructJSON(Object mapObject, boolean excludeNulls) {
        DarkMatter.Log(Log.DEBUG, "JSONHelper.constructJSON", "", null);

        // just in case
        if (mapObject instanceof JSONObject) {
            return (JSONObject) mapObject;
        }

        JSONObject json = new JSONObject();

        // just in case
        if (mapObject instanceof List) {
            DarkMatter.Log(Log.DEBUG, "JSONHelper.constructJSON", "Error tried to create a JSON Object with a list should be JSON Array", null);
        }

        // process map object
        else if (mapObject instanceof Map) {
            // The raw cast lets keys and values of any type be read.
            Map<Object, Object> map = (Map) mapObject;

            try {
                // process each key/value pair
                for (Map.Entry<Object, Object> pair : map.entrySet()) {
                    // Keys are stringified, so the Integer key 1 and the String key "1" land on
                    // the same JSON key, and the later entry in iteration order wins.
                    String key = String.valueOf(pair.getKey());

                    // A value of any other class, such as a plain object, matches none of the
                    // branches below and is left out.
                    if (pair.getValue() != null) {
                        // is JSONObject/JSONArray
                        if (pair.getValue() instanceof JSONObject) {
                            json.put(key, (JSONObject) pair.getValue());
                        }
                        else if (pair.getValue() instanceof JSONArray) {
                            json.put(key, (JSONArray) pair.getValue());
                        }

                        // is primitive type
                        else if (pair.getValue() instanceof String || pair.getValue().getClass().isPrimitive() || pair.getValue().getClass().isEnum() || isBoxedPrimitive(pair.getValue().getClass())) {
                            // Stored as text, as the field writer does, so Double 2.5 becomes
                            // "2.5".
                            json.put(key, String.valueOf(pair.getValue()));
                        }

                        // leftover --->
                        // is list or map
                        else if (pair.getValue() instanceof List) {
                            json.put(key, constructJSONArray(pair.getValue(), excludeNulls));
                        }
                        else if (pair.getValue() instanceof Map) {
                            json.put(key, constructJSON(pair.getValue(), excludeNulls));
                        }
                    }
                    else if (excludeNulls == false) {
                        // Keeps the key, holding the marker that Dump turns into a bare null.
                        json.put(key, JSON_NULL);
                    }
                }
            } catch (Exception e) {
                // The try wraps the whole loop, so one failing put ends it and the entries after
                // it are missing from the result.
                e.printStackTrace();
            }
        }

        // is unknown type
        else {
            return null;
        }

        return json;
    }

    /**
     * Builds a JSONArray from a List in the list's order, recursing into nested lists and maps.
     * Any non-List argument, a JSONArray included, returns null.
     */
    public static JSONArray constructJSONArray(Object listObject, boolean excludeNulls) {
        JSONArray json = new JSONArray();

        // process list object
        if (listObject instanceof List) {
            List<Object> list = (List) listObject;

            try {
                // process each item
                for (Object item : list) {
                    // With excludeNulls true, null items are dropped and later indices shift down.
                    // Otherwise the marker keeps each position, so [a, null, b] stays three items
                    // long.
                    if (item != null) {
                        // is JSONObject/JSONArray
                        if (item instanceof JSONObject) {
                            json.put((JSONObject) item);
                        }
                        else if (item instanceof JSONArray) {
                            json.put((JSONArray) item);
                        }

                        // is primitive type
                        if (item instanceof String || item.getClass().isPrimitive() || item.getClass().isEnum() || isBoxedPrimitive(item.getClass())) {
                            // Scalars are appended as strings, so Integer 3 becomes "3".
                            json.put(String.valueOf(item));
                        }

                        // leftover --->
                        // is list or map
                        else if (item instanceof List) {
                            json.put(constructJSONArray(item, excludeNulls));
                        }
                        else if (item instanceof Map) {
                            json.put(constructJSON(item, excludeNulls));
                        }
                    }
                    else if (excludeNulls == false) {
                        json.put(JSON_NULL);
                    }
                }
            } catch (Exception e) {
                // As in constructJSON, one failure ends the loop and the items after it are not
                // appended.
                e.printStackTrace();
            }
        }

        // is unknown type
        else {
            // possible error, should only have a JSONObject, JSONArray, or List or Map object type for this function
            return null;
        }

        return json;
    }

    // private helper methods
    private static List<Field> GetAllFields(Class<?> type) {
        DarkMatter.Log(Log.DEBUG, "JSONHelper.GetAllFields", "", null);

        // Only fields declared directly on this class are collected, so inherited fields are
        // neither dumped nor filled by Make. Static fields are skipped so class-level constants
        // are not treated as data.
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Builds a list from a JSONArray. Elements are added only when the element type is String or
     * Object, so any other element type yields an empty list. A null array returns null.
     */
    public static <T> List<T> MakeList(Class<T> type, JSONArray jarray) {
        DarkMatter.Log(Log.DEBUG, "JSONHelper.MakeList", "", null);

        // check null
        if (jarray == null) {
            return null;
        }

        // create new list
        List<T> arr = new ArrayList<>();

        // process JSONArray
        for (int i = 0; i < jarray.length(); i++) {
            try {
                // An element whose get or conversion throws is skipped by the empty catch, so the
                // list can come out shorter than the array.
                Object value = jarray.get(i);

                // primitive types
                if (type.equals(String.class)) {
                    arr.add((T)value);
                }
                else if (type.equals(Object.class)) {
                    // Nested objects and arrays become Map and List values recursively, so
                    // [{"a":"1"}] becomes a list holding a map from a to "1". Scalars and
                    // JSONObject.NULL are added as get returns them.
                    if (value.getClass().isAssignableFrom(JSONObject.class) || value.getClass().equals(JSONObject.class)) {
                        value = MakeMap(Object.class, (JSONObject)value);
                    }
                    else if (value.getClass().isAssignableFrom(JSONArray.class) || value.getClass().equals(JSONArray.class)) {
                        value = MakeList(Object.class, (JSONArray)value);
                    }
                    arr.add((T)value);
                }
            } catch (Exception e) {
            }
        }

        // return new list
        return arr;
    }

    /**
     * Builds a String-keyed map from a JSONObject, converting each value to type. A null object
     * returns null, and a key whose value fails to convert is left out rather than failing the
     * whole map.
     */
    public static <T> Map<String, T> MakeMap(Class<T> type, JSONObject json) {
        DarkMatter.Log(Log.DEBUG, "JSONHelper.MakeMap", "", null);

        // check null
        if (json == null) {
            return null;
        }

        // get the generic type first param for complex
        Type genericType = type.getGenericSuperclass();

        // create a new instance
        Map<String, T> map = new HashMap<>();

        // iterate through each key
        Iterator<String> iterator = json.keys();
        // This catch only sees what the inner catches do not. It ends the loop and returns the
        // keys converted so far.
        try {
            // primitive types
            if (type.equals(String.class)) {
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    // Values are kept as text, so numbers and booleans come back as strings such
                    // as "5" and "true".
                    String value = json.optString(name, null);
                    map.put(name, (T) value);
                }
            }
            else if (type.equals(Byte.class) || type.equals(byte.class)) {
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    String value = json.optString(name, null);
                    if (value != null) {
                        try {
                            // Parses the text the writers produce, so "12" becomes 12. Text out of
                            // byte range, such as "300", throws and the key is dropped.
                            map.put(name, (T) Byte.valueOf(Byte.parseByte(value)));
                        } catch (Exception e) {
                        }
                    }
                }
            }
            else if (type.equals(Short.class) || type.equals(short.class)) {
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    String value = json.optString(name, null);
                    if (value != null) {
                        try {
                            map.put(name, (T) Short.valueOf(value));
                        } catch (Exception e) {
                        }
                    }
                }
            }
            else if (type.equals(Integer.class) || type.equals(int.class)) {
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    String value = json.optString(name, null);
                    if (value != null) {
                        try {
                            // Text like "5.0" is not an integer literal, so valueOf throws and the
                            // key is skipped.
                            map.put(name, (T) Integer.valueOf(value));
                        } catch (Exception e) {
                        }
                    }
                }
            }
            else if (type.equals(Long.class) || type.equals(long.class)) {
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    String value = json.optString(name, null);
                    if (value != null) {
                        try {
                            map.put(name, (T) Long.valueOf(value));
                        } catch (Exception e) {
                        }
                    }
                }
            }
            else if (type.equals(Float.class) || type.equals(float.class)) {
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    String value = json.optString(name, null);
                    if (value != null) {
                        try {
                            map.put(name, (T) Float.valueOf(value));
                        } catch (Exception e) {
                        }
                    }
                }
            }
            else if (type.equals(Double.class) || type.equals(double.class)) {
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    String value = json.optString(name, null);
                    if (value != null) {
                        try {
                            map.put(name, (T) Double.valueOf(value));
                        } catch (Exception e) {
                        }
                    }
                }
            }
            else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    String value = json.optString(name, null);
                    if (value != null) {
                        try {
                            // Only "true", in any letter case, gives true; any other text gives
                            // false instead of an error, so the key is always kept.
                            map.put(name, (T) Boolean.valueOf(value));
                        } catch (Exception e) {
                        }
                    }
                }
            }
            else if (type.equals(Character.class) || type.equals(char.class)) {
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    String value = json.optString(name, null);
                    if (value != null) {
                        // Empty text has no character to take, so the key is left out. Longer text
                        // keeps only its first character, so "ab" gives 'a'.
                        if (value.isEmpty() == false) {
                            try {
                                map.put(name, (T) Character.valueOf(value.charAt(0)));
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            // enum type
            else if (type.isEnum()) {
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    String value = json.optString(name, null);
                    if (value != null) {
                        try {
                            // valueOf matches the constant name exactly; an unknown name throws
                            // inside invoke and the key is skipped.
                            Method valueOf = type.getDeclaredMethod("valueOf", String.class); // name of enum
                            Object enumValue = valueOf.invoke(null, value);
                            if (enumValue != null && enumValue instanceof Enum) {
                                map.put(name, (T) enumValue);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // list or map like type
            else if (genericType instanceof ParameterizedType && (type.isAssignableFrom(List.class) || type.isAssignableFrom(Map.class)) ) {
                ParameterizedType pt = (ParameterizedType) genericType;

                if (pt.getActualTypeArguments().length == 1) {
                    // it's a List<>
                    Class<T> itemType = (Class) pt.getActualTypeArguments()[0]; // get the list template argument type
                    while (iterator.hasNext()) {
                        String name = iterator.next();
                        JSONArray value = json.optJSONArray(name);
                        if (value != null) {
                            try {
                                map.put(name, (T)MakeList(itemType, value));
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                else if (pt.getActualTypeArguments().length == 2) {
                    // it's a Map<,>
                    Class<T> valueType = (Class) pt.getActualTypeArguments()[1]; // get the map template argument type
                    while (iterator.hasNext()) {
                        String name = iterator.next();
                        JSONObject value = json.optJSONObject(name);
                        if (value != null) {
                            try {
                                map.put(name, (T)MakeMap(valueType, value));
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            // else if the class is instance of JSONObject
            else if (type.equals(JSONObject.class) || type.equals(JSONArray.class)) {
                // Each raw value from get is stored without conversion.
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    try {
                        Object value = json.get(name);
                        map.put(name, (T)value);
                    } catch (Exception e) {
                    }
                }
            }

            // type of generic object
            else if (type.equals(Object.class)) {
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    try {
                        Object value = json.get(name);

                        // JSONObject.NULL becomes a real null
                        if (value.equals(null)) {
                            value = null;
                        }
                        else if (value.getClass().isAssignableFrom(JSONObject.class) || value.getClass().equals(JSONObject.class)) {
                            // Recurses so that nested JSON becomes nested Map and List values.
                            value = MakeMap(Object.class, (JSONObject)value);
                        }
                        else if (value.getClass().isAssignableFrom(JSONArray.class) || value.getClass().equals(JSONArray.class)) {
                            value = MakeList(Object.class, (JSONArray)value);
                        }

                        map.put(name, (T)value);
                    } catch (Exception e) {
                    }
                }
            }

            // complex types
            else {
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    // getJSONObject sits outside the inner try. A key whose value is not an object
                    // therefore throws to the outer catch, and the remaining keys are not added.
                    JSONObject value = json.getJSONObject(name);
                    try {
                        // Each nested object is built through Make as a new instance of type.
                        map.put(name, (T)Make(type, value));
                    } catch (Exception e) {
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // return new instance
        return map;
    }

    /**
     * Creates an instance of type with its no-argument constructor and fills each declared field
     * present in json, converting from the string forms the writers produce. Fields absent from
     * json keep whatever the constructor set. Returns null when json is null or the instance
     * cannot be created.
     */
    public static <T> T Make(Class<T> type, JSONObject json) {
        DarkMatter.Log(Log.DEBUG, "JSONHelper.Make", "", null);

        // check null
        if (json == null) {
            return null;
        }

        // create a new instance
        T object;
        try {
            // newInstance needs an accessible no-argument constructor; without one, the outer
            // catch prints the error and returns null.
            object = type.newInstance();

            // iterate through each field

            for (Field field : GetAllFields(type)) {
                field.setAccessible(true);

                try {
                    Type genericType = field.getGenericType();
                    Class fieldType = field.getType();
                    String fieldName = field.getName();

                    // Absent keys are skipped, so the field keeps its constructed value instead of
                    // being cleared.
                    if (json.has(fieldName) == false) {
                        continue;
                    }

                    // primitive types
                    if (fieldType.equals(String.class)) {
                        String value = json.optString(fieldName, null);
                        if (value != null) {
                            field.set(object, value);
                        }
                    }
                    // primitive specific, boxed or not
                    else if (fieldType.isPrimitive() || isBoxedPrimitive(fieldType)) {
                        // A parse failure leaves the field as the constructor left it. For
                        // example, "abc" for an int field throws and the field is not set.
                        try {
                            if (fieldType.equals(Byte.class) || fieldType.equals(byte.class)) {
                                String value = json.optString(fieldName, null);
                                if (value != null) {
                                    // parseByte returns a primitive byte that field.set boxes, and
                                    // unboxes again for a byte field; "200" is out of range and
                                    // throws.
                                    field.set(object, Byte.parseByte(value));
                                }
                            } else if (fieldType.equals(Short.class) || fieldType.equals(short.class)) {
                                String value = json.optString(fieldName, null);
                                if (value != null) {
                                    field.set(object, Short.valueOf(value));
                                }
                            } else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
                                String value = json.optString(fieldName, null);
                                if (value != null) {
                                    field.set(object, Integer.valueOf(value));
                                }
                            } else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
                                String value = json.optString(fieldName, null);
                                if (value != null) {
                                    field.set(object, Long.valueOf(value));
                                }
                            } else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
                                String value = json.optString(fieldName, null);
                                if (value != null) {
                                    field.set(object, Float.valueOf(value));
                                }
                            } else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
                                String value = json.optString(fieldName, null);
                                if (value != null) {
                                    field.set(object, Double.valueOf(value));
                                }
                            } else if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
                                String value = json.optString(fieldName, null);
                                if (value != null) {
                                    // Only "true", in any letter case, sets true; any other text
                                    // sets false.
                                    field.set(object, Boolean.valueOf(value));
                                }
                            } else if (fieldType.equals(Character.class) || fieldType.equals(char.class)) {
                                String value = json.optString(fieldName, null);
                                if (value != null) {
                                    if (value.isEmpty() == false) {
                                        field.set(object, Character.valueOf(value.charAt(0)));
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    // enum type
                    else if (fieldType.isEnum()) {
                        String value = json.optString(fieldName, null);
                        if (value != null) {
                            try {
                                // Matches by exact constant name, the form DumpJSON writes for an
                                // enum that keeps the default toString.
                                Method valueOf = fieldType.getDeclaredMethod("valueOf", String.class); // name of enum
                                Object enumObj = valueOf.invoke(null, value);
                                if (enumObj != null && enumObj instanceof Enum) {
                                    field.set(object, enumObj);
                                }
                            } catch (Exception ex) {
                                // no such enum
                            }
                        }
                    }

                    // list or map
                    else if (genericType instanceof ParameterizedType && (fieldType.isAssignableFrom(List.class) || fieldType.isAssignableFrom(Map.class)) ) {
                        // As in DumpJSON, list versus map is chosen only by the count of type
                        // arguments.
                        ParameterizedType pt = (ParameterizedType) genericType;

                        if (pt.getActualTypeArguments().length == 1) {
                            // it's a List<>

                            JSONArray value = json.optJSONArray(fieldName);
                            if (value != null) {
                                // The element class comes from the field's declared type, so
                                // List<String> gives String.
                                Class itemType = (Class) pt.getActualTypeArguments()[0]; // get the list template argument type
                                List list = MakeList(itemType, value);
                                if (list != null) {
                                    try {
                                        field.set(object, list);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                        else if (pt.getActualTypeArguments().length == 2) {
                            // it's a Map<,>

                            JSONObject value = json.optJSONObject(fieldName);
                            if (value != null) {
                                Class valueType = (Class) pt.getActualTypeArguments()[1]; // get the second param, which is the template type
                                if (valueType != null) {
                                    Map map = MakeMap(valueType, value);
                                    if (map != null) {
                                        try {
                                            field.set(object, map);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // type of generic object
                    else if (fieldType.equals(Object.class)) {
                        // A JSONObject or JSONArray is converted into a Map or List; any other
                        // value, such as a string or JSON null, leaves the field unchanged.
                        Object value = json.get(fieldName);

                        // JSONObject
                        if (value.getClass().isAssignableFrom(JSONObject.class) || value.getClass().equals(JSONObject.class)) {
                            // A nested object becomes a map of generic values through MakeMap with
                            // Object.class.
                            Map map = MakeMap(Object.class, (JSONObject)value);
                            if (map != null) {
                                try {
                                    field.set(object, map);
                                } catch (Exception e) {
                                }
                            }
                        }
                        else if (value.getClass().isAssignableFrom(JSONArray.class) || value.getClass().equals(JSONArray.class)) {
                            List arr = MakeList(Object.class, (JSONArray)value);
                            if (arr != null) {
                                try {
                                    field.set(object, arr);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                    // complex type
                    else {
                        // optJSONObject gives null for a value that is not an object, and the
                        // field then stays unchanged. Otherwise Make recurses with the field's
                        // declared class.
                        JSONObject value = json.optJSONObject(fieldName);
                        if (value != null) {
                            Object complexObject = Make(fieldType, value);
                            if (complexObject != null) {
                                try {
                                    field.set(object, complexObject);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other failure on this field is printed, and the loop moves on to the
                    // next field.
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        // return new instance
        return object;
    }

    // private helper methods
    private static boolean isBoxedPrimitive(Class<?> type) {
        DarkMatter.Log(Log.DEBUG, "JSONHelper.isBoxedPrimitive", "", null);

        // Matches the eight wrapper classes, excluding Void and String; every caller tests String
        // separately.
        return type.equals(Boolean.class) || type.equals(Character.class) || type.equals(Byte.class) ||
               type.equals(Short.class) || type.equals(Integer.class) || type.equals(Long.class) ||
               type.equals(Float.class) || type.equals(Double.class);
    }
}
