/*
 * Response holding a notice list, mapped by field name; updateData stays the inherited no-op.
 */
package cn.weldatec.network.entity.dto;

import cn.weldatec.models.JFBNotice;

import java.util.ArrayList;

/**
 * 通知消息列表数据
 * FileName: Notices.java 
 */
public class Notices extends BaseDTO {

	private static final long serialVersionUID = 7430254217543869614L;
	 public ArrayList<JFBNotice> notices;
}
