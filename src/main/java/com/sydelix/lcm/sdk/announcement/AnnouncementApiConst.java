package com.sydelix.lcm.sdk.announcement;

import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;

/**
 * Announcement API address, built like AuthApiConst: the domain plus a fixed path.
 */
public class AnnouncementApiConst extends BaseApiConst {

	public static String getCheckAnnouncementApi() throws LCMException {
		if (Utils.isEmpty(getDomain())) {
			throw new LCMException("domain is null");
		}
		return getDomain() + "/announcement/check";
	}
}
