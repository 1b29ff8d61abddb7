/*
 * Drives a directory of business group units and their members as a stack of pages: the root
 * level, one page per opened unit, and search pages scoped to the unit they were opened from.
 * Units and members are fetched through the interactor and appended to the top page, which is then
 * handed to the view. Each reply is dropped unless the page it was requested for is still on top,
 * and search replies also carry a generation number. initialize must run before onViewCreate,
 * because every fetch returns early while the interactor is null. The presenter also posts and
 * receives invitee events on the bus, and starts calls or meets.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BizGroupUnit;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.BizGroupInteractor;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BizPageInfo;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class BizDirectoryPresenterImpl implements BizDirectoryPresenter {

    private static final String logTag = BizDirectoryPresenterImpl.class.getSimpleName();
    /**
     * Used both as the request size and as the load-more test: a reply with 200 members enables
     * load-more, while one with 199 does not.
     */
    public static final int PAGE_SIZE = 200;
    /**
     * Invariant: never empty once a view is attached, and size 1 means the root page is showing.
     * Callbacks write only into the page that was on top when they were requested, while it is on top.
     */
    private Stack<BizPageInfo> pageStack = new Stack<BizPageInfo>();
    private boolean excludePendingMember;// filter the pending member
    /**
     * Incremented on every keyword search. A search reply that captured an older value is ignored,
     * so results for "an" that arrive after a search for "ann" are not mixed into the page.
     */
    private int searchGeneration;

    private BizGroupInteractor interactor;
    private BizDirectoryView view;

    @Override
    public void initialize(Void param) {
        // Registering here is what lets onSubscribeEvent receive bus events. cleanup undoes it.
        BusProvider.getInstance().register(this);
        interactor = new BizGroupInteractorImpl();
    }

    @Override
    public void setExcludePendingMember(boolean excludePendingMember) {
        this.excludePendingMember = excludePendingMember;
    }

    @Override
    public void onViewCreate(BizDirectoryView view) {
        this.view = view;
        reloadRootLevel();
    }

    @Override
    public void onViewDestroy() {
        // Replies that arrive later still write into pageStack, but they skip every view call.
        view = null;
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor = null;
        }
        // After this, the null interactor makes reloadRootLevel, loadMembers and both search
        // methods do nothing.
        BusProvider.getInstance().unregister(this);
    }

    private void reloadRootLevel() {
        if (interactor == null) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        // Starts again from a single fresh root page. The root page has no group unit, which is
        // why null is passed to loadMembers below.
        pageStack.clear();
        pageStack.push(new BizPageInfo());
        // Captured so that a units reply arriving after the user has opened a unit or a search is
        // discarded.
        final BizPageInfo rootPage = pageStack.peek();
        interactor.retrieveRootGroupUnits(new Interactor.Callback<Collection<BizGroupUnit>>() {
            @Override
            public void onCompleted(Collection<BizGroupUnit> response) {
                if (rootPage != pageStack.peek()) {
                    return;
                }
                List<BizGroupUnit> units = new ArrayList<BizGroupUnit>(response);
                showUnits(units);
            }

            @Override
            public void onError(int errorCode, String msg) {

            }
        });
        // The members request runs alongside the units request, and both replies write into the
        // same root page.
        loadMembers(null, pageStack.peek().getStart());
    }

    @Override
    public void loadMore(String keywords) {
        // Precondition: the top page holds a BizGroupMember. The last member's sequence becomes
        // the next page's start, narrowed from long to int.
        List<ContactInfo> listData = pageStack.peek().getListData();
        // Walks back from the end past entries that do not wrap a BizGroupMember. For example,
        // with [unitA, unitB, m1..m200] it starts at index 201 and stops at m200 straight away.
        int last = listData.size() - 1;
        while (last > 0 && !(listData.get(last).getUserObject() instanceof BizGroupMember)) {
            last--;
        }
        long sequence =
                ((BizGroupMember) listData.get(last).getUserObject()).getSequence();
        pageStack.peek().setStart((int) sequence);

        // The same top page decides which request continues. The keywords given by the caller are
        // used only for a search page.
        if (pageStack.peek().isSearch()) {
            searchMembers(pageStack.peek().getGroupUnit(), pageStack.peek().getStart(), keywords);
        } else {
            loadMembers(pageStack.peek().getGroupUnit(), pageStack.peek().getStart());
        }
    }

    @Override
    public void getSubLevelData(ContactInfo<?> item) {
        pageStack.push(new BizPageInfo());
        // The item must wrap a BizGroupUnit, otherwise this cast throws.
        BizGroupUnit cGroupUnit = (BizGroupUnit) item.getUserObject();
        pageStack.peek().setGroupUnit(cGroupUnit);
        List<BizGroupUnit> units = cGroupUnit.getSubUnits();
        // Sub-units already sit on the unit object, so they are shown at once. Only the members
        // need a request.
        showUnits(units);
        loadMembers(cGroupUnit, pageStack.peek().getStart());

        pageStack.peek().setTitle(cGroupUnit.getName());
    }

    private void loadMembers(BizGroupUnit unit, int start) {
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }
            // A reply is dropped if the user has since gone back or opened another page. A failure
            // only hides the progress.
            final BizPageInfo page = pageStack.peek();
            interactor.retrieveGroupMembers(unit, start, PAGE_SIZE,
                    new Interactor.Callback<List<BizGroupMember>>() {
                        @Override
                        public void onCompleted(List<BizGroupMember> response) {
                            if (page == pageStack.peek()) {
                                showMembers(response);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    });
        }
    }

    private void searchMembers(BizGroupUnit unit, int start, String keywords) {
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }

            final BizPageInfo page = pageStack.peek();
            final int generation = searchGeneration;
            interactor.searchGroupMembers(unit, keywords, start, PAGE_SIZE,
                    new Interactor.Callback<List<BizGroupMember>>() {
                        @Override
                        public void onCompleted(List<BizGroupMember> response) {
                            // Both checks must pass: same page and same search. A search page is
                            // reused across keyword changes, so the page check alone would accept
                            // stale results.
                            if (page == pageStack.peek() && generation == searchGeneration) {
                                showMembers(response);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    });
        }
    }

    private void searchUnits(BizGroupUnit unit, String keywords) {
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }

            final BizPageInfo page = pageStack.peek();
            final int generation = searchGeneration;
            interactor.searchGroupUnits(unit, keywords, new Interactor.Callback<List<BizGroupUnit>>() {
                @Override
                public void onCompleted(List<BizGroupUnit> response) {
                    if (page == pageStack.peek() && generation == searchGeneration) {
                        showUnits(response);
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                }
            });
        }
    }

    /**
     * Sorts the given list in place and appends it to the top page. A null or empty list returns
     * before the view is touched.
     */
    private void showUnits(List<BizGroupUnit> units) {
        if (units == null || units.isEmpty()) {
            return;
        }

        // sort by order number, then by unit name
        for (BizGroupUnit unit : units) {
            unit.setCacheEnabled(true);
        }
        Collections.sort(units, unitComparator);
        for (BizGroupUnit unit : units) {
            unit.setCacheEnabled(false);
        }

        List<ContactInfo<?>> wrapper = new ArrayList<ContactInfo<?>>();
        for (BizGroupUnit groupUnit : units) {
            if (groupUnit == null) {
                continue;
            }
            ContactInfo<BizGroupUnit> info = ContactInfo.wrap(groupUnit);
            wrapper.add(info);
        }
        pageStack.peek().addAll(new ArrayList<ContactInfo>(wrapper));
        if (view != null) {
            view.hideProgress();
            // The second argument is true only while the root page is the only page.
            view.updateUI(pageStack.peek(), pageStack.size() == 1);
        }
    }

    private void showMembers(List<BizGroupMember> members) {
        // Unlike null, an empty list still goes on to clear load-more, hide the progress and
        // refresh the view.
        if (members == null) {
            return;
        }

        boolean isLoadMoreEnable = false;
        if (members != null && !members.isEmpty()) {
            List<ContactInfo<?>> wrapper = new ArrayList<ContactInfo<?>>();
            for (BizGroupMember member : members) {
                if (member == null) {
                    continue;
                }

                ContactInfo<BizGroupMember> info = ContactInfo.wrap(member);
                wrapper.add(info);
            }
            pageStack.peek().addAll(new ArrayList<ContactInfo>(wrapper));
            // A full page suggests more may follow. A shorter reply ends paging for this page.
            if (members.size() >= PAGE_SIZE) {
                isLoadMoreEnable = true;
            }

            // The page is marked sortable only when the first request already returned everything.
            // For example, 150 members at start 0 gives true, but 200 members, or any later page,
            // gives false.
            if (pageStack.peek().getStart() == 0 && members.size() < PAGE_SIZE) {
                pageStack.peek().setIsSort(true);
            } else {
                pageStack.peek().setIsSort(false);
            }
        }

        pageStack.peek().setIsLoadMoreEnable(isLoadMoreEnable);
        if (view != null) {
            view.hideProgress();
            view.updateUI(pageStack.peek(), pageStack.size() == 1);
        }
    }

    /**
     * Orders by order number ascending. On a tie, names starting with Chinese come before the
     * rest, and then the sort strings are compared ignoring case, with a null sort string treated
     * as "".
     */
    private Comparator<? super BizGroupUnit> unitComparator = new Comparator<BizGroupUnit>() {
        @Override
        public int compare(BizGroupUnit lhs, BizGroupUnit rhs) {
            float lhsOrderNumber = lhs.getOrderNumber();
            float rhsOrderNumber = rhs.getOrderNumber();
            if (lhsOrderNumber < rhsOrderNumber) {
                return -1;
            }
            if (lhsOrderNumber > rhsOrderNumber) {
                return 1;
            }

            boolean lhsIsChinese = UserNameUtil.isStartWithChinese(lhs.getName());
            boolean rhsIsChinese = UserNameUtil.isStartWithChinese(rhs.getName());
            if (lhsIsChinese && !rhsIsChinese) {
                return -1;
            }
            if (!lhsIsChinese && rhsIsChinese) {
                return 1;
            }

            String lhsName = UserNameUtil.getSortString(lhs.getName());
            String rhsName = UserNameUtil.getSortString(rhs.getName());
            if (lhsName == null) {
                lhsName = "";
            }
            if (rhsName == null) {
                rhsName = "";
            }
            return lhsName.compareToIgnoreCase(rhsName);
        }
    };

    @Override
    public void searchUnitsAndUserByKeywords(String keywords) {
        if (interactor == null) {
            return;
        }
        // A search started from a browsing page gets a new page scoped to that page's unit. Typing
        // again on a search page reuses it.
        boolean isPush = false;
        if (!pageStack.peek().isSearch()) {
            isPush = true;
        } else {
            isPush = false;
        }

        BizGroupUnit cGroupUnit = pageStack.peek().getGroupUnit();
        if (isPush) {
            pageStack.push(new BizPageInfo());
            pageStack.peek().setIsLoadMoreEnable(false);
            pageStack.peek().setIsSearch(true);
            pageStack.peek().setGroupUnit(cGroupUnit);
        } else {
            // Clears the old results and resets start to 0, so the new keywords' results do not
            // append to the previous ones.
            pageStack.peek().clearListData();
            pageStack.peek().setStart(0);
        }
        pageStack.peek().setKeywords(keywords);
        // Incremented before both requests below so that they capture the new value, and any
        // replies still pending from earlier keywords are ignored.
        searchGeneration++;

        cGroupUnit = pageStack.peek().getGroupUnit();
        searchUnits(cGroupUnit, keywords);
        searchMembers(cGroupUnit, pageStack.peek().getStart(), keywords);
        if (isPush) {
            pageStack.peek().setTitle(cGroupUnit != null ? cGroupUnit.getName() : "");
        }
    }

    @Override
    public void clearSearchText() {
        // Passing false removes only the search page, which shows the page it was opened from
        // again without reloading it.
        if (pageStack != null && pageStack.peek().isSearch()) {
            popPage(false);
        }
    }

    @Override
    public void onBackBtnPressed() {
        if (pageStack != null) {
            // At the root, back leaves the fragment instead of popping the last page.
            if (!pageStack.isEmpty() && pageStack.size() == 1) {
                if (view != null) {
                    view.popFragment();
                }
            } else if (!pageStack.isEmpty() && pageStack.size() == 2
                    && pageStack.peek().isSearch()) {
                if (view != null) {
                    view.popFragment();
                }
            } else {
                // Otherwise, for example with [root, unitA, search], popPage(true) removes both
                // the search and unitA, leaving root on top.
                popPage(true);
            }
        } else {
            Log.e(logTag, "onBack(), mPageInfoStack is null");
        }
    }

    /**
     * The page underneath is shown from its stored list data, with no new request.
     */
    private void popPage(boolean isBack) {
        if (pageStack != null && !pageStack.isEmpty()) {
            // When going back, the search page and the page it was opened from are removed
            // together. For clearing search text, only the search page is removed.
            if (pageStack.peek().isSearch() && isBack) {
                pageStack.pop();
            }

            pageStack.pop();
            if (view != null) {
                view.updateUI(pageStack.peek(), pageStack.size() == 1);
            }
        }

    }

    @Override
    public void notifyInviteeAdded(ContactInfo item) {
        ActionEvent evt = new ActionEvent(item, ActionEvent.ACTION_ADD_INVITEE);
        // Posted on the shared bus, so any registered subscriber receives it, including this
        // presenter if the event id matches the one it handles.
        BusProvider.getInstance().post(evt);

    }

    @Override
    public void notifyInviteeRemoved(ContactInfo item) {
        ActionEvent evt = new ActionEvent(item, ActionEvent.ACTION_REMOVE_INVITEE);
        BusProvider.getInstance().post(evt);
    }

    @Override
    public void makeCall(final ContactInfo item) {
        // Only items that wrap a UserObject, with a view attached, can be called.
        if (view != null && item != null && item.getUserObject() instanceof UserObject) {
            if (MXUIFeatureConfig.hasVOIP()) {
                // Make VOIP call
                if (view != null) {
                    view.showAudioCallProgress();
                }

                LiveMeetManager.getInst().startAudioCall(null,
                        new UserImpl((UserObject) item.getUserObject()), null, new ApiCallback<CallSession>() {

                                    @Override
                                    public void onCompleted(CallSession result) {
                                        // The session is stored before the view navigates to the
                                        // call.
                                        MXAudioCallManager.getInstance().setCallSession(result);
                                        if (view != null) {
                                            view.navigateToCall((UserObject) item.getUserObject());
                                            view.hideProgress();
                                        }
                                    }

                                    @Override
                                    public void onError(int errCode, String errMsg) {
                                        if (view != null) {
                                            view.showCallFailedAlert();
                                            view.hideProgress();
                                        }

                                    }
                                });

            } else {
                // Start a meet and invite the contact
                if (view != null) {
                    view.showStartMeetProgress();
                }

                // The meet topic is the _Meet string resource filled with the current user's name.
                String meetTopic = ApplicationDelegate.getString(R.string._Meet,MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
                LiveMeetManager.getInst().startMeet(meetTopic, null, new LiveMeetManager.OnMeetStartCallback() {
                    @Override
                    public void onMeetStarted(String meetId) {
                        InviteesVO invitees = new InviteesVO();
                        List<String> emails = new ArrayList<String>();
                        // The contact is invited by email when it has a non-empty one, and by user
                        // id otherwise, never both.
                        if (item.getEmail() != null && !item.getEmail().isEmpty()) {
                            emails.add(item.getEmail());
                        }
                        invitees.setEmails(emails);
                        if (emails.isEmpty()) {
                            List<String> userIds = new ArrayList<String>();
                            userIds.add(item.getUserId());
                            invitees.setUserIds(userIds);
                        }

                        LiveMeetManager.getInst().invite(invitees, null, null);

                        //Launch Live Meet.
                        if (view != null) {
                            view.navigateToMeet();
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onMeetStartFailed(int errCode, String errMsg) {
                        if (view != null) {
                            // Stop progress
                            view.hideProgress();
                        }
                    }
                });
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        int id = event.getId();
        // Only event id 104 is handled, and its source is cast to ContactInfo before it is passed
        // to the view.
        switch (id) {
            case 104: {
                ContactInfo contact = (ContactInfo) event.getSource();
                if (view != null) {
                    view.onInviteeStateChanged(contact);
                }
                break;
            }
        }

    }

}
