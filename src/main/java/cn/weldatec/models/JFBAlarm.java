/*
 * Models a named reminder with a time string and an on/off status, and supplies the default
 * reminder set. Equality is narrowed from the inherited id check, so two alarms match only when
 * both id and name match.
 */
package cn.weldatec.models;

import java.util.ArrayList;

public class JFBAlarm extends JFBData {

	private static final long serialVersionUID = -8760265973894050112L;

	/**
	 * These values go in status, and the two-argument constructor uses STATUS_ON.
	 */
	public static final int STATUS_ON = 1;
	public static final int STATUS_OFF = 0;

	public String name;
	public String time;
	public int status;

	public JFBAlarm() {
	}

	public JFBAlarm(String name, String time) {
		this(name, time, STATUS_ON);
	}

	public JFBAlarm(String name, String time, int status) {
		this.name = name;
		this.time = time;
		this.status = status;
	}
	
	/**
	 *返回默认设置好的实体类 
	 */
	public static ArrayList<JFBAlarm> getDefalutAlarms (){
	    // Each call builds a new list of new instances, so callers may edit the result freely. All
	    // five entries start switched on.
	    ArrayList<JFBAlarm> alarms = new ArrayList<JFBAlarm>();
	    
	    JFBAlarm weightAlarm = new JFBAlarm();
	    weightAlarm.name = "体重提醒时间";
	    weightAlarm.status = STATUS_ON;
	    weightAlarm.time = "09:00";
	    alarms.add(weightAlarm);
	    
	    JFBAlarm breakfastAlarm = new JFBAlarm();
	    breakfastAlarm.name = "早餐提醒时间";
	    breakfastAlarm.status = STATUS_ON;
	    breakfastAlarm.time = "13:00";
	    alarms.add(breakfastAlarm);
	    
	    JFBAlarm lunchAlarm = new JFBAlarm();
	    lunchAlarm.name = "午餐提醒时间";
	    lunchAlarm.status = STATUS_ON;
	    lunchAlarm.time = "19:00";
	    alarms.add(lunchAlarm);
	    
	    JFBAlarm supperAlarm = new JFBAlarm();
	    supperAlarm.name = "晚餐提醒时间";
	    supperAlarm.status = STATUS_ON;
	    supperAlarm.time = "22:00";
	    alarms.add(supperAlarm);
	    
	    JFBAlarm sportsAlarm = new JFBAlarm();
	    sportsAlarm.name = "运动提醒时间";
	    sportsAlarm.status = STATUS_ON;
	    sportsAlarm.time = "23:00";
	    alarms.add(sportsAlarm);
	    
	    return alarms;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the id-based hash in JFBData, so alarms that are equal (same id and name)
		// also get equal hashes.
		int result = super.hashCode();
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The parent check returns false for null and for a different runtime class, so obj can be
		// dereferenced below without a null test.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		JFBAlarm other = (JFBAlarm) obj;
		// time and status take no part in equality.
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
