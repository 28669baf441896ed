/*
 * Declares a single callback, onSubProcessUpdate, that receives an int step code with a message,
 * and also holds the step codes as constants. The codes are grouped by hundreds: 1000s payment,
 * 1100s app data and its handler sub-steps, 1200s ads and consent setup, 1300 to 1500 three
 * broadcast loads, 1600s finishing the update, 1700s caught errors and 1900s the final finish
 * call.
 */
package de.evlator.gong.model;

public interface ISubProcessListener {

	/**
	 * Implementations receive one of the codes below as pCode. Nothing in this interface restricts
	 * pCode to those values or gives pMessage a required format.
	 */
	void onSubProcessUpdate (int pCode, String pMessage);
	
	/**
	 * Interface fields are implicitly public, static and final, so the explicit modifiers change
	 * nothing. The error codes 1700 to 1703 sit apart from the update steps.
	 */
	public static final int STEP_SPLASH_STARTUP_FIRE_ERROR_CAUGHT_TRIGGERED	= 1700;
	public static final int STEP_SPLASH_STARTUP_FIRE_ERROR_CAUGHT_NET_DOWN	= 1701;
	public static final int STEP_SPLASH_STARTUP_FIRE_ERROR_CAUGHT_NET_BROKEN= 1702; 
	public static final int STEP_SPLASH_STARTUP_FIRE_ERROR_CAUGHT_ERROR_DIALOG	= 1703;

	/**
	 * Payment steps run from 1000 to 1007 with no gaps. START is the lowest, and the success and
	 * failure outcomes are separate codes rather than a flag.
	 */
	public static final int STEP_SPLASH_STARTUP_UPDATE_PAYMENT_START				= 1000;
	public static final int STEP_SPLASH_STARTUP_UPDATE_PAYMENT_CONTEXT_AVAILABLE	= 1001;
	public static final int STEP_SPLASH_STARTUP_UPDATE_PAYMENT_INFO_LOADED_DONE		= 1002;
	public static final int STEP_SPLASH_STARTUP_UPDATE_PAYMENT_NO_CONTEXT_DONE		= 1003;
	public static final int STEP_SPLASH_STARTUP_UPDATE_PAYMENT_PURCHASES_UPDATE		= 1004;
	public static final int STEP_SPLASH_STARTUP_UPDATE_PAYMENT_PURCHASES_FAILED		= 1005;
	public static final int STEP_SPLASH_STARTUP_UPDATE_PAYMENT_CLEAR_TIMEOUT		= 1006; 
	public static final int STEP_SPLASH_STARTUP_UPDATE_PAYMENT_INFO_NOT_LOADED		= 1007; 

	/**
	 * App data steps use 1100 to 1103. The handler sub-steps sit in the same hundred at 1110 and
	 * upward in blocks of ten, so 1104 to 1109 stay free without any clash.
	 */
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_START		= 1100;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_WAIT		= 1101;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_SUCCESS		= 1102;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_FAILED		= 1103;

	public static final int STEP_SPLASH_STARTUP_UPDATE_SET_ADS_ENABLED		= 1200;
	public static final int STEP_SPLASH_STARTUP_UPDATE_INIT_ADS_FACTORY		= 1201;
	public static final int STEP_SPLASH_STARTUP_UPDATE_INIT_CONSENT_TOOL	= 1202;

	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_START							= 1110;

	/**
	 * Each handler block of ten starts with START at a multiple of ten, e.g. logos use 1120 to
	 * 1122 and preselection uses 1130 to 1133.
	 */
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_PRELOAD_LOGOS_START				= 1120;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_PRELOAD_LOGOS_DOWNLOAD			= 1121;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_PRELOAD_LOGOS_DONE				= 1122;

	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_LOAD_PRESELECTION_START			= 1130;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_LOAD_PRESELECTION_PROCESS_DATA	= 1131;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_LOAD_PRESELECTION_FAILED		= 1132;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_LOAD_PRESELECTION_DONE			= 1133;

	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_START				= 1150;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_PROCESS_DATA		= 1151;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_FAILED			= 1152;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_SUCCESS			= 1153;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_DONE				= 1154;

	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_CHECK_COUPON_START				= 1160;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_CHECK_COUPON_REQUEST			= 1161;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_CHECK_COUPON_FAILED				= 1162;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_CHECK_COUPON_PROCESS_DATA		= 1163;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_CHECK_COUPON_DONE				= 1164;

	/**
	 * Declaration order here is not numeric: PROCESS_DATA is 1141 and SUCCESS is 1142. Compare
	 * codes by value rather than by their position in the source.
	 */
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_LOGIN_START				= 1140;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_LOGIN_SUCCESS				= 1142;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_LOGIN_PROCESS_DATA		= 1141;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_LOGIN_FAILED				= 1143;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_LOGIN_DONE					= 1144;

	/**
	 * The success block numbers its seven steps consecutively from 1170 to 1176.
	 */
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_SUCCESS_START					= 1170;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_SUCCESS_SYNCHRONIZE_APP_DATA	= 1171;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_SUCCESS_SAVE_APP_DATA			= 1172;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_SUCCESS_SYNCHRONIZE_USER_DATA	= 1173;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_SUCCESS_SYNCHRONIZE_PRESELECTION_DATA	= 1174;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_SUCCESS_CLOSE_UP				= 1175;
	public static final int STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_SUCCESS_DONE					= 1176;


	/**
	 * Each broadcast load uses its hundred the same way: x00 TRIGGER, x01 DONE_NO_ACTION, x02
	 * FINISHED, x03 FAILED, e.g. streaming uses 1500 to 1503. DONE_NO_ACTION is declared last but
	 * keeps the x01 value.
	 */
	public static final int STEP_SPLASH_STARTUP_UPDATE_BROADCAST_STREAMING_TRIGGER				= 1500;
	public static final int STEP_SPLASH_STARTUP_UPDATE_BROADCAST_STREAMING_FINISHED				= 1502;
	public static final int STEP_SPLASH_STARTUP_UPDATE_BROADCAST_STREAMING_FAILED				= 1503;
	public static final int STEP_SPLASH_STARTUP_UPDATE_BROADCAST_STREAMING_DONE_NO_ACTION		= 1501;

	public static final int STEP_SPLASH_STARTUP_UPDATE_BROADCAST_HIGHLIGHTS_TRIGGER				= 1400;
	public static final int STEP_SPLASH_STARTUP_UPDATE_BROADCAST_HIGHLIGHTS_FINISHED			= 1402;
	public static final int STEP_SPLASH_STARTUP_UPDATE_BROADCAST_HIGHLIGHTS_FAILED				= 1403;
	public static final int STEP_SPLASH_STARTUP_UPDATE_BROADCAST_HIGHLIGHTS_DONE_NO_ACTION		= 1401;

	public static final int STEP_SPLASH_STARTUP_UPDATE_BROADCAST_CURRENT_NEXT_TRIGGER			= 1300;
	public static final int STEP_SPLASH_STARTUP_UPDATE_BROADCAST_CURRENT_NEXT_FINISHED			= 1302;
	public static final int STEP_SPLASH_STARTUP_UPDATE_BROADCAST_CURRENT_NEXT_FAILED			= 1303;
	public static final int STEP_SPLASH_STARTUP_UPDATE_BROADCAST_CURRENT_NEXT_DONE_NO_ACTION	= 1301;

	/**
	 * The finish-update codes 1600 to 1603 are separate from the final finish codes 1900 and 1901
	 * below.
	 */
	public static final int STEP_SPLASH_STARTUP_UPDATE_FINISH_ALL_BROADCAST_OK		= 1600;
	public static final int STEP_SPLASH_STARTUP_UPDATE_FINISH_INTERSTITIAL_OK		= 1601;
	public static final int STEP_SPLASH_STARTUP_UPDATE_FINISH_SEND_MSG				= 1602;
	public static final int STEP_SPLASH_STARTUP_UPDATE_FINISH_WAIT_FOR_NEXT_UPDATE	= 1603;


	/**
	 * 1900 and 1901 are the highest codes declared, which leaves 1800 to 1899 unassigned.
	 */
	public static final int STEP_SPLASH_STARTUP_FINISH_CALLED					= 1900;
	public static final int STEP_SPLASH_STARTUP_FINISH_REQUIREMENT_OK			= 1901;

}
