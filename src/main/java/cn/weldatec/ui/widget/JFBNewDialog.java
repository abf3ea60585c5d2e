/*
 * Shows a two-option dialog and reports the tapped option to the listener from the constructor as
 * which: gallery gives 1 and paizhao gives 0, after which the dialog dismisses. The listener is
 * called without a null check, so one must be passed. onItemClick does nothing.
 */
package cn.weldatec.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import cn.weldatec.R;

public class JFBNewDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener{

	private View gallery;
	private View paizhao;
	DialogInterface.OnClickListener onClickListener;
	
	public JFBNewDialog(Context context, DialogInterface.OnClickListener onClickListener) {
		super(context, R.style.user_info_dialog);
		getWindow().setGravity(Gravity.CENTER);
		setContentView(R.layout.new_alert_dialog);
		setCanceledOnTouchOutside(true);
		this.onClickListener=onClickListener;
		initView();
	
	}

	private void initView(){
		gallery = findViewById(R.id.gallery);
		paizhao=findViewById(R.id.paizhao);
		gallery.setOnClickListener(this);
		paizhao.setOnClickListener(this);
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.gallery:
			onClickListener.onClick(this, 1);
			dismiss();
			break;
		case R.id.paizhao:
			onClickListener.onClick(this, 0);
			dismiss();
			break;
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
}
