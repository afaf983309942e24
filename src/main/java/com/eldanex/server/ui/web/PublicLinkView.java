/*
 * Shows the public download page for a shared space chosen by the "code" request parameter. The
 * constructor looks up the code to find the account, origin and space id, and loads that space. It
 * then stops with a message if the space is disabled, the link has expired or the visitor's IP is
 * not on a non-empty whitelist. Otherwise it shows the files, after a password dialog if a
 * password is set. showFiles and addFileList read the space, connection and tableView fields the
 * constructor fills, so the constructor must set them before the first showFiles call. Any
 * exception ends as a warning notification.
 */
package com.eldanex.server.ui.web;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.Space;
import com.eldanex.common.util.ItemBean;
import com.eldanex.server.ui.util.FileBean;
import com.eldanex.server.ui.util.FileCard;
import com.eldanex.server.ui.util.WebAppsConnection;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.jarektoro.responsivelayout.ResponsiveColumn;
import com.jarektoro.responsivelayout.ResponsiveLayout;
import com.jarektoro.responsivelayout.ResponsiveRow;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.FileDownloader;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class PublicLinkView extends ResponsiveLayout
{
    /**
     * Comes from the code lookup and keys both the space load and the WebdavsConnection-free
     * WebAppsConnection used for downloads.
     */
    private String spaceId;

    private String from;

    /**
     * Parsed from the code bean and used again by showFiles for the cobranding header.
     */
    private long accountId;

    private WebAppsConnection connection;

    private Space space;

    private ResponsiveRow row;

    private ResponsiveColumn column;

    private IWebApp app;

    /**
     * Picks the grid (true) or the card layout in addFileList; the toggle button flips it and then
     * rebuilds the view.
     */
    private boolean tableView = true;

    /**
     * The only input that chooses which space this page shows.
     */
    private final String code;

    public PublicLinkView(final IWebApp app)
    {
        this.app = app;

        code = this.app.getParamFirstValue("code");
        row = new ResponsiveRow();
        // Spans 12 units at all four breakpoints, so it fills the width; the messages and
        // showFiles replace its component.
        column = row.addColumn().withDisplayRules(12, 12, 12, 12);
        setSizeFull();
        setScrollable(true);

        try
        {
            final ItemBean codeBean = EldanexServerService.getInstance().
                        getSpaceService().getCode(code);

            this.app.getUserIPAddress();
            this.app.getVisitorID();
            // A missing property makes toString throw, and a non-numeric id makes parseLong throw;
            // both go to the catch, which shows a warning instead of the page.
            this.accountId =Long.parseLong(codeBean.getProperty(IUser.ACCOUNTID).toString());
            from = codeBean.getProperty(IUser.FROM).toString();
            codeBean.getProperty(IUser.FROMDEVICEID);
            spaceId = codeBean.getProperty(ISpace.SPACEID).toString();

            space = EldanexServerService.getInstance().
                    getService(accountId, from).getSpaceService().
                    getSpace(spaceId, true);

            // Throwing here sends the text "No longer available" to the catch, so the column stays
            // empty.
            if (!space.isEnabled())
            {
                throw new Exception("No longer available");
            }

            // The download buttons and file cards stream through this connection, so it must exist
            // before showFiles runs.
            connection = new WebAppsConnection(null, spaceId,
                    space.getOptions(), this.app.getUserIPAddress(),
                    this.app.getVisitorID());

            // LINKEXPIRATION is read as epoch milliseconds: a value of 1000 is one second after
            // the epoch, so any current time is after it and the link counts as expired. If the
            // option is absent or empty, the link never expires. A non-numeric value throws into
            // the catch.
            boolean expired = false;
            if (space.getOptions().get(
                        "LINKEXPIRATION") != null
                        && !space.getOptions().get(
                        "LINKEXPIRATION").isEmpty())
            {
                final Date d = new Date();
                expired = d.after(new Date(Long.parseLong(
                            space.getOptions().get(
                                "LINKEXPIRATION"))));
            }
            if (expired)
            {
                final Label label = new Label(
                        "<h2>This link has " + "expired. Please contact "
                        + "the link provider for a " + "new link.</h2>",
                        ContentMode.HTML);
                column.setComponent(label);
                column.setAlignment(
                        ResponsiveColumn.ColumnComponentAlignment.CENTER);
            }
            else
            {
                boolean notAllowed = space.getOptions().containsKey(
                            "WHITELIST") 
                            && !space.getOptions().get(
                            "WHITELIST").isEmpty() ? !Arrays.asList(space.
                            getOptions().get("WHITELIST").split("[^0-9A-Fa-f.:]+")).contains(
                                this.app.getUserIPAddress()) : false;
                if (notAllowed)
                {
                    final Label label = new Label(
                            "<h2>You do not have permission"
                            + " to access this link.  "
                            + "Please contact the link "
                            + "provider.</h2>", ContentMode.HTML);
                    column.setComponent(label);
                    column.setAlignment(
                            ResponsiveColumn.ColumnComponentAlignment.CENTER);
                }
                else
                {
                    // Set when the password dialog takes over, so that the files are not shown
                    // before the password is checked.
                    boolean pswAsked = false;

                    if (space.getOptions().get(
                                ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD)
                                != null 
                                && !space.getOptions().get(
                                ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD)
                                .isEmpty())
                    {
                        pswAsked = true;
                        final String psw = space.getOptions().
                                    get(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD);

                        final VerticalLayout vl = new VerticalLayout();
                        final TextField tf = new TextField("Password");
                        final Button b = new Button("SUBMIT");

                        vl.addComponents(tf, b);
                        vl.setComponentAlignment(b, Alignment.TOP_CENTER);
                        // Closing and resizing are turned off, so the dialog stays until the
                        // submit handler closes it.
                        final GenericDialog gd = new GenericDialog(
                                    this.app.getApplication(),
                                    "Password", vl);
                        gd.setClosable(false);
                        gd.setResizable(false);
                        b.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                            // Compares the UTF-8 bytes of the entry with the stored password. A
                            // match closes the dialog and shows the files. A mismatch only shows
                            // an error and leaves the dialog open for another try.
                            if (MessageDigest.isEqual(
                                    tf.getValue().getBytes(StandardCharsets.UTF_8),
                                    psw.getBytes(StandardCharsets.UTF_8)))
                            {
                                gd.close();
                                showFiles();
                            }
                            else
                            {
                                Notification.show("Password was not correct",
                                        Notification.Type.ERROR_MESSAGE);
                            }

                        });
                    }

                    if (!pswAsked)
                    {
                        showFiles();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // The message carries the exception text, for example "No longer available" for a
            // disabled space.
            Notification.show("Failed to load view because " 
                    + ex.getMessage(), Notification.Type.WARNING_MESSAGE);
        }

        // Added even after a failure, so the page shows whatever the column holds at that point.
        addRow(row);
    }

    /**
     * Builds the whole header and file list into a new row and puts it into the column. The header
     * holds the cobranding, credit line, owner, subject, counts, size, optional description and
     * buttons. The view toggle calls this again, so each call rebuilds everything from space and
     * tableView.
     */
    private void showFiles()
    {
        final ResponsiveRow srow = new ResponsiveRow();
        final VerticalLayout headerLayout =
                    new VerticalLayout();

        headerLayout.addComponent(new CobrandingLayout(accountId));

        final Label poweredByLabel = new Label(
                "Powered by <a href=\"https://www.northwind.example/?utm_source=webapps"
                + "&utm_medium=web&utm_campaign=b6server&utm_id=b6server\" "
                + "target=\"_blank\" rel=\"noopener noreferrer\">Northwind</a>",
                ContentMode.HTML);
        headerLayout.addComponent(poweredByLabel);
        headerLayout.setComponentAlignment(poweredByLabel,
                Alignment.MIDDLE_CENTER);
        // Owner and subject go through escapeHtml because these labels render HTML.
        final Label ownerLabel = new Label("<b>Files From:</b> " 
                + escapeHtml(space.getOwner()), ContentMode.HTML);

        final Label subjectLabel = new Label("<b>Subject:</b> " 
                + escapeHtml(space.getSubject()), ContentMode.HTML);

        final HorizontalLayout filesStatsLayout = new HorizontalLayout();
        filesStatsLayout.setSpacing(true);

        // FILESCOUNT is shown as stored, or as "0" when it is absent.
        String filesCount = "0";
        if (space.getOptions().get(IFile.FILESCOUNT) != null)
        {
            filesCount = space.getOptions().get(IFile.FILESCOUNT);
        }
        final Label filesCountLabel =
                    new Label("<b># of Files:</b> " + filesCount,
                ContentMode.HTML);

        // A missing TOTALFILESSIZE leaves null here; a null or empty string is shown as 0.
        String totSize = "";
        try
        {
            totSize = space.getOptions()
                    .get(IFile.TOTALFILESSIZE);
        }
        catch (Exception ex)
        {
        }

        // A TOTALFILESSIZE of "2048" is parsed to 2048 and formatted by bytesToFriendlyString. A
        // non-numeric value makes parseLong throw NumberFormatException out of this method.
        final Label sizeLabel =
                    new Label("<b>Total Size:</b> "
                + IOService.bytesToFriendlyString(Long.parseLong(
                        totSize == null || totSize.isEmpty() ? "0" : totSize)),
                        ContentMode.HTML);
        filesStatsLayout.addComponents(filesCountLabel,
                sizeLabel);

        headerLayout.addComponents(ownerLabel,
                    subjectLabel, filesStatsLayout);

        if (space.getDescription() != null 
                    && !space.getDescription().isEmpty())
        {
            // Uses the default text mode, so the description is shown as plain text.
            final Label subjectLbl =
                        new Label(space.getDescription());

            headerLayout.addComponent(subjectLbl);
        }

        final HorizontalLayout dnBox =
                    new HorizontalLayout();
        dnBox.setSpacing(true);
        dnBox.setMargin(false);

        boolean canDownload = true;
        final Button dnzButton =
                    new Button("DOWNLOAD ALL AS ZIP");

        // If the zip resource cannot be built, the zip button gets no downloader and canDownload
        // is set to false.
        try
        {
            final FileDownloader downloader =
                        new FileDownloader(connection.getSpaceFilesAsZipResource(
                    space.getSubject() + ".zip", space.getFiles1()));
            downloader.extend(dnzButton);
        }
        catch (Exception ex)
        {
            canDownload = false;
        }

        final Button downloadAppButton =
                    new Button("DOWNLOAD WITH PORTABLE APP");

        downloadAppButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> app.getApplication().getUI().
                getPage().open(
                "https://help.northwind.example/installation/download-portable-apps",
                "_blank"));
        downloadAppButton.setEnabled(canDownload);

        final Button toggleTypeButton =
                    new Button();

        // The caption names the layout a click switches to, which is the opposite of the current
        // one.
        if (tableView)
        {
            toggleTypeButton.setCaption("SHOW ICON VIEW");
        }
        else
        {
            toggleTypeButton.setCaption("SHOW TABLE VIEW");
        }

        toggleTypeButton.addClickListener((Button.ClickListener & Serializable)
                (Button.ClickEvent clickEvent) ->
                {
                    // Flipping the flag and calling showFiles rebuilds the header and list and
                    // replaces the column's component.
                    tableView = !tableView;
                    showFiles();
                });
        dnBox.addComponents(dnzButton, downloadAppButton, toggleTypeButton);

        headerLayout.addComponent(dnBox);
        srow.addColumn().withDisplayRules(12, 12, 12, 12).withComponent(headerLayout);

        addFileList(srow);

        column.setComponent(srow);
        // Sets a poll interval of 3000 ms, so the client polls the server every three seconds.
        app.getApplication().setPollInterval(3000);
    }

    // Escapes text so it can be shown inside an HTML label
    private static String escapeHtml(final Object value)
    {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time. A null value becomes the text "null" through String.valueOf.
        return String.valueOf(value).replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * In table view, adds one full-width grid with a DOWNLOAD button in each row. Otherwise, adds
     * one card per file that takes 12 units on the smallest breakpoint and 3 on the others, which
     * is four cards per line.
     */
    private void addFileList(final ResponsiveRow srow)
    {
        final List<Map> l = (List) space.getFiles1();
        if (tableView)
        {
            final VerticalLayout vl = new VerticalLayout();
            final MarginInfo m = vl.getMargin();
            m.setMargins(false, true, false, true);
            vl.setMargin(m);

            final Grid<FileBean> tabl = new Grid<>(FileBean.class);
            tabl.setWidth("100%");

            final List<FileBean> files = new LinkedList<>();
            for (final Map map : l)
            {
                files.add(new FileBean(map));
            }
            tabl.setItems(files);
            // Each row's button gets its own FileDownloader for that file. If the resource fails,
            // an error notification shows and the button is returned with no download attached.
            tabl.addComponentColumn((ValueProvider & Serializable) row -> {
                final Button btn = new Button("DOWNLOAD");
                try
                {
                    final FileDownloader fdo
                        = new FileDownloader(connection.getFileStreamResource(
                            ((FileBean) row).file));
                    fdo.extend(btn);
                }
                catch (Exception ex)
                {
                    Notification.show("Unable to download because "
                            + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
                }
                return btn;
            }).setCaption("DOWNLOAD");
            vl.addComponent(tabl);
            srow.addColumn().withDisplayRules(12, 12, 12, 12).
                        withComponent(vl);
        }
        else
        {
            for (final Map map : l)
            {
                // A file whose card cannot be built is skipped silently, so the card view can list
                // fewer files than the table.
                try
                {
                    final FileCard fc = new FileCard(connection, map);
                    fc.setWidth("95%");
                    srow.addColumn().withDisplayRules(12, 3, 3, 3).
                                withComponent(fc);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }
}
