// Stand-in for Qiniu's upload options (com.qiniu.io.PutExtra): params are sent as extra form fields.
package com.qiniu.io;

import java.util.HashMap;

public class PutExtra {
	public HashMap<String, String> params = new HashMap<String, String>();
}
