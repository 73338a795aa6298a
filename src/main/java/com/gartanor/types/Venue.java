/*
 * Carries the data for one venue as mostly String fields: its location, QR value, distance, join
 * and enter limits, crowd counts, logo address, friends inside and party info address. It is built
 * either through the eight-argument constructor, which fills the listing fields, or empty and then
 * populated through setters. getFilename derives a file name from the logo address, and compareTo
 * lets collections of venues be sorted by name.
 */
package com.gartanor.types;

public class Venue implements Comparable<Venue> {
	private String mLat;
	private String mLong;
	private String mQR;
	private String mDistance;
	private String mIDDG;
	private String mTimeLimitJoin;
	private String mTimeLimitEnter;
	private String mConditions;
	private String mListDescription;
	private String mListName;

	private String mVenueName;
	private String mLastPosition;
	private String mBoys;
	private String mGirls;
	private String mStars;

	private String mID;
	private String mLastScanDate;
	private String mVenueLogoUrl;
	private String mDanceLevel;
	private String mIamIn;
	private String mFriendsInside;
	private String mFriendsIDs;
	private String mURL;

	private String mFilename;

	private boolean visibility;

	/**
	 * The position argument goes to mLastPosition, url to the logo address and baile to the dance
	 * level. The party info address and friend IDs start as "", while all other String fields stay
	 * null.
	 */
	public Venue(String venuename, String position, String boys, String girls,
			String stars, String url, String baile, String id) {
		this.mVenueName = venuename;
		this.mLastPosition = position;
		this.mBoys = boys;
		this.mGirls = girls;
		this.mStars = stars;
		this.mLastPosition = position;
		this.mVenueLogoUrl = url;
		this.mDanceLevel = baile;
		this.mURL = "";
		this.mFriendsIDs = "";
		this.visibility = false;
		this.mID = id;
	}

	/**
	 * Leaves every String field null and visibility false, so the venue name must be set before
	 * sorting and the logo address before getFilename is called.
	 */
	public Venue() {
	}

	public String getLat() {
		return mLat;
	}

	public void setLat(String mLat) {
		this.mLat = mLat;
	}

	public String getLong() {
		return mLong;
	}

	public void setLong(String mLong) {
		this.mLong = mLong;
	}

	public String getQR() {
		return mQR;
	}

	public void setQR(String mQR) {
		this.mQR = mQR;
	}

	public String getDistance() {
		return mDistance;
	}

	public void setDistance(String mDistance) {
		this.mDistance = mDistance;
	}

	public String getIDDG() {
		return mIDDG;
	}

	public void setIDDG(String mIDDG) {
		this.mIDDG = mIDDG;
	}

	public String getTimeLimitJoin() {
		return mTimeLimitJoin;
	}

	public void setTimeLimitJoin(String mTimeLimitJoin) {
		this.mTimeLimitJoin = mTimeLimitJoin;
	}

	public String getTimeLimitEnter() {
		return mTimeLimitEnter;
	}

	public void setTimeLimitEnter(String mTimeLimitEnter) {
		this.mTimeLimitEnter = mTimeLimitEnter;
	}

	public String getConditions() {
		return mConditions;
	}

	public void setConditions(String mConditions) {
		this.mConditions = mConditions;
	}

	public String getListDescription() {
		return mListDescription;
	}

	public void setListDescription(String mListDescription) {
		this.mListDescription = mListDescription;
	}

	public String getListName() {
		return mListName;
	}

	public void setListName(String mListName) {
		this.mListName = mListName;
	}

	public String getBoys() {
		return mBoys;
	}

	public String getGirls() {
		return mGirls;
	}
	
	public String getFilename(){
		// Takes the text after the last "/", so "img/logo.png" gives "logo.png". With no slash,
		// lastIndexOf returns -1 and substring(0) returns the whole address, while a null logo
		// address throws NullPointerException. The result is also stored in mFilename on every
		// call.
		int bar = mVenueLogoUrl.lastIndexOf("/");
		mFilename = mVenueLogoUrl.substring(bar+1);
		return mFilename;
	}

	public String getStars() {
		return mStars;
	}

	public String getVenueName() {
		return mVenueName;
	}

	public String getScanTime() {
		return mLastScanDate;
	}

	public String getLastVenuePosition() {
		return mLastPosition;
	}

	public String getVenueUrl() {
		return mVenueLogoUrl;
	}

	public void setBoys(String boys) {
		this.mBoys = boys;
	}

	public void setGirls(String girls) {
		this.mGirls = girls;
	}

	public void setStars(String stars) {
		this.mStars = stars;
	}

	public void setVenueName(String venueName) {
		this.mVenueName = venueName;
	}

	public void setScanTime(String lastScanDate) {
		this.mLastScanDate = lastScanDate;
	}

	public void setPosition(String lastPosition) {
		this.mLastPosition = lastPosition;
	}

	public void setVenueUrl(String url) {
		this.mVenueLogoUrl = url;
	}

	/**
	 * Returns the dance level passed as baile to the constructor. No setter exists for it, so
	 * venues built with the empty constructor return null here.
	 */
	public String getBaile() {
		return mDanceLevel;
	}

	public String getIamIn() {
		return mIamIn;
	}

	public void setIamIn(String iamin) {
		this.mIamIn = iamin;
	}

	public String getURLPartyInfo() {
		return mURL;
	}

	public void setURLPartyInfo(String url) {
		this.mURL = url;
	}

	public void setListedFriends(String listed_friends) {
		this.mFriendsInside = listed_friends;
	}

	public String getListedFriends() {
		return this.mFriendsInside;
	}

	public String getFriendsIDS() {
		return mFriendsIDs;
	}

	public void setFriendsIDS(String mFriendsIDs) {
		this.mFriendsIDs = mFriendsIDs;
	}

	public boolean getVisibility() {
		return visibility;
	}

	public void setVisibility(boolean visibility) {
		this.visibility = visibility;
	}

	@Override
	public int compareTo(Venue b) {
		// Uses case-sensitive String ordering, so "Zeta" sorts before "alpha". A null name on
		// either venue throws NullPointerException.
		return this.mVenueName.compareTo(b.getVenueName());
	}

	public String getVenueID() {
		return mID;
	}

	public void setVenueID(String id) {
		this.mID = id;
	}

}
