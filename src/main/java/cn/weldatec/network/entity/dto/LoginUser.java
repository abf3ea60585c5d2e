/*
 * Login response whose user keeps the inherited no-op updateData, bypassing the pool.
 */
package cn.weldatec.network.entity.dto;

import cn.weldatec.models.JFBUser;

/**
 * 登录用户的实体<br>
 * FileName: LoginUser.java
 */
public class LoginUser extends BaseDTO {

    private static final long serialVersionUID = -3465324655113983540L;

    public JFBUser user;

}
