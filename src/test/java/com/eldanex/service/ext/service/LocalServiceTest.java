/*
 * Checks that LocalService reads spaces that SpaceServiceImpl wrote through a real SQL persistence
 * in a temp folder. The TestCore holds the persistence and the space service. The three spaces
 * differ in owner and type, so the query by type must filter on both.
 */
package com.eldanex.service.ext.service;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ISpace;
import com.eldanex.core.TestCore;
import com.eldanex.core.impl.SpaceServiceImpl;
import com.eldanex.core.persistence.IPersistenceService;
import com.eldanex.core.service.ISpaceService;
import com.eldanex.persistence.sql.SqlPersistenceService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LocalServiceTest {

	@TempDir
	File dir;

	/** The console's service of this device reads the spaces the core stored, by owner and type. */
	@Test
	void readsTheSpacesTheCoreCreated() throws Exception {
		// EventService is started before the services are used and closed in finally together with
		// the persistence, so a failing assertion still releases both.
		EventService.init();
		SqlPersistenceService persistence = new SqlPersistenceService(dir);
		persistence.init("me", "pw");
		try {
			TestCore core = new TestCore();
			core.put(IPersistenceService.class, persistence);
			SpaceServiceImpl spaces = new SpaceServiceImpl(core.service);
			core.put(ISpaceService.class, spaces);
			// in-1 and in-2 share the upload type but not the owner, and out-1 shares the owner
			// but not the type, so only in-1 matches both.
			spaces.addSpace(null, "in-1", "ann@example.test", "Invoices", "", ISpace.SPACE_TYPE_FILEUPLOAD, 1L);
			spaces.addSpace(null, "in-2", "bob@example.test", "Photos", "", ISpace.SPACE_TYPE_FILEUPLOAD, 2L);
			spaces.addSpace(null, "out-1", "ann@example.test", "Report", "", ISpace.SPACE_TYPE_SENT, 3L);
			spaces.updateSpaceOption("in-1", ISpace.SPACE_OPTION_WEBDROP_ALLOW, "true");

			// IService is not imported, so this is the nested interface of this package's own
			// IService, not the core's ISpaceService.
			IService.ISpaceService local = new LocalService(core.service).getSpaceService();

			List<Map<String, String>> uploads = local.getSpaceByType("ann@example.test", ISpace.SPACE_TYPE_FILEUPLOAD);
			assertEquals(List.of("in-1"), uploads.stream().map(s -> s.get(ISpace.SPACEID)).toList());
			assertEquals("true", local.getSpaceOptions("in-1").get(ISpace.SPACE_OPTION_WEBDROP_ALLOW));
			// getSpace returns an object rather than a map, and its subject is the stored one.
			assertEquals("Invoices", local.getSpace("in-1", false).getSubject());
		} finally {
			persistence.close();
			EventService.close();
		}
	}
}
