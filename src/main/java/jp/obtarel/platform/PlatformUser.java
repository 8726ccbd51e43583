/*
 * Wraps an SDK User. After the no-argument constructor, getId throws NullPointerException until
 * setUser is called.
 */
package jp.obtarel.platform;

import com.sydelix.lcm.sdk.user.User;

public class PlatformUser {

	public User User;
	public PlatformUser() {
	}

	public User getUser() {
		return User;
	}

	public void setUser(User mUser) {
		this.User = mUser;
	}

	public PlatformUser(User user) {
		User = user;
	}

	public long getId() {
		return User.getUserId();
	}

	/**
	 * Always returns 0, whatever the wrapped user.
	 */
	public int getGrade() {
		return 0;
	}
}
