package cn.weldatec.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.weldatec.R;
import cn.weldatec.models.JFBFans;
import cn.weldatec.models.api.FansApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.ui.adapter.FansAdapter;
import cn.weldatec.ui.widget.TitleBar;
import cn.weldatec.utils.UiUtilities;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Paged user list whose contents depend on the "type" extra ("fans" or "follows"). Pull down
 * fetches newer items and reaching the end fetches older ones.
 */
public class FansActivity extends BaseActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener2<ListView>,PullToRefreshBase.OnLastItemVisibleListener{

	Context context;
	PullToRefreshListView mListView;
	TitleBar mTitleBar;
	JFBFans fans = new JFBFans();
	TextView user_profile_empty;
	FansAdapter adapter;
	String type = "fans";
	String uid;
	boolean isLoading = false;
	boolean isfesh = false;
	boolean isNext = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fans);
		context = this;
		getIntentData();
		initView();
		initData();
		processLogic();
	}

	private void initView(){
		mTitleBar = UiUtilities.getView(this, R.id.titlebar);
		mListView = UiUtilities.getView(this, R.id.listview);
		user_profile_empty = UiUtilities.getView(this, R.id.user_profile_empty);
	}
	
	private void getIntentData(){
		// Replaces the "fans" default. It is null when the extra is absent, and then no title is
		// set.
		type = getIntent().getStringExtra("type");
		uid = getIntent().getStringExtra("uid");
	}
	
	private void processLogic() {
		if(TextUtils.equals(type, "follows")){//mine following
			mTitleBar.setTitle("我的伙伴");
		}else if(TextUtils.equals(type, "fans")){
			mTitleBar.setTitle("我的粉丝");
		}
		
		mTitleBar.showLeftBack(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		}
	
	private void initData(){
		adapter = new FansAdapter(context,fans);
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnLastItemVisibleListener(this);
		requestData();
	}
	
	public void requestData(){
		// Only one request runs at a time. A refresh or load-more that arrives while busy is dropped
		// and its flag is cleared so it does not leak into the running or the next request.
		if(isLoading == true){
			isNext = false;
			isfesh = false;
			return;
		}
		isLoading = true;
		// Each request keeps its own refresh flag, which a failed refresh then cannot leave set.
		final boolean refresh = isfesh;
		isfesh = false;
		String beforkey= null,afterkey = null;
		// A refresh asks for items after the first id. A load-more asks for items before the last
		// id.
		if(refresh == true && fans.users.size() > 0){
			afterkey = fans.users.get(0).id;
		}
		if(isNext == true && fans.users.size() > 0){
			beforkey =fans.users.get(fans.users.size() - 1).id;
			isNext = false;
		}
		
		FansApis.requestFansList(type, uid, beforkey, afterkey, new HttpApiBase.ApiBaseCallback(){
			@Override
			public void onRequestComplete(BaseDTO respObject) {
				super.onRequestComplete(respObject);
				isLoading = false;
				mListView.onRefreshComplete();
				if(respObject.isSucceeded() && respObject instanceof JFBFans){
					JFBFans data = (JFBFans) respObject;
					// Refresh results are inserted at the top. All other results are appended.
					if(refresh == true){
						fans.users.addAll(0,data.users);
					}else{
						fans.users.addAll(data.users);
					}
					adapter.notifyDataSetChanged();
				}
				// The empty text is shown when the list is still empty after a completed request,
				// whether or not that request succeeded, and hidden once the list has items.
				if(adapter.getCount()==0){
					user_profile_empty.setVisibility(View.VISIBLE);
				}else{
					user_profile_empty.setVisibility(View.GONE);
				}
			}
			@Override
			public void onRequestFailure(Throwable error) {
				super.onRequestFailure(error);
				// Clearing isLoading here lets the next pull or scroll request again after a
				// failure.
				mListView.onRefreshComplete();
				isLoading = false;
			}
		});
	}
	
	@Override
	public void onClick(View v) {

	}

	@Override
	public void onLastItemVisible() {
		isNext = true;
		requestData();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		isfesh = true;
		requestData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		isNext = true;
		requestData();
	}
}
