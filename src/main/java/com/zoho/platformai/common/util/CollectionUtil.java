package com.zoho.platformai.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Util class for handling collections
 *  
 */
public class CollectionUtil {

	/**
	 * util method to add object to collection
	 * @param objectToAdd 
	 * @param collection 
	 * @return boolean
	 */
	public static boolean add(Object objectToAdd, Collection collection) {
		// Adds only when both the object and the collection pass CommonUtil.isValid, otherwise
		// returns false without touching the collection.
		if (CommonUtil.isValid(objectToAdd) && CommonUtil.isValid(collection)) {
			return collection.add(objectToAdd);
		}
		return false;
	}

	/**
	 * util method to add all object(s) to container
	 * @param collection 
	 * @param collectionContainer 
	 * @return boolean
	 */
	public static boolean add(Collection collection, Collection collectionContainer) {
		// Both collections must be valid; an empty source or target makes this a no-op that
		// returns false.
		if (CommonUtil.isValid(collection) && CommonUtil.isValid(collectionContainer)) {
			return collectionContainer.addAll(collection);
		}
		return false;
	}

	/**
	 * util method to get collection based on object and container
	 * @param collection 
	 * @param collectionContainer 
	 * @return collection
	 */
	public static Collection getCollection(Collection collection, Collection collectionContainer) {
		// Returns the source collection only when nothing was added and the container is invalid;
		// in every other case the container is returned, with the source merged in when both are
		// valid.
		return !add(collection, collectionContainer) && !CommonUtil.isValid(collectionContainer) ? collection
				: collectionContainer;
	}

	
	/**
	 * util method to get collection size
	 * @param itemCollection
	 * @return int
	 */
	public static int getSize(Collection itemCollection) {
		// Returns -1 rather than 0 for a collection that fails CommonUtil.isValid, so callers can
		// tell it apart from an empty one.
		return CommonUtil.isValid(itemCollection) ? itemCollection.size() : -1;
	}

	
	/**
	 * util method to check weather the given size is valid or not
	 * @param size
	 * @return boolean
	 */
	public static boolean isValidCollection(int size) {
		// Both -1 from getSize and 0 count as invalid.
		return size > 0;
	}

	
	/**
	 * util method to check weather the given collection is valid or not (collection's size is greater than zero)
	 * @param itemCollection
	 * @return boolean
	 */
	public static boolean isValid(Collection itemCollection) {
		final int size = getSize(itemCollection);
		return isValidCollection(size);
	}

	/**
	 * util method to check wether the given collection and size is valid or not (collection's and size are invalid if size is not greater than zero or collection is invalid)
	 * @param size
	 * @param itemCollection 
	 * @return boolean
	 */
	public static boolean isValid(int size, Collection itemCollection) {
		// The size is checked as given, not read from the collection, so it can disagree with the
		// collection's real size.
		return CommonUtil.isValid(itemCollection) && isValidCollection(size);
	}
	
	/**
	 * This util method is used to convert the JSONArray to list object.
	 * @param jArr
	 * @return ArrayList<Object>
	 * @throws JSONException
	 */
	public static ArrayList<Object> convertJSONArrayToList(JSONArray jArr) throws JSONException {
   		 ArrayList<Object> list = new ArrayList<>();  
		 // Throws NullPointerException on a null array; element values, including JSON nulls, are
		 // copied as stored.
		 int jArr_length = jArr.length();
		 for(int i = 0; i < jArr_length; i++) {
	        list.add(jArr.get(i));
		 }
		 return list;
    }
	
	/**
	 * This util method is used to convert the list object to JSONArray object.
	 * @param list
	 * @return JSONArray
	 */
	public static JSONArray convertListToJSONArray(Collection<Object> list) {
		 // The list's elements are wrapped by the org.json constructor.
		 return new JSONArray(list);
	}
	
	/**
	 * This util method is used to convert the set object to list object.
	 * @param set
	 * @return ArrayList
	 */
	public static ArrayList convertSetToList(Set<String> set) {
	    ArrayList<String> list_items = new ArrayList<>();
	    // Iteration order follows the set, so a HashSet gives no defined order.
	    set.forEach(item -> list_items.add(item));
	    return list_items;
	}
	
	/**
	 * Same check as isValid(Collection): true only for a non-empty, valid collection.
	 */
	public static boolean isValidCollection(Collection itemCollection) {
		final int size = getSize(itemCollection);
		return isValidCollection(size);
	}
	
	/**
	 * Same check as isValid(int, Collection).
	 */
	public static boolean isValidCollection(int size,Collection itemCollection) {
		return CommonUtil.isValid(itemCollection) && isValidCollection(size);
	}
}
