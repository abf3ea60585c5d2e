// Stand-in for the Qiniu SDK settings class (com.qiniu.conf.Conf), pointed at the replacement server in
// stubs/server: the start and the tests set these to http://127.0.0.1:<port>/ and .../img/.
package com.qiniu.conf;

public class Conf {

	/** Upload host: IO.putFile posts to UP_HOST + "upload". Ends in "/". */
	public static String UP_HOST = "http://127.0.0.1:8080/";

	/** Public image host: an uploaded file is served at QINIU_HOST + key. Ends in "/". */
	public static String QINIU_HOST = "http://127.0.0.1:8080/img/";

	/** Upload token sent with every upload. */
	public static String UP_TOKEN = "local-up-token";

	public static String getUpToken() {
		return UP_TOKEN;
	}
}
