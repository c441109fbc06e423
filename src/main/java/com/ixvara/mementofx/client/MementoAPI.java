/*
 * Wraps the Memento client command library behind one enum instance that keeps the logged-in
 * session. init must run first: it points the library's shared settings at the server and installs
 * the masking debug logger. auth logs in with a command sent directly and, on success, stores the
 * session id, user name, password and account flags. Every other request method builds a command
 * with the current session id and runs it through execute. execute logs in again and retries once
 * on a 419 response, then turns any non-200 or error result into a MementoRequestException. logout
 * clears only the user name and session id.
 */
package com.ixvara.mementofx.client;

import com.ixvara.droidbase.templcat.DeleteTemplateCommand;
import com.ixvara.droidbase.templcat.GetTemplateCommand;
import com.ixvara.droidbase.templcat.GetTemplateResult;
import com.ixvara.droidbase.templcat.ListMyTemplatesCommand;
import com.ixvara.droidbase.templcat.ListTemplatesCommand;
import com.ixvara.droidbase.templcat.ListTemplatesResult;
import com.ixvara.droidbase.templcat.SetTemplateFeatureCommand;
import com.ixvara.droidbase.templcat.ShareTemplateCommand;
import com.ixvara.memento.client.commands.MementoAuthorizeCommand;
import com.ixvara.memento.client.commands.MementoCommandBase;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client.commands.MementoDeleteSlaveUserCommand;
import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;
import com.ixvara.memento.client.commands.MementoRegisterCommand;
import com.ixvara.memento.client.commands.ResetMementoServerPassCommand;
import com.ixvara.memento.client.results.AuthorizeResult;
import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.memento.client3.MementoAddCommentCommand3;
import com.ixvara.memento.client3.MementoAddUserGroupCommand3;
import com.ixvara.memento.client3.MementoDeleteLibraryCommand3;
import com.ixvara.memento.client3.MementoGetLibraryRightCommand3;
import com.ixvara.memento.client3.MementoGetLibraryTeamCommand3;
import com.ixvara.memento.client3.MementoGetLibraryWorkplaceCommand3;
import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.memento.client3.MementoGetStorageCommand3;
import com.ixvara.memento.client3.MementoGetWebHubCommand3;
import com.ixvara.memento.client3.MementoGetWebPagesCommand3;
import com.ixvara.memento.client3.MementoListCommentsCommand3;
import com.ixvara.memento.client3.MementoPullEntriesCommand3;
import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoResultBase3;
import com.ixvara.memento.client3.MementoSetLibraryRightCommand3;
import com.ixvara.memento.client3.MementoSetLibraryWorkplaceCommand3;
import com.ixvara.memento.client3.MementoSetUserGroupsCommand3;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3;
import com.ixvara.memento.client3.MementoWebHubCommand3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.controllers.ShareTemplateController;
import com.ixvara.web.WebPageModel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Single shared client that holds the logged-in user's session; every request goes through
 * execute.
 */
public enum MementoAPI {
    /**
     * The only instance; its fields hold one session that every caller of MementoAPI.GET shares.
     */
    GET;

    private final static Logger log = Logger.getLogger(MementoAPI.class.getName());

    /**
     * Sent with the server URL at init and with every model pull.
     */
    public static final int TEMPLATE_ENGINE_VERSION = 18;
    /**
     * Null until auth succeeds and again after logout. Each request method reads it when it builds
     * its command, so a command keeps the id it was built with unless execute replaces it after a
     * 419.
     */
    private String sessionId;
    private String userName;
    /**
     * Set only by a successful auth and read by execute when it logs in again.
     */
    private String userPass;
    /**
     * This flag and catalogModerator keep the values from the last successful login, because
     * logout does not reset them.
     */
    private boolean corporate;
    private boolean catalogModerator;
    /**
     * Holds the URL exactly as passed to init, without the "/ms" suffix, so other URLs can be
     * built from it. It stays null until init runs.
     */
    private String mementoServerUrl;
    /**
     * init installs this into the client settings, so every debug line from the library passes
     * through debugOut's masking before it is logged.
     */
    private static com.ixvara.memento.client.MementoClientSettings.IMementoClientDebugLogger debugLogger = s -> debugOut(s);

    /**
     * Writes to the library's global settings, so a second call replaces the server URL for every
     * later command.
     */
    public void init(String serverURL) {
        mementoServerUrl = serverURL;
        // Commands go to the server URL with "/ms" appended.
        com.ixvara.memento.client.MementoClientSettings.getInstance().setServerURL(serverURL+"/ms", TEMPLATE_ENGINE_VERSION);
        // Installed here rather than at class load, so library debug output before init does not
        // pass through debugOut.
        com.ixvara.memento.client.MementoClientSettings.debugLogger = debugLogger;
        // Sets the same client id for every command the library sends.
        com.ixvara.memento.client.MementoClientSettings.MEMENTO_CLIENT_ID = "java-0";
    }

    public String getMementoServerUrl() {
        return mementoServerUrl;
    }

    /**
     * Built from the raw URL, for example init("X") gives "X/blob/get", while commands go to
     * "X/ms".
     */
    public String getMementoCloudBlobURL() {
        return mementoServerUrl+"/blob/get";
    }

    /**
     * Static because the static debugLogger lambda calls it.
     */
    private static void debugOut(String s) {
        // Any authorize GET line is logged only as the fixed prefix plus ***, so nothing after the
        // prefix reaches the log.
        if (s.startsWith("MementoAuthorizeCommand GET")) {
            s = "MementoAuthorizeCommand GET ***";
        }
        // Written at INFO level through java.util.logging.
        log.info(s);
    }

    public AuthorizeResult auth(String user, String pass) throws IOException, JSONException, MementoRequestException {
        // Runs the command directly rather than through execute. A 419 here is not retried, and
        // the re-login inside execute cannot loop back into another retry.
        AuthorizeResult result = new MementoAuthorizeCommand(user, pass).execute();
        // Throws before any field is set, so a failed login leaves the previous session and user
        // in place.
        assertResult(result);
        // These four fields and userPass change together, and only after assertResult has passed.
        sessionId = result.getSessionId();
        corporate = result.isCorporate();
        catalogModerator = result.isCatalogModerator();
        // A login containing "@" is replaced by the name the server returns, if there is one;
        // other logins are kept as typed.
        userName = user.contains("@") && result.getUsername() != null ? result.getUsername() : user;
        // Kept so execute can log in again after a 419 response.
        userPass = pass;
        // The caller gets the full result, including any fields this method does not store.
        return result;
    }

    /**
     * Null before login and after logout. LibraryAccessManager reads this in its constructor, so a
     * manager built while logged out compares the owner against null.
     */
    public String getUserName() {
        return userName;
    }

    public boolean isCorporate() {
        return corporate;
    }

    public boolean isCatalogModerator() {
        return catalogModerator;
    }

    /**
     * Like most of the methods below, this reads sessionId at call time and hands the command to
     * execute.
     */
    public MementoGetMyLibrariesCommand3.GetMyLibrariesResult getCloudLibraries() throws IOException, MementoRequestException {
        return execute(new MementoGetMyLibrariesCommand3(sessionId));
    }

    public MementoGetStorageCommand3.GetStorageResult getStorage() throws IOException, MementoRequestException {
        return execute(new MementoGetStorageCommand3(sessionId));
    }

    /**
     * Expects HTTP_OK, that is 200. No other code is accepted through this overload.
     */
    private void assertResult(MementoResultBase result) throws MementoRequestException {
        assertResult(result, HttpURLConnection.HTTP_OK);
    }

    /**
     * The only caller in this class is the one-argument overload, so in practice the expected code
     * is always 200.
     */
    private void assertResult(MementoResultBase result, int responseCode) throws MementoRequestException {
        // Success needs both the expected response code and a null error; anything else throws.
        if (result.getResponseCode() == responseCode && result.getError() == null) {
            return;
        }
        // The whole result is passed so the exception can keep both its code and its error text.
        throw new MementoRequestException(result);
    }

    /**
     * Carries the response code and error text of a failed request. The is... helpers compare that
     * text exactly.
     */
    public static class MementoRequestException extends Exception {
        /**
         * Needed because Exception is Serializable.
         */
        private static final long serialVersionUID = 4943971737317319911L;

        /**
         * Copied from the result at construction, so the exception keeps them after the result is
         * gone.
         */
        private int mResponseCode;
        private String mErrorMessage;

        public MementoRequestException(MementoResultBase result) {
            // When the error is null the message reads, for example, "404 null", while
            // getErrorMessage returns "404".
            super(result.getResponseCode() + " " + result.getError());
            mResponseCode = result.getResponseCode();
            // Without error text the message falls back to the code; for example, 500 gives "500".
            mErrorMessage = result.getError() != null ? result.getError() : String.valueOf(result.getResponseCode());
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }

        /**
         * Null-safe and case-sensitive. A code-only fallback such as "500" matches only the string
         * "500".
         */
        public boolean thisErrorMessage(String errorMessage) {
            return mErrorMessage != null && mErrorMessage.equals(errorMessage);
        }

        /**
         * Accepts any Throwable and returns false for other exception types, so a catch block can
         * test a general exception without casting.
         */
        public static boolean thisError(Throwable e, String error) {
            return e instanceof MementoRequestException && ((MementoRequestException)e).thisErrorMessage(error);
        }

        /**
         * Matches the exact server error string "data_not_equal".
         */
        public boolean isDataNotEqual() {
            return thisErrorMessage("data_not_equal");
        }

        /**
         * Matches the exact server error string "model_not_equal".
         */
        public boolean isModelNotEqual() {
            return thisErrorMessage("model_not_equal");
        }
    }

    /**
     * The result type comes from the command's type parameter, so each wrapper returns its
     * specific result without a cast.
     */
    public <T extends MementoResultBase> T execute(MementoCommandBase<T> command) throws IOException, MementoRequestException {
        // First attempt, sent with the session id set when the command was built.
        T result = command.execute();
        // A 419 response triggers one fresh login with the stored user and password and then a
        // single retry. A second failure is thrown by assertResult, and auth itself throws if the
        // stored credentials are rejected.
        if (result.getResponseCode() == 419) {
            //возможно нужны повтороить авторизацию
            auth(userName, userPass);
            // Session-bound commands get the new sessionId first, or the retry would send the old
            // one. Other commands are retried unchanged.
            if (command instanceof MementoCommandWithAuthorizeBase) {
                //переустановим sessionId и повторим
                ((MementoCommandWithAuthorizeBase) command).setSessionId(sessionId);
            }

            // The same command object is sent again. Only its session id can have changed, and
            // only for commands of the authorized base type.
            result = command.execute();
        }
        // Checks whichever result is current: the first one, or the retry's after a 419. A non-419
        // failure on the first attempt is thrown here without any retry.
        assertResult(result);
        return result;
    }

    /**
     * Sends the template engine version with the versions the caller already holds.
     */
    public MementoPullModelCommand3.PullModelResult pullModel(String libUUID, long modelVersion, long dataVersion) throws IOException, MementoRequestException {
        return execute(new MementoPullModelCommand3(sessionId,
                new MementoPullModelCommand3.PullModelAttr(libUUID, modelVersion, dataVersion,
                        TEMPLATE_ENGINE_VERSION)));
    }

    /**
     * For example, with three pages the returned object is the first page's result plus the
     * entries of pages two and three, with the right from page three. If the first page has no
     * cursor, it is returned unchanged.
     */
    public MementoPullEntriesCommand3.PullEntriesResult pullEntries(String libUUID, long modelVersion, long dataVersion) throws IOException, MementoRequestException {
        MementoPullEntriesCommand3.PullEntriesAttr attr = new MementoPullEntriesCommand3.PullEntriesAttr(libUUID, modelVersion, dataVersion);
        MementoPullEntriesCommand3.PullEntriesResult result = execute(createPullEntriesCommand(attr));
        // Holds the newest page, so the loop reads each cursor from the latest response.
        MementoPullEntriesCommand3.PullEntriesResult resultNext = result;
        // Pages are followed until the server returns no cursor. Entries accumulate in the first
        // result, and the right is taken from the last page.
        while (resultNext.getNextCursor() != null) {
            // Each request repeats the library id and versions and adds the cursor from the
            // previous page.
            attr = new MementoPullEntriesCommand3.PullEntriesAttr(libUUID, modelVersion, dataVersion,
                    resultNext.getNextCursor());
            // Each page goes through execute, so any page can trigger a re-login and retry.
            resultNext = execute(createPullEntriesCommand(attr));
            // Entries are appended in page order onto the first result.
            result.addEntries(resultNext.getEntries());
            // Overwritten on each page, so only the last page's right survives.
            result.setRight(resultNext.getRight());
        }

        return result;
    }

    /**
     * Every entry page, including the first, is built here, so all of them get the longer timeout.
     * Other commands keep the library's default.
     */
    private MementoPullEntriesCommand3 createPullEntriesCommand(MementoPullEntriesCommand3.PullEntriesAttr attr) {
        return new MementoPullEntriesCommand3(sessionId, attr) {
            @Override
            protected int getReadTimeout() {
                // Entry pulls get a read timeout of 60000 ms, that is, 60 s.
                return 60000;
            }
        };
    }

    public MementoUploadLibraryCommand3.UploadLibraryResult uploadLibrary(MementoUploadLibraryCommand3.UploadLibrary uploadLibraryAttr) throws IOException, MementoRequestException {
        // Send the caller's upload data unchanged with the current session.
        return execute(new MementoUploadLibraryCommand3(sessionId, uploadLibraryAttr));
    }

    public MementoResultBase3 deleteLibrary(String libUUID) throws IOException, MementoRequestException {
        // Deleting passes only the library id and the session.
        return execute(new MementoDeleteLibraryCommand3(sessionId, libUUID));
    }

    /**
     * Uses the same push command as pushEntries; here the request carries the model and no
     * entries.
     */
    public MementoPushCommand3.PushResult pushModel(String libUUID, long modelVersion, long dataVersion, MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer) throws IOException, MementoRequestException {
        MementoPushCommand3.PushAttr attr = new MementoPushCommand3.PushAttr(libUUID, modelVersion, dataVersion);
        attr.setModel(modelContainer);
        return execute(new MementoPushCommand3(sessionId, attr));
    }

    /**
     * The list is added to the request as given, in a single request.
     */
    public MementoPushCommand3.PushResult pushEntries(String libUUID, long modelVersion, long dataVersion, List<EntryModel3> entries) throws IOException, MementoRequestException {
        MementoPushCommand3.PushAttr attr = new MementoPushCommand3.PushAttr(libUUID, modelVersion, dataVersion);
        attr.addEntry(entries);
        return execute(new MementoPushCommand3(sessionId, attr));
    }

    /**
     * A null category goes to the public listing, because "my".equals(null) is false.
     */
    public ListTemplatesResult listCatalogTemplates(String category) throws IOException, MementoRequestException {
        // "my" lists the user's own templates using the session; any other category is listed
        // without one.
        if ("my".equals(category)) {
            return execute(new ListMyTemplatesCommand(sessionId));
        } else {
            return execute(new ListTemplatesCommand(category));
        }
    }

    /**
     * Fetched by id without a session, so it also works while logged out.
     */
    public GetTemplateResult getCatalogTemplate(long id) throws IOException, MementoRequestException {
        return execute(new GetTemplateCommand(id));
    }

    /**
     * Passes the item's body, title, description, category, icon and language in that order.
     */
    public MementoResultBase shareTemplate(ShareTemplateController.ShareTemplateItem ti) throws IOException, MementoRequestException {
        return execute(new ShareTemplateCommand(sessionId,
                ti.getBodyJson(), ti.getTitle(), ti.getDesc(), ti.getCat(), ti.getIcon(), ti.getLang()));
    }

    public MementoResultBase deleteTemplate(long id) throws IOException, MementoRequestException {
        // Sent with the session, unlike the public template reads.
        return execute(new DeleteTemplateCommand(sessionId, id));
    }

    public MementoGetLibraryRightCommand3.GetLibraryRightResult getRights(String libUUID) throws IOException, MementoRequestException {
        // Returns the rights for the given library.
        return execute(new MementoGetLibraryRightCommand3(sessionId, libUUID));
    }

    public MementoGetSlaveUsersCommand.SlaveUsersResult getSlaveUsers() throws IOException, MementoRequestException {
        // Lists the users held under the current account.
        return execute(new MementoGetSlaveUsersCommand(sessionId));
    }

    /**
     * The delete flag is passed through to the command as given.
     */
    public MementoResultBase setSlaveUserStatus(String login, boolean delete) throws IOException, MementoRequestException {
        return execute(new MementoDeleteSlaveUserCommand(sessionId, login, delete));
    }

    public MementoSetLibraryRightCommand3.SetRightResult setRight(String libUUID, LibraryRightModel3 right) throws IOException, MementoRequestException {
        // The user's login is used unless the right belongs to a group.
        String login = right.mUserLogin;
        // Group rights are sent under the group title prefixed with "@"; for example, a group
        // titled Sales becomes "@Sales".
        if (right.isRightForGroup()) {
            //это право на группу пользователей - добавим к имени группы @
            login = "@"+right.getGroup().getTitle();
        }

        // Library-level values are copied in the order read, write, create, delete.
        MementoSetLibraryRightCommand3.SetRightAttr attr =
                new MementoSetLibraryRightCommand3.SetRightAttr(libUUID, login, right.getRead(), right.getWrite(),
                        right.isCreate(), right.getDelete());

        // Field-level rights are copied onto the request after the library-level values.
        right.getFields().forEach(attr::addFieldRight);

        // Sends the request with the current session.
        return execute(new MementoSetLibraryRightCommand3(sessionId, attr));
    }

    /**
     * Sent without a session, so it works while logged out.
     */
    public MementoResultBase resetPass(String email) throws IOException, MementoRequestException {
        return execute(new ResetMementoServerPassCommand(email));
    }

    /**
     * Sent without a session id.
     */
    public MementoResultBase register(String userName, String userPass, String email, boolean slave) throws IOException, MementoRequestException {
        MementoRegisterCommand cmd = new MementoRegisterCommand(userName, userPass, email);
        // A slave account is registered under the current user as master, and the server is asked
        // to send the password.
        if (slave) {
            // The master is the currently stored user name, which is null if nobody is logged in.
            cmd.setMaster(this.userName);
            cmd.setSendPass(true);
        }
        return execute(cmd);
    }

    /**
     * Groups are passed as numeric ids.
     */
    public MementoResultBase setUserGroups(String userName, Collection<Long> groups) throws IOException, MementoRequestException {
        return execute(new MementoSetUserGroupsCommand3(sessionId, userName, groups));
    }

    /**
     * Returns the server's result for the new group.
     */
    public MementoAddUserGroupCommand3.AddUserGroupResult addUserGroup(String groupName) throws IOException, MementoRequestException {
        return execute(new MementoAddUserGroupCommand3(sessionId, groupName));
    }

    /**
     * Sets or clears the catalog flag for one template id.
     */
    public MementoResultBase setTemplateFeature(long templateId, boolean featured) throws IOException, MementoRequestException {
        return execute(new SetTemplateFeatureCommand(sessionId, templateId, featured));
    }

    /**
     * lastTime is passed unchanged; only the comment list of the result is returned.
     */
    public List<EntryCommentModel3> listComments(String libUUID, long lastTime) throws IOException, MementoRequestException {
        return execute(new MementoListCommentsCommand3(sessionId, new MementoListCommentsCommand3.ListCommentsAttr(libUUID, lastTime))).getComments();
    }

    /**
     * Returns the id the server assigns to the new comment.
     */
    public long addComment(String libUUID, String entryUUID, String message) throws IOException, MementoRequestException {
        return execute(new MementoAddCommentCommand3(sessionId, new MementoAddCommentCommand3.AddCommentAttr(libUUID, entryUUID, message))).getCommentId();
    }

    public long updateComment(String libUUID, long commentId, String message) throws IOException, MementoRequestException {
        // Updating reuses the add-comment command and passes the comment id instead of an entry
        // UUID.
        return execute(new MementoAddCommentCommand3(sessionId, new MementoAddCommentCommand3.AddCommentAttr(libUUID, Long.valueOf(commentId), message))).getCommentId();
    }

    /**
     * Null while logged out.
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns the users that have access to the given library.
     */
    public MementoGetLibraryTeamCommand3.GetLibraryTeamResult listLibraryUsers(String libUUID) throws IOException, MementoRequestException {
        return execute(new MementoGetLibraryTeamCommand3(sessionId, libUUID));
    }

    /**
     * Sends the caller's model and workplace versions with the library id.
     */
    public MementoGetLibraryWorkplaceCommand3.GetWorkplaceResult pullWorkplace(String libUUID, long modelVersion, long workplaceVersion) throws IOException, MementoRequestException {
        return execute(new MementoGetLibraryWorkplaceCommand3(sessionId,
                new MementoGetLibraryWorkplaceCommand3.WorkplaceAttr(libUUID, modelVersion, workplaceVersion)));
    }

    /**
     * The node map is passed as given.
     */
    public MementoSetLibraryWorkplaceCommand3.SetWorkplaceResult pushWorkplace(String libUUID, long modelVersion, long workplaceVersion, Map<String, String> nodes) throws IOException, MementoRequestException {
        return execute(new MementoSetLibraryWorkplaceCommand3(sessionId,
                new MementoSetLibraryWorkplaceCommand3.SetWorkplaceAttr(libUUID, modelVersion, workplaceVersion, nodes)));
    }

    /**
     * Fetched with the current session.
     */
    public MementoGetWebHubCommand3.GetWebHubResult getWebHub() throws IOException, MementoRequestException {
        return execute(new MementoGetWebHubCommand3(sessionId));
    }

    public MementoGetWebPagesCommand3.GetWebPagesResult getWebPages(String libUUID) throws IOException, MementoRequestException {
        // Lists the web pages for the given library.
        return execute(new MementoGetWebPagesCommand3(sessionId, libUUID));
    }

    /**
     * Web hub attributes go in the order library id, page list or page ids, site, domain; unused
     * slots are null.
     */
    public MementoResultBase3 updateWebPages(String libUUID, List<WebPageModel> pages) throws IOException, MementoRequestException {
        return executeWebHub("set_webpages3", new MementoWebHubCommand3.WebHubAttr(libUUID, pages, null, null));
    }

    /**
     * Only the site slot is filled.
     */
    public MementoResultBase3 updateWebSite(WebPageModel site) throws IOException, MementoRequestException {
        return executeWebHub("set_website3", new MementoWebHubCommand3.WebHubAttr(null, null, site, null));
    }

    /**
     * The domain goes in the last slot and the page ids in the second.
     */
    public MementoResultBase3 setWebDomainPages(String domain, List<String> pageIds) throws IOException, MementoRequestException {
        return executeWebHub("set_domain_pages3", new MementoWebHubCommand3.WebHubAttr(null, pageIds, null, domain));
    }

    /**
     * Declared as the base result type, though executeWebHub returns a WebHubResult.
     */
    public MementoResultBase deleteWebDomain(String domain) throws IOException, MementoRequestException {
        return executeWebHub("delete_domain3", new MementoWebHubCommand3.WebHubAttr(null, null, null, domain));
    }

    /**
     * Returns the domain taken for the subdomain.
     */
    public String takeWebDomain(String subdomain) throws IOException, MementoRequestException {
        // The subdomain is passed in the domain slot.
        return executeWebHub("take_domain3", new MementoWebHubCommand3.WebHubAttr(null, null, null, subdomain)).getValue();
    }

    /**
     * Every web hub operation uses one command class, selected by the command name string, and
     * goes through execute.
     */
    private MementoWebHubCommand3.WebHubResult executeWebHub(String command, MementoWebHubCommand3.WebHubAttr attr) throws IOException, MementoRequestException {
        return execute(new MementoWebHubCommand3(sessionId, command, attr));
    }

    public String getUserPass() {
        // Still returns the last password after logout.
        return userPass;
    }

    public void logout() {
        // The stored password is left in place.
        userName = null;
        // corporate, catalogModerator and mementoServerUrl keep their values after this.
        sessionId = null;
    }
}
