package com.belrazo.binder.agent;

import android.text.TextUtils;

import com.d.a.k;
import com.belrazo.binder.R;
import com.belrazo.binder.files.browser.BrowserController;
import com.belrazo.binder.files.browser.BrowserEntry;
import com.belrazo.binder.files.browser.BrowserView;
import com.belrazo.binder.files.browser.EntryCallback;
import com.belrazo.binder.files.browser.EntryProvider;
import com.belrazo.binder.files.browser.ImportException;
import com.belrazo.binder.files.browser.ListException;
import com.belrazo.binder.files.browser.ResolveException;
import com.belrazo.binder.AppContext;
import com.belrazo.binder.board.ResourceEntry;
import com.belrazo.binder.board.BaseEntry;
import com.belrazo.binder.board.FileEntry;
import com.belrazo.binder.board.AgentManager;
import com.belrazo.binder.board.MemberListManager;
import com.belrazo.binder.board.PageTypes;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.events.DialogEvent;
import com.belrazo.binder.events.XeAgentViewEvent;
import com.belrazo.binder.util.MimeUtils;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.DateUtils;
import com.belrazo.binder.widget.ConfirmDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Browses an agent's entries. Listing and importing are asynchronous: requests go to AgentManager,
 * and results come back as XeAgentViewEvent on the event bus.
 */
public class AgentPresenter implements EntryProvider, BrowserController {

    private FileEntry agent = null;
    private BrowserView view = null;

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US );
    private List<BrowserEntry> entries = null;

    private PasscodeCache passcodeCache = null;

    AgentPresenter(FileEntry agent, BrowserView view) {
        this.agent = agent;
        this.view = view;
        this.entries = new ArrayList<>();
        this.passcodeCache = new PasscodeCache(agent);
        // Paired with b(this) in stop() and destroy().
        EventBusHolder.getBus().a(this);
    }

    @Override
    public ArrayList<BrowserEntry> listEntries(String category, Object parentEntry) throws ListException {
        if (this.agent != null) {
            if (category.equals("/") && parentEntry == null) {
                AgentManager.getInstance().requestAgentEntries(agent);
            }
            else if (parentEntry != null) {
                AgentManager.getInstance().requestEntries((ResourceEntry) parentEntry);
            }
        }
        return null;
    }

    @Override
    public EntryProvider.LoadMode getListMode() {
        return EntryProvider.LoadMode.Asynchronous;
    }

    @Override
    public void importEntry(BrowserEntry entry, String category, EntryCallback entryCallback) throws ImportException {
        MemberListManager memberListOperations = AgentManager.getInstance().getMemberListManager();
        if (memberListOperations == null) return;
        // Without options nothing is imported and entryCallback is never called.
        if (DesktopShareManager.getOptions() != null) {
            memberListOperations.addItemWithOptions((ResourceEntry) entry.origin, DesktopShareManager.getOptions());
        }
    }

    @Override
    public void resolveDisplayName(BrowserEntry entry, String category) throws ResolveException {
        ResourceEntry origin = (ResourceEntry) entry.origin;
        if (origin != null) {
            String displayName = origin.getDisplayName();
            // An entry with no name yet is remembered once, compared by identity, so a type 5
            // event can fill its name in later.
            if (TextUtils.isEmpty(displayName)) {
                // remember the entry so it can be updated once its name arrives
                boolean found = false;
                for (BrowserEntry e : this.entries) {
                    if (e == entry) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.entries.add(entry);
                }
                return;
            }

            entry.displayName = displayName;
        }
    }

    @Override
    public EntryProvider.LoadMode getImportMode() {
        return EntryProvider.LoadMode.Asynchronous;
    }

    @Override
    public void stop() {
        EventBusHolder.getBus().b(this);
    }

    @Override
    public void destroy() {
        EventBusHolder.getBus().b(this);
    }

    @k
    public void onXeAgentViewEvent(XeAgentViewEvent event) {
        // Types 2 and 4 share upload-error handling. Type 7 asks for the passcode again only for
        // AGENT_ERROR_INVALID_PASSCODE.
        switch (event.getType()) {
            case 1:
                loadEntries(null);
                break;
            case 2:
                handleUploadError(event.getErrorCode(), event.getErrorMessage());
                break;
            case 3:
                loadEntries((ResourceEntry)event.getEntry());
                break;
            case 4:
                handleUploadError(event.getErrorCode(), event.getErrorMessage());
                break;
            case 5:
                updateEntry((ResourceEntry)event.getEntry());
                break;
            case 6:
                if (this.view != null) {
                    this.view.onRenameFailed();
                }
                break;
            case 7:
                if (this.view != null) {
                    // Clearing the verified flag makes verifyPasscode show the dialog instead of
                    // resending the cached passcode.
                    passcodeCache.setVerified(false);
                    if (event.getErrorCode() == com.belrazo.proto.Protocol.AgentErrorCode.AGENT_ERROR_INVALID_PASSCODE.getNumber()) {
                        this.view.hideProgress();
                        verifyPasscode();
                    } else {
                        this.view.showError(AppContext.getString(R.string.failed_to_upload_a_file));
                    }
                }
                break;
        }
    }

    private void handleUploadError(int errorCode, String errorMessage) {
        if (this.view == null) return;

        if (errorCode == com.belrazo.proto.Protocol.AgentErrorCode.AGENT_ERROR_INVALID_PASSCODE.getNumber()) {
            // Same reason: verifyPasscode resends a cached passcode only while it is marked
            // verified.
            passcodeCache.setVerified(false);
            verifyPasscode();
            view.hideProgress();
        } else {
            view.showErrorMessage(errorMessage);
        }
    }

    private void updateEntry(ResourceEntry entry) {
        for(BrowserEntry e : entries) {
            // Matched by identity with the origin stored in resolveDisplayName.
            if (e.origin == entry) {
                e.displayName = entry.getDisplayName();
                if (view != null) {
                    view.refreshEntry(e);
                }
            }
        }
    }

    private void loadEntries(ResourceEntry entry) {
        // Entries arriving means the last passcode worked, so the cached one is marked verified.
        passcodeCache.setVerified(true);
        if ( agent != null ) {
            List<BaseEntry> items = null;
            if (entry == null) {
                items = agent.getEntries();
            } else {
                items = entry.getEntries();
            }
            if (items != null) {
                ArrayList<BrowserEntry> entries = toEntries(items);
                if (this.view != null) {
                    this.view.setEntries(entries);
                }
            }
        }
    }

    private ArrayList<BrowserEntry> toEntries( List<BaseEntry> items ) {
        ArrayList<BrowserEntry> entries = new ArrayList<>();
        for ( BaseEntry item : items ) {
            BrowserEntry entry = new BrowserEntry();

            entry.name = ((ResourceEntry)item).getName();
            PageTypes.EntryType type = ((ResourceEntry)item).getType();
            switch(type) {
                case ENTRY_DRIVE:
                    entry.type = BrowserEntry.EntryType.ENTRY_DRIVE;
                    break;
                case ENTRY_FOLDER:
                    entry.type = BrowserEntry.EntryType.ENTRY_FOLDER;
                    break;
                case ENTRY_FILE:
                    entry.type = BrowserEntry.EntryType.ENTRY_FILE;
                    break;
                default:
                    break;
            }

            // Any type other than ENTRY_FILE counts as a directory, including types the switch
            // leaves unmapped.
            entry.directory = entry.type != BrowserEntry.EntryType.ENTRY_FILE;
            // The modified time is turned into a string and must match DATE_FORMAT. Otherwise the
            // date is empty.
            entry.date = formatDate(String.valueOf(((ResourceEntry) item).getModifiedTime()));
            entry.path = ((ResourceEntry) item).getPath();
            entry.size = ((ResourceEntry) item).getSize();
            entry.id = ((ResourceEntry) item).getId();
            entry.selected = false;
            // The lookup uses the lowercased name, so getName() must be non-null.
            entry.mimeType = MimeUtils.getMimeType(((ResourceEntry) item).getName().toLowerCase());
            entry.enabled = true;
            entry.origin = item;

            entries.add(entry);
        }

        return entries;
    }

    /**
     * Returns "" for empty or unparseable input, otherwise a "yyyy-MM-dd HH:mm" string.
     */
    private String formatDate( String date ) {
        String formatted = "";
        if ( TextUtils.isEmpty(date) ) {
            return formatted;
        }

        try {
            Date d = DATE_FORMAT.parse(date);
            formatted = DateUtils.format(d, "yyyy-MM-dd HH:mm");
        } catch (ParseException e) {
            return formatted;
        }

        return formatted;
    }

    @Override
    public boolean clearIfUnlocked() {
        return passcodeCache.clearIfUnlocked();
    }

    @Override
    public void unlock() {
        verifyPasscode();
    }


    private void verifyPasscode() {
        if(agent == null)
            return;

        if ( agent.isPasscodeProtected() ) {
            String passcode = passcodeCache.getPasscode();
            // A cached passcode is resent only if it is non-empty, under 5 minutes since last
            // access, and verified. Otherwise the user is asked. hideProgress then showProgress
            // restarts the indicator.
            if (!StringUtils.isEmpty(passcode) && passcodeCache.isVerified()) {
                AgentManager.getInstance().unlockAgent(agent, passcode);
                passcodeCache.touchEntry();
                view.hideProgress();
                view.showProgress();
                return;
            }
        }

        // 109 identifies the passcode dialog in processEvent
        ConfirmDialog verifyDialog = ConfirmDialog.newInputDialog(view.getFragmentManager(),
                null, 109,
                AppContext.getString(R.string.Enter_Passcode),
                null, R.string.Unlock);
        view.showDialog(verifyDialog);
    }

    @k
    public void processEvent(DialogEvent event) {
        switch (event.getDialogId()) {
            case 1:
                view.hideProgress();
                break;
            case 109:
                String input = event.getArguments().getString("textInput");
                // Empty input neither saves nor unlocks, but progress is still restarted.
                if( input != null && input.length() != 0 ) {
                    passcodeCache.savePasscode( input );
                    AgentManager.getInstance().unlockAgent(agent, input);
                    passcodeCache.touchEntry();
                }
                view.hideProgress();
                view.showProgress();
                break;
        }
    }
}
