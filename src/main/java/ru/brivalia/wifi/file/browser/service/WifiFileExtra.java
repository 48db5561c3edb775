package ru.brivalia.wifi.file.browser.service;

/**
 * 
 * WIFI program optional data
 *
 */
public class WifiFileExtra {
	
	/** Action enum */
	public enum Action {
		START_HTTP_SERVER,
		STOP_HTTP_SERVER,
		START_HTTPS_SERVER,
		STOP_HTTPS_SERVER,
		SET_WEB_PASSWORD,
		GET_WEB_PASSWORD,
		GET_SERVICE_STATUS,
		GET_SERVICE_HTTP,
		GET_SERVICE_HTTPS,
		GET_HTTP_PORT,
		SET_HTTP_PORT,
		REGISTER_HTTP_STATUS,
		REGISTER_HTTPS_STATUS
	}//Action
	
	/** Extra error tag */
	public final static String ERR_MESS_TAG = "ERROR_MESS";
	
	/** Success operation */
	public final static int SUCCESS = Status.SUCCESS.ordinal();
	/** Failed operation */
	public final static int FAILED = Status.FAILED.ordinal();

	/** Status enum */
	public enum Status	{
		/**
		 * Order matters. SUCCESS and FAILED above are these ordinals, 0 and 1, so reordering
		 * changes the codes.
		 */
		SUCCESS,
		FAILED
	}//Status
	
	/**
	 * Query enumeration
	 */
	public enum Query
	{
		/**
		 * QUERY_DATA and QUERY_PENDING below are these enum names as text, so renaming a constant
		 * changes the string.
		 */
		QUERY_DATA,
		QUERY_PENDING
	};
	
	/** Query data */
	public final static String QUERY_DATA = WifiFileExtra.Query.QUERY_DATA.toString();
	/** Query pending */
	public final static String QUERY_PENDING = WifiFileExtra.Query.QUERY_PENDING.toString();
	
}//WifiFileExtra
