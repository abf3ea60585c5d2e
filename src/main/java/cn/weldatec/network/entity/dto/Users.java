/*
 * User-list response; updateData replaces the list with a new one holding the pooled instances,
 * leaving a missing list untouched.
 */
package cn.weldatec.network.entity.dto;

import cn.weldatec.models.JFBUser;
import cn.weldatec.pool.ObjectPool;

import java.util.ArrayList;

/**
 * 返回用户列表 <br>
 * FileName: Users.java 
 */
public class Users extends BaseDTO {

	private static final long serialVersionUID = -6905230635485090506L;

	public ArrayList<JFBUser> users;

	@Override
	public void updateData() {
		if (users != null) {
			users = ObjectPool.updateUsers(users);
		}
	}

}
