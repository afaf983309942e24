/*
 * Read-only detail pane for one space, used by both the bucket and the sync-rule lists. From the
 * space map it takes the id and loads the space options through the space service. Whether the
 * SPACE_OPTION_CLOUD_SOURCE option is present, and its value, decide which toolbar buttons and
 * path fields appear. The DELETE button removes the space and sends "remove" through the callback
 * so the owning list can reload. A web app link is built for every space, but it is shown and
 * copyable only for spaces that have a cloud source option.
 */
package com.eldanex.server.ui.cloud;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ILicense;
import com.eldanex.cloud.sync.EldanexCloudService;
import com.eldanex.cloud.sync.ISpace;
import com.eldanex.server.ui.util.WebAppsConnection;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.jsclipboard.JSClipboard;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Map;

public final class SpaceDetailView extends VerticalLayout {

  private IWebApp webApp;
  private IService service;
  private ICallback callback;
  private Map<String, String> space;
  private Map<String, String> options;
  private String spaceId;
  /**
   * Set only when the cloud source option is exactly "Local"; stays false when the option is
   * absent.
   */
  private boolean local;

  /**
   * Kept as a field because both the clipboard helper and the later layout code use it.
   */
  private TextField linkField = new TextField("Link");
  private Toolbar toolbar = new Toolbar();

  public SpaceDetailView(IWebApp webApp, IService service, ICallback callback, Map<String, String> space) throws Exception {

    this.webApp = webApp;
    this.service = service;
    this.callback = callback;
    this.space = space;

    spaceId = space.get(ISpace.SPACEID);
    // An exception here leaves the constructor, and the list views that create this pane show an
    // error label instead.
    options = service.getSpaceService().getSpaceOptions(spaceId);

    if (options.containsKey("SPACE_OPTION_CLOUD_SOURCE")){

      local = options.get("SPACE_OPTION_CLOUD_SOURCE").equals("Local");
    }

    setMargin(false);
    setWidth("100%");

    // EXECUTE needs both a sync source folder option and a Local cloud source; putting the literal
    // first makes a missing option give false instead of an exception.
    if (options.containsKey(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER)){
      if ("Local".equals(options.get("SPACE_OPTION_CLOUD_SOURCE"))){

        toolbar.addButton("EXECUTE", null, e -> {

          // The call passes no space id; the notification only reports that processing was
          // requested.
          EldanexCloudService.getInstance(service.getCoreService()).getCloudSyncService().process();
          Notification.show("Rule scheduled for execution");
        });
      }
    }

    // LINK copies the text of linkField, which is filled further down, to the browser clipboard;
    // success and failure each raise a notification.
    if (options.containsKey("SPACE_OPTION_CLOUD_SOURCE")) {

      Button button = new Button("LINK");
      JSClipboard clipboard = new JSClipboard();
      clipboard.apply(button, linkField);
      clipboard.addSuccessListener(() -> Notification.show("Copy to clipboard successful"));
      clipboard.addErrorListener(() -> Notification.show(
          "Copy to clipboard unsuccessful", Notification.Type.ERROR_MESSAGE));
      toolbar.add(button);
    }

    // The button is enabled only with delete permission for the Cloud license, checked once at
    // construction.
    toolbar.addButton("DELETE", null, e -> {

      try {

        // The callback runs only if removal does not throw; on error the view stays and shows the
        // message.
        EldanexCloudService.getInstance(service.getCoreService()).getCloudSyncService().removeCloudSpace(spaceId);
        callback.handleEvent("remove", space.get(ISpace.SUBJECT));

      } catch(Exception ex) {

        Notification.show("Error deleting space, mesg: " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
      }

    }).setEnabled(EldanexServerService.getInstance().getPermissionsService().hasDeletePermission(
        EldanexServerService.getInstance().getSessionAccountId(webApp),
        EldanexServerService.getInstance().getSessionUserId(webApp),
        ILicense.APPS_LICENSE.Cloud));

    // The toolbar is added first so it sits above the fields.
    addComponent(toolbar);

    TextField subjectField = new TextField("Subject");
    subjectField.setValue(space.get(ISpace.SUBJECT));
    subjectField.setReadOnly(true);
    subjectField.setWidth("100%");

    TextArea descriptionField = new TextArea("Description");
    descriptionField.setValue(space.get(ISpace.DESCRIPTION));
    descriptionField.setReadOnly(true);
    descriptionField.setRows(4);
    descriptionField.setWidth("100%");

    TextField providerField = new TextField("Provider");
    // Provider and bucket come from the options, not the space map, under the plain keys
    // "protocol" and "bucket".
    providerField.setValue(options.get("protocol"));
    providerField.setReadOnly(true);
    providerField.setWidth("100%");

    TextField bucketField = new TextField("Bucket");
    bucketField.setValue(options.get("bucket"));
    bucketField.setReadOnly(true);
    bucketField.setWidth("100%");

    TextField cloudPathField = new TextField("Cloud Path");
    cloudPathField.setReadOnly(true);
    cloudPathField.setWidth("100%");

    TextField localPathField = new TextField("Local Path");
    localPathField.setReadOnly(true);
    localPathField.setWidth("100%");

    // The space map holds the type as text, so the constant is turned into its decimal string
    // before comparing. Upload rules take the cloud path from the sync destination folder, while
    // other rules with a cloud source take it from the sync source folder; both use the
    // destination folder as the local path.
    if (Byte.toString(ISpace.SPACE_TYPE_FS_CLOUD).equals(space.get(ISpace.TYPE))) {

      localPathField.setValue(options.get(ISpace.SPACE_OPTION_DESTINATIONFOLDER));
      cloudPathField.setValue(options.get(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER));

    } else if (options.containsKey("SPACE_OPTION_CLOUD_SOURCE")) {

      cloudPathField.setValue(options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));
      localPathField.setValue(options.get(ISpace.SPACE_OPTION_DESTINATIONFOLDER));
    }

    // The URL is computed even when linkField is not added to the layout, so this runs for every
    // space.
    String url = new WebAppsConnection(null,
                                       spaceId,
                                       options,
                                       webApp.getUserIPAddress(),
                                       webApp.getVisitorID()).getWebAppURL();
    linkField.setValue(url);
    linkField.setReadOnly(true);
    linkField.setWidth("100%");

    addComponents(subjectField, descriptionField, providerField, bucketField);

    // Local rules show both paths, other rules with a cloud source show the cloud path and the
    // link, and spaces without that option show only the four common fields.
    if (local) {

      addComponents(localPathField, cloudPathField);

    } else {

      if (options.containsKey("SPACE_OPTION_CLOUD_SOURCE")) {

        addComponents(cloudPathField, linkField);
      }
    }
  }

}
