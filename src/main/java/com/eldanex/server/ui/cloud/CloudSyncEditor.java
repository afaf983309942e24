/*
 * Form for creating a cloud sync rule between a bucket space and either a local folder or portable
 * clients. The constructor loads the cloud spaces once and keeps them in cloudSpaces; their
 * subjects fill the bucket combo, and on save the chosen subject is mapped back to its space map.
 * The save handler validates the form, derives the space type from the direction, calls
 * addSyncSpace with the session user, then reports "update" with the rule name to the callback.
 * The local folder picker is visible only while the source is Local.
 */
package com.eldanex.server.ui.cloud;

import com.eldanex.base.service.ICallback;
import com.eldanex.cloud.sync.EldanexCloudService;
import com.eldanex.cloud.sync.ISpace;
import com.eldanex.server.ui.FolderSelector;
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
import java.util.Map;

public final class CloudSyncEditor extends VerticalLayout {

  private IWebApp webApp;
  private IService service;
  private ICallback callback;
  private FolderSelector localPathPicker;
  private TextField nameField;
  private TextField cloudPathField;
  private TextArea descriptionArea;
  private ComboBox<String> directionCombo;
  private ComboBox<String> bucketCombo;
  private ComboBox<String> sourceCombo;
  private Toolbar toolbar = new Toolbar();
  /**
   * Snapshot taken at construction; buckets added afterwards appear only in a newly opened editor.
   */
  private List<Map<String,String>> cloudSpaces;

  public CloudSyncEditor(IWebApp webApp, IService service, ICallback callback) throws Exception {

    this.webApp = webApp;
    this.service = service;
    this.callback = callback;

    setMargin(false);
    setWidth("100%");

    // This call can throw, which is why the constructor declares Exception and its caller wraps
    // it.
    cloudSpaces = EldanexCloudService.getInstance(service.getCoreService()).getCloudSyncService().getCloudSpaces();

    // The handler uses fields created further down the constructor; it only runs on a click, after
    // construction.
    toolbar.addButton("SAVE", null, e -> {

      // check
      if (directionCombo.isEmpty() ||
          sourceCombo.isEmpty() ||
          nameField.getValue().isEmpty() ||
          bucketCombo.isEmpty() ||
          cloudPathField.isEmpty()) {

        Notification.show("All fields required!", Notification.Type.ERROR_MESSAGE);

        return;

      }

      // The local folder is only demanded for a Local source; with Portable Clients an empty
      // folder is accepted.
      if (sourceCombo.getValue().equals("Local") && localPathPicker.getFolder().isEmpty()){

        Notification.show("Local path required for local cloud sync", Notification.Type.ERROR_MESSAGE);

        return;
      }

      // upload - cloud from local
      // download - local from cloud
      byte type = directionCombo.getValue().equals("Upload") ? ISpace.SPACE_TYPE_FS_CLOUD : ISpace.SPACE_TYPE_CLOUD_FS;
      // Matching is by subject and stops at the first hit, so if two spaces share a subject the
      // earlier one in cloudSpaces is used. The combo lists the same subjects, so a selected value
      // finds a match in this list.
      Map<String,String> bucketSpace = null;

      for(Map<String,String> space: cloudSpaces){

        if (space.get(ISpace.SUBJECT).equals(bucketCombo.getValue())){

          bucketSpace = space;
          break;
        }
      }

      // create sync space
      EldanexCloudService.getInstance(service.getCoreService()).getCloudSyncService().addSyncSpace(
          EldanexServerService.getInstance().getSessionUserId(webApp),
          nameField.getValue(),
          descriptionArea.getValue(),
          type,
          sourceCombo.getValue(),
          bucketSpace,
          localPathPicker.getFolder(),
          cloudPathField.getValue());

      // send call to refresh
      callback.handleEvent("update", nameField.getValue());

    });

    // interface
    addComponents(toolbar);

    directionCombo = new ComboBox<>("Direction");
    // The save handler tests for the exact text "Upload"; any other value, including "Download",
    // gives the cloud-to-local type.
    directionCombo.setItems(new String[]{"Upload", "Download"});
    directionCombo.setEmptySelectionAllowed(false);
    directionCombo.setWidth("100%");

    sourceCombo = new ComboBox<>("Source");
    sourceCombo.setItems(new String[]{"Local", "Portable Clients"});
    // Local is preselected, so the folder picker starts visible and the local-path check applies
    // by default.
    sourceCombo.setValue("Local");
    sourceCombo.setEmptySelectionAllowed(false);
    sourceCombo.setWidth("100%");
    // Toggling visibility only hides the picker; its folder is still read and passed to
    // addSyncSpace on save.
    sourceCombo.addValueChangeListener(e -> {

      if (e.getValue().equals("Local")){

        localPathPicker.setVisible(true);

      } else {

        localPathPicker.setVisible(false);
      }

    });

    nameField = new TextField("Name");
    nameField.setWidth("100%");

    descriptionArea = new TextArea("Description");
    descriptionArea.setRows(4);
    descriptionArea.setWidth("100%");

    // load cloud spaces
    bucketCombo = new ComboBox<>("Bucket");
    List<String> buckets = new LinkedList<>();
    // One entry per space in list order, with the subject serving as both label and value.
    cloudSpaces.forEach(space -> {

      buckets.add(space.get(ISpace.SUBJECT));
    });

    bucketCombo.setItems(buckets);
    bucketCombo.setEmptySelectionAllowed(false);
    bucketCombo.setWidth("100%");

    localPathPicker = new FolderSelector(webApp, service);

    cloudPathField = new TextField("Cloud Path");
    cloudPathField.setWidth("100%");

    // The bucket comes first in the form and the local picker sits just before the cloud path,
    // unlike the order in which the components were created.
    addComponents(bucketCombo, sourceCombo, directionCombo, nameField, descriptionArea, localPathPicker, cloudPathField);
  }
}
