/*
 * Turns BinderFeed activity records into display data: actor and affected-member names, one-line
 * activity summaries, file and web-page names, comment lookup, reply counts and edit or delete
 * checks. Most methods branch on the feed's integer type and, for some types, on the first page's
 * type, the resource status or the signature status, then build text with
 * ApplicationDelegate.getString and localized string resources. Name helpers go through
 * UserNameUtil, use the team name for org (and in some methods team) members, and several fall
 * back to the lowercase Member string. getFullFeedContent is the central path, combining the actor
 * name, the name helpers, getComment and getSubmittedFeedMsg into one summary string. Every method
 * is static and the class keeps no state.
 */
package com.belrazo.binder.ui.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.InnerBinder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class BinderFeedUtil {
    /**
     * The private constructor keeps this class from being instantiated; it is only a holder for
     * static helpers.
     */
    private BinderFeedUtil() {
    }

    /**
     * True only when the feed's first page exists and has page type 60. The feed type is not
     * checked here, unlike isWebURLFeedWithFeedObject, so any feed whose first page has that page
     * type qualifies.
     */
    public static boolean isWebUrlLFeed(BinderFeed feed) {
        if (feed == null) {
            return false;
        }
        BinderPage firstPage = feed.getFirstPage();
        if (firstPage != null && firstPage.getType() == 60) {
            return true;
        }
        return false;
    }

    /**
     * Null-safe wrapper: a null feed gives an empty string, otherwise the actor's first name from
     * UserNameUtil.
     */
    public static String getActorFirstName(BinderFeed feed) {
        if (feed == null) {
            return "";
        }
        return UserNameUtil.getActorFirstName(feed.getActor());
    }

    /**
     * userBinder must be non-null. The name comes from the binder's last feed through
     * getActorFullName, so the result is the actor's full name; an empty string is returned when
     * there is no inner binder or no last feed.
     */
    public static String getActorFirstName(UserBinder userBinder) {
        InnerBinder innerBinder = userBinder.getInnerBinder();
        if (innerBinder == null) {
            return "";
        }

        BinderFeed feed = innerBinder.getLastFeed();
        if (feed == null) {
            return "";
        }

        return getActorFullName(feed);
    }

    /**
     * No null guard, so callers must pass a non-null feed.
     */
    public static String getActorFullName(BinderFeed feed) {
        return UserNameUtil.getActorFullName(feed.getActor());
    }

    /**
     * Collects one name per affected member, in list order. Org members give their team name and
     * all others give their first name; isTeam is not checked here, unlike
     * getEffectedUsersWithFullName. Null members and empty names are skipped, so the list can be
     * shorter than the member list. A null feed or a missing member list gives a new empty list,
     * never null.
     */
    public static List<String> getEffectedUsersWithFirstName(BinderFeed feed) {
        if (feed == null) {
            return new ArrayList<>();
        }
        List<String> names = new ArrayList<>();
        List<BinderMember> members = feed.getEffectedUsers();
        if (members != null) {
            for (BinderMember member : members) {
                if (member == null) {
                    continue;
                }
                String name = "";
                if (member.isOrg()) {
                    name = member.getTeamName();
                } else {
                    name = UserNameUtil.getActorFirstName(member);
                }
                if (!TextUtils.isEmpty(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Uses the single affected user: team name for an org member, full name otherwise. With no
     * affected user it falls back to the actor's full name. If the name is still empty, the
     * localized Member string is lowercased, so an org member with an empty team name gives that
     * lowercase word. A null feed is the only case that returns an empty string.
     */
    public static String getEffectUserName(BinderFeed feed) {
        if (feed == null) {
            return "";
        }
        String name = "";
        BinderMember effectUser = feed.getEffectedUser();
        if (effectUser != null) {
            if (effectUser.isOrg()) {
                name = effectUser.getTeamName();
            } else {
                name = UserNameUtil.getActorFullName(effectUser);
            }
        } else {
            name = BinderFeedUtil.getActorFullName(feed);
        }

        if (name == null || TextUtils.isEmpty(name)) {
            name = ApplicationDelegate.getString(R.string.Member).toLowerCase();
        }
        return name;
    }

    /**
     * Looks only at the first entry of the affected-user list. There is no Member fallback here,
     * so a missing or empty list, or an empty name, gives an empty string.
     */
    public static String getFirstEffectedUserWithFullName(BinderFeed feed) {
        if (feed == null) {
            return "";
        }
        String name = "";
        List<BinderMember> members = feed.getEffectedUsers();
        if (members != null && !members.isEmpty()) {
            BinderMember effectedMember = members.get(0);
            if (effectedMember.isOrg()) {
                name = effectedMember.getTeamName();
            } else {
                name = UserNameUtil.getActorFullName(effectedMember);
            }
        }
        return name;
    }

    /**
     * Same as getEffectedUsersWithFirstName, but it uses full names and treats team members like
     * org members, taking their team name.
     */
    public static List<String> getEffectedUsersWithFullName(BinderFeed feed) {
        if (feed == null) {
            return new ArrayList<>();
        }
        List<String> names = new ArrayList<>();
        List<BinderMember> members = feed.getEffectedUsers();
        if (members != null) {
            for (BinderMember member : members) {
                if (member == null) {
                    continue;
                }
                String name = "";
                if (member.isOrg() || member.isTeam()) {
                    name = member.getTeamName();
                } else {
                    name = UserNameUtil.getActorFullName(member);
                }
                if (!TextUtils.isEmpty(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Returns a small code for a type-200 feed and 0 for a null feed or any other type. If type
     * 200 has neither a resource nor a first page, the code is 1. If it has a first page but no
     * resource, the inner block is skipped and the method falls through to 0.
     */
    public static int getFeedPageCreateSubType(BinderFeed feed) {
        if (feed == null) {
            return 0;
        }
        int type = feed.getType();
        if (type == 200) {
            if (feed.getResource() != null || feed.getFirstPage() != null) {
                BinderResource resource = feed.getResource();
                if (resource != null) {
                    int status = resource.getStatus();
                    // The image check uses the extension taken from the resource name, while the
                    // supported-type check below is given the full name.
                    String extName = MimeUtil.getExtension(resource.getName());
                    if (MimeUtil.isImageFile(extName)) {
                        // Image resources give 1 when a first page exists or the page count is 0.
                        // Example: no first page, page count 3, status 30 gives 2; the same case
                        // with status 40 gives 6.
                        if (feed.getFirstPage() != null || feed.getPageCount() == 0) {
                            return 1;
                        } else {
                            if (feed.getFirstPage() == null
                                    && 40 != status) {
                                return 2;
                            } else {
                                return 6;
                            }
                        }
                    } else {
                        // Supported non-image file: status 40 gives 6; status 20 or 30 gives 5
                        // only when the page count is positive and equals the loaded page list
                        // size (4 of 4 gives 5, 4 of 2 gives 4); any other status gives 4.
                        if (MimeUtil.isSupportFiletypeInBelrazoPageResource(resource.getName())) {
                            if (40 == status) {
                                return 6;
                            } else if (30 == status
                                    || 20 == status) {
                                int pageCount = feed.getPageCount();
                                if (pageCount > 0 && pageCount == feed.getPages().size()) {
                                    return 5;
                                } else {
                                    return 4;
                                }
                            } else {
                                return 4;
                            }
                        } else {
                            // Unsupported file types: a non-zero resource sequence gives 5,
                            // otherwise 4.
                            if (resource.getSequence() != 0) {
                                return 5;
                            } else {
                                return 4;
                            }
                        }
                    }
                }
            } else {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Picks whose name heads the feed line, depending on the type. An empty result at the end is
     * replaced by the lowercase Member string.
     */
    public static String getActorName(BinderFeed feed) {
        if (feed == null) {
            return "";
        }
        String name = "";
        int type = feed.getType();
        // Type 500: if both actor and affected user exist and their user ids differ, the actor's
        // full name is used. Otherwise the affected members' full names are joined with ", ".
        // StringUtils.equals is null-safe for the ids. An empty member list joins to an empty
        // string and then falls back to Member.
        if (type == 500) {
            BinderMember actor = feed.getActor();
            BinderMember effectedMember = feed.getEffectedUser();
            if (actor != null && effectedMember != null
                    && !StringUtils.equals(actor.getUserId(), effectedMember.getUserId())) {
                name = BinderFeedUtil.getActorFullName(feed);
            } else {
                name = StringUtils.join(BinderFeedUtil.getEffectedUsersWithFullName(feed), ", ");
            }
        } else {
            // Type 501 prefers the affected user, using the team name for org or team members, and
            // uses the actor only when there is no affected user.
            if (type == 501) {
                BinderMember effectedMember = feed.getEffectedUser();
                if (effectedMember != null) {
                    if (effectedMember.isOrg() || effectedMember.isTeam()) {
                        name = effectedMember.getTeamName();
                    } else {
                        name = UserNameUtil.getActorFullName(effectedMember);
                    }
                } else {
                    name = BinderFeedUtil.getActorFullName(feed);
                }
            } else {
                // Types 502 to 506 use the actor's team name when the actor is an org or team
                // member, and the actor's full name otherwise.
                if (type == 502 || type == 503
                        || type == 504
                        || type == 505
                        || type == 506) {
                    BinderMember member = feed.getActor();
                    if (member != null && (member.isOrg() || member.isTeam())) {
                        name = member.getTeamName();
                    } else {
                        name = BinderFeedUtil.getActorFullName(feed);
                    }
                } else if (type == 610) {
                    BinderTodo todo = feed.getTodo();
                    if (todo != null) {
                        name = String.format("\"%s\"", todo.getName());
                    } else {
                        name = "\"\"";
                    }
                } else {
                    name = BinderFeedUtil.getActorFullName(feed);
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            return ApplicationDelegate.getString(R.string.Member).toLowerCase();
        }
        return name;
    }

    /**
     * Only type 200, either as the feed's own type or as its pinned content type, reads the first
     * page. Unlike the two web-page helpers below, type 260 is not accepted here.
     */
    public static boolean isWebURLFeedWithFeedObject(BinderFeed feed) {
        if (feed == null) {
            return false;
        }
        BinderPage page = null;

        if (feed.getType() == 200
                || feed.getPinnedFeedContentType() == 200) {
            page = feed.getFirstPage();
        }

        if (page != null && page.getType() == 60) {
            return true;
        }
        return false;
    }

    /**
     * The feed must be non-null. Returns the first page's URL when the feed type or pinned content
     * type is 200 or 260 and that page has page type 60; otherwise it returns an empty string.
     */
    public static String getWebPageURLWithFeedObject(BinderFeed feed) {
        BinderPage page = null;
        if (feed.getType() == 200
                || feed.getPinnedFeedContentType() == 200
                || feed.getType() == 260
                || feed.getPinnedFeedContentType() == 260) {
            page = feed.getFirstPage();
        }

        if (page != null && page.getType() == 60) {
            return page.getUrl();
        }
        return "";
    }

    /**
     * Uses the same type gate as getWebPageURLWithFeedObject. The page name comes first, and the
     * page utility's default file name is used when that name is empty.
     */
    private static String getWebPageDisplayName(BinderFeed feed) {
        BinderPage page = null;
        if (feed.getType() == 200
                || feed.getPinnedFeedContentType() == 200
                || feed.getType() == 260
                || feed.getPinnedFeedContentType() == 260) {
            page = feed.getFirstPage();
        }
        if (page != null && page.getType() == 60) {
            String name = BinderPageUtil.getPageName(page);
            if (TextUtils.isEmpty(name)) {
                name = BinderPageUtil.getDefaultFileName(page);
            }
            return name;
        } else {
            return "";
        }

    }

    /**
     * userBinder must be non-null. Returns the summary of the binder's last feed, or an empty
     * string when there is no inner binder or no last feed.
     */
    public static String getLastFeedContent(UserBinder userBinder) {
        InnerBinder innerBinder = userBinder.getInnerBinder();
        if (innerBinder == null) {
            return "";
        }

        BinderFeed feed = innerBinder.getLastFeed();
        if (feed == null) {
            return "";
        }

        return getFullFeedContent(feed);
    }

    /**
     * Builds a one-line summary by switching on the feed type; most cases format a string resource
     * with the actor's full name. The binder object is read first, so it must be non-null even
     * though its UserBinder is only used for types 1100 and 1110. Some branches leave the title
     * empty, such as a null comment, a status without a matching text, or types 1000, 1010 and
     * 271. Unknown types get the Update_app_to_view_this_message text.
     */
    public static String getFullFeedContent(BinderFeed feed) {
        UserBinder userBinder = feed.getBinderObject().getUserBinder();
        int type = feed.getType();
        // Type 0 returns early, before the actor name is looked up.
        if (type == 0) {
            return "";
        }
        String actorName = getActorFullName(feed);
        String title = "";

        switch (type) {
            case 100:
                title = ApplicationDelegate.getString(R.string.user_started_this_conversation, actorName);
                break;
            case 101:
                title = ApplicationDelegate.getString(R.string.x_renamed_this_binder_to, actorName,
                        feed.getBinderName());
                break;
            case 102: {
                BinderComment binderComment = feed.getBinderComment();
                if (binderComment != null) {
                    // A comment with media or a positive media duration gets the BAM text without
                    // its body. Otherwise the plain text is used, and the rich text when the plain
                    // text is empty.
                    if (binderComment.hasMedia() || binderComment.getMediaDuration() > 0) {
                        title = ApplicationDelegate.getString(R.string.BAM, actorName);
                    } else {
                        String text = binderComment.getText();
                        if (TextUtils.isEmpty(text)) {
                            text = binderComment.getRichText();
                        }
                        title = ApplicationDelegate.getString(R.string.xxx_said, actorName, text);
                    }
                }
                break;
            }
            case 104:
                title = ApplicationDelegate.getString(R.string.deleted_a_message_, actorName);
                break;
            case 200:
            case 201: {
                feed.getFileName();
                // The first page's page type chooses the verb; any other page type, or no first
                // page, gives the added_a_file text.
                BinderPage page = feed.getFirstPage();

                if (page != null) {
                    int pageType = page.getType();
                    if (pageType == 0) {
                        title = ApplicationDelegate.getString(R.string.added_a_whiteboard, actorName);
                    } else if (pageType == 10) {
                        title = ApplicationDelegate.getString(R.string.added_a_photo, actorName);
                    } else if (pageType == 20) {
                        title = ApplicationDelegate.getString(R.string.added_a_note, actorName);
                    } else if (pageType == 30) {
                        title = ApplicationDelegate.getString(R.string.added_a_video, actorName);
                    } else if (pageType == 40) {
                        title = ApplicationDelegate.getString(R.string.added_an_audio, actorName);
                    } else if (pageType == 60) {
                        title = ApplicationDelegate.getString(R.string.added_a_link, actorName);
                    } else if (pageType == 70) {
                        title = ApplicationDelegate.getString(R.string.recorded_a_video_clip, actorName);
                    } else if (pageType == 90) {
                        title = ApplicationDelegate.getString(R.string.shared_you_a_location, actorName);
                    } else {
                        title = ApplicationDelegate.getString(R.string.added_a_file, actorName);
                    }
                } else {
                    title = ApplicationDelegate.getString(R.string.added_a_file, actorName);
                }
                break;
            }
            // Types 270 and 1202 share the rename text; the file name is included only when it is
            // non-empty.
            case 270:
            case 1202: {
                String feedFileName = feed.getFeedFileName();
                if (!StringUtils.isEmpty(feedFileName)) {
                    title = ApplicationDelegate.getString(R.string.x_renamed_a_file_,
                            actorName, feedFileName);
                } else {
                    title = ApplicationDelegate.getString(R.string.x_renamed_a_file, actorName);
                }
                break;
            }
            // The plural text is used only for counts above 1, so a count of 0 or 1 gives the
            // singular form. Example: 3 gives deleted_n_files formatted with actorName and 3.
            case 250: {
                int fileCount = feed.getFileCount();
                if (fileCount > 1) {
                    title = ApplicationDelegate.getString(R.string.deleted_n_files, actorName, fileCount);
                } else {
                    title = ApplicationDelegate.getString(R.string.deleted_a_file, actorName);
                }
                break;
            }
            case 230:
                title = ApplicationDelegate.getString(R.string.Msg_Annotate_File, actorName);
                break;
            case 300:
                title = ApplicationDelegate.getString(R.string.x_sent_an_email, actorName);
                break;
            case 600:
                title = ApplicationDelegate.getString(R.string.added_a_to_do, actorName);
                break;
            case 602:
                title = ApplicationDelegate.getString(R.string.updated_a_to_do, actorName);
                break;
            case 607:
                title = ApplicationDelegate.getString(R.string.set_due_date_to_a_to_do, actorName);
                break;
            case 608:
                title = ApplicationDelegate.getString(R.string.completed_a_to_do, actorName);
                break;
            case 609:
                title = ApplicationDelegate.getString(R.string.reopened_a_to_do, actorName);
                break;
            case 603:
                title = ApplicationDelegate.getString(R.string.deleted_a_to_do, actorName);
                break;
            case 260:
            case 605: {
                title = "";
                BinderComment comment = getComment(feed);
                if (comment == null) {
                    break;
                }
                if (comment.isDeleted()) {
                    title = ApplicationDelegate.getString(R.string.deleted_a_message_, actorName);
                } else if (comment.hasMedia() || comment.getMediaDuration() > 0) {
                    String voiceMessageText = ApplicationDelegate.getString(R.string.feed_board_comment_voice_message);
                    title = ApplicationDelegate.getString(R.string.commented, actorName, voiceMessageText);
                } else {
                    String commentText = BinderCommentUtil.getComment(comment);
                    title = ApplicationDelegate.getString(R.string.commented, actorName, commentText);
                }

                break;
            }
            // The meeting cases format the actor and the meeting topic. Type 804 formats only the
            // topic, with no actor name.
            case 800:
                title = ApplicationDelegate.getString(R.string.Msg_Schedule_to_Invite, actorName,
                        feed.getMeetTopic());
                break;
            case 801:
                title = ApplicationDelegate.getString(R.string.Msg_Reschedule, actorName,
                        feed.getMeetTopic());
                break;
            case 802:
                title = ApplicationDelegate.getString(R.string.Msg_Meet_Now_to_Started, actorName,
                        feed.getMeetTopic());
                break;
            case 803:
                title = ApplicationDelegate.getString(R.string.Msg_Meet_Now_to_Ended, actorName,
                        feed.getMeetTopic());
                break;
            case 805:
                title = ApplicationDelegate.getString(R.string.canceled_Meet, actorName,
                        feed.getMeetTopic());
                break;
            case 806:
                title = ApplicationDelegate.getString(R.string.updated_Meet_name, actorName,
                        feed.getMeetTopic());
                break;
            case 804:
                title = ApplicationDelegate.getString(R.string.Msg_Recording_Ready,
                        feed.getMeetTopic());
                break;
            // The attachment name is resolved through FlowReferenceUtil or BinderReferenceUtil,
            // depending on the reference's runtime class, and stays null if the reference is
            // neither. When either attachment-deleted flag is set, the removal text is used with
            // that name.
            case 606: {
                EntityBase resource = null;
                if (feed.getType() == 606) {
                    resource = feed.getTodoReference();
                } else {
                    resource = feed.getFlowReference();
                }
                String name = null;
                if (resource != null) {
                    if (resource instanceof FlowReference) {
                        name = FlowReferenceUtil.getFileName((FlowReference) resource);
                    } else if (resource instanceof BinderReference) {
                        name = BinderReferenceUtil.getFileName((BinderReference) resource);
                    }
                }
                if (feed.isFlowAttachmentDeleted() || feed.isTodoAttachmentDeleted()) {
                    title = ApplicationDelegate.getString(R.string.x_removed_an_attachment_file_name,
                            actorName, name);
                } else {
                    if (feed.getType() == 606) {
                        title = ApplicationDelegate.getString(R.string.TATM, actorName);
                    } else {
                        title = ApplicationDelegate.getString(R.string.Msg_Add_File, actorName, name);
                    }
                }
                break;
            }
            // The assignee comes from the activity flow when there is one, and from the affected
            // user otherwise. A missing assignee or an empty name gives the removed-assignee text,
            // the current user gives the assigned-to-you text, and anyone else is shown by full
            // name.
            case 604: {
                BinderFlow flow = feed.getActivityFlow();
                BinderMember assignee;
                if (flow != null) {
                    assignee = flow.getAssignee();
                } else {
                    assignee = feed.getEffectedUser();
                }
                if (assignee == null || TextUtils.isEmpty(assignee.getName())) {
                    title = ApplicationDelegate.getString(R.string.removed_the_assignee_from_a_todo, actorName);
                } else {
                    if (assignee.isMyself()) {
                        title = ApplicationDelegate.getString(R.string.assigned_a_to_do_to_you, actorName);
                    } else {
                        title = ApplicationDelegate.getString(R.string.assigned_a_to_do_to, actorName, UserNameUtil.getActorFullName(assignee));
                    }
                }
            }
            break;
            case 610: {
                BinderTodo todo = feed.getTodo();
                if (todo != null) {
                    title = ApplicationDelegate.getString(R.string.To_do_due_today,
                            todo.getName());
                } else {
                    title = ApplicationDelegate.getString(R.string.To_do_due_today, "");
                }
                break;
            }
            // All affected members' full names are joined with ", " into one argument.
            case 502:
                title = ApplicationDelegate.getString(R.string.x_invite_binder_member, actorName,
                        StringUtils.join(getEffectedUsersWithFullName(feed), ", "));
                break;
            case 503:
                title = ApplicationDelegate.getString(R.string.x_declined_to_join, actorName);
                break;
            case 504:
                title = ApplicationDelegate.getString(R.string.Msg_cancle_invitation, actorName,
                        getFirstEffectedUserWithFullName(feed));
                break;
            // Uses the same different-user test as getActorName. A login type of 100 on the
            // affected user selects Msg_Add_Bot, named through getEffectUserName. Example: actor A
            // inviting B and C, where B has another login type, gives Msg_Invite_Binder_Member(A,
            // "B, C"). The same user, or a missing actor or affected user, gives the joined text.
            case 500: {
                BinderMember actor = feed.getActor();
                BinderMember effectedMember = feed.getEffectedUser();
                if (actor != null && effectedMember != null
                        && !StringUtils.equals(actor.getUserId(), effectedMember.getUserId())) {
                    if (effectedMember.getLoginType() == 100) {
                        title = ApplicationDelegate.getString(R.string.Msg_Add_Bot, actorName,
                                getEffectUserName(feed));
                    } else {
                        List<String> names = getEffectedUsersWithFullName(feed);
                        title = ApplicationDelegate.getString(R.string.Msg_Invite_Binder_Member, actorName, StringUtils.join(names, ", "));
                    }
                } else {
                    title = ApplicationDelegate.getString(R.string.x_joined, actorName);
                }
                break;
            }
            case 505:
                title = ApplicationDelegate.getString(R.string.x_remove_binder_member, actorName,
                        getFirstEffectedUserWithFullName(feed));
                break;
            case 501:
                title = ApplicationDelegate.getString(R.string.x_left, actorName);
                break;
            // The affected user's role chooses the text: viewer, or editor (the delegate text when
            // isDelegate is also true), with the generic changed-role text for other roles or no
            // affected user. The name shown is always that of the first affected user.
            case 506: {
                BinderMember effectMember = feed.getEffectedUser();
                if (effectMember != null) {
                    if (effectMember.isViewer()) {
                        title = ApplicationDelegate.getString(R.string.x_changed_role_to_viewer, actorName,
                                getFirstEffectedUserWithFullName(feed));
                    } else if (effectMember.isEditor()) {
                        int resId = R.string.x_changed_role_to_editor;
                        if (effectMember.isDelegate()) {
                            resId = R.string.x_changed_role_to_delegate;
                        }
                        title = ApplicationDelegate.getString(resId, actorName,
                                getFirstEffectedUserWithFullName(feed));
                    } else {
                        title = ApplicationDelegate.getString(R.string.x_changed_role, actorName,
                                getFirstEffectedUserWithFullName(feed));
                    }
                } else {
                    title = ApplicationDelegate.getString(R.string.x_changed_role, actorName,
                            getFirstEffectedUserWithFullName(feed));
                }
                break;
            }
            // Pinned summaries carry no actor name. Pinned content type 102 is checked before the
            // web-link test, and the file text is used otherwise.
            case 900:
                if (feed.getPinnedFeedContentType() == 102) {
                    title = ApplicationDelegate.getString(R.string.Pinned_a_message);
                } else if (isWebUrlLFeed(feed)) {
                    title = ApplicationDelegate.getString(R.string.Pinned_a_link);
                } else {
                    title = ApplicationDelegate.getString(R.string.Pinned_a_file);
                }
                break;
            // Affected members are shown by first name, joined with ", ". The delegate's first
            // name defaults to an empty string. Status 20 and 30 include the binder display title
            // and the delegate, status 10 leaves out the delegate, and any other status leaves the
            // title empty.
            case 1100: {
                String effectedNames = StringUtils.join(getEffectedUsersWithFirstName(feed), ", ");
                BinderMember delegate = feed.getDelegate();
                String delegateName = null;
                if (delegate != null) {
                    delegateName = UserNameUtil.getActorFirstName(delegate);
                }
                if (StringUtils.isEmpty(delegateName)) {
                    delegateName = "";
                }
                int status = feed.getStatus();
                if (status == 20) {
                    title = ApplicationDelegate.getString(R.string.FR_invite_approved, actorName,
                            effectedNames,
                            BinderUtil.getDisplayTitle(userBinder),
                            delegateName);
                } else if (status == 30) {
                    title = ApplicationDelegate.getString(R.string.FR_invite_rejected, actorName,
                            effectedNames,
                            BinderUtil.getDisplayTitle(userBinder),
                            delegateName);
                } else if (status == 10) {
                    title = ApplicationDelegate.getString(R.string.FR_invite_waiting_approval, actorName,
                            effectedNames,
                            BinderUtil.getDisplayTitle(userBinder));
                }
                break;
            }
            case 240:
                title = ApplicationDelegate.getString(R.string.updated_a_Note, actorName);
                break;
            case 1110:
                title = ApplicationDelegate.getString(R.string.FR_Msg_remove_approval, actorName,
                        getFirstEffectedUserWithFullName(feed), BinderUtil.getDisplayTitle(userBinder));
                break;
            case 1000:
            case 1010:
            case 271:
                title = "";
                break;

            // The signature file must be non-null, since its sign status is read directly. Status
            // 0 gives the signed text only when the signee is completed; the signee must then be
            // non-null. Status 30 shows the sign-now text for self-signed feeds and the completed
            // text with the file name otherwise. Unlisted statuses leave the title empty.
            case 1200: {
                SignatureFile signatureFile = feed.getSignatureFile();
                String fileName = SignUtils.getSignatureFileName(feed);
                int signStatus = signatureFile.getSignStatus();

                switch (signStatus) {
                    case 0: {
                        if (feed.getSignee().isCompleted()) {
                            title = ApplicationDelegate.getString(R.string.signed_a_document_file_name,
                                    actorName, fileName);
                        }
                        break;
                    }
                    case 40:
                        title = ApplicationDelegate.getString(R.string.declined_to_sign_a_document_file_name,
                                actorName);
                        break;
                    case 30:
                        if (feed.isSelfSigned()) {
                            title = ApplicationDelegate.getString(R.string.Msg_Sign_Now, actorName);
                        } else {
                            title = ApplicationDelegate.getString(R.string.Msg_Sign_Completed, fileName);
                        }
                        break;
                    case 20: {
                        title = ApplicationDelegate.getString(R.string.SFM, actorName);
                        break;
                    }
                    default:
                        break;
                }
            }
            break;
            case 1201:
                title = ApplicationDelegate.getString(R.string.deleted_a_file, actorName);
                break;
            // As with renames, the moved-file text includes the file name only when it is
            // non-empty.
            case 272: {
                String fileName = feed.getFileName();
                if (!StringUtils.isEmpty(fileName)) {
                    title = ApplicationDelegate.getString(R.string.x_moved_a_file_,
                            actorName, fileName);
                } else {
                    title = ApplicationDelegate.getString(R.string.x_moved_a_file,
                            actorName);
                }
                break;
            }

            case 700: {
                String folderName = feed.getFolderName();
                title = ApplicationDelegate.getString(R.string.x_created_a_folder_, actorName, folderName);
                break;
            }
            // Types 702 and 703 share the folder-deleted text.
            case 702:
            case 703: {
                String folderName = feed.getFolderName();
                title = ApplicationDelegate.getString(R.string.x_deleted_a_folder_, actorName, folderName);
                break;
            }
            case 701: {
                String folderName = feed.getFolderName();
                title = ApplicationDelegate.getString(R.string.x_renamed_a_folder_to, actorName, folderName);
                break;
            }

            // A title is set only when the transaction exists, the status-updated flag is off or
            // the steps are null, and a display-status JSON object is present. optString returns
            // an empty string when the text key is missing.
            case 1222: {
                if (feed.getTransaction() != null) {
                    List<BinderTransaction.Step> steps = feed.getSteps();
                    if (!feed.isTransactionStatusUpdated() || steps == null) {
                        JSONObject status = feed.getTransactionDisplayStatus();
                        if (status != null) {
                            title = ApplicationDelegate.getString(R.string.Transaction_Updated,
                                    status.optString("text"));
                        }
                    }
                }
            }
            break;
            case 1220: {
                title = ApplicationDelegate.getString(R.string.Added_Transaction, actorName);
            }
            break;
            // The said text is filled with the clicked-button message from getSubmittedFeedMsg,
            // which can be empty.
            case 1225:
                title = ApplicationDelegate.getString(R.string.xxx_said, actorName, getSubmittedFeedMsg(feed));
                break;
            case 1227:
                title = ApplicationDelegate.getString(R.string.Transaction_expired);
                break;
            case 1221:
                title = ApplicationDelegate.getString(R.string.Last_Feed_Deleted_Transaction, actorName);
                break;

            default:
                title = ApplicationDelegate.getString(R.string.Update_app_to_view_this_message);
                break;
        }
        return title;
    }

    /**
     * Web-link first pages (page type 60) are named through getWebPageDisplayName. That helper
     * also requires type or pinned type 200 or 260, so such a page on any other feed type gives an
     * empty string.
     */
    public static String getFileName(BinderFeed feed) {
        if (feed != null) {
            BinderPage page = feed.getFirstPage();
            if (page != null && page.getType() == 60) {
                return getWebPageDisplayName(feed);
            }

            // The file is looked up in order: the feed's own file, then the resource's file, then
            // the first page's file. The first non-null one wins.
            BinderFile file = feed.getFile();
            BinderResource resource = feed.getResource();
            if (file == null && resource != null) {
                file = resource.getFile();
            }
            if (file == null && page != null) {
                file = page.getFile();
            }

            if (file == null) {
                return "";
            }

            String filename = file.getName();
            if (!TextUtils.isEmpty(filename)) {
                return filename;
            }
            // When the file has no name, a first page of page type 0 is given the localized
            // Whiteboard label; otherwise the result is an empty string.
            page = feed.getFirstPage();
            if (page != null && page.getType() == 0) {
                return ApplicationDelegate.getString(R.string.Whiteboard);
            }
        }
        return "";
    }

    /**
     * The feed must be non-null. Only types 260, 102 and 605 map to a comment source; every other
     * type returns null, which the 260 and 605 summary branch treats as an empty title.
     */
    public static BinderComment getComment(BinderFeed feed) {
        BinderComment comment = null;
        int type = feed.getType();

        if (type == 260) {
            comment = feed.getPageComment();
        } else if (type == 102) {
            comment = feed.getBinderComment();
        } else if (type == 605) {
            comment = feed.getTodoComment();
        }

        return comment;
    }

    /**
     * True only when lastFeed has type 1200, lastFeed.equals(feed) holds, and its signature file
     * exists with sign status 20.
     */
    public static boolean isCreatedSignatureActivity(BinderFeed feed, BinderFeed lastFeed) {
        boolean isSignatureFeed = lastFeed != null
                && lastFeed.getType() == 1200;
        if (isSignatureFeed && lastFeed.equals(feed)) {
            SignatureFile file = lastFeed.getSignatureFile();
            if (file != null) {
                return file.getSignStatus() == 20;
            }
        }
        return false;
    }

    /**
     * A null feed gives false. Type 1222 counts unless isOnlyTransactionStatusUpdated reports
     * true; all other types are checked against the fixed list below.
     */
    public static boolean isSupportedFlowActivity(BinderFeed feed) {
        if (feed != null) {
            int type = feed.getType();
            if (type == 1222) {
                return !feed.isOnlyTransactionStatusUpdated();
            } else {
                return (type == 230 || type == 604
                        || type == 608 || type == 609 || type == 602
                        || type == 605 || type == 606
                        || type == 607 || type == 610
                        || type == 802
                        || type == 803
                        || type == 806
                        || type == 805
                        || type == 801
                        || type == 804
                        || type == 1200
                        || type == 1202
                        || type == 1225
                        || type == 1227
                        || type == 260
                        || type == 262
                        || type == 270
                        || type == 240
                        || type == 102
                        || type == 104);
            }
        }
        return false;
    }

    public static int getRepliesCommentCount(BinderFeed feed) {
        if (feed == null) {
            return 0;
        }

        BinderFlow flow = feed.getFlow();
        BinderTodo todo = feed.getTodo();
        int count = 0;
        if (flow != null) {
            if (flow.getBaseObject() instanceof BinderPage) {
                BinderPage page = feed.getFirstPage();
                if (page != null) {
                    count = page.getCommentCount();
                }
            } else {
                count = flow.getTotalCommentCount();
            }
        } else {
            if (todo != null) {
                count = todo.getCommentCount();
            }
        }
        return count;
    }

    /**
     * The feed must be non-null; its resource is passed on as it is, even when null.
     */
    public static boolean isVCFFeed(BinderFeed feed) {
        return BinderFileUtil.isVCFFile(feed.getResource());
    }

    /**
     * Only the first step and the first action log are examined. The log's clicked button id is
     * matched against that step's action ids; the action's feed message wins when it is non-empty,
     * otherwise a default text is built from the actor's first name and the button text. Example:
     * actions a and b, click id b, empty feed message, text Approve gives
     * Default_Transaction_Button_Clicked(firstName, "Approve"). Empty lists or no match give an
     * empty string.
     */
    public static String getSubmittedFeedMsg(BinderFeed feed) {
        if (feed != null) {
            List<BinderTransaction.Step> steps = feed.getSteps();
            if (CollectionUtil.isEmpty(steps)) {
                return "";
            }

            List<BinderTransaction.ActionLog> clickActions = feed.getStepLogs();
            if (CollectionUtil.isEmpty(clickActions)) {
                return "";
            }

            List<BinderTransaction.StepAction> actions = steps.get(0).getActions();
            if (CollectionUtil.isEmpty(actions)) {
                return "";
            }

            BinderTransaction.ActionLog clickAction = clickActions.get(0);
            for (BinderTransaction.StepAction action : actions) {
                if (action.mId != null && action.mId.equals(clickAction.getClickBtnId())) {
                    if (!TextUtils.isEmpty(action.mFeedMsg)) {
                        return action.mFeedMsg;
                    }

                    String text = action.mText != null ? action.mText : "";
                    return ApplicationDelegate.getString(R.string.Default_Transaction_Button_Clicked,
                            UserNameUtil.getActorFirstName(feed.getActor()), text);
                }
            }
        }
        return "";
    }

    /**
     * Whether the feed is still within the time allowed for editing or deleting.
     *
     * @param feed the feed
     * @param timeOutThreshold the allowed time span, or -1 for no limit
     * @return true if within the allowed time, otherwise false.
     */
    public static boolean isEditOrDeleteTimeValid(BinderFeed feed, long timeOutThreshold) {
        if (feed == null) {
            return false;
        }

        // Compares the current user's server time with the feed's creation time. Math.abs makes a
        // creation time ahead of the server time count too. Example: threshold 60000, created
        // 1000, now 70000 gives a difference of 69000, so the result is false.
        long currentTime = MyProfileInteractorImpl.getInstance().getCurrentUser().getServerTime();
        return (timeOutThreshold == -1 || (Math.abs(currentTime - feed.getCreatedTime()) <= timeOutThreshold));
    }

    /**
     * Is feed can be edited
     *
     * @param feed
     * @return true if it can be edited.
     */
    public static boolean canEdit(@NonNull BinderFeed feed) {
        // Only the sender check is made here; the time window is checked separately in
        // isEditOrDeleteTimeValid.
        return feed.isSentFromMyself();
    }

    /**
     * Is feed can be deleted
     *
     * @param feed
     * @return true if it can be deleted.
     */
    public static boolean canDelete(@NonNull BinderFeed feed) {
        // Uses the same sender rule as canEdit, with no time-window check.
        return feed.isSentFromMyself();
    }
}
