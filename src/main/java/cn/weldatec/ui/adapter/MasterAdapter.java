/*
 * Shows the ranking entries of a JFBMaster. Each row has an avatar, nickname, weight change,
 * current weight, rank, a type label and a follow button. getView inflates and binds a ViewHolder
 * once per row view, then setViewholderData fills it and stores the Ranks in the follow views'
 * tags. A follow tap reads that tag and calls AttentionApis to follow or unfollow based on tome.
 * On success, changeFollowState flips the code and setViewText redraws the button.
 */
package cn.weldatec.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.R;
import cn.weldatec.models.JFBMaster;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.AttentionApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.utils.ImageHelper;

public class MasterAdapter extends BaseAdapter {

	Context context;
	JFBMaster master;
	/**
	 * Label shown in every row; setType affects rows bound after the change.
	 */
	private String type = "周减";
	/**
	 * Read once at construction and used to mark the current user's own row.
	 */
	private String uid ;
	/**
	 * The avatar tag holds the JFBUser, which setViewholderData stores on each bind.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			JFBUser user = (JFBUser) v.getTag();
			ActivityNavigation
					.startUserProfile(context, user.id, user.nickname);
		}
	};

	public MasterAdapter(Context context, JFBMaster master) {
		this.context = context;
		this.master = master;
		uid = CurrentUserApis.getCurrentUserId();

	}

	@Override
	public int getCount() {
		// master and its ranks list must be non-null; the row count is the list size.
		return master.ranks.size();

	}

	public void setType(String type) {
		this.type = type;

	}

	public String getType() {
		return type;

	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_master, null, false);
			viewholder = new ViewHolder();
			convertView.setTag(viewholder);
			bindViewholder(viewholder, convertView);
		} else {
			viewholder = (ViewHolder) convertView.getTag();

		}

		setViewholderData(viewholder, position);
		return convertView;
	}

	private void bindViewholder(ViewHolder viewholder, View v) {
		viewholder.imageview = (ImageView) v.findViewById(R.id.user_img);
		viewholder.username = (TextView) v.findViewById(R.id.user_name);
		viewholder.user_def_weigth = (TextView) v.findViewById(R.id.user_def_weigth);
		viewholder.user_cur_weigth = (TextView) v.findViewById(R.id.user_cur_weigth);
		viewholder.ranks = (TextView) v.findViewById(R.id.user_ranks);
		viewholder.att_btn = (TextView) v.findViewById(R.id.att_btn);
		// One SubOnclick per row serves both the button and its layout. It reads the Ranks from
		// the clicked view's tag, so both tags are set on each bind.
		viewholder.onclick = new SubOnclick();
		viewholder.att_btn.setOnClickListener(viewholder.onclick);
		viewholder.type = (TextView) v.findViewById(R.id.type);
		viewholder.me = (ImageView) v.findViewById(R.id.img_me);
		viewholder.att_layout = v.findViewById(R.id.att_layout);
		viewholder.att_layout.setOnClickListener(viewholder.onclick);
			}

	class ViewHolder{
		ImageView imageview;
		TextView username;
		TextView user_def_weigth;
		TextView user_cur_weigth;
		TextView ranks;
		TextView  att_btn;
		TextView type;
		ImageView me;
		View att_layout;
		SubOnclick onclick;
		
		}

	class SubOnclick implements android.view.View.OnClickListener {

		public void onClick(final View v) {
			final JFBMaster.Ranks ranks = (JFBMaster.Ranks) v.getTag();
			// Clicks stay off until the request's callback runs, which blocks duplicate requests.
			// Codes other than 1, 3, 4 and 5 send no request, and clickability is not restored
			// here.
			v.setClickable(false);
			// Codes 1 and 3 send a follow request; codes 4 and 5 send an unfollow request.
			if (ranks.user.tome == 1 || ranks.user.tome == 3) {
				AttentionApis.requestAttention(ranks.uid, new HttpApiBase.ApiBaseCallback() {
					@Override
					public void onRequestComplete(BaseDTO respObject) {
						super.onRequestComplete(respObject);
						if (respObject.isSucceeded()) {
							ranks.user.tome = changeFollowState(ranks.user.tome);
							// The clicked view is either the button itself or its layout, in which
							// case the button is looked up inside the layout.
							if(v instanceof TextView){
								setViewText(ranks.user.tome, (TextView)v);
							} else {
							setViewText(ranks.user.tome, (TextView) v.findViewById(R.id.att_btn));
							}
						}
						v.setClickable(true);
					}
				});
			} else if (ranks.user.tome == 5 || ranks.user.tome == 4) {
				AttentionApis.deleteAttention(ranks.uid, new HttpApiBase.ApiBaseCallback() {
					@Override
					public void onRequestComplete(BaseDTO respObject) {
						super.onRequestComplete(respObject);
						if (respObject.isSucceeded()) {
							ranks.user.tome = changeFollowState(ranks.user.tome);
							if(v instanceof TextView){
								setViewText(ranks.user.tome, (TextView)v);
							} else {
							setViewText(ranks.user.tome, (TextView) v.findViewById(R.id.att_btn));
							}

						}
						v.setClickable(true);
					}
				});
			}
		}
	}

	private void setViewholderData(final ViewHolder viewholder, final int pos) {

		final JFBMaster.Ranks ranks = master.ranks.get(pos);
		// The default avatar is set before the image loads so a recycled row never shows the
		// previous user's picture.
		viewholder.imageview.setImageResource(R.drawable.default_list_item_avatar);
		ImageHelper.displayImage(ranks.user.avatarImage.url, viewholder.imageview, null, null);
		viewholder.imageview.setTag(ranks.user);
		viewholder.imageview.setOnClickListener(clickListener);
			viewholder.username.setText(ranks.user.nickname);
		try{
			// change_weight is divided by 1000, so "2500" becomes 2.5kg. Zero is written as "0kg"
			// instead of "0.0kg". A null or non-numeric value throws and is caught below.
			double changeWeight = Double.valueOf(ranks.change_weight) / 1000;
		
		if (changeWeight == 0) {

			viewholder.user_def_weigth.setText("0kg");

		} else {

			viewholder.user_def_weigth.setText(changeWeight + "kg");

		}
} catch(Exception e){
			// A missing or invalid value shows nothing, so a recycled row keeps no old value.
			viewholder.user_def_weigth.setText("");
		}

		// currentWeight is divided by 1000.0, so 68500 is shown as 68.5kg.
		viewholder.user_cur_weigth.setText(ranks.user.currentWeight.intValue() / 1000.0 + "kg");
		viewholder.ranks.setText(ranks.rank );
		
		
		
		//设置关注按钮
		if (!TextUtils.isEmpty(uid)
				&& TextUtils.equals(uid, ranks.uid)) {

			// The mark is shown only when a current user id exists and equals this entry's uid.
			viewholder.me.setVisibility(View.VISIBLE);

		} else {
			viewholder.me.setVisibility(View.GONE);

		}
		// Reset on every bind because tome 2 hides the layout and makes it unclickable, and tome 0
		// hides the button, and a recycled row must not keep that.
		viewholder.att_layout.setClickable(true);
		viewholder.att_layout.setVisibility(View.VISIBLE);
		viewholder.att_btn.setVisibility(View.VISIBLE);
		// Codes 1 and 3 show the follow text on the primary background, 4 and 5 show the followed
		// text on the secondary background, 0 hides the button and 2 hides the whole layout.
		if (ranks.user.tome == 0) {

			viewholder.att_btn.setVisibility(View.GONE);

		} else if (ranks.user.tome == 1) {
			viewholder.att_btn.setText("关注");
			viewholder.att_layout.setBackgroundResource(R.drawable.selector_btn_primary);
		} else if (ranks.user.tome == 2) {
			viewholder.att_btn.setText("找伙伴");
			viewholder.att_layout.setVisibility(View.GONE);
			viewholder.att_layout.setClickable(false);
			viewholder.att_layout.setBackgroundResource(R.drawable.selector_btn_primary);
		}else if (ranks.user.tome == 3) {
			viewholder.att_btn.setText("关注");
			viewholder.att_layout.setBackgroundResource(R.drawable.selector_btn_primary);
		} else if (ranks.user.tome == 4) {

			viewholder.att_btn.setText("已关注");

			viewholder.att_layout.setBackgroundResource(R.drawable.selector_btn_second);

		} else if (ranks.user.tome == 5) {

			viewholder.att_btn.setText("已关注");

			viewholder.att_layout.setBackgroundResource(R.drawable.selector_btn_second);

		}

		// These tags are what SubOnclick reads, so both must point at this row's Ranks.
		viewholder.att_layout.setTag(ranks);
		viewholder.att_btn.setTag(ranks);

		viewholder.type.setText(type);

	}


	/**
	 * Redraws a single button after a follow toggle. It mirrors the branches in setViewholderData
	 * but changes the button's parent background, and for code 2 it hides only the button.
	 */
	private void setViewText(int tome, TextView tv) {
		if (tome == 0) {
			tv.setVisibility(View.GONE);
		} else if (tome == 1) {

			tv.setText("关注");

			((View) tv.getParent()).setBackgroundResource(R.drawable.selector_btn_primary);

		} else if (tome == 2) {
			tv.setVisibility(View.GONE);
			tv.setText("找伙伴");
			tv.setClickable(false);
		} else if (tome == 3) {

			tv.setText("关注");

			((View) tv.getParent()).setBackgroundResource(R.drawable.selector_btn_primary);

		} else if (tome == 4) {

			tv.setText("已关注");

			((View) tv.getParent()).setBackgroundResource(R.drawable.selector_btn_second);

		} else if (tome == 5) {

			tv.setText("已关注");

			((View) tv.getParent()).setBackgroundResource(R.drawable.selector_btn_second);

		}

	}
	
	
	
	/**
	 * Swaps the follow codes in pairs: 1 and 4, 3 and 5. Codes 0 and 2 stay unchanged, and any
	 * other value becomes 0.
	 */
	private int changeFollowState(int tome) {
		if (tome == 0) {
			return 0;
		} else if (tome == 1) {
			return 4;
		} else if (tome == 2) {
			return 2;
		} else if (tome == 3) {
			return 5;
		} else if (tome == 4) {
			return 1;
		} else if (tome == 5) {
			return 3;
		}
		return 0;
	}

}
