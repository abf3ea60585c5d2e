// Stand-in for Qiniu's upload callback (com.qiniu.auth.JSONObjectRet).
package com.qiniu.auth;

import org.json.JSONObject;

public abstract class JSONObjectRet {

	public JSONObjectRet(int pos) {
	}

	public abstract void onSuccess(JSONObject obj);

	public abstract void onFailure(Exception ex);

	public abstract void onProcess(long current, long total);
}
