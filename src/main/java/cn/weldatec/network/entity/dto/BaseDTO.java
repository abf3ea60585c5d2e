/*
 * Shared base for server responses: Gson fills command, msg and the JSON code field, and
 * subclasses override the empty updateData to post-process what was parsed.
 */
package cn.weldatec.network.entity.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseDTO implements Serializable {

    private static final long serialVersionUID = 2124407826014366131L;
    public String command;
    @SerializedName("code")
    public int errorCode;
    public String msg;
    /**
     * 错误码：0 成功，2000002 用户被锁定(管理员锁定或者用户本身存在异常)
     */

    public boolean isSucceeded() {
	// Only code 0 counts as success.
	return (errorCode == 0);
    }

    public boolean isAbnormalUser() {
	return errorCode == 2000002;
    }

    public void updateData() {

    }
}
