/*
 * Makes @mentions and #topic# markers in text clickable. addSocialLinks works on a TextView: it
 * writes the spanned text back and turns on link movement when anything matched. setSocialLinkSpan
 * marks up a Spannable in place. addLinks chooses the span type by which pattern object it is
 * given, and the spans open a user profile or a topic screen when clicked.
 */
package cn.weldatec.ui.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.JFBApplication;
import cn.weldatec.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialLinkify {

	public static final Pattern AT_PATTERN = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-\\(\\)]+");
	/**
	 * Matches text between two # signs that contains no #, | or .; "#旅行#" gives the topic 旅行.
	 */
	public static final Pattern TAG_PATTERN = Pattern.compile("#([^\\#|.]+)#");


	public static void addSocialLinks(TextView text) {
		SpannableString currentText = SpannableString.valueOf(text.getText());

		boolean hasLinks = false;
		if (addLinks(currentText, AT_PATTERN)) {
			// Set again after the tag pass as well, so the final text carries both kinds of span.
			text.setText(currentText);
			hasLinks = true;
		}

		if (addLinks(currentText, TAG_PATTERN)) {
			text.setText(currentText);
			hasLinks = true;
		}

		if (hasLinks) {
			addLinkMovementMethod(text);
		}
	}

	public static Spannable setSocialLinkSpan(Spannable text) {
		addLinks(text, AT_PATTERN);
		addLinks(text, TAG_PATTERN);
		return text;
	}

	/**
	 * Sets a clickable span on every match of the pattern.
	 * 
	 * @param text
	 * @param p
	 * @return whether the pattern matched at least once
	 */
	private static final boolean addLinks(Spannable text, Pattern p) {
		Matcher m = p.matcher(text);
		boolean hasMatches = false;
		while (m.find()) {
			int start = m.start();
			int end = m.end();
			SocialTopicSpan topicSpan;
			SocialATSpan atSpan;
			// Compared by identity, so only these two constants create spans; any other pattern
			// still reports its matches but adds no spans.
			if (AT_PATTERN == p) {
				// Drops the leading @ to get the name.
				StringBuffer atname = new StringBuffer(text.subSequence(start + 1, end));
				atSpan = new SocialATSpan();
				atSpan.setAtName(atname.toString());
				text.setSpan(atSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (TAG_PATTERN == p) {
				// Drops both # marks, leaving only the topic name.
				StringBuffer name = new StringBuffer(text.subSequence(start + 1, end - 1));
				topicSpan = new SocialTopicSpan(name.toString());
				text.setSpan(topicSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			hasMatches = true;
		}

		return hasMatches;
	}

	private static final void addLinkMovementMethod(TextView t) {
		MovementMethod m = t.getMovementMethod();

		// Switches to LinkMovementMethod only when links are clickable and that method is not
		// already in place.
		if ((m == null || !(m instanceof LinkMovementMethod)) && t.getLinksClickable()) {
			t.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	public static class SocialATSpan extends ClickableSpan {
		private String atName;

		private String userId;
		public boolean isPressed;
		private int pressColor;

		public SocialATSpan(String userId) {
			this.userId = userId;
			pressColor = JFBApplication.getInstance().getResources().getColor(R.color.feed_comment_bg_pressed);
		}

		public SocialATSpan() {
			pressColor = JFBApplication.getInstance().getResources().getColor(R.color.feed_comment_bg_pressed);
		}

		public void setAtName(String name) {
			atName = name;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
			ds.setColor(JFBApplication.getInstance().getResources().getColor(R.color.detail_content_user_color));
			// isPressed is set from outside; while it is true the span's background shows
			// pressColor.
			ds.bgColor = isPressed? pressColor : Color.TRANSPARENT;
		}

		@Override
		public void onClick(View widget) {
			// A ClickPreventableTextView can veto the span click; when it does not,
			// preventNextClick is called before navigating.
			if (widget instanceof ClickPreventableTextView) {
				if (((ClickPreventableTextView) widget).ignoreSpannableClick()) {
					return;
				}
				((ClickPreventableTextView) widget).preventNextClick();
			}
			try {
				Context context = widget.getContext();
				// userId wins over atName, but spans from addLinks use the no-argument
				// constructor, so they carry only atName.
				if (!TextUtils.isEmpty(userId)) {
					// Needs an Activity context for the cast; an ActivityNotFoundException is
					// swallowed, so the tap then does nothing.
					ActivityNavigation.startUserProfile((Activity) context, userId);
				} else if (!TextUtils.isEmpty(atName)) {
					ActivityNavigation.startUserProfile((Activity) context, null, atName);
				}

			} catch (ActivityNotFoundException e) {
				// ignore
			}
		}

	}

	public static class SocialTopicSpan extends ClickableSpan {
		public boolean isPressed;
		private int pressColor;
		private String topicName;

		public SocialTopicSpan(String name) {
			this.topicName = name;
			pressColor = JFBApplication.getInstance().getResources().getColor(R.color.feed_comment_bg_pressed);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
			ds.setColor(JFBApplication.getInstance().getResources().getColor(R.color.detail_content_user_color));
			ds.bgColor = isPressed? pressColor : Color.TRANSPARENT;

		}

		@Override
		public void onClick(View widget) {
			if (widget instanceof ClickPreventableTextView) {
				if (((ClickPreventableTextView) widget).ignoreSpannableClick()) {
					return;
				}
				((ClickPreventableTextView) widget).preventNextClick();
			}

			try {
				Context context = widget.getContext();
				ActivityNavigation.startTopic((Activity) context, topicName);

			} catch (ActivityNotFoundException e) {
				// ignore
			}
		}

	}
}
