/*
 * Static helpers that turn loosely typed values (plain objects, strings, arrays, collections and
 * org.json values) into booleans, numbers, strings, arrays, lists and JSON, and test them for
 * null, blank or non-positive values. The converters catch parse failures, log them at SEVERE and
 * return null; the primitive wrappers then turn that null into a -1 sentinel, or into false for
 * booleans. The JSON builders check the bracket shape of the text before parsing, first as given
 * and then trimmed. It also joins values, builds query strings, compares versions, reads streams
 * and formats dates. The only shared state is the logger and the constants, so calls need no
 * particular order.
 */
package com.zoho.platformai.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every method works on its arguments alone.
 */
public class CommonUtil {

	/**
	 * The -1 "default" values are returned when a conversion yields nothing; for example, getInt
	 * and getStringLength return INT_DEFAULT for null or unparsable input. Because of this, a real
	 * -1 cannot be told apart from a failure.
	 */
	public static final int INT_DEFAULT = -1;
	public static final long LONG_VALUE_DEFAULT = -1l;
	public static final float FLOAT_VALUE_DEFAULT = -1f;
	public static final double DOUBLE_VALUE_DEFAULT = -1d;

	/**
	 * The 0 "empty" values are the thresholds in isValidInt and isValidLong, which accept only
	 * values strictly greater than them.
	 */
	public static final int INT_EMPTY = 0;
	public static final long LONG_VALUE_EMPTY = 0l;
	public static final float FLOAT_VALUE_EMPTY = 0f;
	public static final double DOUBLE_VALUE_EMPTY = 0d;

	/**
	 * The 1 "valid" values are the lowest accepted value or length: isInValidJSON rejects a length
	 * below INT_VALID, and isValidDouble rejects a value below DOUBLE_VALUE_VALID.
	 */
	public static final int INT_VALID = 1;
	public static final long LONG_VALUE_VALID = 1l;
	public static final float FLOAT_VALUE_VALID = 1f;
	public static final double DOUBLE_VALUE_VALID = 1d;

	public static final int DEFAULT_LENGTH_IN_INT = -1;
	public static final long DEFAULT_LENGTH_IN_LONG = -1l;
	public static final float DEFAULT_LENGTH_IN_FLOAT = -1f;
	public static final double DEFAULT_LENGTH_IN_DOUBLE = -1d;

	public static final int EMPTY_LENGTH_IN_INT = 0;
	public static final long EMPTY_LENGTH_IN_LONG = 0l;
	public static final float EMPTY_LENGTH_IN_FLOAT = 0f;
	public static final double EMPTY_LENGTH_IN_DOUBLE = 0d;

	public static final int VALID_LENGTH_IN_INT = 1;
	public static final long VALID_LENGTH_IN_LONG = 1l;
	public static final float VALID_LENGTH_IN_FLOAT = 1f;
	public static final double VALID_LENGTH_IN_DOUBLE = 1d;

	public static final int STRING_DEFAULT_LENGTH_IN_INT = -1;
	public static final long STRING_DEFAULT_LENGTH_IN_LONG = -1l;

	public static final int STRING_EMPTY_LENGTH_IN_INT = 0;
	public static final long STRING_EMPTY_LENGTH_IN_LONG = 0l;

	/**
	 * The StringBuilder and StringBuffer checks treat a length below this value, that is 0, as
	 * invalid.
	 */
	public static final int STRING_VALID_LENGTH_IN_INT = 1;
	public static final long STRING_VALID_LENGTH_IN_LONG = 1l;

	public static final int DEFAULT_START_IN_INT = 0;
	public static final long DEFAULT_START_IN_LONG = 0l;

	/**
	 * Sets the size of the array built by getStringArray(String): the value goes in slot 0 and the
	 * other four slots stay null.
	 */
	public static final int DEFAULT_ARRAY_LENGTH_IN_INT = 5;
	public static final long DEFAULT_ARRAY_LENGTH_IN_LONG = 5l;

	/**
	 * Every caught exception in this class is logged here at SEVERE, with the class name as the
	 * message.
	 */
	private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

	public static boolean isPrimitive(Class classType) {
		boolean is_primitive = false;
		if (classType != null) {
			is_primitive = classType.isPrimitive();
		}
		return is_primitive;
	}

	/*
	 * --------------------------------------------------------- To check boolean values
	 * ---------------------------------------------------------
	 */
	public static Boolean getBoolean(Object booleanObj) {
		// Starts at false, so a null input gives false rather than null.
		Boolean value = false;
		try {
			if (booleanObj instanceof Boolean booleanValue) {
				value = booleanValue;
			} else if (booleanObj instanceof String str) {
				// Boolean.valueOf gives true only for "true" in any letter case; "yes", "1" or ""
				// all give false.
				value = Boolean.valueOf(str);
			} else if (booleanObj != null) {
				// Any other object goes through toString, so a StringBuilder holding "TRUE" gives
				// true.
				String str = booleanObj.toString();
				value = Boolean.valueOf(str);
			}
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
		}
		return value;
	}

	public static Boolean getBoolean(String booleanStr) {
		// Unlike the Object overload, a null string gives null here, and the boolean wrappers map
		// that to false.
		Boolean value = null;
		if (booleanStr != null) {
			try {
				value = Boolean.valueOf(booleanStr);
			} catch (Exception exp) {
				LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
			}
		}
		return value;
	}

	public static boolean getBooleanValue(Object booleanObj) {
		Boolean value = getBoolean(booleanObj);
		if (value == null) {
			return false;
		}
		return value.booleanValue();
	}

	public static boolean getBooleanValue(Boolean booleanObj) {
		boolean value = false;
		if (booleanObj == null) {
			value = false;
		} else {
			value = booleanObj.booleanValue();
		}
		return value;
	}

	public static boolean getBooleanValue(String booleanStr) {
		Boolean value = getBoolean(booleanStr);
		return getBooleanValue(value);
	}

	/**
	 * A null input becomes false through getBoolean(Object), so this returns true for null.
	 */
	public static boolean getBooleanNotValue(Object booleanObj) {
		Boolean value = getBoolean(booleanObj);
		if (value == null) {
			return false;
		}
		return !value.booleanValue();
	}

	/**
	 * Null counts as false here, so the negation returns true for null.
	 */
	public static boolean getBooleanNotValue(Boolean booleanObj) {
		boolean value = false;
		if (booleanObj == null) {
			value = false;
		} else {
			value = booleanObj.booleanValue();
		}
		return !value;
	}

	/*
	 * --------------------------------------------------------- 2 To check integer values
	 * ---------------------------------------------------------
	 */
	// String value to Integer value
	public static Integer getInteger(Object integerObj) // No I18N
	{
		Integer value = null;
		try {
			if (integerObj instanceof Integer integerValue) // No I18N
			{
				value = integerValue;
			} else if (integerObj instanceof String str) {
				// Integer.valueOf takes only a plain decimal integer, so "12.0" or " 5" throws and
				// gives null.
				value = Integer.valueOf(str);
			} else if (integerObj != null) {
				// Other numbers go through toString: Long 5 becomes "5" and gives 5, but Double
				// 5.0 becomes "5.0", fails to parse and gives null after logging.
				String str = integerObj.toString();
				value = Integer.valueOf(str);
			}
		} catch (NumberFormatException numExp) {
			LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), numExp);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
		}
		return value;
	}

	public static int getInt(Object integerObj) // No I18N
	{
		// A null or unparsable input comes back as INT_DEFAULT (-1).
		Integer value = getInteger(integerObj);
		if (value == null) {
			return INT_DEFAULT;
		}
		return value.intValue();
	}

	public static int getInt(Integer integerObj) {
		int value = -1;
		if (integerObj == null) {
			value = INT_DEFAULT;
		} else {
			value = integerObj.intValue();
		}
		return value;
	}
	/*
	 * --------------------------------------------------------- To check long values
	 * ---------------------------------------------------------
	 */
	// String value to Long value

	public static Long getLong(Object longObj) {
		Long value = null;
		try {
			if (longObj instanceof Long longValue) {
				value = longValue;
			} else if (longObj instanceof String str) {
				// A string with a decimal point is parsed as a double and cast, which cuts toward
				// zero: "12.9" gives 12 and "-3.7" gives -3.
				if (str.contains(".")) {
					value = (long) Double.parseDouble(str);
				} else {
					value = Long.valueOf(str);
				}
			} else if (longObj instanceof Number longValue) {
				// Any other Number is narrowed the same way, so Integer 7 gives 7 and Double 2.9
				// gives 2.
				value = longValue.longValue();
			} else if (longObj != null) {
				String str = longObj.toString();
				// Non-numeric objects are parsed from their toString text and give null when that
				// fails.
				value = Long.valueOf(str);
			}
		} catch (NumberFormatException numExp) {
			LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), numExp);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
		}
		return value;
	}

	public static long getLongValue(Object longObj) {
		// A null input or a failed parse becomes LONG_VALUE_DEFAULT (-1).
		Long value = getLong(longObj);
		if (value == null) {
			return LONG_VALUE_DEFAULT;
		}
		return value.longValue();
	}

	public static long getLongValue(Long longObj) {
		long value = 0;
		if (longObj == null) {
			value = LONG_VALUE_DEFAULT;
		} else {
			value = longObj.longValue();
		}
		return value;
	}

	public static Long getLong(String longStr) {
		Long value = null;
		if (longStr != null) {
			try {
				// This overload does not take the decimal-point path, so "12.9" fails here and
				// gives null, while getLong(Object) would give 12.
				value = Long.valueOf(longStr);
			} catch (NumberFormatException numExp) {
				LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), numExp);
			} catch (Exception exp) {
				LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
			}
		}
		return value;
	}

	public static long getLongValue(String longStr) {
		Long value = getLong(longStr);
		return getLongValue(value);
	}

	/*
	 * --------------------------------------------------------- To check double values
	 * ---------------------------------------------------------
	 */
	// String value to Double value
	public static Double getDouble(Object doubleObj) // No I18N
	{
		Double value = null;
		try {
			if (doubleObj instanceof Double doubleValue) // No I18N
			{
				value = doubleValue;
			} else if (doubleObj instanceof String str) {
				// Double.valueOf accepts forms such as "1e3" and "NaN", so a NaN result can come
				// back; isDouble screens it out.
				value = Double.valueOf(str);
			} else if (doubleObj != null) {
				// An Integer 3 becomes "3" and then 3.0.
				String str = doubleObj.toString();
				value = Double.valueOf(str);
			}
		} catch (NumberFormatException numExp) {
			LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), numExp);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
		}
		return value;
	}

	public static double getDoubleValue(Object doubleObj) // No I18N
	{
		// Null or unparsable input gives DOUBLE_VALUE_DEFAULT (-1.0).
		Double value = getDouble(doubleObj);
		if (value == null) {
			return DOUBLE_VALUE_DEFAULT;
		}
		return value.doubleValue();
	}

	public static Double getDouble(String doubleStr) {
		Double value = null;
		if (doubleStr != null) {
			try {
				value = Double.valueOf(doubleStr);
			} catch (NumberFormatException numExp) {
				LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), numExp);
			} catch (Exception exp) {
				LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
			}
		}
		return value;
	}

	public static double getDoubleValue(String doubleStr) {
		Double value = getDouble(doubleStr);
		return getDoubleValue(value);
	}

	/*
	 * --------------------------------------------------------- To check string values
	 * ---------------------------------------------------------
	 */
	public static String getString(Object stringObj) {
		String string = null;
		if (stringObj instanceof String string1) {
			string = string1;
		} else if (stringObj != null) {
			string = stringObj.toString();
		}
		return string;
	}

	public static String getString(int index, Object objects) {
		// Array.get works on any array type and boxes primitive elements; a non-array argument or
		// an index out of range throws to the caller.
		Object object = Array.get(objects, index);
		String string = getString(object);
		return string;
	}

	public static String getString(int index, Object[] objects) {
		// The index is not checked, so an index out of range throws.
		Object object = objects[index];
		String string = getString(object);
		return string;
	}

	public static String getString(CharSequence delimter, Collection collection) {
		String string = null;
		// A null delimiter, a null collection or an empty collection gives null rather than "".
		// String.join needs every element to be a CharSequence.
		if (delimter != null && collection != null && !collection.isEmpty()) {
			string = String.join(delimter, collection);
		}
		return string;
	}

	public static String getString(String delimter, Collection collection) {
		String string = getString((CharSequence) delimter, collection);
		return string;
	}

	public static int getStringLength(String string) {
		// Only null maps to -1; an empty string is valid here and gives 0.
		return isValid(string) ? string.length() : INT_DEFAULT;
	}

	public static StringBuffer getStringBuffer(String delimter, Object[] objects) {
		StringBuffer stringBuffer = null;
		// Needs a non-empty delimiter and an array of positive length; otherwise it returns null.
		if (isValidString(delimter)) {
			int length = getArrayLength(objects);
			if (isValidArray(length, objects)) {
				stringBuffer = new StringBuffer();
				Object object = objects[0];
				// A null or empty element adds nothing, but the delimiter is still written, so
				// {"a", null, "c"} with "," gives "a,,c".
				if (isValidString(object)) {
					stringBuffer.append(object);
				}
				// The delimiter is written before each element after the first, so there is no
				// trailing delimiter.
				for (int i = 1; i < length; i += 1) {
					stringBuffer.append(delimter);
					object = objects[i];
					if (isValidString(object)) {
						stringBuffer.append(object);
					}
				}
			}
		}
		return stringBuffer;
	}

	public static StringBuilder getStringBuilder(String delimter, Object[] objects) {
		StringBuilder stringBuilder = null;
		// Same joining rules as getStringBuffer, built on a StringBuilder instead.
		if (isValidString(delimter)) {
			int length = getArrayLength(objects);
			if (isValidArray(length, objects)) {
				stringBuilder = new StringBuilder();
				Object object = objects[0];
				if (isValidString(object)) {
					stringBuilder.append(object);
				}
				for (int i = 1; i < length; i += 1) {
					stringBuilder.append(delimter);
					object = objects[i];
					if (isValidString(object)) {
						stringBuilder.append(object);
					}
				}
			}
		}
		return stringBuilder;
	}

	public static String getString(String delimter, Object[] objects) {
		StringBuffer stringBuffer = getStringBuffer(delimter, objects);
		// getString(Object) turns the buffer into text, and a null buffer, from an invalid
		// delimiter or array, gives null.
		return getString(stringBuffer);
	}

	public static String getString(String delimter, String[] stringArray) {
		StringBuffer stringBuffer = getStringBuffer(delimter, stringArray);
		return getString(stringBuffer);
	}

	public static String[] getStringArray(String string) {
		String[] strArray = new String[DEFAULT_ARRAY_LENGTH_IN_INT];
		// Only slot 0 is filled; for example, "x" gives {"x", null, null, null, null}, so callers
		// must not count on the array length.
		strArray[0] = string;
		return strArray;
	}

	public static String[] getStringArray(Object stringObj) {
		String[] strArray = null;
		if (stringObj instanceof String[] strings) {
			// A String[] is returned as the same array, not a copy.
			strArray = strings;
		} else if (stringObj instanceof Object[] arr) {
			// Any other object array is converted element by element with toString, and null
			// elements stay null.
			strArray = getStringArray(arr);
		} else {
			// Primitive arrays and non-array values are handled by getStringArrayFromObject.
			strArray = getStringArrayFromObject(stringObj);
		}
		return strArray;
	}

	public static String[] getStringArray(Object[] objects) {
		String[] strArray = null;
		if (objects instanceof String[]) {
			strArray = (String[]) objects;
		} else if (objects != null) {
			int length = objects.length;
			// An empty array gives null rather than an empty array.
			if (length > 0) {
				strArray = new String[length];
				for (int index = 0; index < length; index += 1) {
					String string = getString(index, objects);
					strArray[index] = string;
				}
			}
		}
		return strArray;
	}

	public static String[] getStringArrayFromObject(Object object) {
		String[] strArray = null;
		if (object != null) {
			boolean is_array = object.getClass().isArray();
			if (is_array) {
				Class componentType = object.getClass().getComponentType();
				boolean is_primitive = isPrimitive(componentType);
				// Only primitive arrays are converted, for example int[]{1, 2} gives {"1", "2"};
				// an object array reaching this method gives null.
				if (is_primitive) {
					int length = Array.getLength(object);
					if (length > 0) {
						strArray = new String[length];
						for (int i = 0; i < length; i += 1) {
							String string = getString(i, object);
							strArray[i] = string;
						}
					}
				}
			} else {
				// A single non-array value is wrapped by getStringArray(String), so Integer 42
				// gives {"42", null, null, null, null}.
				String string = getString(object);
				strArray = getStringArray(string);
			}
		}
		return strArray;
	}

	public static String[] getStringArrayCommaSeperated(Object stringObj) {
		String[] stringValues = getStringArray(",", stringObj);
		return stringValues;
	}

	public static String[] getStringArray(String delimter, Object stringObj) {
		// A null object gives a null string and so a null result.
		String stringValue = getString(stringObj);
		return getStringArray(delimter, stringValue);
	}

	public static String[] getStringArray(String delimter, String stringValue) {
		String[] stringValues = null;
		if (isValidString(stringValue)) {
			// split takes a regular expression, so delimiters such as "." or "|" match as
			// patterns, not as literal characters. Trailing empty parts are dropped: "a,b,," gives
			// {"a", "b"}.
			stringValues = stringValue.split(delimter);
		}
		return stringValues;
	}

	/*
	 * --------------------------------------------------------- To check null values
	 * ---------------------------------------------------------
	 */
	public static boolean isInValid(Object object) {
		return (object == null);
	}

	public static boolean isValid(Object object) {
		return !isInValid(object);
	}

	/*
	 * --------------------------------------------------------- To check null object values
	 * ---------------------------------------------------------
	 */
	public static boolean isValidObject(Object object) {
		return isValid(object);
	}

	/*
	 * --------------------------------------------------------- To check availability of boolean
	 * values ---------------------------------------------------------
	 */
	public static boolean isValidBoolean(boolean booleanValue) {
		// Returns the value itself, so only true counts as valid.
		return booleanValue;
	}

	public static boolean isInValidBoolean(boolean booleanValue) {
		return !booleanValue;
	}

	public static boolean isValidBoolean(Boolean booleanValue) {
		// Null is neither valid nor invalid: this and isInValidBoolean(Boolean) both return false
		// for null.
		if (booleanValue == null) {
			return false;
		}
		return isValidBoolean(booleanValue.booleanValue());
	}

	public static boolean isInValidBoolean(Boolean booleanValue) {
		if (booleanValue == null) {
			return false;
		}
		return isInValidBoolean(booleanValue.booleanValue());
	}

	/*
	 * --------------------------------------------------------- To check availability of integer
	 * values ---------------------------------------------------------
	 */
	public static boolean isValidInt(int intValue) {
		// Accepts only strictly positive values; 0 and every negative value, including the -1
		// sentinel, are rejected.
		return ((intValue > INT_EMPTY));
	}

	public static boolean isValidInteger(Integer intValue) {
		if (intValue == null) {
			return false;
		}
		return isValidInt(intValue);
	}

	/*
	 * --------------------------------------------------------- To check availability of long
	 * values ---------------------------------------------------------
	 */
	public static boolean isValidLong(long longValue) {
		return ((longValue > LONG_VALUE_EMPTY));
	}

	public static boolean isValidLong(Long longValue) {
		if (longValue == null) {
			return false;
		}
		return isValidLong(longValue.longValue());
	}

	/*
	 * --------------------------------------------------------- To check availability of double
	 * values ---------------------------------------------------------
	 */
	public static boolean isValidDouble(double doubleValue) {
		// Written as "not below 1", so 1.0 and above pass, 0.5 fails, and NaN passes because every
		// comparison with NaN is false.
		return (!(doubleValue < DOUBLE_VALUE_VALID));
	}

	public static boolean isDouble(Double doubleValue) {
		return ((doubleValue != null) && (!doubleValue.isNaN()));
	}

	public static boolean isValidDouble(Double doubleValue) {
		// Null and NaN are rejected first, so the NaN case of the primitive check is never reached
		// from here.
		return ((!isDouble(doubleValue)) ? (false) : isValidDouble(doubleValue.doubleValue()));
	}

	/*
	 * --------------------------------------------------------- To check availability of string
	 * values ---------------------------------------------------------
	 */

	public static boolean isValidString(Object stringValue) {
		// Only null and the empty String are invalid; any other object, even an empty
		// StringBuilder passed as Object, counts as valid.
		return ((stringValue == null) || ("".equals(stringValue)) ? (false) : (true));
	}

	public static boolean isInValidString(Object stringValue) {
		return ((stringValue == null) || ("".equals(stringValue)));
	}

	public static boolean isValidString(String stringValue) {
		return ((stringValue == null) || (stringValue.isEmpty())) ? (false) : (true);
	}

	public static boolean isValidStringValue(String stringValue) {
		// Also rejects the literal text "null", which often comes from calling toString on a null
		// value.
		return (isValidString(stringValue) && (!"null".equals(stringValue)));
	}

	public static boolean isInValidStringValue(String stringValue) {
		return (isInValidString(stringValue) || ("null".equals(stringValue)));
	}

	public static boolean isInValidString(StringBuilder stringValue) {
		// Any builder with length 0, or a null one, is invalid.
		return (stringValue == null) || (stringValue.length() < STRING_VALID_LENGTH_IN_INT);
	}

	public static boolean isValidString(StringBuilder stringValue) {
		return ((stringValue == null) || (stringValue.length() < STRING_VALID_LENGTH_IN_INT)) ? (false)
				: (true);
	}

	public static boolean isInValidString(StringBuffer stringValue) {
		return (stringValue == null) || (stringValue.length() < STRING_VALID_LENGTH_IN_INT);
	}

	public static boolean isValidString(StringBuffer stringValue) {
		return ((stringValue == null) || (stringValue.length() < STRING_VALID_LENGTH_IN_INT)) ? (false)
				: (true);
	}

	/*
	 * --------------------------------------------------------- To check availability of JSONObject
	 * values ---------------------------------------------------------
	 */
	public static Boolean isJSON(Object object) {
		// Returns true for any non-null object; the content is not checked.
		return isValid(object);
	}

	public static Boolean isNotJSON(Object object) {
		return isInValid(object);
	}

	public static boolean isInValidJSON(int length, Object object) {
		// Looks only at the given length; the object argument is not used.
		return (length < INT_VALID);
	}

	public static boolean isValidJSON(int length) {
		boolean is_valid = false;
		if (length > INT_EMPTY) {
			is_valid = true;
		}
		return is_valid;
	}

	public static boolean isValidJSONArray(String jsonStr) {
		// Checks only the first and last characters, without trimming or parsing, so " [1]" is
		// false and "[oops]" is true.
		if ((jsonStr != null) && (jsonStr.startsWith("["))
				&& (jsonStr.endsWith("]"))) {
			return true;
		}
		return false;
	}

	public static boolean isValidJSONArray(Object jsonObj) {
		boolean is_valid = false;
		// A JSONArray instance always passes, even when empty; other objects are checked through
		// their text.
		if (jsonObj instanceof JSONArray) {
			is_valid = true;
		} else if (jsonObj instanceof String) {
			String jsonStr = (String) jsonObj;
			is_valid = isValidJSONArray(jsonStr);
		} else if (jsonObj != null) {
			String jsonStr = jsonObj.toString();
			is_valid = isValidJSONArray(jsonStr);
		}
		return is_valid;
	}

	public static Boolean isInValidJSONArray(JSONArray array) {
		// Null gives true. For a non-null array the result is whether its own length is below 1,
		// so an empty array gives true.
		Boolean isInValid = isNotJSON(array);
		if (isInValidBoolean(isInValid)) {
			int length = array.length();
			isInValid = isInValidJSON(length, array);
		}
		return isInValid;
	}

	public static boolean isValidJSONArray(JSONArray array) {
		boolean is_valid = false;
		if (array != null) {
			int length = array.length();
			is_valid = isValidJSON(length);
		}
		return is_valid;
	}

	/**
	 * The reverse rule to the single-argument version: a null array gives false here, and a
	 * non-null one is judged by the length passed in, not by its own length.
	 */
	public static Boolean isInValidJSONArray(int length, JSONArray array) {
		boolean isValid = false;
		if (isValid(array)) {
			isValid = isInValidJSON(length, array);
		}
		return isValid;
	}

	public static boolean isValidJSONArray(int length, JSONArray array) {
		boolean is_valid = false;
		if (isValid(array)) {
			is_valid = isValidJSON(length);
		}
		return is_valid;
	}

	public static boolean isValidJSONObject(String jsonStr) {
		// Same shape check as isValidJSONArray(String), using braces.
		if ((jsonStr != null) && (jsonStr.startsWith("{"))
				&& (jsonStr.endsWith("}"))) {
			return true;
		}
		return false;
	}

	public static boolean isValidJSONObject(Object jsonObj) {
		boolean is_valid = false;
		if (jsonObj instanceof JSONObject) {
			is_valid = true;
		} else if (jsonObj instanceof String) {
			String jsonStr = (String) jsonObj;
			is_valid = isValidJSONObject(jsonStr);
		} else if (jsonObj != null) {
			String jsonStr = jsonObj.toString();
			is_valid = isValidJSONObject(jsonStr);
		}
		return is_valid;
	}

	public static boolean isValidJSONObject(JSONObject object) {
		boolean is_valid = false;
		// Valid only when the object is non-null and has at least one key.
		if (isValid(object)) {
			int length = object.length();
			is_valid = isValidJSON(length);
		}
		return is_valid;
	}

	public static boolean isValidJSONObject(int length, JSONObject object) {
		boolean is_valid = false;
		if (isValid(object)) {
			is_valid = isValidJSON(length);
		}
		return is_valid;
	}

	public static boolean isUrl(String url) {
		// Any non-empty string passes; the text is not checked as a URL.
		if (isValidString(url)) {
			return true;
		}
		return false;
	}

	public static boolean isValidUrl(String url) {
		return isUrl(url);
	}

	/*
	 * --------------------------------------------------------- 2.1 To check arrays ---------------------------------------------------------
	 */
	public static boolean isValidArrayList(List arrayList) {
		// Null and empty lists are invalid.
		if ((arrayList != null) && (!arrayList.isEmpty())) {
			return true;
		}
		return false;
	}

	/*
	 * Calendar to string ( MM/DD/YYYY hh:mm format)
	 */
	public static String dateToString(Calendar cal) {
		String month = "";
		String date = "";
		String hour = "";
		String minute = "";
		// Calendar.MONTH counts from 0, so 1 is added; for example, MONTH 2 becomes "03".
		int date_temp = cal.get(Calendar.MONTH) + 1;
		String year = Integer.toString(cal.get(Calendar.YEAR));
		if (date_temp < 10) {
			month = "0" + date_temp;
		} else {
			month = Integer.toString(cal.get(Calendar.MONTH) + 1);
		}
		date_temp = cal.get(Calendar.DATE);
		if (date_temp < 10) {
			date = "0" + date_temp;
		} else {
			date = Integer.toString(cal.get(Calendar.DATE));
		}
		// HOUR_OF_DAY gives a 24-hour value, and each field below 10 is padded with a leading "0",
		// so minute 5 becomes "05". The year is not padded.
		date_temp = cal.get(Calendar.HOUR_OF_DAY);
		if (date_temp < 10) {
			hour = "0" + date_temp;
		} else {
			hour = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
		}
		date_temp = cal.get(Calendar.MINUTE);
		if (date_temp < 10) {
			minute = "0" + date_temp;
		} else {
			minute = Integer.toString(cal.get(Calendar.MINUTE));
		}
		return (month + "/" + date + "/" + year + " " + hour + ":" + minute);
	}

	/*
	 * --------------------------------------------------------- To create JSONArray Object
	 * ---------------------------------------------------------
	 */
	public static JSONArray constructJSONArray(String jsonStr) {
		JSONArray array = null;
		try {
			// A null string throws on this call; the outer catch logs it and the method returns
			// null.
			if ((jsonStr.startsWith("[")) && (jsonStr.endsWith("]"))) {
				try {
					array = new JSONArray(jsonStr);
				} catch (JSONException jsonExp) {
					LOGGER.log(Level.SEVERE, CommonUtil.class.getName(),
							jsonExp);
				}
			} else {
				// The string is trimmed only when the untrimmed form fails the bracket test, so "
				// [1,2]  " still parses.
				String trimmedJsonStr = jsonStr.trim();
				if ((trimmedJsonStr.startsWith("["))
						&& (trimmedJsonStr.endsWith("]"))) {
					try {
						// Text that passes the bracket test but is not valid JSON is logged and
						// gives null.
						array = new JSONArray(trimmedJsonStr);
					} catch (JSONException jsonExp) {
						LOGGER.log(Level.SEVERE, CommonUtil.class.getName(),
								jsonExp);
					}
				}
			}
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
		}
		return array;
	}

	public static JSONArray getJSONArray(Object jsonObj) {
		JSONArray array = null;
		if (jsonObj instanceof JSONArray jsonArray) {
			array = jsonArray;
		} else if (jsonObj instanceof JSONArray otherArray) {
			array = new JSONArray(otherArray);
		} else if (jsonObj instanceof String jsonStr) {
			array = constructJSONArray(jsonStr);
		} else if (jsonObj != null) {
			// Other objects are parsed from their toString text, so a List of strings whose text
			// is [a, b] is parsed as a JSON array if it is valid JSON.
			String jsonStr = jsonObj.toString();
			array = constructJSONArray(jsonStr);
		}
		return array;
	}

	public static JSONArray getJSONArray(String jsonStr) {
		if (jsonStr == null) {
			return null;
		}
		return constructJSONArray(jsonStr);
	}

	public static JSONArray getJSONArray(String[] array) {
		JSONArray jsonArray = null;
		// A null or empty array gives null rather than an empty JSONArray.
		if ((array != null) && (array.length > INT_EMPTY)) {
			jsonArray = new JSONArray();
			for (int i = 0; i < array.length; i += 1) {
				// Null elements are skipped, so the result can be shorter than the input: {"a",
				// null} gives ["a"].
				if (array[i] != null) {
					jsonArray.put(array[i]);
				}
			}
		}
		return jsonArray;
	}

	public static int getJSONArrayLength(JSONArray array) {
		// Null gives -1 and an empty array gives 0, so callers can tell the two cases apart.
		int length = -1;
		if (isValid(array)) {
			length = array.length();
		}
		return length;
	}

	/*
	 * --------------------------------------------------------- Creation of JSONObject object from String value
	 * ---------------------------------------------------------
	 */
	public static JSONObject constructJSONObject(String jsonStr) {
		JSONObject object = null;
		try {
			// Same flow as constructJSONArray: test the text as given, then trimmed, and return
			// null after logging on a null string, a brace mismatch or a parse error.
			if ((jsonStr.startsWith("{")) && (jsonStr.endsWith("}"))) {
				try {
					object = new JSONObject(jsonStr);
				} catch (JSONException jsonExp) {
					LOGGER.log(Level.SEVERE, CommonUtil.class.getName(),
							jsonExp);
				}
			} else {
				String trimmedJsonStr = jsonStr.trim();
				if ((trimmedJsonStr.startsWith("{"))
						&& (trimmedJsonStr.endsWith("}"))) {
					try {
						object = new JSONObject(trimmedJsonStr);
					} catch (JSONException jsonExp) {
						LOGGER.log(Level.SEVERE, CommonUtil.class.getName(),
								jsonExp);
					}
				}
			}
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
		}
		return object;
	}

	/*
	 * --------------------------------------------------------- To create the JSONObject object ---------------------------------------------------------
	 */
	public static JSONObject getJSONObject(Object jsonObj) {
		JSONObject object = null;
		// A JSONObject is returned as the same instance.
		if (jsonObj instanceof JSONObject jsonObject) {
			object = jsonObject;
		} else if (jsonObj instanceof JSONObject) {
			object = new JSONObject(jsonObj.toString());
		} else if (jsonObj instanceof String jsonStr) {
			object = constructJSONObject(jsonStr);
		} else if (jsonObj != null) {
			String jsonStr = jsonObj.toString();
			object = constructJSONObject(jsonStr);
		}
		return object;
	}

	public static JSONObject getJSONObject(String jsonStr) {
		if (jsonStr == null) {
			return null;
		}
		return constructJSONObject(jsonStr);
	}

	public static int getJSONObjectLength(JSONObject object) {
		// Null gives -1; otherwise the number of keys.
		int length = -1;
		if (isValid(object)) {
			length = object.length();
		}
		return length;
	}

	public static String getModuleNameForCRM(String module) {
		// Matching ignores letter case but returns a fixed spelling: "leads" gives "Leads", and
		// any other name, such as "Deals", gives "Revenue". A null module throws.
		return (module.equalsIgnoreCase("Leads")) ? "Leads"
				: (module.equalsIgnoreCase("Contacts")) ? "Contacts"
						: (module.equalsIgnoreCase("Potentials")) ? "Potentials"
								: "Revenue";
	}

	/*
	 * --------------------------------------------------------- To check availability of array sizes
	 * ---------------------------------------------------------
	 */
	public static boolean isValidArray(Object object) {
		boolean is_valid = false;
		try {
			if (object != null) {
				// Array.getLength throws for a non-array; the catch logs it and the result stays
				// false.
				int length = Array.getLength(object);
				is_valid = isValidInt(length);
			}
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exception);
		}
		return is_valid;
	}

	public static boolean isValidArray(Object[] objects) {
		boolean is_valid = false;
		if (isValid(objects)) {
			int length = objects.length;
			// Valid only for a non-null array with at least one element.
			is_valid = isValidInt(length);
		}
		return is_valid;
	}

	public static boolean isValidArray(int length, Object[] objects) {
		boolean is_valid = false;
		if (isValid(objects)) {
			// Uses the length passed in, which lets getStringBuffer reuse the length it already
			// read.
			is_valid = isValidInt(length);
		}
		return is_valid;
	}

	/*
	 * --------------------------------------------------------- To check iterator ---------------------------------------------------------
	 */
	public static boolean isValidIterator(Iterator iterator) {
		boolean is_valid = false;
		if (isValid(iterator)) {
			// Only hasNext is called, so no element is consumed.
			if (iterator.hasNext()) {
				is_valid = true;
			}
		}
		return is_valid;
	}

	/*
	 * --------------------------------------------------------- To check the availability of hash map values ---------------------------------------------------------
	 */
	public static boolean isValidHashMap(HashMap paramMap) {
		// Null and empty maps are invalid.
		if ((isValid(paramMap)) && (!paramMap.isEmpty())) {
			return true;
		}
		return false;
	}

	// To convert the json array into HashSet
	public static HashSet<String> convertJsonArrayToHashSet(JSONArray input_array) throws JSONException {
		// Each element is stored as its toString text, so duplicates collapse and the number 1 and
		// the string "1" become one entry. A null array throws.
		HashSet ids = new HashSet();
		int input_length = input_array.length();
		for (int i = 0; i < input_length; i += 1) {
			ids.add(input_array.get(i).toString());
		}
		return ids;
	}

	// To convert hashsaet to String
	public static String converHashSetToString(HashSet input) {
		String result = "";
		Iterator iterator = input.iterator();
		while (iterator.hasNext()) {
			String id = iterator.next().toString();
			// The result is used as the "nothing yet" marker, so empty ids at the start are
			// dropped: {"", "b"} gives "b". Order follows the set's iteration order.
			result = "".equals(result) ? id : result + "," + id;
		}
		return result;
	}

	// To convert the json array into a comma separated String
	public static String convertJsonArrayToString(JSONArray input_array) throws JSONException {
		String result = "";
		int input_length = input_array.length();
		for (int i = 0; i < input_length; i += 1) {
			String value = input_array.get(i).toString();
			// Same joining as converHashSetToString, but in array order: [1, "x", 2] gives
			// "1,x,2".
			result = "".equals(result) ? value : result + "," + value;
		}
		return result;
	}

	/*
	 * --------------------------------------------------------- To return the length of the array ---------------------------------------------------------
	 */
	public static int getArrayLength(Object[] objects) {
		// Null gives -1, which isValidArray(int, Object[]) then rejects.
		int length = -1;
		if (isValid(objects)) {
			length = objects.length;
		}
		return length;
	}

	public static String ArrayListToString(ArrayList<String> list) {
		String result = "";
		// An empty list gives ""; a null list throws.
		if (list.size() == 0) {
			return result;
		} else {
			result = list.get(0);
		}
		for (int i = 1; i < list.size(); i += 1) {
			result += "," + list.get(i);
		}
		return result;
	}

	public static List CommaSeperatedStringToList(String inputString){
		// The input is split on ",", so "a,b" gives ["a", "b"]; null or "" gives a null array and
		// so a null list.
		String[] stringArray = getStringArrayCommaSeperated(inputString);
		List list = StringArrayToList(stringArray);
		return list;
	}

	public static List StringArrayToList(String[] stringArray){
		List list = null;
		if(isValid(stringArray)){
			// Arrays.asList returns a fixed-size list backed by the array, so add and remove throw
			// UnsupportedOperationException.
			list = Arrays.asList(stringArray);
		}
		return list;
	}
	
	// converting the jsonarray to arraylist
	public static ArrayList convertJsonArrayToArrayList(JSONArray input_array) throws JSONException {
		ArrayList list = new ArrayList();
		// A null or empty JSON array gives an empty list rather than null.
		if (isValidJSONArray(input_array)) {
			for (int i = 0; i < input_array.length(); i += 1) {
				list.add(input_array.getString(i));
			}
		}
		return list;
	}

	/*
	 * Used to remove duplicate email ids from array
	 */
	public static String[] removeExistingEmail(String[] emailArray) throws Exception {
		// Only exact, case-sensitive duplicates are removed. The output order follows the HashSet,
		// not the input, and a null array throws.
		HashSet set = new HashSet();
		int len = emailArray.length;
		for (int i = 0; i < len; i += 1) {
			set.add(emailArray[i]);
		}
		String uniquelist[] = new String[set.size()];
		int i = 0;
		for (Iterator it = set.iterator(); it.hasNext();) {
			// The array is sized from the set, so each unique value, including one null, fills
			// exactly one slot.
			uniquelist[i++] = (String) it.next();
		}
		return uniquelist;
	}

	/*
	 * // Jsonobject to query
	 */
	public static StringBuilder jsonToQuery(JSONObject paramJson) {
		StringBuilder query = null;
		if (paramJson != null) {
			query = new StringBuilder();
			for (Iterator<String> keys = paramJson.keys(); keys.hasNext();) {
				String key = keys.next();
				String value = paramJson.optString(key);
				// Keys whose value reads as an empty string are skipped. The rest are written
				// verbatim as key=value pairs joined by '&', in the JSON object's key order.
				if (!"".equals(value)) {
					if ((query != null) && (query.length() > 0)) {
						query.append('&');
					}
					query.append(key);
					query.append('=');
					query.append(value);
				}
			}

		}
		return query;
	}

	/**
	 * Compares version numbers having atleast 2 digits
	 * 
	 * @return true if version is equal or greater than the requested version
	 */
	public static boolean compareVersion(String version, String supportedVersion) {
		boolean isHigher = false;
		if (isValidString(version) && isValidString(supportedVersion)) {
			// The split uses an escaped dot because split takes a regular expression.
			String[] v1 = version.split("\\.");
			String[] v2 = supportedVersion.split("\\.");
			// Pads a one- or two-part version with "0" so indexes 1 and 2 exist.
			if (v1.length < 3) {
				String[] v1Copy = new String[3];
				System.arraycopy(v1, 0, v1Copy, 0, v1.length);
				v1 = v1Copy;
				v1[2] = "0";
				if (v1[1] == null) {
					v1[1] = "0";
				}
			}

			// Compares major, then minor, then patch, and equal versions count as supported. For
			// example, "2.5" against "2.4.9" pads to 2.5.0 and is true because 5 > 4, while "2.4"
			// against "2.4.1" gives 0 >= 1, which is false.
			if (Integer.parseInt(v1[0]) > Integer.parseInt(v2[0])) {
				isHigher = true;
			} else if (Integer.parseInt(v1[0]) == Integer.parseInt(v2[0]) && Integer.parseInt(v1[1]) > Integer.parseInt(v2[1])) {
				isHigher = true;
			} else if (Integer.parseInt(v1[0]) == Integer.parseInt(v2[0]) && Integer.parseInt(v1[1]) == Integer.parseInt(v2[1]) && Integer.parseInt(v1[2]) >= Integer.parseInt(v2[2])) {
				isHigher = true;
			}
		}

		return isHigher;

	}

	/**
	 * Check if String array contains the string.
	 * 
	 * @param videoMapKeys
	 * @param keyVal
	 * @return
	 */
	public static boolean contains(String[] videoMapKeys, String keyVal) {
		// Uses equals on each element, so a null element throws, while a null keyVal simply never
		// matches.
		for (int i = 0; i < videoMapKeys.length; i += 1) {
			if (videoMapKeys[i].equals(keyVal)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Read the input stream as bytes
	 * 
	 * @param byteLen
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static byte[] readBytes(int byteLen, InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// Reads in chunks of at most 512 KiB, so a large byteLen never allocates a buffer of that
		// full size.
		final int maxReadBufferSize = 512 * 1024;

		int numBytes = -1;
		byte[] buffer = new byte[maxReadBufferSize];
		// Each read asks only for what is still needed, so no more than byteLen bytes are taken.
		// For example, 1,000,000 asks first for 524,288 and then for the rest. The loop ends early
		// at end of stream, so the result can be shorter than byteLen, and byteLen <= 0 reads
		// nothing.
		while (byteLen > 0 && (numBytes = is.read(buffer, 0, (byteLen > buffer.length) ? buffer.length : byteLen)) != -1) {
			bos.write(buffer, 0, numBytes);
			byteLen = byteLen - numBytes;
		}

		return bos.toByteArray();
	}

	/**
	 * Check if Long type values are equal
	 * 
	 * @param val1
	 * @param val2
	 * @return
	 */
	public static boolean isEqual(Long val1, Long val2) {
		// Compares values rather than references; a null on either side gives false, even when
		// both are null.
		if (val1 != null && val2 != null && val1.compareTo(val2) == 0) {
			return true;
		}
		return false;
	}

	public static JSONObject removeTokenFromResponse(String response, String accessToken) throws Exception {
		try {
			if (response != null) {
				// Removes each literal "access_token=<token>" occurrence before parsing.
				response = response.replace("access_token=" + accessToken, "");
				return new JSONObject(response);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " exception ", e);
		}
		// A failed parse in the try is logged, and then the same modified text is parsed again
		// here, so the exception still reaches the caller.
		return new JSONObject(response);
	}

	/**
	 * Builds a query string from the map's params; collection and map values are converted to JSON
	 *
	 * @param paramMap
	 * @return
	 * @throws Exception
	 */

	public static String mapToJSON(HashMap paramMap) throws Exception {
		String query = null;
		if (paramMap != null) {
			Set valKeys = paramMap.keySet();
			Iterator valItr = valKeys.iterator();
			JSONObject obj = new JSONObject();
			while (valItr.hasNext()) {
				// Keys must be Strings, or the cast throws ClassCastException.
				String param = (String) valItr.next();
				Object value = iterateObj(paramMap.get(param));
				if (value != null) {
					// Null values are skipped. Collection and map values are appended as JSON
					// text, so {a=1, b=[x, y]} gives a=1&b=["x","y"] in HashMap order. Returns
					// null for a null or empty map, or when every value is null.
					query = (query != null) ? query + "&" + param + "=" + value : param + "=" + value;
				}
			}
		}
		return query;
	}

	public static Object iterateObj(Object message) throws Exception {
		// Recurses, so nested lists and maps become nested JSONArray and JSONObject values; map
		// keys are stored as their toString text.
		if (message instanceof Collection) {
			Collection collection = (Collection) message;
			Iterator itr = collection.iterator();
			JSONArray collectionArr = new JSONArray();
			while (itr.hasNext()) {
				Object value = itr.next();
				collectionArr.put(iterateObj(value));
			}
			return collectionArr;
		} else if (message instanceof Map) {
			Map map = (Map) message;
			Set keySet = map.keySet();
			Iterator keyItr = keySet.iterator();
			JSONObject mapObj = new JSONObject();
			while (keyItr.hasNext()) {
				Object key = keyItr.next();
				Object value = map.get(key);
				mapObj.put(key.toString(), iterateObj(value));
			}
			return mapObj;
		} else {
			return message;
		}
	}

	public static String removeAllTrailingComma(String content) {

		// Remove a trailing comma
		if (content.endsWith(",")) {
			// Each replaceAll removes a single comma at the very end, so at most two are removed
			// in all: "a,,," gives "a,". Text without a trailing comma is returned unchanged.
			content = content.replaceAll(",$", "");
		}

		// Remove a second trailing comma, if any
		return content = content.replaceAll(",$", "");

	}

	public static String getDayDateString(ZoneId zone) {
		// Current time in the given timezone
		String dateTime = "";
		Instant instant = Instant.now();
		// The same instant is used for the date and the weekday, so both always describe the same
		// day in the zone. The result has the form "<weekday> MM-dd-yyyy".
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM-dd-yyyy");
		dateTime = instant.atZone(zone).format(formatter);
		// Day of week
		String currentDayOfWeekValue = getDayString(instant.atZone(zone).getDayOfWeek().getValue());
		return (currentDayOfWeekValue + " " + dateTime);
	}

	public static String getCurrentDateTimeString() {
		Long milli = System.currentTimeMillis();
		return getDateStringFromMill(milli);
	}

	public static String getDateStringFromMill(Long milli) {
		// SimpleDateFormat uses the JVM default time zone, unlike getDayDateString, which takes
		// the zone as an argument. A null milli throws when it is unboxed.
		DateFormat obj = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Date res = new Date(milli);
		return obj.format(res);
	}

	public static String getDayString(int i) {
		switch (i) {
		case 1:
			return "Monday";
		case 2:
			return "Tuesday";
		case 3:
			return "Wednesday";
		case 4:
			return "Thursday";
		case 5:
			return "Friday";
		case 6:
			return "Saturday";
		case 7:
			return "Sunday";
		default:
			// Any value outside 1 to 7 gives an empty string.
			return "";
		}
	}

	public static void putIfNotNull(JSONObject jsonObject, String key, Object value) {
		// Only null is skipped; empty strings and JSONObject.NULL are still put. The JSONObject
		// itself must be non-null.
		if (isValid(value)) {
			jsonObject.put(key, value);
		}
	}

	public static <T> List<T> getListFromObject(Object obj, Class<T> type) {
		List<T> list = new ArrayList<>();
		if (obj instanceof List) {
			for (Object o : (List<?>) obj) {
				// Each element is cast to type, so a mismatch throws ClassCastException. Null
				// elements pass the cast.
				list.add(type.cast(o));
			}
		} else if (obj instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) obj;
			for (int i = 0; i < jsonArray.length(); i++) {
				Object val = jsonArray.opt(i);
				list.add(type.cast(val));
			}
		} else if (obj instanceof String) {
			String str = (String) obj;
			// A String that is empty gives a null array, which is treated as having no
			// elements.
			String[] strArray = getStringArrayCommaSeperated(str);
			// Commas split the string, so "a,b" gives ["a", "b"]; type must accept String.
			for (String s : (strArray != null) ? strArray : new String[0]) {
				list.add(type.cast(s));
			}
		} else if (obj != null && obj.getClass().isArray()) {
			int length = Array.getLength(obj);
			for (int i = 0; i < length; i++) {
				// Array.get boxes primitive elements, so an int[] needs Integer.class as type.
				// Null and any other object give an empty list.
				Object element = Array.get(obj, i);
				list.add(type.cast(element));
			}
		}
		return list;
	}

}
