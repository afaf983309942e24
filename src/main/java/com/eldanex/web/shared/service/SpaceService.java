package com.eldanex.web.shared.service;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.common.util.ItemBean;
import com.eldanex.core.service.IService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The short codes of web-drop and web-pickup links (the "code=" of /apps/send and /apps/receive).
 * A code is the UID_SHORT option the core keeps on a space of this server; resolving it gives the
 * account, the sending device and the space.
 */
public class SpaceService {

	private final WebStore store;

	SpaceService(WebStore store) {
		this.store = store;
	}

	/** The code's ItemBean (named by the code) with ACCOUNTID, FROM, FROMDEVICEID, SPACEID and OWNER. */
	public ItemBean getCode(String code) throws Exception {
		// Blank codes are refused before the core is asked.
		if (code == null || code.trim().isEmpty()) {
			throw new Exception("No code given");
		}
		IService core = store.core();
		Map<String, String> criteria = new HashMap<>();
		// Trimmed, so a code pasted with surrounding spaces still matches.
		criteria.put(IEldanex.UID_SHORT, code.trim());
		List<Map<String, String>> spaces = core.getSpaceService().getSpaces(criteria, ISpace.MODIFIED, false, true);
		if (spaces == null || spaces.isEmpty()) {
			throw new Exception("Invalid code " + code);
		}
		// Only the first matching space is used.
		Map<String, String> space = spaces.get(0);
		ItemBean bean = new ItemBean(code.trim(), "CODE");
		// Account and sender are always this server's, since the code names a space of this
		// server.
		bean.setProperty(IUser.ACCOUNTID, Long.toString(store.rootAccountId()));
		bean.setProperty(IUser.FROM, store.rootUserId());
		bean.setProperty(IUser.FROMDEVICEID, core.getNetworkService().getSelfDeviceID());
		bean.setProperty(ISpace.SPACEID, space.get(ISpace.SPACEID));
		bean.setProperty(ISpace.OWNER, space.get(ISpace.OWNER));
		return bean;
	}

	/** The code of a space of this server, as an ItemBean named by the code. */
	public ItemBean getCodeBySpaceId(String spaceId) throws Exception {
		String code = store.core().getSpaceService().getSpaceOption(spaceId, IEldanex.UID_SHORT);
		// An empty option counts as no code.
		if (code == null || code.isEmpty()) {
			throw new Exception("The space has no code");
		}
		return getCode(code);
	}
}
