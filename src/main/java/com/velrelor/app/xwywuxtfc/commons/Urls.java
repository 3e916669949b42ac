/*
 * Central table of server endpoints and local paths. Four base addresses are read from JVM system
 * properties, with built-in defaults when a property is unset, while the other fixed addresses are
 * literal constants. Most endpoints are final strings formed by appending a controller/action path
 * to APP_INDEX. Java evaluates them once, in declaration order, when Urls is first initialized.
 * Any property override must therefore be in place before the class is first touched. Reassigning
 * the public non-final fields afterwards changes only those fields, not the constants already
 * built from them.
 */
package com.velrelor.app.xwywuxtfc.commons;

public class Urls {
	private static String TAG = "Urls";
	/**
	 * System.getProperty returns the second argument when "velrelor.app_index" is not set. Every
	 * APP_INDEX-based constant below captures whichever value is present at class initialization.
	 */
	public static String APP_INDEX = System.getProperty("velrelor.app_index", "http://api.example/app.php");
	/**
	 * The image and audio bases are overridable independently. NET_IMG and NET_MP3 share the same
	 * default, so they differ only when a property is set.
	 */
	public static String NET_IMG = System.getProperty("velrelor.net_img", "http://files.example/");
	public static String NET_IMG_INDEX = System.getProperty("velrelor.net_img_index", "http://files.example/cms/");
	public static String NET_MP3 = System.getProperty("velrelor.net_mp3", "http://files.example/");

	/**
	 * Fixed addresses that ignore all system properties.
	 */
	public static final String NET_OPEN_IMG = "http://content.example/cms/open_images/";
	/**
	 * A path only; unlike the constants below, it is not joined to APP_INDEX.
	 */
	public static final String RECOMMEND_CATEGORY = " /Index/category_top";
	public static final String SHARE_URL = "http://api.example//share.php/Index/showGoods/cid/";
	public static final String SECRET_URL = "http://api.example/secret_service.html";
	public static final String SECRET_CN_URL = "http://api.example/cn_secret_service.html";
	
	
	/**
	 * For example, with no property set this is the default APP_INDEX followed by
	 * "/Index/recommend". With "velrelor.app_index" set before first use, the same suffix is
	 * appended to that value instead.
	 */
	public static final String RECOMMEND = APP_INDEX+"/Index/recommend";
	/**
	 * Resolves to exactly the same address as RECOMMEND.
	 */
	public static final String RECOMMEND_QLY = APP_INDEX+"/Index/recommend";
	public static final String RANKING_NEW = APP_INDEX+"/Info/show_new_list";
	public static final String RANKING_OPEN = APP_INDEX+"/Info/show_open_list";
	public static final String RANKING_SHARE = APP_INDEX+"/Info/show_share_list";
	public static final String SEARCH_WORLD = APP_INDEX+"/Info/show_keyword";
	public static final String SEARCH = APP_INDEX+"/Index/search";
	public static final String CATEGORY_ALL = APP_INDEX+"/Index/category";
	/**
	 * The BODAN_* names on the /Index and /Useralbum controllers are the playlist endpoints that
	 * AddNetPlaylistDialog posts to (list, create, add book).
	 */
	public static final String BODAN_ALL = APP_INDEX+"/Index/album";
	public static final String SPEAKER_ALL = APP_INDEX+"/Info/lecture";
	public static final String CATEGORY_INFO = APP_INDEX+"/Index/categorydetail";
	public static final String RECORD_LIST = APP_INDEX+"/Index/user_goods_open_log";
	public static final String COLLECT_LIST = APP_INDEX+"/Userinfo/show_collect";
	public static final String JIFEN_LIST = APP_INDEX+"/Userinfo/show_price";
	public static final String ORDER_LIST = APP_INDEX+"/Userinfo/show_order";
	public static final String COLLECT_DEL_BOOK = APP_INDEX+"/Userinfo/delcollect";
	public static final String RECORD_DEL_BOOK = APP_INDEX+"/Userinfo/del_user_goods_open_log";
	public static final String BODAN_INFO_LIST = APP_INDEX+"/Index/albumdetail";
	public static final String BODAN_ADD = APP_INDEX+"/Useralbum/insert_album";
	public static final String BODAN_LIST = APP_INDEX+"/Useralbum/show_album";
	public static final String BODAN_DEL = APP_INDEX+"/Useralbum/del_album";
	public static final String BODAN_ADD_BOOK = APP_INDEX+"/Useralbum/add_goods_album";
	public static final String BODAN_DETAIL = APP_INDEX+"/Useralbum/show_album_detail";
	public static final String BODAN_EDIT = APP_INDEX+"/Useralbum/edit_album";
	public static final String BODAN_DEL_BOOK = APP_INDEX+"/Useralbum/del_goods_album";
	public static final String ALBUM_INFO = APP_INDEX+"/Index/goodsdetail";
	public static final String DO_SCORE = APP_INDEX+"/Userinfo/grade";
	public static final String COLLECT_ADD = APP_INDEX+"/Userinfo/addcollect";
	public static final String COLLECT_CHECK = APP_INDEX+"/Userinfo/goods_is_collect";
	
	/**
	 * Account endpoints, all on the /User controller, for login, registration, verification codes,
	 * password and binding.
	 */
	public static final String ACCOUNT_LOGIN = APP_INDEX+"/User/account_login";
	public static final String ACCOUNT_REGISTER = APP_INDEX+"/User/register";
	public static final String ACCOUNT_USER_INFO = APP_INDEX+"/User/show_user_info";
	public static final String ACCOUNT_GET_CODE_PHONE = APP_INDEX+"/User/phone_code";
	public static final String ACCOUNT_GET_CODE_EMAIL = APP_INDEX+"/User/mail_code";
	public static final String ACCOUNT_FIND_PSW = APP_INDEX+"/User/find_pass";
	public static final String ACCOUNT_CHECK_BE = APP_INDEX+"/User/verify_acount_be";
	public static final String ACCOUNT_BIND_YANZHENG = APP_INDEX+"/User/verify_bind";
	public static final String ACCOUNT_CHANGE_PSW = APP_INDEX+"/User/edit_pass";
	public static final String ACCOUNT_BIND = APP_INDEX+"/User/bind_acount";
	public static final String ACCOUNT_CHANGE_USERINFO = APP_INDEX+"/User/edit_user_info";
	
	
	/**
	 * Feedback, notice, message and logging endpoints, followed by the purchase and payment
	 * endpoints.
	 */
	public static final String FEEDBACK = APP_INDEX+"/Userinfo/feedback";
	public static final String KEY_CODE = APP_INDEX+"/Order/order_keycode";
	public static final String SUB_STATE = APP_INDEX+"/Userinfo/auto_vip_status";
	public static final String SUB_VERIFY_IOS = APP_INDEX+"/Ios/verify_con";
	public static final String NOTICE = APP_INDEX+"/News/show_notice_context";
	public static final String LOGIN_REPORT = APP_INDEX+"/Userlog/user_login_log";
	public static final String SHARE_REPORT = APP_INDEX+"/Userlog/share_log";
	public static final String NOTICE_ALL = APP_INDEX+"/News/show_title";
	public static final String NOTICE_CHANGE_STATUS = APP_INDEX+"/News/news_change_status";
	public static final String MSG_ALL = APP_INDEX+"/Usermsg/user_msg_list";
	public static final String MSG_CHANGE_STATUS = APP_INDEX+"/Usermsg/user_msg_status";
	public static final String GET_ORDERID_BOOK = APP_INDEX+"/Order/order_cash_one";
	/**
	 * BOOK_PAY and BUY_PAY_CALLBACK end in the same action name but sit on different controllers
	 * (/Order versus /Bank).
	 */
	public static final String BOOK_PAY = APP_INDEX+"/Order/ios_android_pay_one";
	public static final String CHECK_BOOK_BUY = APP_INDEX+"/Userinfo/goods_is_buy";
	public static final String BUY_PAY_CALLBACK = APP_INDEX + "/Bank/ios_android_pay_one";
	/**
	 * Each payment channel has an order_cash form and an order_cash_one form, mirroring
	 * GET_ORDERID and GET_ORDERID_BOOK on /Order.
	 */
	public static final String GET_ORDERID_ALIPAY = APP_INDEX+"/Alipay/order_cash";
	public static final String GET_ORDERID_ALIPAY_ONE = APP_INDEX+"/Alipay/order_cash_one";
	public static final String GET_ORDERID_WECHAT = APP_INDEX+"/Wechatpay/order_cash";
	public static final String GET_ORDERID_WECHAT_ONE = APP_INDEX+"/Wechatpay/order_cash_one";
	public static final String GET_ORDERID = APP_INDEX+"/Order/order_cash";
	public static final String VIP_PAY = APP_INDEX+"/Bank/ios_android_pay";
	public static final String VIP_PAY_SUB = APP_INDEX+"/Android/con";
	public static final String OPEN_IMG = APP_INDEX+"/Info/open_images";
	
	/**
	 * A relative path. DOWN_FILEDIR below is fixed from this initial value, so reassigning
	 * DIR_SAVEFILE later does not move the download folder.
	 */
	public static String DIR_SAVEFILE = "SampleApp/AppLocal";
	public static final String DOWN_FILEDIR = DIR_SAVEFILE+"/downFiles";
	
	/**
	 * Public and mutable, unlike the endpoint constants.
	 */
	public static String WEB_URL_WEIBO = "https://weibo.com/u/1234567890";
	public static String WEB_URL_FACEBOOK = "https://www.facebook.com/example.page";
	
}
