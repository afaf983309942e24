package com.eldanex.service.ext.service;

/**
 * The preference names of a device, as the web console reads them: those of the base, plus how a
 * web pickup's download limit is counted.
 */
public interface IPreferences extends com.eldanex.base.service.IPreferences {

	enum DOWNLOAD_LIMIT_TYPE {
		TOTAL, PER_IP, PER_USER;

		public String value() {
			return name();
		}
	}
}
