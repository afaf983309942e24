/*
 * Collects a login id and password for the setup wizard and leaves navigation to the caller: each
 * toolbar button passes its own label (PREVIOUS, NEXT or SIGNUP) together with this view to the
 * shared callback.
 */
package com.eldanex.server.ui.setup;

import com.eldanex.base.service.ICallback;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.vaadin.ui.Button;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;

import java.io.Serializable;

public final class CredentialsView extends CenteredLayoutWithToolbar {

    private TextField loginIdField = new TextField("Login Id");
    private PasswordField passwordField = new PasswordField("Password");
    
    public CredentialsView(ICallback setupCallBack) {
        this.setMargin(true);
        this.setSpacing(true);
        
        // This only shows the required marker; nothing is checked here, so the receiver of the
        // callback enforces non-empty input.
        loginIdField.setRequiredIndicatorVisible(true);
        passwordField.setRequiredIndicatorVisible(true);

        toolbar.addButton("PREVIOUS","",
                (Button.ClickListener & Serializable) e->setupCallBack.handleEvent("PREVIOUS",CredentialsView.this));
        toolbar.addButton("NEXT","",
                (Button.ClickListener & Serializable) e->setupCallBack.handleEvent("NEXT",CredentialsView.this));        
        toolbar.addButton("SIGNUP","",
                (Button.ClickListener & Serializable) e->setupCallBack.handleEvent("SIGNUP",CredentialsView.this));
        this.addCenteredComponent(loginIdField);
        this.addCenteredComponent(passwordField);
    }

    /**
     * Returns the raw field value without trimming; the wizard trims only to test for blanks and
     * passes the untrimmed value on.
     */
    public final String getLoginId() {
        return loginIdField.getValue();
    }
    
    public final String getPassword() {
        return passwordField.getValue();
    }
}
