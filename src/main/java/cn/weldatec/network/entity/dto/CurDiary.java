/*
 * Response holding one diary, whose date is taken from the first entry present, or today when the
 * diary is empty.
 */
package cn.weldatec.network.entity.dto;

import cn.weldatec.models.JFBDiary;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CurDiary extends BaseDTO {

    private static final long serialVersionUID = -7887075299849630976L;
    static DateFormat format = new SimpleDateFormat("yy-MM-dd");
    public JFBDiary diary = new JFBDiary();

    public String getCurtime() {
	// Checks breakfast, dinner, lunch, other, weight and then the first exercise item in that
	// order, returning the recorded_date of the first one that exists; an empty or missing
	// exercise list is skipped, and with nothing present today's date is formatted with the shared
	// yy-MM-dd pattern.
	return diary.breakfast != null ? diary.breakfast.recorded_date
		: diary.dinner != null ? diary.dinner.recorded_date
			: diary.lunch != null ? diary.lunch.recorded_date
				: diary.other != null ? diary.other.recorded_date
					: diary.weight != null ? diary.weight.recorded_date
						: (diary.exercise != null && diary.exercise
							.size() > 0) ? diary.exercise
							.get(0).recorded_date
							: format.format(new Date(
								System.currentTimeMillis()));
    }
}
