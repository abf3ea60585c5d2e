/*
 * Response model carrying a list of users on top of what BaseDTO holds.
 */
package cn.weldatec.models;

import cn.weldatec.network.entity.dto.BaseDTO;

import java.util.ArrayList;

/**
 * 我的粉丝
 */
public class JFBFans extends BaseDTO
{

	private static final long serialVersionUID = -4951453616254085886L;
	
	
	/**
	 * Starts empty, never null.
	 */
	public ArrayList<JFBUser> users = new ArrayList<JFBUser>();
	
	

}
