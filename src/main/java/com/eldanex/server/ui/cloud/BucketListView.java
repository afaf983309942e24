/*
 * Master-detail screen for bucket spaces: reload fetches the cloud spaces and adds one left-menu
 * item per space, named by its subject and carrying the whole space map under the "SPACE"
 * property. Opening an item records its name as the user's last choice in the preferences service
 * and shows a SpaceDetailView for it. Reload ends by clicking the stored name to restore that
 * choice. The ADD button puts a BucketEditor in the detail area, and both editor and detail view
 * report back through the shared callback.
 */
package com.eldanex.server.ui.cloud;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ISpace;
import com.eldanex.cloud.sync.EldanexCloudService;
import com.eldanex.common.util.ItemBean;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IFormActionHandler;
import com.eldanex.vaadin.IViewProvider;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.MasterDetailViewR;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.util.List;
import java.util.Map;

public final class BucketListView extends MasterDetailViewR {

  private IWebApp webApp;
  private IService service;
  private TextField nameField;
  
  /**
   * Handles "update", whose value is the saved name, and "remove"; other keys do nothing. After an
   * update the fresh list is searched again by that name, so the new bucket ends up selected.
   */
  ICallback callback = (k, v) -> {

    if (k.toString().equalsIgnoreCase("update")) {
      
      reload();
      clickNavItem(v.toString());
      Notification.show("Bucket Saved", Notification.Type.HUMANIZED_MESSAGE);
      
    } else
    if (k.toString().equalsIgnoreCase("remove") ) {

      // The removed space's detail view is replaced by an empty label once the menu has been
      // rebuilt.
      reload();

      // remove content
      setContent(new Label());

      Notification.show("Bucket Removed", Notification.Type.HUMANIZED_MESSAGE);
    }
  };

  private IViewProvider<ItemBean> viewProvider = new IViewProvider<ItemBean>() {

    @Override
    public AbstractComponent getView(Object item) {

      ItemBean bean = (ItemBean) item;

      // use a persist a user's last item
      try {

        // The preference key is made per user by suffixing it with the session user id; failures
        // are ignored so the detail view still opens.
        EldanexServerService.getInstance().getPreferencesService().set(
            EldanexServerService.getInstance().getSessionAccountId(webApp),
            EldanexServerService.getInstance().getSessionUserId(webApp),
            UserDeviceLists.suffixWithSessionUserId(webApp, "clouds.bucket.item"),
            bean.getName() + "" );

      } catch(Exception ex) {}

      try {

        // The map cast is unchecked; it holds because reload stores each space map under this
        // property.
        return new SpaceDetailView(webApp,
            service,
            callback,
            (Map<String,String>) bean.getProperty("SPACE"));

      } catch(Exception ex) {

        // A construction error is shown in the detail area as a label instead of leaving it blank.
        ex.printStackTrace();
        return new Label("Failed to load view because " + ex.getMessage());
      }
    }

    @Override
    public AbstractComponent getView(Object item, IFormActionHandler delegate) {
      // Only the single-argument getView is supported; this variant always throws.
      throw new UnsupportedOperationException("Not supported yet.");
    }
  };

  public BucketListView(IWebApp webApp, IService service) {

    super(40, true, false, true);

    this.webApp = webApp;
    this.service = service;

    setViewProvider(viewProvider);

    nameField = new TextField();
    nameField.setWidth("150px");
    leftColToolbar.add(nameField);

    leftColToolbar.addButton("REFRESH", "", e -> {

      reload();

    });

    leftColToolbar.addButton("ADD", "", e-> {

      // The editor shares this view's callback, so a successful save reloads the menu and selects
      // the new bucket.
      setContent(new BucketEditor(webApp, service, callback));

    });

    reload();
  }

  private void reload() {

    try {

      // Clearing first lets each reload rebuild the menu from the current list of spaces.
      clear();

      List<Map<String,String>> spaces = EldanexCloudService.getInstance(service.getCoreService()).getCloudSyncService().getCloudSpaces();
      for(Map<String,String> space: spaces){

        ItemBean item = new ItemBean(space.get(ISpace.SUBJECT), "SPACE");
        item.setProperty("SPACE", space);
        addLeftMenuItem(null, item);
      }

      try {

        // select last used bucket
        String key = EldanexServerService.getInstance().getPreferencesService().get(
            EldanexServerService.getInstance().getSessionAccountId(webApp),
            EldanexServerService.getInstance().getSessionUserId(webApp),
            UserDeviceLists.suffixWithSessionUserId(webApp, "clouds.bucket.item"),
            "");
        // A failed preference lookup is ignored, leaving the menu filled but with nothing
        // selected.
        clickNavItem(key);

      } catch(Exception ex) {}

    } catch(Exception ex) {

      ex.printStackTrace();
    }
  }
}
