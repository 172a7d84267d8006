/*
 * An immutable Parcelable record of a notification that was shown, carried in the sent and opened
 * broadcasts and in the sent list. Fields are written as four strings followed by two longs, and
 * the Parcel constructor reads them back in that order.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification that was shown, as the sent and opened broadcasts and the sent list report it.
 * Dates are epoch milliseconds; dateOpened is 0 while the notification is not opened.
 */
public final class SentNotification implements Parcelable {
	private final String id;
	private final String matchId;
	private final String message;
	private final String data;
	private final long dateSent;
	private final long dateOpened;

	public SentNotification(String id, String matchId, String message, String data, long dateSent, long dateOpened) {
		this.id = id;
		this.matchId = matchId;
		this.message = message;
		this.data = data;
		this.dateSent = dateSent;
		this.dateOpened = dateOpened;
	}

	/**
	 * Reads id, matchId, message and data, then dateSent and dateOpened, exactly as writeToParcel
	 * writes them.
	 */
	private SentNotification(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong());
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

	public long getDateSent() {
		return dateSent;
	}

	public long getDateOpened() {
		return dateOpened;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(matchId);
		out.writeString(message);
		out.writeString(data);
		// Written as longs so epoch milliseconds keep their full range; a dateOpened of 0 is
		// written as is and still means not opened.
		out.writeLong(dateSent);
		out.writeLong(dateOpened);
	}

	public static final Creator<SentNotification> CREATOR = new Creator<SentNotification>() {
		@Override
		public SentNotification createFromParcel(Parcel in) {
			return new SentNotification(in);
		}

		@Override
		public SentNotification[] newArray(int size) {
			return new SentNotification[size];
		}
	};

	/**
	 * Example: id "n1", matchId "m9" and message "Sale" print "n1 (m9): Sale". Equality is
	 * Object's identity, so two copies are never equal by value.
	 */
	@Override
	public String toString() {
		return id + " (" + matchId + "): " + message;
	}
}
