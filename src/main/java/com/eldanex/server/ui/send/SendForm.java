/*
 * Collects a new send job in four tabs and, on SEND, checks the subject and the file selection
 * before saving the job as a SENT space through the device's space service. The constructor
 * registers the toolbar listener before it creates the fields, which works because the listener
 * reads them only when clicked, by which time they exist. A successful save raises an "update"
 * event with the subject on the callback. Input problems show as a warning and save failures as an
 * error notification, and in neither case is the callback called.
 */
package com.eldanex.server.ui.send;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.SpaceService;
import com.eldanex.server.ui.FileSelectionLayout;
import com.eldanex.server.ui.devices.DevicesView;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Form for a new send job: a subject and description, the files picked on the current device,
 * optional recipient devices, and the send options. Without recipients the send is shared by its
 * link.
 */
public final class SendForm extends VerticalLayout {

    /**
     * Kept so that saveSend and the SEND listener can reach the web app, the device's services and
     * the caller after the constructor returns.
     */
    private IWebApp app;
    private IService service;
    private ICallback callback;

    private TextField subjectField;
    private TextArea descriptionField;
    private FileSelectionLayout filesLayout;
    private DevicesView devicesView;
    private SpaceOptionsPanel optionsPanel;

    /**
     * Created with the field so that the constructor can add the SEND button before any other
     * component exists.
     */
    private Toolbar toolbar = new Toolbar();

    public SendForm(IWebApp app, IService service, ICallback callback) {
        this.app = app;
        this.service = service;
        this.callback = callback;
        setMargin(false);
        setWidth("100%");

        // The intersection cast makes the lambda Serializable, since Vaadin components and their
        // listeners may be serialized with the session.
        toolbar.addButton("SEND", null, (Button.ClickListener & Serializable) (Button.ClickEvent event) -> {
            try {
                // Trimming first means a subject of only spaces becomes empty and is rejected as
                // invalid.
                String subject = subjectField.getValue().trim();
                if (subject.isEmpty() || !SpaceService.isValidSubjectName(subject))
                    throw new Exception("Invalid subject");

                // Files come from the FILES tab; an empty selection stops the send before anything
                // is saved.
                List<Map<String, String>> files = filesLayout.getSelectedFiles();
                if (files.isEmpty())
                    throw new Exception("Add some files");

                // This inner try keeps save failures, shown as errors, apart from the input checks
                // above, whose messages the outer catch shows as warnings.
                try {
                    saveSend(subject, files);
                    // Reached only when saveSend returned without throwing.
                    callback.handleEvent("update", subject);
                } catch (Exception ex) {
                    Notification.show("Failed to send because " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
                }
            } catch (Exception ex) {
                Notification.show(ex.getMessage(), Notification.Type.WARNING_MESSAGE);
            }
        });

        optionsPanel = new SpaceOptionsPanel();
        filesLayout = new FileSelectionLayout(app, service, false);
        // Offers the session's other devices in multi-select mode. No selection is required, so an
        // empty selection gives an empty member list.
        devicesView = new DevicesView(app, service, Grid.SelectionMode.MULTI, UserDeviceLists.getOtherDevices(app));

        TabSheet tabSheet = new TabSheet();
        {
            VerticalLayout vl = new VerticalLayout();
            vl.setMargin(false);
            vl.setSpacing(true);

            subjectField = new TextField("Subject");
            subjectField.setWidth("100%");
            vl.addComponent(subjectField);

            descriptionField = new TextArea("Description (optional)");
            descriptionField.setWidth("100%");
            descriptionField.setRows(2);
            vl.addComponent(descriptionField);

            tabSheet.addTab(vl, "SUMMARY");
        }
        tabSheet.addTab(filesLayout, "FILES");
        tabSheet.addTab(devicesView, "DEVICES");
        tabSheet.addTab(optionsPanel, "OPTIONS");

        addComponents(toolbar, tabSheet);
    }

    /**
     * Adds the SENT space; as in the core's own sends, the space is its own parent, and each
     * selected device gets a received copy.
     */
    private void saveSend(String subject, List<Map<String, String>> files) throws Exception {
        // Copies each selected row into a String map, turning keys and values into text and
        // dropping null values. For example, a row with id "d1", port 8080 and a null note becomes
        // {"id": "d1", "port": "8080"}.
        List<Map<String, String>> members = new LinkedList<>();
        for (Map selected : (Collection<Map>) devicesView.getSelected()) {
            Map<String, String> member = new HashMap<>();
            for (Object key : selected.keySet()) {
                if (selected.get(key) != null) member.put(key.toString(), selected.get(key).toString());
            }
            members.add(member);
        }
        Map<String, String> options = optionsPanel.getOptions();
        // A fresh random id on each click, so clicking SEND twice saves two separate spaces.
        String spaceId = UUID.randomUUID().toString();
        // The same id is passed as both parent and space id, and the session user is the owner.
        // The broadcast flag comes from the NOTIFICATIONS option: Boolean.parseBoolean gives true
        // only for "true" in any case, so a missing option gives false.
        service.getSpaceService().addSpace(spaceId,
                spaceId,
                EldanexServerService.getInstance().getSessionUserId(app),
                subject,
                descriptionField.getValue(),
                members,
                files,
                options,
                ISpace.SPACE_TYPE_SENT,
                System.currentTimeMillis(),
                Boolean.parseBoolean(options.get("NOTIFICATIONS")),
                false);
    }
}
