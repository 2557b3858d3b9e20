package com.fw.gps.model;

/** One user of the sub-account tree. */
public class UserModel {
	/** 1 when its children are shown. */
	public int isOpen;
	/**
	 * userID is this row's key in Application.UserMap.
	 */
	public int userID;
	public String userName;
	public int parentID;
	public String loginName;
	/** Depth in the tree, 0 = the logged-in user. */
	public int level;
}
