/*
 * Static wrapper over one private SharedPreferences file, holding primitives and Plan and User
 * objects stored as Gson JSON strings. Each setter opens an editor, writes one key and commits.
 * Each getter returns the caller's default when the key is absent, and the object getters return
 * null instead.
 */
package ir.oblenix.clubico.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import ir.oblenix.clubico.model.Plan;
import ir.oblenix.clubico.model.User;

public class AppPreferences  {
	
	/**
	 * Initialized when the class is first used, from G.context and G.PREFERENCES_NAME, so
	 * G.initializeApp must have run before any call here.
	 */
	private static SharedPreferences	preferences	= G.context.getSharedPreferences(G.PREFERENCES_NAME, Context.MODE_PRIVATE);

	public static void set(String key,String value) {
		SharedPreferences.Editor editor	= preferences.edit();
		editor.putString(key, value);
		// commit writes synchronously on the calling thread, and every setter below does the same.
		editor.commit();
	}
	
	public static void set(String key,int value) {
		SharedPreferences.Editor editor	= preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static void set(String key, float value) {
		SharedPreferences.Editor editor	= preferences.edit();
		editor.putFloat(key, value);
		editor.commit();
	}
	
	public static void setLong(String key,long value) {
		SharedPreferences.Editor editor	= preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static void set(String key,boolean value) {
		SharedPreferences.Editor editor	= preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
  	}
	
	public static String get(String key,String defaultValue) {
		return preferences.getString(key,defaultValue);
	}

	public static boolean get(String key,boolean defaultValue) {
		return preferences.getBoolean(key,defaultValue);
	}

	public static int get(String key,int defaultValue) {
		return preferences.getInt(key,defaultValue);
	}
	
	public static float get(String key, float defaultValue) {
		return preferences.getFloat(key,defaultValue);
	}
	
	public static long getLong(String key, long defaultValue) {
		return preferences.getLong(key,defaultValue);
	}

	public static Plan getPlan(String key){
		Gson gson = new Gson();
		String json = preferences.getString(key, null);
		if(json == null)
			return null;
		// Gson fills a Plan from the JSON. A value saved from a null plan is stored as the text
		// null and comes back as null.
		return gson.fromJson(json, Plan.class);
	}

	public static void setPlan(String key, Plan plan){
		SharedPreferences.Editor editor	= preferences.edit();
		Gson gson = new Gson();
		String json = gson.toJson(plan);
		editor.putString(key, json);
		editor.commit();
	}

	public static User getUser(String key){
		Gson gson = new Gson();
		String json = preferences.getString(key, null);
		if(json == null)
			return null;
		// Same scheme as getPlan with the User type. FragmentBase.isLogin reads the key user
		// through this method.
		return gson.fromJson(json, User.class);
	}

	public static void setUser(String key, User user){
		SharedPreferences.Editor editor	= preferences.edit();
		Gson gson = new Gson();
		String json = gson.toJson(user);
		editor.putString(key, json);
		editor.commit();
	}
}
