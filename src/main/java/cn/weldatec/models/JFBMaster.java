/*
 * Ranking response whose ranks list holds per-user entries with weight change, rank and level,
 * each of which is a JFBPoolData.
 */
package cn.weldatec.models;

import cn.weldatec.network.entity.dto.BaseDTO;

import java.util.ArrayList;

/**
 * 体重排行榜
 */
public class JFBMaster extends BaseDTO
{

	private static final long serialVersionUID = 8956407306370196068L;
	
	
	public ArrayList<Ranks> ranks = new ArrayList<Ranks>();
	
	public  class Ranks extends JFBPoolData
	{
		
		private static final long serialVersionUID = -6477250941767781053L;
		public String uid;
		public JFBUser user;
		public String change_weight; // 变化体重
		public String rank;
		public String level;
		
		public boolean isSub;


		/**
		 * The body is empty, so merging another pool entry into a rank leaves this one unchanged.
		 */
		@Override
		public void updateWith(JFBPoolData o) {
			
		}
	}


	
	
}
