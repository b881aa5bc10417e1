/*
 * Holds one history record built from server values, deriving a day-month-year date string from
 * its seconds timestamp, with an optional name and country code set later and a title preferring
 * the name.
 */
package com.jalrerix.roamer.activities.main.history.models;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryEntry {

	/**
	 * Stays 0 until setGroupId is called; it is package-private, so same-package code can also
	 * write it directly.
	 */
	long group_id = 0;
	private String number;
	private double cost;
	private long timestamp;
	private long duration;
	private int accepted;
	private int wifi;
	private int incoming;
	private int server_id;
	private String date;
	
	// those are optional
	private String countryISOCode;
	private String name = null;

	public HistoryEntry(int server_id, String number, double cost, long timestamp, long duration, int incoming,
			int accepted, int wifi) {
		this.server_id = server_id;
		this.number = number;
		this.cost = cost;
		this.timestamp = timestamp;
		this.duration = duration;
		this.incoming = incoming;
		this.accepted = accepted;
		this.wifi = wifi;
		// The timestamp is in seconds, so it is multiplied by 1000 for Date's milliseconds; for
		// example 86400 formats as 02-01-1970 when the default time zone is UTC.
		this.date = new SimpleDateFormat("dd-MM-yyyy").format(new Date(timestamp*1000));
	}

	public String getDate (){
		return date;
	}

	/**
	 * Only the date string changes; the timestamp field keeps the constructor's value.
	 */
	public void setDate (long timestamp){
		this.date = new SimpleDateFormat("dd-MM-yyyy").format(new Date(timestamp*1000));
	}
	
	public long getGroupId() {
		return group_id;
	}

	public void setGroupId(long group_id) {
		this.group_id = group_id;
	}

	public int getServerId() {
		return server_id;
	}

	public String getNumber() {
		return number;
	}

	public double getCost() {
		return cost;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getDuration() {
		return duration;
	}

	public int getIncoming() {
		return incoming;
	}

	public int getAccepted() {
		return accepted;
	}

	public int getWiFi() {
		return wifi;
	}

	public void setCountryISOCode(String countryISOCode) {
		this.countryISOCode = countryISOCode;
	}

	public String getCountryISOCode() {
		return countryISOCode;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Get the name if available, get the number usually
	 * @return name if available, number usually
	 */
	public String getTitle() {
		// Any non-null name, even an empty one, is returned instead of the number.
		return (name != null) ? name : getNumber();
	}
}
