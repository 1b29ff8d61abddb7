/*
 * Declares global search over the user's binders and their content, plus keyword searches for
 * binders, contacts, teams and business contacts. Callers build a Criteria or AggregatedCriteria
 * with chained setters, and the package-private toJson or addToRequest turns it into request
 * fields. Replies fill a Result with Item rows, each naming a binder object and a type string that
 * Item.getEntity turns into a typed entity. clearCache and Result.getCriteriaId work with criteria
 * ids, which AggregatedCriteria exposes through getId.
 */
package com.belrazo.binder.model.interactor;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.InnerBinder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.isdk.protocol.JsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public interface GlobalSearchInteractor extends Interactor {

    void search(Criteria criteria, Callback<Result> callback);

    void searchAggregated(@NonNull AggregatedCriteria criteria, @Nullable Callback<Result> callback);

    /**
     * Drops whatever is cached for the given criteria id, such as the value of
     * AggregatedCriteria.getId().
     */
    void clearCache(@NonNull String criteriaId);

    void cleanup();

    /**
     * oldData selects the older binders, paged from their own start, instead of the recent ones.
     */
    void searchBinders(String keyword, int from, int size, boolean oldData, Callback<List<UserBinder>> callback);

    void searchContacts(String keyword, Callback<List<UserContact>> callback);

    void searchTeams(String keyword, Callback<List<UserTeam>> callback);

    void searchBusinessContacts(String keyword, Callback<List<BizGroupMember>> callback);

    /**
     * Time window for a search, sent as from_time and to_time; Parcelable so it can travel in an
     * Android Parcel, written as from then to and read back in that order.
     */
    class DateRange implements Parcelable {

        private long from;
        private long to;

        public DateRange(long from, long to) {
            this.from = from;
            this.to = to;
        }

        /**
         * Reads the fields in the order writeToParcel wrote them; swapping either order would swap
         * from and to.
         */
        public DateRange(Parcel in) {
            from = in.readLong();
            to = in.readLong();
        }

        public long getFrom() {
            return from;
        }

        public long getTo() {
            return to;
        }

        /**
         * Raw Creator used by the Android framework to rebuild instances from a Parcel.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public DateRange createFromParcel(Parcel in) {
                return new DateRange(in);
            }

            @Override
            public DateRange[] newArray(int size) {
                return new DateRange[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(from);
            dest.writeLong(to);
        }

        @Override
        public String toString() {
            return "DateRange{" +
                    "from=" + from +
                    ", to=" + to +
                    '}';
        }
    }

    /**
     * Extra key/value pairs copied straight into the search JSON; adding an existing key replaces
     * its value.
     */
    class Filter {

        /**
         * The initial capacity of 5 only sizes the map; more entries still fit.
         */
        private Map<String, String> filters = new HashMap<>(5);

        public Filter add(String key, String value) {
            filters.put(key, value);
            return this;
        }

        Set<Map.Entry<String, String>> getEntries() {
            return filters.entrySet();
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "filters=" + filters +
                    '}';
        }
    }

    /**
     * Builder for a paged keyword search; each setter returns this so calls can be chained, and
     * toJson turns the fields into the request body.
     */
    class Criteria {

        /**
         * Id of this search, given at construction and sent as sequence only when not empty.
         */
        @NonNull
        private String sequence;
        private String keyword;
        @NonNull
        private String category;
        /**
         * Sent as start_index; 0 unless number() is called.
         */
        private int number;
        /**
         * Page size, 40 unless size() is called.
         */
        private int size = 40;
        private Filter filter;
        private DateRange dateRange;
        private boolean searchContentLibrary = false;

        public Criteria(@NonNull String id) {
            this.sequence = id;
        }

        public Criteria keyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public Criteria category(@NonNull String category) {
            this.category = category;
            return this;
        }

        public Criteria date(DateRange dateRange) {
            this.dateRange = dateRange;
            return this;
        }

        public Criteria number(int number) {
            this.number = number;
            return this;
        }

        public Criteria size(int size) {
            this.size = size;
            return this;
        }

        /**
         * Creates the Filter on first use; later pairs are added to it, and a repeated key
         * overwrites the earlier value.
         */
        public Criteria filter(String key, String value) {
            if (filter == null) {
                filter = new Filter();
            }
            filter.add(key, value);
            return this;
        }

        public Criteria setSearchContentLibrary(boolean searchContentLibrary) {
            this.searchContentLibrary = searchContentLibrary;
            return this;
        }

        /**
         * Builds the request body. keyword and category are put even when null, and JSONObject.put
         * with a null value removes the key, so they are simply left out. Filter entries are
         * written last and so replace any standard field of the same name, e.g.
         * filter("page_size", "10") sends the string "10" instead of the number.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                if (!TextUtils.isEmpty(sequence)) {
                    json.put("sequence", sequence);
                }
                json.put("keyword", keyword);
                json.put("category", category);
                if (dateRange != null) {
                    json.put("from_time", dateRange.from);
                    json.put("to_time", dateRange.to);
                }
                json.put("start_index", number);
                json.put("page_size", size);
                json.put("is_search_content_library", searchContentLibrary);
                if (filter != null) {
                    for (Map.Entry<String, String> filter : filter.getEntries()) {
                        json.put(filter.getKey(), filter.getValue());
                    }
                }
            } catch (JSONException e) {
                // On a JSONException the trace is printed and the fields put so far are still
                // returned.
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public String toString() {
            return "Criteria{" +
                    "keyword='" + keyword + '\'' +
                    ", category='" + category + '\'' +
                    ", pageNumber=" + number +
                    ", pageSize=" + size +
                    ", filter=" + filter +
                    ", dateRange=" + dateRange +
                    ", id='" + sequence + '\'' +
                    '}';
        }
    }

    /**
     * Criteria for an aggregated search over one category, built only through the static
     * factories; each instance gets its own random sequence, which getId exposes.
     */
    class AggregatedCriteria {

        @NonNull
        private String category;
        /**
         * Boxed so null can mean no creator filter; true or false adds
         * aggregate_filter_created_by_me.
         */
        private Boolean createdByMe;
        /**
         * One of ASSIGNED_TO_ME, ASSIGNED_TO_OTHERS or UNASSIGNED, or null for no assignee filter;
         * the last assignee setter called wins.
         */
        private String assignedTo;
        private int startIndex = 0;
        private int pageSize = 20;
        /**
         * Random per instance, so two criteria with the same settings still have distinct ids.
         */
        private final String sequence = UUID.randomUUID().toString();

        private AggregatedCriteria(@NonNull String category) {
            this.category = category;
        }

        public static AggregatedCriteria fileCriteria() {
            return new AggregatedCriteria("file");
        }

        /**
         * This and completedActionsCriteria only set the given category; any other filter comes
         * from the chained setters.
         */
        public static AggregatedCriteria pendingActionsCriteria(String category) {
            return new AggregatedCriteria(category);
        }

        public static AggregatedCriteria completedActionsCriteria(String category) {
            return new AggregatedCriteria(category);
        }

        @NonNull
        public AggregatedCriteria assignedToMe() {
            assignedTo = "ASSIGNED_TO_ME";
            return this;
        }

        @NonNull
        public AggregatedCriteria assignedToOthers() {
            assignedTo = "ASSIGNED_TO_OTHERS";
            return this;
        }

        @NonNull
        public AggregatedCriteria createdByMe() {
            createdByMe = true;
            return this;
        }

        @NonNull
        public AggregatedCriteria createdByOthers() {
            createdByMe = false;
            return this;
        }

        @NonNull
        public String getId() {
            return sequence;
        }

        public AggregatedCriteria pageSize(int size) {
            this.pageSize = size;
            return this;
        }

        public AggregatedCriteria startIndex(int index) {
            this.startIndex = index;
            return this;
        }

        @NonNull
        public AggregatedCriteria unassigned() {
            assignedTo = "UNASSIGNED";
            return this;
        }

        public AggregatedCriteria clearAssignedTo() {
            assignedTo = null;
            return this;
        }

        /**
         * Adds sequence, paging and category to the request every time, and each optional filter
         * only when set; an empty assignedTo is treated like null.
         */
        void addToRequest(@NonNull JsonRequest request) {
            request.addDataItem("sequence", sequence);
            request.addDataItem("start_index", startIndex);
            request.addDataItem("page_size", pageSize);
            request.addDataItem("aggregate_filter_category", category);
            if (createdByMe != null) {
                request.addDataItem("aggregate_filter_created_by_me", createdByMe);
            }
            if (!TextUtils.isEmpty(assignedTo)) {
                request.addDataItem("aggregate_filter_assigned_to", assignedTo);
            }
        }

        @Override
        public String toString() {
            return "AggregatedCriteria{" +
                    "category='" + category + '\'' +
                    ", createdByMeOrOthers=" + createdByMe +
                    ", assignedTo='" + assignedTo + '\'' +
                    ", startIndex=" + startIndex +
                    ", pageSize=" + pageSize +
                    ", sequence='" + sequence + '\'' +
                    '}';
        }
    }

    /**
     * Search result filled through package-private setters; count starts at -1 and keeps that
     * value when no count is set, and items starts as an empty list with no setter to replace it.
     */
    class Result {

        private String criteriaId;
        private int count = -1;
        private List<Item> items = new ArrayList<>();

        public String getCriteriaId() {
            return criteriaId;
        }

        void setCriteriaId(String id) {
            this.criteriaId = id;
        }

        public int getCount() {
            return count;
        }

        void setCount(int count) {
            this.count = count;
        }

        /**
         * Returns the list field itself, so changes made by the caller show in this Result.
         */
        public List<Item> items() {
            return items;
        }

        void addItem(Item item) {
            items.add(item);
        }
    }

    /**
     * One search hit: the binder object id, the matched entity id, the user binder id, a feed
     * sequence and a type string that getEntity uses to choose an entity class.
     */
    class Item {

        private String boardId;
        private InnerBinder innerBoard;
        private String objId;
        private String entityId;
        private String userBoardId;
        private long feedSequence;
        @NonNull
        private String type;    // comment, page_comment, file, todo, todo_comment

        public String getObjId() {
            return objId;
        }

        void setObjId(String objId) {
            this.objId = objId;
        }

        void setEntityId(String entityId) {
            this.entityId = entityId;
        }

        public String getBoardId() {
            return boardId;
        }

        void setBoardId(String boardId) {
            this.boardId = boardId;
        }

        public String getUserBoardId() {
            return userBoardId;
        }

        /**
         * Returns null for session items; otherwise makes an InnerBinder on the first call with
         * objId as its object id and returns that same one afterwards, so a later setObjId does
         * not change it.
         */
        public InnerBinder getInnerBoard() {
            if ("session".equals(type)) {
                return null;
            }

            if (innerBoard == null) {
                innerBoard = new InnerBinder();
                innerBoard.setObjectId(objId);
            }
            return innerBoard;
        }

        void setUserBoardId(String userBoardId) {
            this.userBoardId = userBoardId;
        }

        public EntityBase getEntity() {
            EntityBase entity = null;
            if ("comment".equals(type) ||
                    "page_comment".equals(type) ||
                    "todo_comment".equals(type) ||
                    "reply_comment".equals(type)) {
                entity = new BinderComment();
            } else if ("file".equals(type)) {
                entity = new BinderFile();
            } else if ("todo".equals(type)) {
                entity = new BinderTodo();
            } else if ("session".equals(type) || "user_board".equals(type)) {
                entity = new UserBinder();
            } else if ("transaction".equals(type)) {
                entity = new BinderTransaction();
            } else if ("signature".equals(type)) {
                entity = new SignatureFile();
            } else {
                Log.w("Item", "getEntity: unknown item type!");
            }

            // session and user_board take userBoardId as id, every other known type takes
            // entityId; objId is set on all of them, and a null entity is returned untouched.
            if ("session".equals(type) || "user_board".equals(type)) {
                entity.setObjectId(objId);
                entity.setId(userBoardId);
            } else if (entity != null) {
                entity.setObjectId(objId);
                entity.setId(entityId);
            }

            return entity;
        }

        public long getFeedSequence() {
            return feedSequence;
        }

        void setFeedSequence(long feedSequence) {
            this.feedSequence = feedSequence;
        }

        @NonNull
        public String getType() {
            return type;
        }

        void setType(@NonNull String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "boardId='" + boardId + '\'' +
                    ", userBoardId='" + userBoardId + '\'' +
                    ", innerBoard=" + innerBoard +
                    ", feedSequence=" + feedSequence +
                    ", type='" + type + '\'' +
                    '}';
        }
    }
}
