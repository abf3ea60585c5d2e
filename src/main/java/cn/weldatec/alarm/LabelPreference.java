package cn.weldatec.alarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * The choices are three fixed labels, and entries equal values, so the stored value is the shown
 * text. An empty label always reads as mDefalutLabel.
 */
public class LabelPreference extends ListPreference {

    private CharSequence mDefalutLabel = "记录体重";
    private CharSequence label;
    /** 对话框中点选的值，按确定后才成为 label */
    private CharSequence mChoice;

    public LabelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        CharSequence[] values = new CharSequence[]{"记录体重","记录饮食","记录运动"};
        setEntries(values);
        setEntryValues(values);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {

            if (mChoice != null)
                label = mChoice;
            // 如果当前没有值，则设置为默认值。
            if (TextUtils.isEmpty(label))
                label = mDefalutLabel;

            setSummary(label);

            callChangeListener(label);

        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        final CharSequence[] entries = getEntries();
        final CharSequence[] entryValues = getEntryValues();

        // The dialog opens with the current label checked (none when it is not one of the
        // entries). A tap only stores the choice; it takes effect when the dialog closes with a
        // positive result.
        mChoice = null;
        builder.setSingleChoiceItems(entries, findIndexOfValue(getLabel().toString()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mChoice = entryValues[which];
                    }
                });
    }

    /**
     * 设置label的值
     *
     * @param label   值
     */
    public void setLabel(CharSequence label) {

        if (TextUtils.isEmpty(label))
            this.label = mDefalutLabel;
        else
            this.label = label;

        setSummary(this.label);

    }

    public CharSequence getLabel() {

        return (TextUtils.isEmpty(label)) ? mDefalutLabel : label;
    }
}
