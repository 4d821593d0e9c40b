/*
 * Holds string action names, each built by appending a fixed suffix to this class's package name,
 * so that all of them share one prefix.
 */
package kr.co.fenvalix.doorlock;

public class Actions {
	
	/**
	 * The package name is read at run time, so moving the class to another package changes every
	 * constant.
	 */
	private static final String PACKAGE_NAME = Actions.class.getPackage().getName();
	
	/**
	 * Each value takes the form "<package>.ACTION_<NAME>", for example
	 * "kr.co.fenvalix.doorlock.ACTION_NOTIFICATION".
	 */
	public static final String NOTIFICATION = PACKAGE_NAME + ".ACTION_NOTIFICATION";
	public static final String SERVICE = PACKAGE_NAME + ".ACTION_SERVICE";
	public static final String SEARCH = PACKAGE_NAME	+ ".ACTION_SEARCH";
	public static final String CONTROL	= PACKAGE_NAME	+ ".ACTION_CONTROL";
	public static final String REQUEST_CODE = PACKAGE_NAME	+ ".ACTION_REQUEST_CODE";
	public static final String RESULT	= PACKAGE_NAME	+ ".ACTION_RESULT";

	public static final String STATUS	= PACKAGE_NAME	+ ".ACTION_STATUS";
	public static final String READ	= PACKAGE_NAME	+ ".ACTION_READ";
	public static final String WRITE	= PACKAGE_NAME	+ ".ACTION_WRITE";
	public static final String LOG	= PACKAGE_NAME	+ ".ACTION_LOG";
	public static final String PROGRESS	= PACKAGE_NAME + ".ACTION_PROGRESS";
	public static final String SCAN = PACKAGE_NAME + ".ACTION_SCAN";
	public static final String MASTER = PACKAGE_NAME + ".ACTION_MASTER";
	public static final String DFU = PACKAGE_NAME + ".ACTION_DFU";
}
