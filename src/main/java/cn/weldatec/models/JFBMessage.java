/*
 * Model carrying only the id and equality it inherits from JFBData.
 */
package cn.weldatec.models;

public class JFBMessage extends JFBData {

	private static final long serialVersionUID = 6253028114791836566L;

}
