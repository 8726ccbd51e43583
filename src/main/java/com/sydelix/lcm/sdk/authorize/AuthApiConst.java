/*
 * Static builders for the authentication endpoint URLs, each appending a fixed path to the domain
 * inherited from BaseApiConst. Each method throws LCMException("domain is null") when
 * Utils.isEmpty judges the domain empty, so no URL is built without a domain. For example, a
 * domain D yields D/auth/init from getGetStoreTypeApi and D/auth/lid/switch from getSwitchUserApi.
 */
package com.sydelix.lcm.sdk.authorize;

import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;

public class AuthApiConst extends BaseApiConst {

	/**
	 * getDomain is read once for the check and again for the result, so the returned URL uses the
	 * value seen at the second read.
	 */
	public static String getGetStoreTypeApi() throws LCMException {
		if (Utils.isEmpty(getDomain())) {
			throw new LCMException("domain is null");
		}
		return getDomain() + "/auth/init";
	}

	public static String getUpdateSessionApi() throws LCMException {
		if (Utils.isEmpty(getDomain())) {
			throw new LCMException("domain is null");
		}
		return getDomain() + "/auth/session/update";
	}

	public static String getCreateSessionApi() throws LCMException {
		if (Utils.isEmpty(getDomain())) {
			throw new LCMException("domain is null");
		}
		return getDomain() + "/auth/session/create";
	}

	public static String getGetLinkInfoApi() throws LCMException {
		if (Utils.isEmpty(getDomain())) {
			throw new LCMException("domain is null");
		}
		return getDomain() + "/auth/link/info";
	}

	public static String getLinkAccountApi() throws LCMException {
		if (Utils.isEmpty(getDomain())) {
			throw new LCMException("domain is null");
		}
		return getDomain() + "/auth/link";
	}

	public static String getUnlinkAccountApi() throws  LCMException {
		if (Utils.isEmpty(getDomain())) {
			throw new LCMException("domain is null");
		}
		return getDomain() + "/auth/unlink";
	}
	
	public static String getLoadAccountApi() throws  LCMException {
		if (Utils.isEmpty(getDomain())) {
			throw new LCMException("domain is null");
		}
		return getDomain() + "/auth/load";
	}
	
	/**
	 * This path is separate from getLinkAccountApi (D/auth/link) and getLoadAccountApi
	 * (D/auth/load), and it combines both segments as D/auth/link/load.
	 */
	public static String getLinkOrLoadAccountApi() throws LCMException{
		if (Utils.isEmpty(getDomain())) {
			throw new LCMException("domain is null");
		}
		return getDomain() + "/auth/link/load";
	}

	/**
	 * This and the next two builders share the /auth/lid prefix: list, reset and switch.
	 */
	public static String getGetAllUserIdsApi() throws LCMException{
		if (Utils.isEmpty(getDomain())) {
			throw new LCMException("domain is null");
		}
		return getDomain() + "/auth/lid/list";
	}

	public static String getResetUserApi() throws LCMException{
		if (Utils.isEmpty(getDomain())) {
			throw new LCMException("domain is null");
		}
		return getDomain() + "/auth/lid/reset";
	}
	
	public static String getSwitchUserApi() throws LCMException{
		if (Utils.isEmpty(getDomain())) {
			throw new LCMException("domain is null");
		}
		return getDomain() + "/auth/lid/switch";
	}
	
	/**
	 * Unlike the other builders, this path lies outside /auth and ends with a slash, giving
	 * D/rest/event/.
	 */
	public static String getSetExtraApi() throws LCMException{
		if (Utils.isEmpty(getDomain())) {
			throw new LCMException("domain is null");
		}
		return getDomain() + "/rest/event/";
	}
	
	/**
	 * The result is D/auth/phone/code.
	 */
	public static String getLinkVerifyCodeApi() throws LCMException{
		if (Utils.isEmpty(getDomain())) {
			throw new LCMException("domain is null");
		}
		return getDomain() + "/auth/phone/code";
	}
}
