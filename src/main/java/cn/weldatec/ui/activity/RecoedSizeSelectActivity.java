/*
 * Presents a picker for one of six body measurements, chosen by the "select_cur" extra (1 to 6).
 * It has an integer picker ranged for that measurement and a 0–9 decimal picker. An initial value
 * given in tenths of a centimetre through "start_value" is shown and preloaded into the pickers
 * when it falls in range. Otherwise a red prompt says that the first value entered becomes the
 * initial one. The record button returns the type and the picked value in tenths, for example 65
 * and 5 give 655.
 */
package cn.weldatec.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.weldatec.R;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.ui.widget.NumberPicker;

import java.util.ArrayList;

public class RecoedSizeSelectActivity extends BaseActivity implements
        View.OnClickListener{
    private NumberPicker mNumberPicker1;
    private NumberPicker mNumberPicker2;
    private TextView mRecordNumberTitle;

    TextView start_title_tv;
    TextView start_value_tv;

    View transparent_background;
    View button_record;
    JFBUser mCurrentUser;
    Context context;
    ArrayList<Point> PickNum = new ArrayList<Point>();  // x,y = min ,max

    /**
     * Also used as a 1-based index into PickNum, so it must be between 1 and 6.
     */
    int select_type = 2;    // 1 胸围 ， 2腰围、3臀围
    /**
     * Holds tenths of a centimetre; -1 means no value was supplied.
     */
    double start_value = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        mCurrentUser = CurrentUserApis.getCurrentUser();
        setContentView(R.layout.recordsize);
        initView();

        // Ranges are filled once per instance, in type order, so index select-1 matches each type.
        if (PickNum.size() == 0) {
            PickNum.add(new Point(70, 120));    //胸围
            PickNum.add(new Point(50, 150));    //腰围
            PickNum.add(new Point(80, 160));    //臀围
            PickNum.add(new Point(20, 70));    //臂围
            PickNum.add(new Point(30, 100));    //大腿围
            PickNum.add(new Point(20, 70));    //小腿围
        }

        getIntentData();
        setNumberPicker(select_type);
        initSelect(select_type);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            select_type = intent.getIntExtra("select_cur", 2);
            // An int extra is read into a double, so dividing by 10 below keeps the tenths: 655
            // becomes 65.5.
            start_value = intent.getIntExtra("start_value", -1);
        }
    }

    private void initView() {
        start_title_tv = (TextView) findViewById(R.id.start_title_tv);
        start_value_tv = (TextView) findViewById(R.id.start_value_tv);

        mNumberPicker1 = (NumberPicker) findViewById(R.id.numberPicker);
        mNumberPicker2 = (NumberPicker) findViewById(R.id.numberPicker2);
        mRecordNumberTitle = (TextView) findViewById(R.id.record_number_title);
        button_record = findViewById(R.id.button_record);
        transparent_background = findViewById(R.id.transparent_background);
        transparent_background.setOnClickListener(this);
        button_record.setOnClickListener(this);

        mNumberPicker1.setEditEnable(false);
        mNumberPicker2.setEditEnable(false);
    }

    public void setNumberPicker(int select) {
        // Sets the default selection, the midpoint of the range, for example (50 + 150) / 2 = 100
        // for waist. initSelect must run after this, since it may overwrite these values.
        Point point = PickNum.get(select - 1);
        mNumberPicker1.setMaxValue(point.y);
        mNumberPicker1.setMinValue(point.x);
        mNumberPicker1.setValue((point.x + point.y) / 2);
        mNumberPicker2.setMaxValue(9);
        mNumberPicker2.setMinValue(0);
        mNumberPicker2.setValue(0);
    }

    public void initSelect(int select) {
        mRecordNumberTitle.setText("当前" + getTypeName(select));
        int max = PickNum.get(select - 1).y;
        int min = PickNum.get(select - 1).x;

        // An in-range value splits at the dot of its double text: 65.5 gives integer 65 and
        // decimal 5, and 650 gives "65.0", so 65 and 0.
        if (start_value == -1 || start_value == 0 || //这里为 -1 时是表刚开始时的数据，其他为数据操作错误时的数据，这时候直接设置选择器为默认值
                (start_value / 10 < min || start_value / 10 > max)) {        //不能设置选择器时，直接设置选择器的默认值
            start_title_tv.setText("第一次设置是初始" + getTypeName(select) + ",设置后便不能修改");
            start_title_tv.setTextColor(Color.RED);
        } else {        // 当前能设置正确
            start_title_tv.setText("初始" + getTypeName(select));
            start_value_tv.setText(start_value / 10 + "cm");
            start_title_tv.setTextColor(Color.BLACK);

            String str = "" + start_value / 10;
            if (!TextUtils.isEmpty(str)) {
                if (str.indexOf(".") != -1) {
                    int dotIndex = str.indexOf(".");
                    String integerText = str.substring(0, dotIndex);
                    String decimalText = str.substring(dotIndex + 1, str.length());

                    int integer = Integer.valueOf(integerText);
                    int decimal = Integer.valueOf(decimalText);
                    mNumberPicker1.setValue(integer);
                    mNumberPicker2.setValue(decimal);
                } else {
                    int integer = Integer.valueOf(str);
                    mNumberPicker1.setValue(integer);
                }
            }
        }
    }

    /**
     * Any type outside 1 to 6 yields an empty name.
     */
    private String getTypeName(int select) {
        String str = "";
        switch (select) {
            case 1:
                str = "胸围";
                break;
            case 2:
                str = "腰围";
                break;
            case 3:
                str = "臀围";
                break;
            case 4:
                str = "手臂围 ";
                break;
            case 5:
                str = "大腿围";
                break;
            case 6:
                str = "小腿围";
                break;
        }
        return str;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.transparent_background:
                finish();
                break;
            case R.id.button_record:
                // Concatenating the integer with a single digit from 0 to 9 equals integer*10 +
                // decimal, so 65 and 5 give 655 tenths. If parsing fails, the result carries only
                // select_type.
                String str = "" + mNumberPicker1.getValue() + mNumberPicker2.getValue();
                Intent resu = new Intent();
                resu.putExtra("select_type",select_type);
                try {
                    int value = Integer.valueOf(str);
                    resu.putExtra("value",value);
                } catch (Exception e) {

                }
                setResult(RESULT_OK, resu);
                finish();
                break;
        }
    }

}
