/*
 * Static helpers shared across the app: double-tap throttling, stream reading, Gson construction,
 * cookie clearing, connectivity checks, dp and px conversion, a storage check, upload path
 * generation and small model adjustments. Display metrics are captured when the class loads, so
 * JFBApplication.sAppContext must already be set by then, and dip2px and px2dip use that density
 * afterwards. Both public network checks share one private method that can also require a fast
 * mobile subtype through isFastMobileNetwork. getPostQiniuPath and getAvatarQiniuPath build names
 * through randomQiniuPath, which joins getDate4Str, a folder prefix and an MD5 hex digest.
 */
package cn.weldatec.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.models.JFBImage;
import cn.weldatec.models.JFBPost;
import cn.weldatec.network.RequestParams;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public final class Utils {

	/**
	 * Time of the last click that isFastDoubleClick accepted; shared by all callers.
	 */
	private static long lastClickTime;
	
	/**
	 * Read once during class initialisation; the density and scaled density below stay fixed for
	 * the life of the process.
	 */
	public final static DisplayMetrics metrics = JFBApplication.sAppContext.getResources().getDisplayMetrics();
	private final static float scale = metrics.density;
	private final static float scaledDensity = metrics.scaledDensity;

	/**
	 * Returns true for a click within 500 ms of the last accepted click, and only accepted clicks
	 * move the timestamp: clicks at 0, 300 and 600 ms are accepted, rejected and accepted, because
	 * 600 is measured from 0.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (timeD < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * Reads the whole file into memory and decodes it with the platform default charset.
	 */
	public static String readStream(File file) throws Exception {
		FileInputStream inStream = new FileInputStream(file);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return new String(outStream.toByteArray());
	}

	// 得到原始的返回数据
	public static String readStream(InputStream inStream) throws Exception {
		// new一个输出流对象
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return new String(outStream.toByteArray());
	}

	/** As readStream(InputStream), decoding with the given charset rather than the platform's. */
	public static String readStream(InputStream inStream, String charset) throws IOException {
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			// An unknown charset name throws UnsupportedEncodingException, which is an
			// IOException.
			return outStream.toString(charset);
		} finally {
			// The finally block closes the stream even when reading or decoding throws.
			inStream.close();
		}
	}

	public static Gson getGsonExcludeFields(ExclusionStrategy exclusion) {
		GsonBuilder builder = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).excludeFieldsWithModifiers(Modifier.STATIC);
		/**
		 * Null-safe wrapper around the given exclusion strategy
		 */
		class ExclusionDecorator implements ExclusionStrategy {
			private ExclusionStrategy mExclusion;
			public ExclusionDecorator(ExclusionStrategy exclusion) {
				mExclusion = exclusion;
			}

			@Override
			public boolean shouldSkipClass(Class<?> clz) {
				return mExclusion != null ? mExclusion.shouldSkipClass(clz) : false;
			}

			@Override
			public boolean shouldSkipField(FieldAttributes f) {
				return mExclusion != null ? mExclusion.shouldSkipField(f) : false;
			}
		}

		exclusion = new ExclusionDecorator(exclusion);
		return builder.setExclusionStrategies(exclusion).create();
	}
	
	public static void clearCookies(String url) {
		// createInstance must run before the getInstance call used for sync below.
		CookieSyncManager.createInstance(JFBApplication.getInstance());
		CookieManager cm = CookieManager.getInstance();

		String cookiestring = cm.getCookie(url);
        if (cookiestring != null) {
        	String[] cookies = cookiestring.split(";");
            for (int i = 0; i < cookies.length; i++) {
            	String[] cookieparts = cookies[i].split("=");
            	// Each cookie name from the url's cookie string is rewritten with an empty value
            	// and a fixed Expires attribute, which replaces the stored value.
            	cm.setCookie(url, cookieparts[0].trim()+"=; Expires=Wed, 31 Dec 2025 23:59:59 GMT");
            }
            CookieSyncManager.getInstance().sync();
        }
	}
	
	/**
	 * The post must not be null; true only for an id that parses as a non-negative int: "12"
	 * passes, while "-1", "abc" and a null id fail.
	 */
	public static boolean postIDValid(JFBPost data) {
		String postId = data.id;
		boolean rc = false;
		if (postId != null) {
			try {
				int v = Integer.parseInt(postId);
				if (v >= 0) {
					rc = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rc;
	}

	public static boolean isFastNetworkAvailable() {
		return isNetworkAvailable(true);
	}

	public static boolean isNetworkAvailable() {
		return isNetworkAvailable(false);
	}

	/**
	 * With no mobile interface only wifi counts; otherwise wifi or a connected mobile link is
	 * enough, and when fast is set the mobile link must also have a fast subtype.
	 */
	private static boolean isNetworkAvailable(boolean fast) {
		boolean result = false;
		ConnectivityManager connec = (ConnectivityManager) JFBApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (mobile == null) {
			result = wifi.isConnected();
		} else {
			boolean isFastMobileNetwork = true;

			if (fast) {
				isFastMobileNetwork = isFastMobileNetwork(mobile.getSubtype());
			}
			if (wifi.isConnected() || (mobile.isConnected() && isFastMobileNetwork)) {
				result = true;
			}
		}
		return result;
	}

	public static int dip2px(float dipValue) {
		// Adding 0.5 before truncation rounds to nearest for positive values: at density 2.0, 10.3
		// dp gives 20.6 + 0.5 = 21.1, so 21 px.
		return (int) (dipValue * scale + 0.5f);
	}

	public static int px2dip(float pxValue) {
		// Same rounding in reverse: at density 2.0, 21 px gives 10.5 + 0.5 = 11 dp.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Only 1xRTT, CDMA, EDGE, GPRS and IDEN count as slow; any type not listed, including unknown,
	 * counts as fast.
	 */
	public static boolean isFastMobileNetwork(int networkType) {
		boolean isFastMobileNetwork = true;
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				isFastMobileNetwork = false;
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				isFastMobileNetwork = false;
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				isFastMobileNetwork = false;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				isFastMobileNetwork = true;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				isFastMobileNetwork = true;
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				isFastMobileNetwork = false;
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				isFastMobileNetwork = true;
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				isFastMobileNetwork = true;
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				isFastMobileNetwork = true;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				isFastMobileNetwork = true;
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				isFastMobileNetwork = true;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				isFastMobileNetwork = true;
				break;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				isFastMobileNetwork = true;
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				isFastMobileNetwork = false;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				isFastMobileNetwork = true;
				break;
		}
		return isFastMobileNetwork;
	}

	/**
	 * Shows a toast as a side effect whenever storage is not mounted.
	 */
	public static boolean isSDCardAvailable() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
			UiUtilities.showToastMessage("SD卡不可用");
			return false;
		}
		
		return true;
	}

	public static void addImageToParam(JFBImage image, String key, String fileName, RequestParams params) {
		params.put(key, image.url, fileName, "image/jpg");
	}
	
	private static final String PREFIX_QINIU_THREAD = "/thread/"; 
	private static final String PREFIX_QINIU_AVATAR = "/avatar/";
	@SuppressLint("DefaultLocale")
	public static String randomQiniuPath(String folder) {
		StringBuffer sb = new StringBuffer(getDate4Str()); 
		sb.append(folder);
		String random = (System.currentTimeMillis() / 1000 )+ UUID.randomUUID().toString();
		
		MessageDigest m = null; 
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m.update(random.getBytes(), 0, random.length());
		byte md5Data[] = m.digest();  

		String temp = new String();   
		for  ( int  i =  0 ; i < md5Data.length; i++) {   
			int  b =  (( int ) md5Data[i]) &  0xff ;   
			// Bytes up to 0xF get a leading zero, so every byte gives two hex digits and the
			// digest is always 32 characters.
			if  (b <=  0xF
			 ) {   
				temp +=  "0" ;   
			}   
			temp +=  Integer.toHexString(b);   
		}   
		temp = temp.toUpperCase();
		
		sb.append( temp);
		sb.append(".jpg");
		
		
		return sb.toString();
	}
	
	public static String getPostQiniuPath() {
		return randomQiniuPath(PREFIX_QINIU_THREAD);
	}

	public static String getAvatarQiniuPath() {
		return randomQiniuPath(PREFIX_QINIU_AVATAR);
	}
	
	@SuppressLint("SimpleDateFormat")
	private static String getDate4Str() {
		// A new formatter per call yields the current year and month in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		return sdf.format(new Date());
	}
	
	/**
	 * 根据体重生成显示文本
	 * @param startWeight 起始体重
	 * @param curWeight 当前体重
	 * @param goalWeight 目标体重
	 * @return 显示文本
	 */
	public static String formartWeightContent(int startWeight, int curWeight,  int goalWeight){
		// Returns an empty string only when no weight is positive; values are divided by 1000 for
		// display.
		if((startWeight > 0) || (curWeight > 0) ||(goalWeight > 0)) {
			// An unchanged weight is shown as a loss of 0.0: start 70500, current 68000 and goal
			// 65000 give the loss format with 2.5, 68.0 and 65.0.
			if(curWeight <= startWeight) {
				return JFBApplication.getAppContext().getResources().getString(R.string.lose_weight_format, 
						(float)(startWeight - curWeight) / 1000,
						(float)curWeight / 1000,  (float)goalWeight / 1000);
			} else {
				return JFBApplication.getAppContext().getResources().getString(R.string.put_on_weight_format, 
						(float)(curWeight - startWeight) / 1000, 
						(float)curWeight / 1000, (float)goalWeight /1000);
			}
		}
		
		return "";
	}
	
	public static JFBImage getUserAvatarImage(JFBImage image) {
		// Cuts the url at the first question mark, in place on the given object, so a.jpg?w=100
		// becomes a.jpg; null images and urls without a query come back unchanged.
		if (image != null && !TextUtils.isEmpty(image.url) && image.url.indexOf("?") >= 0) {
			image.url = image.url.substring(0, image.url.indexOf("?"));
		}
		return image;
	}
	
	public static void showcurStrack() {
		// Logs the current call stack at debug level through Logger.
		Logger.d(Log.getStackTraceString(new Throwable()));
	}
}
