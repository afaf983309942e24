/*
 * Form for registering a storage bucket as a cloud space, with a toolbar holding a SAVE button
 * above fields for name, description, provider, keys and bucket. On save it checks that every
 * field except the description is filled. It then passes the values with the session user to the
 * cloud sync service's addSpace and reports "update" with the entered name to the callback
 * supplied by whoever opened the form.
 */
package com.eldanex.server.ui.cloud;

import com.eldanex.base.service.ICallback;
import com.eldanex.cloud.sync.EldanexCloudService;
import com.eldanex.cloud.sync.ISpace;
import com.eldanex.cloud.sync.IStore;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.LinkedList;
import java.util.List;

public final class BucketEditor extends VerticalLayout {

  private IWebApp webApp;
  private ICallback callback;
  private IService service;

  private TextField nameField;
  private TextField primaryKeyField;
  private TextField secretKeyField;
  private TextField bucketField;
  private TextArea descriptionArea;
  private ComboBox<String> providerCombo;
  private Toolbar toolbar = new Toolbar();

  public BucketEditor(IWebApp webApp, IService service, ICallback callback) {

    this.webApp = webApp;
    this.service = service;
    this.callback = callback;

    setMargin(false);
    setWidth("100%");

    // The handler refers to fields that buildFields assigns later in this constructor; it only
    // runs on a click, by which time they exist.
    toolbar.addButton("SAVE", null, e -> {

      byte type = ISpace.SPACE_TYPE_BASE_BUCKET;

      // check
      if (nameField.getValue().isEmpty() ||
          providerCombo.isEmpty() ||
          primaryKeyField.getValue().isEmpty() ||
          secretKeyField.getValue().isEmpty() ||
          bucketField.getValue().isEmpty()) {

        // Nothing is saved on a failed check, and the form keeps its input so the user can
        // complete it.
        Notification.show("All fields required!", Notification.Type.ERROR_MESSAGE);

        return;
      }

      // create bucket space
      EldanexCloudService.getInstance(service.getCoreService()).getCloudSyncService().addSpace(
          EldanexServerService.getInstance().getSessionUserId(webApp),
          nameField.getValue(),
          descriptionArea.getValue(),
          type,
          IStore.PROTOCOL.valueOf(providerCombo.getValue()),
          primaryKeyField.getValue(),
          secretKeyField.getValue(),
          bucketField.getValue(),
          null);

      // The callback receives the saved name so the caller can select the new entry;
      // BucketListView's callback reloads its list and clicks that name.
      callback.handleEvent("update", nameField.getValue());

    });

    // add elements
    addComponents(toolbar);

    // The toolbar is added before the fields, so it stays above them in this layout.
    buildFields();
  }

  private void buildFields() {

    nameField = new TextField("Name");
    nameField.setWidth("100%");

    descriptionArea = new TextArea("Description");
    descriptionArea.setRows(4);
    descriptionArea.setWidth("100%");

    providerCombo = new ComboBox<>("Provider");
    List<String> providers = new LinkedList<>();

    // Items are the enum constant names, which lets the save handler turn the selection back into
    // a protocol with IStore.PROTOCOL.valueOf.
    for(IStore.PROTOCOL protocol: IStore.PROTOCOL.values()){

      providers.add(protocol.name());
    }

    providerCombo.setItems(providers);
    // Without an empty entry the user cannot clear a choice, but the combo starts unselected,
    // which the save check covers.
    providerCombo.setEmptySelectionAllowed(false);
    providerCombo.setWidth("100%");

    primaryKeyField = new TextField("Primary Key");
    primaryKeyField.setWidth("100%");

    secretKeyField = new TextField("Secret Key");
    secretKeyField.setWidth("100%");

    bucketField = new TextField("Bucket");
    bucketField.setWidth("100%");

    addComponents(nameField, descriptionArea, providerCombo, primaryKeyField, secretKeyField, bucketField);
  }

}
