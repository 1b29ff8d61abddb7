/*
 * Reconciles incoming sync payloads for users, boards, groups and contacts with locally held
 * builders, and replays queued offline requests onto local copies. The merge methods pass each
 * incoming item both to an existing builder and to a parallel changes builder. For each child they
 * choose whether to append, rewrite in place or skip, by comparing the values fieldValue reads as
 * sequence and revision; mergeChildList does this for flat child lists. The has*Changes methods
 * work the other way: they remove from a local builder the children that the incoming data already
 * covers, so whatever remains signals a pending change. Child lookups use either findBySequence, a
 * binary search that needs lists sorted ascending by sequence, or linear client-UUID scans.
 */
package com.belrazo.binder.merge;

import com.c.a.g;
import com.c.a.m;
import com.belrazo.protocol.model.*;
import com.belrazo.protocol.model.BoardSession.BoardSessionBuilder;
import com.belrazo.protocol.model.BoardTag.BoardTagBuilder;
import com.belrazo.protocol.model.BoardUser.BoardUserBuilder;
import com.belrazo.protocol.model.BoardViewToken.BoardViewTokenBuilder;
import com.belrazo.protocol.model.ClientInfo.CommentAuthorMessageBuilder;
import com.belrazo.protocol.model.Group.GroupBuilder;
import com.belrazo.protocol.model.GroupBoard.GroupBoardBuilder;
import com.belrazo.protocol.model.GroupUser.GroupUserBuilder;
import com.belrazo.protocol.model.ReminderMessage.ReminderMessageBuilder;
import com.belrazo.protocol.model.RequestMessage.RequestMessageBuilder;
import com.belrazo.protocol.model.UserAgent.UserAgentBuilder;
import com.belrazo.protocol.model.UserBoard.UserBoardBuilder;
import com.belrazo.protocol.model.UserBoardCategory.UserBoardCategoryBuilder;
import com.belrazo.protocol.model.UserGroup.UserGroupBuilder;
import com.belrazo.protocol.model.UserResource.UserResourceBuilder;
import com.belrazo.protocol.model.UserSetting.UserSettingBuilder;
import com.belrazo.protocol.model.UserTag.UserTagBuilder;
import com.belrazo.binder.BinderClient;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * All methods are static and work only on the builders and messages passed in. Besides the logger
 * and the selector constants the class holds no fields, and the only outside value it reads is the
 * login from BinderClient.getProxyUserName when an offline feed item is made.
 */
public class SyncMerger {
    private static final Logger2 log = Logger2.getLogger(SyncMerger.class);

    /**
     * Selectors for fieldValue, which maps each one to a single getter per known type: for a
     * UserBoard, MC_FIELD_SEQUENCE reads I(), MC_FIELD_CLIENT_UUID reads K() and MC_FIELD_REVISION
     * reads N(). MC_FIELD_UUID is answered only for ClientInfo, which in turn answers only
     * MC_FIELD_UUID and MC_FIELD_REVISION; other combinations yield null.
     */
    private static final int MC_FIELD_SEQUENCE = 0;
    private static final int MC_FIELD_CLIENT_UUID = 1;
    private static final int MC_FIELD_REVISION = 2;
    private static final int MC_FIELD_UUID = 3;


    /**
     * Applies update to existing and records in changes what was taken, so changes can serve as
     * the delta of this merge. Either both builders receive update whole, or the user fields and
     * each child list are merged piece by piece. Boards and agents are matched by sequence and use
     * a revision test plus a nested check, settings use sequence and revision only, and resources,
     * tags, groups and board categories go through mergeChildList.
     */
    public static void mergeUser(final ClientInfo update,
            final CommentAuthorMessageBuilder existing,
            final CommentAuthorMessageBuilder changes) {
        // Any one of four tests selects the replace path: existing.aA(), update.bo(), existing
        // failing j(), or an empty existing.k(). No child is compared on that path. existing.e()
        // runs before update is passed to existing.a(), and changes.a() gets the same update, so
        // neither the field gate nor any deletion pass applies.
        if (existing.aA() || update.bo() || !existing.j() || existing.k().length() == 0) {
            /* full update scenario */
            existing.e();
            existing.a(update);
            changes.a(update);
        } else {
            /* merge all */
            boolean fullUpdate = false;
            // fullUpdate holds only when update carries bl() and its bm(), logged as the previous
            // revision, is zero. Only then are the sequence sets below created, which arms the
            // passes that rebuild local boards, agents and settings absent from update. With any
            // non-zero bm(), a child missing from update is left as it is.
            if (update.bl() && update.bm() == 0) {
                fullUpdate = true;
                log.info("full update, user=" + update.j() + ", existing_revision="
                        + existing.az() + ", new prev_revsion=" + update.bm() + ", new revision="
                        + update.bk());
            }
    
            // update.bk() is what fieldValue returns as a ClientInfo's revision. It is written to
            // existing without being compared against the local value, so a merged update sets the
            // local revision even when the field gate below fails.
            if (update.bj()) {
                existing.g(update.bk());
            }
            if (update.bt()) {
                existing.k(update.bu());
            }
            // changes takes update.j(), the value fieldValue returns for a ClientInfo under
            // MC_FIELD_UUID, plus bk() and bu() below. A delta with no field or child changes
            // therefore still names its user and carries the incoming revision.
            if (update.i()) {
                changes.a(update.j());
            }
            if (update.bj()) {
                changes.g(update.bk());
            }
            if (update.bt()) {
                changes.k(update.bu());
            }
            // Under update.br(), changes gets existing.aD(). That value is read from the local
            // builder after the two writes above, not taken from update.
            if (update.br()) {
                changes.j(existing.aD());
            }
    
            /* update user fields */
            if (update.bq() > existing.aB()) {         
                // Both builders receive identical calls from applyUserFields. changes therefore
                // gets the whole field set, including the no-argument calls made for fields that
                // update lacks, not only the fields that differ.
                applyUserFields(update, existing);
                applyUserFields(update, changes);
            }
    
            // With update.ag() positive, update.af() is passed both to existing.N().a() and to
            // changes.a(). With ag() zero, neither builder is touched for it.
            if (update.ag() > 0) {
                existing.N().a(update.af());
                changes.a(update.af());
            }
    
            /* merge user boards */
            Set<Long> updateBoards = null;
            // updateBoards stays null unless this is a full update. When created, it collects the
            // sequence of each incoming board and is read by the pass after the loop; leaving it
            // null turns that pass off.
            if (fullUpdate) {
                updateBoards = new HashSet<Long>();
            }
    
            // Each incoming board is located in existing.ac() by I(), the sequence fieldValue
            // reads for a UserBoard. If not found, it is appended to existing and added to
            // changes. If found, it replaces the local board only when the revision test below
            // passes; otherwise neither builder changes. Example: with local sequences [2, 5],
            // incoming 3 is appended and incoming 5 is compared.
            for (UserBoard userBoard : update.aC()) {
                long sequence = userBoard.I();
                if (updateBoards != null) {
                    updateBoards.add(sequence);
                }
                // findBySequence is a binary search, so existing.ac() must be sorted ascending by
                // I(). A board that is present but out of order may be missed and then appended a
                // second time.
                UserBoard localBoard = findBySequence(existing.ac(), sequence);
                // indexOf runs even when localBoard is null, and then returns -1 for a list
                // without null entries. The test below treats both a null board and a negative
                // index as absent; the index found is where a replacement is written.
                int index = existing.ac().indexOf(localBoard);
                if (localBoard == null || index < 0) {
                    existing.a(userBoard);
                    changes.a(userBoard);
                } else {
                    /* check board update */
                    boolean updated = (localBoard.N() < userBoard.N());
                    // A board counts as updated when its N() revision is lower locally. Failing
                    // that, it counts as updated when update carries i() and the local j().aG() is
                    // lower than the incoming one. Example: N() 3 against 3 with aG() 10 against
                    // 12 is updated; with aG() 12 against 12 nothing is written.
                    if (!updated) {
                        if (userBoard.i()) {
                            if (localBoard.j().aG() < userBoard.j().aG()) {
                                updated = true;
                            }
                        }
                    }
    
                    if (updated) {
                        // The replacement is written at the local index, so list length and
                        // positions stay as they were. It is built from localBoard.W().e() with
                        // userBoard passed to a(), while changes receives the incoming userBoard
                        // itself rather than that built result.
                        existing.a(index, localBoard.W().e().a(userBoard));
                        changes.a(userBoard);
                    }
                } /* else */
            } /* for */
    
            /* delete removed boards */
            if (updateBoards != null) {
                UserBoard localBoard = null;
                // localCount is read after the loop above, so it includes boards just appended;
                // those carry sequences already in updateBoards and pass untouched. Example:
                // incoming sequences {1, 3} against local {1, 2, 3} rebuild board 2 with a(true),
                // write it back at its own index and add it to changes.
                int localCount = existing.ad();
                for (int i = 0; i < localCount; ++i) {
                    localBoard = existing.a(i);
                    long sequence = localBoard.I();
                    if (!updateBoards.contains(sequence)) {
                        log.info("user board deleted, sequence=" + sequence + ", name="
                                + ((localBoard.i() ? localBoard.j().D() : null)));
                        // The rebuilt board starts from localBoard and differs only by the a(true)
                        // call. It stays in the list rather than being removed, so a board that
                        // already had that value is rebuilt again on each full update that omits
                        // it.
                        UserBoardBuilder userBoardBuilder = UserBoard.U();
                        userBoardBuilder.a(localBoard);
                        userBoardBuilder.a(true);
                        UserBoard userBoard = userBoardBuilder.h();
                        existing.a(i, userBoard);
                        changes.a(userBoard);
                    }
                }
            }
    
            /* merge user resources */
            Vector<UserResource> remUResources = new Vector<UserResource>();
            // remUResources is handed to mergeChildList as its dangling list, so it collects both
            // new and updated resources. addUResources gets only new ones, and chgUResources maps
            // existing indexes to rebuilt resources.
            Vector<UserResource> addUResources = new Vector<UserResource>();
            Map<Integer, UserResource> chgUResources = new HashMap<Integer, UserResource>();
            // Resources get no deletion pass, so a full update leaves untouched any local
            // resources that update omits. A local resource whose revision equals or exceeds the
            // incoming one lands in none of the three outputs.
            mergeChildList(update.aE(), existing.af(), addUResources, remUResources, chgUResources);
            // The indexes in chgUResources were taken from existing.af() before this call. The
            // writes below rely on b() leaving the items at those indexes where they were.
            existing.b(addUResources);
            for (Integer i : chgUResources.keySet()) {
                UserResource userResource = chgUResources.get(i);
                existing.a(i.intValue(), userResource);
            }
            // changes receives new and updated resources in one call, in the order update listed
            // them.
            changes.b(remUResources);
    
            /* merge user tags */
            Vector<UserTag> remUTags = new Vector<UserTag>();
            // Tags follow the resource pattern exactly: new tags are appended, changed ones are
            // rewritten at their indexes, both kinds are sent to changes, and there is no deletion
            // pass on a full update.
            Vector<UserTag> addUTags = new Vector<UserTag>();
            Map<Integer, UserTag> chgUTags = new HashMap<Integer, UserTag>();
            mergeChildList(update.aG(), existing.ah(), addUTags, remUTags, chgUTags);
            existing.c(addUTags);
            for (Integer i : chgUTags.keySet()) {
                UserTag userTag = chgUTags.get(i);
                existing.a(i.intValue(), userTag);
            }
            changes.c(remUTags);
    
            /* merge user agents */
            Set<Long> updateAgents = null;
            // updateAgents mirrors updateBoards. It is created only on a full update and is used
            // after the loop to rebuild local agents whose sequence update omits.
            if (fullUpdate) {
                updateAgents = new HashSet<Long>();
            }
            // Agents are matched by l(), the sequence fieldValue reads for a UserAgent, and are
            // appended to both builders when not found. The revision used for comparison is q().
            for (UserAgent userAgent : update.aH()) {
                long sequence = userAgent.l();
                if (updateAgents != null) {
                    updateAgents.add(sequence);
                }
                UserAgent localAgent = findBySequence(existing.ai(), sequence);
                int index = existing.ai().indexOf(localAgent);
                if (localAgent == null || index < 0) {
                    existing.a(userAgent);
                    changes.a(userAgent);
                } else {
                    /* check agent update */
                    boolean updated = (localAgent.q() < userAgent.q());
                    // As with boards, an agent is updated when its q() is lower locally, or else
                    // when update carries i() and the local j().bk() is lower. Equal q() together
                    // with equal nested bk() leaves both builders alone.
                    if (!updated) {
                        if (userAgent.i()) {
                            if (localAgent.j().bk() < userAgent.j().bk()) {
                                updated = true;
                            }
                        }
                    }
    
                    if (updated) {
                        // Written at the local index from localAgent.z().e(), with the incoming
                        // agent passed to a(). changes gets the incoming agent, not the built one.
                        existing.a(index, localAgent.z().e().a(userAgent));
                        changes.a(userAgent);
                    }
                } /* else */
            } /* for */
    
            /* delete removed agents */
            if (updateAgents != null) {
                UserAgent localAgent = null;
                // Same pass as for boards, reading existing.e(i) up to existing.aj(). Example:
                // incoming agent sequences {4} against local {4, 9} rebuild agent 9 with a(true)
                // at its index and add it to changes; agent 4 is not touched by this pass.
                int localCount = existing.aj();
                for (int i = 0; i < localCount; ++i) {
                    localAgent = existing.e(i);
                    long sequence = localAgent.l();
                    if (!updateAgents.contains(sequence)) {
                        log.info("user agent deleted, sequence=" + sequence + ", name="
                                + ((localAgent.i() ? localAgent.j().m() : null)));
                        UserAgentBuilder userAgentBuilder = UserAgent.x();
                        userAgentBuilder.a(localAgent);
                        userAgentBuilder.a(true);
                        UserAgent userAgent = userAgentBuilder.h();
                        existing.a(i, userAgent);
                        changes.a(userAgent);
                    }
                }
            }
    
            /* merge user groups */
            Vector<UserGroup> remUGroups = new Vector<UserGroup>();
            // User groups use mergeChildList like resources and tags. They are compared on
            // revision only and get no deletion pass on a full update.
            Vector<UserGroup> addUGroups = new Vector<UserGroup>();
            Map<Integer, UserGroup> chgUGroups = new HashMap<Integer, UserGroup>();
            mergeChildList(update.aW(), existing.an(), addUGroups, remUGroups, chgUGroups);
            existing.d(addUGroups);
            for (Integer i : chgUGroups.keySet()) {
                UserGroup userGroup = chgUGroups.get(i);
                existing.a(i.intValue(), userGroup);
            }
            changes.d(remUGroups);
    
            /* merge user board categories */
            Vector<UserBoardCategory> remUBCats = new Vector<UserBoardCategory>();
            // Board categories follow the same mergeChildList pattern: the appended list goes
            // through existing.e(), and the new-plus-updated list goes to changes.e().
            Vector<UserBoardCategory> addUBCats = new Vector<UserBoardCategory>();
            Map<Integer, UserBoardCategory> chgUBCats = new HashMap<Integer, UserBoardCategory>();
            mergeChildList(update.aY(), existing.ap(), addUBCats, remUBCats, chgUBCats);
            existing.e(addUBCats);
            for (Integer i : chgUBCats.keySet()) {
                UserBoardCategory userBoardCategory = chgUBCats.get(i);
                existing.a(i.intValue(), userBoardCategory);
            }
            changes.e(remUBCats);
    
            /* merge user settings */
            Set<Long> updateSettings = null;
            // updateSettings is created only on a full update, but the pass that reads it sits
            // inside the bi() check below.
            if (fullUpdate) {
                updateSettings = new HashSet<Long>();
            }

            // The whole settings section, deletion pass included, runs only when update.bi() is
            // positive. A full update carrying zero settings therefore leaves every local setting
            // as it was instead of rebuilding them all.
            if (update.bi() > 0) {
                for (UserSetting userSetting : update.bh()) {
                    long sequence = userSetting.p();
                    if (updateSettings != null) {
                        updateSettings.add(sequence);
                    }
                    // Settings are matched by p(), the sequence fieldValue reads for a
                    // UserSetting, under the same sorted-list rule as boards.
                    UserSetting localSetting = findBySequence(existing.aw(), sequence);
                    int index = existing.aw().indexOf(localSetting);
                    if (localSetting == null || index < 0) {
                        existing.a(userSetting);
                        changes.a(userSetting);
                    } else {
                        /* check setting update */
                        if (localSetting.u() < userSetting.u()) {
                            // Settings have no nested check. Only u(), the revision, decides: a
                            // local value equal to or above the incoming one leaves both builders
                            // unchanged.
                            existing.a(index, localSetting.D().e().a(userSetting));
                            changes.a(userSetting);
                        }
                    } /* else */
                } /* for */
    
                /* delete removed settings */
                if (updateSettings != null) {
                    UserSetting localSetting = null;
                    // Rebuilds local settings absent from update with b(true), where boards and
                    // agents use a(true). Example: incoming sequences {1, 2} against local {1, 2,
                    // 8} rebuild setting 8 only.
                    int localCount = existing.ax();
                    for (int i = 0; i < localCount; ++i) {
                        localSetting = existing.i(i);
                        long sequence = localSetting.p();
                        if (!updateSettings.contains(sequence)) {
                            UserSettingBuilder userSettingBuilder = UserSetting.B();
                            userSettingBuilder.a(localSetting);
                            userSettingBuilder.b(true);
                            UserSetting userSetting = userSettingBuilder.h();
                            existing.a(i, userSetting);
                            changes.a(userSetting);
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
            final CommentAuthorMessageBuilder existing) {
        /* update user fields */
        if (update.l()) {
            // Each block tests one value on update. It either passes that value to the paired
            // setter on existing or, when the test fails, calls the paired no-argument method, so
            // each listed field is written one way or the other on every call. mergeUser calls
            // this for existing and for changes with the same update, so both builders get the
            // same calls in the same order.
            existing.b(update.m());
        } else {
            existing.m();
        }
        if (update.o()) {
            existing.c(update.p());
        } else {
            existing.o();
        }
        if (update.r()) {
            existing.d(update.s());
        } else {
            existing.q();
        }
        if (update.u()) {
            existing.a(update.v());
        } else {
            existing.s();
        }
        if (update.w()) {
            existing.e(update.x());
        } else {
            existing.u();
        }
        if (update.z()) {
            existing.a(update.A());
        } else {
            existing.w();
        }
        if (update.B()) {
            existing.a(update.C());
        } else {
            existing.y();
        }
        if (update.D()) {
            existing.b(update.E());
        } else {
            existing.A();
        }
        if (update.H()) {
            existing.f(update.I());
        } else {
            existing.C();
        }
        if (update.K()) {
            existing.g(update.L());
        } else {
            existing.E();
        }
        if (update.N()) {
            existing.h(update.O());
        } else {
            existing.G();
        }
        if (update.Q()) {
            existing.i(update.R());
        } else {
            existing.I();
        }
        if (update.T()) {
            existing.j(update.U());
        } else {
            existing.K();
        }
        if (update.W()) {
            existing.k(update.X());
        } else {
            existing.M();
        }
        if (update.aj()) {
            existing.d(update.ak());
        } else {
            existing.P();
        }

        if (update.bc()) {
            existing.f(update.bd());
        } else {
            existing.at();
        }

        if (update.be()) {
            existing.p(update.bf());
        } else {
            existing.av();
        }

        // am(), ao() and aq() in this block and the next two are the values that
        // applyPicturesOffline copies and that diffUserFields compares against Q(), S() and U().
        if (update.al()) {
            existing.a(update.am());
        } else {
            existing.R();
        }

        if (update.an()) {
            existing.b(update.ao());
        } else {
            existing.T();
        }

        if (update.ap()) {
            existing.c(update.aq());
        } else {
            existing.V();
        }

        if (update.aM()) {
            existing.a(update.aN());
        } else {
            existing.am();
        }

        // bq() is the value mergeUser compares with existing.aB() before calling this method. Here
        // it is passed to existing.i(), or existing.aC() runs when update lacks bp().
        // diffUserFields also calls aC() when it finds no field difference.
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
    public static <T1 extends com.c.a.g, T2 extends com.c.a.g> void mergeChildList(
            final List<T1> update, final List<T2> local, final List<T1> changes,
            List<T1> dangling, final Map<Integer, T2> replacable) {
        // A matched item counts as updated only when the local revision is strictly lower; an
        // equal or higher local revision leaves the item out of all three outputs. Example: local
        // [seq 1 rev 2, seq 4 rev 5] and update [4 rev 6, 7 rev 1, 1 rev 2] give changes [7],
        // dangling [4, 7] and replacable {1: rebuilt 4}, and item 1 is dropped.
        for (int i = 0; i < update.size(); ++i) {
            T1 item = update.get(i);
            // fieldValue returns null for a type its instanceof chain does not list. For such
            // items both sequence and revision become 0 here, so they are looked up as sequence 0.
            Object sequence = fieldValue(item, MC_FIELD_SEQUENCE);
            Object revision = fieldValue(item, MC_FIELD_REVISION);
            // Casting an Object to long unboxes through Long. This works only while fieldValue
            // hands back a Long; any other boxed type throws ClassCastException.
            long sequenceNumber = (sequence == null) ? 0 : (long) sequence;
            long revisionNumber = (revision == null) ? 0 : (long) revision;
            // findBySequence is a binary search, so local must be sorted ascending by sequence.
            // indexOf then finds the position with a second, linear pass.
            T2 local_item = findBySequence(local, sequenceNumber);
            int index = local.indexOf(local_item);

            // A new item goes to both output lists. The callers append changes to their existing
            // builder and pass dangling to their changes builder.
            if (local_item == null || index < 0) {
                // new item added.
                changes.add(item);
                dangling.add(item);
            } else {
                /* item exists */
                Object local_revision = fieldValue(local_item, MC_FIELD_REVISION);
                long local_revision_number = (local_revision == null) ? 0 : (long) local_revision;

                // Strictly lower only: equal revisions leave the local item as it is, so replaying
                // the same update adds nothing to any output.
                if (local_revision_number < revisionNumber) {
                    /* item updated */
                    g.a_2 item_builder = (g.a_2) local_item.f();
                    // local_item.f() is cast to g.a_2, and the incoming item is passed to its a().
                    // The result of d() goes into replacable through an unchecked cast to T2,
                    // keyed by the local index, for the caller to write back.
                    item_builder.a(item);
                    dangling.add(item);
                    replacable.put(index, (T2) item_builder.d());
                }
            } /* else */
        } /* for */
    }

    /*
     * Update existing board from update for changes
     */
    public static void mergeBoard(final RequestMessage update,
            final RequestMessageBuilder existing, final RequestMessageBuilder changes) {
        if (existing.Y() || update.aK() || !existing.j() || existing.k().length() == 0) {
            /* full update scenario */
            existing.e();
            existing.a(update);
            changes.a(update);
        } else {
            /* check incoming update revision */
            if (!update.aF()) {
                /* no update changes */
                log.info("no changes, board_id=" + update.j() + ", existing revision="
                        + existing.X());
                // With update.aF() false, the method returns before writing anything, not even
                // identifiers, so changes stays as the caller passed it.
                return;
            }
            // These two branches only log. Unlike in mergeUser, mergeGroup and mergeContacts, a
            // zero aI() does not start any deletion pass. An aI() that differs from the local X()
            // is still merged below, as long as aG() is newer.
            if (update.aH() && update.aI() == 0) {
                log.info("got full update, board_id=" + update.j() + ", existing revision="
                        + existing.X() + ", pre revision=" + update.aI() + ", new revision="
                        + update.aG());
            } else if (update.aH() && update.aI() != existing.X()) {
                log.info("got part update, board_id=" + update.j() + ", existing revision="
                        + existing.X() + ", pre revision=" + update.aI() + ", new revision="
                        + update.aG());
            }

            // Stale or repeated updates stop here with both builders untouched. Example: local X()
            // 10 with incoming aG() 10 returns; incoming aG() 11 carries on, whatever aI() says.
            if (update.aG() <= existing.X()) {
                /* old revision or already applied */
                log.info("old or duplicate update, board_id=" + update.j() + ", existing revision="
                        + existing.X() + ", pre revision=" + update.aI() + ", new revision="
                        + update.aG());
                return;
            }

            // changes gets update.j() and update.m() first, so the delta identifies its board.
            // aG() and aS() then go to both builders, so existing takes the newer revision before
            // the children are merged.
            changes.a(update.j());
            changes.b(update.m());
            existing.m(update.aG());
            existing.r(update.aS());
            changes.m(update.aG());
            changes.r(update.aS());

            /* update board fields */
            if (update.aM() > existing.Z()) {
                // Board fields are applied to both builders alike, and only when update.aM() is
                // strictly greater than existing.Z(). applyBoardFields passes aM() on to
                // existing.o().
                applyBoardFields(update, existing);
                applyBoardFields(update, changes);
            }

            /* update pages */
            for (AssigneeMessage page : update.Z()) {
                // Pages are matched by aK(), the sequence fieldValue reads for an AssigneeMessage,
                // so existing.F() must be sorted by it. An unmatched page is appended to both
                // builders unchanged.
                long sequence = page.aK();
                AssigneeMessage local_page = findBySequence(existing.F(), sequence);
                int index = existing.F().indexOf(local_page);
                if (local_page == null || index < 0) {
                    /* page added */
                    existing.a(page);
                    changes.a(page);
                } else {
                    /* check page revision */
                    if (local_page.aP() < page.aP()) {
                        // A matched page is merged only when its aP() revision is lower locally.
                        // ex_page_builder starts from aY().a(local_page) and ch_page_builder from
                        // a bare aY(), so mergePage can write the merged page into the first and
                        // only what it took into the second.
                        AssigneeMessage.Builder ex_page_builder = AssigneeMessage.aY().a(local_page);
                        AssigneeMessage.Builder ch_page_builder = AssigneeMessage.aY();
                        mergePage(page, ex_page_builder, ch_page_builder);
                        // The merged page is written at the local index, while changes receives
                        // the built ch_page_builder, a partial page. This differs from the flat
                        // lists below, where changes receives incoming items whole.
                        existing.a(index, local_page.ba().e().a(ex_page_builder.h()));
                        changes.a(ch_page_builder.h());
                    }
                } /* else */
            }

            /* update todos */
            for (TodoUpdate todo : update.ap()) {
                long sequence = todo.T();
                TodoUpdate local_todo = findBySequence(existing.S(), sequence);
                int index = existing.S().indexOf(local_todo);
                if (local_todo == null || index < 0) {
                    /* todo added */
                    existing.a(todo);
                    changes.a(todo);
                } else {
                    /* check todo revision */
                    if (local_todo.Y() < todo.Y()) {
                        TodoUpdate.Builder ex_todo_builder = TodoUpdate.ah().a(local_todo);
                        TodoUpdate.Builder ch_todo_builder = TodoUpdate.ah();
                        mergeTodo(todo, ex_todo_builder, ch_todo_builder);
                        existing.a(index, local_todo.aj().e().a(ex_todo_builder.h()));
                        changes.a(ch_todo_builder.h());
                    }
                } /* else */
            }

            /* update board resources */
            Vector<BoardResource> remPatchs = new Vector<BoardResource>();
            // Board resources and the six lists after them all go through mergeChildList. New
            // items are appended to existing, rebuilt items are written at their indexes, and new
            // and updated items are passed to changes. None of these lists has a deletion pass.
            Vector<BoardResource> addPatchs = new Vector<BoardResource>();
            Map<Integer, BoardResource> chgPatchs = new HashMap<Integer, BoardResource>();
            // update.ab() is matched against existing.I() by af(), the sequence fieldValue reads
            // for a BoardResource; binarySearchResource reads the same af().
            mergeChildList(update.ab(), existing.I(), addPatchs, remPatchs, chgPatchs);
            existing.a(addPatchs);
            for (Integer i : chgPatchs.keySet()) {
                BoardResource boardResource = chgPatchs.get(i);
                existing.a(i.intValue(), boardResource);
            }
            changes.a(remPatchs);

            /* update board tags */
            Vector<BoardTag> remPTags = new Vector<BoardTag>();
            Vector<BoardTag> addPTags = new Vector<BoardTag>();
            Map<Integer, BoardTag> chgPTags = new HashMap<Integer, BoardTag>();
            // Board tags: update.ad() is matched against existing.K() by r() and compared by w().
            mergeChildList(update.ad(), existing.K(), addPTags, remPTags, chgPTags);
            existing.b(addPTags);
            for (Integer i : chgPTags.keySet()) {
                BoardTag boardTag = chgPTags.get(i);
                existing.a(i.intValue(), boardTag);
            }
            changes.b(remPTags);

            /* update board users */
            Vector<BoardUser> remBUsers = new Vector<BoardUser>();
            Vector<BoardUser> addBUsers = new Vector<BoardUser>();
            Map<Integer, BoardUser> chgBUsers = new HashMap<Integer, BoardUser>();
            // Board users: update.aj() is matched against existing.N() by t() and compared by y().
            mergeChildList(update.aj(), existing.N(), addBUsers, remBUsers, chgBUsers);
            existing.e(addBUsers);
            for (Integer i : chgBUsers.keySet()) {
                BoardUser boardUser = chgBUsers.get(i);
                existing.a(i.intValue(), boardUser);
            }
            changes.e(remBUsers);

            /* update board sessions */
            Vector<BoardSession> remBSessions = new Vector<BoardSession>();
            Vector<BoardSession> addBSessions = new Vector<BoardSession>();
            Map<Integer, BoardSession> chgBSessions = new HashMap<Integer, BoardSession>();
            // Board sessions: update.al() is matched against existing.P() by l() and compared by
            // q().
            mergeChildList(update.al(), existing.P(), addBSessions, remBSessions, chgBSessions);
            existing.f(addBSessions);
            for (Integer i : chgBSessions.keySet()) {
                BoardSession boardSession = chgBSessions.get(i);
                existing.a(i.intValue(), boardSession);
            }
            changes.f(remBSessions);

            /* update board feeds */
            Vector<ObjectFeed> remBFeeds = new Vector<ObjectFeed>();
            Vector<ObjectFeed> addBFeeds = new Vector<ObjectFeed>();
            Map<Integer, ObjectFeed> chgBFeeds = new HashMap<Integer, ObjectFeed>();
            // Feeds: update.ar() is matched against existing.V() by r(), the same value
            // binarySearchFeed reads, and compared by w().
            mergeChildList(update.ar(), existing.V(), addBFeeds, remBFeeds, chgBFeeds);
            existing.h(addBFeeds);
            for (Integer i : chgBFeeds.keySet()) {
                ObjectFeed objectFeed = chgBFeeds.get(i);
                existing.a(i.intValue(), objectFeed);
            }
            changes.h(remBFeeds);

            /* merge reference messages */
            Vector<ReferenceMessage> remRefMessages = new Vector<ReferenceMessage>();
            Vector<ReferenceMessage> addRefMessages = new Vector<ReferenceMessage>();
            Map<Integer, ReferenceMessage> chgRefMessages = new HashMap<Integer, ReferenceMessage>();
            // Reference messages are matched here by m(), their sequence, whereas the offline
            // page-group handlers and hasBoardChanges match them by client UUID o().
            mergeChildList(update.af(), existing.L(), addRefMessages, remRefMessages,
                    chgRefMessages);
            existing.c(addRefMessages);
            for (Integer i : chgRefMessages.keySet()) {
                ReferenceMessage refMsg = chgRefMessages.get(i);
                existing.a(i.intValue(), refMsg);
            }
            changes.c(remRefMessages);

            /* merge view tokens */
            Vector<BoardViewToken> remViewTokens = new Vector<BoardViewToken>();
            Vector<BoardViewToken> addViewTokens = new Vector<BoardViewToken>();
            Map<Integer, BoardViewToken> chgViewTokens = new HashMap<Integer, BoardViewToken>();
            // View tokens: update.ah() is matched against existing.M() by u() and compared by z().
            mergeChildList(update.ah(), existing.M(), addViewTokens, remViewTokens, chgViewTokens);
            existing.d(addViewTokens);
            for (Integer i : chgViewTokens.keySet()) {
                BoardViewToken viewToken = chgViewTokens.get(i);
                existing.a(i.intValue(), viewToken);
            }
            changes.d(remViewTokens);

            /* merge comments */
            Vector<CommentMessage> remCommentes = new Vector<CommentMessage>();
            Vector<CommentMessage> addCommentes = new Vector<CommentMessage>();
            Map<Integer, CommentMessage> chgCommentes = new HashMap<Integer, CommentMessage>();
            // Board comments: update.an() is matched against existing.Q() by L() and compared by
            // Q(). hasBoardChanges matches the same comments by client UUID instead.
            mergeChildList(update.an(), existing.Q(), addCommentes, remCommentes, chgCommentes);
            existing.g(addCommentes);
            for (Integer i : chgCommentes.keySet()) {
                CommentMessage comment = chgCommentes.get(i);
                existing.a(i.intValue(), comment);
            }
            changes.g(remCommentes);
        } /* else */
    }

    /*
     * Merge local todo with patch for changes
     */
    private static void mergeTodo(final TodoUpdate update, final TodoUpdate.Builder existing,
            final TodoUpdate.Builder changes) {
        if (existing.S() || update.ac() || existing.N() == 0) {
            /* full update scenario */
            existing.e();
            existing.a(update);
            changes.a(update);
        } else {
            /* merge update */
            changes.f(update.T());
            changes.d(update.V());
            existing.g(update.Y());
            existing.j(update.ag());
            changes.g(update.Y());
            changes.j(update.ag());

            /* update todo fields */
            if (update.aa() > existing.Q()) {
                applyTodoFields(update, existing);
                applyTodoFields(update, changes);
            }

            /* update todo patchs */
            Vector<BoardResource> remPatchs = new Vector<BoardResource>();
            Vector<BoardResource> addPatchs = new Vector<BoardResource>();
            Map<Integer, BoardResource> chgPatchs = new HashMap<Integer, BoardResource>();
            mergeChildList(update.L(), existing.G(), addPatchs, remPatchs, chgPatchs);
            existing.a(addPatchs);
            for (Integer i : chgPatchs.keySet()) {
                BoardResource boardResource = chgPatchs.get(i);
                existing.a(i.intValue(), boardResource);
            }
            changes.a(remPatchs);

            /* update todo messages */
            Vector<TodoMessage> remTodoMsgs = new Vector<TodoMessage>();
            Vector<TodoMessage> addTodoMsgs = new Vector<TodoMessage>();
            Map<Integer, TodoMessage> chgTodoMsgs = new HashMap<Integer, TodoMessage>();
            mergeChildList(update.O(), existing.I(), addTodoMsgs, remTodoMsgs, chgTodoMsgs);
            existing.c(addTodoMsgs);
            for (Integer i : chgTodoMsgs.keySet()) {
                TodoMessage todoMsg = chgTodoMsgs.get(i);
                existing.a(i.intValue(), todoMsg);
            }
            changes.c(remTodoMsgs);

            /* update todo comments */
            Vector<CommentMessage> remTodoCommentes = new Vector<CommentMessage>();
            Vector<CommentMessage> addTodoCommentes = new Vector<CommentMessage>();
            Map<Integer, CommentMessage> chgTodoCommentes = new HashMap<Integer, CommentMessage>();
            mergeChildList(update.M(), existing.H(), addTodoCommentes, remTodoCommentes,
                    chgTodoCommentes);
            existing.b(addTodoCommentes);
            for (Integer i : chgTodoCommentes.keySet()) {
                CommentMessage todoComment = chgTodoCommentes.get(i);
                existing.a(i.intValue(), todoComment);
            }
            changes.b(remTodoCommentes);

            /* update reminder messages */
            Vector<ReminderMessage> remRemMsgs = new Vector<ReminderMessage>();
            Vector<ReminderMessage> addRemMsgs = new Vector<ReminderMessage>();
            Map<Integer, ReminderMessage> chgRemMsgs = new HashMap<Integer, ReminderMessage>();
            // Reminders: update.Q() is matched against existing.K() by n() and compared by s().
            // hasTodoChanges may match the same reminders by client UUID instead.
            mergeChildList(update.Q(), existing.K(), addRemMsgs, remRemMsgs, chgRemMsgs);
            existing.d(addRemMsgs);
            for (Integer i : chgRemMsgs.keySet()) {
                ReminderMessage remMsg = chgRemMsgs.get(i);
                existing.a(i.intValue(), remMsg);
            }
            changes.d(remRemMsgs);
        } /* else */
    }

    private static void applyTodoFields(final TodoUpdate update, final TodoUpdate.Builder existing) {
        if (update.U()) {
            existing.d(update.V());
        } else {
            existing.P();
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

        // aa() is the value mergeTodo compares with existing.Q() before calling here. Its
        // fallback, existing.R(), is also what diffTodoFields calls when it finds no difference.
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
            final RequestMessageBuilder existing) {
        // Same copy-or-fallback pattern for board fields; mergeBoard calls this on both builders
        // with the same update. The C()/D() pair here is also the only value updateBoardOffline
        // copies.
        if (update.C()) {
            existing.c(update.D());
        } else {
            existing.s();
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

        // aM() is the value mergeBoard compares with existing.Z() before calling here. Its
        // fallback, aa(), is also what diffBoardFields calls when it finds no difference.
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
        // The replace path is taken when existing.aj(), patch.aT() or a zero existing.ae() holds;
        // diffPageFields compares existing.ae() with update.aK(), the page sequence. mergeBoard
        // calls this method only once the local page's aP() revision is found to be lower.
        if (existing.aj() || patch.aT() || existing.ae() == 0) {
            /* full update scenario */
            existing.e();
            existing.a(patch);
            changes.a(patch);
        } else {
            /* merge update */
            changes.o(patch.aK());
            // changes gets aK() and aM(), the sequence and client UUID fieldValue reads for an
            // AssigneeMessage. aP(), the revision, and aX() then go to both builders.
            changes.l(patch.aM());
            existing.p(patch.aP());
            existing.s(patch.aX());
            changes.p(patch.aP());
            changes.s(patch.aX());

            /* update page fields */
            if (patch.aR() > existing.ah()) {
                // Page fields are applied only when patch.aR() is strictly above existing.ah().
                // applyPageFields passes aR() on to existing.q().
                applyPageFields(patch, existing);
                applyPageFields(patch, changes);
            }

            /* update page elements */
            for (PageElement pe : patch.q()) {
                // Page elements are matched by A(), the sequence fieldValue reads for a
                // PageElement. Unmatched elements go to both builders. Matched ones are merged
                // through mergePageElement only when the local F() revision is lower, following
                // the page pattern one level down.
                long sequence = pe.A();
                PageElement local_pe = findBySequence(existing.q(), sequence);
                int index = existing.q().indexOf(local_pe);
                if (local_pe == null || index < 0) {
                    /* page element added */
                    existing.a(pe);
                    changes.a(pe);
                } else {
                    /* check page element revision */
                    if (local_pe.F() < pe.F()) {
                        PageElement.Builder ex_pe_builder = PageElement.O().a(local_pe);
                        PageElement.Builder ch_pe_builder = PageElement.O();
                        mergePageElement(pe, ex_pe_builder, ch_pe_builder);
                        // existing gets the merged element at its index, and changes gets the
                        // partial element from ch_pe_builder.
                        existing.a(index, local_pe.Q().e().a(ex_pe_builder.h()));
                        changes.a(ch_pe_builder.h());
                    }
                } /* else */
            } /* for */

            /* merge page resources */
            Vector<BoardResource> remPatchs = new Vector<BoardResource>();
            Vector<BoardResource> addPatchs = new Vector<BoardResource>();
            Map<Integer, BoardResource> chgPatchs = new HashMap<Integer, BoardResource>();
            // Page resources, tags and comments use mergeChildList, so none of them has a deletion
            // pass. hasPageChanges later searches these resources with binarySearchResource by
            // af().
            mergeChildList(patch.H(), existing.D(), addPatchs, remPatchs, chgPatchs);
            existing.a(addPatchs);
            for (Integer i : chgPatchs.keySet()) {
                BoardResource boardResource = chgPatchs.get(i);
                existing.a(i.intValue(), boardResource);
            }
            changes.a(remPatchs);

            /* merge page tags */
            Vector<BoardTag> remBTags = new Vector<BoardTag>();
            Vector<BoardTag> addBTags = new Vector<BoardTag>();
            Map<Integer, BoardTag> chgBTags = new HashMap<Integer, BoardTag>();
            // Page tags: patch.N() is matched against existing.E() by r() and compared by w().
            mergeChildList(patch.N(), existing.E(), addBTags, remBTags, chgBTags);
            existing.b(addBTags);
            for (Integer i : chgBTags.keySet()) {
                BoardTag boardTag = chgBTags.get(i);
                existing.a(i.intValue(), boardTag);
            }
            changes.b(remBTags);

            /* merge page comments */
            Vector<CommentMessage> remCommentes = new Vector<CommentMessage>();
            Vector<CommentMessage> addCommentes = new Vector<CommentMessage>();
            Map<Integer, CommentMessage> chgCommentes = new HashMap<Integer, CommentMessage>();
            // Page comments: patch.aF() is matched against existing.ab() by L() and compared by
            // Q().
            mergeChildList(patch.aF(), existing.ab(), addCommentes, remCommentes, chgCommentes);
            existing.c(addCommentes);
            for (Integer i : chgCommentes.keySet()) {
                CommentMessage comment = chgCommentes.get(i);
                existing.a(i.intValue(), comment);
            }
            changes.c(remCommentes);
        } /* else */
    }

    /*
     * Update existing page from patch for properties or fields.
     */
    public static void applyPageFields(final AssigneeMessage update,
            final AssigneeMessage.Builder existing) {
        // Copy-or-fallback pattern for page fields, called by mergePage on both builders. This
        // first block passes aM(), the value fieldValue reads as a page's client UUID, to
        // existing.l().
        if (update.aL()) {
            existing.l(update.aM());
        } else {
            existing.ag();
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

        // aR() is the value mergePage compares with existing.ah(). Its fallback, ai(), is also
        // what diffPageFields calls when it finds no difference.
        if (update.aQ()) {
            existing.q(update.aR());
        } else {
            existing.ai();
        }
    }

    /*
     * Update existing page element from push update
     */
    public static void mergePageElement(final PageElement patch,
            final PageElement.Builder existing, final PageElement.Builder changes) {
        // The replace path is taken when existing.v(), patch.J() or a zero existing.q() holds.
        // Otherwise changes gets A() and C(), the element's sequence and client UUID; F() and N()
        // go to both builders; fields follow the H() gate; and tags go through mergeChildList.
        if (existing.v() || patch.J() || existing.q() == 0) {
            /* full update scenario */
            existing.e();
            existing.a(patch);
            changes.a(patch);
        } else {
            changes.c(patch.A());
            changes.b(patch.C());
            // F(), the revision, is written to existing before the gate below, so it is taken
            // whether or not the element fields pass.
            existing.d(patch.F());
            existing.g(patch.N());
            changes.d(patch.F());
            changes.g(patch.N());

            /* update page element fields */
            if (patch.H() > existing.t()) {
                // Element fields are applied only when patch.H() is strictly above existing.t().
                // applyPageElementFields passes H() on to existing.e().
                applyPageElementFields(patch, existing);
                applyPageElementFields(patch, changes);
            }

            /* merge tags */
            Vector<BoardTag> remBTags = new Vector<BoardTag>();
            Vector<BoardTag> addBTags = new Vector<BoardTag>();
            Map<Integer, BoardTag> chgBTags = new HashMap<Integer, BoardTag>();
            // Element tags: patch.x() is matched against existing.p() by r() and compared by w().
            mergeChildList(patch.x(), existing.p(), addBTags, remBTags, chgBTags);
            existing.a(addBTags);
            for (Integer i : chgBTags.keySet()) {
                BoardTag boardTag = chgBTags.get(i);
                existing.a(i.intValue(), boardTag);
            }
            changes.a(remBTags);
        } /* else */
    }

    /**
     * Copy-or-fallback pattern for the five element fields; mergePageElement calls it on both of
     * its builders.
     */
    public static void applyPageElementFields(final PageElement update,
            final PageElement.Builder existing) {
        if (update.B()) {
            existing.b(update.C());
        } else {
            existing.s();
        }

        if (update.i()) {
            existing.a(update.j());
        } else {
            existing.l();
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

        // H() is the value mergePageElement compares with existing.t(). Its fallback, u(), is also
        // what diffPageElementFields calls when nothing differs.
        if (update.G()) {
            existing.e(update.H());
        } else {
            existing.u();
        }
    }

    /**
     * Reads one selector field from a protocol object and returns it boxed. It returns null when
     * obj is null, the selector is unknown, obj's type is not in the instanceof chain, or the type
     * does not answer that selector. Callers cast sequence and revision results to long and
     * client-UUID results to String.
     */
    private static Object fieldValue(Object obj, int field) {
        if (obj == null)
            return null;
        // An unknown selector is logged as a warning and yields null; callers then treat sequence
        // and revision as 0.
        if (field != MC_FIELD_SEQUENCE && field != MC_FIELD_CLIENT_UUID && field != MC_FIELD_UUID
                && field != MC_FIELD_REVISION) {
            log.warn("incorrect field type!");
            return null;
        }

        // The first instanceof test that matches decides. The sequence, client-UUID and revision
        // getters fixed here are the same ones the merge and diff methods call directly, such as
        // I() and N() for a UserBoard, so a change to one mapping must be repeated in those
        // methods.
        Object value = null;
        boolean useBuilder = false;
        if (obj instanceof UserBoard) {
            if (useBuilder) {
                UserBoardBuilder userBoardBuilder = (UserBoardBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userBoardBuilder.k()
                        : userBoardBuilder.l();
            } else {
                UserBoard userBoard = (UserBoard) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userBoard.I();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userBoard.K();
                } else if (field == MC_FIELD_REVISION) {
                    value = userBoard.N();
                }
            }
        } else if (obj instanceof UserResource) {
            if (useBuilder) {
                UserResourceBuilder userResourceBuilder = (UserResourceBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userResourceBuilder.j()
                        : userResourceBuilder.k();
            } else {
                UserResource userResource = (UserResource) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userResource.u();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userResource.w();
                } else if (field == MC_FIELD_REVISION) {
                    value = userResource.z();
                }
            }
        } else if (obj instanceof ObjectFeed) {
            if (useBuilder) {
                ObjectFeed.Builder objectFeedBuilder = (ObjectFeed.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? objectFeedBuilder.j()
                        : objectFeedBuilder.k();
            } else {
                ObjectFeed objectFeed = (ObjectFeed) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = objectFeed.r();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = objectFeed.t();
                } else if (field == MC_FIELD_REVISION) {
                    value = objectFeed.w();
                }
            }
        } else if (obj instanceof UserTag) {
            if (useBuilder) {
                UserTagBuilder userTagBuilder = (UserTagBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userTagBuilder.j() : userTagBuilder.k();
            } else {
                UserTag userTag = (UserTag) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userTag.r();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userTag.t();
                } else if (field == MC_FIELD_REVISION) {
                    value = userTag.w();
                }
            }
        } else if (obj instanceof UserAgent) {
            if (useBuilder) {
                UserAgentBuilder userAgentBuilder = (UserAgentBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userAgentBuilder.j() : userAgentBuilder.k();
            } else {
                UserAgent userAgent = (UserAgent) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userAgent.l();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userAgent.n();
                } else if (field == MC_FIELD_REVISION) {
                    value = userAgent.q();
                }
            }
        } else if (obj instanceof UserGroup) {
            if (useBuilder) {
                UserGroupBuilder userGroupBuilder = (UserGroupBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userGroupBuilder.j() : userGroupBuilder.k();
            } else {
                UserGroup userGroup = (UserGroup) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userGroup.x();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userGroup.z();
                } else if (field == MC_FIELD_REVISION) {
                    value = userGroup.C();
                }
            }
        } else if (obj instanceof UserBoardCategory) {
            if (useBuilder) {
                UserBoardCategoryBuilder userBoardCategoryBuilder = (UserBoardCategoryBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userBoardCategoryBuilder.j()
                        : userBoardCategoryBuilder.k();
            } else {
                UserBoardCategory userBoardCategory = (UserBoardCategory) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userBoardCategory.m();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userBoardCategory.o();
                } else if (field == MC_FIELD_REVISION) {
                    value = userBoardCategory.r();
                }
            }
        } else if (obj instanceof UserBoard) {
            if (useBuilder) {
                UserBoardBuilder userBoardBuilder = (UserBoardBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userBoardBuilder.k() : userBoardBuilder.l();
            } else {
                UserBoard userBoard = (UserBoard) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userBoard.I();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userBoard.K();
                } else if (field == MC_FIELD_REVISION) {
                    value = userBoard.N();
                }
            }
        } else if (obj instanceof BoardResource) {
            if (useBuilder) {
                BoardResource.Builder boardResourceBuilder = (BoardResource.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? boardResourceBuilder.j()
                        : boardResourceBuilder.k();
            } else {
                BoardResource boardResource = (BoardResource) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = boardResource.af();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = boardResource.ah();
                } else if (field == MC_FIELD_REVISION) {
                    value = boardResource.ak();
                }
            }
        } else if (obj instanceof BoardTag) {
            if (useBuilder) {
                BoardTagBuilder boardTagBuilder = (BoardTagBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? boardTagBuilder.j() : boardTagBuilder.k();
            } else {
                BoardTag boardTag = (BoardTag) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = boardTag.r();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = boardTag.t();
                } else if (field == MC_FIELD_REVISION) {
                    value = boardTag.w();
                }
            }
        } else if (obj instanceof BoardUser) {
            if (useBuilder) {
                BoardUserBuilder boardUserBuilder = (BoardUserBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? boardUserBuilder.j() : boardUserBuilder.k();
            } else {
                BoardUser boardUser = (BoardUser) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = boardUser.t();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = boardUser.v();
                } else if (field == MC_FIELD_REVISION) {
                    value = boardUser.y();
                }
            }
        } else if (obj instanceof BoardSession) {
            if (useBuilder) {
                BoardSessionBuilder boardSessionBuilder = (BoardSessionBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? boardSessionBuilder.j()
                        : boardSessionBuilder.k();
            } else {
                BoardSession boardSession = (BoardSession) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = boardSession.l();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = boardSession.n();
                } else if (field == MC_FIELD_REVISION) {
                    value = boardSession.q();
                }
            }
        } else if (obj instanceof BoardViewToken) {
            if (useBuilder) {
                BoardViewTokenBuilder boardViewTokenBuilder = (BoardViewTokenBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? boardViewTokenBuilder.j()
                        : boardViewTokenBuilder.k();
            } else {
                BoardViewToken boardViewToken = (BoardViewToken) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = boardViewToken.u();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = boardViewToken.w();
                } else if (field == MC_FIELD_REVISION) {
                    value = boardViewToken.z();
                }
            }
        } else if (obj instanceof CommentMessage) {
            if (useBuilder) {
                CommentMessage.Builder commentMessageBuilder = (CommentMessage.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? commentMessageBuilder.j()
                        : commentMessageBuilder.k();
            } else {
                CommentMessage commentMessage = (CommentMessage) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = commentMessage.L();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = commentMessage.N();
                } else if (field == MC_FIELD_REVISION) {
                    value = commentMessage.Q();
                }
            }
        } else if (obj instanceof ReminderMessage) {
            if (useBuilder) {
                ReminderMessageBuilder reminderMessageBuilder = (ReminderMessageBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? reminderMessageBuilder.j()
                        : reminderMessageBuilder.k();
            } else {
                ReminderMessage reminderMessage = (ReminderMessage) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = reminderMessage.n();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = reminderMessage.p();
                } else if (field == MC_FIELD_REVISION) {
                    value = reminderMessage.s();
                }
            }
        } else if (obj instanceof TodoMessage) {
            if (useBuilder) {
                TodoMessage.Builder todoMessageBuilder = (TodoMessage.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? todoMessageBuilder.j()
                        : todoMessageBuilder.k();
            } else {
                TodoMessage todoMessage = (TodoMessage) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = todoMessage.n();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = todoMessage.p();
                } else if (field == MC_FIELD_REVISION) {
                    value = todoMessage.s();
                }
            }
        } else if (obj instanceof BoardResource) {
            if (useBuilder) {
                BoardResource.Builder boardResourceBuilder = (BoardResource.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? boardResourceBuilder.j()
                        : boardResourceBuilder.k();
            } else {
                BoardResource boardResource = (BoardResource) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = boardResource.af();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = boardResource.ah();
                } else if (field == MC_FIELD_REVISION) {
                    value = boardResource.ak();
                }
            }
        } else if (obj instanceof GroupBoard) {
            if (useBuilder) {
                GroupBoardBuilder groupBoardBuilder = (GroupBoardBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? groupBoardBuilder.j() : groupBoardBuilder.k();
            } else {
                GroupBoard groupBoard = (GroupBoard) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = groupBoard.l();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = groupBoard.n();
                } else if (field == MC_FIELD_REVISION) {
                    value = groupBoard.q();
                }
            }
        } else if (obj instanceof GroupUser) {
            if (useBuilder) {
                GroupUserBuilder groupUserBuilder = (GroupUserBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? groupUserBuilder.j() : groupUserBuilder.k();
            } else {
                GroupUser groupUser = (GroupUser) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = groupUser.v();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = groupUser.x();
                } else if (field == MC_FIELD_REVISION) {
                    value = groupUser.A();
                }
            }
        } else if (obj instanceof UserSetting) {
            if (useBuilder) {
                UserSettingBuilder userSettingBuilder = (UserSettingBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userSettingBuilder.j()
                        : userSettingBuilder.k();
            } else {
                UserSetting userSetting = (UserSetting) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userSetting.p();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userSetting.r();
                } else if (field == MC_FIELD_REVISION) {
                    value = userSetting.u();
                }
            }
        } else if (obj instanceof UserResource) {
            if (useBuilder) {
                UserResourceBuilder userResourceBuilder = (UserResourceBuilder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? userResourceBuilder.j()
                        : userResourceBuilder.k();
            } else {
                UserResource userResource = (UserResource) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = userResource.u();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = userResource.w();
                } else if (field == MC_FIELD_REVISION) {
                    value = userResource.z();
                }
            }
        } else if (obj instanceof AssigneeMessage) {
            if (useBuilder) {
                AssigneeMessage page = (AssigneeMessage) obj;
                value = (field == MC_FIELD_SEQUENCE) ? page.aK() : page.aM();
            } else {
                AssigneeMessage page = (AssigneeMessage) obj;
                // Pages answer with aK() for sequence, aM() for client UUID and aP() for revision.
                // mergeBoard calls these same getters directly, and the offline page handlers use
                // aM() directly.
                if (field == MC_FIELD_SEQUENCE) {
                    value = page.aK();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = page.aM();
                } else if (field == MC_FIELD_REVISION) {
                    value = page.aP();
                }
            }
        } else if (obj instanceof ReferenceMessage) {
            if (useBuilder) {
                ReferenceMessage.Builder refMessageBuilder = (ReferenceMessage.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? refMessageBuilder.j()
                        : refMessageBuilder.k();
            } else {
                ReferenceMessage refMessage = (ReferenceMessage) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = refMessage.m();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = refMessage.o();
                } else if (field == MC_FIELD_REVISION) {
                    value = refMessage.r();
                }
            }
        } else if (obj instanceof TodoUpdate) {
            if (useBuilder) {
                TodoUpdate.Builder todoUpdateBuilder = (TodoUpdate.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? todoUpdateBuilder.N()
                        : todoUpdateBuilder.O();
            } else {
                TodoUpdate todoUpdate = (TodoUpdate) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = todoUpdate.T();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = todoUpdate.V();
                } else if (field == MC_FIELD_REVISION) {
                    value = todoUpdate.Y();
                }
            }
        } else if (obj instanceof PageElement) {
            if (useBuilder) {
                PageElement.Builder pageElementBuilder = (PageElement.Builder) obj;
                value = (field == MC_FIELD_SEQUENCE) ? pageElementBuilder.q()
                        : pageElementBuilder.r();
            } else {
                PageElement pageElement = (PageElement) obj;
                if (field == MC_FIELD_SEQUENCE) {
                    value = pageElement.A();
                } else if (field == MC_FIELD_CLIENT_UUID) {
                    value = pageElement.C();
                } else if (field == MC_FIELD_REVISION) {
                    value = pageElement.F();
                }
            }
        } else if (obj instanceof ClientInfo) {
            // ClientInfo is the only type that answers MC_FIELD_UUID, with j(), and findByUuid and
            // mergeContacts rely on this. It answers MC_FIELD_REVISION with bk() and returns null
            // for the sequence and client-UUID selectors, so sequence lookups see a ClientInfo as
            // 0.
            ClientInfo clientInfo = (ClientInfo) obj;
            if (field == MC_FIELD_UUID) {
                value = clientInfo.j();
            } else if (field == MC_FIELD_REVISION) {
                value = clientInfo.bk();
            }
        }

        return value;
    }

    /**
     * Binary search over r(), the sequence fieldValue reads for an ObjectFeed, returning the index
     * of a match or -1. The list must be sorted ascending by r(), and a null or empty list gives
     * -1. With repeated sequences, any one matching index may come back. Example: [2, 5, 9]
     * searching 9 probes index 1 (5), then index 2, and returns 2.
     */
    public static int binarySearchFeed(List<ObjectFeed> list, long search) {
        if (list == null)
            return -1;

        int left = 0;
        int right = list.size() - 1;

        while (right >= left) {
            // left + (right - left) / 2 gives the same middle as (left + right) / 2, without the
            // int overflow the sum could reach on very large lists.
            int middle = left + (right - left) / 2;
            ObjectFeed obj = list.get(middle);
            long seqValue = obj.r();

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
     * Same search as binarySearchFeed but over af(), the BoardResource sequence. hasTodoChanges
     * and hasPageChanges use the returned index to read and drop local resources directly.
     */
    public static int binarySearchResource(List<BoardResource> list, long search) {
        if (list == null)
            return -1;

        int left = 0;
        int right = list.size() - 1;

        while (right >= left) {
            int middle = left + (right - left) / 2;
            BoardResource obj = list.get(middle);
            long seqValue = obj.af();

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
     * Binary search that returns the element rather than its index; callers that need the position
     * call indexOf afterwards. Sequences come through fieldValue with null read as 0, so the list
     * must be sorted ascending with such items placed as 0. On an unsorted list a present item can
     * be missed, and the merge callers then treat it as new.
     */
    public static <T extends m> T findBySequence(List<T> list,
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
     * Tries the binary search first and, if that finds nothing, scans in list order for the first
     * exact match, which covers lists not sorted by sequence. The scan skips items whose sequence
     * is null, so for a search of 0 such items can match only through the binary path.
     */
    public static <T extends m> T findBySequenceOrScan(List<T> list,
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
     * Linear scan that returns the first element whose client UUID, read through fieldValue,
     * equals search; later duplicates are not returned. A null list or null search gives null, and
     * items whose type has no client UUID are skipped. Its cost grows with list length, unlike
     * findBySequence.
     */
    public static <T extends m> T findByClientUuid(List<T> list,
            String search) {
        if (list == null || search == null)
            return null;

        int currentIndex = 0;
        while (currentIndex < list.size()) {
            T currentObj = list.get(currentIndex);
            Object currentClientUuidValue = fieldValue(currentObj, MC_FIELD_CLIENT_UUID);

            // search.equals compares a String with the boxed field, so a match needs the value to
            // be a String with the same characters.
            if (currentClientUuidValue != null) {
                if (search.equals(currentClientUuidValue))
                    return currentObj;
            }
            currentIndex++;
        }
        return null;
    }

    /**
     * Same scan on MC_FIELD_UUID. Because fieldValue answers that selector only for ClientInfo,
     * lists of other types yield null here.
     */
    public static <T extends m> T findByUuid(List<T> list,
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
    public static void applyOfflineUserRequest(final ParamRequest request,
            final CommentAuthorMessageBuilder toUser) {
        // Both request.p() and request.q().i() must hold; otherwise the call returns without
        // touching toUser and without logging. The payload is the ClientInfo from request.q().j(),
        // and request.j() selects the handler.
        if (request.p()) {
            if (request.q().i()) {
                /* user payload */
                ClientInfo cinfo = request.q().j();

                // Each handler lays only the values present in cinfo onto toUser, in place. A type
                // without a case is logged as unsupported and changes nothing.
                switch (request.j()) {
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
                    log.warn("not supported offline request type: " + request.j());
                }
            }
        }

        return;
    }

    /**
     * Runs only when cinfo.aD() is positive. Each incoming board is matched by sequence I() in
     * toUser.ac(). A sequence of 0 or no match is logged and skipped rather than appended, so this
     * handler changes only boards the user already has.
     */
    private static void applyUserBoardOffline(final ClientInfo cinfo,
            final CommentAuthorMessageBuilder toUser) {
        if (cinfo.aD() > 0) {
            for (UserBoard userBoard : cinfo.aC()) {
                long sequence = userBoard.I();
                if (sequence == 0) {
                    log.warn("UserBoard sequence=" + sequence);
                } else {
                    List<UserBoard> userBoards = toUser.ac();
                    UserBoard localBoard = findBySequence(userBoards, sequence);
                    int index = userBoards.indexOf(localBoard);
                    if (localBoard == null || index < 0) {
                        log.warn("UserBoard not found, sequence=" + sequence);
                    } else {
                        // The replacement starts from localBoard and takes only A() when z() holds
                        // and G() when F() holds. A() and G() are the two values hasUserChanges
                        // compares to decide whether a board stays pending.
                        UserBoardBuilder ubBuilder = UserBoard.U();
                        ubBuilder.a(localBoard);
                        if (userBoard.z())
                            ubBuilder.b(userBoard.A());
                        if (userBoard.F())
                            ubBuilder.c(userBoard.G());
                        toUser.a(index, localBoard.W().e().a(ubBuilder.h()));
                    }
                }
            } /* for */
        }
    }

    /**
     * For each of three picture slots with a non-empty path, toUser gets 0L through a(), b() or
     * c() and the path through m(), n() or o(). Null or empty paths are skipped, so a slot without
     * a path keeps both of its values.
     */
    private static void applyProfilePictureOffline(final ClientInfo cinfo,
            final CommentAuthorMessageBuilder toUser) {
        /* update picture in user cinfo */
        if (cinfo.ar()) {
            String path = cinfo.as();
            if (path != null && path.length() > 0) {
                toUser.a(0L);
                toUser.m(path);
            }
        }
        if (cinfo.au()) {
            String path = cinfo.av();
            if (path != null && path.length() > 0) {
                toUser.b(0L);
                toUser.n(path);
            }
        }
        if (cinfo.ax()) {
            String path = cinfo.ay();
            if (path != null && path.length() > 0) {
                toUser.c(0L);
                toUser.o(path);
            }
        }
    }

    /**
     * The reverse of applyProfilePictureOffline: the am(), ao() and aq() values are passed to a(),
     * b() and c(), each followed by X(), Z() or ab() on toUser. An absent value leaves its slot
     * alone.
     */
    private static void applyPicturesOffline(final ClientInfo cinfo,
            final CommentAuthorMessageBuilder toUser) {
        /* update picture in user cinfo */
        if (cinfo.al()) {
            toUser.a(cinfo.am());
            toUser.X();
        }
        if (cinfo.an()) {
            toUser.b(cinfo.ao());
            toUser.Z();
        }
        if (cinfo.ap()) {
            toUser.c(cinfo.aq());
            toUser.ab();
        }
    }

    /**
     * Copies the three name values only where cinfo has them. Unlike applyUserFields there is no
     * fallback call, so a missing value leaves the local one as it was.
     */
    private static void applyNameOffline(final ClientInfo cinfo,
            final CommentAuthorMessageBuilder toUser) {
        /* update user name in user cinfo */
        if (cinfo.l()) {
            toUser.b(cinfo.m());
        }
        if (cinfo.o()) {
            toUser.c(cinfo.p());
        }
        if (cinfo.r()) {
            toUser.d(cinfo.s());
        }
    }

    /**
     * Copies x() only when w() holds; this is the same pair that applyUserFields passes to e().
     */
    private static void applyPhoneOffline(final ClientInfo cinfo,
            final CommentAuthorMessageBuilder toUser) {
        /* update user phone in user cinfo */
        if (cinfo.w()) {
            toUser.e(cinfo.x());
        }
    }

    /**
     * Apply offline updates to board.
     */
    public static void applyOfflineBoardRequest(final ParamRequest request,
            final RequestMessageBuilder toBoard) {
        // Same guard shape as applyOfflineUserRequest: request.p() and request.q().m() must hold,
        // and the RequestMessage payload comes from request.q().n(). Otherwise nothing happens.
        if (request.p()) {
            if (request.q().m()) {
                /* board payload */
                RequestMessage info = request.q().n();

                switch (request.j()) {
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
                // Types without a case here are logged as unsupported and leave toBoard unchanged.
                default:
                    log.warn("not supported offline request type: " + request.j());
                }
            }
        }
    }

    private static void applyTodoAttachmentOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        if (info.aq() == 0)
            return;

        for (TodoUpdate todoUpdat : info.ap()) {
            String todoClientUuid = todoUpdat.V();
            TodoUpdate localUpadte = findByClientUuid(toBoard.S(), todoClientUuid);
            int index = toBoard.S().indexOf(localUpadte);
            if(localUpadte == null || index < 0){
                log.warn("offline upate todo attachment with non-exiting todo clientUuid="+todoClientUuid);
                continue;
            }
            TodoUpdate.Builder builder  = TodoUpdate.ah();
            builder.a(localUpadte);
            for (TodoMessage tmsg : todoUpdat.O()) {
                String tmsgClientUuid = tmsg.p();
                TodoMessage locaTmsg = findByClientUuid(builder.I(), tmsgClientUuid);
                int tmsgindex = builder.I().indexOf(locaTmsg);
                if(locaTmsg == null || tmsgindex < 0){
                    builder.a(tmsg);
                }else{
                    TodoMessage.Builder tmsgBuilder = TodoMessage.B();
                    tmsgBuilder.a(tmsg);
                    builder.a(tmsgindex, locaTmsg.D().e().a(tmsgBuilder.h()));
                }
            }
            toBoard.a(index, localUpadte.aj().e().a(builder.h()));

        }
    }

    private static void deleteTodoCommentOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        if(info.aq() == 0)
            return;
        for (TodoUpdate todoUpdat : info.ap()) {
            String todoClientUuid = todoUpdat.V();
            TodoUpdate localUpadte = findByClientUuid(toBoard.S(), todoClientUuid);
            int index = toBoard.S().indexOf(localUpadte);
            if(localUpadte == null || index < 0){
                log.warn("offline delete todo comment with non-exiting todo clientUuid="+todoClientUuid);
            }else{
                TodoUpdate.Builder builder  = TodoUpdate.ah();
                builder.a(localUpadte);
                for (CommentMessage comment : todoUpdat.M()) {
                    String cmsgClientUuid = comment.N();
                    CommentMessage localCmmt = findByClientUuid(builder.H(), cmsgClientUuid);
                    int cmsgindex = builder.H().indexOf(localCmmt);
                    if(localCmmt == null || cmsgindex < 0){
                        log.warn("offline delete todo comment with non-exiting comment clientUuid="+cmsgClientUuid);
                    }else{
                        CommentMessage.Builder tmsgBuilder = CommentMessage.X();
                        tmsgBuilder.a(localCmmt);
                        tmsgBuilder.a(true);
                        builder.a(cmsgindex, localCmmt.Z().e().a(tmsgBuilder.h()));
                    }
                }
                toBoard.a(index, localUpadte.aj().e().a(builder.h()));
            }
            
        }
    
    }

    /**
     * Same lookups as the delete handler, but the local comment is passed to a() first and the
     * incoming comment second. Values set in the incoming comment are therefore passed after the
     * local ones.
     */
    private static void updateTodoCommentOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        if(info.aq() == 0)
            return;
        for (TodoUpdate todoUpdat : info.ap()) {
            String todoClientUuid = todoUpdat.V();
            TodoUpdate localUpadte = findByClientUuid(toBoard.S(), todoClientUuid);
            int index = toBoard.S().indexOf(localUpadte);
            if(localUpadte == null || index < 0){
                log.warn("offline update todo comment with non-exiting todo clientUuid="+todoClientUuid);
            }else{
                TodoUpdate.Builder builder  = TodoUpdate.ah();
                builder.a(localUpadte);
                for (CommentMessage comment : todoUpdat.M()) {
                    String cmsgClientUuid = comment.N();
                    CommentMessage localCmmt = findByClientUuid(builder.H(), cmsgClientUuid);
                    int cmsgindex = builder.H().indexOf(localCmmt);
                    if(localCmmt == null || cmsgindex < 0){
                        log.warn("offline update todo comment with non-exiting comment clientUuid="+cmsgClientUuid);
                    }else{
                        CommentMessage.Builder tmsgBuilder = CommentMessage.X();
                        tmsgBuilder.a(localCmmt);
                        tmsgBuilder.a(comment);
                        builder.a(cmsgindex, localCmmt.Z().e().a(tmsgBuilder.h()));
                    }
                }
                toBoard.a(index, localUpadte.aj().e().a(builder.h()));
            }
            
        }
    
    }

    private static void createTodoCommentOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        if(info.aq() == 0)
            return;
        for (TodoUpdate todoUpdat : info.ap()) {
            String todoClientUuid = todoUpdat.V();
            TodoUpdate localUpadte = findByClientUuid(toBoard.S(), todoClientUuid);
            int index = toBoard.S().indexOf(localUpadte);
            if(localUpadte == null || index < 0){
                log.warn("offline create todo reminder on a non-exiting todo clientUuid="+todoClientUuid);
            }else{
                TodoUpdate.Builder builder  = TodoUpdate.ah();
                builder.a(localUpadte);
                for (CommentMessage comment : todoUpdat.M()) {
                    String commentClientUuid = comment.N();
                    CommentMessage localComment = findByClientUuid(builder.H(), commentClientUuid);
                    
                    if(localComment == null){
                        CommentMessage.Builder commentBuilder = CommentMessage.X();
                        commentBuilder.a(comment);
                        // A random UUID string is passed to d() before the comment is built, so
                        // each replay gives the stored comment a fresh value there.
                        commentBuilder.d(UUID.randomUUID().toString());
                        CommentMessage create = commentBuilder.h();
                        builder.a(create);
                        
                        RequestMessage.RequestMessageBuilder request = RequestMessage.aT();
                        request.a(toBoard.k());
                        TodoUpdate.Builder todoBuilder = TodoUpdate.ah();
                        if(todoUpdat.U())
                            todoBuilder.d(todoUpdat.V());
                        todoBuilder.a(create);
                        request.a(todoBuilder.h());
                        createFeedItem(FeedType.FEED_TODO_COMMENT, request, toBoard);
                    }else{
                        if(!localUpadte.S())
                            log.warn("offline create todo  with exiting clientUuid="+commentClientUuid);
                    }
                }
                toBoard.a(index, localUpadte.aj().e().a(builder.h()));
            }
            
        }
    }

    private static void updateTodoReminderOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        if(info.aq() == 0)
            return;
        for (TodoUpdate todoUpdat : info.ap()) {
            String todoClientUuid = todoUpdat.V();
            TodoUpdate localUpadte = findByClientUuid(toBoard.S(), todoClientUuid);
            int index = toBoard.S().indexOf(localUpadte);
            if(localUpadte == null || index < 0){
                log.warn("offline update todo reminder on a non-exiting todo clientUuid="+todoClientUuid);
            }else{
                TodoUpdate.Builder builder  = TodoUpdate.ah();
                builder.a(localUpadte);
                for (ReminderMessage reminder : todoUpdat.Q()) {
                    String cmsgClientUuid = reminder.p();
                    ReminderMessage locaRmsg = findByClientUuid(builder.K(), cmsgClientUuid);
                    int cmsgindex = builder.K().indexOf(locaRmsg);
                    if(locaRmsg == null || cmsgindex < 0){
                        builder.a(reminder);
                    }else{
                        builder.a(cmsgindex, locaRmsg.B().a(reminder));
                    }
                }
                toBoard.a(index, localUpadte.aj().e().a(builder.h()));
            }
            
        }
    }

    private static void deleteBoardTodoOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        if(info.aq() == 0)
            return;
        for (TodoUpdate todoUpdat : info.ap()) {
            String todoClientUuid = todoUpdat.V();
            TodoUpdate localUpadte = findByClientUuid(toBoard.S(), todoClientUuid);
            int index = toBoard.S().indexOf(localUpadte);
            if(localUpadte == null || index < 0){
                log.warn("offline delete board todo with non-exiting comment clientUuid="+todoClientUuid);
            }else{
                TodoUpdate.Builder builder  = TodoUpdate.ah();
                builder.a(localUpadte);
                builder.c(true);
                toBoard.a(index, localUpadte.aj().e().a(builder.h()));
            }
            
        }
    }

    private static void updateBoardTodoOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        if(info.aq() == 0)
            return;
        for (TodoUpdate todoUpdat : info.ap()) {
            String todoClientUuid = todoUpdat.V();
            TodoUpdate localUpadte = findByClientUuid(toBoard.S(), todoClientUuid);
            int index = toBoard.S().indexOf(localUpadte);
            if(localUpadte == null || index < 0){
                log.warn("offline update board todo with non-exiting comment clientUuid="+todoClientUuid);
            }else{
                TodoUpdate.Builder builder  = TodoUpdate.ah();
                builder.a(localUpadte);
                // The setter pairs match those in applyTodoFields: m()/n(), p()/q(), u()/v(),
                // w()/x(), s()/t(), E()/F() and G()/H().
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
                toBoard.a(index, localUpadte.aj().e().a(builder.h()));
            }
            
        }
    }

    private static void createTodoOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        if(info.aq() == 0)
            return;
        for (TodoUpdate todoUpdat : info.ap()) {
            String todoClientUuid = todoUpdat.V();
            TodoUpdate localUpadte = findByClientUuid(toBoard.S(), todoClientUuid);
            if(localUpadte == null){
                toBoard.a(todoUpdat);
                
                RequestMessage.RequestMessageBuilder request = RequestMessage.aT();
                request.a(toBoard.k());
                request.a(todoUpdat);
                createFeedItem(FeedType.FEED_TODO_CREATE, request, toBoard);
            }else{
                if(!localUpadte.S())
                    log.warn("offline create todo  with exiting clientUuid="+todoClientUuid);
            }
        }
        
    }

    /**
     * Returns at once when info.ac() is zero. Each resource matched by client UUID ah() in
     * toBoard.I() is rebuilt with b(true) and written back at its index, so resources are not
     * removed. An unmatched resource is only logged.
     */
    private static void deleteResourceOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        if (info.ac() == 0)
            return;

        for (BoardResource resource : info.ab()) {
            String clientUuid = resource.ah();
            BoardResource localRes = findByClientUuid(toBoard.I(), clientUuid);
            int index = toBoard.I().indexOf(localRes);
            if (localRes == null || index < 0) { // resource does not exist
                log.warn("offline delete resource with exiting clientUuid=" + clientUuid);
            } else {
                BoardResource.Builder builder = BoardResource.av().a(localRes);
                builder.b(true);
                toBoard.a(index, localRes.ax().e().a(builder.h()));
            }
        }
    }

    /**
     * Appends payload resources whose client UUID ah() is not yet in toBoard.I(). Each append gets
     * a FEED_PAGES_CREATE feed item unless the request's resource type is cover.
     */
    private static void createResourceOffline(RequestMessage info,
            RequestMessageBuilder toBoard, ParamRequest request) {
        if (info.ac() == 0)
            return;
        String resourceType = null;
        // The first ParamItem of type RESOURCE_REQUEST_RESOURCE_TYPE sets resourceType for all
        // resources in the request; without one, it stays null.
        for (ParamItem param : request.n()) {
            if (param.j() == ParamType.RESOURCE_REQUEST_RESOURCE_TYPE) {
                resourceType = param.l();
                break;
            }
        }

        for (BoardResource resource : info.ab()) {
            String clientUuid = resource.ah();
            BoardResource localRes = findByClientUuid(toBoard.I(), clientUuid);
            if (localRes == null) { // resource does not exist
                toBoard.a(resource);
                
                RequestMessage.RequestMessageBuilder requestBuilder = RequestMessage.aT();
                requestBuilder.a(toBoard.k());
                requestBuilder.a(resource);
                // no feed for cover resources
                if(StringUtils.isEmpty(resourceType) || !resourceType.equals("cover")){
                    // A feed is created when resourceType is empty by StringUtils.isEmpty, or is
                    // anything other than the exact, case-sensitive string cover. Example: Cover
                    // gets a feed, cover does not.
                    createFeedItem(FeedType.FEED_PAGES_CREATE, requestBuilder, toBoard);
                }
            } else {
                // A resource already present is left unchanged; the warning is skipped when the
                // local resource's ae() holds.
                if (!localRes.ae()) { // resource not offline
                    log.warn("offline create resource with exiting clientUuid=" + clientUuid);
                }
            }
        }
    }

    /**
     * Returns at once when info.ao() is zero. Matched board comments are rebuilt from the local
     * comment with a(true) and written back at their index; unmatched ones are logged.
     */
    private static void deleteBoardCommentOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        if (info.ao() == 0)
            return;

        for (CommentMessage comment : info.an()) {
            String clientUuid = comment.N();
            CommentMessage localCmnt = findByClientUuid(toBoard.Q(), clientUuid);
            int index = toBoard.Q().indexOf(localCmnt);
            if (localCmnt == null || index < 0) { // comment does not exist
                log.warn("offline delete board comment with non-exiting comment clientUuid="
                        + clientUuid);
            } else {
                CommentMessage.Builder builder = CommentMessage.X();
                builder.a(localCmnt);
                builder.a(true);
                toBoard.a(index, localCmnt.Z().e().a(builder.h()));
            }
        }
    }

    /**
     * The local comment is passed first and the incoming comment second on the same builder, so
     * values set in the incoming comment come after the local ones. The result replaces the local
     * comment in place.
     */
    private static void updateBoardCommentOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        if (info.ao() == 0)
            return;

        for (CommentMessage comment : info.an()) {
            String clientUuid = comment.N();
            CommentMessage localCmnt = findByClientUuid(toBoard.Q(), clientUuid);
            int index = toBoard.Q().indexOf(localCmnt);
            if (localCmnt == null || index < 0) { // comment does not exist
                log.warn("offline update board comment with non-exiting comment clientUuid="
                        + clientUuid);
            } else {
                CommentMessage.Builder builder = CommentMessage.X();
                builder.a(localCmnt);
                builder.a(comment);
                toBoard.a(index, localCmnt.Z().e().a(builder.h()));
            }
        }
    }

    /**
     * An upload is handled exactly as a create.
     */
    private static void uploadBoardCommentOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        createBoardCommentOffline(info, toBoard);
    }

    /**
     * Appends board comments whose client UUID N() is not in toBoard.Q(), each followed by a
     * FEED_BOARD_COMMENT feed item. Comments already present are left as they are, with a warning
     * unless the local comment's K() holds.
     */
    private static void createBoardCommentOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        if (info.ao() == 0)
            return;

        for (CommentMessage comment : info.an()) {
            String clientUuid = comment.N();
            CommentMessage localCmnt = findByClientUuid(toBoard.Q(), clientUuid);
            if (localCmnt == null) { // comment does not exist
                toBoard.a(comment);
                
                RequestMessage.RequestMessageBuilder requestBuilder = RequestMessage.aT();
                requestBuilder.a(toBoard.k());
                requestBuilder.a(comment);
                createFeedItem(FeedType.FEED_BOARD_COMMENT, requestBuilder, toBoard);
                
            } else {
                if (!localCmnt.K()) { // comment not offline
                    log.warn("offline create page resource with exiting clientUuid=" + clientUuid);
                }
            }
        }
    }
    
    /**
     * Builds one ObjectFeed of the given type, with target.h() as its target and, as its author, a
     * ClientInfo builder given only the proxy login; the feed is passed to container.a(). Nothing
     * happens when BinderClient.getProxyUserName returns null.
     */
    private static void createFeedItem(FeedType type, RequestMessageBuilder target, RequestMessageBuilder container){
            String login = BinderClient.getProxyUserName();
            if(login == null)
                return;
            CommentAuthorMessageBuilder user = ClientInfo.bv();
            user.a(login);
            
            ObjectFeed.Builder feed = ObjectFeed.D();
            feed.a(target.h());
            feed.a(user.h());
            // A single System.currentTimeMillis reading is passed to d(), e() and a(), so all
            // three carry the same millisecond.
            long created_time = System.currentTimeMillis();
            feed.d(created_time);
            feed.e(created_time);
            feed.a(created_time);
            feed.a(type);
            // The log reports container.W() as read after the append.
            container.a(feed.h());
            
            log.info("OFFLINE_FEED, create new feed type="+type.name()+". total feeds in board="+container.W());
    }

    /**
     * Copies only the C()/D() pair, passing D() to toBoard.c() when C() holds; all other board
     * values in info are ignored.
     */
    private static void updateBoardOffline(RequestMessage info, RequestMessageBuilder toBoard) {
        /* update board name */
        if (info.C()) {
            toBoard.c(info.D());
        }
    }

    /**
     * Appends pages whose client UUID aM() is not in toBoard.F(), each with a FEED_PAGES_CREATE
     * feed item. An empty info.Z() simply does nothing. An existing page is left as it is, with a
     * warning unless its aJ() holds.
     */
    private static void createPageOffline(RequestMessage info, RequestMessageBuilder toBoard) {
        for (AssigneeMessage page : info.Z()) {
            String clientUuid = page.aM();
            AssigneeMessage localPage = findByClientUuid(toBoard.F(), clientUuid);
            if (localPage == null) { // page does not exist
                toBoard.a(page);
                
                RequestMessage.RequestMessageBuilder requestBuilder = RequestMessage.aT();
                requestBuilder.a(toBoard.k());
                requestBuilder.a(page);
                createFeedItem(FeedType.FEED_PAGES_CREATE, requestBuilder, toBoard);
                
            } else {
                if (!localPage.aJ()) { // page not offline
                    log.warn("offline create page with existing client_uuid=" + clientUuid);
                }
            }
        }
    }

    /**
     * An upload is handled exactly as a create.
     */
    private static void uploadPageOffline(RequestMessage info, RequestMessageBuilder toBoard) {
        createPageOffline(info, toBoard);
    }

    /**
     * Lays onto a matched local page only l(), P(), aE() and S(), each only when present. The
     * rebuilt page goes back at its index through localPage.ba().e().a().
     */
    private static void updatePageOffline(RequestMessage info, RequestMessageBuilder toBoard) {
        for (AssigneeMessage page : info.Z()) {
            String clientUuid = page.aM();
            AssigneeMessage localPage = findByClientUuid(toBoard.F(), clientUuid);
            int index = toBoard.F().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline update page with non-exiting clientUuid=" + clientUuid);
            } else {
                AssigneeMessage.Builder builder = AssigneeMessage.aY().a(localPage);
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
                toBoard.a(index, localPage.ba().e().a(builder.h()));
            }
        }
    }

    /**
     * Matched pages are written back at their index as localPage.ba().a(true).h() and stay in the
     * list; unmatched ones are logged.
     */
    private static void deletePageOffline(RequestMessage info, RequestMessageBuilder toBoard) {
        for (AssigneeMessage page : info.Z()) {
            String clientUuid = page.aM();
            AssigneeMessage localPage = findByClientUuid(toBoard.F(), clientUuid);
            int index = toBoard.F().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline delete page with non-exiting clientUuid=" + clientUuid);
            } else {
                toBoard.a(index, localPage.ba().a(true).h());
            }
        }
    }

    /**
     * For a matched page, appends the page elements whose client UUID C() is absent from the page
     * copy, then does the same for resources. The page copy is written back once, after both
     * loops.
     */
    private static void createPageElementOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        for (AssigneeMessage page : info.Z()) {
            String clientUuid = page.aM();
            AssigneeMessage localPage = findByClientUuid(toBoard.F(), clientUuid);
            int index = toBoard.F().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline create page element with non-exiting clientUuid=" + clientUuid);
            } else {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.aY().a(localPage);
                for (PageElement pe : page.q()) {
                    String peUuid = pe.C();
                    PageElement localPE = findByClientUuid(pageBuilder.q(), peUuid);
                    if (localPE == null) { // pe does not exist
                        pageBuilder.a(pe);
                    } else {
                        if (!localPE.z()) { // pe not offline
                            log.warn("offline create page element with exiting clientUuid="
                                    + peUuid);
                        }
                    }
                } /* for */
                
                // Resources that fail ag() are skipped before any lookup. The rest are matched by
                // client UUID ah() in the page copy and appended when absent.
                for (BoardResource resource : page.H()) {
                    if(!resource.ag()){
                        continue;
                    }
                    String clientUuid2 = resource.ah();
                    BoardResource localRes = findByClientUuid(pageBuilder.D(), clientUuid2);
                    if (localRes == null) { // resource does not exist
                        pageBuilder.a(resource);
                    } else {
                        if (!resource.ae()) {
                            log.warn("offline create page resource with exiting clientUuid=" + clientUuid2);
                        }
                    }
                }
                // Written at the page index through localPage.aZ().a(...).h(), a different chain
                // from the ba().e().a() used by updatePageOffline.
                toBoard.a(index, localPage.aZ().a(pageBuilder.h()).h());
            }
        }
    }

    private static void uploadPageElementOffline(RequestMessage info, RequestMessageBuilder toBoard) {
        createPageElementOffline(info, toBoard);
    }

    /**
     * For each matched element only the i()/j() pair is laid on, using localPE.Q(). The element
     * goes back at its index through localPE.P().a(...).h(), and the page is written back once
     * after all its elements.
     */
    private static void updatePageElementOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        for (AssigneeMessage page : info.Z()) {
            String clientUuid = page.aM();
            AssigneeMessage localPage = findByClientUuid(toBoard.F(), clientUuid);
            int index = toBoard.F().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline update page element with non-exiting clientUuid=" + clientUuid);
            } else {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.aY().a(localPage);
                for (PageElement pe : page.q()) {
                    String peUuid = pe.C();
                    PageElement localPE = findByClientUuid(pageBuilder.q(), peUuid);
                    int peIndex = pageBuilder.q().indexOf(localPE);
                    if (localPE == null || peIndex < 0) { // pe does not exist
                        log.warn("offline update page element with non-exiting clientUuid="
                                + peUuid);
                    } else {
                        PageElement.Builder peBuilder = localPE.Q();
                        if (pe.i()) {
                            peBuilder.a(pe.j());
                        }
                        pageBuilder.a(peIndex, localPE.P().a(peBuilder.h()).h());
                    }
                } /* for */
                toBoard.a(index, localPage.aZ().a(pageBuilder.h()).h());
            }
        }
    }

    /**
     * Matched elements are rebuilt from localPE.Q() with b(true) and written back in place, so
     * they stay in the page. Unmatched pages or elements are logged.
     */
    private static void deletePageElementOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        for (AssigneeMessage page : info.Z()) {
            String clientUuid = page.aM();
            AssigneeMessage localPage = findByClientUuid(toBoard.F(), clientUuid);
            int index = toBoard.F().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline delete page element with non-exiting clientUuid=" + clientUuid);
            } else {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.aY().a(localPage);
                for (PageElement pe : page.q()) {
                    String peUuid = pe.C();
                    PageElement localPE = findByClientUuid(pageBuilder.q(), peUuid);
                    int peIndex = pageBuilder.q().indexOf(localPE);
                    if (localPE == null || peIndex < 0) { // pe does not exist
                        log.warn("offline delete page element with non-exiting clientUuid="
                                + peUuid);
                    } else {
                        PageElement.Builder peBuilder = localPE.Q();
                        peBuilder.b(true);
                        pageBuilder.a(peIndex, peBuilder.h());
                    }
                } /* for */
                toBoard.a(index, localPage.aZ().a(pageBuilder.h()).h());
            }
        }
    }

    /**
     * Appends comments whose client UUID N() is absent from the page copy. Unlike board comments,
     * no feed item is created here. The page is written back with pageBuilder.h() directly.
     */
    private static void createPageCommentOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        for (AssigneeMessage page : info.Z()) {
            String clientUuid = page.aM();
            AssigneeMessage localPage = findByClientUuid(toBoard.F(), clientUuid);
            int index = toBoard.F().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline create page comment with non-exiting clientUuid=" + clientUuid);
            } else {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.aY().a(localPage);
                for (CommentMessage comment : page.aF()) {
                    String commentUuid = comment.N();
                    CommentMessage localComment = findByClientUuid(pageBuilder.ab(), commentUuid);
                    if (localComment == null) { // comment does not exist
                        pageBuilder.a(comment);
                    } else {
                        if (!localComment.K()) { // comment not offline
                            log.warn("offline create page comment with exiting clientUuid="
                                    + commentUuid);
                        }
                    }
                } /* for */
                toBoard.a(index, pageBuilder.h());
            }
        }
    }

    private static void uploadPageCommentOffline(RequestMessage info, RequestMessageBuilder toBoard) {
        createPageCommentOffline(info, toBoard);
    }

    /**
     * Only m()/n() is laid onto a matched comment, and the page goes back through pageBuilder.h()
     * directly.
     */
    private static void updatePageCommentOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        for (AssigneeMessage page : info.Z()) {
            String clientUuid = page.aM();
            AssigneeMessage localPage = findByClientUuid(toBoard.F(), clientUuid);
            int index = toBoard.F().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline update page comment with non-exiting clientUuid=" + clientUuid);
            } else {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.aY().a(localPage);
                for (CommentMessage comment : page.aF()) {
                    String commentUuid = comment.N();
                    CommentMessage localComment = findByClientUuid(pageBuilder.ab(), commentUuid);
                    int commentIndex = pageBuilder.ab().indexOf(localComment);
                    if (localComment == null || commentIndex < 0) { // comment does not exist
                        log.warn("offline update page comment with non-exiting clientUuid="
                                + commentUuid);
                    } else {
                        CommentMessage.Builder commentBuilder = CommentMessage.X()
                                .a(localComment);
                        if (comment.m()) {
                            commentBuilder.a(comment.n());
                        }
                        pageBuilder.a(commentIndex, commentBuilder.h());
                    }
                } /* for */
                toBoard.a(index, pageBuilder.h());
            }
        }
    }

    /**
     * Matched page comments are rebuilt from the local comment with a(true) and stay in the page.
     */
    private static void deletePageCommentOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        for (AssigneeMessage page : info.Z()) {
            String clientUuid = page.aM();
            AssigneeMessage localPage = findByClientUuid(toBoard.F(), clientUuid);
            int index = toBoard.F().indexOf(localPage);
            if (localPage == null || index < 0) { // page does not exist
                log.warn("offline delete page comment with non-exiting clientUuid=" + clientUuid);
            } else {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.aY().a(localPage);
                for (CommentMessage comment : page.aF()) {
                    String commentUuid = comment.N();
                    CommentMessage localComment = findByClientUuid(pageBuilder.ab(), commentUuid);
                    int commentIndex = pageBuilder.ab().indexOf(localComment);
                    if (localComment == null || commentIndex < 0) { // comment does not exist
                        log.warn("offline delete page comment with non-exiting clientUuid="
                                + commentUuid);
                    } else {
                        CommentMessage.Builder commentBuilder = CommentMessage.X()
                                .a(localComment);
                        commentBuilder.a(true);
                        pageBuilder.a(commentIndex, commentBuilder.h());
                    }
                } /* for */
                toBoard.a(index, pageBuilder.h());
            }
        }
    }

    /**
     * Appends reference messages whose client UUID o() is absent from toBoard.L(); no feed item is
     * created. A message already present is left unchanged, with a warning unless its l() holds.
     */
    private static void createPageGroupOffline(RequestMessage info,
            RequestMessageBuilder toBoard) {
        for (ReferenceMessage msg : info.af()) {
            String clientUuid = msg.o();
            ReferenceMessage localMsg = findByClientUuid(toBoard.L(), clientUuid);
            if (localMsg == null) { // page group message does not exist
                toBoard.a(msg);
            } else {
                if (!localMsg.l()) { // page group message not offline
                    log.warn("offline create page group with existing client_uuid=" + clientUuid);
                }
            }
        }
    }

    /**
     * Only i()/j() is laid onto a matched reference message, which stays at its index.
     */
    private static void updatePageGroupOffline(RequestMessage info, RequestMessageBuilder toBoard) {
        for (ReferenceMessage msg : info.af()) {
            String clientUuid = msg.o();
            ReferenceMessage localMsg = findByClientUuid(toBoard.L(), clientUuid);
            int index = toBoard.L().indexOf(localMsg);
            if (localMsg == null || index < 0) { // page group does not exist
                log.warn("offline update page group with non-exiting clientUuid=" + clientUuid);
            } else {
                ReferenceMessage.Builder builder = ReferenceMessage.y().a(localMsg);
                if (msg.i()) {
                    builder.a(msg.j());
                }
                toBoard.a(index, builder.h());
            }
        }
    }

    /**
     * Matched reference messages are rebuilt with a(true) and written back at their index.
     */
    private static void deletePageGroupOffline(RequestMessage info, RequestMessageBuilder toBoard) {
        for (ReferenceMessage msg : info.af()) {
            String clientUuid = msg.o();
            ReferenceMessage localMsg = findByClientUuid(toBoard.L(), clientUuid);
            int index = toBoard.L().indexOf(localMsg);
            if (localMsg == null) {
                log.warn("offline delete page group with non-exiting clientUuid=" + clientUuid);
            } else {
                ReferenceMessage.Builder builder = ReferenceMessage.y().a(localMsg);
                builder.a(true);
                toBoard.a(index, builder.h());
            }
        }
    }

    /**
     * Decides whether oldCl, a local user, holds anything the incoming cinfo lacks, and prunes
     * oldCl in place down to that surplus. Matched children that the incoming side already covers
     * are removed from oldCl, while unmatched local children stay, so any non-empty list
     * afterwards means changes. message only feeds the log.
     */
    public static boolean hasUserChanges(ClientInfo cinfo, CommentAuthorMessageBuilder oldCl) {
        StringBuffer message = new StringBuffer();
        boolean hasChanges = false;

        // When oldCl.aA() holds, no lists are examined; the answer is simply the negation of
        // cinfo.bo().
        if (oldCl.aA()) {
            /* full update scenario */
            hasChanges = !cinfo.bo();
            return hasChanges;
        }

        // diffUserFields may also call oldCl.aC() when nothing differs, so the field check changes
        // oldCl as well.
        hasChanges |= diffUserFields(cinfo, oldCl);

        /* userBoards */
        for (UserBoard user_board : cinfo.aC()) {
            // Boards are looked up in oldCl.ac() by sequence I(). A board that oldCl lacks is only
            // logged, because this method does not add to oldCl's board list.
            long sequence = user_board.I();
            UserBoard local_board = findBySequence(oldCl.ac(), sequence);
            if (local_board == null) {
                log.warn("UserBoard not found, sequence=" + sequence);
            } else {
                /* check board revision */
                boolean offerBoards = false;
                // A local board stays pending when its N() is higher and the incoming board either
                // lacks i() or has a lower nested aG(). Example: local N() 5 against incoming 4
                // without i() stays pending. Local N() 5 with aG() 8 against incoming 4 with aG()
                // 8 is not kept on revision grounds and goes on to the A()/G() test.
                if (local_board.N() > user_board.N()) {
                    if (!user_board.i() || local_board.j().aG() > user_board.j().aG()) {
                        offerBoards = true;
                    }
                }

                if (offerBoards) {
                    message.append("UserBoard=" + sequence + "(" + local_board.N() + ":"
                            + user_board.N() + ")" + ", "
                            + "board=("
                            + local_board.j().aG()
                            + ":"
                            + (user_board.i() ? user_board.j().aG() : "null")
                            + "), ");
                } else {
                    // A board not kept on revision grounds is removed from oldCl unless A() or G()
                    // differ. Those are the two values applyUserBoardOffline changes offline, so
                    // such local edits keep the board pending.
                    boolean hideChanged = false;
                    if (local_board.A() != user_board.A()) {
                        hideChanged = true;
                    }
                    if (local_board.G() != user_board.G()) {
                        hideChanged = true;
                    }
                    if (!hideChanged) {
                        /* no need to offer for updates */
                        int index = oldCl.ac().indexOf(local_board);
                        oldCl.b(index);
                    }
                }
            } /* else */
        }
        // Any board left in oldCl counts as a change, including boards the incoming side never
        // mentioned.
        if (oldCl.ac().size() > 0) {
            hasChanges = true;
            message.append("size=" + oldCl.ac().size() + ", ");
        }

        /* user resources */
        for (UserResource user_resource : cinfo.aE()) {
            long sequence = user_resource.u();
            UserResource local_resource = findBySequence(oldCl.af(), sequence);
            if (local_resource == null) {
                log.warn("UserResource not found, sequence=" + sequence);
            } else {
                /* check resource revision */
                if (local_resource.z() <= user_resource.z()) {
                    // Resources use a plain revision test: a local z() at or below the incoming
                    // one removes the local item, while a higher local z() keeps it and adds it to
                    // the log message. Example: local 3 against incoming 3 removes it; local 4
                    // against incoming 3 keeps it and logs UserResource=seq(4:3).
                    int index = oldCl.af().indexOf(local_resource);
                    oldCl.c(index);
                    /* to add it no more */
                } else {
                    message.append("UserResource=" + sequence + "("
                            + local_resource.z() + ":"
                            + user_resource.z() + ")"
                            + ", ");
                }
            } /* else */
        }
        if (oldCl.af().size() > 0) {
            hasChanges = true;
            message.append(", size=" + oldCl.af().size() + ", ");
        }

        /* user tags */
        for (UserTag user_tag : cinfo.aG()) {
            long sequence = user_tag.r();
            UserTag local_tag = findBySequence(oldCl.ah(), sequence);
            if (local_tag == null) {
                log.warn("UserTag not found, sequence=" + sequence);
            } else {
                /* check tag revision */
                if (local_tag.w() <= user_tag.w()) {
                    // Tags, groups and board categories repeat the resource rule, with w(), C()
                    // and r() as their revisions.
                    int index = oldCl.ah().indexOf(local_tag);
                    oldCl.d(index);
                    /* to add it no more */
                } else {
                    message.append("UserTag=" + sequence + "("
                            + local_tag.w() + ":"
                            + user_tag.w() + ")" + ", ");
                }
            } /* else */
        }
        if (oldCl.ah().size() > 0) {
            hasChanges = true;
            message.append(", size=" + oldCl.ah().size() + ", ");
        }

        /* user agents */
        for (UserAgent user_agent : cinfo.aH()) {
            long sequence = user_agent.l();
            UserAgent local_agent = findBySequence(oldCl.ai(), sequence);
            if (local_agent == null) {
                log.warn("UserAgent not found, sequence=" + sequence);
            } else {
                /* check agent revision */
                boolean offerAgents = false;
                // Agents mirror boards: an agent is kept when its local q() is higher and the
                // incoming agent lacks i() or has a lower nested bk(). Otherwise it is removed,
                // with no second test.
                if (local_agent.q() > user_agent.q()) {
                    if (!user_agent.i() || local_agent.j().bk() > user_agent.j().bk()) {
                        offerAgents = true;
                    }
                }

                if (offerAgents) {
                    message.append("UserAgent=" + sequence + "("
                            + local_agent.q() + ":" + user_agent.q() + ")"
                            + ", " + "board=(" + local_agent.j().bk() + ":"
                            + (user_agent.i() ? user_agent.j().bk() : "null")
                            + "), ");
                } else {
                    int index = oldCl.ai().indexOf(local_agent);
                    oldCl.f(index);
                }
            } /* else */
        }
        if (oldCl.ai().size() > 0) {
            hasChanges = true;
            message.append(", size=" + oldCl.ai().size() + ", ");
        }

        /* user groups */
        for (UserGroup user_group : cinfo.aW()) {
            long sequence = user_group.x();
            UserGroup local_group = findBySequence(oldCl.an(), sequence);
            if (local_group == null) {
                log.warn("UserGroup not found, sequence=" + sequence);
            } else {
                /* check group revision */
                if (local_group.C() <= user_group.C()) {
                    int index = oldCl.an().indexOf(local_group);
                    oldCl.g(index);
                    /* to add it no more */
                } else {
                    message.append("UserGroup=" + sequence + "("
                            + local_group.C() + ":"
                            + user_group.C() + ")" + ", ");
                }
            } /* else */
        }
        if (oldCl.an().size() > 0) {
            hasChanges = true;
            message.append(", size=" + oldCl.an().size() + ", ");
        }

        /* user board categories */
        for (UserBoardCategory user_bcat : cinfo.aY()) {
            long sequence = user_bcat.m();
            UserBoardCategory local_bcat = findBySequence(oldCl.ap(), sequence);
            if (local_bcat == null) {
                log.warn("UserBoardCategory not found, sequence=" + sequence);
            } else {
                /* check board category revision */
                if (local_bcat.r() <= user_bcat.r()) {
                    int index = oldCl.ap().indexOf(local_bcat);
                    oldCl.h(index);
                    /* to add it no more */
                } else {
                    message.append("UserBoardCategory=" + sequence + "("
                            + local_bcat.r() + ":"
                            + user_bcat.r() + ")" + ", ");
                }
            } /* else */
        }
        if (oldCl.ap().size() > 0) {
            hasChanges = true;
            message.append(", size=" + oldCl.ap().size() + ", ");
        }

        // The collected message is logged once at info level when anything was noted; it does not
        // affect the result.
        if (message.length() > 0)
            log.info("message: " + message.toString());
        return hasChanges;
    } /* hasUserChanges() */

    /** Diff user fields */
    private static boolean diffUserFields(final ClientInfo cinfo, final CommentAuthorMessageBuilder oldCl) {
        // Compares the scalar user fields of cinfo with oldCl one by one. Unlike the else-if
        // chains in the other diff methods, every comparison runs, so each differing field lands
        // in the log message.
        StringBuffer message = new StringBuffer();
        boolean hasChanges = false;

        // equalsNullSafe treats two nulls as equal but a null and an empty string as different.
        // Example: a name that is null locally and empty in the incoming data counts as a change.
        if (!equalsNullSafe(cinfo.m(), oldCl.l())) {

            message.append("name=" + oldCl.l() + "(" + cinfo.m() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.p(), oldCl.n())) {
            message.append("firstName=" + oldCl.n() + "(" + cinfo.p() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.s(), oldCl.p())) {
            message.append("lastName=" + oldCl.p() + "(" + cinfo.s() + "), ");
            hasChanges = true;
        }
        if (cinfo.v() != oldCl.r()) {
            message.append("type=" + oldCl.r() + "(" + cinfo.v() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.x(), oldCl.t())) {
            message.append("phoneNumber=" + oldCl.t() + "(" + cinfo.x() + "), ");
            hasChanges = true;
        }
        if (cinfo.A() != oldCl.v()) {
            message.append("online=" + oldCl.v() + "(" + cinfo.A() + "), ");
            hasChanges = true;
        }
        if (cinfo.C() != oldCl.x()) {
            message.append("osType=" + oldCl.x() + "(" + cinfo.C() + "), ");
            hasChanges = true;
        }
        if (cinfo.E() != oldCl.z()) {
            message.append("disabled=" + oldCl.z() + "(" + cinfo.E() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.I(), oldCl.B())) {
            message.append("email=" + oldCl.B() + "(" + cinfo.I() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.L(), oldCl.D())) {
            message.append("facebookId=" + oldCl.D() + "(" + cinfo.L() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.O(), oldCl.F())) {
            message.append("uniqueId=" + oldCl.F() + "(" + cinfo.O() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.R(), oldCl.H())) {
            message.append("appleDeviceToken=" + oldCl.H() + "(" + cinfo.R() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.U(), oldCl.J())) {
            message.append("agentUserId=" + oldCl.J() + "(" + cinfo.U() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.X(), oldCl.L())) {
            message.append("forceId=" + oldCl.L() + "(" + cinfo.X() + "), ");
            hasChanges = true;
        }
        if (cinfo.ak() != oldCl.O()) {
            message.append("emailVerified=" + oldCl.O() + "(" + cinfo.ak() + "), ");
            hasChanges = true;
        }
        if (cinfo.bd() != oldCl.as()) {
            message.append("enableDigestEmails=" + oldCl.as() + "(" + cinfo.bd() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.bf(), oldCl.au())) {
            message.append("timezone=" + oldCl.au() + "(" + cinfo.bf() + "), ");
            hasChanges = true;
        }
        if (cinfo.am() != oldCl.Q()) {
            message.append("picture=" + oldCl.Q() + "(" + cinfo.am() + "), ");
            hasChanges = true;
        }
        if (cinfo.ao() != oldCl.S()) {
            message.append("picture2X=" + oldCl.S() + "(" + cinfo.ao() + "), ");
            hasChanges = true;
        }
        if (cinfo.aq() != oldCl.U()) {
            message.append("picture4X=" + oldCl.U() + "(" + cinfo.aq() + "), ");
            hasChanges = true;
        }
        if (cinfo.aN() != oldCl.al()) {
            message.append("level=" + oldCl.al() + "(" + cinfo.aN() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.as(), oldCl.W())) {
            message.append("picturePath=" + oldCl.W() + "(" + cinfo.as() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.av(), oldCl.Y())) {
            message.append("picture2XPath=" + oldCl.Y() + "(" + cinfo.av() + "), ");
            hasChanges = true;
        }
        if (!equalsNullSafe(cinfo.ay(), oldCl.aa())) {
            message.append("picture4XPath=" + oldCl.aa() + "(" + cinfo.ay() + "), ");
            hasChanges = true;
        }

        // With no difference, oldCl.aC() is called; this is the same no-argument call
        // applyUserFields makes when an update lacks bp(). When there are differences, the message
        // is logged.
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
            final RequestMessageBuilder existing) {
        boolean hasChanges = false;

        // With existing.Y() set, the result is the negation of update.aK(), and nothing else is
        // examined.
        if (existing.Y()) {
            return !update.aK();
        }

        hasChanges |= diffBoardFields(update, existing);

        /* check removing or merging pages */
        HashMap<String, AssigneeMessage> updTool = null;
        // Incoming pages are indexed by client UUID; pages without one are not indexed and so
        // cannot match.
        updTool = indexByClientUuid(update.Z());
        // Walks existing's pages from the end, so that removing index i with existing.b(i) does
        // not move pages not yet visited. Local pages with no client UUID are skipped and remain,
        // counting as changes.
        for (int i = existing.G() - 1; i >= 0; --i) {
            AssigneeMessage page = existing.a(i);
            String clientUuid = page.aM();
            if (clientUuid != null && clientUuid.length() != 0) {
                AssigneeMessage update_page = updTool.get(clientUuid);
                if (update_page != null) {
                    /* both local and incoming exists */
                    AssigneeMessage.Builder ex_page_builder = AssigneeMessage.aY().a(page);
                    // hasPageChanges prunes a copy of the local page. If anything is left, the
                    // copy replaces the page; otherwise the page is dropped from existing. Either
                    // way its key leaves updTool, so only unmatched incoming pages remain for the
                    // next loop.
                    if (hasPageChanges(update_page, ex_page_builder)) {
                        existing.a(i, ex_page_builder.h());
                    } else {
                        /* no changes, so delete it */
                        existing.b(i);
                    }

                    /* included in local meta requests, remove it when check others */
                    updTool.remove(clientUuid);
                }
            }
        } /* for pages */

        /* if there are still unused update pages */
        Set<String> keys = updTool.keySet();
        // Incoming pages with no local counterpart are added to existing with a(true) unless they
        // already carry aT(). Each page added this way makes the size test below report a change.
        for (String key : keys) {
            AssigneeMessage page = updTool.get(key);
            /* check offline flag */
            if (!page.aT()) {
                AssigneeMessage.Builder page_builder = AssigneeMessage.aY();
                page_builder.a(page);
                page_builder.a(true);
                existing.a(page_builder.h());
            }
        }

        // Any page left or added makes the board count as changed.
        if (existing.F().size() > 0) {
            hasChanges = true;
        }

        /* board resources */
        for (BoardResource board_bres : update.ab()) {
            // Resources, tags, users, sessions and view tokens follow one rule: each is found by
            // sequence and removed when the local revision is at or below the incoming one. A
            // missing local item is only logged, and local items the update never mentions stay
            // and count as changes.
            long sequence = board_bres.af();
            BoardResource local_bres = findBySequence(existing.I(), sequence);
            if (local_bres == null) {
                log.warn("BoardResource not found, sequence=" + sequence);
            } else {
                /* check board resource revision */
                if (local_bres.ak() <= board_bres.ak()) {
                    int index = existing.I().indexOf(local_bres);
                    existing.c(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.I().size() > 0) {
            hasChanges = true;
        }

        /* board tags */
        for (BoardTag board_tag : update.ad()) {
            long sequence = board_tag.r();
            BoardTag local_tag = findBySequence(existing.K(), sequence);
            if (local_tag == null) {
                log.warn("BoardTag not found, sequence=" + sequence);
            } else {
                /* check board tag revision */
                if (local_tag.w() <= board_tag.w()) {
                    int index = existing.K().indexOf(local_tag);
                    existing.d(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.K().size() > 0) {
            hasChanges = true;
        }

        /* board users */
        for (BoardUser board_user : update.aj()) {
            long sequence = board_user.t();
            BoardUser local_user = findBySequence(existing.N(), sequence);
            if (local_user == null) {
                log.warn("BoardUser not found, sequence=" + sequence);
            } else {
                /* check board user revision */
                if (local_user.y() <= board_user.y()) {
                    int index = existing.N().indexOf(local_user);
                    existing.g(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.N().size() > 0) {
            hasChanges = true;
        }

        /* board sessions */
        for (BoardSession board_session : update.al()) {
            long sequence = board_session.l();
            BoardSession local_session = findBySequence(existing.P(), sequence);
            if (local_session == null) {
                log.warn("BoardSession not found, sequence=" + sequence);
            } else {
                /* check board session revision */
                if (local_session.q() <= board_session.q()) {
                    int index = existing.P().indexOf(local_session);
                    existing.h(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.P().size() > 0) {
            hasChanges = true;
        }

        /* board feeds */
        for (ObjectFeed board_feed : update.ar()) {
            long sequence = board_feed.r();
            // Feeds use binarySearchFeed to get an index directly, so existing.V() must be sorted
            // by r(). A miss is logged at info level rather than as a warning.
            int index = binarySearchFeed(existing.V(), sequence);
            if (index == -1) { // not found
                log.info("ObjectFeed not found, sequence=" + sequence);
            } else {
                ObjectFeed local_feed = existing.l(index);
                /* check board feed revision */
                if (local_feed.w() <= board_feed.w()) {
                    existing.m(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.V().size() > 0) {
            hasChanges = true;
        }

        /* reference messages */
        for (ReferenceMessage boardMsg : update.af()) {
            // Reference messages are matched by client UUID. One missing locally is added with
            // a(true) unless it already has t(). A matched one is removed only when its local r()
            // revision is at or below the incoming one and j() is equal by equalsNullSafe.
            String clientUuid = boardMsg.o();
            ReferenceMessage local_msg = findByClientUuid(existing.L(), clientUuid);
            if (local_msg == null) {
                /* filter out deleted items one-time */
                if (!boardMsg.t()) {
                    ReferenceMessage.Builder builder = ReferenceMessage.y().a(boardMsg);
                    builder.a(true);
                    existing.a(builder.h());
                }
                continue;
            }
            
            /* check board message revision */
            if (local_msg.r() <= boardMsg.r()) {
                if (equalsNullSafe(local_msg.j(), boardMsg.j())) {
                    existing.e(existing.L().indexOf(local_msg)); // to add it no more
                }
            }
        }
        if (existing.L().size() > 0) {
            hasChanges = true;
        }

        /* view tokens */
        for (BoardViewToken board_vt : update.ah()) {
            long sequence = board_vt.u();
            BoardViewToken local_vt = findBySequence(existing.M(), sequence);
            if (local_vt == null) {
                log.warn("BoardViewToken not found, sequence=" + sequence);
            } else {
                /* check view token revision */
                if (local_vt.z() <= board_vt.z()) {
                    int index = existing.M().indexOf(local_vt);
                    existing.f(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.M().size() > 0) {
            hasChanges = true;
        }

        /* comments */
        for (CommentMessage comment : update.an()) {
            // Comments are matched by client UUID N(). A matched comment is removed when its local
            // revision Q() is at or below the incoming one, n() is equal and S() is the same on
            // both sides.
            long sequence = comment.L();
            String clientUuid = comment.N();
            CommentMessage local_comment = findByClientUuid(existing.Q(), clientUuid);
            if (local_comment == null) {
                /* filter out deleted items one-time */
                if (!comment.S()) {
                    CommentMessage.Builder builder = CommentMessage.X();
                    builder.a(comment);
                    builder.a(true);
                    existing.a(builder.h());
                }
                continue;
            }
            
            /* check comment revision, drop unchanged comments */
            if (local_comment.Q() <= comment.Q() && local_comment.n().equals(comment.n())
                    && local_comment.S() == comment.S()) {
                existing.i(existing.Q().indexOf(local_comment)); // to add it no more
            }
        }
        if (existing.Q().size() > 0) {
            hasChanges = true;
        }

        HashMap<String, TodoUpdate> updTodoTool = null;
        updTodoTool = indexByClientUuid(update.ap());
        for (int i = existing.T() - 1; i >= 0; --i) {
            TodoUpdate todoUpdate = existing.j(i);
            String clientUuid = todoUpdate.V();
            if (clientUuid != null && clientUuid.length() != 0) {
                TodoUpdate update_todo = updTodoTool.get(clientUuid);
                if (update_todo != null) {
                    /* both local and incoming exists */
                    TodoUpdate.Builder ex_todo_builder = (TodoUpdate.ah())
                            .a(todoUpdate);
                    if (hasTodoChanges(update_todo, ex_todo_builder)) {
                        existing.a(i, ex_todo_builder.h());
                    } else {
                        existing.k(i);
                    }

                    /* included in local meta requests, remove it when check others */
                    updTodoTool.remove(clientUuid);
                }
            }
        }

        Set<String> todoKeys = updTodoTool.keySet();
        for (String key : todoKeys) {
            TodoUpdate todo = updTodoTool.get(key);
            if (!todo.ac()) {
                TodoUpdate.Builder todoBuilder = TodoUpdate.ah();
                todoBuilder.a(todo);
                todoBuilder.c(true);
                existing.a(todoBuilder.h());
            }

        }

        if (existing.S().size() > 0) {
            hasChanges = true;
        }

        return hasChanges;

    }

    /** Diff todo objects */
    private static boolean hasTodoChanges(final TodoUpdate update, TodoUpdate.Builder existing) {
        boolean hasChanges = false;

        if (existing.S()) {
            return !update.ac();
        }

        hasChanges |= diffTodoFields(update, existing);

        /* patchs */
        for (BoardResource patch : update.L()) {
            long sequence = patch.af();
            // Resources are located with binarySearchResource by af(), so existing.G() must be
            // sorted by it. The returned index is used to read and remove the item directly.
            int index = binarySearchResource(existing.G(), sequence);
            if (index == -1) {
                log.warn("BoardResource not found, sequence=" + sequence);
            } else {
                BoardResource local_patch = existing.a(index);
                /* check resource revision */
                if (local_patch.ak() <= patch.ak()) {
                    existing.b(index);
                    /* to add it no more */
                }
            } /* else */
        } /* for(patchs) */
        if (existing.G().size() > 0) {
            hasChanges = true;
        }

        /* todo reminders */
        for (ReminderMessage msg : update.Q()) {
            // The last local reminder serves as a probe: lookup by sequence is used only when both
            // the incoming reminder and that last one have a positive n(); otherwise the lookup
            // uses client UUID p(). Example: local reminders with n() 0 and 0 send an incoming
            // reminder with n() 5 to client-UUID lookup.
            ReminderMessage ref_msg = null;
            if (existing.L() > 0) {
                ref_msg = existing.f(existing.L() - 1);
            }
            ReminderMessage local_msg;
            if (msg.n() > 0 && ref_msg != null && ref_msg.n() > 0) {
                local_msg = findBySequence(existing.K(), msg.n());
            } else {
                local_msg = findByClientUuid(existing.K(), msg.p());
            }
            // An incoming reminder with no local match is skipped; unlike with comments, no
            // flagged copy is added for it.
            if (local_msg == null) {
                continue;
            }
            
            /* check reminder revision, drop unchanged reminders */
            if (local_msg.s() <= msg.s() && local_msg.u() == msg.u() && local_msg.l() == msg.l()) {
                // A reminder is dropped when its local s() revision is at or below the incoming
                // one and u() and l() both match. Any difference keeps it pending.
                existing.g(existing.K().indexOf(local_msg)); // to add it no more
            }
        } /* for */
        if (existing.K().size() > 0) {
            hasChanges = true;
        }

        /* todo comments */
        for (CommentMessage comment : update.M()) {
            String clientUuid = null;
            CommentMessage local_comment = null;
            // Comments use sequence lookup when the incoming L() is positive and client-UUID
            // lookup otherwise. An unmatched incoming comment is added with a(true) unless it
            // already has S().
            long sequence = comment.L();
            if (sequence > 0) {
                local_comment = findBySequence(existing.H(), comment.L());
            } else {
                clientUuid = comment.N();
                local_comment = findByClientUuid(existing.H(), clientUuid);
            }

            if (local_comment == null) {// comment not exist
                /* filter out deleted items one-time */
                if (!comment.S()) {
                    CommentMessage.Builder builder = CommentMessage.X().a(comment);
                    builder.a(true);
                    existing.a(builder.h());
                }
                continue;
            }

            /* check comment revision, drop unchanged comments */
            if (local_comment.Q() <= comment.Q() && equalsNullSafe(local_comment.n(), comment.n())
                    && local_comment.S() == comment.S()) {
                existing.c(existing.H().indexOf(local_comment)); // to add it no more
            }
        } /* for */
        if (existing.H().size() > 0) {
            hasChanges = true;
        }

        /* todoMessages */
        for (TodoMessage todo_msg : update.O()) {
            TodoMessage ref_msg = null;
            if (existing.J() > 0) {
                ref_msg = existing.d(existing.J() - 1);
            }
            TodoMessage local_msg;
            if (todo_msg.n() > 0 && ref_msg != null && ref_msg.n() > 0) {
                local_msg = findBySequence(existing.I(), todo_msg.n());
            } else {
                local_msg = findByClientUuid(existing.I(), todo_msg.p());
            }

            if (local_msg == null) {// attachment not exist
                continue;
            }

            /* check todo message revision, drop unchanged messages */
            if (local_msg.s() <= todo_msg.s() && local_msg.u() == todo_msg.u()) {
                existing.e(existing.I().indexOf(local_msg)); // to add it no more
            }
        } /* for */

        if (existing.I().size() > 0) {
            hasChanges = true;
        }

        return hasChanges;

    }

    /** Diff todo objects */
    private static boolean diffTodoFields(final TodoUpdate update, TodoUpdate.Builder existing) {
        boolean hasChanges = false;

        // An else-if chain: the first differing field ends the checks. Each pair first tests
        // presence with XOR, so one side having the value and the other not counts as a change;
        // values are compared only when both sides have it. Example: existing.k() true and
        // update.m() false give true ^ false, a change, without reading l().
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
        } else if (existing.M() ^ update.S()
                || (existing.M() && (existing.N() != update.T()))) {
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

        // With no difference, existing.R() is called; this is the fallback applyTodoFields uses
        // for the aa() gate value.
        if (!hasChanges) {
            /* no field changes */
            existing.R();
        }

        return hasChanges;
    }


    /** Diff board object */
    private static boolean diffBoardFields(final RequestMessage update,
            final RequestMessageBuilder board) {
        boolean hasChanges = false;

        // Same XOR-then-value chain for the board. The last five checks compare values directly,
        // with no presence test.
        if (board.q() ^ update.C()
                || (board.q() && !equalsNullSafe(board.r(), update.D()))) {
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

        // With no difference, board.aa() is called; this is the fallback applyBoardFields uses for
        // the aM() gate value.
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
        // Prunes existing, a copy of a local page, the same way hasBoardChanges prunes pages.
        // Elements are matched by client UUID, and resources, tags and comments follow their own
        // rules. existing.aj() short-cuts to the negation of update.aT().
        boolean hasChanges = false;

        if (existing.aj()) {
            return !update.aT();
        }

        hasChanges |= diffPageFields(update, existing);

        /* check page elements */
        HashMap<String, PageElement> updTool = null;
        updTool = indexPageElementsByUuid(update.q());
        // Walks backward so that existing.b(i) does not shift elements still to be visited. Local
        // elements without a client UUID stay and count as changes.
        for (int i = existing.r() - 1; i >= 0; --i) {
            PageElement pe = existing.a(i);
            String clientUuid = pe.C();
            if (clientUuid != null && clientUuid.length() != 0) {
                PageElement update_pe = updTool.get(clientUuid);
                if (update_pe != null) {
                    /* both local and incoming exists */
                    PageElement.Builder ex_pe_builder = PageElement.O()
                            .a(pe);
                    if (hasPageElementChanges(update_pe, ex_pe_builder)) {
                        existing.a(i, ex_pe_builder.h());
                    } else {
                        existing.b(i);
                    }

                    /* included in local meta requests, remove it when check others */
                    updTool.remove(clientUuid);
                }
            }
        } /* for elements */

        /* if there are still elements */
        Set<String> keys = updTool.keySet();
        // Incoming elements with no local match are added with b(true) unless they already carry
        // J().
        for (String key : keys) {
            PageElement pe = updTool.get(key);
            /* check offline flag */
            if (!pe.J()) {
                PageElement.Builder new_pe_builder = PageElement.O();
                new_pe_builder.a(pe);
                new_pe_builder.b(true);
                existing.a(new_pe_builder.h());
            }
        }

        if (existing.q().size() > 0) {
            hasChanges = true;
        }

        /* page resources */
        for (BoardResource page_bres : update.H()) {
            long sequence = page_bres.af();
            // Resources are located with binarySearchResource on existing.D(), which must be
            // sorted by af(). A miss is logged and skipped.
            int index = binarySearchResource(existing.D(), sequence);
            if (index == -1) { // not found
                log.warn("BoardResource not found, sequence=" + sequence);
                continue;
            }
            BoardResource local_res = existing.c(index);
            /* check resource revision */
            if (local_res.ak() <= page_bres.ak()) {
                existing.d(index);
                /* to add it no more */
            }
        } /* for(patchs) */
        if (existing.D().size() > 0) {
            hasChanges = true;
        }

        /* patch tags */
        for (BoardTag patch_tag : update.N()) {
            long sequence = patch_tag.r();
            BoardTag local_tag = findBySequence(existing.E(), sequence);
            if (local_tag == null) {
                log.warn("BoardTag not found, sequence=" + sequence);
            } else {
                /* check tag revision */
                if (local_tag.w() <= patch_tag.w()) {
                    int index = existing.E().indexOf(local_tag);
                    existing.e(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.E().size() > 0) {
            hasChanges = true;
        }

        /* comments */
        for (CommentMessage comment : update.aF()) {
            String clientUuid = null;
            CommentMessage local_comment = null;
            long sequence = comment.L();
            if (sequence > 0) {
                local_comment = findBySequence(existing.ab(), comment.L());
            } else {
                clientUuid = comment.N();
                local_comment = findByClientUuid(existing.ab(), clientUuid);
            }
            if (local_comment == null) {
                /* filter out deleted items one-time */
                if (!comment.S()) {
                    CommentMessage.Builder builder = CommentMessage.X();
                    builder.a(comment);
                    builder.a(true);
                    existing.a(builder.h());
                }
                continue;
            }

            /* check comment revision, drop unchanged comments */
            if (local_comment.Q() <= comment.Q() && equalsNullSafe(local_comment.n(), comment.n())
                    && local_comment.S() == comment.S()) {
                existing.f(existing.ab().indexOf(local_comment)); // to add it no more
            }
        }
        if (existing.ab().size() > 0) {
            hasChanges = true;
        }

        return hasChanges;
    } /* hasPageChanges() */

    /** Diff page object */
    private static boolean diffPageFields(final AssigneeMessage update,
            final AssigneeMessage.Builder existing) {
        boolean hasChanges = false;

        // XOR-then-value chain over the page fields, stopping at the first difference. Several
        // later checks compare values directly, with no presence test.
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
        } else if (existing.ad() ^ update.aJ()
                || (existing.ad() && (existing.ae() != update.aK()))) {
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

        // With no difference, existing.ai() is called; this is the fallback applyPageFields uses
        // for the aR() gate value.
        if (!hasChanges) {
            /* no field changes */
            existing.ai();
        }

        return hasChanges;
    } /* diffPageFields() */

    /**
     * Find changes from incoming page element to local page element.
     */
    private static boolean hasPageElementChanges(final PageElement update,
            final PageElement.Builder existing) {
        // Prunes a copy of a local element. existing.v() short-cuts to the negation of update.J();
        // otherwise a field difference, or any tag left after dropping those the update covers,
        // means changes.
        boolean hasChanges = false;

        if (existing.v()) {
            return !update.J();
        }

        hasChanges |= diffPageElementFields(update, existing);

        /* tags */
        for (BoardTag pe_tag : update.x()) {
            long sequence = pe_tag.r();
            BoardTag local_tag = findBySequence(existing.p(), sequence);
            if (local_tag == null) {
                log.warn("BoardTag not found, sequence=" + sequence);
            } else {
                /* check tag revision */
                if (local_tag.w() <= pe_tag.w()) {
                    int index = existing.p().indexOf(local_tag);
                    existing.a(index);
                    /* to add it no more */
                }
            } /* else */
        }
        if (existing.p().size() > 0) {
            hasChanges = true;
        }

        return hasChanges;
    }

    /** Diff page element object */
    private static boolean diffPageElementFields(final PageElement update,
            final PageElement.Builder existing) {
        // Only two values are checked: j() with a presence XOR, and m() with !=. With no
        // difference, existing.u() is called; this is the fallback applyPageElementFields uses for
        // the H() gate value.
        boolean hasChanges = false;

        if (existing.j() ^ update.i()
                || (existing.j() && !equalsNullSafe(existing.k(), update.j()))) {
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
        // Two nulls are equal, while a null first argument against a non-null second is not. A
        // non-null first argument against null relies on String.equals returning false. Example:
        // (null, "") gives false.
        if (str1 == null && str2 == null)
            return true;
        if (str1 == null)
            return false;

        return str1.equals(str2);
    }

    /**
     * Maps client UUID to element for the given list, skipping null and empty keys. With duplicate
     * keys the later element wins, because HashMap.put replaces the earlier entry. A null list
     * yields an empty map.
     */
    public static <T extends m> HashMap<String, T> indexByClientUuid(List<T> list) {
        int len = 1;
        if (list != null)
            len = list.size();

        // The initial capacity is the list size, or 1 when list is null.
        HashMap<String, T> tlist = new HashMap<String, T>(len);
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                T obj = list.get(i);
                Object cuValue = fieldValue(obj, MC_FIELD_CLIENT_UUID);
                if (cuValue != null) {
                    // The cast assumes fieldValue returns a String for the client-UUID selector;
                    // any other type would throw ClassCastException.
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
     * Same as indexByClientUuid, but reads C() from each PageElement directly; C() is also the
     * value fieldValue returns as a PageElement's client UUID.
     */
    public static HashMap<String, PageElement> indexPageElementsByUuid(
            List<PageElement> list) {
        int len = 1;
        if (list != null)
            len = list.size();

        HashMap<String, PageElement> tlist = new HashMap<String, PageElement>(
                len);
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                PageElement obj = list.get(i);
                String cuId = (String) obj.C();
                if (cuId != null && cuId.length() != 0) {
                    tlist.put(cuId, obj);
                }
            } /* for */
        }

        return tlist;
    }

    /**
     * Group counterpart of mergeUser: the replace path is taken when existing.w(), update.W() or
     * an empty existing.j() holds. Otherwise revisions and identifiers go to both builders, fields
     * follow the Y() gate, boards and members are merged by sequence with a deletion pass on full
     * updates, and resources and tags use mergeChildList.
     */
    public static void mergeGroup(final Group update,
            final GroupBuilder existing, final GroupBuilder changes) {
        if (existing.w() || update.W()
                || StringUtils.isEmpty(existing.j())) {
            /* full update scenario */
            existing.e();
            existing.a(update);
            changes.a(update);
        } else {
            /* merge all */
            boolean fullUpdate = false;
            // A zero U(), logged as the revision base, marks a full update and arms the deletion
            // passes for boards and members. Both branches log.
            if (update.T() && update.U() == 0) {
                fullUpdate = true;
                log.info("MergeGroup, got full update, uid=" + update.j() + ", existing revision="
                        + existing.v() + ", new revision base=" + update.U()
                        + ", new revision=" + update.S());
            } else {
                log.info("MergeGroup, got update, uid=" + update.j() + ", existing revision="
                        + existing.v() + ", new revision base=" + update.U()
                        + ", new revision=" + update.S());
            }

            // S() and ac() go to both builders without S() being compared to existing.v(), so an
            // older update still sets them. changes also gets j() and existing.z(), so the delta
            // can be matched.
            existing.e(update.S());
            existing.i(update.ac());
            changes.a(update.j());
            changes.e(update.S());
            changes.i(update.ac());
            changes.h(existing.z());

            /* update group fields */
            if (update.Y() > existing.x()) {
                // Group fields are applied only when update.Y() is strictly above existing.x().
                // applyGroupFields passes Y() on to existing.g().
                applyGroupFields(update, existing);
                applyGroupFields(update, changes);
            }

            /* merge group boards */
            Set<Long> updateBoards = null;
            if (fullUpdate) {
                updateBoards = new HashSet<Long>();
            }
            // Group boards are matched in existing.r() by l(), the sequence fieldValue reads for a
            // GroupBoard. Unmatched boards are logged and appended to both builders.
            for (GroupBoard board : update.J()) {
                long sequence = board.l();
                if (updateBoards != null) {
                    updateBoards.add(sequence);
                }
                GroupBoard local_board = findBySequence(
                        existing.r(), sequence);
                int index = existing.r().indexOf(local_board);
                if (local_board == null || index < 0) {
                    log.info("MergeGroup, group board added, sequence=" + sequence + ", id="
                            + ((board.i()) ? board.j().j() : null)
                            + ", name=" + ((board.i()) ? board.j().D() : null));
                    existing.a(board);
                    changes.a(board);
                } else {
                    /* check board update */
                    if (local_board.q() >= board.q()
                            && local_board.j().aG() >= board
                                    .j().aG()) {
                        // A local board is kept as it is only when both its q() revision and its
                        // nested j().aG() are at or above the incoming ones; if either is lower,
                        // the update is applied. Example: q() 5 against 5 with aG() 9 against 10
                        // is applied.
                        continue;
                    }

                    log.info("MergeGroup, group board updated, sequence=" + sequence + ", id="
                            + ((board.i()) ? board.j().j() : null)
                            + ", name=" + ((board.i()) ? board.j().D() : null));
                    // Written at the local index from local_board.z().a(board); changes gets the
                    // incoming board.
                    existing.a(index,
                            local_board.z().a(board));
                    changes.a(board);
                } /* else */
            } /* for of boards */
            
            /* delete removed boards */
            if (updateBoards != null) {
                GroupBoard localBoard = null;
                // Same pass as for mergeUser's boards: local group boards whose l() is not among
                // the incoming sequences are rebuilt with a(true), written at their own index and
                // added to changes.
                int localCount = existing.s();
                for (int i = 0; i < localCount; ++i) {
                    localBoard = existing.b(i);
                    long sequence = localBoard.l();
                    if (!updateBoards.contains(sequence)) {
                        log.info("MergeGroup, group board deleted,  sequence="+ sequence + ", name=" 
                    + ((localBoard.i()) ? localBoard.j().D() : null));
                        GroupBoard.GroupBoardBuilder builder = GroupBoard.x();
                        builder.a(localBoard);
                        builder.a(true);
                        GroupBoard groupBoardBuilder = builder.h();
                        
                        existing.a(i, groupBoardBuilder);
                        changes.a(groupBoardBuilder);
                    }   
                }
            }

            // Members get the same full-update set, filled with v(), the sequence fieldValue reads
            // for a GroupUser.
            Set<Long> updateMembers = null;
            if (fullUpdate) {
                updateMembers = new HashSet<Long>();
            }

            /* merge group members */
            for (GroupUser member : update.x()) {
                long sequence = member.v();
                if (updateMembers != null) {
                    updateMembers.add(sequence);
                }
                GroupUser local_member = findBySequence(
                        existing.o(), sequence);
                int index = existing.o().indexOf(local_member);
                if (local_member == null || index < 0) {
                    existing.a(member);
                    changes.a(member);
                } else {
                    /* check member update */
                    if (local_member.A() < member.A()) {
                        // Members have no nested check: only A(), the revision, decides. changes
                        // receives the incoming member before existing is written.
                        changes.a(member);
                        existing.a(index,
                                local_member.J().a(member));
                    }
                } /* else */
            } /* for of members */
            
            
            if (updateMembers != null) {
                GroupUser localMember = null;
                // For each local member absent from a full update, the rebuilt copy is written at
                // the index reported by a fresh findBySequence, or at i when that search finds
                // nothing. Example: member 7 at i = 2, absent from update {3, 5}, is written back
                // at 2 through J().a(), since the search finds it there.
                int localCount = existing.p();
                for (int i = 0; i < localCount; ++i) {
                    localMember = existing.a(i);
                    long sequence = localMember.v();
                    if (!updateMembers.contains(sequence)) {
                        log.info("MergeGroup, group user deleted,  sequence="+ sequence + ", name=" 
                     + ((localMember.i()) ? localMember.j().m() : null));
                        GroupUserBuilder builder = GroupUser.H();
                        builder.a(localMember);
                        builder.a(true);
                        GroupUser groupBoardBuilder = builder.h();
                        GroupUser localBuilder = findBySequence(existing.o(), sequence);
                        int index = existing.o().indexOf(localBuilder);
                        if(localBuilder == null || index <0){
                            existing.a(i, groupBoardBuilder);
                        }else{
                            existing.a(index, localBuilder.J().a(groupBoardBuilder));
                        }
                        changes.a(groupBoardBuilder);
                    }   
                }
            }
            
          
            /* merge  resource patchs */
            Vector<UserResource> remPatchs = new Vector<UserResource>();
            Vector<UserResource> addPatchs = new Vector<UserResource>();
            Map<Integer, UserResource> chgPatchs = new HashMap<Integer, UserResource>();
            // Group resources and tags use mergeChildList with the user types UserResource and
            // UserTag, so they get no deletion pass, even on a full update.
            mergeChildList(update.P(), existing.t(), addPatchs,
                    remPatchs, chgPatchs);
            existing.a(addPatchs);
            for (Integer i : chgPatchs.keySet()) {
                UserResource boardResource = chgPatchs
                        .get(i);
                existing.a(i.intValue(), boardResource);
            }
            changes.a(remPatchs);
            
            
            /* merge tags */
            Vector<UserTag> remTags = new Vector<UserTag>();
            Vector<UserTag> addTags = new Vector<UserTag>();
            Map<Integer, UserTag> chgTags = new HashMap<Integer, UserTag>();
            mergeChildList(update.Q(), existing.u(), addTags, remTags, chgTags);
            existing.b(addTags);
            for (Integer i : chgTags.keySet()) {
                UserTag boardResource = chgTags.get(i);
                existing.a(i.intValue(), boardResource);
            }
            changes.b(remTags);
            
        } /* else */
    } /* mergeGroup() */

    /** help merge group */
    public static void applyGroupFields(final Group update,
            final GroupBuilder existing) {
        // Copy-or-fallback pattern for group fields. Y(), the value mergeGroup compares with
        // existing.x(), goes to existing.g().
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
     * Merges contacts keyed by j(), the UUID fieldValue reads for a ClientInfo. There is no
     * replace path at the start; the full-update handling comes after the per-contact loop.
     */
    public static void mergeContacts(final BoardRequestBuilder.Contacts update, final BoardRequestBuilder.Contacts.ContactsBuilder existing,
            final BoardRequestBuilder.Contacts.ContactsBuilder changes) {
        boolean fullUpdate = false;

        // A zero n(), logged as the revision base, marks a full update. Apart from setting
        // fullUpdate, both branches only log.
        if (update.m() && update.n() == 0) {
            fullUpdate = true;
            log.info("MergeContacts, got full update,  existing revision="
                    + existing.m() + ", new revision base=" + update.n()
                    + ", new revision=" + update.l());
        } else {
            log.info("MergeContacts, got update,  existing revision="
                    + existing.m() + ", new revision base=" + update.n()
                    + ", new revision=" + update.l());
        }

        // When update.k() holds, l() goes to both builders. The full-update pass later reads
        // existing.m() after this write.
        if (update.k()) {
            existing.a(update.l());
            changes.a(update.l());
        }

        Set<String> updateContacts = null;
        if (fullUpdate) {
            updateContacts = new HashSet<String>();
        }

        // Everything below, the full-update pass included, runs only when update.j() is positive,
        // so a full update with no contacts leaves existing as it is.
        if (update.j() > 0) {
            for (ClientInfo client : update.i()) {
                String id = client.j();
                if (updateContacts != null) {
                    updateContacts.add(id);
                }

                // findByUuid scans linearly, so the contact list needs no ordering. A contact that
                // is not found is appended to both builders.
                ClientInfo localContact = findByUuid(existing.j(), id);
                int index = existing.j().indexOf(localContact);
                if (localContact == null || index < 0) {
                    existing.a(client);
                    changes.a(client);
                } else {
                    /* contact update or changes */
                    if (localContact.A() != client.A()) {
                        // A known contact is rewritten only when A(), logged as online, differs:
                        // localContact.bw().a(client) is written at its index, and changes gets
                        // the incoming contact. An equal A() is logged at debug level and skipped,
                        // whatever else differs.
                        ClientInfo.CommentAuthorMessageBuilder contactBuilder = localContact
                                .bw().a(client);
                        existing.a(index, contactBuilder);
                        changes.a(client);
                    } else {
                        log.debug("MergeContacts, contact skipped, id=" + id +", online=" + client.A());
                    }
                } /* else */

            } /* for contact update */

            /* full update */
            if (updateContacts != null) {
                ClientInfo localContact = null;
                // On a full update, each local contact that is not in update and has A() set goes to
                // changes as a copy with a(false) and the revision existing.m(). existing is then
                // rebuilt from update.
                int localCount = existing.k();
                for (int i = 0; i < localCount; ++i) {
                    localContact = existing.a(i);
                    String id = localContact.j();
                    if (updateContacts != null && !updateContacts.contains(id) && localContact.A()) {
                        ClientInfo.CommentAuthorMessageBuilder contactBuilder = ClientInfo
                                .bv();
                        contactBuilder.a(localContact);
                        contactBuilder.a(false);
                        contactBuilder.g(existing.m());
                        changes.a(contactBuilder.h());
                    }
                }
                existing.l(); // clear all contacts.
                existing.a(update.i());
            }

        } 

    } 

} /* SyncMerger */
