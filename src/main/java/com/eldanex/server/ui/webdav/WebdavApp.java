/*
 * Vaadin application for the webdav UI. getAppContainer builds a ResponsiveApp with a view
 * provider and one left-menu item, "Webdavs". An item named "Users" opens UserManagementPanel; any
 * other item opens WebdavTabs for the session's account and current device. load uses
 * responsiveApp, which getAppContainer assigns, so getAppContainer must run first. closeApp
 * throws, and the login hooks do nothing.
 */
package com.eldanex.server.ui.webdav;

import com.eldanex.common.util.ItemBean;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IFormActionHandler;
import com.eldanex.vaadin.IViewProvider;
import com.eldanex.vaadin.ResponsiveApp;
import com.eldanex.vaadin.VaadinApp8;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.annotations.PreserveOnRefresh;
import com.vaadin.annotations.Theme;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;

@Theme("eldanex-r")
@PreserveOnRefresh
public class WebdavApp extends VaadinApp8
{

    public WebdavApp()
    {
        super("eldanex-r", "eldanex-r", "eldanex-r", "eldanex-r", false);
    }

    @Override
    public AbstractComponentContainer getAppContainer()
    {
        final IViewProvider vp = new IViewProvider<ItemBean>()
        {
            // The name check ignores case, so "users" or "USERS" also opens the user panel. The
            // service is looked up on each call from the session account and current device.
            private AbstractComponent createView(final ItemBean o)
            {
                if (o.getName().equalsIgnoreCase("Users"))
                {
                    return new UserManagementPanel();
                }
                try
                {
                    final IService service = EldanexServerService.getInstance().
                                getService(EldanexServerService.getInstance().
                                getSessionAccountId(WebdavApp.this),
                                EldanexServerService.getInstance().
                                getCurrentDevice(WebdavApp.this));

                    return new WebdavTabs(WebdavApp.this, service);

                }
                catch (Exception ex)
                {
                    // If the service lookup fails, the message is shown both as a notification and
                    // as the view itself.
                    Notification.show("Failed to create view because "
                                + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
                            
                    return new Label(ex.getMessage());
                }

            }

            @Override
            public AbstractComponent getView(final Object id,
                        final IFormActionHandler formActionHandler)
            {
                // Only the single-argument getView builds views; this variant always throws.
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public AbstractComponent getView(final Object id)
            {
                return createView((ItemBean) id);
            }
        };

        responsiveApp = new ResponsiveApp(0, true, true, vp);

        // This item's name is not "Users", so selecting it leads to WebdavTabs.
        final ItemBean fromBean =
                    new ItemBean("Webdavs", "ITEM");
        responsiveApp.addLeftMenuItem(null, fromBean);

        return responsiveApp;
    }

    @Override
    public void load()
    {
        // Needs responsiveApp from getAppContainer; if that has not run, responsiveApp is null
        // here and this throws NullPointerException.
        responsiveApp.setWelcomeMessage("Northwind Webdav App");
    }

    /**
     * Assigned in getAppContainer and read in load.
     */
    private ResponsiveApp responsiveApp;

    @Override
    public void closeApp()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onLoginFormLoaded(
            AbstractLayout abstractLayout)
    {
        
    }

    @Override
    protected void authenticate(String string, String string1)
    {
    }
}
