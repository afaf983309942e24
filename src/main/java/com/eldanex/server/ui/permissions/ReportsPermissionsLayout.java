/*
 * Lists every REPORTS_PERMISSION constant as a row in a multi-select grid, ticks the ones the user
 * currently holds, and on SAVE sends the set of ticked reports to the permissions service. Each
 * grid item is a one-entry map keyed by the SUBJECT property name and holding the enum constant's
 * name. The save handler turns that name back into the constant with valueOf.
 */
package com.eldanex.server.ui.permissions;

import com.eldanex.base.service.ISpace;
import com.eldanex.vaadin.GridView;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.IPermissions;
import com.eldanex.web.shared.service.IPermissions.REPORTS_PERMISSION;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.GridMultiSelect;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public final class ReportsPermissionsLayout extends VerticalLayout {
    private IWebApp app;
    private String userId;
    private Toolbar toolbar = new Toolbar();
    private GridView reportsGrid;

    public ReportsPermissionsLayout(IWebApp app, String user) {
        this.app = app;
        this.userId = user;

        setMargin(false);
        setWidth("100%");

        toolbar.addButton("SAVE", null, (ClickListener & Serializable) e -> {
            try {
                Collection<REPORTS_PERMISSION> selectedReports = new HashSet<>();
                // For each selected row, the stored name is converted back to its enum constant. A
                // name that is not a constant makes valueOf throw, and the catch below reports it.
                for (Map<String, Object> row : reportsGrid.getSelectedItems()) {
                    String report = row.get(ISpace.SUBJECT).toString();
                    REPORTS_PERMISSION perm = REPORTS_PERMISSION.valueOf(report);
                    selectedReports.add(perm);
                }
                // The set is empty when no row is ticked, and it is sent all the same.
                EldanexServerService.getInstance().getPermissionsService().setReportsPermissions(
                        EldanexServerService.getInstance().getSessionAccountId(app), userId,
                        selectedReports);
                Notification.show("Module permissions saved");
            } catch (Exception ex) {
                Notification.show("Failed to save permissions because " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
            }
        });

        // Maps the column header Name to the SUBJECT property key that each item map uses.
        LinkedHashMap<String, String> props = new LinkedHashMap();
        props.put("Name", com.eldanex.base.impl.ISpace.PROPS.SUBJECT.name());

        reportsGrid = new GridView(props);
        reportsGrid.setWidth("100%");
        reportsGrid.setSelectionMode(Grid.SelectionMode.MULTI);

        Label lblDescription = new Label("Set the reports you would like the user to be able to access.");
        addComponents(toolbar, lblDescription, reportsGrid);
        setComponentAlignment(lblDescription, Alignment.MIDDLE_CENTER);

        // This call must run after reportsGrid is built and set to MULTI, because loadSelections
        // fills the grid and then uses its multi-select model.
        loadSelections();
    }

    private void loadSelections() {

        Collection<Map<String, Object>> allReports = new LinkedList<>();

        for (IPermissions.REPORTS_PERMISSION rp : IPermissions.REPORTS_PERMISSION.values()) {
            Map<String, Object> map = new HashMap();
            map.put(com.eldanex.base.impl.ISpace.PROPS.SUBJECT.name(), rp.name());
            allReports.add(map);
        }

        // Every constant is listed, whether or not the user holds it, so the grid always offers
        // the full set.
        reportsGrid.setItemsAsMap(allReports);

        Collection<REPORTS_PERMISSION> reports = EldanexServerService.getInstance().getPermissionsService().getReportsPermissions(
                EldanexServerService.getInstance().getSessionAccountId(app), userId);

        GridMultiSelect<Map<String, Object>> selectModel = reportsGrid.asMultiSelect();

        // For each report the user holds, this builds a map with the same single key and value as
        // its grid item and selects it.
        for (REPORTS_PERMISSION report : reports) {
            HashMap<String, Object> map = new HashMap();
            map.put(com.eldanex.base.impl.ISpace.PROPS.SUBJECT.name(), report.name());
            selectModel.select(map);
        }
    }

}
