package com.belrazo.binder.merge;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;
import com.belrazo.proto.Protocol.*;
import com.belrazo.proto.Protocol.BoardSession;
import com.belrazo.proto.Protocol.BoardTag;
import com.belrazo.proto.Protocol.BoardUser;
import com.belrazo.proto.Protocol.BoardViewToken;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.Group;
import com.belrazo.proto.Protocol.GroupBoard;
import com.belrazo.proto.Protocol.GroupUser;
import com.belrazo.proto.Protocol.ReminderMessage;
import com.belrazo.proto.Protocol.RequestMessage;
import com.belrazo.proto.Protocol.UserAgent;
import com.belrazo.proto.Protocol.UserBoard;
import com.belrazo.proto.Protocol.UserBoardCategory;
import com.belrazo.proto.Protocol.UserGroup;
import com.belrazo.proto.Protocol.UserResource;
import com.belrazo.proto.Protocol.UserSetting;
import com.belrazo.proto.Protocol.UserTag;
import com.belrazo.binder.BinderClient;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.binder.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * Static helpers that fold server updates into local protocol builders and replay queued offline
 * requests onto them. Each merge method works on two builders: existing becomes the merged state,
 * and changes collects what the caller passes on. In the full-replacement branch changes receives
 * the whole update; otherwise it receives only the parts that were merged. Child entries from the
 * server are matched by sequence using binary search, so those lists must stay in ascending
 * sequence order. Offline entries are matched by client uuid using a linear scan. The merge
 * methods replace list entries by index and never remove them; the one exception is mergeContacts
 * on a full update. A deletion is written as a copy with a flag set, placed at the same index. The
 * has*Changes methods work the other way round and prune the builder they are given. There is no
 * locking here, so a builder must not be shared with another thread while a call runs.
 */
public class SyncMerger {
    private static final TagLogger log = TagLogger.forClass(SyncMerger.class);

    /**
     * These are selectors for fieldValue only. Any other value makes fieldValue log a warning and
     * return null.
     */
    private static final int MC_FIELD_SEQUENCE = 0;
    private static final int MC_FIELD_CLIENT_UUID = 1;
    private static final int MC_FIELD_REVISION = 2;
    private static final int MC_FIELD_UUID = 3;


    /**
     * Merges a user update into existing and records the merged parts in changes. The whole update
     * replaces the contents of both builders when existing.getDeleted() or update.getDeleted() is set, when
     * existing.hasUserId() is false, or when existing.getUserId() is empty. Otherwise each part is merged by
     * sequence and revision. Unlike mergeBoard, this method never compares update's revision with
     * existing's, so an update carrying an older revision is merged like any other.
     */
    public static void mergeUser(final ClientInfo update,
            final ClientInfo.Builder existing,
            final ClientInfo.Builder changes) {
        if (existing.getDeleted() || update.getDeleted() || !existing.hasUserId() || existing.getUserId().length() == 0) {
            /* full update scenario */
            existing.clear();
            existing.mergeFrom(update);
            changes.mergeFrom(update);
        } else {
            /* merge all */
            boolean fullUpdate = false;
            // A value of 0 in update.getPrevRevision(), which is logged as the previous revision, marks a full
            // update. Only a full update makes the boards, agents and settings missing from update
            // get rebuilt further down with their flag set, and logged as deleted. Any other
            // update is a delta and never marks anything.
            if (update.hasPrevRevision() && update.getPrevRevision() == 0) {
                fullUpdate = true;
                log.info("full update, user=" + update.getUserId() + ", existing_revision="
                        + existing.getRevision() + ", new prev_revsion=" + update.getPrevRevision() + ", new revision="
                        + update.getRevision());
            }
    
            if (update.hasRevision()) {
                existing.setRevision(update.getRevision());
            }
            if (update.bt()) {
                existing.k(update.bu());
            }
            if (update.hasUserId()) {
                changes.setUserId(update.getUserId());
            }
            if (update.hasRevision()) {
                changes.setRevision(update.getRevision());
            }
            if (update.bt()) {
                changes.k(update.bu());
            }
            if (update.br()) {
                // changes takes existing.aD(), not a value from update. update.br() only decides
                // whether that copy happens.
                changes.j(existing.aD());
            }
    
            /* update user fields */
            if (update.bq() > existing.aB()) {         
                // Fields are applied only when update.bq() is strictly greater than existing.aB().
                // applyUserFields handles every field whether or not update carries it, so running
                // it for an older update would override newer local values. changes receives the
                // same fields so that it matches what existing took.
                applyUserFields(update, existing);
                applyUserFields(update, changes);
            }
    
            // Applied whenever update has entries here, with no revision check. existing receives
            // them through existing.N().
            if (update.ag() > 0) {
                existing.N().a(update.af());
                changes.a(update.af());
            }
    
            /* merge user boards */
            Set<Long> updateBoards = null;
            if (fullUpdate) {
                updateBoards = new HashSet<Long>();
            }
    
            // Boards are matched by sequence. An unknown board is added to both builders. A known
            // board is replaced when its own revision getRevision() is higher, or else when the nested getRevision()
            // inside getBoard() is higher. On a full update every incoming sequence is also collected for
            // the deletion pass.
            for (UserBoard userBoard : update.getUserBoardsList()) {
                long sequence = userBoard.getSequence();
                if (updateBoards != null) {
                    updateBoards.add(sequence);
                }
                UserBoard localBoard = findBySequence(existing.getUserBoardsList(), sequence);
                int index = existing.getUserBoardsList().indexOf(localBoard);
                // findBySequence binary-searches existing.getUserBoardsList(), so that list must be in ascending
                // sequence order. A board the search misses is added again as new.
                if (localBoard == null || index < 0) {
                    existing.addUserBoards(userBoard);
                    changes.addUserBoards(userBoard);
                } else {
                    /* check board update */
                    boolean updated = (localBoard.getRevision() < userBoard.getRevision());
                    if (!updated) {
                        if (userBoard.hasBoard()) {
                            if (localBoard.getBoard().getRevision() < userBoard.getBoard().getRevision()) {
                                updated = true;
                            }
                        }
                    }
    
                    if (updated) {
                        // existing keeps the board at the same index, built through
                        // localBoard.toBuilder(). changes receives userBoard exactly as it arrived.
                        existing.setUserBoards(index, localBoard.toBuilder().clear().mergeFrom(userBoard));
                        changes.addUserBoards(userBoard);
                    }
                } /* else */
            } /* for */
    
            /* delete removed boards */
            if (updateBoards != null) {
                UserBoard localBoard = null;
                // The count is read after the merge loop, so boards just added are included. They
                // are in updateBoards and are left alone. Entries are replaced in place and never
                // removed, so the count and positions stay valid throughout the loop.
                int localCount = existing.getUserBoardsCount();
                for (int i = 0; i < localCount; ++i) {
                    localBoard = existing.getUserBoards(i);
                    long sequence = localBoard.getSequence();
                    if (!updateBoards.contains(sequence)) {
                        log.info("user board deleted, sequence=" + sequence + ", name="
                                + ((localBoard.hasBoard() ? localBoard.getBoard().getName() : null)));
                        // The board is kept: a copy with setDeleted(true) takes its place, and the same
                        // copy goes to changes.
                        UserBoard.Builder userBoardBuilder = UserBoard.newBuilder();
                        userBoardBuilder.mergeFrom(localBoard);
                        userBoardBuilder.setDeleted(true);
                        UserBoard userBoard = userBoardBuilder.build();
                        existing.setUserBoards(i, userBoard);
                        changes.addUserBoards(userBoard);
                    }
                }
            }
    
            /* merge user resources */
            Vector<UserResource> remUResources = new Vector<UserResource>();
            Vector<UserResource> addUResources = new Vector<UserResource>();
            Map<Integer, UserResource> chgUResources = new HashMap<Integer, UserResource>();
            // User resources, tags, groups and categories are never marked deleted, even on a full
            // update; only boards, agents and settings are. remUResources ends up holding both new
            // and newer resources, and it is the list changes receives.
            mergeChildList(update.getUserResourcesList(), existing.getUserResourcesList(), addUResources, remUResources, chgUResources);
            // Only new resources go to existing here. The indices in chgUResources were taken from
            // existing.getUserResourcesList() before this call.
            existing.addAllUserResources(addUResources);
            for (Integer i : chgUResources.keySet()) {
                UserResource userResource = chgUResources.get(i);
                existing.setUserResources(i.intValue(), userResource);
            }
            changes.addAllUserResources(remUResources);
    
            /* merge user tags */
            Vector<UserTag> remUTags = new Vector<UserTag>();
            Vector<UserTag> addUTags = new Vector<UserTag>();
            Map<Integer, UserTag> chgUTags = new HashMap<Integer, UserTag>();
            mergeChildList(update.getUserTagsList(), existing.getUserTagsList(), addUTags, remUTags, chgUTags);
            existing.addAllUserTags(addUTags);
            for (Integer i : chgUTags.keySet()) {
                UserTag userTag = chgUTags.get(i);
                existing.setUserTags(i.intValue(), userTag);
            }
            changes.addAllUserTags(remUTags);
    
            /* merge user agents */
            Set<Long> updateAgents = null;
            if (fullUpdate) {
                updateAgents = new HashSet<Long>();
            }
            // Agents follow the board rule: their own revision getRevision() decides first, and the nested
            // getRevision() inside getAgent() decides next.
            for (UserAgent userAgent : update.getUserAgentsList()) {
                long sequence = userAgent.getSequence();
                if (updateAgents != null) {
                    updateAgents.add(sequence);
                }
                UserAgent localAgent = findBySequence(existing.getUserAgentsList(), sequence);
                int index = existing.getUserAgentsList().indexOf(localAgent);
                if (localAgent == null || index < 0) {
                    existing.addUserAgents(userAgent);
                    changes.addUserAgents(userAgent);
                } else {
                    /* check agent update */
                    boolean updated = (localAgent.getRevision() < userAgent.getRevision());
                    if (!updated) {
                        if (userAgent.hasAgent()) {
                            if (localAgent.getAgent().getRevision() < userAgent.getAgent().getRevision()) {
                                updated = true;
                            }
                        }
                    }
    
                    if (updated) {
                        existing.setUserAgents(index, localAgent.toBuilder().clear().mergeFrom(userAgent));
                        changes.addUserAgents(userAgent);
                    }
                } /* else */
            } /* for */
    
            /* delete removed agents */
            if (updateAgents != null) {
                UserAgent localAgent = null;
                // The count includes agents added above. Replacement in place keeps every position
                // valid.
                int localCount = existing.getUserAgentsCount();
                for (int i = 0; i < localCount; ++i) {
                    localAgent = existing.getUserAgents(i);
                    long sequence = localAgent.getSequence();
                    if (!updateAgents.contains(sequence)) {
                        log.info("user agent deleted, sequence=" + sequence + ", name="
                                + ((localAgent.hasAgent() ? localAgent.getAgent().getName() : null)));
                        UserAgent.Builder userAgentBuilder = UserAgent.newBuilder();
                        userAgentBuilder.mergeFrom(localAgent);
                        userAgentBuilder.setDeleted(true);
                        UserAgent userAgent = userAgentBuilder.build();
                        existing.setUserAgents(i, userAgent);
                        changes.addUserAgents(userAgent);
                    }
                }
            }
    
            /* merge user groups */
            Vector<UserGroup> remUGroups = new Vector<UserGroup>();
            Vector<UserGroup> addUGroups = new Vector<UserGroup>();
            Map<Integer, UserGroup> chgUGroups = new HashMap<Integer, UserGroup>();
            mergeChildList(update.getUserGroupsList(), existing.getUserGroupsList(), addUGroups, remUGroups, chgUGroups);
            existing.addAllUserGroups(addUGroups);
            for (Integer i : chgUGroups.keySet()) {
                UserGroup userGroup = chgUGroups.get(i);
                existing.setUserGroups(i.intValue(), userGroup);
            }
            changes.addAllUserGroups(remUGroups);
    
            /* merge user board categories */
            Vector<UserBoardCategory> remUBCats = new Vector<UserBoardCategory>();
            Vector<UserBoardCategory> addUBCats = new Vector<UserBoardCategory>();
            Map<Integer, UserBoardCategory> chgUBCats = new HashMap<Integer, UserBoardCategory>();
            mergeChildList(update.getUserBoardCategoriesList(), existing.getUserBoardCategoriesList(), addUBCats, remUBCats, chgUBCats);
            existing.addAllUserBoardCategories(addUBCats);
            for (Integer i : chgUBCats.keySet()) {
                UserBoardCategory userBoardCategory = chgUBCats.get(i);
                existing.setUserBoardCategories(i.intValue(), userBoardCategory);
            }
            changes.addAllUserBoardCategories(remUBCats);
    
            /* merge user settings */
            Set<Long> updateSettings = null;
            if (fullUpdate) {
                updateSettings = new HashSet<Long>();
            }

            // Settings are examined only when update carries at least one. The deletion pass sits
            // inside this check, so a full update with no settings leaves every local setting
            // unmarked.
            if (update.getUserSettingsCount() > 0) {
                for (UserSetting userSetting : update.getUserSettingsList()) {
                    long sequence = userSetting.getSequence();
                    if (updateSettings != null) {
                        updateSettings.add(sequence);
                    }
                    UserSetting localSetting = findBySequence(existing.getUserSettingsList(), sequence);
                    int index = existing.getUserSettingsList().indexOf(localSetting);
                    if (localSetting == null || index < 0) {
                        existing.addUserSettings(userSetting);
                        changes.addUserSettings(userSetting);
                    } else {
                        /* check setting update */
                        if (localSetting.getRevision() < userSetting.getRevision()) {
                            // Settings have no nested revision, so only getRevision() decides.
                            existing.setUserSettings(index, localSetting.toBuilder().clear().mergeFrom(userSetting));
                            changes.addUserSettings(userSetting);
                        }
                    } /* else */
                } /* for */
    
                /* delete removed settings */
                if (updateSettings != null) {
                    UserSetting localSetting = null;
                    int localCount = existing.getUserSettingsCount();
                    for (int i = 0; i < localCount; ++i) {
                        localSetting = existing.getUserSettings(i);
                        long sequence = localSetting.getSequence();
                        if (!updateSettings.contains(sequence)) {
                            // The same in-place marking used for boards, setDeleted(true), except that
                            // settings are not logged.
                            UserSetting.Builder userSettingBuilder = UserSetting.newBuilder();
                            userSettingBuilder.mergeFrom(localSetting);
                            userSettingBuilder.setDeleted(true);
                            UserSetting userSetting = userSettingBuilder.build();
                            existing.setUserSettings(i, userSetting);
                            changes.addUserSettings(userSetting);
                        }
                    }
                }
            }
        }
    }

    /*
     * Update existing user from update for user fields
     */
    public static void applyUserFields(final ClientInfo update,
            final ClientInfo.Builder existing) {
        /* update user fields */
        if (update.hasName()) {
            // For each field, update's value is either copied or, when update does not carry it,
            // the paired call runs on existing. As a result, every listed field follows update
            // whether it is set or not. Callers run this only when update.bq() is newer. The last
            // pair, bp()/bq(), writes that compared value itself.
            existing.setName(update.getName());
        } else {
            existing.clearName();
        }
        if (update.hasFirstName()) {
            existing.setFirstName(update.getFirstName());
        } else {
            existing.clearFirstName();
        }
        if (update.hasLastName()) {
            existing.setLastName(update.getLastName());
        } else {
            existing.clearLastName();
        }
        if (update.hasType()) {
            existing.setType(update.getType());
        } else {
            existing.clearType();
        }
        if (update.hasPhoneNumber()) {
            existing.setPhoneNumber(update.getPhoneNumber());
        } else {
            existing.clearPhoneNumber();
        }
        if (update.hasOnline()) {
            existing.setOnline(update.getOnline());
        } else {
            existing.clearOnline();
        }
        if (update.hasOsType()) {
            existing.setOsType(update.getOsType());
        } else {
            existing.clearOsType();
        }
        if (update.hasDisabled()) {
            existing.setDisabled(update.getDisabled());
        } else {
            existing.clearDisabled();
        }
        if (update.hasEmail()) {
            existing.setEmail(update.getEmail());
        } else {
            existing.clearEmail();
        }
        if (update.hasFacebookId()) {
            existing.setFacebookId(update.getFacebookId());
        } else {
            existing.clearFacebookId();
        }
        if (update.hasUniqueId()) {
            existing.setUniqueId(update.getUniqueId());
        } else {
            existing.clearUniqueId();
        }
        if (update.hasAppleDeviceToken()) {
            existing.setAppleDeviceToken(update.getAppleDeviceToken());
        } else {
            existing.clearAppleDeviceToken();
        }
        if (update.hasAgentUserId()) {
            existing.setAgentUserId(update.getAgentUserId());
        } else {
            existing.clearAgentUserId();
        }
        if (update.hasForceId()) {
            existing.setForceId(update.getForceId());
        } else {
            existing.clearForceId();
        }
        if (update.hasEmailVerified()) {
            existing.setEmailVerified(update.getEmailVerified());
        } else {
            existing.clearEmailVerified();
        }

        if (update.hasEnableDigestEmails()) {
            existing.setEnableDigestEmails(update.getEnableDigestEmails());
        } else {
            existing.clearEnableDigestEmails();
        }

        if (update.hasTimezone()) {
            existing.setTimezone(update.getTimezone());
        } else {
            existing.clearTimezone();
        }

        if (update.hasPicture()) {
            existing.setPicture(update.getPicture());
        } else {
            existing.clearPicture();
        }

        if (update.hasPicture2X()) {
            existing.setPicture2X(update.getPicture2X());
        } else {
            existing.clearPicture2X();
        }

        if (update.hasPicture4X()) {
            existing.setPicture4X(update.getPicture4X());
        } else {
            existing.clearPicture4X();
        }

        if (update.hasLevel()) {
            existing.setLevel(update.getLevel());
        } else {
            existing.clearLevel();
        }

        if (update.bp()) {
            existing.i(update.bq());
        } else {
            existing.aC();
        }
    }

    /*
     * Merge all children items of T1 type from list update to list local: new items go to
     * changes, new and updated items go to dangling, and rebuilt local items go to replacable.
     */
    public static <T1 extends GeneratedMessageV3, T2 extends GeneratedMessageV3> void mergeChildList(
            final List<T1> update, final List<T2> local, final List<T1> changes,
            List<T1> dangling, final Map<Integer, T2> replacable) {
        // Callers pass their add list as changes and their rem list as dangling. As a result,
        // changes receives only the items that are new to local, and the caller hands that list to
        // the local builder. dangling collects new and newer items alike, and it is the list the
        // caller hands to its changes builder. local is only read here, so every index stored in
        // replacable is a position in local as it was searched. Example: local holds sequences 3
        // and 5, both at revision 2, and the update holds 5 at revision 4 and 9 at revision 1.
        // Sequence 9 goes to both lists. Sequence 5 goes to dangling only, and its rebuilt copy is
        // stored under key 1.
        for (int i = 0; i < update.size(); ++i) {
            T1 item = update.get(i);
            Object sequence = fieldValue(item, MC_FIELD_SEQUENCE);
            Object revision = fieldValue(item, MC_FIELD_REVISION);
            // fieldValue returns null for types it does not list, so items of such a type read as
            // sequence 0 and revision 0. A non-null value must unbox as a Long, otherwise this
            // cast throws ClassCastException.
            long sequenceNumber = (sequence == null) ? 0 : (long) sequence;
            long revisionNumber = (revision == null) ? 0 : (long) revision;
            // findBySequence is a binary search, so local must be in ascending sequence order. An
            // item that sits out of order is missed and treated as new, and it is collected a
            // second time.
            T2 local_item = findBySequence(local, sequenceNumber);
            int index = local.indexOf(local_item);

            if (local_item == null || index < 0) {
                // new item added.
                changes.add(item);
                // Because local is not updated while the loop runs, two update items carrying the
                // same unknown sequence are both collected.
                dangling.add(item);
            } else {
                /* item exists */
                Object local_revision = fieldValue(local_item, MC_FIELD_REVISION);
                long local_revision_number = (local_revision == null) ? 0 : (long) local_revision;

                // Only a strictly higher revision counts. An equal revision, as when the same
                // update is delivered twice, leaves the item untouched. A missing revision reads
                // as 0, so an item without a revision never replaces anything.
                if (local_revision_number < revisionNumber) {
                    /* item updated */
                    GeneratedMessageV3.Builder item_builder = (GeneratedMessageV3.Builder) local_item.toBuilder();
                    item_builder.mergeFrom(item);
                    dangling.add(item);
                    // The stored value is the build from local_item.toBuilder() after mergeFrom() has been given
                    // the update item; it is not the bare update item. The unchecked cast relies
                    // on that build returning T2.
                    replacable.put(index, (T2) item_builder.build());
                }
            } /* else */
        } /* for */
    }

    /*
     * Update existing board from update for changes
     */
    public static void mergeBoard(final RequestMessage update,
            final RequestMessage.Builder existing, final RequestMessage.Builder changes) {
        // Merges a board update, using the same full-replacement test as mergeUser applied to this
        // type's members. The full-replacement branch comes before any revision check, so it
        // applies whatever revision update carries.
        if (existing.getDeleted() || update.getDeleted() || !existing.hasBoardId() || existing.getBoardId().length() == 0) {
            /* full update scenario */
            existing.clear();
            existing.mergeFrom(update);
            changes.mergeFrom(update);
        } else {
            /* check incoming update revision */
            if (!update.hasRevision()) {
                /* no update changes */
                log.info("no changes, board_id=" + update.getBoardId() + ", existing revision="
                        + existing.getRevision());
                // When update.hasRevision() is false, neither builder is touched, so changes stays exactly
                // as the caller passed it.
                return;
            }
            // Both logs are informational only. A previous revision of 0 is logged as a full
            // update. A previous revision that differs from existing.getRevision() is logged as a partial
            // update and is then merged like any other.
            if (update.hasPrevRevision() && update.getPrevRevision() == 0) {
                log.info("got full update, board_id=" + update.getBoardId() + ", existing revision="
                        + existing.getRevision() + ", pre revision=" + update.getPrevRevision() + ", new revision="
                        + update.getRevision());
            } else if (update.hasPrevRevision() && update.getPrevRevision() != existing.getRevision()) {
                log.info("got part update, board_id=" + update.getBoardId() + ", existing revision="
                        + existing.getRevision() + ", pre revision=" + update.getPrevRevision() + ", new revision="
                        + update.getRevision());
            }

            // Only a strictly higher revision is applied, and this check runs before any builder
            // is written. Example: with existing at 12, an update at 12 or 11 is dropped, while an
            // update at 13 is merged and existing moves to 13.
            if (update.getRevision() <= existing.getRevision()) {
                /* old revision or already applied */
                log.info("old or duplicate update, board_id=" + update.getBoardId() + ", existing revision="
                        + existing.getRevision() + ", pre revision=" + update.getPrevRevision() + ", new revision="
                        + update.getRevision());
                return;
            }

            // changes always carries update's getBoardId() and m() and the new revision, even when none of
            // the parts below adds anything.
            changes.setBoardId(update.getBoardId());
            changes.b(update.m());
            // The revision is raised before the parts are merged. An exception partway through
            // therefore leaves existing at the new revision with only some parts applied.
            existing.setRevision(update.getRevision());
            existing.r(update.aS());
            changes.setRevision(update.getRevision());
            changes.r(update.aS());

            /* update board fields */
            if (update.aM() > existing.Z()) {
                // Fields are applied only when update.aM() is strictly greater than existing.Z().
                // applyBoardFields writes aM() itself through the aL()/aM() pair.
                applyBoardFields(update, existing);
                applyBoardFields(update, changes);
            }

            /* update pages */
            for (AssigneeMessage page : update.getPagesList()) {
                // Pages are matched by sequence with binary search, so existing.getPagesList() must stay in
                // ascending order. A newer page is merged through mergePage rather than replaced
                // outright. changes receives only the page delta that mergePage builds.
                long sequence = page.getSequence();
                AssigneeMessage local_page = findBySequence(existing.getPagesList(), sequence);
                int index = existing.getPagesList().indexOf(local_page);
                if (local_page == null || index < 0) {
                    /* page added */
                    existing.addPages(page);
                    changes.addPages(page);
                } else {
                    /* check page revision */
                    if (local_page.getRevision() < page.getRevision()) {
                        // ex_page_builder starts from local_page. ch_page_builder starts empty and
                        // receives only what mergePage records.
                        AssigneeMessage.Builder ex_page_builder = AssigneeMessage.newBuilder(local_page);
                        AssigneeMessage.Builder ch_page_builder = AssigneeMessage.newBuilder();
                        mergePage(page, ex_page_builder, ch_page_builder);
                        existing.setPages(index, local_page.toBuilder().clear().mergeFrom(ex_page_builder.build()));
                        changes.addPages(ch_page_builder.build());
                    }
                } /* else */
            }

            /* update todos */
            for (TodoUpdate todo : update.getTodosList()) {
                long sequence = todo.getSequence();
                TodoUpdate local_todo = findBySequence(existing.getTodosList(), sequence);
                int index = existing.getTodosList().indexOf(local_todo);
                if (local_todo == null || index < 0) {
                    /* todo added */
                    existing.addTodos(todo);
                    changes.addTodos(todo);
                } else {
                    /* check todo revision */
                    if (local_todo.getRevision() < todo.getRevision()) {
                        TodoUpdate.Builder ex_todo_builder = TodoUpdate.newBuilder(local_todo);
                        TodoUpdate.Builder ch_todo_builder = TodoUpdate.newBuilder();
                        mergeTodo(todo, ex_todo_builder, ch_todo_builder);
                        existing.setTodos(index, local_todo.toBuilder().clear().mergeFrom(ex_todo_builder.build()));
                        changes.addTodos(ch_todo_builder.build());
                    }
                } /* else */
            }

            /* update board resources */
            Vector<BoardResource> remPatchs = new Vector<BoardResource>();
            Vector<BoardResource> addPatchs = new Vector<BoardResource>();
            Map<Integer, BoardResource> chgPatchs = new HashMap<Integer, BoardResource>();
            // The seven child lists below all follow one pattern: new items go to existing, new
            // and newer items go to changes, and nothing is marked deleted. Every local list must
            // be in ascending sequence order.
            mergeChildList(update.getBoardResourcesList(), existing.getBoardResourcesList(), addPatchs, remPatchs, chgPatchs);
            existing.addAllBoardResources(addPatchs);
            for (Integer i : chgPatchs.keySet()) {
                BoardResource boardResource = chgPatchs.get(i);
                existing.setBoardResources(i.intValue(), boardResource);
            }
            changes.addAllBoardResources(remPatchs);

            /* update board tags */
            Vector<BoardTag> remPTags = new Vector<BoardTag>();
            Vector<BoardTag> addPTags = new Vector<BoardTag>();
            Map<Integer, BoardTag> chgPTags = new HashMap<Integer, BoardTag>();
            mergeChildList(update.getBoardTagsList(), existing.getBoardTagsList(), addPTags, remPTags, chgPTags);
            existing.addAllBoardTags(addPTags);
            for (Integer i : chgPTags.keySet()) {
                BoardTag boardTag = chgPTags.get(i);
                existing.setBoardTags(i.intValue(), boardTag);
            }
            changes.addAllBoardTags(remPTags);

            /* update board users */
            Vector<BoardUser> remBUsers = new Vector<BoardUser>();
            Vector<BoardUser> addBUsers = new Vector<BoardUser>();
            Map<Integer, BoardUser> chgBUsers = new HashMap<Integer, BoardUser>();
            mergeChildList(update.getBoardUsersList(), existing.getBoardUsersList(), addBUsers, remBUsers, chgBUsers);
            existing.addAllBoardUsers(addBUsers);
            for (Integer i : chgBUsers.keySet()) {
                BoardUser boardUser = chgBUsers.get(i);
                existing.setBoardUsers(i.intValue(), boardUser);
            }
            changes.addAllBoardUsers(remBUsers);

            /* update board sessions */
            Vector<BoardSession> remBSessions = new Vector<BoardSession>();
            Vector<BoardSession> addBSessions = new Vector<BoardSession>();
            Map<Integer, BoardSession> chgBSessions = new HashMap<Integer, BoardSession>();
            mergeChildList(update.getBoardSessionsList(), existing.getBoardSessionsList(), addBSessions, remBSessions, chgBSessions);
            existing.addAllBoardSessions(addBSessions);
            for (Integer i : chgBSessions.keySet()) {
                BoardSession boardSession = chgBSessions.get(i);
                existing.setBoardSessions(i.intValue(), boardSession);
            }
            changes.addAllBoardSessions(remBSessions);

            /* update board feeds */
            Vector<ObjectFeed> remBFeeds = new Vector<ObjectFeed>();
            Vector<ObjectFeed> addBFeeds = new Vector<ObjectFeed>();
            Map<Integer, ObjectFeed> chgBFeeds = new HashMap<Integer, ObjectFeed>();
            mergeChildList(update.getBoardFeedsList(), existing.getBoardFeedsList(), addBFeeds, remBFeeds, chgBFeeds);
            existing.addAllBoardFeeds(addBFeeds);
            for (Integer i : chgBFeeds.keySet()) {
                ObjectFeed objectFeed = chgBFeeds.get(i);
                existing.setBoardFeeds(i.intValue(), objectFeed);
            }
            changes.addAllBoardFeeds(remBFeeds);

            /* merge reference messages */
            Vector<ReferenceMessage> remRefMessages = new Vector<ReferenceMessage>();
            Vector<ReferenceMessage> addRefMessages = new Vector<ReferenceMessage>();
            Map<Integer, ReferenceMessage> chgRefMessages = new HashMap<Integer, ReferenceMessage>();
            mergeChildList(update.getReferencesList(), existing.getReferencesList(), addRefMessages, remRefMessages,
                    chgRefMessages);
            existing.addAllReferences(addRefMessages);
            for (Integer i : chgRefMessages.keySet()) {
                ReferenceMessage refMsg = chgRefMessages.get(i);
                existing.setReferences(i.intValue(), refMsg);
            }
            changes.addAllReferences(remRefMessages);

            /* merge view tokens */
            Vector<BoardViewToken> remViewTokens = new Vector<BoardViewToken>();
            Vector<BoardViewToken> addViewTokens = new Vector<BoardViewToken>();
            Map<Integer, BoardViewToken> chgViewTokens = new HashMap<Integer, BoardViewToken>();
            mergeChildList(update.getBoardViewTokensList(), existing.getBoardViewTokensList(), addViewTokens, remViewTokens, chgViewTokens);
            existing.addAllBoardViewTokens(addViewTokens);
            for (Integer i : chgViewTokens.keySet()) {
                BoardViewToken viewToken = chgViewTokens.get(i);
                existing.setBoardViewTokens(i.intValue(), viewToken);
            }
            changes.addAllBoardViewTokens(remViewTokens);

            /* merge comments */
            Vector<CommentMessage> remCommentes = new Vector<CommentMessage>();
            Vector<CommentMessage> addCommentes = new Vector<CommentMessage>();
            Map<Integer, CommentMessage> chgCommentes = new HashMap<Integer, CommentMessage>();
            mergeChildList(update.getCommentsList(), existing.getCommentsList(), addCommentes, remCommentes, chgCommentes);
            existing.addAllComments(addCommentes);
            for (Integer i : chgCommentes.keySet()) {
                CommentMessage comment = chgCommentes.get(i);
                existing.setComments(i.intValue(), comment);
            }
            changes.addAllComments(remCommentes);
        } /* else */
    }

    /*
     * Merge local todo with patch for changes
     */
    private static void mergeTodo(final TodoUpdate update, final TodoUpdate.Builder existing,
            final TodoUpdate.Builder changes) {
        // Has the same shape as mergePage. The whole update replaces the contents when
        // existing.getDeleted() or update.getDeleted() is set, or when existing.getSequence() is 0. mergeBoard calls this
        // only after finding a higher getRevision(), so no revision check is repeated here.
        if (existing.getDeleted() || update.getDeleted() || existing.getSequence() == 0) {
            /* full update scenario */
            existing.clear();
            existing.mergeFrom(update);
            changes.mergeFrom(update);
        } else {
            /* merge update */
            changes.setSequence(update.getSequence());
            changes.setClientUuid(update.getClientUuid());
            // existing takes the new getRevision() and ag() before the lists are merged, and changes
            // receives the same values.
            existing.setRevision(update.getRevision());
            existing.j(update.ag());
            changes.setRevision(update.getRevision());
            changes.j(update.ag());

            /* update todo fields */
            if (update.aa() > existing.Q()) {
                // Applied only when update.aa() is strictly greater than existing.Q().
                // applyTodoFields writes aa() itself through the Z()/aa() pair.
                applyTodoFields(update, existing);
                applyTodoFields(update, changes);
            }

            /* update todo patchs */
            Vector<BoardResource> remPatchs = new Vector<BoardResource>();
            Vector<BoardResource> addPatchs = new Vector<BoardResource>();
            Map<Integer, BoardResource> chgPatchs = new HashMap<Integer, BoardResource>();
            mergeChildList(update.getResourcesList(), existing.getResourcesList(), addPatchs, remPatchs, chgPatchs);
            existing.addAllResources(addPatchs);
            for (Integer i : chgPatchs.keySet()) {
                BoardResource boardResource = chgPatchs.get(i);
                existing.setResources(i.intValue(), boardResource);
            }
            changes.addAllResources(remPatchs);

            /* update todo messages */
            Vector<TodoMessage> remTodoMsgs = new Vector<TodoMessage>();
            Vector<TodoMessage> addTodoMsgs = new Vector<TodoMessage>();
            Map<Integer, TodoMessage> chgTodoMsgs = new HashMap<Integer, TodoMessage>();
            mergeChildList(update.getTodosList(), existing.getTodosList(), addTodoMsgs, remTodoMsgs, chgTodoMsgs);
            existing.addAllTodos(addTodoMsgs);
            for (Integer i : chgTodoMsgs.keySet()) {
                TodoMessage todoMsg = chgTodoMsgs.get(i);
                existing.setTodos(i.intValue(), todoMsg);
            }
            changes.addAllTodos(remTodoMsgs);

            /* update todo comments */
            Vector<CommentMessage> remTodoCommentes = new Vector<CommentMessage>();
            Vector<CommentMessage> addTodoCommentes = new Vector<CommentMessage>();
            Map<Integer, CommentMessage> chgTodoCommentes = new HashMap<Integer, CommentMessage>();
            mergeChildList(update.getCommentsList(), existing.getCommentsList(), addTodoCommentes, remTodoCommentes,
                    chgTodoCommentes);
            existing.addAllComments(addTodoCommentes);
            for (Integer i : chgTodoCommentes.keySet()) {
                CommentMessage todoComment = chgTodoCommentes.get(i);
                existing.setComments(i.intValue(), todoComment);
            }
            changes.addAllComments(remTodoCommentes);

            /* update reminder messages */
            Vector<ReminderMessage> remRemMsgs = new Vector<ReminderMessage>();
            Vector<ReminderMessage> addRemMsgs = new Vector<ReminderMessage>();
            Map<Integer, ReminderMessage> chgRemMsgs = new HashMap<Integer, ReminderMessage>();
            mergeChildList(update.getRemindersList(), existing.getRemindersList(), addRemMsgs, remRemMsgs, chgRemMsgs);
            existing.addAllReminders(addRemMsgs);
            for (Integer i : chgRemMsgs.keySet()) {
                ReminderMessage remMsg = chgRemMsgs.get(i);
                existing.setReminders(i.intValue(), remMsg);
            }
            changes.addAllReminders(remRemMsgs);
        } /* else */
    }

    /**
     * Uses the same copy-or-pair rule as applyUserFields: a field update does not carry is not
     * kept from existing. updateBoardTodoOffline does the opposite and copies only the fields that
     * are set.
     */
    private static void applyTodoFields(final TodoUpdate update, final TodoUpdate.Builder existing) {
        if (update.hasClientUuid()) {
            existing.setClientUuid(update.getClientUuid());
        } else {
            existing.clearClientUuid();
        }
        if (update.m()) {
            existing.a(update.n());
        } else {
            existing.m();
        }

        if (update.i()) {
            existing.a(update.j());
        } else {
            existing.j();
        }

        if (update.s()) {
            existing.a(update.t());
        } else {
            existing.s();
        }

        if (update.E()) {
            existing.b(update.F());
        } else {
            existing.C();
        }

        if (update.G()) {
            existing.c(update.H());
        } else {
            existing.F();
        }

        if (update.p()) {
            existing.b(update.q());
        } else {
            existing.p();
        }

        if (update.u()) {
            existing.b(update.v());
        } else {
            existing.v();
        }

        if (update.y()) {
            existing.d(update.z());
        } else {
            existing.z();
        }

        if (update.af()) {
            existing.j(update.ag());
        } else {
            existing.V();
        }

        if (update.w()) {
            existing.c(update.x());
        } else {
            existing.y();
        }

        if (update.Z()) {
            existing.h(update.aa());
        } else {
            existing.R();
        }
    }

    /*
     * Update existing board from update for properties or fields.
     */
    public static void applyBoardFields(final RequestMessage update,
            final RequestMessage.Builder existing) {
        // Applies the copy-or-pair rule to the board fields. The aL()/aM() pair writes the value
        // that mergeBoard compares with Z().
        if (update.hasName()) {
            existing.setName(update.getName());
        } else {
            existing.clearName();
        }

        if (update.F()) {
            existing.d(update.G());
        } else {
            existing.v();
        }

        if (update.o()) {
            existing.a(update.p());
        } else {
            existing.m();
        }

        if (update.K()) {
            existing.a(update.L());
        } else {
            existing.x();
        }

        if (update.X()) {
            existing.f(update.Y());
        } else {
            existing.E();
        }

        if (update.P()) {
            existing.b(update.Q());
        } else {
            existing.z();
        }

        if (update.R()) {
            existing.c(update.S());
        } else {
            existing.B();
        }

        if (update.T()) {
            existing.d(update.U());
        } else {
            existing.D();
        }

        if (update.aL()) {
            existing.o(update.aM());
        } else {
            existing.aa();
        }

        if (update.q()) {
            existing.b(update.r());
        } else {
            existing.n();
        }

        if (update.u()) {
            existing.d(update.v());
        } else {
            existing.o();
        }

        if (update.A()) {
            existing.g(update.B());
        } else {
            existing.p();
        }

        if (update.T()) {
            existing.d(update.U());
        } else {
            existing.D();
        }
    }

    /*
     * Merge local page with patch for changes
     */
    public static void mergePage(final AssigneeMessage patch, final AssigneeMessage.Builder existing,
            final AssigneeMessage.Builder changes) {
        // The whole patch replaces the contents when existing.getDeleted() or patch.getDeleted() is set, or when
        // existing.getSequence() is 0. diffPageFields compares both getSequence() values, and getSequence() is the value
        // fieldValue reads as a page's sequence.
        if (existing.getDeleted() || patch.getDeleted() || existing.getSequence() == 0) {
            /* full update scenario */
            existing.clear();
            existing.mergeFrom(patch);
            changes.mergeFrom(patch);
        } else {
            /* merge update */
            changes.setSequence(patch.getSequence());
            changes.setClientUuid(patch.getClientUuid());
            existing.setRevision(patch.getRevision());
            existing.s(patch.aX());
            changes.setRevision(patch.getRevision());
            changes.s(patch.aX());

            /* update page fields */
            if (patch.aR() > existing.ah()) {
                // Applied only when patch.aR() is strictly greater than existing.ah(). The
                // aQ()/aR() pair in applyPageFields writes that value.
                applyPageFields(patch, existing);
                applyPageFields(patch, changes);
            }

            /* update page elements */
            for (PageElementMessage pe : patch.getElementList()) {
                // Elements are matched by sequence getSequence() with binary search, so existing.getElementList() must be
                // in ascending order. A newer element, judged by getRevision(), goes through
                // mergePageElement.
                long sequence = pe.getSequence();
                PageElementMessage local_pe = findBySequence(existing.getElementList(), sequence);
                int index = existing.getElementList().indexOf(local_pe);
                if (local_pe == null || index < 0) {
                    /* page element added */
                    existing.addElement(pe);
                    changes.addElement(pe);
                } else {
                    /* check page element revision */
                    if (local_pe.getRevision() < pe.getRevision()) {
                        PageElementMessage.Builder ex_pe_builder = PageElementMessage.newBuilder(local_pe);
                        PageElementMessage.Builder ch_pe_builder = PageElementMessage.newBuilder();
                        mergePageElement(pe, ex_pe_builder, ch_pe_builder);
                        existing.setElement(index, local_pe.toBuilder().clear().mergeFrom(ex_pe_builder.build()));
                        changes.addElement(ch_pe_builder.build());
                    }
                } /* else */
            } /* for */

            /* merge page resources */
            Vector<BoardResource> remPatchs = new Vector<BoardResource>();
            Vector<BoardResource> addPatchs = new Vector<BoardResource>();
            Map<Integer, BoardResource> chgPatchs = new HashMap<Integer, BoardResource>();
            // Resources, tags and comments follow the child-list pattern. They are never marked
            // deleted here.
            mergeChildList(patch.getPageResourcesList(), existing.getPageResourcesList(), addPatchs, remPatchs, chgPatchs);
            existing.addAllPageResources(addPatchs);
            for (Integer i : chgPatchs.keySet()) {
                BoardResource boardResource = chgPatchs.get(i);
                existing.setPageResources(i.intValue(), boardResource);
            }
            changes.addAllPageResources(remPatchs);

            /* merge page tags */
            Vector<BoardTag> remBTags = new Vector<BoardTag>();
            Vector<BoardTag> addBTags = new Vector<BoardTag>();
            Map<Integer, BoardTag> chgBTags = new HashMap<Integer, BoardTag>();
            mergeChildList(patch.getPageTagsList(), existing.getPageTagsList(), addBTags, remBTags, chgBTags);
            existing.addAllPageTags(addBTags);
            for (Integer i : chgBTags.keySet()) {
                BoardTag boardTag = chgBTags.get(i);
                existing.setPageTags(i.intValue(), boardTag);
            }
            changes.addAllPageTags(remBTags);

            /* merge page comments */
            Vector<CommentMessage> remCommentes = new Vector<CommentMessage>();
            Vector<CommentMessage> addCommentes = new Vector<CommentMessage>();
            Map<Integer, CommentMessage> chgCommentes = new HashMap<Integer, CommentMessage>();
            mergeChildList(patch.getCommentsList(), existing.getCommentsList(), addCommentes, remCommentes, chgCommentes);
            existing.addAllComments(addCommentes);
            for (Integer i : chgCommentes.keySet()) {
                CommentMessage comment = chgCommentes.get(i);
                existing.setComments(i.intValue(), comment);
            }
            changes.addAllComments(remCommentes);
        } /* else */
    }

    /*
     * Update existing page from patch for properties or fields.
     */
    public static void applyPageFields(final AssigneeMessage update,
            final AssigneeMessage.Builder existing) {
        // Applies the copy-or-pair rule to page fields. The aQ()/aR() pair writes the value that
        // mergePage compares with ah().
        if (update.hasClientUuid()) {
            existing.setClientUuid(update.getClientUuid());
        } else {
            existing.clearClientUuid();
        }

        if (update.k()) {
            existing.a(update.l());
        } else {
            existing.m();
        }

        if (update.i()) {
            existing.a(update.j());
        } else {
            existing.j();
        }

        if (update.n()) {
            existing.b(update.o());
        } else {
            existing.p();
        }

        if (update.s()) {
            existing.c(update.t());
        } else {
            existing.u();
        }

        if (update.v()) {
            existing.d(update.w());
        } else {
            existing.x();
        }

        if (update.y()) {
            existing.b(update.z());
        } else {
            existing.z();
        }

        if (update.A()) {
            existing.e(update.B());
        } else {
            existing.C();
        }

        if (update.O()) {
            existing.f(update.P());
        } else {
            existing.H();
        }

        if (update.R()) {
            existing.g(update.S());
        } else {
            existing.J();
        }

        if (update.U()) {
            existing.a(update.V());
        } else {
            existing.L();
        }

        if (update.Y()) {
            existing.f(update.Z());
        } else {
            existing.N();
        }

        if (update.aa()) {
            existing.g(update.ab());
        } else {
            existing.P();
        }

        if (update.ac()) {
            existing.h(update.ad());
        } else {
            existing.R();
        }

        if (update.aw()) {
            existing.k(update.ax());
        } else {
            existing.T();
        }

        if (update.ay()) {
            existing.l(update.az());
        } else {
            existing.V();
        }

        if (update.aA()) {
            existing.k(update.aB());
        } else {
            existing.Y();
        }

        if (update.aD()) {
            existing.m(update.aE());
        } else {
            existing.aa();
        }

        if (update.aQ()) {
            existing.q(update.aR());
        } else {
            existing.ai();
        }
    }

    /*
     * Update existing page element from push update
     */
    public static void mergePageElement(final PageElementMessage patch,
            final PageElementMessage.Builder existing, final PageElementMessage.Builder changes) {
        // The whole patch replaces the contents when existing.getDeleted() or patch.getDeleted() is set, or when
        // existing.getSequence() is 0. mergePage calls this only after finding a higher getRevision().
        if (existing.getDeleted() || patch.getDeleted() || existing.getSequence() == 0) {
            /* full update scenario */
            existing.clear();
            existing.mergeFrom(patch);
            changes.mergeFrom(patch);
        } else {
            // changes always carries getSequence() and getClientUuid(), which fieldValue reads as an element's sequence
            // and client uuid.
            changes.setSequence(patch.getSequence());
            changes.setClientUuid(patch.getClientUuid());
            existing.setRevision(patch.getRevision());
            existing.g(patch.N());
            changes.setRevision(patch.getRevision());
            changes.g(patch.N());

            /* update page element fields */
            if (patch.H() > existing.t()) {
                // Applied only when patch.H() is strictly greater than existing.t(). The G()/H()
                // pair in applyPageElementFields writes that value.
                applyPageElementFields(patch, existing);
                applyPageElementFields(patch, changes);
            }

            /* merge tags */
            Vector<BoardTag> remBTags = new Vector<BoardTag>();
            Vector<BoardTag> addBTags = new Vector<BoardTag>();
            Map<Integer, BoardTag> chgBTags = new HashMap<Integer, BoardTag>();
            mergeChildList(patch.getTagsList(), existing.getTagsList(), addBTags, remBTags, chgBTags);
            existing.addAllTags(addBTags);
            for (Integer i : chgBTags.keySet()) {
                BoardTag boardTag = chgBTags.get(i);
                existing.setTags(i.intValue(), boardTag);
            }
            changes.addAllTags(remBTags);
        } /* else */
    }

    /**
     * Applies the copy-or-pair rule to the five element fields. G()/H() carries the value that
     * mergePageElement compares.
     */
    public static void applyPageElementFields(final PageElementMessage update,
            final PageElementMessage.Builder existing) {
        if (update.hasClientUuid()) {
            existing.setClientUuid(update.getClientUuid());
        } else {
            existing.clearClientUuid();
        }

        if (update.hasSvgTag()) {
            existing.setSvgTag(update.getSvgTag());
        } else {
            existing.clearSvgTag();
        }

        if (update.n()) {
            existing.a(update.o());
        } else {
            existing.o();
        }

        if (update.l()) {
            existing.a(update.m());
        } else {
            existing.n();
        }

        if (update.G()) {
            existing.e(update.H());
        } else {
            existing.u();
        }
    }

    /**
     * Reads one of the four MC_FIELD values from protocol types that share no common interface.
     * Only ClientInfo answers MC_FIELD_UUID, and here ClientInfo has no sequence and no client
     * uuid. ResourceMessage answers sequence and client uuid; MemberMessage, BoardMemberMessage,
     * Asset and FeedItemMessage answer sequence only. Every other listed type answers sequence,
     * client uuid and revision. An unlisted type,
     * or a field that a type does not answer, yields null. Callers read that null as 0 for
     * sequences and revisions, and as "no match" for client uuids. A type added to any merged or
     * searched list therefore needs a branch here, or all of its sequences read as 0.
     */
    private static Object fieldValue(Object obj, int field) {
        if (obj == null)
            return null;
        // Any other field number is rejected with a warning before the type is examined.
        if (field != MC_FIELD_SEQUENCE && field != MC_FIELD_CLIENT_UUID && field != MC_FIELD_UUID
                && field != MC_FIELD_REVISION) {
            log.warn("incorrect field type!");
            return null;
        }

        Object value = null;
        boolean useBuilder = false;
        if (obj instanceof UserBoard) {
            if (useBuilder) {
                UserBoard.Builder userBoardBuilder = (UserBoard.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userBoardBuilder.getSequence()
                        : userBoardBuilder.getClientUuid();
            } else {
                UserBoard userBoard = (UserBoard) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userBoard.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userBoard.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = userBoard.getRevision();
                }
            }
        } else if (obj instanceof UserResource) {
            if (useBuilder) {
                UserResource.Builder userResourceBuilder = (UserResource.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userResourceBuilder.getSequence()
                        : userResourceBuilder.getClientUuid();
            } else {
                UserResource userResource = (UserResource) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userResource.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userResource.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = userResource.getRevision();
                }
            }
        } else if (obj instanceof ObjectFeed) {
            if (useBuilder) {
                ObjectFeed.Builder objectFeedBuilder = (ObjectFeed.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? objectFeedBuilder.getSequence()
                        : objectFeedBuilder.getClientUuid();
            } else {
                ObjectFeed objectFeed = (ObjectFeed) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = objectFeed.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = objectFeed.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = objectFeed.getRevision();
                }
            }
        } else if (obj instanceof UserTag) {
            if (useBuilder) {
                UserTag.Builder userTagBuilder = (UserTag.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userTagBuilder.getSequence() : userTagBuilder.getClientUuid();
            } else {
                UserTag userTag = (UserTag) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userTag.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userTag.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = userTag.getRevision();
                }
            }
        } else if (obj instanceof UserAgent) {
            if (useBuilder) {
                UserAgent.Builder userAgentBuilder = (UserAgent.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userAgentBuilder.getSequence() : userAgentBuilder.getClientUuid();
            } else {
                UserAgent userAgent = (UserAgent) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userAgent.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userAgent.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = userAgent.getRevision();
                }
            }
        } else if (obj instanceof UserGroup) {
            if (useBuilder) {
                UserGroup.Builder userGroupBuilder = (UserGroup.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userGroupBuilder.getSequence() : userGroupBuilder.getClientUuid();
            } else {
                UserGroup userGroup = (UserGroup) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userGroup.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userGroup.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = userGroup.getRevision();
                }
            }
        } else if (obj instanceof UserBoardCategory) {
            if (useBuilder) {
                UserBoardCategory.Builder userBoardCategoryBuilder = (UserBoardCategory.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userBoardCategoryBuilder.getSequence()
                        : userBoardCategoryBuilder.getClientUuid();
            } else {
                UserBoardCategory userBoardCategory = (UserBoardCategory) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userBoardCategory.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userBoardCategory.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = userBoardCategory.getRevision();
                }
            }
        } else if (obj instanceof UserBoard) {
            if (useBuilder) {
                UserBoard.Builder userBoardBuilder = (UserBoard.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userBoardBuilder.getSequence() : userBoardBuilder.getClientUuid();
            } else {
                UserBoard userBoard = (UserBoard) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userBoard.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userBoard.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = userBoard.getRevision();
                }
            }
        } else if (obj instanceof BoardResource) {
            if (useBuilder) {
                BoardResource.Builder boardResourceBuilder = (BoardResource.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? boardResourceBuilder.getSequence()
                        : boardResourceBuilder.getClientUuid();
            } else {
                BoardResource boardResource = (BoardResource) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = boardResource.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = boardResource.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = boardResource.getRevision();
                }
            }
        } else if (obj instanceof BoardTag) {
            if (useBuilder) {
                BoardTag.Builder boardTagBuilder = (BoardTag.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? boardTagBuilder.getSequence() : boardTagBuilder.getClientUuid();
            } else {
                BoardTag boardTag = (BoardTag) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = boardTag.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = boardTag.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = boardTag.getRevision();
                }
            }
        } else if (obj instanceof BoardUser) {
            if (useBuilder) {
                BoardUser.Builder boardUserBuilder = (BoardUser.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? boardUserBuilder.getSequence() : boardUserBuilder.getClientUuid();
            } else {
                BoardUser boardUser = (BoardUser) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = boardUser.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = boardUser.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = boardUser.getRevision();
                }
            }
        } else if (obj instanceof BoardSession) {
            if (useBuilder) {
                BoardSession.Builder boardSessionBuilder = (BoardSession.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? boardSessionBuilder.getSequence()
                        : boardSessionBuilder.getClientUuid();
            } else {
                BoardSession boardSession = (BoardSession) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = boardSession.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = boardSession.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = boardSession.getRevision();
                }
            }
        } else if (obj instanceof BoardViewToken) {
            if (useBuilder) {
                BoardViewToken.Builder boardViewTokenBuilder = (BoardViewToken.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? boardViewTokenBuilder.getSequence()
                        : boardViewTokenBuilder.getClientUuid();
            } else {
                BoardViewToken boardViewToken = (BoardViewToken) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = boardViewToken.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = boardViewToken.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = boardViewToken.getRevision();
                }
            }
        } else if (obj instanceof CommentMessage) {
            if (useBuilder) {
                CommentMessage.Builder commentMessageBuilder = (CommentMessage.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? commentMessageBuilder.getSequence()
                        : commentMessageBuilder.getClientUuid();
            } else {
                CommentMessage commentMessage = (CommentMessage) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = commentMessage.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = commentMessage.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = commentMessage.getRevision();
                }
            }
        } else if (obj instanceof ReminderMessage) {
            if (useBuilder) {
                ReminderMessage.Builder reminderMessageBuilder = (ReminderMessage.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? reminderMessageBuilder.getSequence()
                        : reminderMessageBuilder.getClientUuid();
            } else {
                ReminderMessage reminderMessage = (ReminderMessage) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = reminderMessage.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = reminderMessage.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = reminderMessage.getRevision();
                }
            }
        } else if (obj instanceof TodoMessage) {
            if (useBuilder) {
                TodoMessage.Builder todoMessageBuilder = (TodoMessage.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? todoMessageBuilder.getSequence()
                        : todoMessageBuilder.getClientUuid();
            } else {
                TodoMessage todoMessage = (TodoMessage) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = todoMessage.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = todoMessage.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = todoMessage.getRevision();
                }
            }
        } else if (obj instanceof BoardResource) {
            if (useBuilder) {
                BoardResource.Builder boardResourceBuilder = (BoardResource.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? boardResourceBuilder.getSequence()
                        : boardResourceBuilder.getClientUuid();
            } else {
                BoardResource boardResource = (BoardResource) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = boardResource.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = boardResource.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = boardResource.getRevision();
                }
            }
        } else if (obj instanceof GroupBoard) {
            if (useBuilder) {
                GroupBoard.Builder groupBoardBuilder = (GroupBoard.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? groupBoardBuilder.getSequence() : groupBoardBuilder.getClientUuid();
            } else {
                GroupBoard groupBoard = (GroupBoard) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = groupBoard.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = groupBoard.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = groupBoard.getRevision();
                }
            }
        } else if (obj instanceof GroupUser) {
            if (useBuilder) {
                GroupUser.Builder groupUserBuilder = (GroupUser.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? groupUserBuilder.getSequence() : groupUserBuilder.getClientUuid();
            } else {
                GroupUser groupUser = (GroupUser) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = groupUser.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = groupUser.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = groupUser.getRevision();
                }
            }
        } else if (obj instanceof UserSetting) {
            if (useBuilder) {
                UserSetting.Builder userSettingBuilder = (UserSetting.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userSettingBuilder.getSequence()
                        : userSettingBuilder.getClientUuid();
            } else {
                UserSetting userSetting = (UserSetting) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userSetting.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userSetting.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = userSetting.getRevision();
                }
            }
        } else if (obj instanceof UserResource) {
            if (useBuilder) {
                UserResource.Builder userResourceBuilder = (UserResource.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userResourceBuilder.getSequence()
                        : userResourceBuilder.getClientUuid();
            } else {
                UserResource userResource = (UserResource) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userResource.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userResource.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = userResource.getRevision();
                }
            }
        } else if (obj instanceof AssigneeMessage) {
            if (useBuilder) {
                AssigneeMessage page = (AssigneeMessage) obj;
                value = (field == MC_FIELD_SEQUENCE) ? page.getSequence() : page.getClientUuid();
            } else {
                AssigneeMessage page = (AssigneeMessage) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = page.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = page.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = page.getRevision();
                }
            }
        } else if (obj instanceof ReferenceMessage) {
            if (useBuilder) {
                ReferenceMessage.Builder refMessageBuilder = (ReferenceMessage.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? refMessageBuilder.getSequence()
                        : refMessageBuilder.getClientUuid();
            } else {
                ReferenceMessage refMessage = (ReferenceMessage) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = refMessage.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = refMessage.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = refMessage.getRevision();
                }
            }
        } else if (obj instanceof TodoUpdate) {
            if (useBuilder) {
                TodoUpdate.Builder todoUpdateBuilder = (TodoUpdate.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? todoUpdateBuilder.getSequence()
                        : todoUpdateBuilder.getClientUuid();
            } else {
                TodoUpdate todoUpdate = (TodoUpdate) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = todoUpdate.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = todoUpdate.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = todoUpdate.getRevision();
                }
            }
        } else if (obj instanceof PageElementMessage) {
            if (useBuilder) {
                PageElementMessage.Builder pageElementBuilder = (PageElementMessage.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? pageElementBuilder.getSequence()
                        : pageElementBuilder.getClientUuid();
            } else {
                PageElementMessage pageElement = (PageElementMessage) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = pageElement.getSequence();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = pageElement.getClientUuid();
                } else if (field == MC_FIELD_REVISION) {
                    value = pageElement.getRevision();
                }
            }
        } else if (obj instanceof ResourceMessage) {
            ResourceMessage resourceMessage = (ResourceMessage) obj;
            if (field == MC_FIELD_SEQUENCE) {
                value = resourceMessage.getSequence();
            } else if (field == MC_FIELD_CLIENT_UUID) {
                value = resourceMessage.getClientUuid();
            }
        } else if (obj instanceof MemberMessage) {
            if (field == MC_FIELD_SEQUENCE) {
                value = ((MemberMessage) obj).getSequence();
            }
        } else if (obj instanceof BoardMemberMessage) {
            if (field == MC_FIELD_SEQUENCE) {
                value = ((BoardMemberMessage) obj).getSequence();
            }
        } else if (obj instanceof Asset) {
            if (field == MC_FIELD_SEQUENCE) {
                value = ((Asset) obj).getSequence();
            }
        } else if (obj instanceof FeedItemMessage) {
            if (field == MC_FIELD_SEQUENCE) {
                value = ((FeedItemMessage) obj).getSequence();
            }
        } else if (obj instanceof ClientInfo) {
            // ClientInfo answers only MC_FIELD_UUID through getUserId() and MC_FIELD_REVISION through
            // getRevision(). findByUuid, and with it mergeContacts, depend on the first.
            ClientInfo clientInfo = (ClientInfo) obj;
            if (field == MC_FIELD_UUID) {
                value = clientInfo.getUserId();
            } else if (field == MC_FIELD_REVISION) {
                value = clientInfo.getRevision();
            }
        }

        return value;
    }

    /**
     * Binary search on feed sequence getSequence(). The list must be in ascending order; if several feeds
     * share a sequence, any one of them may be returned. Returns -1 for a null or empty list or a
     * miss. middle is computed as left + (right - left) / 2 so the sum cannot overflow int; for
     * example, left 6 and right 9 give 7.
     */
    public static int binarySearchFeed(List<ObjectFeed> list, long search) {
        if (list == null)
            return -1;

        int left = 0;
        int right = list.size() - 1;

        while (right >= left) {
            int middle = left + (right - left) / 2;
            ObjectFeed obj = list.get(middle);
            long seqValue = obj.getSequence();

            if (seqValue < search) {
                left = middle + 1;
            } else if (seqValue > search) {
                right = middle - 1;
            } else
                return middle;
        }

        return -1;
    }

    /**
     * The same search on resource sequence getSequence(). The list must be in ascending order, and the
     * result is an index or -1.
     */
    public static int binarySearchResource(List<BoardResource> list, long search) {
        if (list == null)
            return -1;

        int left = 0;
        int right = list.size() - 1;

        while (right >= left) {
            int middle = left + (right - left) / 2;
            BoardResource obj = list.get(middle);
            long seqValue = obj.getSequence();

            if (seqValue < search) {
                left = middle + 1;
            } else if (seqValue > search) {
                right = middle - 1;
            } else
                return middle;
        }

        return -1;
    }

    /**
     * The same binary search, reading the sequence through fieldValue and returning the element
     * itself. An element whose type fieldValue does not know counts as sequence 0, and such
     * elements mixed among sequenced ones can send the search the wrong way. Callers follow a hit
     * with indexOf, which costs a second linear pass.
     */
    public static <T extends MessageLite> T findBySequence(List<T> list,
            long search) {
        if (list == null)
            return null;

        int left = 0;
        int right = list.size() - 1;

        while (right >= left) {
            int middle = left + (right - left) / 2;
            T obj = list.get(middle);

            long seqValue = 0l;
            Object sequence = fieldValue(obj, MC_FIELD_SEQUENCE);
            if (sequence != null)
                seqValue = (long) sequence;

            if (seqValue < search) {
                left = middle + 1;
            } else if (seqValue > search) {
                right = middle - 1;
            } else
                return obj;
        }

        return null;
    }

    /**
     * For lists that may be out of order: when the binary search misses, a linear scan follows, so
     * a miss costs O(n). The scan skips elements with no sequence, while the binary step reads
     * them as 0. A search for 0 can therefore only succeed through the binary step.
     */
    public static <T extends MessageLite> T findBySequenceOrScan(List<T> list,
            long search) {
        if (list == null)
            return null;

        /* binary search first */
        T obj = findBySequence(list, search);
        if (obj != null)
            return obj;

        /* scan for sequence if binary search fails */
        for (int i = 0; i < list.size(); ++i) {
            T current = list.get(i);
            Object sequence = fieldValue(current, MC_FIELD_SEQUENCE);
            if (sequence != null) {
                long seqValue = (long) sequence;
                if (seqValue == search) {
                    return current;
                }
            }
        }

        return null;
    }

    /**
     * Linear scan in which the first match wins. A null search value gives null. So an item
     * without a client uuid is never found, and each create handler treats it as new every time it
     * is replayed.
     */
    public static <T extends MessageLite> T findByClientUuid(List<T> list,
            String search) {
        if (list == null || search == null)
            return null;

        int currentIndex = 0;
        while (currentIndex < list.size()) {
            T currentObj = list.get(currentIndex);
            Object currentClientUuidValue = fieldValue(currentObj, MC_FIELD_CLIENT_UUID);

            if (currentClientUuidValue != null) {
                if (search.equals(currentClientUuidValue))
                    return currentObj;
            }
            currentIndex++;
        }
        return null;
    }

    /**
     * Linear scan by the "name" field (TodoItem's reminders, todos and comments); the first match
     * wins, a null name finds nothing.
     */
    public static <T extends Message> T find(List<T> list, String name) {
        if (list == null || name == null)
            return null;

        for (T obj : list) {
            FieldDescriptor nameField = obj.getDescriptorForType().findFieldByName("name");
            if (nameField != null && name.equals(obj.getField(nameField)))
                return obj;
        }
        return null;
    }

    /**
     * Only ClientInfo answers MC_FIELD_UUID, so on a list of any other type this always returns
     * null.
     */
    public static <T extends MessageLite> T findByUuid(List<T> list,
            String search) {
        if (list == null || search == null)
            return null;

        int currentIndex = 0;
        while (currentIndex < list.size()) {
            T currentObj = list.get(currentIndex);
            Object currentUuidValue = fieldValue(currentObj, MC_FIELD_UUID);

            if (currentUuidValue != null) {
                if (search.equals(currentUuidValue))
                    return currentObj;
            }
            currentIndex++;
        }
        return null;
    }

    /**
     * Apply offline user requests.
     */
    public static void applyOfflineUserRequest(final PageCallback request,
            final ClientInfo.Builder toUser) {
        // Applies the ClientInfo payload of a user request to toUser according to the request
        // type. A request without a payload, or a payload without ClientInfo, changes nothing.
        // Unknown types are only logged.
        if (request.hasBoardRequest()) {
            if (request.getBoardRequest().hasClientInfo()) {
                /* user payload */
                ClientInfo cinfo = request.getBoardRequest().getClientInfo();

                switch (request.getType()) {
                case USER_REQUEST_UPLOAD_PROFILE_PICTURES:
                    applyProfilePictureOffline(cinfo, toUser);
                    break;

                case USER_REQUEST_UPDATE_PICTURES:
                    applyPicturesOffline(cinfo, toUser);
                    break;

                case USER_REQUEST_UPDATE_NAME:
                    applyNameOffline(cinfo, toUser);
                    break;

                case USER_REQUEST_UPDATE_PHONE:
                    applyPhoneOffline(cinfo, toUser);
                    break;

                case USER_REQUEST_UPDATE_USER_BOARD:
                    applyUserBoardOffline(cinfo, toUser);
                    break;

                default:
                    log.warn("not supported offline request type: " + request.getType());
                }
            }
        }

        return;
    }

    /**
     * Copies only two values of each board, z()/A() and F()/G(), and only when they are set;
     * everything else keeps its local value. A board with sequence 0, or one not found locally, is
     * logged and skipped and is never added. hasUserChanges uses the same A() and G() to decide
     * whether a board still differs.
     */
    private static void applyUserBoardOffline(final ClientInfo cinfo,
            final ClientInfo.Builder toUser) {
        if (cinfo.getUserBoardsCount() > 0) {
            for (UserBoard userBoard : cinfo.getUserBoardsList()) {
                long sequence = userBoard.getSequence();
                if (sequence == 0) {
                    log.warn("UserBoard sequence=" + sequence);
                } else {
                    List<UserBoard> userBoards = toUser.getUserBoardsList();
                    UserBoard localBoard = findBySequence(userBoards, sequence);
                    int index = userBoards.indexOf(localBoard);
                    if (localBoard == null || index < 0) {
                        log.warn("UserBoard not found, sequence=" + sequence);
                    } else {
                        UserBoard.Builder ubBuilder = UserBoard.newBuilder();
                        ubBuilder.mergeFrom(localBoard);
                        if (userBoard.z())
                            ubBuilder.b(userBoard.A());
                        if (userBoard.F())
                            ubBuilder.c(userBoard.G());
                        toUser.setUserBoards(index, localBoard.toBuilder().clear().mergeFrom(ubBuilder.build()));
                    }
                }
            } /* for */
        }
    }

    /**
     * Each non-empty path is stored together with a zero passed to the matching setter. A null or
     * empty path leaves both setters uncalled.
     */
    private static void applyProfilePictureOffline(final ClientInfo cinfo,
            final ClientInfo.Builder toUser) {
        /* update picture in user cinfo */
        if (cinfo.hasPicturePath()) {
            String path = cinfo.getPicturePath();
            if (path != null && path.length() > 0) {
                toUser.setPicture(0L);
                toUser.setPicturePath(path);
            }
        }
        if (cinfo.hasPicture2XPath()) {
            String path = cinfo.getPicture2XPath();
            if (path != null && path.length() > 0) {
                toUser.setPicture2X(0L);
                toUser.setPicture2XPath(path);
            }
        }
        if (cinfo.hasPicture4XPath()) {
            String path = cinfo.getPicture4XPath();
            if (path != null && path.length() > 0) {
                toUser.setPicture4X(0L);
                toUser.setPicture4XPath(path);
            }
        }
    }

    /**
     * Each value is set only when cinfo carries it, and is followed by clearPicturePath(), clearPicture2XPath() or clearPicture4XPath()
     * respectively. diffUserFields compares these values and the three paths separately.
     */
    private static void applyPicturesOffline(final ClientInfo cinfo,
            final ClientInfo.Builder toUser) {
        /* update picture in user cinfo */
        if (cinfo.hasPicture()) {
            toUser.setPicture(cinfo.getPicture());
            toUser.clearPicturePath();
        }
        if (cinfo.hasPicture2X()) {
            toUser.setPicture2X(cinfo.getPicture2X());
            toUser.clearPicture2XPath();
        }
        if (cinfo.hasPicture4X()) {
            toUser.setPicture4X(cinfo.getPicture4X());
            toUser.clearPicture4XPath();
        }
    }

    /**
     * Only the name fields that cinfo carries are copied. Unset fields keep their local values,
     * unlike in applyUserFields.
     */
    private static void applyNameOffline(final ClientInfo cinfo,
            final ClientInfo.Builder toUser) {
        /* update user name in user cinfo */
        if (cinfo.hasName()) {
            toUser.setName(cinfo.getName());
        }
        if (cinfo.hasFirstName()) {
            toUser.setFirstName(cinfo.getFirstName());
        }
        if (cinfo.hasLastName()) {
            toUser.setLastName(cinfo.getLastName());
        }
    }

    private static void applyPhoneOffline(final ClientInfo cinfo,
            final ClientInfo.Builder toUser) {
        /* update user phone in user cinfo */
        if (cinfo.hasPhoneNumber()) {
            toUser.setPhoneNumber(cinfo.getPhoneNumber());
        }
    }

    /**
     * Apply offline updates to board.
     */
    public static void applyOfflineBoardRequest(final PageCallback request,
            final RequestMessage.Builder toBoard) {
        if (request.hasBoardRequest()) {
            if (request.getBoardRequest().hasBoard()) {
                /* board payload */
                RequestMessage info = request.getBoardRequest().getBoard();

                switch (request.getType()) {
                case BOARD_REQUEST_UPDATE_BOARD:
                    updateBoardOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_CREATE_COMMENT:
                    createBoardCommentOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_UPLOAD_COMMENT:
                    uploadBoardCommentOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_UPDATE_COMMENT:
                    updateBoardCommentOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_DELETE_COMMENT:
                    deleteBoardCommentOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_UPLOAD_RESOURCE:
                    createResourceOffline(info, toBoard, request);
                    break;

                case BOARD_REQUEST_DELETE_RESOURCE:
                    deleteResourceOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_CREATE_PAGE:
                    createPageOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_UPLOAD_PAGE:
                    uploadPageOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_UPDATE_PAGE:
                    updatePageOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_DELETE_PAGE:
                    deletePageOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_CREATE_PAGE_ELEMENT:
                    createPageElementOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_UPDATE_PAGE_ELEMENT:
                    updatePageElementOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_UPLOAD_PAGE_ELEMENT:
                    uploadPageElementOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_DELETE_PAGE_ELEMENT:
                    deletePageElementOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_CREATE_PAGE_COMMENT:
                    createPageCommentOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_UPLOAD_PAGE_COMMENT:
                    uploadPageCommentOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_UPDATE_PAGE_COMMENT:
                    updatePageCommentOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_DELETE_PAGE_COMMENT:
                    deletePageCommentOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_CREATE_PAGE_GROUP:
                    createPageGroupOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_UPDATE_PAGE_GROUP:
                    updatePageGroupOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_DELETE_PAGE_GROUP:
                    deletePageGroupOffline(info, toBoard);
                    break;
                case BOARD_REQUEST_CREATE_TODO:
                    createTodoOffline(info, toBoard);
                    break;
                case BOARD_REQUEST_UPDATE_TODO:
                case BOARD_REQUEST_SET_TODO_ASSIGNEE:
                case BOARD_REQUEST_SET_TODO_DUE_DATE:
                case BOARD_REQUEST_SET_TODO_COMPLETED:
                    updateBoardTodoOffline(info, toBoard);
                    break;
                case BOARD_REQUEST_DELETE_TODO:
                    deleteBoardTodoOffline(info, toBoard);
                    break;
                case BOARD_REQUEST_CREATE_TODO_REMINDER:
                case BOARD_REQUEST_UPDATE_TODO_REMINDER:
                case BOARD_REQUEST_DELETE_TODO_REMINDER:
                    updateTodoReminderOffline(info, toBoard);
                    break;

                case BOARD_REQUEST_CREATE_TODO_COMMENT:
                    createTodoCommentOffline(info, toBoard);
                    break;
                case BOARD_REQUEST_UPDATE_TODO_COMMENT:
                    updateTodoCommentOffline(info, toBoard);
                    break;
                case BOARD_REQUEST_DELETE_TODO_COMMENT:
                    deleteTodoCommentOffline(info, toBoard);
                    break;
                case BOARD_REQUEST_UPDATE_TODO_ATTACHMENT:
                    applyTodoAttachmentOffline(info, toBoard);
                    break;
                default:
                    log.warn("not supported offline request type: " + request.getType());
                }
            }
        }
    }

    private static void applyTodoAttachmentOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        if (info.getTodosCount() == 0)
            return;

        for (TodoUpdate todoUpdat : info.getTodosList()) {
            String todoClientUuid = todoUpdat.getClientUuid();
            TodoUpdate localUpadte = findByClientUuid(toBoard.getTodosList(), todoClientUuid);
            int index = toBoard.getTodosList().indexOf(localUpadte);
            if(localUpadte == null || index < 0){
                log.warn("offline upate todo attachment with non-exiting todo clientUuid="+todoClientUuid);
                continue;
            }
            TodoUpdate.Builder builder  = TodoUpdate.newBuilder();
            builder.mergeFrom(localUpadte);
            for (TodoMessage tmsg : todoUpdat.getTodosList()) {
                String tmsgClientUuid = tmsg.getClientUuid();
                TodoMessage locaTmsg = findByClientUuid(builder.getTodosList(), tmsgClientUuid);
                int tmsgindex = builder.getTodosList().indexOf(locaTmsg);
                if(locaTmsg == null || tmsgindex < 0){
                    builder.addTodos(tmsg);
                }else{
                    TodoMessage.Builder tmsgBuilder = TodoMessage.newBuilder();
                    tmsgBuilder.mergeFrom(tmsg);
                    builder.setTodos(tmsgindex, locaTmsg.toBuilder().clear().mergeFrom(tmsgBuilder.build()));
                }
            }
            toBoard.setTodos(index, localUpadte.toBuilder().clear().mergeFrom(builder.build()));

        }
    }

    private static void deleteTodoCommentOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        if(info.getTodosCount() == 0)
            return;
        for (TodoUpdate todoUpdat : info.getTodosList()) {
            String todoClientUuid = todoUpdat.getClientUuid();
            TodoUpdate localUpadte = findByClientUuid(toBoard.getTodosList(), todoClientUuid);
            int index = toBoard.getTodosList().indexOf(localUpadte);
            if(localUpadte == null || index < 0){
                log.warn("offline delete todo comment with non-exiting todo clientUuid="+todoClientUuid);
            }else{
                TodoUpdate.Builder builder  = TodoUpdate.newBuilder();
                builder.mergeFrom(localUpadte);
                for (CommentMessage comment : todoUpdat.getCommentsList()) {
                    String cmsgClientUuid = comment.getClientUuid();
                    CommentMessage localCmmt = findByClientUuid(builder.getCommentsList(), cmsgClientUuid);
                    int cmsgindex = builder.getCommentsList().indexOf(localCmmt);
                    if(localCmmt == null || cmsgindex < 0){
                        log.warn("offline delete todo comment with non-exiting comment clientUuid="+cmsgClientUuid);
                    }else{
                        CommentMessage.Builder tmsgBuilder = CommentMessage.newBuilder();
                        tmsgBuilder.mergeFrom(localCmmt);
                        tmsgBuilder.setDeleted(true);
                        builder.setComments(cmsgindex, localCmmt.toBuilder().clear().mergeFrom(tmsgBuilder.build()));
                    }
                }
                toBoard.setTodos(index, localUpadte.toBuilder().clear().mergeFrom(builder.build()));
            }
            
        }
    
    }

    /**
     * The incoming comment is merged over a copy of the local one, so fields it leaves unset keep
     * their local values.
     */
    private static void updateTodoCommentOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        if(info.getTodosCount() == 0)
            return;
        for (TodoUpdate todoUpdat : info.getTodosList()) {
            String todoClientUuid = todoUpdat.getClientUuid();
            TodoUpdate localUpadte = findByClientUuid(toBoard.getTodosList(), todoClientUuid);
            int index = toBoard.getTodosList().indexOf(localUpadte);
            if(localUpadte == null || index < 0){
                log.warn("offline update todo comment with non-exiting todo clientUuid="+todoClientUuid);
            }else{
                TodoUpdate.Builder builder  = TodoUpdate.newBuilder();
                builder.mergeFrom(localUpadte);
                for (CommentMessage comment : todoUpdat.getCommentsList()) {
                    String cmsgClientUuid = comment.getClientUuid();
                    CommentMessage localCmmt = findByClientUuid(builder.getCommentsList(), cmsgClientUuid);
                    int cmsgindex = builder.getCommentsList().indexOf(localCmmt);
                    if(localCmmt == null || cmsgindex < 0){
                        log.warn("offline update todo comment with non-exiting comment clientUuid="+cmsgClientUuid);
                    }else{
                        CommentMessage.Builder tmsgBuilder = CommentMessage.newBuilder();
                        tmsgBuilder.mergeFrom(localCmmt);
                        tmsgBuilder.mergeFrom(comment);
                        builder.setComments(cmsgindex, localCmmt.toBuilder().clear().mergeFrom(tmsgBuilder.build()));
                    }
                }
                toBoard.setTodos(index, localUpadte.toBuilder().clear().mergeFrom(builder.build()));
            }
            
        }
    
    }

    private static void createTodoCommentOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        if(info.getTodosCount() == 0)
            return;
        for (TodoUpdate todoUpdat : info.getTodosList()) {
            String todoClientUuid = todoUpdat.getClientUuid();
            TodoUpdate localUpadte = findByClientUuid(toBoard.getTodosList(), todoClientUuid);
            int index = toBoard.getTodosList().indexOf(localUpadte);
            if(localUpadte == null || index < 0){
                log.warn("offline create todo reminder on a non-exiting todo clientUuid="+todoClientUuid);
            }else{
                TodoUpdate.Builder builder  = TodoUpdate.newBuilder();
                builder.mergeFrom(localUpadte);
                for (CommentMessage comment : todoUpdat.getCommentsList()) {
                    String commentClientUuid = comment.getClientUuid();
                    CommentMessage localComment = findByClientUuid(builder.getCommentsList(), commentClientUuid);
                    
                    if(localComment == null){
                        CommentMessage.Builder commentBuilder = CommentMessage.newBuilder();
                        commentBuilder.mergeFrom(comment);
                        // d() receives a fresh random UUID on every call. The client uuid lookup
                        // above is what stops a replay from adding a second copy.
                        commentBuilder.d(UUID.randomUUID().toString());
                        CommentMessage create = commentBuilder.build();
                        builder.addComments(create);
                        
                        RequestMessage.Builder request = RequestMessage.newBuilder();
                        request.setBoardId(toBoard.getBoardId());
                        TodoUpdate.Builder todoBuilder = TodoUpdate.newBuilder();
                        if(todoUpdat.hasClientUuid())
                            todoBuilder.setClientUuid(todoUpdat.getClientUuid());
                        todoBuilder.addComments(create);
                        request.addTodos(todoBuilder.build());
                        createFeedItem(FeedType.FEED_TODO_COMMENT, request, toBoard);
                    }else{
                        if(!localUpadte.hasSequence())
                            log.warn("offline create todo  with exiting clientUuid="+commentClientUuid);
                    }
                }
                toBoard.setTodos(index, localUpadte.toBuilder().clear().mergeFrom(builder.build()));
            }
            
        }
    }

    /**
     * Create, update and delete reminder requests all arrive here. Unknown client uuids are
     * appended and known ones are merged with the incoming reminder. A deletion therefore only has
     * an effect through what the incoming reminder itself carries.
     */
    private static void updateTodoReminderOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        if(info.getTodosCount() == 0)
            return;
        for (TodoUpdate todoUpdat : info.getTodosList()) {
            String todoClientUuid = todoUpdat.getClientUuid();
            TodoUpdate localUpadte = findByClientUuid(toBoard.getTodosList(), todoClientUuid);
            int index = toBoard.getTodosList().indexOf(localUpadte);
            if(localUpadte == null || index < 0){
                log.warn("offline update todo reminder on a non-exiting todo clientUuid="+todoClientUuid);
            }else{
                TodoUpdate.Builder builder  = TodoUpdate.newBuilder();
                builder.mergeFrom(localUpadte);
                for (ReminderMessage reminder : todoUpdat.getRemindersList()) {
                    String cmsgClientUuid = reminder.getClientUuid();
                    ReminderMessage locaRmsg = findByClientUuid(builder.getRemindersList(), cmsgClientUuid);
                    int cmsgindex = builder.getRemindersList().indexOf(locaRmsg);
                    if(locaRmsg == null || cmsgindex < 0){
                        builder.addReminders(reminder);
                    }else{
                        builder.setReminders(cmsgindex, locaRmsg.toBuilder().mergeFrom(reminder));
                    }
                }
                toBoard.setTodos(index, localUpadte.toBuilder().clear().mergeFrom(builder.build()));
            }
            
        }
    }

    private static void deleteBoardTodoOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        if(info.getTodosCount() == 0)
            return;
        for (TodoUpdate todoUpdat : info.getTodosList()) {
            String todoClientUuid = todoUpdat.getClientUuid();
            TodoUpdate localUpadte = findByClientUuid(toBoard.getTodosList(), todoClientUuid);
            int index = toBoard.getTodosList().indexOf(localUpadte);
            if(localUpadte == null || index < 0){
                log.warn("offline delete board todo with non-exiting comment clientUuid="+todoClientUuid);
            }else{
                TodoUpdate.Builder builder  = TodoUpdate.newBuilder();
                builder.mergeFrom(localUpadte);
                builder.setDeleted(true);
                toBoard.setTodos(index, localUpadte.toBuilder().clear().mergeFrom(builder.build()));
            }
            
        }
    }

    private static void updateBoardTodoOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        if(info.getTodosCount() == 0)
            return;
        for (TodoUpdate todoUpdat : info.getTodosList()) {
            String todoClientUuid = todoUpdat.getClientUuid();
            TodoUpdate localUpadte = findByClientUuid(toBoard.getTodosList(), todoClientUuid);
            int index = toBoard.getTodosList().indexOf(localUpadte);
            if(localUpadte == null || index < 0){
                log.warn("offline update board todo with non-exiting comment clientUuid="+todoClientUuid);
            }else{
                TodoUpdate.Builder builder  = TodoUpdate.newBuilder();
                builder.mergeFrom(localUpadte);
                if(todoUpdat.m())
                    builder.a(todoUpdat.n());
                if(todoUpdat.p())
                    builder.b(todoUpdat.q());
                if(todoUpdat.u())
                    builder.b(todoUpdat.v());
                if(todoUpdat.w())
                    builder.c(todoUpdat.x());
                if(todoUpdat.s())
                    builder.a(todoUpdat.t());
                if(todoUpdat.E())
                    builder.b(todoUpdat.F());
                if(todoUpdat.G())
                    builder.c(todoUpdat.H());
                toBoard.setTodos(index, localUpadte.toBuilder().clear().mergeFrom(builder.build()));
            }
            
        }
    }

    private static void createTodoOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        if(info.getTodosCount() == 0)
            return;
        for (TodoUpdate todoUpdat : info.getTodosList()) {
            String todoClientUuid = todoUpdat.getClientUuid();
            TodoUpdate localUpadte = findByClientUuid(toBoard.getTodosList(), todoClientUuid);
            if(localUpadte == null){
                toBoard.addTodos(todoUpdat);
                
                RequestMessage.Builder request = RequestMessage.newBuilder();
                request.setBoardId(toBoard.getBoardId());
                request.addTodos(todoUpdat);
                createFeedItem(FeedType.FEED_TODO_CREATE, request, toBoard);
            }else{
                if(!localUpadte.hasSequence())
                    log.warn("offline create todo  with exiting clientUuid="+todoClientUuid);
            }
        }
        
    }

    /**
     * A matched resource is rebuilt with setDeleted(true) at its index rather than removed. A miss is only
     * logged.
     */
    private static void deleteResourceOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        if (info.getBoardResourcesCount() == 0)
            return;

        for (BoardResource resource : info.getBoardResourcesList()) {
            String clientUuid = resource.getClientUuid();
            BoardResource localRes = findByClientUuid(toBoard.getBoardResourcesList(), clientUuid);
            int index = toBoard.getBoardResourcesList().indexOf(localRes);
            if (localRes == null || index < 0) { // resource does not exist
                log.warn("offline delete resource with exiting clientUuid=" + clientUuid);
            } else {
                BoardResource.Builder builder = BoardResource.newBuilder(localRes);
                builder.setDeleted(true);
                toBoard.setBoardResources(index, localRes.toBuilder().clear().mergeFrom(builder.build()));
            }
        }
    }

    /**
     * The resource type comes from the first RESOURCE_REQUEST_RESOURCE_TYPE parameter. A resource
     * whose client uuid is already on the board is not added again.
     */
    private static void createResourceOffline(RequestMessage info,
            RequestMessage.Builder toBoard, PageCallback request) {
        if (info.getBoardResourcesCount() == 0)
            return;
        String resourceType = null;
        for (Item param : request.getItemsList()) {
            if (param.getParamType() == ParamType.RESOURCE_REQUEST_RESOURCE_TYPE) {
                resourceType = param.getValue();
                break;
            }
        }

        for (BoardResource resource : info.getBoardResourcesList()) {
            String clientUuid = resource.getClientUuid();
            BoardResource localRes = findByClientUuid(toBoard.getBoardResourcesList(), clientUuid);
            if (localRes == null) { // resource does not exist
                toBoard.addBoardResources(resource);
                
                RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
                requestBuilder.setBoardId(toBoard.getBoardId());
                requestBuilder.addBoardResources(resource);
                // no feed for cover resources
                if(StringUtils.isEmpty(resourceType) || !resourceType.equals("cover")){
                    createFeedItem(FeedType.FEED_PAGES_CREATE, requestBuilder, toBoard);
                }
            } else {
                if (!localRes.hasSequence()) { // resource not offline
                    log.warn("offline create resource with exiting clientUuid=" + clientUuid);
                }
            }
        }
    }

    /**
     * A matched comment is rebuilt with setDeleted(true) at its index. A miss is only logged.
     */
    private static void deleteBoardCommentOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        if (info.getCommentsCount() == 0)
            return;

        for (CommentMessage comment : info.getCommentsList()) {
            String clientUuid = comment.getClientUuid();
            CommentMessage localCmnt = findByClientUuid(toBoard.getCommentsList(), clientUuid);
            int index = toBoard.getCommentsList().indexOf(localCmnt);
            if (localCmnt == null || index < 0) { // comment does not exist
                log.warn("offline delete board comment with non-exiting comment clientUuid="
                        + clientUuid);
            } else {
                CommentMessage.Builder builder = CommentMessage.newBuilder();
                builder.mergeFrom(localCmnt);
                builder.setDeleted(true);
                toBoard.setComments(index, localCmnt.toBuilder().clear().mergeFrom(builder.build()));
            }
        }
    }

    /**
     * The incoming comment is merged over a copy of the local one, so its unset fields keep the
     * local values.
     */
    private static void updateBoardCommentOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        if (info.getCommentsCount() == 0)
            return;

        for (CommentMessage comment : info.getCommentsList()) {
            String clientUuid = comment.getClientUuid();
            CommentMessage localCmnt = findByClientUuid(toBoard.getCommentsList(), clientUuid);
            int index = toBoard.getCommentsList().indexOf(localCmnt);
            if (localCmnt == null || index < 0) { // comment does not exist
                log.warn("offline update board comment with non-exiting comment clientUuid="
                        + clientUuid);
            } else {
                CommentMessage.Builder builder = CommentMessage.newBuilder();
                builder.mergeFrom(localCmnt);
                builder.mergeFrom(comment);
                toBoard.setComments(index, localCmnt.toBuilder().clear().mergeFrom(builder.build()));
            }
        }
    }

    private static void uploadBoardCommentOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        createBoardCommentOffline(info, toBoard);
    }

    /**
     * Adds each comment whose client uuid is not already on the board, with a FEED_BOARD_COMMENT
     * feed item. uploadBoardCommentOffline comes here as well.
     */
    private static void createBoardCommentOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        if (info.getCommentsCount() == 0)
            return;

        for (CommentMessage comment : info.getCommentsList()) {
            String clientUuid = comment.getClientUuid();
            CommentMessage localCmnt = findByClientUuid(toBoard.getCommentsList(), clientUuid);
            if (localCmnt == null) { // comment does not exist
                toBoard.addComments(comment);
                
                RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
                requestBuilder.setBoardId(toBoard.getBoardId());
                requestBuilder.addComments(comment);
                createFeedItem(FeedType.FEED_BOARD_COMMENT, requestBuilder, toBoard);
                
            } else {
                if (!localCmnt.hasSequence()) { // comment not offline
                    log.warn("offline create page resource with exiting clientUuid=" + clientUuid);
                }
            }
        }
    }
    
    /**
     * Appends one feed item to container. It holds target's built request and a ClientInfo
     * carrying only the proxy login. Without a proxy login nothing is added, so the offline item
     * is created with no feed item.
     */
    private static void createFeedItem(FeedType type, RequestMessage.Builder target, RequestMessage.Builder container){
            String login = BinderClient.getProxyUserName();
            if(login == null)
                return;
            ClientInfo.Builder user = ClientInfo.newBuilder();
            user.setUserId(login);
            
            ObjectFeed.Builder feed = ObjectFeed.newBuilder();
            feed.setBoard(target.build());
            feed.setActor(user.build());
            // One reading of System.currentTimeMillis(), in milliseconds since the epoch, feeds
            // all three setters, so they always hold the same value.
            long created_time = System.currentTimeMillis();
            feed.setCreatedTime(created_time);
            feed.setUpdatedTime(created_time);
            feed.setTimestamp(created_time);
            feed.setType(type);
            container.addBoardFeeds(feed.build());
            
            log.info("OFFLINE_FEED, create new feed type="+type.name()+". total feeds in board="+container.getBoardFeedsCount());
    }

    /**
     * Only hasName()/getName() is applied offline; any other board field in the request is ignored.
     */
    private static void updateBoardOffline(RequestMessage info, RequestMessage.Builder toBoard) {
        /* update board name */
        if (info.hasName()) {
            toBoard.setName(info.getName());
        }
    }

    /**
     * Pages are matched by client uuid getClientUuid(). A new page is appended with a FEED_PAGES_CREATE feed
     * item, and one already present is not added again.
     */
    private static void createPageOffline(RequestMessage info, RequestMessage.Builder toBoard) {
        for (AssigneeMessage page : info.getPagesList()) {
            String clientUuid = page.getClientUuid();
            AssigneeMessage localPage = findByClientUuid(toBoard.getPagesList(), clientUuid);
            if (localPage == null) { // page does not exist
                toBoard.addPages(page);
                
                RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
                requestBuilder.setBoardId(toBoard.getBoardId());
                requestBuilder.addPages(page);
                createFeedItem(FeedType.FEED_PAGES_CREATE, requestBuilder, toBoard);
                
            } else {
                if (!localPage.hasSequence()) { // page not offline
                    log.warn("offline create page with existing client_uuid=" + clientUuid);
                }
            }
        }
    }

    private static void uploadPageOffline(RequestMessage info, RequestMessage.Builder toBoard) {
        createPageOffline(info, toBoard);
    }

    /**
     * Only the four listed page fields are copied, each only when it is set.
     */
    private static void updatePageOffline(RequestMessage info, RequestMessage.Builder toBoard) {
        for (AssigneeMessage page : info.getPagesList()) {
            String clientUuid = page.getClientUuid();
            AssigneeMessage localPage = findByClientUuid(toBoard.getPagesList(), clientUuid);
            int index = toBoard.getPagesList().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline update page with non-exiting clientUuid=" + clientUuid);
            } else {
                AssigneeMessage.Builder builder = AssigneeMessage.newBuilder(localPage);
                if (page.k()) {
                    builder.a(page.l());
                }
                if (page.O()) {
                    builder.f(page.P());
                }
                if (page.aD()) {
                    builder.m(page.aE());
                }
                if (page.R()) {
                    builder.g(page.S());
                }
                toBoard.setPages(index, localPage.toBuilder().clear().mergeFrom(builder.build()));
            }
        }
    }

    /**
     * The page is rebuilt with setDeleted(true) at its index rather than removed.
     */
    private static void deletePageOffline(RequestMessage info, RequestMessage.Builder toBoard) {
        for (AssigneeMessage page : info.getPagesList()) {
            String clientUuid = page.getClientUuid();
            AssigneeMessage localPage = findByClientUuid(toBoard.getPagesList(), clientUuid);
            int index = toBoard.getPagesList().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline delete page with non-exiting clientUuid=" + clientUuid);
            } else {
                toBoard.setPages(index, localPage.toBuilder().setDeleted(true).build());
            }
        }
    }

    /**
     * Within a matched page, elements are added by client uuid getClientUuid(). Resources are added only when
     * hasClientUuid() is set, matched by client uuid getClientUuid(). When the page is not found locally, all of its
     * elements and resources are dropped.
     */
    private static void createPageElementOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        for (AssigneeMessage page : info.getPagesList()) {
            String clientUuid = page.getClientUuid();
            AssigneeMessage localPage = findByClientUuid(toBoard.getPagesList(), clientUuid);
            int index = toBoard.getPagesList().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline create page element with non-exiting clientUuid=" + clientUuid);
            } else {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder(localPage);
                for (PageElementMessage pe : page.getElementList()) {
                    String peUuid = pe.getClientUuid();
                    PageElementMessage localPE = findByClientUuid(pageBuilder.getElementList(), peUuid);
                    if (localPE == null) { // pe does not exist
                        pageBuilder.addElement(pe);
                    } else {
                        if (!localPE.hasSequence()) { // pe not offline
                            log.warn("offline create page element with exiting clientUuid="
                                    + peUuid);
                        }
                    }
                } /* for */
                
                for (BoardResource resource : page.getPageResourcesList()) {
                    if(!resource.hasClientUuid()){
                        continue;
                    }
                    String clientUuid2 = resource.getClientUuid();
                    BoardResource localRes = findByClientUuid(pageBuilder.getPageResourcesList(), clientUuid2);
                    if (localRes == null) { // resource does not exist
                        pageBuilder.addPageResources(resource);
                    } else {
                        if (!resource.hasSequence()) {
                            log.warn("offline create page resource with exiting clientUuid=" + clientUuid2);
                        }
                    }
                }
                toBoard.setPages(index, localPage.newBuilderForType().mergeFrom(pageBuilder.build()).build());
            }
        }
    }

    private static void uploadPageElementOffline(RequestMessage info, RequestMessage.Builder toBoard) {
        createPageElementOffline(info, toBoard);
    }

    /**
     * Only getSvgTag() of each matched element is applied. Unmatched elements are logged and dropped.
     */
    private static void updatePageElementOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        for (AssigneeMessage page : info.getPagesList()) {
            String clientUuid = page.getClientUuid();
            AssigneeMessage localPage = findByClientUuid(toBoard.getPagesList(), clientUuid);
            int index = toBoard.getPagesList().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline update page element with non-exiting clientUuid=" + clientUuid);
            } else {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder(localPage);
                for (PageElementMessage pe : page.getElementList()) {
                    String peUuid = pe.getClientUuid();
                    PageElementMessage localPE = findByClientUuid(pageBuilder.getElementList(), peUuid);
                    int peIndex = pageBuilder.getElementList().indexOf(localPE);
                    if (localPE == null || peIndex < 0) { // pe does not exist
                        log.warn("offline update page element with non-exiting clientUuid="
                                + peUuid);
                    } else {
                        PageElementMessage.Builder peBuilder = localPE.toBuilder();
                        if (pe.hasSvgTag()) {
                            peBuilder.setSvgTag(pe.getSvgTag());
                        }
                        pageBuilder.setElement(peIndex, localPE.newBuilderForType().mergeFrom(peBuilder.build()).build());
                    }
                } /* for */
                toBoard.setPages(index, localPage.newBuilderForType().mergeFrom(pageBuilder.build()).build());
            }
        }
    }

    /**
     * The element is rebuilt with setDeleted(true) at its index rather than removed.
     */
    private static void deletePageElementOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        for (AssigneeMessage page : info.getPagesList()) {
            String clientUuid = page.getClientUuid();
            AssigneeMessage localPage = findByClientUuid(toBoard.getPagesList(), clientUuid);
            int index = toBoard.getPagesList().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline delete page element with non-exiting clientUuid=" + clientUuid);
            } else {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder(localPage);
                for (PageElementMessage pe : page.getElementList()) {
                    String peUuid = pe.getClientUuid();
                    PageElementMessage localPE = findByClientUuid(pageBuilder.getElementList(), peUuid);
                    int peIndex = pageBuilder.getElementList().indexOf(localPE);
                    if (localPE == null || peIndex < 0) { // pe does not exist
                        log.warn("offline delete page element with non-exiting clientUuid="
                                + peUuid);
                    } else {
                        PageElementMessage.Builder peBuilder = localPE.toBuilder();
                        peBuilder.setDeleted(true);
                        pageBuilder.setElement(peIndex, peBuilder.build());
                    }
                } /* for */
                toBoard.setPages(index, localPage.newBuilderForType().mergeFrom(pageBuilder.build()).build());
            }
        }
    }

    /**
     * Comments are matched by client uuid getClientUuid() within the page. New comments are appended, and
     * unlike board comments they get no feed item.
     */
    private static void createPageCommentOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        for (AssigneeMessage page : info.getPagesList()) {
            String clientUuid = page.getClientUuid();
            AssigneeMessage localPage = findByClientUuid(toBoard.getPagesList(), clientUuid);
            int index = toBoard.getPagesList().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline create page comment with non-exiting clientUuid=" + clientUuid);
            } else {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder(localPage);
                for (CommentMessage comment : page.getCommentsList()) {
                    String commentUuid = comment.getClientUuid();
                    CommentMessage localComment = findByClientUuid(pageBuilder.getCommentsList(), commentUuid);
                    if (localComment == null) { // comment does not exist
                        pageBuilder.addComments(comment);
                    } else {
                        if (!localComment.hasSequence()) { // comment not offline
                            log.warn("offline create page comment with exiting clientUuid="
                                    + commentUuid);
                        }
                    }
                } /* for */
                toBoard.setPages(index, pageBuilder.build());
            }
        }
    }

    private static void uploadPageCommentOffline(RequestMessage info, RequestMessage.Builder toBoard) {
        createPageCommentOffline(info, toBoard);
    }

    /**
     * Only getText() of each matched comment is applied.
     */
    private static void updatePageCommentOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        for (AssigneeMessage page : info.getPagesList()) {
            String clientUuid = page.getClientUuid();
            AssigneeMessage localPage = findByClientUuid(toBoard.getPagesList(), clientUuid);
            int index = toBoard.getPagesList().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline update page comment with non-exiting clientUuid=" + clientUuid);
            } else {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder(localPage);
                for (CommentMessage comment : page.getCommentsList()) {
                    String commentUuid = comment.getClientUuid();
                    CommentMessage localComment = findByClientUuid(pageBuilder.getCommentsList(), commentUuid);
                    int commentIndex = pageBuilder.getCommentsList().indexOf(localComment);
                    if (localComment == null || commentIndex < 0) { // comment does not exist
                        log.warn("offline update page comment with non-exiting clientUuid="
                                + commentUuid);
                    } else {
                        CommentMessage.Builder commentBuilder = CommentMessage.newBuilder()
                                .mergeFrom(localComment);
                        if (comment.hasText()) {
                            commentBuilder.setText(comment.getText());
                        }
                        pageBuilder.setComments(commentIndex, commentBuilder.build());
                    }
                } /* for */
                toBoard.setPages(index, pageBuilder.build());
            }
        }
    }

    /**
     * The comment is rebuilt with setDeleted(true) at its index rather than removed.
     */
    private static void deletePageCommentOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        for (AssigneeMessage page : info.getPagesList()) {
            String clientUuid = page.getClientUuid();
            AssigneeMessage localPage = findByClientUuid(toBoard.getPagesList(), clientUuid);
            int index = toBoard.getPagesList().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline delete page comment with non-exiting clientUuid=" + clientUuid);
            } else {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder(localPage);
                for (CommentMessage comment : page.getCommentsList()) {
                    String commentUuid = comment.getClientUuid();
                    CommentMessage localComment = findByClientUuid(pageBuilder.getCommentsList(), commentUuid);
                    int commentIndex = pageBuilder.getCommentsList().indexOf(localComment);
                    if (localComment == null || commentIndex < 0) { // comment does not exist
                        log.warn("offline delete page comment with non-exiting clientUuid="
                                + commentUuid);
                    } else {
                        CommentMessage.Builder commentBuilder = CommentMessage.newBuilder()
                                .mergeFrom(localComment);
                        commentBuilder.setDeleted(true);
                        pageBuilder.setComments(commentIndex, commentBuilder.build());
                    }
                } /* for */
                toBoard.setPages(index, pageBuilder.build());
            }
        }
    }

    /**
     * Reference messages are added by client uuid getClientUuid(), without a feed item.
     */
    private static void createPageGroupOffline(RequestMessage info,
            RequestMessage.Builder toBoard) {
        for (ReferenceMessage msg : info.getReferencesList()) {
            String clientUuid = msg.getClientUuid();
            ReferenceMessage localMsg = findByClientUuid(toBoard.getReferencesList(), clientUuid);
            if (localMsg == null) { // page group message does not exist
                toBoard.addReferences(msg);
            } else {
                if (!localMsg.hasSequence()) { // page group message not offline
                    log.warn("offline create page group with existing client_uuid=" + clientUuid);
                }
            }
        }
    }

    /**
     * Only i()/j() of the matched message is applied.
     */
    private static void updatePageGroupOffline(RequestMessage info, RequestMessage.Builder toBoard) {
        for (ReferenceMessage msg : info.getReferencesList()) {
            String clientUuid = msg.getClientUuid();
            ReferenceMessage localMsg = findByClientUuid(toBoard.getReferencesList(), clientUuid);
            int index = toBoard.getReferencesList().indexOf(localMsg);
            if (localMsg == null || index < 0) { // page group does not exist
                log.warn("offline update page group with non-exiting clientUuid=" + clientUuid);
            } else {
                ReferenceMessage.Builder builder = ReferenceMessage.newBuilder(localMsg);
                if (msg.i()) {
                    builder.a(msg.j());
                }
                toBoard.setReferences(index, builder.build());
            }
        }
    }

    /**
     * The message is rebuilt with setDeleted(true) at its index rather than removed.
     */
    private static void deletePageGroupOffline(RequestMessage info, RequestMessage.Builder toBoard) {
        for (ReferenceMessage msg : info.getReferencesList()) {
            String clientUuid = msg.getClientUuid();
            ReferenceMessage localMsg = findByClientUuid(toBoard.getReferencesList(), clientUuid);
            int index = toBoard.getReferencesList().indexOf(localMsg);
            if (localMsg == null) {
                log.warn("offline delete page group with non-exiting clientUuid=" + clientUuid);
            } else {
                ReferenceMessage.Builder builder = ReferenceMessage.newBuilder(localMsg);
                builder.setDeleted(true);
                toBoard.setReferences(index, builder.build());
            }
        }
    }

    /**
     * Compares an incoming user with oldCl and prunes oldCl along the way. A list entry that cinfo
     * already holds at the same or a higher revision is dropped, so each list ends up holding only
     * what cinfo lacks. Local entries that cinfo never mentions stay, so they always count as a
     * change. The method returns true when a field differs or any list still has entries. oldCl is
     * changed even when the result is false.
     */
    public static boolean hasUserChanges(ClientInfo cinfo, ClientInfo.Builder oldCl) {
        StringBuffer message = new StringBuffer();
        boolean hasChanges = false;

        if (oldCl.getDeleted()) {
            /* full update scenario */
            hasChanges = !cinfo.getDeleted();
            return hasChanges;
        }

        hasChanges |= diffUserFields(cinfo, oldCl);

        /* userBoards */
        for (UserBoard user_board : cinfo.getUserBoardsList()) {
            long sequence = user_board.getSequence();
            UserBoard local_board = findBySequence(oldCl.getUserBoardsList(), sequence);
            if (local_board == null) {
                // An incoming entry with no local match is only logged. It never makes hasChanges
                // true.
                log.warn("UserBoard not found, sequence=" + sequence);
            } else {
                /* check board revision */
                boolean offerBoards = false;
                // A board counts as a change only when the local revision is higher and either
                // cinfo carries no nested board or the local nested getRevision() is also higher. Example:
                // local 7 with nested 4 against incoming 5 with nested 4 does not count here. It
                // can still stay through the A()/G() check below.
                if (local_board.getRevision() > user_board.getRevision()) {
                    if (!user_board.hasBoard() || local_board.getBoard().getRevision() > user_board.getBoard().getRevision()) {
                        offerBoards = true;
                    }
                }

                if (offerBoards) {
                    message.append("UserBoard=" + sequence + "(" + local_board.getRevision() + ":"
                            + user_board.getRevision() + ")" + ", "
                            + "board=("
                            + local_board.getBoard().getRevision()
                            + ":"
                            + (user_board.hasBoard() ? user_board.getBoard().getRevision() : "null")
                            + "), ");
                } else {
                    // A board that is not newer stays only when A() or G() differ. These are the
                    // two values that applyUserBoardOffline edits.
                    boolean hideChanged = false;
                    if (local_board.A() != user_board.A()) {
                        hideChanged = true;
                    }
                    if (local_board.G() != user_board.G()) {
                        hideChanged = true;
                    }
                    if (!hideChanged) {
                        /* no need to offer for updates */
                        int index = oldCl.getUserBoardsList().indexOf(local_board);
                        // The index is read from the list as it stands now, so earlier removals
                        // cannot shift it.
                        oldCl.removeUserBoards(index);
                    }
                }
            } /* else */
        }
        // The count is taken after pruning, so it includes local boards that cinfo never
        // mentioned.
        if (oldCl.getUserBoardsList().size() > 0) {
            hasChanges = true;
            message.append("size=" + oldCl.getUserBoardsList().size() + ", ");
        }

        /* user resources */
        for (UserResource user_resource : cinfo.getUserResourcesList()) {
            long sequence = user_resource.getSequence();
            UserResource local_resource = findBySequence(oldCl.getUserResourcesList(), sequence);
            if (local_resource == null) {
                log.warn("UserResource not found, sequence=" + sequence);
            } else {
                /* check resource revision */
                if (local_resource.getRevision() <= user_resource.getRevision()) {
                    // Equal revisions are dropped here. The merge applies the opposite rule and
                    // needs a strictly higher incoming revision.
                    int index = oldCl.getUserResourcesList().indexOf(local_resource);
                    oldCl.removeUserResources(index);
                    /* to add it no more */
                } else {
                    message.append("UserResource=" + sequence + "("
                            + local_resource.getRevision() + ":"
                            + user_resource.getRevision() + ")"
                            + ", ");
                }
            } /* else */
        }
        if (oldCl.getUserResourcesList().size() > 0) {
            hasChanges = true;
            message.append(", size=" + oldCl.getUserResourcesList().size() + ", ");
        }

        /* user tags */
        for (UserTag user_tag : cinfo.getUserTagsList()) {
            long sequence = user_tag.getSequence();
            UserTag local_tag = findBySequence(oldCl.getUserTagsList(), sequence);
            if (local_tag == null) {
                log.warn("UserTag not found, sequence=" + sequence);
            } else {
                /* check tag revision */
                if (local_tag.getRevision() <= user_tag.getRevision()) {
                    int index = oldCl.getUserTagsList().indexOf(local_tag);
                    oldCl.removeUserTags(index);
                    /* to add it no more */
                } else {
                    message.append("UserTag=" + sequence + "("
                            + local_tag.getRevision() + ":"
                            + user_tag.getRevision() + ")" + ", ");
                }
            } /* else */
        }
        if (oldCl.getUserTagsList().size() > 0) {
            hasChanges = true;
            message.append(", size=" + oldCl.getUserTagsList().size() + ", ");
        }

        /* user agents */
        for (UserAgent user_agent : cinfo.getUserAgentsList()) {
            long sequence = user_agent.getSequence();
            UserAgent local_agent = findBySequence(oldCl.getUserAgentsList(), sequence);
            if (local_agent == null) {
                log.warn("UserAgent not found, sequence=" + sequence);
            } else {
                /* check agent revision */
                boolean offerAgents = false;
                // Agents follow the board rule, using the nested getRevision(). A non-newer agent has no
                // second check, so it is always dropped.
                if (local_agent.getRevision() > user_agent.getRevision()) {
                    if (!user_agent.hasAgent() || local_agent.getAgent().getRevision() > user_agent.getAgent().getRevision()) {
                        offerAgents = true;
                    }
                }

                if (offerAgents) {
                    message.append("UserAgent=" + sequence + "("
                            + local_agent.getRevision() + ":" + user_agent.getRevision() + ")"
                            + ", " + "board=(" + local_agent.getAgent().getRevision() + ":"
                            + (user_agent.hasAgent() ? user_agent.getAgent().getRevision() : "null")
                            + "), ");
                } else {
                    int index = oldCl.getUserAgentsList().indexOf(local_agent);
                    oldCl.removeUserAgents(index);
                }
            } /* else */
        }
        if (oldCl.getUserAgentsList().size() > 0) {
            hasChanges = true;
            message.append(", size=" + oldCl.getUserAgentsList().size() + ", ");
        }

        /* user groups */
        for (UserGroup user_group : cinfo.getUserGroupsList()) {
            long sequence = user_group.getSequence();
            UserGroup local_group = findBySequence(oldCl.getUserGroupsList(), sequence);
            if (local_group == null) {
                log.warn("UserGroup not found, sequence=" + sequence);
            } else {
                /* check group revision */
                if (local_group.getRevision() <= user_group.getRevision()) {
                    int index = oldCl.getUserGroupsList().indexOf(local_group);
                    oldCl.removeUserGroups(index);
                    /* to add it no more */
                } else {
                    message.append("UserGroup=" + sequence + "("
                            + local_group.getRevision() + ":"
                            + user_group.getRevision() + ")" + ", ");
                }
            } /* else */
        }
        if (oldCl.getUserGroupsList().size() > 0) {
            hasChanges = true;
            message.append(", size=" + oldCl.getUserGroupsList().size() + ", ");
        }

        /* user board categories */
        for (UserBoardCategory user_bcat : cinfo.getUserBoardCategoriesList()) {
            long sequence = user_bcat.getSequence();
            UserBoardCategory local_bcat = findBySequence(oldCl.getUserBoardCategoriesList(), sequence);
            if (local_bcat == null) {
                log.warn("UserBoardCategory not found, sequence=" + sequence);
            } else {
                /* check board category revision */
                if (local_bcat.getRevision() <= user_bcat.getRevision()) {
                    int index = oldCl.getUserBoardCategoriesList().indexOf(local_bcat);
                    oldCl.removeUserBoardCategories(index);
                    /* to add it no more */
                } else {
                    message.append("UserBoardCategory=" + sequence + "("
                            + local_bcat.getRevision() + ":"
                            + user_bcat.getRevision() + ")" + ", ");
                }
            } /* else */
        }
        if (oldCl.getUserBoardCategoriesList().size() > 0) {
            hasChanges = true;
            message.append(", size=" + oldCl.getUserBoardCategoriesList().size() + ", ");
        }

        if (message.length() > 0)
            log.info("message: " + message.toString());
        return hasChanges;
    } /* hasUserChanges() */

    /** Diff user fields */
    private static boolean diffUserFields(final ClientInfo cinfo, final ClientInfo.Builder oldCl) {
        // oldCl.aC() runs only when every compared field matches. It is the same call
        // applyUserFields makes when an update lacks bp(), and bp()/bq() carries the value that
        // mergeUser compares with aB(). The same pairing holds for the other diffs: diffTodoFields
        // calls R(), diffBoardFields calls aa(), diffPageFields calls ai() and
        // diffPageElementFields calls u(). Each of these is the else-branch call that the matching
        // apply*Fields method makes for the value its merge compares before applying fields. Keep
        // each pair in step when adding or renaming a field. This method checks every field
        // instead of stopping at the first difference, so the log lists them all.
        StringBuffer message = new StringBuffer();
        boolean hasChanges = false;

        // The cinfo value comes first and the oldCl value second. equalsNullSafe treats null and
        // empty as different values.
        if (!equalsNullSafe(cinfo.getName(), oldCl.getName())) {

            message.append("name=" + oldCl.getName() + "(" + cinfo.getName() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.getFirstName(), oldCl.getFirstName())) {
            message.append("firstName=" + oldCl.getFirstName() + "(" + cinfo.getFirstName() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.getLastName(), oldCl.getLastName())) {
            message.append("lastName=" + oldCl.getLastName() + "(" + cinfo.getLastName() + "), ");
            hasChanges = true;
        }
        if (cinfo.getType() != oldCl.getType()) {
            message.append("type=" + oldCl.getType() + "(" + cinfo.getType() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.getPhoneNumber(), oldCl.getPhoneNumber())) {
            message.append("phoneNumber=" + oldCl.getPhoneNumber() + "(" + cinfo.getPhoneNumber() + "), ");
            hasChanges = true;
        }
        if (cinfo.getOnline() != oldCl.getOnline()) {
            message.append("online=" + oldCl.getOnline() + "(" + cinfo.getOnline() + "), ");
            hasChanges = true;
        }
        if (cinfo.getOsType() != oldCl.getOsType()) {
            message.append("osType=" + oldCl.getOsType() + "(" + cinfo.getOsType() + "), ");
            hasChanges = true;
        }
        if (cinfo.getDisabled() != oldCl.getDisabled()) {
            message.append("disabled=" + oldCl.getDisabled() + "(" + cinfo.getDisabled() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.getEmail(), oldCl.getEmail())) {
            message.append("email=" + oldCl.getEmail() + "(" + cinfo.getEmail() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.getFacebookId(), oldCl.getFacebookId())) {
            message.append("facebookId=" + oldCl.getFacebookId() + "(" + cinfo.getFacebookId() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.getUniqueId(), oldCl.getUniqueId())) {
            message.append("uniqueId=" + oldCl.getUniqueId() + "(" + cinfo.getUniqueId() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.getAppleDeviceToken(), oldCl.getAppleDeviceToken())) {
            message.append("appleDeviceToken=" + oldCl.getAppleDeviceToken() + "(" + cinfo.getAppleDeviceToken() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.getAgentUserId(), oldCl.getAgentUserId())) {
            message.append("agentUserId=" + oldCl.getAgentUserId() + "(" + cinfo.getAgentUserId() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.getForceId(), oldCl.getForceId())) {
            message.append("forceId=" + oldCl.getForceId() + "(" + cinfo.getForceId() + "), ");
            hasChanges = true;
        }
        if (cinfo.getEmailVerified() != oldCl.getEmailVerified()) {
            message.append("emailVerified=" + oldCl.getEmailVerified() + "(" + cinfo.getEmailVerified() + "), ");
            hasChanges = true;
        }
        if (cinfo.getEnableDigestEmails() != oldCl.getEnableDigestEmails()) {
            message.append("enableDigestEmails=" + oldCl.getEnableDigestEmails() + "(" + cinfo.getEnableDigestEmails() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.getTimezone(), oldCl.getTimezone())) {
            message.append("timezone=" + oldCl.getTimezone() + "(" + cinfo.getTimezone() + "), ");
            hasChanges = true;
        }
        if (cinfo.getPicture() != oldCl.getPicture()) {
            message.append("picture=" + oldCl.getPicture() + "(" + cinfo.getPicture() + "), ");
            hasChanges = true;
        }
        if (cinfo.getPicture2X() != oldCl.getPicture2X()) {
            message.append("picture2X=" + oldCl.getPicture2X() + "(" + cinfo.getPicture2X() + "), ");
            hasChanges = true;
        }
        if (cinfo.getPicture4X() != oldCl.getPicture4X()) {
            message.append("picture4X=" + oldCl.getPicture4X() + "(" + cinfo.getPicture4X() + "), ");
            hasChanges = true;
        }
        if (cinfo.getLevel() != oldCl.getLevel()) {
            message.append("level=" + oldCl.getLevel() + "(" + cinfo.getLevel() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.getPicturePath(), oldCl.getPicturePath())) {
            message.append("picturePath=" + oldCl.getPicturePath() + "(" + cinfo.getPicturePath() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.getPicture2XPath(), oldCl.getPicture2XPath())) {
            message.append("picture2XPath=" + oldCl.getPicture2XPath() + "(" + cinfo.getPicture2XPath() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.getPicture4XPath(), oldCl.getPicture4XPath())) {
            message.append("picture4XPath=" + oldCl.getPicture4XPath() + "(" + cinfo.getPicture4XPath() + "), ");
            hasChanges = true;
        }

        if (!hasChanges) {
            /* no field changes */
            oldCl.aC();
        } else {
            log.info("message: " + message);
        }
        return hasChanges;
    } /* diffUserFields() */


    /**
     * Find changes from incoming board update to local board.
     */
    public static boolean hasBoardChanges(final RequestMessage update,
            final RequestMessage.Builder existing) {
        boolean hasChanges = false;

        if (existing.getDeleted()) {
            // When existing.getDeleted() is set, only update.getDeleted() decides the result, and existing is left
            // unpruned.
            return !update.getDeleted();
        }

        hasChanges |= diffBoardFields(update, existing);

        /* check removing or merging pages */
        HashMap<String, AssigneeMessage> updTool = null;
        // Incoming pages without a client uuid are left out of this map, and local pages without
        // one are skipped by the loop. Neither kind can ever be matched, so such local pages stay
        // in existing.
        updTool = indexByClientUuid(update.getPagesList());
        // This loop walks backward because a matched page with no differences is removed at i.
        // Walking forward would skip the page that slides down into position i.
        for (int i = existing.getPagesCount() - 1; i >= 0; --i) {
            AssigneeMessage page = existing.getPages(i);
            String clientUuid = page.getClientUuid();
            if (clientUuid != null && clientUuid.length() != 0) {
                AssigneeMessage update_page = updTool.get(clientUuid);
                if (update_page != null) {
                    /* both local and incoming exists */
                    AssigneeMessage.Builder ex_page_builder = AssigneeMessage.newBuilder(page);
                    if (hasPageChanges(update_page, ex_page_builder)) {
                        // A page that still differs is replaced by its pruned copy, which holds
                        // only the parts hasPageChanges kept.
                        existing.setPages(i, ex_page_builder.build());
                    } else {
                        /* no changes, so delete it */
                        existing.removePages(i);
                    }

                    /* included in local meta requests, remove it when check others */
                    updTool.remove(clientUuid);
                }
            }
        } /* for pages */

        /* if there are still unused update pages */
        Set<String> keys = updTool.keySet();
        // Incoming pages that matched nothing are appended with setDeleted(true) unless getDeleted() is already
        // set. They are appended in HashMap key order, which is not the order of update.getPagesList().
        for (String key : keys) {
            AssigneeMessage page = updTool.get(key);
            /* check offline flag */
            if (!page.getDeleted()) {
                AssigneeMessage.Builder page_builder = AssigneeMessage.newBuilder();
                page_builder.mergeFrom(page);
                page_builder.setDeleted(true);
                existing.addPages(page_builder.build());
            }
        }

        // Every page still present counts, including local pages that update never mentioned.
        if (existing.getPagesList().size() > 0) {
            hasChanges = true;
        }

        /* board resources */
        for (BoardResource board_bres : update.getBoardResourcesList()) {
            long sequence = board_bres.getSequence();
            BoardResource local_bres = findBySequence(existing.getBoardResourcesList(), sequence);
            if (local_bres == null) {
                log.warn("BoardResource not found, sequence=" + sequence);
            } else {
                /* check board resource revision */
                if (local_bres.getRevision() <= board_bres.getRevision()) {
                    int index = existing.getBoardResourcesList().indexOf(local_bres);
                    existing.removeBoardResources(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.getBoardResourcesList().size() > 0) {
            hasChanges = true;
        }

        /* board tags */
        for (BoardTag board_tag : update.getBoardTagsList()) {
            long sequence = board_tag.getSequence();
            BoardTag local_tag = findBySequence(existing.getBoardTagsList(), sequence);
            if (local_tag == null) {
                log.warn("BoardTag not found, sequence=" + sequence);
            } else {
                /* check board tag revision */
                if (local_tag.getRevision() <= board_tag.getRevision()) {
                    int index = existing.getBoardTagsList().indexOf(local_tag);
                    existing.removeBoardTags(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.getBoardTagsList().size() > 0) {
            hasChanges = true;
        }

        /* board users */
        for (BoardUser board_user : update.getBoardUsersList()) {
            long sequence = board_user.getSequence();
            BoardUser local_user = findBySequence(existing.getBoardUsersList(), sequence);
            if (local_user == null) {
                log.warn("BoardUser not found, sequence=" + sequence);
            } else {
                /* check board user revision */
                if (local_user.getRevision() <= board_user.getRevision()) {
                    int index = existing.getBoardUsersList().indexOf(local_user);
                    existing.removeBoardUsers(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.getBoardUsersList().size() > 0) {
            hasChanges = true;
        }

        /* board sessions */
        for (BoardSession board_session : update.getBoardSessionsList()) {
            long sequence = board_session.getSequence();
            BoardSession local_session = findBySequence(existing.getBoardSessionsList(), sequence);
            if (local_session == null) {
                log.warn("BoardSession not found, sequence=" + sequence);
            } else {
                /* check board session revision */
                if (local_session.getRevision() <= board_session.getRevision()) {
                    int index = existing.getBoardSessionsList().indexOf(local_session);
                    existing.removeBoardSessions(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.getBoardSessionsList().size() > 0) {
            hasChanges = true;
        }

        /* board feeds */
        for (ObjectFeed board_feed : update.getBoardFeedsList()) {
            long sequence = board_feed.getSequence();
            // Feeds are located with binarySearchFeed, so existing.getBoardFeedsList() must be in ascending order
            // of getSequence(). A miss is logged at info level, not as a warning.
            int index = binarySearchFeed(existing.getBoardFeedsList(), sequence);
            if (index == -1) { // not found
                log.info("ObjectFeed not found, sequence=" + sequence);
            } else {
                ObjectFeed local_feed = existing.getBoardFeeds(index);
                /* check board feed revision */
                if (local_feed.getRevision() <= board_feed.getRevision()) {
                    existing.removeBoardFeeds(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.getBoardFeedsList().size() > 0) {
            hasChanges = true;
        }

        /* reference messages */
        for (ReferenceMessage boardMsg : update.getReferencesList()) {
            // An incoming message without a client uuid is never found here. It is appended with
            // setDeleted(true) unless getDeleted() is set, so it always counts as a change.
            String clientUuid = boardMsg.getClientUuid();
            ReferenceMessage local_msg = findByClientUuid(existing.getReferencesList(), clientUuid);
            if (local_msg == null) {
                /* filter out deleted items one-time */
                if (!boardMsg.getDeleted()) {
                    // The appended copy makes existing.getReferencesList() non-empty, so an unmatched incoming
                    // message counts as a change.
                    ReferenceMessage.Builder builder = ReferenceMessage.newBuilder(boardMsg);
                    builder.setDeleted(true);
                    existing.addReferences(builder.build());
                }
                continue;
            }
            
            /* check board message revision */
            if (local_msg.getRevision() <= boardMsg.getRevision()) {
                // The revision test alone is not enough to drop a local message; its j() must also
                // equal the incoming one.
                if (equalsNullSafe(local_msg.j(), boardMsg.j())) {
                    existing.removeReferences(existing.getReferencesList().indexOf(local_msg)); // to add it no more
                }
            }
        }
        if (existing.getReferencesList().size() > 0) {
            hasChanges = true;
        }

        /* view tokens */
        for (BoardViewToken board_vt : update.getBoardViewTokensList()) {
            long sequence = board_vt.getSequence();
            BoardViewToken local_vt = findBySequence(existing.getBoardViewTokensList(), sequence);
            if (local_vt == null) {
                log.warn("BoardViewToken not found, sequence=" + sequence);
            } else {
                /* check view token revision */
                if (local_vt.getRevision() <= board_vt.getRevision()) {
                    int index = existing.getBoardViewTokensList().indexOf(local_vt);
                    existing.removeBoardViewTokens(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.getBoardViewTokensList().size() > 0) {
            hasChanges = true;
        }

        /* comments */
        for (CommentMessage comment : update.getCommentsList()) {
            long sequence = comment.getSequence();
            String clientUuid = comment.getClientUuid();
            CommentMessage local_comment = findByClientUuid(existing.getCommentsList(), clientUuid);
            if (local_comment == null) {
                /* filter out deleted items one-time */
                if (!comment.getDeleted()) {
                    CommentMessage.Builder builder = CommentMessage.newBuilder();
                    builder.mergeFrom(comment);
                    builder.setDeleted(true);
                    existing.addComments(builder.build());
                }
                continue;
            }
            
            /* check comment revision, drop unchanged comments */
            if (local_comment.getRevision() <= comment.getRevision() && local_comment.getText().equals(comment.getText())
                    && local_comment.getDeleted() == comment.getDeleted()) {
                // A comment is dropped only when the local revision is not higher and both getText() and
                // getDeleted() agree.
                existing.removeComments(existing.getCommentsList().indexOf(local_comment)); // to add it no more
            }
        }
        if (existing.getCommentsList().size() > 0) {
            hasChanges = true;
        }

        HashMap<String, TodoUpdate> updTodoTool = null;
        updTodoTool = indexByClientUuid(update.getTodosList());
        for (int i = existing.getTodosCount() - 1; i >= 0; --i) {
            TodoUpdate todoUpdate = existing.getTodos(i);
            String clientUuid = todoUpdate.getClientUuid();
            if (clientUuid != null && clientUuid.length() != 0) {
                TodoUpdate update_todo = updTodoTool.get(clientUuid);
                if (update_todo != null) {
                    /* both local and incoming exists */
                    TodoUpdate.Builder ex_todo_builder = (TodoUpdate.newBuilder())
                            .mergeFrom(todoUpdate);
                    if (hasTodoChanges(update_todo, ex_todo_builder)) {
                        existing.setTodos(i, ex_todo_builder.build());
                    } else {
                        existing.removeTodos(i);
                    }

                    /* included in local meta requests, remove it when check others */
                    updTodoTool.remove(clientUuid);
                }
            }
        }

        Set<String> todoKeys = updTodoTool.keySet();
        for (String key : todoKeys) {
            TodoUpdate todo = updTodoTool.get(key);
            if (!todo.getDeleted()) {
                TodoUpdate.Builder todoBuilder = TodoUpdate.newBuilder();
                todoBuilder.mergeFrom(todo);
                todoBuilder.setDeleted(true);
                existing.addTodos(todoBuilder.build());
            }

        }

        if (existing.getTodosList().size() > 0) {
            hasChanges = true;
        }

        return hasChanges;

    }

    /** Diff todo objects */
    private static boolean hasTodoChanges(final TodoUpdate update, TodoUpdate.Builder existing) {
        boolean hasChanges = false;

        if (existing.getDeleted()) {
            return !update.getDeleted();
        }

        hasChanges |= diffTodoFields(update, existing);

        /* patchs */
        for (BoardResource patch : update.getResourcesList()) {
            long sequence = patch.getSequence();
            // binarySearchResource needs existing.getResourcesList() to be in ascending order of getSequence().
            int index = binarySearchResource(existing.getResourcesList(), sequence);
            if (index == -1) {
                log.warn("BoardResource not found, sequence=" + sequence);
            } else {
                BoardResource local_patch = existing.getResources(index);
                /* check resource revision */
                if (local_patch.getRevision() <= patch.getRevision()) {
                    existing.removeResources(index);
                    /* to add it no more */
                }
            } /* else */
        } /* for(patchs) */
        if (existing.getResourcesList().size() > 0) {
            hasChanges = true;
        }

        /* todo reminders */
        for (ReminderMessage msg : update.getRemindersList()) {
            ReminderMessage ref_msg = null;
            // The last local reminder decides how to look up. If both it and the incoming reminder
            // have a positive getSequence(), the lookup is by sequence; otherwise it is by client uuid getClientUuid().
            // So if the last local reminder has no sequence, even sequenced incoming reminders are
            // searched by client uuid.
            if (existing.getRemindersCount() > 0) {
                ref_msg = existing.getReminders(existing.getRemindersCount() - 1);
            }
            ReminderMessage local_msg;
            if (msg.getSequence() > 0 && ref_msg != null && ref_msg.getSequence() > 0) {
                local_msg = findBySequence(existing.getRemindersList(), msg.getSequence());
            } else {
                local_msg = findByClientUuid(existing.getRemindersList(), msg.getClientUuid());
            }
            // An incoming reminder with no local match is skipped. Unlike comments, it is not
            // appended.
            if (local_msg == null) {
                continue;
            }
            
            /* check reminder revision, drop unchanged reminders */
            if (local_msg.getRevision() <= msg.getRevision() && local_msg.u() == msg.u() && local_msg.l() == msg.l()) {
                // A reminder is dropped only when the local revision is not higher and both u()
                // and l() agree.
                existing.removeReminders(existing.getRemindersList().indexOf(local_msg)); // to add it no more
            }
        } /* for */
        if (existing.getRemindersList().size() > 0) {
            hasChanges = true;
        }

        /* todo comments */
        for (CommentMessage comment : update.getCommentsList()) {
            String clientUuid = null;
            CommentMessage local_comment = null;
            long sequence = comment.getSequence();
            // A comment with a positive sequence is found by sequence; any other comment is found
            // by client uuid.
            if (sequence > 0) {
                local_comment = findBySequence(existing.getCommentsList(), comment.getSequence());
            } else {
                clientUuid = comment.getClientUuid();
                local_comment = findByClientUuid(existing.getCommentsList(), clientUuid);
            }

            if (local_comment == null) {// comment not exist
                /* filter out deleted items one-time */
                if (!comment.getDeleted()) {
                    CommentMessage.Builder builder = CommentMessage.newBuilder(comment);
                    builder.setDeleted(true);
                    existing.addComments(builder.build());
                }
                continue;
            }

            /* check comment revision, drop unchanged comments */
            if (local_comment.getRevision() <= comment.getRevision() && equalsNullSafe(local_comment.getText(), comment.getText())
                    && local_comment.getDeleted() == comment.getDeleted()) {
                existing.removeComments(existing.getCommentsList().indexOf(local_comment)); // to add it no more
            }
        } /* for */
        if (existing.getCommentsList().size() > 0) {
            hasChanges = true;
        }

        /* todoMessages */
        for (TodoMessage todo_msg : update.getTodosList()) {
            TodoMessage ref_msg = null;
            if (existing.getTodosCount() > 0) {
                ref_msg = existing.getTodos(existing.getTodosCount() - 1);
            }
            TodoMessage local_msg;
            if (todo_msg.getSequence() > 0 && ref_msg != null && ref_msg.getSequence() > 0) {
                local_msg = findBySequence(existing.getTodosList(), todo_msg.getSequence());
            } else {
                local_msg = findByClientUuid(existing.getTodosList(), todo_msg.getClientUuid());
            }

            if (local_msg == null) {// attachment not exist
                continue;
            }

            /* check todo message revision, drop unchanged messages */
            if (local_msg.getRevision() <= todo_msg.getRevision() && local_msg.u() == todo_msg.u()) {
                existing.removeTodos(existing.getTodosList().indexOf(local_msg)); // to add it no more
            }
        } /* for */

        if (existing.getTodosList().size() > 0) {
            hasChanges = true;
        }

        return hasChanges;

    }

    /** Diff todo objects */
    private static boolean diffTodoFields(final TodoUpdate update, TodoUpdate.Builder existing) {
        // Each test flags a change when exactly one side has the field (the XOR) or when both have
        // it with different values. The else-if chain stops at the first difference, which is
        // enough for a yes/no result. R() runs only when nothing differs.
        boolean hasChanges = false;

        if (existing.k() ^ update.m()
                || (existing.k() && !equalsNullSafe(existing.l(), update.n()))) {
            hasChanges = true;
        } else if (existing.n() ^ update.p()
                || (existing.n() && !equalsNullSafe(existing.o(), update.q()))) {
            hasChanges = true;
        } else if (existing.q() ^ update.s() || (existing.q() && (existing.r() != update.t()))) {
            hasChanges = true;
        } else if (existing.D() ^ update.G()
                || (existing.D() && !equalsNullSafe(existing.E(), update.H()))) {
            hasChanges = true;
        } else if (existing.A() ^ update.E()
                || (existing.A() && (existing.B() != update.F()))) {
            hasChanges = true;
        } else if (existing.hasSequence() ^ update.hasSequence()
                || (existing.hasSequence() && (existing.getSequence() != update.getSequence()))) {
            hasChanges = true;
        } else if (existing.T() ^ update.af()
                || (existing.T() && (existing.U() != update.ag()))) {
            hasChanges = true;
        } else if (existing.t() ^ update.u()
                || (existing.t() && (existing.u() != update.v()))) {
            hasChanges = true;
        } else if (existing.w() ^ update.w()
                || (existing.w() && (existing.x() != update.x()))) {
            hasChanges = true;
        }

        if (!hasChanges) {
            /* no field changes */
            existing.R();
        }

        return hasChanges;
    }


    /** Diff board object */
    private static boolean diffBoardFields(final RequestMessage update,
            final RequestMessage.Builder board) {
        // Only hasName()/getName() and F()/G() are compared together with their presence flags. The other five
        // are compared by value alone, so an unset field is compared as whatever its getter
        // returns.
        boolean hasChanges = false;

        if (board.hasName() ^ update.hasName()
                || (board.hasName() && !equalsNullSafe(board.getName(), update.getName()))) {
            hasChanges = true;
        } else if (board.t() ^ update.F()
                || (board.t() && !equalsNullSafe(board.u(), update.G()))) {
            hasChanges = true;
        } else if (board.l() != update.p()) {
            hasChanges = true;
        } else if (board.w() != update.L()) {
            hasChanges = true;
        } else if (board.y() != update.Q()) {
            hasChanges = true;
        } else if (board.A() != update.S()) {
            hasChanges = true;
        } else if (board.C() != update.U()) {
            hasChanges = true;
        }

        if (!hasChanges) {
            /* no field changes */
            board.aa();
        }

        return hasChanges;
    } /* diffBoardFields() */

    /**
     * Find changes from incoming page to local page.
     */
    private static boolean hasPageChanges(final AssigneeMessage update,
            final AssigneeMessage.Builder existing) {
        // Follows the same scheme as hasBoardChanges, one level down. Elements are matched by
        // client uuid, resources by binary search and comments by sequence or client uuid. When
        // existing.getDeleted() is set, only update.getDeleted() decides the result.
        boolean hasChanges = false;

        if (existing.getDeleted()) {
            return !update.getDeleted();
        }

        hasChanges |= diffPageFields(update, existing);

        /* check page elements */
        HashMap<String, PageElementMessage> updTool = null;
        updTool = indexPageElementsByUuid(update.getElementList());
        // Walks backward because an unchanged element is removed at i.
        for (int i = existing.getElementCount() - 1; i >= 0; --i) {
            PageElementMessage pe = existing.getElement(i);
            String clientUuid = pe.getClientUuid();
            if (clientUuid != null && clientUuid.length() != 0) {
                PageElementMessage update_pe = updTool.get(clientUuid);
                if (update_pe != null) {
                    /* both local and incoming exists */
                    PageElementMessage.Builder ex_pe_builder = PageElementMessage.newBuilder()
                            .mergeFrom(pe);
                    if (hasPageElementChanges(update_pe, ex_pe_builder)) {
                        existing.setElement(i, ex_pe_builder.build());
                    } else {
                        existing.removeElement(i);
                    }

                    /* included in local meta requests, remove it when check others */
                    updTool.remove(clientUuid);
                }
            }
        } /* for elements */

        /* if there are still elements */
        Set<String> keys = updTool.keySet();
        // Unmatched incoming elements are appended with setDeleted(true) unless getDeleted() already holds, in
        // HashMap key order.
        for (String key : keys) {
            PageElementMessage pe = updTool.get(key);
            /* check offline flag */
            if (!pe.getDeleted()) {
                PageElementMessage.Builder new_pe_builder = PageElementMessage.newBuilder();
                new_pe_builder.mergeFrom(pe);
                new_pe_builder.setDeleted(true);
                existing.addElement(new_pe_builder.build());
            }
        }

        if (existing.getElementList().size() > 0) {
            hasChanges = true;
        }

        /* page resources */
        for (BoardResource page_bres : update.getPageResourcesList()) {
            long sequence = page_bres.getSequence();
            // existing.getPageResourcesList() must be in ascending order of getSequence() for binarySearchResource to find a
            // resource.
            int index = binarySearchResource(existing.getPageResourcesList(), sequence);
            if (index == -1) { // not found
                log.warn("BoardResource not found, sequence=" + sequence);
                continue;
            }
            BoardResource local_res = existing.getPageResources(index);
            /* check resource revision */
            if (local_res.getRevision() <= page_bres.getRevision()) {
                existing.removePageResources(index);
                /* to add it no more */
            }
        } /* for(patchs) */
        if (existing.getPageResourcesList().size() > 0) {
            hasChanges = true;
        }

        /* patch tags */
        for (BoardTag patch_tag : update.getPageTagsList()) {
            long sequence = patch_tag.getSequence();
            BoardTag local_tag = findBySequence(existing.getPageTagsList(), sequence);
            if (local_tag == null) {
                log.warn("BoardTag not found, sequence=" + sequence);
            } else {
                /* check tag revision */
                if (local_tag.getRevision() <= patch_tag.getRevision()) {
                    // Tags are matched by sequence getSequence() through binary search on existing.getPageTagsList(), so
                    // that list must be in ascending order.
                    int index = existing.getPageResourcesList().indexOf(local_tag);
                    existing.removePageResources(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.getPageTagsList().size() > 0) {
            hasChanges = true;
        }

        /* comments */
        for (CommentMessage comment : update.getCommentsList()) {
            String clientUuid = null;
            CommentMessage local_comment = null;
            long sequence = comment.getSequence();
            if (sequence > 0) {
                local_comment = findBySequence(existing.getCommentsList(), comment.getSequence());
            } else {
                clientUuid = comment.getClientUuid();
                local_comment = findByClientUuid(existing.getCommentsList(), clientUuid);
            }
            if (local_comment == null) {
                /* filter out deleted items one-time */
                if (!comment.getDeleted()) {
                    CommentMessage.Builder builder = CommentMessage.newBuilder();
                    builder.mergeFrom(comment);
                    builder.setDeleted(true);
                    existing.addComments(builder.build());
                }
                continue;
            }

            /* check comment revision, drop unchanged comments */
            if (local_comment.getRevision() <= comment.getRevision() && equalsNullSafe(local_comment.getText(), comment.getText())
                    && local_comment.getDeleted() == comment.getDeleted()) {
                existing.removeComments(existing.getCommentsList().indexOf(local_comment)); // to add it no more
            }
        }
        if (existing.getCommentsList().size() > 0) {
            hasChanges = true;
        }

        return hasChanges;
    } /* hasPageChanges() */

    /** Diff page object */
    private static boolean diffPageFields(final AssigneeMessage update,
            final AssigneeMessage.Builder existing) {
        // ai() runs only when every compared page field matches.
        boolean hasChanges = false;

        if (existing.n() ^ update.n()
                || (existing.n() && !equalsNullSafe(existing.o(), update.o()))) {
            hasChanges = true;
        } else if (existing.s() ^ update.s()
                || (existing.s() && !equalsNullSafe(existing.t(), update.t()))) {
            hasChanges = true;
        } else if (existing.v() ^ update.v()
                || (existing.v() && !equalsNullSafe(existing.w(), update.w()))) {
            hasChanges = true;
        } else if (existing.y() != update.z()) {
            hasChanges = true;
        } else if (existing.A() ^ update.A()
                || (existing.A() && !equalsNullSafe(existing.B(), update.B()))) {
            hasChanges = true;
        } else if (existing.F() ^ update.O()
                || (existing.F() && !equalsNullSafe(existing.G(), update.P()))) {
            hasChanges = true;
        } else if (existing.hasSequence() ^ update.hasSequence()
                || (existing.hasSequence() && (existing.getSequence() != update.getSequence()))) {
            hasChanges = true;
        } else if (existing.k() ^ update.k()
                || (existing.k() && !equalsNullSafe(existing.l(), update.l()))) {
            hasChanges = true;
        } else if (!equalsNullSafe(existing.I(), update.S())) {
            hasChanges = true;
        } else if (existing.K() != update.V()) {
            hasChanges = true;
        } else if (existing.M() != update.Z()) {
            hasChanges = true;
        } else if (existing.O() != update.ab()) {
            hasChanges = true;
        } else if (existing.Q() != update.ad()) {
            hasChanges = true;
        } else if (existing.S() != update.ax()) {
            hasChanges = true;
        } else if (existing.U() != update.az()) {
            hasChanges = true;
        } else if (existing.W() ^ update.aA()
                || (existing.W() && !equalsNullSafe(existing.X(), update.aB()))) {
            hasChanges = true;
        } else if (existing.Z() != update.aE()) {
            hasChanges = true;
        }

        if (!hasChanges) {
            /* no field changes */
            existing.ai();
        }

        return hasChanges;
    } /* diffPageFields() */

    /**
     * Find changes from incoming page element to local page element.
     */
    private static boolean hasPageElementChanges(final PageElementMessage update,
            final PageElementMessage.Builder existing) {
        // When existing.getDeleted() is set, only update.getDeleted() decides the result. Otherwise the result
        // depends on the field diff and on the tags left after pruning.
        boolean hasChanges = false;

        if (existing.getDeleted()) {
            return !update.getDeleted();
        }

        hasChanges |= diffPageElementFields(update, existing);

        /* tags */
        for (BoardTag pe_tag : update.getTagsList()) {
            long sequence = pe_tag.getSequence();
            // Tags are matched by sequence, so existing.getTagsList() must be in ascending order of getSequence().
            BoardTag local_tag = findBySequence(existing.getTagsList(), sequence);
            if (local_tag == null) {
                log.warn("BoardTag not found, sequence=" + sequence);
            } else {
                /* check tag revision */
                if (local_tag.getRevision() <= pe_tag.getRevision()) {
                    int index = existing.getTagsList().indexOf(local_tag);
                    existing.removeTags(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.getTagsList().size() > 0) {
            hasChanges = true;
        }

        return hasChanges;
    }

    /** Diff page element object */
    private static boolean diffPageElementFields(final PageElementMessage update,
            final PageElementMessage.Builder existing) {
        // u() runs only when neither the getSvgTag() field nor m() differs.
        boolean hasChanges = false;

        if (existing.hasSvgTag() ^ update.hasSvgTag()
                || (existing.hasSvgTag() && !equalsNullSafe(existing.getSvgTag(), update.getSvgTag()))) {
            hasChanges = true;
        } else if (existing.m() != update.m()) {
            hasChanges = true;
        }

        if (!hasChanges) {
            /* no field changes */
            existing.u();
        }

        return hasChanges;
    }


    /** Check if two strings are equal or both are null */
    public static boolean equalsNullSafe(String str1, String str2) {
        // (null, null) gives true. null against any other value gives false, in either order,
        // because String.equals(null) is false. An empty string and null are therefore different.
        if (str1 == null && str2 == null)
            return true;
        if (str1 == null)
            return false;

        return str1.equals(str2);
    }

    /**
     * Items without a client uuid, or with an empty one, are left out. When client uuids repeat,
     * the later item wins. The cast assumes fieldValue returns a String for MC_FIELD_CLIENT_UUID.
     * A null list gives an empty map.
     */
    public static <T extends MessageLite> HashMap<String, T> indexByClientUuid(List<T> list) {
        int len = 1;
        if (list != null)
            len = list.size();

        HashMap<String, T> tlist = new HashMap<String, T>(len);
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                T obj = list.get(i);
                Object cuValue = fieldValue(obj, MC_FIELD_CLIENT_UUID);
                if (cuValue != null) {
                    String cuId = (String) cuValue;
                    if (cuId != null && cuId.length() != 0) {
                        tlist.put(cuId, obj);
                    }
                }
            } /* for */
        }

        return tlist;
    }

    /**
     * The same as indexByClientUuid, but reads getClientUuid() directly, so it works without a fieldValue
     * branch.
     */
    public static HashMap<String, PageElementMessage> indexPageElementsByUuid(
            List<PageElementMessage> list) {
        int len = 1;
        if (list != null)
            len = list.size();

        HashMap<String, PageElementMessage> tlist = new HashMap<String, PageElementMessage>(
                len);
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                PageElementMessage obj = list.get(i);
                String cuId = (String) obj.getClientUuid();
                if (cuId != null && cuId.length() != 0) {
                    tlist.put(cuId, obj);
                }
            } /* for */
        }

        return tlist;
    }

    /**
     * Follows the same scheme as mergeUser. The whole update replaces the contents when
     * existing.getDeleted() or update.getDeleted() is set or existing.getId() is empty. No revision guard is applied. A
     * getPrevRevision() of 0, logged as the revision base, is a full update, and only then are boards and
     * members missing from update rebuilt with setDeleted(true).
     */
    public static void mergeGroup(final Group update,
            final Group.Builder existing, final Group.Builder changes) {
        if (existing.getDeleted() || update.getDeleted()
                || StringUtils.isEmpty(existing.getId())) {
            /* full update scenario */
            existing.clear();
            existing.mergeFrom(update);
            changes.mergeFrom(update);
        } else {
            /* merge all */
            boolean fullUpdate = false;
            if (update.hasPrevRevision() && update.getPrevRevision() == 0) {
                fullUpdate = true;
                log.info("MergeGroup, got full update, uid=" + update.getId() + ", existing revision="
                        + existing.getRevision() + ", new revision base=" + update.getPrevRevision()
                        + ", new revision=" + update.getRevision());
            } else {
                log.info("MergeGroup, got update, uid=" + update.getId() + ", existing revision="
                        + existing.getRevision() + ", new revision base=" + update.getPrevRevision()
                        + ", new revision=" + update.getRevision());
            }

            // The revision and ac() move forward on every non-replacing update, before any field
            // comparison. changes also carries existing.z().
            existing.setRevision(update.getRevision());
            existing.i(update.ac());
            changes.setId(update.getId());
            changes.setRevision(update.getRevision());
            changes.i(update.ac());
            changes.h(existing.z());

            /* update group fields */
            if (update.Y() > existing.x()) {
                // Applied only when update.Y() is strictly greater than existing.x().
                // applyGroupFields writes Y() itself through the X()/Y() pair.
                applyGroupFields(update, existing);
                applyGroupFields(update, changes);
            }

            /* merge group boards */
            Set<Long> updateBoards = null;
            if (fullUpdate) {
                updateBoards = new HashSet<Long>();
            }
            for (GroupBoard board : update.getBoardsList()) {
                long sequence = board.getSequence();
                if (updateBoards != null) {
                    updateBoards.add(sequence);
                }
                GroupBoard local_board = findBySequence(
                        existing.getBoardsList(), sequence);
                int index = existing.getBoardsList().indexOf(local_board);
                if (local_board == null || index < 0) {
                    log.info("MergeGroup, group board added, sequence=" + sequence + ", id="
                            + ((board.hasBoard()) ? board.getBoard().getBoardId() : null)
                            + ", name=" + ((board.hasBoard()) ? board.getBoard().getName() : null));
                    existing.addBoards(board);
                    changes.addBoards(board);
                } else {
                    /* check board update */
                    if (local_board.getRevision() >= board.getRevision()
                            && local_board.getBoard().getRevision() >= board
                                    .getBoard().getRevision()) {
                        // A known board is skipped only when neither its revision getRevision() nor the
                        // nested getRevision() is higher; a rise in either one triggers the update.
                        continue;
                    }

                    log.info("MergeGroup, group board updated, sequence=" + sequence + ", id="
                            + ((board.hasBoard()) ? board.getBoard().getBoardId() : null)
                            + ", name=" + ((board.hasBoard()) ? board.getBoard().getName() : null));
                    // The stored board is local_board.toBuilder() with board merged in. changes receives
                    // board as it arrived.
                    existing.setBoards(index,
                            local_board.toBuilder().mergeFrom(board));
                    changes.addBoards(board);
                } /* else */
            } /* for of boards */
            
            /* delete removed boards */
            if (updateBoards != null) {
                GroupBoard localBoard = null;
                // The count includes boards added above. Entries are replaced in place, so
                // positions stay valid.
                int localCount = existing.getBoardsCount();
                for (int i = 0; i < localCount; ++i) {
                    localBoard = existing.getBoards(i);
                    long sequence = localBoard.getSequence();
                    if (!updateBoards.contains(sequence)) {
                        log.info("MergeGroup, group board deleted,  sequence="+ sequence + ", name=" 
                    + ((localBoard.hasBoard()) ? localBoard.getBoard().getName() : null));
                        GroupBoard.Builder builder = GroupBoard.newBuilder();
                        builder.mergeFrom(localBoard);
                        builder.setDeleted(true);
                        GroupBoard groupBoardBuilder = builder.build();
                        
                        existing.setBoards(i, groupBoardBuilder);
                        changes.addBoards(groupBoardBuilder);
                    }   
                }
            }

            Set<Long> updateMembers = null;
            if (fullUpdate) {
                updateMembers = new HashSet<Long>();
            }

            /* merge group members */
            for (GroupUser member : update.getMembersList()) {
                long sequence = member.getSequence();
                if (updateMembers != null) {
                    updateMembers.add(sequence);
                }
                GroupUser local_member = findBySequence(
                        existing.getMembersList(), sequence);
                int index = existing.getMembersList().indexOf(local_member);
                if (local_member == null || index < 0) {
                    existing.addMembers(member);
                    changes.addMembers(member);
                } else {
                    /* check member update */
                    if (local_member.getRevision() < member.getRevision()) {
                        changes.addMembers(member);
                        existing.setMembers(index,
                                local_member.toBuilder().mergeFrom(member));
                    }
                } /* else */
            } /* for of members */
            
            
            if (updateMembers != null) {
                GroupUser localMember = null;
                int localCount = existing.getMembersCount();
                for (int i = 0; i < localCount; ++i) {
                    localMember = existing.getMembers(i);
                    long sequence = localMember.getSequence();
                    if (!updateMembers.contains(sequence)) {
                        log.info("MergeGroup, group user deleted,  sequence="+ sequence + ", name=" 
                     + ((localMember.hasUser()) ? localMember.getUser().getName() : null));
                        GroupUser.Builder builder = GroupUser.newBuilder();
                        builder.mergeFrom(localMember);
                        builder.setDeleted(true);
                        GroupUser groupBoardBuilder = builder.build();
                        // The member is looked up again by sequence. If the binary search misses
                        // it, position i, where it was just read, is used instead.
                        GroupUser localBuilder = findBySequence(existing.getMembersList(), sequence);
                        int index = existing.getMembersList().indexOf(localBuilder);
                        if(localBuilder == null || index <0){
                            existing.setMembers(i, groupBoardBuilder);
                        }else{
                            existing.setMembers(index, localBuilder.toBuilder().mergeFrom(groupBoardBuilder));
                        }
                        changes.addMembers(groupBoardBuilder);
                    }   
                }
            }
            
          
            /* merge  resource patchs */
            Vector<UserResource> remPatchs = new Vector<UserResource>();
            Vector<UserResource> addPatchs = new Vector<UserResource>();
            Map<Integer, UserResource> chgPatchs = new HashMap<Integer, UserResource>();
            // Resources and tags follow the child-list pattern: new items go to existing, new and
            // newer items go to changes, and nothing is marked deleted.
            mergeChildList(update.getResourcesList(), existing.getResourcesList(), addPatchs,
                    remPatchs, chgPatchs);
            existing.addAllResources(addPatchs);
            for (Integer i : chgPatchs.keySet()) {
                UserResource boardResource = chgPatchs
                        .get(i);
                existing.setResources(i.intValue(), boardResource);
            }
            changes.addAllResources(remPatchs);
            
            
            /* merge tags */
            Vector<UserTag> remTags = new Vector<UserTag>();
            Vector<UserTag> addTags = new Vector<UserTag>();
            Map<Integer, UserTag> chgTags = new HashMap<Integer, UserTag>();
            mergeChildList(update.getTagsList(), existing.getTagsList(), addTags, remTags, chgTags);
            existing.addAllTags(addTags);
            for (Integer i : chgTags.keySet()) {
                UserTag boardResource = chgTags.get(i);
                existing.setTags(i.intValue(), boardResource);
            }
            changes.addAllTags(remTags);
            
        } /* else */
    } /* mergeGroup() */

    /** help merge group */
    public static void applyGroupFields(final Group update,
            final Group.Builder existing) {
        // Applies the copy-or-pair rule to group fields. The X()/Y() pair writes the value that
        // mergeGroup compares with x().
        if (update.l()) {
            existing.b(update.m());
        } else {
            existing.k();
        }
        if (update.s()) {
            existing.c(update.t());
        } else {
            existing.m();
        }
        if(update.v()){
            existing.a(update.w());
        }else{
            existing.n();
        }
        
        if (update.z()) {
            existing.a(update.A());
        } else {
            existing.q();
        }
        if (update.X()) {
            existing.g(update.Y());
        } else {
            existing.y();
        }
        if(update.q()){
            existing.a(update.r());
        }else{
            existing.l();
        }
    }

    /**
     * Contacts have no sequence, so they are matched by ClientInfo.getUserId() through findByUuid, a
     * linear scan for each incoming contact. Only getOnline() is compared: a contact whose getOnline() equals the
     * local one is skipped even if other fields changed. There is no full-replacement branch. A
     * revision base getPrevRevision() of 0 only decides whether the final rebuild runs.
     */
    public static void mergeContacts(final BoardRequestBuilder.ContactGroup update, final BoardRequestBuilder.ContactGroup.Builder existing,
            final BoardRequestBuilder.ContactGroup.Builder changes) {
        boolean fullUpdate = false;

        if (update.hasPrevRevision() && update.getPrevRevision() == 0) {
            fullUpdate = true;
            log.info("MergeContacts, got full update,  existing revision="
                    + existing.getRevision() + ", new revision base=" + update.getPrevRevision()
                    + ", new revision=" + update.getRevision());
        } else {
            log.info("MergeContacts, got update,  existing revision="
                    + existing.getRevision() + ", new revision base=" + update.getPrevRevision()
                    + ", new revision=" + update.getRevision());
        }

        if (update.hasRevision()) {
            existing.setRevision(update.getRevision());
            changes.setRevision(update.getRevision());
        }

        Set<String> updateContacts = null;
        if (fullUpdate) {
            updateContacts = new HashSet<String>();
        }

        // With no incoming contacts nothing below runs, even on a full update, so existing keeps
        // its contacts.
        if (update.getUsersCount() > 0) {
            for (ClientInfo client : update.getUsersList()) {
                String id = client.getUserId();
                if (updateContacts != null) {
                    updateContacts.add(id);
                }

                ClientInfo localContact = findByUuid(existing.getUsersList(), id);
                int index = existing.getUsersList().indexOf(localContact);
                if (localContact == null || index < 0) {
                    existing.addUsers(client);
                    changes.addUsers(client);
                } else {
                    /* contact update or changes */
                    if (localContact.getOnline() != client.getOnline()) {
                        ClientInfo.Builder contactBuilder = localContact
                                .toBuilder().mergeFrom(client);
                        // existing receives the builder from localContact.toBuilder() with client merged
                        // in, at the same index.
                        existing.setUsers(index, contactBuilder);
                        changes.addUsers(client);
                    } else {
                        log.debug("MergeContacts, contact skipped, id=" + id +", online=" + client.getOnline());
                    }
                } /* else */

            } /* for contact update */

            /* full update */
            if (updateContacts != null) {
                ClientInfo localContact = null;
                // On a full update, each local contact that is in update and has getOnline() set goes to
                // changes as a copy with setOnline(false) and the revision existing.getRevision(). existing is then
                // rebuilt from update.
                int localCount = existing.getUsersCount();
                for (int i = 0; i < localCount; ++i) {
                    localContact = existing.getUsers(i);
                    String id = localContact.getUserId();
                    if (updateContacts != null && updateContacts.contains(id) && localContact.getOnline()) {
                        ClientInfo.Builder contactBuilder = ClientInfo
                                .newBuilder();
                        contactBuilder.mergeFrom(localContact);
                        contactBuilder.setOnline(false);
                        contactBuilder.setRevision(existing.getRevision());
                        changes.addUsers(contactBuilder.build());
                    }
                }
                existing.clearUsers(); // clear all contacts.
                // existing ends up holding exactly update.getUsersList(), in that order. The additions and
                // replacements made to existing above do not survive.
                existing.addAllUsers(update.getUsersList());
            }

        } 

    } 

} /* SyncMerger */
