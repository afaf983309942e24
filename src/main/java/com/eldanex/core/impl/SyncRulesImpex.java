/*
 * Writes sync rules to an XML file in the configuration directory and reads them back. exportRules
 * records the poll time at the root, the sync service's rules under xmlRules, and the sync-type
 * spaces with their members and options under dbRules. importRules reads the same file, restores
 * the poll time, re-adds each xmlRules entry through SyncRules and creates a space for each
 * dbRules entry whose space does not yet exist. Both methods take the file path from getImpexFile,
 * so they work on the same file.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * imports/exports rules from xml
 *
 */
public final class SyncRulesImpex {

    private IService service;
    
    public SyncRulesImpex(final IService service) {
        this.service = service;
    }
    
    /**
     * exports sync rules to xml
     * @throws Exception
     */
    public final void exportRules() throws Exception {
    
        XMLObject engine = new XMLObject();
        // The poll time is written at the root path so importRules can read it back with a path
        // built from the same key.
        engine.addValue("", ISpace.SPACE_OPTION_SYNC_POLLTIME, Integer.toString(service.getSyncService().getPollTime()));
        Node synctree = engine.createPath("xmlRules");
        
        //export rules
        for (Map rule : service.getSyncService().getRules()) {
            // A failure on one rule is logged and the loop moves on; any nodes already created for
            // that rule stay in the output.
            try {
                String subject = rule.get(ISpace.SUBJECT).toString();
                String owner;
                // A missing owner makes toString throw, and the current user's id is used instead.
                try {
                    owner = rule.get(ISpace.OWNER).toString();
                } catch (Exception e) {
                    owner = service.getUserService().getSelfID();
                }
                Node header = engine.createNode(synctree.getPath(), "RULE");
    
                engine.addValue(header.getPath(), ISpace.SUBJECT, subject.trim());
                engine.addValue(header.getPath(), ISpace.OWNER, owner.trim());
                // Concatenating with an empty string turns a missing value into the text null
                // instead of throwing.
                engine.addValue(header.getPath(), "MODIFIED", rule.get(ISpace.MODIFIED) + "");
    
                Node devices = engine.createNode(header.getPath(), "DEVICES");
                // Devices and options are optional: if a cast or read fails, that element is left
                // empty and the rule is still exported.
                try {
                    for (Map<String, String> device : (Collection<Map<String, String>>) rule.get("device")) {
                        Node prop = engine.createNode(devices.getPath(), "DEVICE");
                        for (String key : device.keySet()) {
                            engine.addValue(prop.getPath(), key, device.get(key));
                        }
                    }
                } catch (Exception ignored) {
                }
    
                Node options = engine.createNode(header.getPath(), "OPTIONS");
                try {
                    Map<String, String> localOptions = (Map<String, String>) rule.get("options");
                    for (String key : localOptions.keySet()) {
                        engine.addValue(options.getPath(), key, localOptions.get(key));
                    }
    
                } catch (Exception ignored) {
                }
    
            } catch (Exception e) {
                LogService.log("EXPN.failed to export xml rule. Error: " + e.getMessage() + "\n", Level.SEVERE);
            }
        }
    
        // Space rules go in their own section and are read from the space service rather than the
        // sync service.
        synctree = engine.createPath("dbRules");
        //export db space rules
        for (Map<String, String> space : service.getSpaceService().getSpaces(ISpace.SPACE_TYPE_SYNC)) {
            try {
                String subject = space.get(ISpace.SUBJECT).toString();
                // Unlike the section above, a space without an owner throws here, and the whole
                // space is logged and skipped.
                String owner = space.get(ISpace.OWNER).toString();
                Node header = engine.createNode(synctree.getPath(), "RULE");
    
                engine.addValue(header.getPath(), ISpace.SUBJECT, subject.trim());
                engine.addValue(header.getPath(), ISpace.OWNER, owner.trim());
                engine.addValue(header.getPath(), "MODIFIED", space.get(ISpace.MODIFIED) + "");
    
                Node devices = engine.createNode(header.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES);
                try {
                    // The space's members are exported as its devices, one element per member with
                    // each of its fields as a value.
                    for (Map<String, String> device : service.getSpaceService().getMembers(space.get(ISpace.SPACEID))) {
                        Node prop = engine.createNode(devices.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICE);
                        for (String key : device.keySet()) {
                            engine.addValue(prop.getPath(), key, device.get(key));
                        }
                    }
                } catch (Exception ignored) {
                }
    
                Node options = engine.createNode(header.getPath(), "OPTIONS");
                try {
                    Map<String, String> localOptions = service.getSpaceService().getSpaceOptions(space.get(ISpace.SPACEID));
                    for (String key : localOptions.keySet()) {
                        engine.addValue(options.getPath(), key, localOptions.get(key));
                    }
    
                } catch (Exception ignored) {
                }
    
            } catch (Exception e) {
                LogService.log("EXPN.failed to export db rule. Error: " + e.getMessage() + "\n" + space, Level.SEVERE);
            }
        }
        
        // Per-rule failures are caught inside the loops, so the file is saved unless the poll time
        // or a section path fails.
        engine.save(getImpexFile());
    }
    
    private static File getImpexFile() {
        return new File(DownloadService.getConfDir(), "sync-impex.xml");
    }

    /**
     * imports sync rules from xml
     * @throws Exception
     */
    public final void importRules() throws Exception {
        File f = getImpexFile();
        // Without an export file nothing is imported and no error is raised.
        if (!f.exists()) {
            return;
        }

        XMLObject impex = new XMLObject(f);

        try {
            // A missing or non-numeric poll time leaves the current setting unchanged.
            int pollTime = Integer.parseInt(impex.getNodeText("/" + ISpace.SPACE_OPTION_SYNC_POLLTIME));
            service.getSyncService().setPollTime(pollTime);
        } catch (Exception ignored) {
        }

        // The double cast lets the raw result be iterated as nodes; the descendant path matches
        // RULE elements at any depth below xmlRules.
        for (Node xmlns : (List<Node>) (List) impex.getNodes("/xmlRules//RULE")) {
            try {
                // SyncRules parses each entry into a map whose subject, owner, device and options
                // entries are read below.
                Map xrule = SyncRules.getInstance(service).ruleToMap(impex, xmlns);

                Map<String, String> localOptions = (Map<String, String>) xrule.get("options");
                String subject = xrule.get(ISpace.SUBJECT).toString();
                String owner = xrule.get(ISpace.OWNER).toString();
                Collection<Map<String, String>> devices = (Collection<Map<String, String>>) xrule.get("device");

                // Any failure in parsing or adding is ignored and the next entry is tried.
                SyncRules.getInstance(service).addRule(owner, subject, devices, localOptions);
            } catch (Exception ignored) {
            }
        }

        for (Node xmlns : (List<Node>) (List) impex.getNodes("/dbRules//RULE")) {
            try {
                Map xrule = SyncRules.getInstance(service).ruleToMap(impex, xmlns);

                Map<String, String> localOptions = (Map<String, String>) xrule.get("options");
                String subject = xrule.get(ISpace.SUBJECT).toString();
                String owner = xrule.get(ISpace.OWNER).toString();
                Collection<Map<String, String>> devices = (Collection<Map<String, String>>) xrule.get("device");
                // The space id is derived from the UID option and the subject, the same way the
                // scheduler derives it, so an existing space is found again.
                String ruleid = service.getSyncService().getSyncSpaceId(localOptions.get("UID"), subject);

                Map<String, String> unsyncedSpace = service.getSpaceService().getSpaceById(ruleid);
                if (unsyncedSpace.isEmpty()) {
                    // A new sync space gets the rule's owner, subject, devices and options, an
                    // empty list, and the import time as its timestamp.
                    service.getSpaceService().addSpace(null, ruleid, owner, subject, "Backup/Sync files", devices, new LinkedList<Map<String, String>>(), localOptions, ISpace.SPACE_TYPE_SYNC, new Date().getTime(), false, false);
                } else {
                    // A space that already exists is skipped, and later entries are still
                    // imported.
                    continue;
                }

            } catch (Exception ignored) {
            }
        }

    }
}
