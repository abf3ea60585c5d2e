/*
 * Lists fans.users with avatar, nickname, weights and a follow button whose label depends on each
 * user's tome value (0–5). Tapping the button sends requestAttention for states 1 and 3, or
 * deleteAttention for states 4 and 5. The button is disabled until the reply arrives. On success,
 * the shared JFBUser's tome is moved through changeFollowState and the list redraws, so the new
 * label comes from that same user object.
 */
package cn.weldatec.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weldatec.R;
import cn.weldatec.models.JFBFans;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.AttentionApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.utils.ImageHelper;

public class FansAdapter extends BaseAdapter {

    Context context;
    JFBFans fans;

    public FansAdapter(Context context, JFBFans fans) {
        this.context = context;
        this.fans = fans;
    }

    @Override
    public int getCount() {
        // Any exception, such as a null fans or users, is treated as an empty list.
        try {
            return fans.users.size();
        } catch (Exception e) {

        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Items and ids are not exposed; rows reach their user through fans.users and the button
        // tag.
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
            // Inflated without a parent, so the root's layout params from the XML are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_fans, null, false);
            viewholder = new ViewHolder();
            convertView.setTag(viewholder);
            // The holder and its click listener are created once per inflated row. The listener is
            // stateless and reads the current user from the button tag on each click.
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
        viewholder.onclick = new SubOnclick();
        viewholder.att_btn.setOnClickListener(viewholder.onclick);
        viewholder.type = (TextView) v.findViewById(R.id.type);
    }

    private void setViewholderData(ViewHolder viewholder, int pos) {
        JFBUser user = fans.users.get(pos);

        ImageHelper.displayImage(user.avatarImage.url, viewholder.imageview, null, null);
        viewholder.username.setText(user.nickname);
        try {
            // Weights are divided by 1000 for display in kg. For example, targetWeight 60000 and
            // currentWeight 65000 give −5.0 and the text "-5.0kg". Exactly zero shows "0kg" rather
            // than "0.0kg". Any exception leaves the previous text in place.
            double defWeight = Double.valueOf(user.targetWeight - user.currentWeight)/1000;
            if (defWeight==0)
                viewholder.user_def_weigth.setText("0kg");
            else
                viewholder.user_def_weigth.setText((defWeight) + "kg");
        } catch (Exception e) {
        }
        // For example, a currentWeight of 65000 is shown as "65.0kg".
        viewholder.user_cur_weigth.setText(user.currentWeight / 1000.0 + "kg");
        // 复用的条目可能之前被隐藏过按钮，或被设为不可点
        viewholder.att_btn.setVisibility(View.VISIBLE);
        viewholder.att_btn.setClickable(true);
        // Only visibility and clickability are reset above. A tome outside 0–5 therefore keeps the
        // label left by the row's previous user.
        if (user.tome == 0) {                //与自己无关的关注
            viewholder.att_btn.setVisibility(View.GONE);
        } else if (user.tome == 1) {        //被关注的人
            viewholder.att_btn.setText("加关注");
        } else if (user.tome == 2) {        //相互关注的人
            viewholder.att_btn.setText("找伙伴");
            // State 2 is shown but not clickable, and onClick has no branch for it either.
            viewholder.att_btn.setClickable(false);
        } else if (user.tome == 3) {        //关注的人
            viewholder.att_btn.setText("成为伙伴");
        } else if (user.tome == 4) {        //自己已经关注的人
            viewholder.att_btn.setText("已关注");
        } else if (user.tome == 5) {        //相互成为伙伴的人
            viewholder.att_btn.setText("减肥伙伴");
        }
        // The click handler reads the user from this tag, so it must be reset on every bind of a
        // reused row.
        viewholder.att_btn.setTag(user);
    }

    class ViewHolder {
        ImageView imageview;
        TextView username;
        TextView user_cur_weigth;
        TextView user_def_weigth;
        TextView ranks;
        TextView att_btn;
        SubOnclick onclick;
        TextView type;
    }

    class SubOnclick implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            final JFBUser user = (JFBUser) v.getTag();
            // Disabled to block repeat taps while a request is in flight; each callback re-enables
            // it.
            v.setClickable(false);
            if (user.tome == 1 || user.tome == 3) {
                AttentionApis.requestAttention(user.id,
                        new HttpApiBase.ApiBaseCallback() {
                            @Override
                            public void onRequestComplete(BaseDTO respObject) {
                                super.onRequestComplete(respObject);
                                if (respObject.isSucceeded()) {
                                    // Mutates the user object held in fans.users, so
                                    // notifyDataSetChanged redraws the row with the new label.
                                    user.tome = changeFollowState(user.tome);
                                    notifyDataSetChanged();
                                }
								// Re-enabled whether or not the request succeeded; on failure the
								// state and label stay unchanged.
								v.setClickable(true);
							}
                        });
            } else if (user.tome == 5 || user.tome == 4) {
                AttentionApis.deleteAttention(user.id,
						new HttpApiBase.ApiBaseCallback() {
							@Override
							public void onRequestComplete(BaseDTO respObject) {
								super.onRequestComplete(respObject);
								if (respObject.isSucceeded()) {
									user.tome = changeFollowState(user.tome);
									notifyDataSetChanged();
								}
                                v.setClickable(true);
                            }
                        });
            }
        }
    }

    /**
     * Toggles follow states in pairs: 1↔4 and 3↔5. States 0 and 2 map to themselves, and any
     * unknown value becomes 0.
     */
    private int changeFollowState(int tome) {
        switch (tome) {
            case 0:
                return 0;
            case 1:        //被关注的人
                return 4;
            case 2:        //相互关注的人
                return 2;
            case 3:        //关注的人
                return 5;
            case 4:        //自己已经关注的人
                return 1;
            case 5:        //相互成为伙伴的人
                return 3;
        }
        return 0;
    }

}
