/*
 * An immutable value describing one region notification, passed between components as a
 * Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them, six strings followed by five ints. Because equals and hashCode cover every field, a copy
 * rebuilt from a parcel equals its source.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A notification for a region, as the app's notification filter receives it and as the nearest
 * list reports it. Two are equal when all their values are.
 */
public final class FilterableNotification implements Parcelable {
	private final String id;
	private final String matchId;
	private final String message;
	private final String data;
	private final String trigger;
	private final String regionType;
	private final int internalId;
	private final int influenceRadius;
	private final int minimumTime;
	private final int minRange;
	private final int maxRange;

	/**
	 * @param id the region's id
	 * @param matchId the id of this match; null for a listed notification
	 * @param trigger "enter" or "exit"
	 * @param regionType "geofence" or "beacon"
	 * @param internalId the region's row id
	 * @param influenceRadius the influence radius setting at matching time, 0 when unset
	 * @param minimumTime the minimum time setting at matching time, 0 when unset
	 * @param minRange the beacon minimum range of a listed beacon notification, else 0
	 * @param maxRange the beacon maximum range of a listed beacon notification, else 0
	 */
	public FilterableNotification(String id, String matchId, String message, String data, String trigger,
			String regionType, int internalId, int influenceRadius, int minimumTime, int minRange, int maxRange) {
		this.id = id;
		this.matchId = matchId;
		this.message = message;
		this.data = data;
		this.trigger = trigger;
		this.regionType = regionType;
		this.internalId = internalId;
		this.influenceRadius = influenceRadius;
		this.minimumTime = minimumTime;
		this.minRange = minRange;
		this.maxRange = maxRange;
	}

	/**
	 * The argument order must mirror writeToParcel: six readString calls for id through
	 * regionType, then five readInt calls for internalId through maxRange. Reordering one side
	 * alone shifts each value into the wrong field without any error.
	 */
	private FilterableNotification(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
				in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
	}

	public String getId() {
		return id;
	}

	public String getMatchId() {
		return matchId;
	}

	public String getMessage() {
		return message;
	}

	public String getData() {
		return data;
	}

	public String getTrigger() {
		return trigger;
	}

	public String getRegionType() {
		return regionType;
	}

	public int getInternalId() {
		return internalId;
	}

	public int getInfluenceRadius() {
		return influenceRadius;
	}

	public int getMinimumTime() {
		return minimumTime;
	}

	public int getMinRange() {
		return minRange;
	}

	public int getMaxRange() {
		return maxRange;
	}

	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes in the order the Parcel constructor reads; a null string is written as null and
		// reads back as null.
		out.writeString(id);
		out.writeString(matchId);
		out.writeString(message);
		out.writeString(data);
		out.writeString(trigger);
		out.writeString(regionType);
		out.writeInt(internalId);
		out.writeInt(influenceRadius);
		out.writeInt(minimumTime);
		out.writeInt(minRange);
		out.writeInt(maxRange);
	}

	/**
	 * Required by the Parcelable contract; the platform finds this field by the name CREATOR to
	 * rebuild instances on the receiving side.
	 */
	public static final Creator<FilterableNotification> CREATOR = new Creator<FilterableNotification>() {
		@Override
		public FilterableNotification createFromParcel(Parcel in) {
			return new FilterableNotification(in);
		}

		@Override
		public FilterableNotification[] newArray(int size) {
			return new FilterableNotification[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null, and because the class is final no subclass can make the
		// comparison asymmetric.
		if (!(o instanceof FilterableNotification)) {
			return false;
		}
		FilterableNotification other = (FilterableNotification) o;
		// Objects.equals treats two null strings as equal, so two listed notifications, whose
		// matchId is null, can still be equal.
		return Objects.equals(id, other.id) && Objects.equals(matchId, other.matchId)
				&& Objects.equals(message, other.message) && Objects.equals(data, other.data)
				&& Objects.equals(trigger, other.trigger) && Objects.equals(regionType, other.regionType)
				&& internalId == other.internalId && influenceRadius == other.influenceRadius
				&& minimumTime == other.minimumTime && minRange == other.minRange && maxRange == other.maxRange;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, so equal objects always have equal hash
		// codes.
		return Objects.hash(id, matchId, message, data, trigger, regionType, internalId, influenceRadius,
				minimumTime, minRange, maxRange);
	}

	@Override
	public String toString() {
		// Example: id "r1", matchId null and message "Hi" print as "r1 (null): Hi".
		return id + " (" + matchId + "): " + message;
	}
}
