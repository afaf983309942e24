/*
 * Shows a form, inside the add-user dialog of UserManagementView, that adds an email address as a
 * user of the session account and emails that address a sign-up invitation. The constructor builds
 * a toolbar and an email field and wires two buttons: CANCEL only closes the owning view's dialog,
 * while ADD runs addUser and, only when it returns true, asks the owning view to reload its user
 * list and close the dialog. addUser validates and normalizes the email, registers it with the
 * account service, then sends the invitation link carrying the encrypted user and account ids.
 */
package com.eldanex.server.ui.permissions;

import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IUser;
import com.eldanex.mail.DisposableEmail;
import com.eldanex.mail.MailSender;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.WebAppsConnection;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * AddUserForm is responsible for adding a user to an account
 *
 */
public final class AddUserForm extends VerticalLayout {

    /**
     * Source of the session account and user ids that addUser passes to the server service.
     */
    private IWebApp webApp;
    private TextField emailField;
    private Toolbar toolbar;

    /**
     * initializes a new add user action form
     */
    public AddUserForm(final IWebApp aWebApp, final UserManagementView aDeviceView) {

        toolbar = new Toolbar();
        webApp = aWebApp;
        setSizeUndefined();
        setMargin(false);

        Button btnAdd = new Button("ADD");
        Button btnCacnel = new Button("CANCEL");

        toolbar.add(btnAdd);
        toolbar.add(btnCacnel);

        addComponent(toolbar);

        emailField = new TextField("Email: ");
        emailField.setWidth("100%");
        addComponent(emailField);

        btnCacnel.addClickListener((Button.ClickListener & Serializable) event -> {

            // The dialog field may still be null, so cancel checks it before closing.
            if (aDeviceView.dialog != null) {

                aDeviceView.dialog.close();

            }

        });

        btnAdd.addClickListener((Button.ClickListener & Serializable) event -> {

            // On a false result the dialog stays open, so the user can correct the address and try
            // again.
            if (addUser()) {
                aDeviceView.refreshUsers();

                aDeviceView.dialog.close();

            }

        });

    }

    private boolean addUser() {

        if (emailField.isEmpty()) {

            Notification.show("No email provided", Notification.Type.ERROR_MESSAGE);
            return false;
        }

        try {

            String email = emailField.getValue().trim().toLowerCase();

            // A rejected or disposable domain is thrown as an ordinary exception, so the catch
            // below shows its message in the error notification.
            if (!MailSender.isValidEMailDomain(email) || DisposableEmail.isDisposable(email)) {
                throw new Exception("Email domain is not allowed. Please choose another.");
            }

            Map<String, String> props = new HashMap<>();

            props.put("ROLE", IUser.USER_ROLE.USER.toString());

            long accountId = EldanexServerService.getInstance().getSessionAccountId(webApp);
            // The user is added to the account before the email is sent, so a failure while
            // sending is still reported as a failure even though the account already holds the
            // user.
            EldanexServerService.getInstance().getAccountService().addUserToAccount(accountId, email);

            // The invitation: the sign-up link with the user and the account, as SignupApp reads it.
            Map<String, String> data = new HashMap<>();
            data.put(IUser.USERID, email);
            data.put(IUser.ACCOUNTID, Long.toString(accountId));
            // The link is the web apps base URL plus the sign-up path, with the user and account
            // map encrypted into the data query parameter.
            String link = new WebAppsConnection().getBaseURL() + "b6/signup?data=" + EncryptionService.encryptMap(data, true);
            EldanexServerService.getInstance().getCoreService().getMessageService().sendEmail(Collections.singletonList(email),
                    "Invitation to " + EldanexServerService.getInstance().getSessionUserId(webApp) + "'s account",
                    "You have been added as a user. Create your account here: " + link);

            Notification.show("User added successfully");

            return true;

        } catch (Exception ex) {

            // Any failure from validation, the account service or mailing ends here, and the
            // method returns false.
            Notification.show("Failed to add user could because " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);

        }

        return false;

    }

}
