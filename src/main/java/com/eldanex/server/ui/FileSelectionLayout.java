/*
 * Shows the file tree of a device service and lets the user pick files from it. In single-select
 * mode only the tree is shown, and getFirstSelectedFile reads its selection. In multi-select mode,
 * ADD copies selected plain files into a removable list, CLEAR empties it, and getSelectedFiles
 * reads that list back. The tree's data comes from FileTreeProvider, which loads recursively in
 * single-select mode because the flag is passed as its recursive argument.
 */
package com.eldanex.server.ui;

import com.eldanex.base.service.IFile;
import com.eldanex.common.util.ItemBean;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.RemovableRowItems;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.vaadin.TreeDataProvider;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.IconGenerator;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class FileSelectionLayout extends VerticalLayout {

    private Tree<Map<String, String>> tree;
    /**
     * Created only in multi-select mode; in single-select mode it stays null.
     */
    private RemovableRowItems selectedList;
    private HorizontalLayout selectionRow = new HorizontalLayout();

    public FileSelectionLayout(IWebApp webApp, IService service, boolean singleSelect) {
        setMargin(false);
        setWidth("100%");

        tree = new Tree<>();
        tree.setHeight("100%");
        tree.setItemCaptionGenerator(new FileCaptionGenerator());
        tree.setCaption("AVAILABLE FILES");

        if (singleSelect) {
            tree.setSelectionMode(Grid.SelectionMode.SINGLE);
            addComponents(tree);
        } else {
            tree.setSelectionMode(Grid.SelectionMode.MULTI);
            Toolbar toolbar = new Toolbar();
            toolbar.addButton("ADD", null, (Button.ClickListener & Serializable) (Button.ClickEvent event) -> {
                // Each selected node of FILE type becomes a row named after its FILENAME and
                // carrying the whole node map as DATA; a node without a FILETYPE entry throws
                // inside the try and is skipped silently.
                for (Map<String, String> selectedItem : tree.getSelectedItems()) {
                    try {
                        //make sure it is a file, not an actual folder
                        if (selectedItem.get(IFile.FILETYPE).equalsIgnoreCase(IFile.FILE_TYPE.FILE.name())) {
                            ItemBean item = new ItemBean();
                            item.setProperty(ItemBean.PROPS.NAME.name(), selectedItem.get(IFile.FILENAME));
                            item.setProperty("DATA", selectedItem);
                            selectedList.addRow(item);
                        } else {
                            Notification.show("Adding folders is not supported.", Notification.Type.WARNING_MESSAGE);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            toolbar.addButton("CLEAR", null, (Button.ClickListener & Serializable) (Button.ClickEvent event) -> {
                selectedList.removeAllComponents();
            });

            // Built with an empty item callback; rows come only from the ADD button.
            selectedList = new RemovableRowItems(webApp, item -> {
            });
            selectedList.setCaption("SELECTED FILES");
            selectedList.setWidthFull();

            selectionRow.setHeight("100%");
            selectionRow.setMargin(false);
            selectionRow.setSpacing(true);
            selectionRow.addComponents(tree, selectedList);

            addComponents(toolbar, selectionRow);
        }

        tree.setDataProvider(new TreeDataProvider(new FileTreeProvider(webApp, service, singleSelect)));
        // Folders and files get different icons through UiHelper.iconFor.
        tree.setItemIconGenerator((IconGenerator & Serializable) (Object t) -> UiHelper.iconFor((Map<String, String>) t));
    }

    public List<Map<String, String>> getSelectedFiles() {
        List<Map<String, String>> ret = new LinkedList();

        // Reads back, in list order, the node maps that ADD stored as DATA; an entry whose DATA is
        // not a map fails the cast and is left out.
        for (ItemBean sel : selectedList.getItems()) {
            try {
                ret.add((Map<String, String>) sel.getProperty("DATA"));
            } catch (Exception e) {
            }
        }

        return ret;
    }

    public Map<String, String> getFirstSelectedFile() {
        // Needs at least one selected tree item; with none, next() throws NoSuchElementException.
        // With several, the set's iteration order decides which one is returned.
        return tree.getSelectedItems().iterator().next();
    }
}
