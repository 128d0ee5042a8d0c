/*
 * Wraps every server call the app makes: each public method turns its arguments into form fields
 * and posts them through one shared AbHttpUtil to SERVER followed by the call name, handing the
 * reply to the caller's listener. getInstance builds the single HttpApi lazily under a lock, and
 * all calls go through that instance. isNetworkAvailable reads the connectivity service on its own
 * and sends nothing.
 */
package com.velnono.decorationgallery.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;

import java.io.File;

/**
 * 服务器接口：每个调用以表单 POST 到 SERVER + 调用名
 */
public class HttpApi {

	/**
	 * The gallery server's base URL, the only address the app calls; the launcher and the tests
	 * point it at their own server.
	 */
	public static String SERVER = "http://127.0.0.1:8089/";

	/**
	 * Created once by getInstance; Context arguments on later calls are ignored.
	 */
	private static HttpApi instance;

	/**
	 * Shared client that performs every POST; it comes from AbHttpUtil.getInstance with the first
	 * Context passed to getInstance.
	 */
	private final AbHttpUtil http;

	private HttpApi(Context context) {
		http = AbHttpUtil.getInstance(context);
	}

	/**
	 * Safe from View constructors: the instance keeps no Context.
	 */
	public static synchronized HttpApi getInstance(Context context) {
		// synchronized keeps two threads from building two instances.
		if (instance == null) {
			instance = new HttpApi(context);
		}
		return instance;
	}

	/**
	 * 0 no network, 1 Wi-Fi, 2 mobile, 3 any other connected network.
	 */
	public int isNetworkAvailable(Context context) {
		// A missing service, or an active network that is null or not connected, both count as no
		// network.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Only the active network's type is tested, and the first matching branch decides the
		// code.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return 2;
		}
		return 3;
	}

	/** fields: name, value, name, value, ...; a null value (no uid when logged out) is sent as "". */
	private void post(String call, AbStringHttpResponseListener listener, String... fields) {
		// fields must hold an even number of entries, since each loop step reads fields[i] and
		// fields[i + 1].
		AbRequestParams params = new AbRequestParams();
		for (int i = 0; i < fields.length; i += 2) {
			params.put(fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
		}
		// The URL is SERVER plus the call name, so SERVER must end with a slash; for example
		// getTagInBrand with brand 12 posts brandId=12 to SERVER + "getTagInBrand".
		http.post(SERVER + call, params, listener);
	}

	/**
	 * No form fields; only the call name is posted.
	 */
	public void getAllBrand(AbStringHttpResponseListener l) {
		post("getAllBrand", l);
	}

	public void getTagInBrand(int brandId, AbStringHttpResponseListener l) {
		// The int id is turned into its decimal text by string concatenation.
		post("getTagInBrand", l, "brandId", brandId + "");
	}

	public void getImagesByJson(String tag, String state, String page, String uid, String type, AbStringHttpResponseListener l) {
		post("getImagesByJson", l, "tag", tag, "state", state, "page", page, "uid", uid, "type", type);
	}

	public void getcollect(String uid, String type, String page, AbStringHttpResponseListener l) {
		post("getcollect", l, "uid", uid, "type", type, "page", page);
	}

	public void userLogin(String username, String password, AbStringHttpResponseListener l) {
		post("userLogin", l, "username", username, "password", password);
	}

	public void userRegister(String username, String password, String phone, AbStringHttpResponseListener l) {
		post("userRegister", l, "username", username, "password", password, "phone", phone);
	}

	public void checkCode(String phone, String username, String password, String code, AbStringHttpResponseListener l) {
		post("checkCode", l, "phone", phone, "username", username, "password", password, "code", code);
	}

	public void findpwd(String phone, AbStringHttpResponseListener l) {
		post("findpwd", l, "phone", phone);
	}

	public void dofind(String phone, String code, AbStringHttpResponseListener l) {
		post("dofind", l, "phone", phone, "code", code);
	}

	public void newpwd(String uid, String password, AbStringHttpResponseListener l) {
		post("newpwd", l, "uid", uid, "password", password);
	}

	public void resetmobile(String uid, String oldPhone, String newPhone, AbStringHttpResponseListener l) {
		post("resetmobile", l, "uid", uid, "oldPhone", oldPhone, "newPhone", newPhone);
	}

	public void changemobile(String uid, String phone, String code, AbStringHttpResponseListener l) {
		post("changemobile", l, "uid", uid, "phone", phone, "code", code);
	}

	public void resetpwd(String uid, String oldpassword, String newpassword, AbStringHttpResponseListener l) {
		post("resetpwd", l, "uid", uid, "oldpassword", oldpassword, "newpassword", newpassword);
	}

	public void updateusername(String uid, String username, AbStringHttpResponseListener l) {
		post("updateusername", l, "uid", uid, "username", username);
	}

	/**
	 * Multipart, the file in field "photo".
	 */
	public void upphoto(String uid, File photo, AbStringHttpResponseListener l) {
		AbRequestParams params = new AbRequestParams();
		// Built by hand rather than through post because the photo value is a File, not a String;
		// a null uid is still replaced with an empty string.
		params.put("uid", uid == null ? "" : uid);
		params.put("photo", photo);
		http.post(SERVER + "upphoto", params, l);
	}

	/**
	 * page 0 and 1 both ask for the first page.
	 */
	public void GetPhotoListingPosty(String type, String order, int page, String uid, AbStringHttpResponseListener l) {
		post("GetPhotoListingPosty", l, "type", type, "order", order, "page", page + "", "uid", uid);
	}

	/**
	 * Toggles the collection of an image (type "0") or a photo set (type "1").
	 */
	public void collect(String uid, String type, String id, AbStringHttpResponseListener l) {
		post("collect", l, "uid", uid, "type", type, "id", id);
	}

	public void getPhotoDetail(String id, String uid, AbStringHttpResponseListener l) {
		post("getPhotoDetail", l, "id", id, "uid", uid);
	}

	public void getAdvertisement(AbStringHttpResponseListener l) {
		post("getAdvertisement", l);
	}
}
