/*
 * Feeds a lazily loaded file tree from a device's file service. The root is a map with an empty
 * FILENAME and URI. Each expansion fetches a node's children by its URI through the session user's
 * file service and caches the list under that URI. Child counts come from a node's FILESCOUNT
 * entry when it parses, otherwise from a fetch, and only nodes not marked as plain files are
 * treated as expandable.
 */
package com.eldanex.server.ui;

import com.eldanex.base.service.IFile;
import com.eldanex.base.util.LRUAgeCache;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.ITreeProvider;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final public class FileTreeProvider implements ITreeProvider<Map<String, String>> {

    private Map<String, String> rootNode = new HashMap<>();
    private LRUAgeCache<String, List<Map<String, String>>> cache;
    private IWebApp webApp;
    private boolean recursive;
    private IService service;

    public FileTreeProvider(IWebApp webApp, IService service, boolean recursive) {
        this.webApp = webApp;
        this.service = service;
        this.recursive = recursive;
        cache = new LRUAgeCache(1000, 60 * 1000L);
        // The empty URI marks the root; fetchChildren then asks the service for path "".
        rootNode.put(IFile.FILENAME, "");
        rootNode.put(IFile.URI, "");
    }

    /**
     * Returns the child list for a parent, from cache or the file service. A failed service call,
     * like any other failure, returns an empty list that is not cached.
     */
    private List<Map<String, String>> fetchChildren(Map<String, String> parent) {
        // The spinner covers the whole lookup, including cache hits, and the finally block hides
        // it on every return path.
        webApp.showSpinner();
        try {
            //try to fetch it from cache
            List<Map<String, String>> ret = cache.get(parent.get(IFile.URI));
            if (ret != null) {
                cache.put(parent.get(IFile.URI), ret);
                return ret;
            }

            try {
                //not found in cache, so load it from server
                ret
                        = parent.get(IFile.URI).equalsIgnoreCase("")
                        ? service.getFileService().getFiles(EldanexServerService.getInstance().getSessionUserId(webApp), "", recursive)
                        : service.getFileService().getFiles(EldanexServerService.getInstance().getSessionUserId(webApp), parent.get(IFile.URI), recursive);

                cache.put(parent.get(IFile.URI), ret);
            } catch (Exception e) {
                e.printStackTrace();
                return new LinkedList();
            }

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedList();
        } finally {
            webApp.hideSpinner();
        }
    }

    private int countChildren(Map<String, String> parent) {
        try {
            // A numeric FILESCOUNT avoids a service call, e.g. "12" gives 12; a missing or
            // non-numeric entry makes parseInt throw, and the children are then fetched, and
            // cached, just to count them.
            return Integer.parseInt(parent.get(IFile.FILESCOUNT));
        } catch (Exception e) {
            return fetchChildren(parent).size();
        }
    }

    @Override
    public int getChildCount(Object parent
    ) {
        return countChildren((Map<String, String>) parent);
    }

    @Override
    public boolean hasChildNode(Object parent
    ) {
        Map<String, String> p = (Map<String, String>) parent;
        // True unless the node carries a FILETYPE equal to FILE ignoring case, so the root, which
        // has no FILETYPE, and folders can expand.
        return !(p.containsKey(IFile.FILETYPE) && p.get(IFile.FILETYPE).equalsIgnoreCase(IFile.FILE_TYPE.FILE.name()));
    }

    @Override
    public void deleteNode(Object node
    ) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateNode(Object node
    ) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List getChildNodes(Object parent
    ) {
        return fetchChildren((Map<String, String>) parent);
    }

    @Override
    public Object getRootNode() {
        return rootNode;
    }
}
