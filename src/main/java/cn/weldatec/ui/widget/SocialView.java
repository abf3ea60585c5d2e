/*
 * Shows social text in a TextView with tappable spans and handles the taps itself. setClickText
 * runs SocialLinkify over plain text. The setJFBComment overloads store a JFBComment in mComment,
 * and setCommentContent builds "user, optional reply label and replied user, optional '：' and
 * content" from it. setClickSpan then lays SocialATSpan spans over the two names. onTouchEvent
 * finds the span under the finger with getPressedSpan, keeps it in mPressedSpan across the
 * gesture, and marks it pressed through invalidateClickSpan; it calls the span's onClick only on
 * ACTION_UP while still over that span.
 */
package cn.weldatec.ui.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.weldatec.R;
import cn.weldatec.models.JFBComment;
import cn.weldatec.ui.widget.SocialLinkify.SocialATSpan;
import cn.weldatec.ui.widget.SocialLinkify.SocialTopicSpan;

public class SocialView extends TextView {

	private JFBComment mComment;

	private Context mContext;

	public SocialView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public SocialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public SocialView(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * The text is set as SPANNABLE so that the cast of getText() to Spannable holds and
	 * SocialLinkify can add spans to it in place.
	 */
	public void setClickText(String text) {
		setText(text, BufferType.SPANNABLE);
		Spannable spans = (Spannable) getText();
		SocialLinkify.setSocialLinkSpan(spans);
	}

	/**
	 * No SocialLinkify pass runs here, so only spans already in the given text can be tapped.
	 */
	public void setJFBLike(Spannable text) {
		setText(text, BufferType.SPANNABLE);
	}

	/**
	 * Shows the comment content and makes the names clickable.
	 */
	public void setJFBComment(JFBComment comment) {
		mComment = comment;
		setCommentContent(true);
	}

	public void setJFBComment(JFBComment comment, boolean hascomment) {
		mComment = comment;
		setCommentContent(hascomment);
	}

	public void setJFBComment(JFBComment comment, boolean hascomment, boolean isclick) {
		mComment = comment;
		setCommentContent(hascomment, isclick);
	}

	/**
	 * When hascomment is false the separator and content are left out, so only the names are
	 * shown.
	 */
	private void setCommentContent(boolean hascomment) {
		String user = mComment.user.getUserString();
		String text = mComment.content;
		if (text != null) {
			// Drops a leading "回复@" marker and everything after it up to and including the first
			// space, e.g. "回复@Bob hi" becomes "hi", because the reply target is already shown as a
			// name.
			text = text.replaceFirst("^回复@.+? ", "");
		}

		StringBuilder sb = new StringBuilder();

		sb.append(user);
		if (mComment.replyComment != null) {
			sb.append(mContext.getString(R.string.detail_reply_comment));
			sb.append(mComment.replyComment.user.getUserString());
		}

		if (hascomment) {
			sb.append("：");
			sb.append(text);
		}
		setText(sb.toString(), BufferType.SPANNABLE);
		setClickSpan();
	}

	/**
	 * Builds the same text as the one-argument version; when isclick is false the text gets no
	 * spans at all.
	 */
	private void setCommentContent(boolean hascomment, boolean isclick) {
		String user = mComment.user.getUserString();
		String text = mComment.content;
		if (text != null) {
			text = text.replaceFirst("^回复@.+? ", "");
		}

		StringBuilder sb = new StringBuilder();

		sb.append(user);
		if (mComment.replyComment != null) {
			sb.append(mContext.getString(R.string.detail_reply_comment));
			sb.append(mComment.replyComment.user.getUserString());
		}

		if (hascomment) {
			sb.append("：");
			sb.append(text);
		}
		setText(sb.toString(), BufferType.SPANNABLE);
		if (isclick) {
			setClickSpan();
		}
	}

	/**
	 * Must run after setText of the string built by setCommentContent, because the offsets assume
	 * the user name at 0, then the reply label, then the replied user's name. E.g. name "Ann" (3
	 * chars) and a 2-char label put the span for reply name "Bo" at 5..7.
	 */
	private void setClickSpan() {
		Spannable spans = (Spannable) getText();
		SocialLinkify.setSocialLinkSpan(spans);

		String nickName = mComment.user.getUserString();
		SocialATSpan nameSpan = new SocialATSpan(mComment.user.id);
		nameSpan.setAtName(nickName);
		spans.setSpan(nameSpan, 0, nickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (mComment.replyComment != null) {
			String replyName = mComment.replyComment.user.getUserString();
			String reply = mContext.getString(R.string.detail_reply_comment);
			SocialATSpan replyNameSpan = new SocialATSpan(mComment.replyComment.user.id);
			replyNameSpan.setAtName(replyName);

			int start = nickName.length() + reply.length();
			int end = nickName.length() + reply.length() + replyName.length();
			spans.setSpan(replyNameSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Returns true on ACTION_DOWN only when a span is hit, which is what makes Android send the
	 * rest of the gesture to this view; touches elsewhere return false and go to the parents.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		CharSequence text = getText();
		if (text instanceof Spanned) {
			Spannable buffer;
			try {
				buffer = (Spannable) text;
			} catch (ClassCastException cce) {
				cce.printStackTrace();
				return false;// can not handle this event
			}
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				// An onTouch event which the default ClickableSpan can
				// process, get the pressed span
				mPressedSpan = getPressedSpan(this, buffer, event);
				if (mPressedSpan != null) {
					Selection.setSelection(buffer, buffer.getSpanStart(mPressedSpan), buffer
							.getSpanEnd(mPressedSpan));
					// Set the pressed style of this span
					invalidateClickSpan(true, this);
					result = true;
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				// If the touch moves off the pressed span.
				ClickableSpan touchedSpan = getPressedSpan(this, buffer, event);
				// Moving off the span cancels the press, so a later ACTION_UP clicks nothing.
				if (mPressedSpan != null && touchedSpan != mPressedSpan) {
					invalidateClickSpan(false, this); // cancel the pressed style.
					mPressedSpan = null;
					Selection.removeSelection(buffer);
				}
			} else {
				// Only ACTION_UP fires the click; ACTION_CANCEL and other actions just clear the
				// pressed state and the selection.
				if (mPressedSpan != null) {
					if (action == MotionEvent.ACTION_UP) {
						// Trigger standard processing
						mPressedSpan.onClick(this);
					}
					// Cancel the pressed style if the span is triggered.
					invalidateClickSpan(false, this);
				}
				mPressedSpan = null;
				Selection.removeSelection(buffer);
			}
		}
		Log.i("SocialView", event.getAction() + " result:" + result);
		return result;
	}

	/**
	 * The span pressed in the current gesture, or null when none is pressed.
	 */
	private ClickableSpan mPressedSpan;

	/**
	 * Sets the isPressed flag on either span type and invalidates the view so that the new state
	 * is redrawn.
	 */
	private void invalidateClickSpan(boolean pressed, TextView widget) {
		if (mPressedSpan instanceof SocialATSpan) {
			((SocialATSpan) mPressedSpan).isPressed = pressed;
		} else if (mPressedSpan instanceof SocialTopicSpan) {
			((SocialTopicSpan) mPressedSpan).isPressed = pressed;
		}
		widget.invalidate();
	}

	/**
	 * Get span specified by event's offset.
	 */
	private ClickableSpan getPressedSpan(TextView bTextView, Spannable txtContent,
			MotionEvent event) {

		// Converts the touch point to layout coordinates by removing the padding and adding the
		// scroll. E.g. x 50 with a total left padding of 10 and scrollX 0 gives 40.
		int x = (int) event.getX();
		int y = (int) event.getY();

		x -= bTextView.getTotalPaddingLeft();
		y -= bTextView.getTotalPaddingTop();

		x += bTextView.getScrollX();
		y += bTextView.getScrollY();

		Layout layout = bTextView.getLayout();
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);
		// A touch beside the line's text (the empty space left or right of it) is on no span.
		if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
			return null;
		}

		// A zero-length range returns the spans covering off; when several overlap, the first one
		// is taken.
		ClickableSpan[] link = txtContent.getSpans(off, off, ClickableSpan.class);
		ClickableSpan touchedSpan = null;
		if (link.length > 0) {
			touchedSpan = link[0];
		}
		return touchedSpan;
	}

}
