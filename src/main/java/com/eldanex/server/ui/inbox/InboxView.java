/*
 * Lists the session user's received spaces in a left-hand menu, sorted on their modified time, and
 * shows the chosen one in the detail area as an InboxItemView. loadItems rebuilds the menu from
 * the space service, filtering by the search field's text when it is non-empty. It then reopens
 * the item whose name the view provider last saved in preferences. The REFRESH button and the item
 * listener both call loadItems.
 */
package com.eldanex.server.ui.inbox;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.Collections;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.common.util.ItemBean;
import com.eldanex.server.ui.IUIEvents;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IFormActionHandler;
import com.eldanex.vaadin.IViewProvider;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.MasterDetailViewR;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public final class InboxView extends MasterDetailViewR {

	private IWebApp webApp;
	private IService service;
	private TextField searchField;

	private ICallback<IUIEvents.EVENT, Object> eventHandler;
	/**
	 * Given to every InboxItemView. Only "remove", which is sent after a delete, is handled: the
	 * list reloads, the detail area becomes an empty label and a notification is shown.
	 */
	ICallback itemListener = (Object data, Object cdata) -> {
                
                if (data.toString().equalsIgnoreCase("remove")) {
                    loadItems();
                    setContent(new Label());
                    Notification.show("Inbox item deleted", Notification.Type.HUMANIZED_MESSAGE);
                }
        };
	private IViewProvider<ItemBean> viewProvider = new IViewProvider<ItemBean>() {

		// Saves the item's name as the last opened entry before building the view; loadItems later
		// passes that name to clickNavItem. If building throws a ProtocolException, its message is
		// shown as a label in place of the detail view.
		private AbstractComponent buildDetailView(ItemBean item) {
                        
                        try {
                            EldanexServerService.getInstance().getPreferencesService().set(EldanexServerService.getInstance().getSessionAccountId(webApp), EldanexServerService.getInstance().getSessionUserId(webApp), UserDeviceLists.suffixWithSessionUserId(webApp, "inbox.item"), item.getName() + "");
                        }
                        catch (Exception ex) {
                        }
                        
			try {
				return new InboxItemView(InboxView.this.webApp, InboxView.this.service, (Map<String, String>) item.getProperty("SPACE"),
				        itemListener, InboxView.this.eventHandler);
			} catch (ProtocolException ex) {
				InboxView.this.eventHandler.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
				return new Label(ex.errorMessage);
			}
		}
                
		@Override
		public AbstractComponent getView(Object item) {
			return buildDetailView((ItemBean) item);
		}

		@Override
		public AbstractComponent getView(Object item, IFormActionHandler actionHandler) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

	};
	

	public InboxView(IWebApp webApp, IService service, ICallback<IUIEvents.EVENT, Object> eventHandler) {
		super(40, true, false, true);

		this.webApp = webApp;
		this.service = service;
		this.eventHandler = eventHandler;

		this.setViewProvider(this.viewProvider);

		searchField = new TextField();
		searchField.setWidth("150px");

		leftColToolbar.add(this.searchField);
		leftColToolbar.addButton("REFRESH", "", (Button.ClickListener & Serializable) (Button.ClickEvent event) -> {
                    loadItems();
                });

		this.loadItems();

	}

	private void loadItems() {
		try {
			this.clear();
			List<Map<String, String>> spaces = this.service.getSpaceService().getSpaceByType(EldanexServerService.getInstance().getSessionUserId(webApp), ISpace.SPACE_TYPE_RECEIVED);
	
			String filter = searchField.getValue();
			boolean applySearch = (filter != null) && (!filter.isEmpty());
			
			Collections.sort(spaces, ISpace.MODIFIED, false);
			for (Map<String, String> s : spaces) {
				try {
					StringBuilder sb = new StringBuilder();
					// The label joins the subject, the first five characters of the space id and
					// the sender when known, for example "Report - ab12c - dev01". An id shorter
					// than five characters throws, and the item is skipped by the outer catch.
					sb.append(s.get(ISpace.SUBJECT)).append(" - ").append(s.get(ISpace.SPACEID).substring(0, 5));
					
					try {
						String userId = this.service.getSpaceService().getSpaceOptions(s.get(ISpace.SPACEID)).get(IUser.USERID);
						if (userId != null && !userId.isEmpty()) {
							sb.append(" - ").append(userId);
						}
					}
					catch (Exception e) {}
                    ItemBean item = new ItemBean(sb.toString(), "SENT");
                    item.setProperty("SPACE", s);
					if (!applySearch) {
						addLeftMenuItem(null, item);
					}
					else {
						// Case-sensitive substring match on description or subject. The
						// description is read first, so while a filter is active a space without a
						// description throws and is skipped.
						if (s.get(ISpace.DESCRIPTION).contains(filter) || s.get(ISpace.SUBJECT).contains(filter)) {
							addLeftMenuItem(null, item);
						}
					}

				} catch (Exception i) {
						//Ignore this item
				}
			}

                        // Reopen the item that was last viewed
                        try {
                            String p = EldanexServerService.getInstance().getPreferencesService().get(EldanexServerService.getInstance().getSessionAccountId(webApp), EldanexServerService.getInstance().getSessionUserId(webApp), UserDeviceLists.suffixWithSessionUserId(webApp, "inbox.item"), "");
                            // The stored value is an ItemBean name built above, so it matches only
                            // while the label text is unchanged. Any exception from the lookup or
                            // the click is ignored.
                            clickNavItem(p);
                        }
                        catch (Exception ex) {
                        
                        }
                            
		
		} catch (ProtocolException ex) {
			// Only a ProtocolException from the space service is caught here, and it is passed to
			// eventHandler as a connection error.
			this.eventHandler.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
		}
	}

}
