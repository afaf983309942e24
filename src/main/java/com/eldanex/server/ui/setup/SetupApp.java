/*
 * Runs a Vaadin application whose whole content is the setup wizard, shown at a fixed width. If
 * building the wizard throws, the stack trace is printed and a layout holding one label with the
 * exception message is returned instead, so the page still renders.
 */
package com.eldanex.server.ui.setup;

import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.VaadinApp8;
import com.vaadin.annotations.Theme;
import com.vaadin.annotations.Widgetset;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

@Widgetset("AppWidgetset")
@Theme("eldanex-r")
public class SetupApp extends VaadinApp8 implements IWebApp {

    public SetupApp() {
        super("eldanex-r", "eldanex-r", "eldanex-r", "eldanex-r", false);
    }

    @Override
    public AbstractComponentContainer getAppContainer() {
        AbstractComponentContainer content = null;
        try {
            // Construction can fail because the wizard builds the directory view, whose default
            // paths are canonicalised and may raise IOException.
            SetupWizardView setupContainer = new SetupWizardView(this);
            setupContainer.setWidth(50);
            content = setupContainer;
        } catch (Exception ex) {
            ex.printStackTrace();
            content = new VerticalLayout(new Label("Failed to load because " + ex.getMessage()));
        }
        return content;
    }

    @Override
    public void load() {
    }

    @Override
    public void closeApp() {
    }

    @Override
    protected void authenticate(String userId, String password) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onLoginFormLoaded(AbstractLayout layout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
