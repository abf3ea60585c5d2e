package cn.weldatec.models;

public class JFBPushMessage extends JFBData {

	private static final long serialVersionUID = -8468587132173163281L;

}
