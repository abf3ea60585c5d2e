/*
 * Diary record grouping one breakfast, lunch, dinner, weight and other section with a list of
 * exercise entries.
 */
package cn.weldatec.models;

import java.util.ArrayList;

/**
 * 减肥日志
 */
public class JFBDiary extends JFBData{


	private static final long serialVersionUID = 7025110824424655778L;
	
	public JFBDiary_breakfast breakfast;
	
	public JFBDiary_lunch lunch;
	
	public JFBDiary_dinner dinner;
	
	public JFBDiary_weight weight;
	
	public JFBDiary_other other;
	
	/**
	 * Starts empty rather than null, unlike the single sections.
	 */
	public ArrayList<JFBDiary_exercise> exercise = new ArrayList<JFBDiary_exercise>();
	
	
	

}
