/*
 * Feeds the comment section of DetailActivity. Row 0 is always a header showing the total reply
 * count, and row n shows dataList item n−1. When dataList is null or empty, a single placeholder
 * row shows a loading text until updateNoData switches it to a no-comments text. Row types are
 * chosen by item class: JFBComment rows get a comment holder and UcenterActivity.ProgressView rows
 * get a footer layout. Tapping the header's icon or count asks the activity to request comments
 * again.
 */
package cn.weldatec.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.R;
import cn.weldatec.models.JFBComment;
import cn.weldatec.models.JFBUser;
import cn.weldatec.ui.activity.DetailActivity;
import cn.weldatec.ui.activity.UcenterActivity;
import cn.weldatec.ui.widget.RoundedImageView;
import cn.weldatec.ui.widget.SocialView;
import cn.weldatec.utils.ImageHelper;
import cn.weldatec.utils.TimeDateUtils;
import cn.weldatec.utils.UiUtilities;

import java.util.List;

public class DetailAdapter extends BaseAdapter {
	/**
	 * Must stay above the largest TYPE_ constant (0..4), because ListView requires item types
	 * below getViewTypeCount.
	 */
	private static final int VIEW_TYPE_COUNT = 5;

	private static final int TYPE_COMMENT = 0;
	private static final int TYPE_LIKES = 1;
	private static final int TYPE_PROGRESS_BAR = 2;
	private static final int TYPE_TOTAL_REPLY = 3;
	private static final int TYPE_NODATA = 4;

	/**
	 * A null or non-positive value is shown as "0". Setting it does not redraw, so the header
	 * updates on the next notify.
	 */
	private Integer totalReply;

	public void updateTotalReply(Integer count) {
		totalReply = count;
	}

	/**
	 * While false, the placeholder row reads as loading. updateNoData sets it true and redraws;
	 * nothing here sets it back.
	 */
	private boolean isgetData = false;

	public void updateNoData() {
		isgetData = true;
		this.notifyDataSetChanged();
	}

	/**
	 * 详细信息
	 */
	public final DetailActivity context;

	/**
	 * 数据
	 */
	public final List<Object> dataList;

	public DetailAdapter(DetailActivity context, List<Object> dataList) {
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		// Adds one for the header row. For example, an empty list gives 2 rows (header plus
		// placeholder) and three items give 4.
		return dataList == null || dataList.size() == 0 ? 2 : dataList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Shifts by one for the header. Position 0 would index −1 and throw, so callers only reach
		// this for data rows.
		return dataList.get(position - 1);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_TOTAL_REPLY;
		} else if (position == 1 && (dataList == null || dataList.size() == 0)) {
			return TYPE_NODATA;
		}
		Object item = getItem(position);
		if (item instanceof JFBComment) {
			return TYPE_COMMENT;
		} else if (item instanceof UcenterActivity.ProgressView) {
			return TYPE_PROGRESS_BAR;
		} else {
			// Items of any other class fall back to BaseAdapter's default type.
			return super.getItemViewType(position);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		View view;
		// ListView only hands back a convertView of the same view type, so a reused view already
		// carries the matching holder tag.
		if (convertView == null) {
			convertView = inflateItemViewByType(type, parent);
		}
		view = convertView;

		// The progress-bar row needs no binding; its footer layout is shown as inflated.
		switch (type) {
			case TYPE_COMMENT:
				JFBComment comment = (JFBComment) getItem(position);
				ViewHolderComment holderComment = (ViewHolderComment) view.getTag();
				holderComment.bindData(comment);
				break;

			case TYPE_TOTAL_REPLY:
				ViewHolderTotalItem totalItem = (ViewHolderTotalItem) view.getTag();
				if (totalReply == null || totalReply <= 0) {
					totalItem.text.setText("0");
				} else {
					totalItem.text.setText(totalReply + "");
				}

				// The listener is reattached on every bind, whether the view is freshly inflated
				// or reused.
				totalItem.img.setOnClickListener(feshListener);
				totalItem.text.setOnClickListener(feshListener);
				break;
			case TYPE_NODATA:
				ViewHolderNodataItem nodataitem = (ViewHolderNodataItem) view.getTag();
				if (isgetData) {
					nodataitem.text.setText("暂无评论");
				} else {
					nodataitem.text.setText("加载中...");
				}
				break;
		}

		return view;
	}

	//刷新监听
	View.OnClickListener feshListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (context != null) {
				// The two true arguments are passed to DetailActivity.requestComments. The null
				// check covers an adapter built without an activity.
				context.requestComments(true, true);
			}
		}
	};

	/**
	 * Inflates the layout for each type and stores a holder in the tag for the rows that getView
	 * binds. The progress row gets no tag.
	 */
	private View inflateItemViewByType(int type, ViewGroup parent) {
		View view = null;
		switch (type) {
			case TYPE_COMMENT:
				view = ViewHolderComment.inflateView(context, parent);
				break;

			case TYPE_PROGRESS_BAR:
				view = LayoutInflater.from(context).inflate(R.layout.pull_up_load_footer, parent, false);
				break;
			case TYPE_TOTAL_REPLY:
				view = LayoutInflater.from(context).inflate(R.layout.detail_comment_total, parent, false);
				ViewHolderTotalItem totalItem = new ViewHolderTotalItem();
				totalItem.text = (TextView) view.findViewById(R.id.text_comment_item_total);
				totalItem.img = (ImageView) view.findViewById(R.id.comment_totle_icon);
				view.setTag(totalItem);
				break;
			case TYPE_NODATA:
				view = LayoutInflater.from(context).inflate(R.layout.detail_comment_nodata, parent, false);
				ViewHolderNodataItem nodataitem = new ViewHolderNodataItem();
				nodataitem.text = (TextView) view.findViewById(R.id.text_comment_item_nodata);
				view.setTag(nodataitem);
				break;
		}

		return view;
	}

	private static class ViewHolderComment {

		RoundedImageView commentAvatar;
		TextView commentContent;
		TextView commentCreateAt;
		SocialView commentNickname;
		Activity context;

		private ViewHolderComment(Activity context, View commentView) {
			this.context = context;
			commentAvatar = UiUtilities.getView(commentView, R.id.image_comment_item_avatar);
			commentCreateAt = UiUtilities.getView(commentView, R.id.text_comment_item_create_at);
			commentNickname = UiUtilities.getView(commentView, R.id.text_comment_item_nickname);
			commentContent = UiUtilities.getView(commentView, R.id.text_comment_item_content);
		}

		public static View inflateView(final Activity context, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.comment_item, parent, false);
			view.setTag(new ViewHolderComment(context, view));
			return view;
		}

		public void bindData(JFBComment comment) {
			ImageHelper.displayImage(comment.user.avatarImage, commentAvatar, ImageHelper.AvatarOptions);
			commentContent.setText(comment.content);
			commentNickname.setJFBComment(comment, false, false);
			// The avatar's tag carries the user, so the single per-holder listener knows which
			// profile to open.
			commentAvatar.setTag(comment.user);
			commentAvatar.setOnClickListener(clickListener);
			commentCreateAt.setText(TimeDateUtils.getPostFormatTime(comment.createdAt, context));
		}

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The instanceof check ignores clicks on a view whose tag is not a JFBUser.
				if (v.getTag() instanceof JFBUser) {
					JFBUser user = (JFBUser) v.getTag();
					ActivityNavigation.startUserProfile(context, user.id, user.nickname);
				}
			}
		};

	}

	private static class ViewHolderTotalItem {
		TextView text;
		ImageView img;
	}

	private static class ViewHolderNodataItem {
		TextView text;
	}

}
