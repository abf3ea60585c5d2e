/*
 * Callback that resumes the action which triggered login after login succeeds.
 */
package cn.weldatec;

/**
 * 登录成功的回调：登录流程结束后调用，用来继续触发登录的那次操作（赞、评论、发送）。
 */
public interface LogonStatusListener {
	public void onLogonSuccess();
}
