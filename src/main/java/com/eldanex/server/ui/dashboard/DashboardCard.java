/*
 * Builds a full-width Vaadin dashboard card that stacks a title, a huge value label, a small
 * subtitle label and a content area, all centred at the top. A REFRESH menu command and refresh()
 * both pass the REFRESH event and this card to the callback given at construction. notifyEvent
 * fills the card: it always replaces the title, while a null value, subtitle or component leaves
 * that part as it was. clearContent empties the content area and then the card itself.
 */
package com.eldanex.server.ui.dashboard;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.server.ui.IUIEvents;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import java.io.Serializable;

public final class DashboardCard extends VerticalLayout implements IUIEvents {
    private static final ThemeResource settingsIcon = new ThemeResource("icons/ic_fluent_settings_24_regular.svg");

    private Label
            title = new Label("", ContentMode.HTML)
    ;

    public Label
            valueLabel = new Label("", ContentMode.HTML),
            subtitleLabel = new Label("", ContentMode.HTML)
    ;

    private VerticalLayout contentLayout = new VerticalLayout();

    private ICallback<IEvent.EVENT, IUIEvents> callback;

    public DashboardCard(ICallback<IEvent.EVENT, IUIEvents> callback) {
        this.callback = callback;

        /* -- Setup the dashboard card layout */
        this.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        // Only the top flag is set (top, right, bottom, left), so the card keeps space above it
        // without side or bottom margins.
        this.setMargin(new MarginInfo(true, false, false, false));
        this.setSpacing(true);

        this.setStyleName("b-dashboard-card");

        this.contentLayout.setWidth("100%");
        this.contentLayout.setMargin(false);
        this.contentLayout.setSpacing(false);

        MenuBar menuBar = new MenuBar();
        MenuBar.MenuItem refreshItem = menuBar.addItem("", settingsIcon, null);

        // The lambda is cast to both MenuBar.Command and Serializable so the command can be
        // serialized with the Vaadin session along with the component.
        refreshItem.addItem("REFRESH", (MenuBar.Command & Serializable) selectedItem -> callback.handleEvent(IEvent.EVENT.REFRESH, DashboardCard.this));

        /* -- Title */
        this.addComponent(this.title);
        this.setComponentAlignment(this.title, Alignment.TOP_CENTER);

        /* -- Value */
        this.valueLabel.setStyleName(ValoTheme.LABEL_HUGE);
        this.addComponent(this.valueLabel);
        this.setComponentAlignment(this.valueLabel, Alignment.TOP_CENTER);

        /* -- Subtitle */
        this.subtitleLabel.setStyleName(ValoTheme.LABEL_SMALL);
        this.addComponent(this.subtitleLabel);
        this.setComponentAlignment(this.subtitleLabel, Alignment.TOP_CENTER);

        this.addComponent(this.contentLayout);
        this.setComponentAlignment(this.contentLayout, Alignment.TOP_CENTER);
    }

    @Override
    public final void notifyEvent(String title, String value, String subtitle, AbstractComponent component) {
        this.title.setValue(title);

        if (null != value) {
            this.valueLabel.setValue(value);
        }

        if (null != subtitle) {
            this.subtitleLabel.setValue(subtitle);
        }

        if (null != component) {
            // Only one component is shown at a time: the previous content is removed before the
            // new one is added.
            this.contentLayout.removeAllComponents();
            this.contentLayout.addComponent(component);
            this.contentLayout.setComponentAlignment(component, Alignment.TOP_CENTER);
        }
    }

    public final void refresh() {
        try {
            // With a null callback, refresh does nothing. Any exception from the handler is shown
            // to the user as an error notification instead of propagating.
            if (null != this.callback) {
                this.callback.handleEvent(IEvent.EVENT.REFRESH, this);
            }
        } catch (Exception e) {
            Notification.show("Dashboard card failed to refresh because " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
        }
    }

    public final void clearContent() {
        try {
            this.contentLayout.removeAllComponents();
            // super.removeAllComponents also removes the title, value and subtitle labels and the
            // content area from the card, so the card shows nothing afterwards.
            super.removeAllComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
