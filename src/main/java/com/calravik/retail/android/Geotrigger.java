/*
 * An immutable Parcelable value for one geotrigger match, carried to the app's handler. The fields
 * are parceled as six strings and then one int. Equality and hashing cover every field, so a copy
 * rebuilt from a parcel equals its source.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A geotrigger for a region, as the app's geotrigger handler receives it. Two are equal when all
 * their values are.
 */
public final class Geotrigger implements Parcelable {
	private final String id;
	private final String matchId;
	private final String name;
	private final String data;
	private final String trigger;
	private final String regionType;
	private final int internalId;

	/**
	 * @param id the region's id
	 * @param matchId the id of this match
	 * @param trigger "enter" or "exit"
	 * @param regionType "geofence" or "beacon"
	 * @param internalId the region's row id
	 */
	public Geotrigger(String id, String matchId, String name, String data, String trigger, String regionType,
			int internalId) {
		this.id = id;
		this.matchId = matchId;
		this.name = name;
		this.data = data;
		this.trigger = trigger;
		this.regionType = regionType;
		this.internalId = internalId;
	}

	/**
	 * Reads in writeToParcel's order: the six strings id through regionType, then internalId.
	 */
	private Geotrigger(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
				in.readInt());
	}

	public String getId() {
		return id;
	}

	public String getMatchId() {
		return matchId;
	}

	public String getName() {
		return name;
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

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Keeps the same order as the Parcel constructor; changing one side alone shifts every
		// later field.
		out.writeString(id);
		out.writeString(matchId);
		out.writeString(name);
		out.writeString(data);
		out.writeString(trigger);
		out.writeString(regionType);
		out.writeInt(internalId);
	}

	/**
	 * The platform looks this field up by the name CREATOR when unparceling.
	 */
	public static final Creator<Geotrigger> CREATOR = new Creator<Geotrigger>() {
		@Override
		public Geotrigger createFromParcel(Parcel in) {
			return new Geotrigger(in);
		}

		@Override
		public Geotrigger[] newArray(int size) {
			return new Geotrigger[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		// Also returns false for null, since instanceof fails on null.
		if (!(o instanceof Geotrigger)) {
			return false;
		}
		Geotrigger other = (Geotrigger) o;
		// Null strings compare equal through Objects.equals, so two triggers with nulls in the
		// same fields are still equal.
		return Objects.equals(id, other.id) && Objects.equals(matchId, other.matchId)
				&& Objects.equals(name, other.name) && Objects.equals(data, other.data)
				&& Objects.equals(trigger, other.trigger) && Objects.equals(regionType, other.regionType)
				&& internalId == other.internalId;
	}

	@Override
	public int hashCode() {
		// Built from the same seven fields as equals, as the hashCode contract requires.
		return Objects.hash(id, matchId, name, data, trigger, regionType, internalId);
	}

	@Override
	public String toString() {
		// Example: id "g7", matchId "m2" and name "Lobby" give "g7 (m2): Lobby".
		return id + " (" + matchId + "): " + name;
	}
}
