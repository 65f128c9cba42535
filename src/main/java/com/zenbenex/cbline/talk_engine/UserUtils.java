/*
 * Static helpers decide which channel users a listener can hear, using distance, language,
 * receiver id and connection identity. processByDistance and the two processByLanguage overloads
 * wrap every target in a new FilteredChannelUser and set flags on it without dropping any entry,
 * so the output keeps the input's length and order. sortByDistance can then reorder a copy by the
 * stored distance. The check methods answer the same kinds of question for one user and return a
 * boolean instead of setting flags.
 */
package com.zenbenex.cbline.talk_engine;

import android.location.Location;
import android.text.TextUtils;

import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.FilteredChannelUser;
import com.zenbenex.cbline.talk_engine.model.User;

import java.util.Arrays;
import java.util.Comparator;

public class UserUtils {

	/**
	 * Sorts a copy, so the caller's array keeps its order.
	 */
	public static FilteredChannelUser[] sortByDistance(FilteredChannelUser[] users) {
		FilteredChannelUser cop[] = Arrays.copyOf(users, users.length);
		Arrays.sort(cop, new Comparator<FilteredChannelUser>() {
			@Override
			public int compare(FilteredChannelUser lhs, FilteredChannelUser rhs) {
				// Ascending distance, for example 120.5 sorts before 300.0; entries whose distance
				// processByDistance never set keep whatever value the constructor gave them.
				return Float.compare(lhs.distance, rhs.distance); 
			}
		});
		return cop;
	}

	/**
	 * Returns the distance in meters from Location.distanceTo, or -1 when the user has no
	 * location, so callers must handle -1 apart from real distances; location itself must be
	 * non-null.
	 */
	public static float getDistanceToUser(Location location, User user){
		Location targetLocation = user.getLocation();
		if (targetLocation!=null){
			return location.distanceTo(targetLocation);
		}else{
			return -1;
		}
	}
	
	/**
	 * The user's coverage is capped by actual_range: with coverage 5000, range 2000 and distance
	 * 2500 the result is false. A missing location on either side gives !filterUnknownLocation,
	 * and a distance equal to the coverage counts as outside.
	 */
	private static boolean inUserArea(Location location, float actual_range, User user, boolean filterUnknownLocation){
		Location targetLocation = user.getLocation();
		if (location==null || targetLocation==null){
			return !filterUnknownLocation;
		}
		double coverage = Math.min(user.getCoverage(), actual_range);
		float distance = targetLocation.distanceTo(location);
		return distance>=0 && distance<coverage;
	}
	
	
	public static boolean checkDistance(Location location, User user, float actual_range, boolean filterUnknownLocation){
		return inUserArea(location, actual_range, user, filterUnknownLocation);
	}

	
	/**
	 * Fails only when both the filter and the user's language are non-empty and differ; the
	 * comparison is case-sensitive, so "en" against "EN" fails.
	 */
	public static boolean checkLanguage(User user, String filterLanguage){
		if (!TextUtils.isEmpty(filterLanguage)){
			String lang = user.getLang();
			if (!TextUtils.isEmpty(lang)){
				return filterLanguage.equals(lang);
			}else{
				return true;
			}
		}else{
			return true;
		}
	}
	
	public static boolean checkIsReceiver(User user, long receiverId){
		long channelReceiverId = user.getReceiverId();
		// A receiver id of -1 on the user accepts every receiver.
		return channelReceiverId==-1 || channelReceiverId==receiverId;
	}
	
	
	/**
	 * Returns false whenever either connection id is empty; unlike processByDistance, it never
	 * falls back to user_id.
	 */
	public static boolean checkIsOwner(User targetUser, User listener){
		String listenerCID = listener.getConnectionID();
		String targetCID = targetUser.getConnectionID();
		if (!TextUtils.isEmpty(listenerCID) && !TextUtils.isEmpty(targetCID)){
			return listenerCID.equals(targetCID);
		}else{
			return false;
		}
	}
	
	public static FilteredChannelUser[] processByDistance(ChannelUser targets[], ChannelUser listener, Location location, float actual_range, boolean filterUnknownLocation) {
		FilteredChannelUser result[] = new FilteredChannelUser[targets.length];
		String listenerCID = listener.getConnectionID();
		for (int i = 0; i < targets.length; i++) {
			ChannelUser targetUser =  targets[i];

			FilteredChannelUser user = new FilteredChannelUser(targetUser); 
			result[i] = user;
			String targetCID = user.getConnectionID();

			// Connection ids decide identity when both are non-empty; otherwise user_id values are
			// compared.
			boolean isCurrentUser = false;
			if (!TextUtils.isEmpty(listenerCID) && !TextUtils.isEmpty(targetCID)){
				isCurrentUser = listenerCID.equals(targetCID);
			}else{
				isCurrentUser = listener.user_id == user.user_id;
			} 
			user.isCurrentUser = isCurrentUser;

			if (isCurrentUser){
				// The listener always counts as in range, and no distance is computed for it.
				user.inUserArea = true;
			}else{
				Location targetLocation = user.getLocation();
				if (location!=null && targetLocation!=null){
					double coverage = Math.min(user.getCoverage(), actual_range);
					float distance = targetLocation.distanceTo(location);
					// Distance is stored only when both locations are known.
					user.distance = distance;
					user.inUserArea = distance>=0 && distance<coverage;
				}else{
					user.inUserArea = !filterUnknownLocation;
				}
			}
		}
		return result;
	}

	public static FilteredChannelUser[] processByLanguage(ChannelUser targets[], ChannelUser listener) {
		String listenerLang = listener.getLang();

		FilteredChannelUser result[] = new FilteredChannelUser[targets.length];
		for (int i = 0; i < targets.length; i++) {
			ChannelUser targetUser =  targets[i];

			FilteredChannelUser user = new FilteredChannelUser(targetUser); 
			result[i] = user;

			// The listener itself, or a listener with no language, always passes; checkLanguage
			// also passes targets that have no language.
			if (listener.user_id != user.user_id && !TextUtils.isEmpty(listenerLang)){
				user.inUserLang = checkLanguage(user, listenerLang);
			}else{
				user.inUserLang = true;
			}
		}
		return result;
	}

	/**
	 * Same as the ChannelUser overload, but it takes the output of an earlier pass and returns new
	 * objects instead of changing the input entries.
	 */
	public static FilteredChannelUser[] processByLanguage(FilteredChannelUser targets[], ChannelUser listener) {
		String listenerLang = listener.getLang();

		FilteredChannelUser result[] = new FilteredChannelUser[targets.length];
		for (int i = 0; i < targets.length; i++) {
			FilteredChannelUser targetUser =  targets[i];

			FilteredChannelUser user = new FilteredChannelUser(targetUser); 
			result[i] = user;

			if (listener.user_id != user.user_id && !TextUtils.isEmpty(listenerLang)){
				user.inUserLang = checkLanguage(user, listenerLang);
			}else{
				user.inUserLang = true;
			}
		}
		return result;
	}
}
