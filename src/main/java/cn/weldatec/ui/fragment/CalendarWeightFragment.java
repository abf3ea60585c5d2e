/*
 * Shows the current user's weight records on a month-by-month calendar pager with a month title,
 * previous/next arrows and a chart button. The data request is posted to the main handler 100 ms
 * after the view is created. A successful response parses the weights, hands them to the pager
 * adapter and jumps to the newest month. The page listener keeps the arrows and title in step with
 * the visible page.
 */
package cn.weldatec.ui.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.WeightApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.Weights;
import cn.weldatec.ui.widget.calendarcard.CalendarCardPager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalendarWeightFragment extends BaseFragment implements View.OnClickListener {
    private CalendarCardPager mCalendarCardPager;
    private TextView mCardTitle;
    private ImageView mLeftImageView;
    private ImageView mRightImageView;
    /**
     * Null until a successful response, and reset to null when a later one fails. Shared by the
     * page listener, for titles, and by the chart button.
     */
    private Weights weights;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calendar_weights, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCalendarCardPager = (CalendarCardPager) view.findViewById(R.id.calendarCard1);
        mLeftImageView = (ImageView) view.findViewById(R.id.card_btn_left);
        mRightImageView = (ImageView) view.findViewById(R.id.card_btn_right);
        mCardTitle = (TextView) view.findViewById(R.id.cardTitle);
        //显示图表的按钮
        view.findViewById(R.id.btn_show_chart).setOnClickListener(this);
        // The title starts at the current month, before any data arrives.
        setCardTitle(System.currentTimeMillis());

        mLeftImageView.setOnClickListener(this);
        mRightImageView.setOnClickListener(this);
        mCalendarCardPager.notifyChanges();

        mCalendarCardPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Both arrows are hidden when there is one page, left on the first page, right on
                // the last. Example: count 3 at position 2 gives count == position + 1, so the
                // right arrow is hidden.
                int count = mCalendarCardPager.getAdapter().getCount();
                if (count == 1) {
                    mLeftImageView.setVisibility(View.INVISIBLE);
                    mRightImageView.setVisibility(View.INVISIBLE);
                } else {
                    if (position == 0) {
                        mLeftImageView.setVisibility(View.INVISIBLE);
                        mRightImageView.setVisibility(View.VISIBLE);
                    } else if (count == position + 1) {
                        mRightImageView.setVisibility(View.INVISIBLE);
                        mLeftImageView.setVisibility(View.VISIBLE);
                    } else {
                        mLeftImageView.setVisibility(View.VISIBLE);
                        mRightImageView.setVisibility(View.VISIBLE);
                    }
                    // The title follows the page only with several pages and loaded data. This
                    // assumes monthList index i is page i.
                    if (weights != null && weights.monthList != null && !weights.monthList.isEmpty()) {
                        //更新年月显示
                        setCardTitle(weights.monthList.get(position).getTimeInMillis());
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The request is deferred by 100 ms through the main handler rather than sent from
        // onViewCreated directly.
        JFBApplication.getMainHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                requestData();
            }
        }, 100);
    }

    private void setCardTitle(long time) {
        // Formats as abbreviated month name and four-digit year in the device locale. A new
        // formatter is built on each call.
        SimpleDateFormat format = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        mCardTitle.setText(format.format(new Date(time)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.card_btn_left:
                // Moves one page. ViewPager clamps the index, so pressing past either end stays on
                // the edge page.
                mCalendarCardPager.setCurrentItem(mCalendarCardPager.getCurrentItem() - 1);
                break;
            case R.id.card_btn_right:
                mCalendarCardPager.setCurrentItem(mCalendarCardPager.getCurrentItem() + 1);
                break;
            case R.id.btn_show_chart:
                // Passes the current weights, which are null before a successful load.
                ActivityNavigation.startWeightChartActivity(getActivity(), weights);
                break;
            default:
                break;
        }
    }

    void requestData() {
        String userId = CurrentUserApis.getCurrentUserId();
        WeightApis.requestWeight(userId, new HttpApiBase.ApiBaseCallback() {
            @Override
            public void onRequestComplete(BaseDTO respObject) {
                super.onRequestComplete(respObject);
                // A failed response nulls weights but leaves the adapter's earlier data in place,
                // because setWeights runs only on success.
                weights = respObject.isSucceeded() ? (Weights) respObject : null;
                if (weights != null) {
                    // Parsed before being handed to the adapter, which then reads the parsed form.
                    weights.parseWeightToMap();
                    mCalendarCardPager.getCardPagerAdapter().setWeights(weights);
                    mCalendarCardPager.getCardPagerAdapter().notifyDataSetChanged();
                    if (weights.monthList != null && weights.monthList.size() > 1) {
                        // Index size is one past the last page, and ViewPager clamps it to the
                        // last page. Example: 3 months gives item 3, clamped to 2. The arrows are
                        // then set to match the last page.
                        mCalendarCardPager.setCurrentItem(weights.monthList.size());
                        mLeftImageView.setVisibility(View.VISIBLE);
                        mRightImageView.setVisibility(View.INVISIBLE);
                    }
                    mCalendarCardPager.notifyChanges();
                }
            }
        });
    }
}
