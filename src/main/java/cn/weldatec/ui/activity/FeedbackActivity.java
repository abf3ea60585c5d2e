/*
 * Shows a pull-to-refresh list of user feedback posts and an inline comment bar for replying to a
 * post or to one of its comments. After creation, the list is filled from the feedback cache and
 * then from the server, through a FeedbackLoader that sends paged requests and a FeedbackCallback
 * that pulls posts from each response. Each row is drawn by FeedbackProvider through a
 * FeedbackHolder, whose comment and reply taps open the comment bar with the tapped button's
 * position. InternalHandler then polls the inner list's height until the keyboard has resized it,
 * and the post is scrolled above the bar. publishComment checks the text, sends it, and closes the
 * bar.
 */
package cn.weldatec.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.Constants;
import cn.weldatec.R;
import cn.weldatec.cache.LoadCallback;
import cn.weldatec.cache.ScalableCache;
import cn.weldatec.models.JFBComment;
import cn.weldatec.models.JFBData;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.CacheApisNew;
import cn.weldatec.models.api.CommentApis;
import cn.weldatec.models.api.FeedbackApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.Feedbacks;
import cn.weldatec.ui.adapter.ArrayAdapter;
import cn.weldatec.ui.fragment.BaseAdapterFragment;
import cn.weldatec.ui.widget.CommentEditText;
import cn.weldatec.ui.widget.ContentAndImageView;
import cn.weldatec.ui.widget.LikeAndCommentView;
import cn.weldatec.ui.widget.PostActionBar;
import cn.weldatec.ui.widget.RoundedAvatarView;
import cn.weldatec.ui.widget.TitleBar;
import cn.weldatec.utils.DataArrayUtils;
import cn.weldatec.utils.ImageHelper;
import cn.weldatec.utils.InputMethodUtils;
import cn.weldatec.utils.TimeDateUtils;
import cn.weldatec.utils.UiUtilities;
import cn.weldatec.utils.Utils;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class FeedbackActivity extends SwipeBackActivity implements View.OnClickListener{

    private TitleBar mTitleBar;
    private PullToRefreshListView mFeedbackListView;
    /**
     * The adapter is built when the field is initialised, so the loader and view provider exist
     * before onCreate attaches the adapter to the list.
     */
    private ArrayAdapter mFeedbackAdapter = new ArrayAdapter(new FeedbackLoader(true) , new FeedbackProvider());
    /**
     * Set on the first call to loadData, so only the first call reads the cache. A later call
     * reloads from the server only while the list is still empty.
     */
    private boolean mIsFeedbackVisited;
    private Button send;
    private CommentEditText comment;
    private View viewComment;
    private TextView commentLength;
    private InternalHandler handler;
    private View no_result_view;
    /**
     * Post and optional comment that the open comment bar replies to. showReplyLayout sets them
     * and publishComment reads them.
     */
    private JFBPost mPostData;
    private JFBComment replyComment;
    private Context context;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        // Kept so that anonymous listeners and holders can reach the activity without a qualified
        // this.
        context=this;
        setupViews();
        // 将购物车从父View交给当前Activity
		UiUtilities.skipIconVisibility(false);
		UiUtilities.showPublishIcon(FeedbackActivity.this,
				JFBPost.ForumType.USER_FEEDBACK);
		UiUtilities.skipIconVisibility(true);
		
		// These lookups must run before setListeners, which attaches listeners to every one of
		// these views.
		send=UiUtilities.getView(this, R.id.button_feed_reply_send);
		comment=UiUtilities.getView(this, R.id.text_feed_comment);
		viewComment=UiUtilities.getView(this, R.id.view_feed_comment);
		commentLength=UiUtilities.getView(this, R.id.text_feed_reply_length);
		no_result_view = UiUtilities.getView(this, R.id.no_result_view);
		setListeners();
    }
    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Loading starts in onPostCreate, after setupViews has attached the adapter and refresh
		// listeners in onCreate.
		loadData();

	}
    
    private void setListeners(){
    	send.setOnClickListener(this);
    	// Any touch on the comment overlay closes the bar and consumes the event.
    	viewComment.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				FeedbackActivity.this.hideReplyLayout();
				return true;
			}
		});
    	comment.addTextChangedListener(new InternalTextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				String textOld = comment.getText().toString();

				String text = comment.getText().toString().trim();

				// Text made only of whitespace is replaced by its trimmed, empty form. That fires
				// this watcher again with empty text, so the second pass disables send and hides
				// the counter.
				if (textOld.length() != 0 && text.length() == 0) {
					comment.setText(text);
				} else {
					send.setEnabled(text.length()>0);

					int length = text.length();
					// The counter appears only when 10 or fewer of the 140 characters remain. For
					// example, 132 characters show 8 in dark grey, and 145 characters show -5 in
					// red.
					int remainLength = 140 - length;

					if (remainLength <= 10) {
						commentLength.setVisibility(View.VISIBLE);
						commentLength.setText(String.valueOf(remainLength));
						commentLength.setTextColor(remainLength < 0 ? 0xffea1616 : 0xff303030);
					} else {
						commentLength.setVisibility(View.GONE);
					}
				}
				
			}
		});
    	// Any editor action, whatever its id, submits the comment.
    	comment.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				FeedbackActivity.this.publishComment();
				return true;
			}
		});
    	comment.setOnBackPressedListener(new CommentEditText.OnBackPressedListener() {

			@Override
			public void OnBackPressed() {
				FeedbackActivity.this.hideReplyLayout();
				viewComment.setVisibility(View.GONE);
				InputMethodUtils.hideSoftInputMethod(context, comment.getWindowToken());
			}
		});
    }
    
   
    private void loadData() {
        // The cache path runs on the first call. On later calls the adapter reloads from the
        // server only when it holds no items, with a progress indicator shown.
        if (mIsFeedbackVisited) {
            if (mFeedbackAdapter.getCount() == 0) {
            	showProgressLoading("12345");
            	mFeedbackAdapter.loadData();
            }
        } else {
            mIsFeedbackVisited = true;
            loadMessageCacheThenData();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Any returning activity triggers a refresh, whatever the request or result code.
    	mFeedbackAdapter.refresh();
    }
    
    private void setupViews(){
        
        mTitleBar = UiUtilities.getView(this, R.id.titlebar);
        mTitleBar.setTitle("意见反馈");
        mTitleBar.showLeftBack(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});
        mFeedbackListView = UiUtilities.getView(this, R.id.ptr_listview);
        mFeedbackListView.setAdapter(mFeedbackAdapter);
        mFeedbackListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// More items are requested only when the adapter holds more items than rows are
				// currently on screen. A short list that fits entirely does not trigger load more
				// on its own.
				if (mFeedbackListView.getChildCount() < mFeedbackAdapter.getCount()) {
                    mFeedbackAdapter.loadMore();
                }
			}
		});
        mFeedbackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Item click positions count the pull-to-refresh header row, so 1 is subtracted to
				// get the adapter index.
				JFBPost post=(JFBPost) mFeedbackAdapter.getItem(position-1);
				ActivityNavigation.startDetail(FeedbackActivity.this, post);
			}
		});
        PullToRefreshBase.OnRefreshListener2<ListView> listener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				mFeedbackAdapter.refresh();
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				mFeedbackAdapter.loadMore();
			}
		};
        mFeedbackListView.setOnRefreshListener(listener);
        // BOTH enables pull down to refresh and pull up to load more.
        mFeedbackListView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    // 用来读取缓存中的数据
    private void loadMessageCacheThenData() {
        // When the cache exists, cached posts are shown first and the server load follows in the
        // read callback. The progress indicator appears only if the cache produced nothing to
        // show.
        ScalableCache cache = CacheApisNew.getFeedBackCache();

        if (cache.hasCache()) {
        	cache.read(new LoadCallback() {
				@Override
				public void onReadComplete(ArrayList<JFBData> array) {
					mFeedbackAdapter.replace(array);
                    mFeedbackAdapter.notifyDataSetChanged();
                    if (mFeedbackAdapter.isEmpty()) {
                        showProgressLoading(null);
                    }
                    mFeedbackAdapter.loadData();
				}
			});
        } else {
            showProgressLoading(null);
            
            mFeedbackAdapter.loadData();
        }
    }

    protected Context getContext() {
        return this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 评论栏开着时关掉页面，也不再轮询列表高度
        if (handler != null) {
            // Stops any pending height poll of InternalHandler, which would otherwise keep
            // re-posting itself after the activity is gone.
            handler.removeMessages(0);
        }
    }

    /**
     * Shows the empty placeholder exactly when the adapter has zero items. Each loader completion
     * calls it after updating the list.
     */
    private void feshNoDataView(){
    	 if (mFeedbackAdapter.getCount() == 0) {
			no_result_view.setVisibility(View.VISIBLE);
		} else {
			no_result_view.setVisibility(View.GONE);
		}
    }
    
    //   加载数据的回调
    private class FeedbackCallback extends ArrayAdapter.ArrayCallback{

       
        public FeedbackCallback(ArrayAdapter.ArrayLoadStyle style, ArrayAdapter.LoaderListener listener,
                boolean isReverse) {
            super(style, listener, isReverse);
            
        }
        @Override
        public void onFinish() {
            // The progress indicator is dismissed only for loads the base callback reports as data
            // loads. The pull-to-refresh spinner is stopped for every finished request.
            if (isLoadData()) {
                FeedbackActivity.this.dismissProgressLoading();
            }
            
            mFeedbackListView.onRefreshComplete();
        }
        @Override
        protected ScalableCache getCache() {
            return CacheApisNew.getFeedBackCache();
        }

        @Override
        protected ArrayList<? extends JFBData> getArray(BaseDTO result) {
            ArrayList<JFBPost> feedbacks = null;
            
            if (result.isSucceeded()) {
            	Feedbacks data = (Feedbacks)result;
                feedbacks = data.feedbacks;
            }
            
            return feedbacks;
        }
    }
    
    //  加载数据时的业务逻辑实现，决定对Adapter中的ListData进行何种变化
    private class FeedbackLoader extends ArrayAdapter.Loader{

        /**
         * Page size sent with every list request.
         */
        private final String COUNT = Constants.REQUEST_LIST_COUNT;

        public FeedbackLoader(boolean reverse) {
            super(reverse);
        }

        @Override
        public void requestLoadData(ArrayAdapter.LoaderListener loaderListener) {
        	super.requestLoadData(loaderListener);
        }
        
        /**
         * 刷新
         */
		@Override
		public void requestRefresh(final ArrayAdapter.LoaderListener loaderListener,
				String afterId) {
			// A refresh asks for posts after afterId with no before bound. The load style comes
			// from getStyleWithAfterId, and the true flag matches the reverse loader.
			HttpApiBase.ApiCountParamImpl param = new HttpApiBase.ApiCountParamImpl(HttpApiBase.ApiCommonParam.KeyType.TID, null, afterId,COUNT);
			FeedbackApis.requestFeedbackList(param, new FeedbackCallback(getStyleWithAfterId(afterId), loaderListener, true));

		}

		/**
		 * 加载更多
		 */
		@Override
		public void requestLoadMore(final ArrayAdapter.LoaderListener loaderListener,
				String beforeId) {
			// Load more asks for posts before beforeId with no after bound, always in LOAD_MORE
			// style.
			HttpApiBase.ApiCountParamImpl param = new HttpApiBase.ApiCountParamImpl(HttpApiBase.ApiCommonParam.KeyType.TID, beforeId, null, COUNT);
			FeedbackApis.requestFeedbackList(param, new FeedbackCallback(ArrayAdapter.ArrayLoadStyle.LOAD_MORE, loaderListener, true));

		}

        @Override
        public void beforeLoadData() {
            super.beforeLoadData();
            
        }

        @Override
        public void loadDataDone(ArrayList<? extends JFBData> downloaded) {
            // Each completion lets the base merge the downloaded items first, then redraws the
            // list and updates the empty placeholder.
            super.loadDataDone(downloaded);
            mFeedbackAdapter.notifyDataSetChanged();
            feshNoDataView();
        }
        @Override
        public void loadMoreDone(ArrayList<? extends JFBData> downloaded) {
            super.loadMoreDone(downloaded);
            mFeedbackAdapter.notifyDataSetChanged();
            feshNoDataView();
        }
        @Override
        public void refreshDone(ArrayList<? extends JFBData> downloaded) {
            super.refreshDone(downloaded);
            mFeedbackAdapter.notifyDataSetChanged();
            feshNoDataView();
        }
        
        @Override
        protected DataArrayUtils.KeyExtractor<JFBData> getKeyExtractor() {
            // Identifies each item by its post id. Every item is cast to JFBPost, so the adapter
            // must hold only posts.
            return new DataArrayUtils.KeyExtractor<JFBData>() {
                @Override
                public String getKeyForData(JFBData data) {
                    JFBPost post = (JFBPost)data;
                    return post.id;
                }
            };
        }
        @Override
        public String queryAfterId() {
        	// The after id for queries is always the fixed string "0", whatever the adapter holds.
        	return "0";
        }

    }
    
    // 用来创建视图
    private class FeedbackProvider extends ArrayAdapter.ViewProvider{
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // A row view is inflated once with a new holder as its tag. Recycled views reuse
                // that holder and are only rebound to the item at the new position.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.feedback_item, null);
                    convertView.setTag(new FeedbackHolder(convertView));
                }
                FeedbackHolder viewHolder = (FeedbackHolder) convertView.getTag();
                
                viewHolder.setData(mFeedbackAdapter.getItem(position));
                viewHolder.layout(position);
                return convertView;
        }
    }

    // 用来显示数据
    class FeedbackHolder implements PostActionBar.PostActionBarListenrer,LikeAndCommentView.PostLikeCommentListener {
        private View mConvertView;
        private JFBPost mData;
        private ContentAndImageView contentAndImageView;
        private LikeAndCommentView mLikeAndCommentView;
        private int mPosition;
        private RoundedAvatarView mAvatarView;
        private TextView mNicknameView;
        private TextView mSignatureView;
        private TextView mCreateAtView;
        private PostActionBar mActionBar;

        /**
         * Shared by the avatar and nickname views, whose tags hold the post's user. A click opens
         * that user's profile, and views tagged with anything else are ignored.
         */
        View.OnClickListener clickListener= new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			if(v.getTag() instanceof JFBUser){
    				JFBUser user=(JFBUser)v.getTag();
    				ActivityNavigation.startUserProfile(context, user.id, user.nickname);
    			}
    		}
    	};
        

        FeedbackHolder(View convertView) {
            mConvertView = convertView;
            contentAndImageView = UiUtilities.getView(convertView, R.id.content_image);
            mLikeAndCommentView = UiUtilities.getView(convertView, R.id.like_comment);
            mAvatarView=UiUtilities.getView(convertView, R.id.image_feed_item_avatar);
            mNicknameView=UiUtilities.getView(convertView, R.id.text_feed_item_nickname);
            mSignatureView=UiUtilities.getView(convertView, R.id.text_feed_item_signature);
            mCreateAtView=UiUtilities.getView(convertView, R.id.text_feed_item_post_at);
            mActionBar=UiUtilities.getView(convertView, R.id.post_actionbar);
            // Each row shows up to 5 comments and no likes.
            mLikeAndCommentView.setMaxCommentShowCount(5);
            mLikeAndCommentView.setMaxLikeShowCount(0);
            mLikeAndCommentView.setLikeCommentListener(this);
            mActionBar.setActionBarListener(this);
        }
        
        public void setData(Object data) {
            mData = (JFBPost) data;
        }

        public void layout(int pos) {
        	// The position is saved even when mData is null, because the comment handlers pass it
        	// to showReplyLayout.
        	mPosition=pos;
            if (mData != null) {
                JFBPost post = mData;
                mAvatarView.setOnClickListener(clickListener);
    			mAvatarView.setTag(post.user);
    			mNicknameView.setOnClickListener(clickListener);
    			mNicknameView.setTag(post.user);

                //时间
				if (mCreateAtView != null) {
					mCreateAtView.setText(TimeDateUtils.getPostFormatTime(post.createAt,getContext()));
				}
                //签名
				if (mSignatureView  != null && post.user != null) {
					int startWeight = post.user.startWeight;
					int currentWeight = post.user.currentWeight;
					int targetWeight = post.user.targetWeight;
					// The weight summary is shown only when the start, current and target weights
					// are all positive. Otherwise the signature line is hidden.
					if (startWeight > 0 && currentWeight > 0 && targetWeight > 0) {
						String  formartStr = Utils.formartWeightContent(startWeight, currentWeight, targetWeight);
						mSignatureView.setText(formartStr);
						mSignatureView.setVisibility(View.VISIBLE);
					} else {
						mSignatureView.setVisibility(View.GONE);
					}
				}
				if (post.user != null) {
					ImageHelper.displayImage(post.user.avatarImage, mAvatarView, ImageHelper.AvatarOptions);
					mNicknameView.setText(post.user.getUserString());
				}
                contentAndImageView.bindData(post);
                mLikeAndCommentView.show(post);
                mActionBar.show(post);
            }
        }
		@Override
		public void onLikeClicked() {
			//点赞成功刷新当前的Adapter列表
			if(mFeedbackAdapter!=null){
				mFeedbackAdapter.notifyDataSetChanged();
			}
		}
		@Override
		public void onCommentClicked(JFBPost post) {
			//计算当前帖子的位置和相对屏幕的位置，帮助评论编辑类
			View v=mActionBar.getCommentButton();
			// top is the button's offset within the row: its parent's top, plus the grandparent's
			// top, plus the button height. bottom is the button's on-screen y plus its parent's
			// top. The size listener compares these with the list's visible bottom.
			int top=((LinearLayout)v.getParent()).getTop();
			top+=((LinearLayout)v.getParent().getParent()).getTop();
			top +=v.getHeight();
			
			int[] location=new int[2];
			v.getLocationOnScreen(location);
			int bottom=location[1]+((LinearLayout)v.getParent()).getTop();
			// A null comment makes the bar reply to the post itself.
			showReplyLayout(mData, null, mPosition, top, bottom);
			
		}
		@Override
		public void onShareClicked() {
			OnekeyShare oks = new OnekeyShare();
			oks.setTitle("分享");
			// text是分享文本，所有平台都需要这个字段
			oks.setText(mData.content);
			// 启动分享GUI
			oks.show(context);
		}
		/**
		 * Tapping a shown comment opens the bar aimed at that comment. Position is measured from
		 * the same action-bar comment button as a post reply.
		 */
		@Override
		public void onCommentClick(TextView commentTextView, JFBComment comment) {
			//计算当前帖子的位置和相对屏幕的位置，帮助评论编辑类
			View v=mActionBar.getCommentButton();
			int top=((LinearLayout)v.getParent()).getTop();
			top+=((LinearLayout)v.getParent().getParent()).getTop();
			top +=v.getHeight();
			
			int[] location=new int[2];
			v.getLocationOnScreen(location);
			int bottom=location[1]+((LinearLayout)v.getParent()).getTop();
			showReplyLayout(mData, comment, mPosition, top, bottom);
			
		}
		@Override
		public void onCommentDelete() {
			
		}

    }
    public void showReplyLayout(JFBPost subject, JFBComment comment,
            int position, int top, int bottom) {
    	// The handler and its listener are created once and reused. Each open only rewrites
    	// firstHeight, position, top and bottom, which the listener receives when the poll
    	// settles.
    	if(handler==null){
        	// 看里面的ListView：下拉刷新控件先变矮，里面的列表下一次布局才跟着变，滚动要等它变了再做
        	handler = new InternalHandler(mFeedbackListView.getRefreshableView());
        	handler.setOnListViewSizeChangeListener(new InternalHandler.OnListViewSizeChangeListener() {
        		
        		@Override
        		public void onListViewSizeChange(final int height,final int position,final int top,final int bottom) {
        			// listview大小变化之后，把当前帖子滚动到评论栏上方
        			int[] location = new int[2];
        	 		mFeedbackListView.getLocationOnScreen(location);
        			int listViewBottom = location[1] + mFeedbackListView.getHeight();
        			//获取底部栏的高度 
        			int commentHeight = ((RelativeLayout)viewComment).getChildAt(1).getHeight();
        			listViewBottom -= commentHeight;
        			// The list scrolls only when the comment button's bottom would sit under the
        			// comment bar. setSelectionFromTop places the row's top at height - fullTop,
        			// so the button's bottom lands about commentHeight above the list's new
        			// bottom. Example: height 600, top 300, bar 80 gives an offset of 220. The
        			// header row comes first, so the post's row is position + 1.
        			if (bottom > listViewBottom) {
        				int fullTop = top+commentHeight;
        				mFeedbackListView.getRefreshableView().setSelectionFromTop(position + 1, height - fullTop);
        			}
        		}
        	});
    	}
        // The current height is recorded so the poll can tell when the keyboard has changed the
        // list's height.
        handler.firstHeight=mFeedbackListView.getHeight();
        handler.position=position;
        handler.top=top;
        handler.bottom=bottom;
        mPostData = subject;
        replyComment = comment;
        viewComment.setVisibility(View.VISIBLE);
        // The hint names the user being replied to when a comment is the target, and otherwise
        // shows the default prompt.
        this.comment.setHint(comment != null ? "回复" + comment.user.getUserString() 
        		: "输入评论，140字以内");
        
        this.comment.requestFocus();
        InputMethodUtils.showSoftInputMethod(this);
        // 开始轮询列表高度，键盘弹出列表变矮后把帖子滚到评论栏上方
        handler.calcHeight();
        
        //隐藏购物车 
		UiUtilities.hidePublishIcon(this);
		UiUtilities.skipIconVisibility(true);
    }
    public void hideReplyLayout(){
  		// Does nothing when the bar is already hidden. That check also keeps the handler call
  		// reached only after a bar has been opened through showReplyLayout.
  		if (viewComment.getVisibility() == View.VISIBLE) {
  			// 评论栏关了，不再轮询列表高度
  			handler.removeMessages(0);
  			//显示购物车
  			UiUtilities.skipIconVisibility(false);
			UiUtilities.showPublishIcon(FeedbackActivity.this);
  			
  			viewComment.setVisibility(View.GONE);
  			// getCurrentFocus can return null when no view has focus. Any exception from hiding
  			// the keyboard is swallowed.
  			try{
  	  	        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
  	  			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  			}catch(Exception e){
  			}
  		}
  	}
    public void publishComment(){
		  String text = comment.getText().toString().trim();
		  // The trimmed text is written back so the field shows exactly what will be checked and
		  // sent.
		  comment.setText(text);
		  
		  if (TextUtils.isEmpty(text)) {
		      UiUtilities.showToastMessage("请输入评论内容");
		      return;
		  }
		  // The 140-character limit matches the counter in the text watcher.
		  if (text.length() > 140) {
		      UiUtilities.showToastMessage("评论长度不能超过140个字");
		      return;
		  }
		  
		  BaseAdapterFragment.PublishCommentData data = new BaseAdapterFragment.PublishCommentData();
		  
		  data.post =  mPostData;
		  data.replyComment = replyComment;
		  data.content = text;
		  CommentApis.publishCommentForPost(data, new HttpApiBase.RequestCallback() {
			
			@Override
			public void onRequestTimeout() {
				
			}
			
			@Override
			public void onRequestFailure(Throwable error) {
				
			}
			
			@Override
			public void onRequestComplete(BaseDTO respObject) {
				// Only success is handled, with a toast and a redraw of the list. Timeouts,
				// failures and cancellations are ignored, and no progress or error UI is
				// requested.
				if (respObject.isSucceeded()) {
					UiUtilities.showToastMessage(getString(R.string.comment_send_success));
					mFeedbackAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onRequestCanceled() {
				
			}
			
			@Override
			public void onFinish() {
				
			}
			
			@Override
			public void onCacheLoaded(BaseDTO localData) {
				
			}
			
			@Override
			public boolean isShowProgross() {
				return false;
			}
			
			@Override
			public boolean isShowError() {
				return false;
			}
			
			@Override
			public void handleLocalCache(BaseDTO respObject) {
				
			}
		});
		  
		  // The field is cleared and the bar closed straight after the request is sent, without
		  // waiting for its result.
		  comment.setText("");
		  
		  hideReplyLayout();
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_feed_reply_send:
			publishComment();
			break;

		default:
			break;
		}
	}
	/**
	 * Empty TextWatcher, so listeners override only the callbacks they need.
	 */
	private static class InternalTextWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
	}
	
	/**
	 * Polls a view's height by re-posting message 0 until the height has settled, then reports it
	 * to the listener. The poll runs until that happens or until message 0 is removed.
	 */
	private static class InternalHandler extends Handler{
		View view;
		OnListViewSizeChangeListener listener;
		int height;
		int firstHeight;//第一次初始化时的空间大小
		Integer position;
		Integer top;
		Integer bottom;
		public InternalHandler(View view) {
			this.view = view;
		}
		@Override
		public void handleMessage(Message msg) {
			int h=view.getHeight();
			// 高度未变化稳定前继续轮询
			if(height==0||firstHeight==height||height!=h){
				height=h;
				sendEmptyMessage(0);
			}else{
				if(listener!=null)
					listener.onListViewSizeChange(height,position,top,bottom);
			}
		}
		
		public void calcHeight(){
			// Resetting the height to 0 forces at least one fresh sample before the listener can
			// fire.
			height=0;//主动计算，开始计算
			sendEmptyMessage(0);
		}
		
		public void setOnListViewSizeChangeListener(OnListViewSizeChangeListener l){
			listener = l;
		}
		interface OnListViewSizeChangeListener{
			void onListViewSizeChange(int height,int position,int top,int bottom);
		}
	}
}
