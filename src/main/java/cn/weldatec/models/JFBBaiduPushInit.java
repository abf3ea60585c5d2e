/*
 * Holds a request id plus the user, channel and app ids returned in responseParams.
 */
package cn.weldatec.models;

public class JFBBaiduPushInit extends JFBData {

	private static final long serialVersionUID = 1L;
	public String requestId;
	public BaiduClientInfo responseParams;
	
	public class BaiduClientInfo{
		public String userId;
		public String channelId;
		public String appId;
	}
}
