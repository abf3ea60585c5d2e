/*
 * Single-user response; updateData swaps the parsed user for the pooled instance sharing its id,
 * updated from it.
 */
package cn.weldatec.network.entity.dto;

import cn.weldatec.models.JFBUser;
import cn.weldatec.pool.ObjectPool;

/**
 * 用户实体的数据结构<br>
 * FileName: User.java 
 */
public class User extends BaseDTO {

	private static final long serialVersionUID = 7244864409328161741L;

	public JFBUser user;

	@Override
	public void updateData() {
		user = ObjectPool.updateUser(user);
	}
}
