/*
 * Master-detail view of all webdav shares. refresh clears the menu and adds one item per share
 * from WebdavService.get, labelled with its subject. Selecting an item makes the provider build a
 * WebdavFolderView for the folder of that share's SPACEID. It passes in eventCallback, so a delete
 * inside the detail view triggers refresh. The REFRESH toolbar button calls the same method.
 */
package com.eldanex.server.ui.webdav;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.ISpace;
import com.eldanex.common.util.ItemBean;
import com.eldanex.vaadin.IFormActionHandler;
import com.eldanex.vaadin.IViewProvider;
import com.eldanex.vaadin.MasterDetailViewR;
import com.eldanex.webdav.service.WebdavService;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;

import java.util.List;
import java.util.Map;

public final class WebdavMasterView extends MasterDetailViewR
{
    public WebdavMasterView()
    {
        super(40, true, false, true);
        // viewProvider is a field initializer, so it is already set when the constructor body
        // runs.
        this.setViewProvider(viewProvider);

        leftColToolbar.addButton("REFRESH", "", new Button.ClickListener()
        {
            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                refresh();
            }
        });
    }

    /**
     * Rebuilds the menu after clear(). Each item's NAME property is copied from the share's
     * SUBJECT, so the menu shows subjects.
     */
    public final void refresh()
    {
        clear();
        for (final Map p : (List<Map>) (List) WebdavService.get())
        {
            final ItemBean ib = new ItemBean(p);
            ib.setProperty(ItemBean.PROPS.NAME.toString(),
                    p.get(ISpace.SUBJECT));
            addLeftMenuItem(null, ib);
        }
    }

    private IViewProvider<ItemBean> viewProvider = new IViewProvider<ItemBean>()
    {
        private AbstractComponent createView(ItemBean o)
        {
            try
            {
                // The folder is looked up by the item's SPACEID. If that fails, a label with the
                // message stands in for the detail view.
                return new WebdavFolderView(WebdavService.getFolder(
                            o.getProperty(ISpace.SPACEID).toString()),
                            eventCallback);
            }
            catch (Exception ex)
            {
                return new Label("Failed to get view because " 
                        + ex.getMessage());
            }
        }

        @Override
        public AbstractComponent getView(Object id,
                IFormActionHandler formActionHandler)
        {
            // Only the single-argument getView is implemented; this one always throws.
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public AbstractComponent getView(Object id)
        {
            return createView((ItemBean) id);
        }
    };

    /**
     * Only REFRESH is handled, and other events are ignored. The provider reads this field only
     * when it builds a view, which is after construction, so the field is set by then.
     */
    ICallback<IEvent.EVENT, Object> eventCallback = new ICallback<IEvent.EVENT, Object>()
            {
        @Override
        public void handleEvent(IEvent.EVENT event, Object data)
        {
            if (event == IEvent.EVENT.REFRESH)
            {
                refresh();
            }
        }
            };
}
