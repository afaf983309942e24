/*
 * Builds a dialog where the user types device names, one per line, and an ADD toolbar button that
 * registers each name with the account service. The button listener is wired before the text area
 * and dialog exist, but it reads those fields only when clicked, so they are set by then. On
 * click, the text is split on newlines and each non-empty piece goes to addMember. Then a
 * notification is shown, the dialog closes and the panel passed in as listView is refreshed.
 */
package com.eldanex.server.ui.devices;

import com.eldanex.base.service.ICallback;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;

import java.io.Serializable;
import java.util.HashMap;

public final class AddDevicesView extends CenteredLayoutWithToolbar {

    private IWebApp webApp;
    private DevicesPanel listView;
    /**
     * Read by the ADD listener, although it is assigned later in the constructor than the listener
     * is registered.
     */
    private TextArea memberNames;
    /**
     * Holds this view as its content and is closed by the ADD listener once every name has been
     * processed.
     */
    private GenericDialog dialog;

    public AddDevicesView(IWebApp webApp, DevicesPanel listView) {
        super();
        this.webApp = webApp;
        this.listView = listView;
        

        this.toolbar.addButton("ADD", null, (Button.ClickListener & Serializable) (Button.ClickEvent event) -> {
                try {
                        String nameList = memberNames.getValue();
                        // Add each line as a separate device; empty lines are skipped
                        while (nameList.contains("\n")) {
                                String memberName = nameList.substring(0, nameList.indexOf("\n"));
                                // An empty line is skipped and processing continues.
                                if (!memberName.isEmpty()) {
                                        this.addMember(memberName);
                                }
                                // Skips the name plus its newline. A trailing newline leaves an
                                // empty rest, which is not added.
                                nameList = nameList.substring(memberName.length() + 1);
                        }
                        // The text after the last newline is the final name. For "pc1\npc2" the
                        // loop adds pc1 and this step adds pc2.
                        if (!nameList.isEmpty()) {
                                this.addMember(nameList);
                        }
                        Notification.show("All members added successfully", Notification.Type.HUMANIZED_MESSAGE);
                        this.dialog.close();
                        // The dialog closes and the device panel refreshes.
                        listView.refresh();
                        
                } catch (Exception ex) {
                    // An exception from addMember stops the remaining names. Names already added
                    // stay added, and the dialog stays open with the text unchanged.
                    Notification.show("Failed to add devices because " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
                }
        });

        memberNames = new TextArea();
        memberNames.setWidth("100%");
        memberNames.setHeight("100%");

        memberNames.setPlaceholder("List device names, one per line if multiple.");
        Label note = new Label("To set up new devices, first add them to the management console. Use only letters and numbers, no spaces or symbols. For example: MyHomePC or Server2022 or AWS_node_1.");

        note.setSizeFull();

        this.addComponent(note);
        this.addComponent(memberNames);

        this.dialog = new GenericDialog(webApp.getApplication(), "ADD NEW DEVICES", this, false);
        // The dialog callback does nothing, so the dialog's own events cause no further action
        // here.
        this.dialog.setCallback(new ICallback() {
                @Override
                public void handleEvent(Object data, Object cdata) {
                }
        });
        this.dialog.setWidth("50%");
        this.dialog.setHeight("80%");
        this.dialog.setDraggable(false);
        this.dialog.setResizable(false);

    }

    /**
     * Trims the name, then rejects it with an error notification, returning without throwing, if
     * it still contains a space or if UserDeviceLists.isValidFileName refuses it. Otherwise it
     * registers the name as a device of the session account and user, with an empty property map.
     * For " pc 1 ", trimming gives "pc 1", which is rejected for its inner space.
     */
    private void addMember(String memberName) throws Exception {
        memberName = memberName.trim();
        if (memberName.contains(" ")) {
            Notification.show("Spaces are not allowed in member id", Notification.Type.ERROR_MESSAGE);
            return;
        }

        if (UserDeviceLists.isValidFileName(memberName)) {
            EldanexServerService.getInstance().getAccountService().addDevice(EldanexServerService.getInstance().getSessionAccountId(webApp), EldanexServerService.getInstance().getSessionUserId(webApp), memberName, new HashMap<>());
        } else {
            Notification.show("Invalid member name, member name should not contain /\\:?\"<>|", Notification.Type.ERROR_MESSAGE);
        }
    }
    
    

}
