package cn.weldatec.models;

import java.util.ArrayList;
import java.util.List;

/**
 * publish post and comment caches
 */
public class PublishCaches {

	
	/**
	 * Starts empty. The class itself does not implement Serializable.
	 */
	public List<JFBPost> posts = new ArrayList<JFBPost>();

	
}
