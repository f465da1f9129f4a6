/*
 * Keeps sets of favourite integer ids in named SharedPreferences files, one file per entity kind,
 * storing each id under its decimal string as both key and int value. getFavoritesStorageFor hands
 * out a single instance per name from a static map. Each method reopens the preferences through
 * the application context, and commit writes the change before returning.
 */
package dk.tallazo.coop.generic.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FavoritesStorage {
	public static final String BUTIK_FAVORITES_STORAGE = "favorits.butik";
	public static final String OPSKRIFT_FAVORITES_STORAGE = "favorits.opskrifter";

	private static Map<String, FavoritesStorage> storageCache = new HashMap<String, FavoritesStorage>();
	private String mStorage;

	public FavoritesStorage(String storage) {
		mStorage = storage;
	}

	/**
	 * Creates the instance on first request and returns the same one afterwards, for example for
	 * BUTIK_FAVORITES_STORAGE.
	 */
	public static FavoritesStorage getFavoritesStorageFor(String entity) {
		if (!storageCache.containsKey(entity)) {
			storageCache.put(entity, new FavoritesStorage(entity));
		}

		return storageCache.get(entity);
	}

	public void add(Integer id) {
		Context ctx = MyApplication.getInstance().getApplicationContext();
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(
				mStorage, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Key and value hold the same id, so contains and remove can look it up by
		// String.valueOf(id).
		editor.putInt(String.valueOf(id), id);
		editor.commit();
	}

	public void remove(Integer id) {
		Context ctx = MyApplication.getInstance().getApplicationContext();
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(
				mStorage, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(String.valueOf(id));
		editor.commit();
	}

	public Collection<Integer> getAll() {
		Context ctx = MyApplication.getInstance().getApplicationContext();
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(
				mStorage, Context.MODE_PRIVATE);
		Map<String, ?> all = sharedPreferences.getAll();
		// The cast holds only while every entry in the file was written by add as an int.
		Collection<Integer> values = (Collection<Integer>) all.values();
		return values;
	}

	public boolean contains(Integer id) {
		Context ctx = MyApplication.getInstance().getApplicationContext();
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(
				mStorage, Context.MODE_PRIVATE);
		return sharedPreferences.contains(String.valueOf(id));
	}

	/**
	 * Adds the id if it is absent and removes it if present; calling it twice restores the
	 * original state.
	 */
	public void toggle(Integer id) {
		boolean contains = contains(id);
		if (contains) {
			remove(id);
		} else {
			add(id);
		}
	}

}
