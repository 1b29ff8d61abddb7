/*
 * Turns binder feed records into display text and small classification values for a binder's
 * activity list. The name helpers pick an actor or affected-member name, using a team name for
 * organization or team members and UserNameUtil for people. They feed getActorName and the
 * per-type strings built in getLastFeedDescription. getLastFeedContent reads the binder's last
 * feed, asks getLastFeedDescription for a localized action phrase chosen by feed type, and
 * prefixes the actor's first name where the phrase needs it. Every method is static and keeps no
 * state, so the methods can be called in any order.
 */
package com.belrazo.binder.ui.util;

import android.app.Application;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.InnerBinder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.page.sign.SignUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class BinderFeedUtil {

    /**
     * Private so the class is only used through its static methods.
     */
    private BinderFeedUtil() {
    }

    /**
     * Looks only at the first page, whatever the feed type: true when it exists and has the URL
     * page type. A null feed or a missing first page gives false. Compare
     * isWebURLFeedWithFeedObject, which also demands the page-create feed type.
     */
    public static boolean isWebUrlLFeed(BinderFeed feedObject) {
        if (feedObject == null)
            return false;

        BinderPage page = feedObject.getFirstPage();

        if (page != null && page.getType() == Constants.BinderPageType.PAGE_TYPE_URL) {
            return true;
        }
        return false;
    }

    /**
     * A null feed gives "" here; otherwise name resolution is handed to UserNameUtil with the
     * feed's actor.
     */
    public static String getActorFirstName(BinderFeed feed) {
        if (feed == null) {
            return "";
        }
        return UserNameUtil.getActorFirstName(feed.getActor());
    }

    /**
     * Unlike getActorFirstName, this reads feed.getActor() without a null guard, so callers must
     * pass a non-null feed; getActorName and getEffectUserName only reach it after their own null
     * checks.
     */
    public static String getActorFullName(BinderFeed feed) {
        return UserNameUtil.getActorFullName(feed.getActor());
    }

    /**
     * Builds one name per affected member, in list order: organization members give their team
     * name and everyone else their first name. Null members and empty names are skipped, so the
     * result can be shorter than the member list. For example [org "Sales", person "Ana", null]
     * gives ["Sales", "Ana"]. A null feed or a null member list gives an empty list.
     */
    public static List<String> getEffectedUsersWithFirstName(BinderFeed feedObject) {
        if (feedObject == null)
            return new ArrayList<>();

        List<String> effectUserNameArray = new ArrayList<String>();
        List<BinderMember> effectUsers = feedObject.getEffectedUsers();
        if (effectUsers != null) {
            for (BinderMember user : effectUsers) {
                if (user == null)
                    continue;

                String firstName;
                if (user.isOrg()) {
                    firstName = user.getTeamName();
                } else {
                    firstName = UserNameUtil.getActorFirstName(user);
                }
                if (!TextUtils.isEmpty(firstName)) {
                    effectUserNameArray.add(firstName);
                }
            }
        }
        return effectUserNameArray;
    }

    /**
     * Resolves the single affected user from getEffectedUser(): an organization gives its team
     * name, anyone else their full name. When no affected user is set, it falls back to the
     * actor's full name.
     */
    public static String getEffectUserName(BinderFeed feed) {
        String fullName = "";
        if (feed == null) {
            return fullName;
        }
        BinderMember effectUser = feed.getEffectedUser();
        if (effectUser != null) {
            if (effectUser.isOrg()) {
                fullName = effectUser.getTeamName();
            } else {
                fullName = UserNameUtil.getActorFullName(effectUser);
            }
        } else {
            fullName = getActorFullName(feed);
        }
        // TextUtils.isEmpty counts null as empty, so a null team name or full name comes back as
        // "" rather than null.
        if (TextUtils.isEmpty(fullName)) {
            return "";
        } else {
            return fullName;
        }
    }

    /**
     * Reads only the first entry of the getEffectedUsers() list, not the single getEffectedUser(),
     * and returns its team name or first name. An empty or null list leaves the result at "". The
     * removal, cancellation and role-change strings in getLastFeedDescription take their name from
     * here.
     */
    public static String getEffectedUser(BinderFeed feedObject) {
        if (feedObject == null)
            return "";

        String effectUserName = "";
        List<BinderMember> users = feedObject.getEffectedUsers();
        if (users != null && !users.isEmpty()) {
            BinderMember user = users.get(0);
            if (user.isOrg()) {
                effectUserName = user.getTeamName();
            } else {
                effectUserName = UserNameUtil.getActorFirstName(user);
            }
        }
        return effectUserName;
    }

    /**
     * Same walk as getEffectedUsersWithFirstName, but team members (isTeam) also count as team
     * names, and people give full names. getActorName joins this list for type 500 feeds.
     */
    public static List<String> getEffectedUsersWithFullName(BinderFeed feedObject) {
        if (feedObject == null)
            return new ArrayList<>();

        List<String> effectUserNameArray = new ArrayList<String>();
        List<BinderMember> effectUsers = feedObject.getEffectedUsers();
        if (effectUsers != null) {
            for (BinderMember user : effectUsers) {
                if (user == null)
                    continue;

                String fullName;
                if (user.isOrg() || user.isTeam()) {
                    fullName = user.getTeamName();
                } else {
                    fullName = UserNameUtil.getActorFullName(user);
                }
                if (!TextUtils.isEmpty(fullName)) {
                    effectUserNameArray.add(fullName);
                }
            }
        }
        return effectUserNameArray;
    }

    /**
     * Maps a feed to a small integer subtype. Only feed type 200 can give a nonzero value; a null
     * feed and every other type give 0. The branches below depend on whether a resource and first
     * page exist, the resource's file kind, its status, and the page counts.
     */
    public static int getFeedPageCreateSubType(BinderFeed feed) {
        int feedsubtype = 0;
        if (feed == null)
            return 0;
        int feedType = feed.getType();
        if (feedType == 200) {
            // With neither a resource nor a first page the subtype is 1. A first page with no
            // resource matches neither branch and stays 0.
            if (feed.getResource() == null && feed.getFirstPage() == null) {
                feedsubtype = 1;
            } else if (feed.getResource() != null) {

                // A resource takes one of three paths by its file name: an image extension, a type
                // not supported as a page resource, or a supported type.
                BinderResource bResource = feed.getResource();
                int resourceStatus = bResource.getStatus();

                if (MimeUtil.isImageFile(MimeUtil.getExtension(bResource.getName()))) {
                    // For images: when there is no first page yet the page count is nonzero,
                    // status 40 gives 6 and any other status gives 2. When a first page exists or
                    // the page count is 0, the subtype is 1.
                    if (feed.getFirstPage() == null && feed.getPageCount() != 0) {
                        if (feed.getFirstPage() != null) {
                            feedsubtype = 6;
                        } else {
                            if (40 == resourceStatus) {
                                feedsubtype = 6;
                            } else
                                feedsubtype = 2;
                        }
                    } else {
                        feedsubtype = 1;
                    }
                } else if (!MimeUtil.isSupportFiletypeInBelrazoPageResource(bResource.getName())) {
                    // Unsupported file types are split only by resource sequence: 0 gives 4,
                    // anything else gives 5.
                    if (bResource.getSequence() == 0)
                        feedsubtype = 4;
                    else
                        feedsubtype = 5;
                } else {
                    // Supported types: status 40 gives 6. Status 20 or 30 gives 5 only when the
                    // page count is positive and equals the number of pages held. For example,
                    // count 3 with 2 pages gives 4, and count 3 with 3 pages gives 5. Any other
                    // status gives 4.
                    if (40 == resourceStatus) {
                        feedsubtype = 6;
                    } else if (30 == resourceStatus
                            || 20 == resourceStatus) {
                        int pagesCount = feed.getPageCount();
                        if (pagesCount > 0 && pagesCount == feed.getPages().size()) {
                            feedsubtype = 5;
                        } else
                            feedsubtype = 4;
                    } else
                        feedsubtype = 4;
                }
            }
        }
        return feedsubtype;
    }

    /**
     * Picks the name shown as the subject of a feed line, chosen by feed type. Anything unmatched
     * uses the actor's full name, and a null or empty result becomes "".
     */
    public static String getActorName(BinderFeed feed) {
        String fullName = "";
        if (feed == null) {
            return fullName;
        }
        int feedType = feed.getType();
        if (feedType == 500) {
            BinderMember actorUser = feed.getActor();
            BinderMember effectUser = feed.getEffectedUser();
            // StringUtils.equals is null-safe and treats two null ids as equal. A missing actor, a
            // missing affected user, or one user on both sides gives the joined full names of all
            // affected members, e.g. "Ana Li, Bo Chen"; otherwise the actor's full name is used.
            if (actorUser == null || effectUser == null || StringUtils.equals(actorUser.getUserId(), effectUser.getUserId())) {
                List<String> effectUserNameArray = getEffectedUsersWithFullName(feed);
                fullName = StringUtils.join(effectUserNameArray, ", ");
            } else {
                fullName = getActorFullName(feed);
            }
        } else if (feedType == 501) {
            // Type 501 names the affected user (team name for an org or team, full name otherwise)
            // and falls back to the actor when none is set.
            BinderMember effectuser = feed.getEffectedUser();
            if (effectuser != null) {
                if (effectuser.isOrg() || effectuser.isTeam()) {
                    fullName = effectuser.getTeamName();
                } else {
                    fullName = UserNameUtil.getActorFullName(effectuser);
                }
            } else {
                fullName = getActorFullName(feed);
            }
        } else if (feedType == 502
                || feedType == 503
                || feedType == 504
                || feedType == 505
                || feedType == 506) {
            // Types 502 to 506 name the actor, using the team name when the actor is an
            // organization or team.
            BinderMember actorUser = feed.getActor();
            if (actorUser != null && (actorUser.isOrg() || actorUser.isTeam())) {
                fullName = actorUser.getTeamName();
            } else {
                fullName = getActorFullName(feed);
            }
        } else if (feedType == 610) {
            BinderTodo todo = feed.getTodo();
            if (todo != null) {
                fullName = String.format("\"%s\"", todo.getName());
            } else {
                fullName = "\"\"";
            }
        } else {
            fullName = getActorFullName(feed);
        }
        if (TextUtils.isEmpty(fullName)) {
            return "";
        } else {
            return fullName;
        }
    }

    /**
     * Stricter than isWebUrlLFeed: the first page is only read when the feed type or the pinned
     * content type is FEED_PAGES_CREATE. Checking the pinned content type lets a pinned
     * page-create feed count as well.
     */
    public static boolean isWebURLFeedWithFeedObject(BinderFeed feedObject) {
        if (feedObject == null)
            return false;

        BinderPage page = null;
        if (feedObject.getType() == Constants.BinderFeedType.FEED_PAGES_CREATE
                || feedObject.getPinnedFeedContentType() == Constants.BinderFeedType.FEED_PAGES_CREATE) {
            page = feedObject.getFirstPage();
        }
        return (page != null && page.getType() == Constants.BinderPageType.PAGE_TYPE_URL);
    }

    /**
     * Also accepts the page-comment type, directly or as pinned content. The feed itself is read
     * without a null check, so callers must pass a non-null feed. Anything that is not a URL page
     * gives "".
     */
    public static String getWebPageURLWithFeedObject(BinderFeed feedObject) {
        if (feedObject.getType() == Constants.BinderFeedType.FEED_PAGES_CREATE
                || feedObject.getPinnedFeedContentType() == Constants.BinderFeedType.FEED_PAGES_CREATE
                || feedObject.getType() == Constants.BinderFeedType.FEED_PAGES_COMMENT
                || feedObject.getPinnedFeedContentType() == Constants.BinderFeedType.FEED_PAGES_COMMENT) {
            BinderPage page = feedObject.getFirstPage();
            if (page != null && page.getType() == Constants.BinderPageType.PAGE_TYPE_URL) {
                return page.getUrl();
            }
        }
        return "";
    }

    /**
     * Builds the one-line preview of a binder's latest activity. Types 102, 1000 and 1010 become
     * "Name: description", e.g. "Ana: hello". Types 1100 and 1110 use the description alone,
     * because their format strings already take the actor name as an argument. Every other type
     * becomes "Name description", e.g. "Ana joined".
     */
    public static String getLastFeedContent(UserBinder userBinder) {
        InnerBinder innerBinder = userBinder.getInnerBinder();
        if (innerBinder == null) {
            return "";
        }
        BinderFeed lastFeedObject = innerBinder.getLastFeed();
        if (lastFeedObject == null) {
            return "";
        }
        int feedType = lastFeedObject.getType();
        String content = null;
        // The actor name comes from lastFeedObject, while getLastFeedDescription reads the same
        // last feed again from the binder, so both parts describe one feed.
        String actorName = getActorFirstName(lastFeedObject);
        if (feedType == 102 || feedType == 1000 || feedType == 1010) {
            content = String.format("%s: %s", actorName, getLastFeedDescription(userBinder));
        } else if (feedType != 1110 &&
                feedType != 1100) {
            content = String.format("%s %s", actorName, getLastFeedDescription(userBinder));
        } else {
            content = getLastFeedDescription(userBinder);
        }

        return content;
    }

    /**
     * Expects the board's inner binder and last feed to be non-null; getLastFeedContent checks
     * both before calling. Type 0 returns "". Every other type selects a localized string through
     * ApplicationDelegate.getString, filling in names, file names, times or titles as format
     * arguments. Types with no case fall to the viewed-page strings at the end.
     */
    public static String getLastFeedDescription(UserBinder board) {
        String actionDescription = "";
        BinderFeed feedObject = board.getInnerBinder().getLastFeed();
        int type;
        if ((type = feedObject.getType()) == 0) {
            return actionDescription;
        }
        // The Application is only needed to format meeting times in cases 800 and 801.
        Application application = ApplicationDelegate.getInstance().getApplication();
        switch (type) {
            case 100:
                // A two-member conversation gets the started-a-chat text as soon as a member id
                // differs from the actor's; the inner break only leaves the member loop. Larger
                // conversations get the group-chat text, and non-conversation binders the
                // created-topic text. A null member list leaves "".
                if (board.isConversation()) {
                    if (board.getMemberCount() == 2) {
                        List<BinderMember> members = board.getInnerBinder().getMembers();
                        if (members == null) {
                            break;
                        }
                        for (BinderMember member : members) {
                            if (!StringUtils.equals(member.getUserId(), feedObject.getActor().getUserId())) {
                                actionDescription = ApplicationDelegate.getString(R.string.has_started_a_chat);
                                break;
                            }
                        }
                    } else {
                        actionDescription = ApplicationDelegate.getString(R.string.has_started_a_new_group_chat);
                    }
                } else {
                    actionDescription = ApplicationDelegate.getString(R.string.created_this_topic);
                }
                break;
            case 101:
                actionDescription = ApplicationDelegate.getString(R.string.renamed_this_binder_to, feedObject.getBinderName());
                break;
            case 102:
                // Uses the comment's plain text and falls back to its rich text when the plain
                // text is empty. No comment leaves "".
                BinderComment comment = feedObject.getBinderComment();
                if (comment != null) {
                    actionDescription = comment.getText();
                    if (TextUtils.isEmpty(actionDescription)) {
                        actionDescription = comment.getRichText();
                    }
                }
                break;
            case 104:
                actionDescription = ApplicationDelegate.getString(R.string.deleted_a_message);
                break;
            case 200:
            case 201:
                // Each first-page type value picks its own pair of strings: one with the file name
                // when it is non-empty, one without. Type 90 ignores the file name. Unmatched page
                // types and a missing first page fall back to the generic added-a-file pair.
                String fileName = feedObject.getFileName();
                BinderPage lastFeedPage = feedObject.getFirstPage();
                if (lastFeedPage != null) {
                    int pageType = lastFeedPage.getType();
                    if (pageType == 0) {
                        if (!StringUtils.isEmpty(fileName)) {
                            actionDescription = ApplicationDelegate.getString(R.string.added_a_whiteboard_, fileName);
                        } else {
                            actionDescription = ApplicationDelegate.getString(R.string.added_a_whiteboard);
                        }
                    } else if (pageType == 10) {
                        if (!StringUtils.isEmpty(fileName)) {
                            actionDescription = ApplicationDelegate.getString(R.string.added_a_photo_, fileName);
                        } else {
                            actionDescription = ApplicationDelegate.getString(R.string.added_a_photo);
                        }
                    } else if (pageType == 20) {
                        if (!StringUtils.isEmpty(fileName)) {
                            actionDescription = ApplicationDelegate.getString(R.string.added_a_note_, fileName);
                        } else {
                            actionDescription = ApplicationDelegate.getString(R.string.added_a_note);
                        }
                    } else if (pageType == 30) {
                        if (!StringUtils.isEmpty(fileName)) {
                            actionDescription = ApplicationDelegate.getString(R.string.added_a_video_, fileName);
                        } else {
                            actionDescription = ApplicationDelegate.getString(R.string.added_a_video);
                        }
                    } else if (pageType == 40) {
                        if (!StringUtils.isEmpty(fileName)) {
                            actionDescription = ApplicationDelegate.getString(R.string.added_an_audio_, fileName);
                        } else {
                            actionDescription = ApplicationDelegate.getString(R.string.added_an_audio);
                        }
                    } else if (pageType == 60) {
                        if (!StringUtils.isEmpty(fileName)) {
                            actionDescription = ApplicationDelegate.getString(R.string.added_a_link, fileName);
                        } else {
                            actionDescription = ApplicationDelegate.getString(R.string.added_a_link_);
                        }
                    } else if (pageType == 70) {
                        if (!StringUtils.isEmpty(fileName)) {
                            actionDescription = ApplicationDelegate.getString(R.string.recorded_a_video_clip_, fileName);
                        } else {
                            actionDescription = ApplicationDelegate.getString(R.string.recorded_a_video_clip);
                        }
                    } else if (pageType == 90) {
                        actionDescription = ApplicationDelegate.getString(R.string.shared_you_a_location_f7c6ff528d9270f157fef2e3b4b4d90e);
                    } else {
                        if (!StringUtils.isEmpty(fileName)) {
                            actionDescription = ApplicationDelegate.getString(R.string.added_a_file_, fileName);
                        } else {
                            actionDescription = ApplicationDelegate.getString(R.string.added_a_file);
                        }
                    }
                } else {
                    if (!StringUtils.isEmpty(fileName)) {
                        actionDescription = ApplicationDelegate.getString(R.string.added_a_file_, fileName);
                    } else {
                        actionDescription = ApplicationDelegate.getString(R.string.added_a_file);
                    }
                }
                break;
            case 230:
                actionDescription = ApplicationDelegate.getString(R.string.annotated_a_page_);
                break;
            case 240:
                // The named updated-note string is used only when the first page has type 20 and a
                // file name is present; every other case uses the unnamed string.
                String fileNam = feedObject.getFileName();
                if (feedObject.getFirstPage() != null
                        && 20 == feedObject.getFirstPage().getType()) {
                    if (!StringUtils.isEmpty(fileNam))
                        actionDescription = ApplicationDelegate.getString(R.string.updated_a_note, fileNam);
                    else
                        actionDescription = ApplicationDelegate.getString(R.string.updated_a_Note);
                } else
                    actionDescription = ApplicationDelegate.getString(R.string.updated_a_Note);
                break;
            case 250:
                // Collects the names of every deleted file and joins them with ", ". For example
                // a.pdf and b.png give "a.pdf, b.png", and no files give "". An empty string fills
                // the first format argument.
                List<BinderFile> files = feedObject.getFiles();
                List<String> names = new ArrayList<>();
                if (files != null && !files.isEmpty()) {
                    for (BinderFile file : files) {
                        names.add(file.getName());
                    }
                }
                actionDescription = ApplicationDelegate.getString(R.string.feed_pages_delete, "", StringUtils.join(names, ", "));
                break;
            case 260:
                // `comment` was declared under case 102. Switch cases share one scope, so the name
                // is visible here but not assigned, and this line gives it its value. A deleted
                // comment wins over media, media is detected by hasMedia or a positive duration,
                // and only a plain comment passes its text.
                comment = feedObject.getPageComment();
                if (comment.isDeleted()) {
                    actionDescription = ApplicationDelegate.getString(R.string.deleted_a_comment_b41284a6020807dd924dbffb916e551a);
                } else if (comment.hasMedia() || 0 < comment.getMediaDuration()) {
                    actionDescription = ApplicationDelegate.getString(R.string.added_a_voice_comment);
                } else {
                    actionDescription = ApplicationDelegate.getString(R.string.commented_on_a_page, comment.getText());
                }
                break;
            case 270:
                fileNam = feedObject.getFileName();
                if (!StringUtils.isEmpty(fileNam)) {
                    actionDescription = ApplicationDelegate.getString(R.string.renamed_a_file_, fileNam);
                } else {
                    actionDescription = ApplicationDelegate.getString(R.string.renamed_a_file);
                }
                break;
            case 271:
                fileNam = feedObject.getFileName();
                if (!StringUtils.isEmpty(fileNam)) {
                    actionDescription = ApplicationDelegate.getString(R.string.recycled_a_file_, fileNam);
                } else {
                    actionDescription = ApplicationDelegate.getString(R.string.recycled_a_file);
                }
                break;
            case 272:
            // Types 272, 1000 and 1010 leave the description as "".
            case 1000:
            case 1010:
                break;
            case 300:
                actionDescription = ApplicationDelegate.getString(R.string.sent_a_message_via_email);
                break;
            case 500:
                actionDescription = ApplicationDelegate.getString(R.string.joined);
                break;
            case 501:
                // Conversations use the left-this-conversation text; binders name their display
                // title from BinderUtil.getDisplayTitle.
                if (board.isConversation()) {
                    actionDescription = ApplicationDelegate.getString(R.string.left_this_conversation);
                } else {
                    actionDescription = ApplicationDelegate.getString(R.string.left, BinderUtil.getDisplayTitle(board));
                }
                break;
            case 502:
                // Joins the first names of all affected members with ", ". In a conversation this
                // is the chat partner list, and otherwise the list of invitees plus the binder
                // title.
                List<String> effectUserNameArray = getEffectedUsersWithFirstName(feedObject);
                if (board.isConversation()) {
                    actionDescription = ApplicationDelegate.getString(R.string.stared_a_chat_with, StringUtils.join(effectUserNameArray, ", "));
                } else {
                    actionDescription = ApplicationDelegate.getString(R.string.invited_to_join, StringUtils.join(effectUserNameArray, ", "), BinderUtil.getDisplayTitle(board));
                }
                break;
            case 503:
                actionDescription = ApplicationDelegate.getString(R.string.declined_to_join);
                break;
            case 504:
                // Types 504 and 505 name only the first affected member, through
                // getEffectedUser(feedObject).
                actionDescription = ApplicationDelegate.getString(R.string.cancelled_the_invitation_to, getEffectedUser(feedObject));
                break;
            case 505:
                if (board.isConversation()) {
                    actionDescription = ApplicationDelegate.getString(R.string.removed_from_this_conversation, getEffectedUser(feedObject));
                } else {
                    actionDescription = ApplicationDelegate.getString(R.string.removed_from, getEffectedUser(feedObject), BinderUtil.getDisplayTitle(board));
                }
                break;
            case 506:
                // The role is tested on the single getEffectedUser() member in a fixed order:
                // viewer first, then editor, with delegate editors getting the delegate string.
                // The name shown still comes from the first entry of the affected-users list. Any
                // other role, or no affected user, gives the generic changed-roles text.
                int effectUserAccessType = 0;
                BinderMember effectedUser = feedObject.getEffectedUser();
                if (effectedUser != null) {
                    if (effectedUser.isViewer()) {
                        actionDescription = ApplicationDelegate.getString(R.string.changed_role_to_viewer, getEffectedUser(feedObject));
                    } else if (effectedUser.isEditor()) {
                        actionDescription = ApplicationDelegate.getString(effectedUser.isDelegate() ?
                                        R.string.make_delegate_feed : R.string.changed_role_to_editor,
                                getEffectedUser(feedObject));
                    } else {
                        actionDescription = ApplicationDelegate.getString(R.string.changed_roles, getEffectedUser(feedObject));
                    }
                } else {
                    actionDescription = ApplicationDelegate.getString(R.string.changed_roles, getEffectedUser(feedObject));
                }
                break;
            case 600:
                actionDescription = ApplicationDelegate.getString(R.string.added_a_to_do_item);
                break;
            case 602:
                actionDescription = ApplicationDelegate.getString(R.string.updated_a_to_do_item);
                break;
            case 603:
                actionDescription = ApplicationDelegate.getString(R.string.deleted_a_to_do_item);
                break;
            case 604:
                BinderMember user = feedObject.getEffectedUser();
                if (user != null) {
                    String name = UserNameUtil.getActorFirstName(user);
                    if (StringUtils.isEmpty(name)) {
                        actionDescription = ApplicationDelegate.getString(R.string.removed_the_assignee_from_a_todo_item, name);
                    } else {
                        actionDescription = ApplicationDelegate.getString(R.string.assigned_a_to_do_item_to_, name);
                    }
                } else {
                    actionDescription = ApplicationDelegate.getString(R.string.removed_the_assignee_from_a_todo_item);
                }
                break;
            case 605:
                BinderComment todoComment = feedObject.getTodoComment();
                if (todoComment != null) {
                    String comment1 = todoComment.getText();
                    if (comment1 != null) {
                        actionDescription = ApplicationDelegate.getString(R.string.commented_on_a_to_do_item, comment1);
                    }
                }
                break;
            case 606:
                actionDescription = ApplicationDelegate.getString(R.string.updated_the_attachment_to_a_to_do_item);
                break;
            case 607:
                actionDescription = ApplicationDelegate.getString(R.string.set_due_date_to_a_to_do_item);
                break;
            case 608:
                actionDescription = ApplicationDelegate.getString(R.string.completed_a_to_do_item);
                break;
            case 609:
                actionDescription = ApplicationDelegate.getString(R.string.reopened_a_to_do_item);
                break;
            case 610:
                actionDescription = ApplicationDelegate.getString(R.string.is_due);
                break;
            case 700:
                // Folder cases 700 to 703 read the folder name, not the file name, and use the
                // named string when it is non-empty.
                fileNam = feedObject.getFolderName();
                if (!StringUtils.isEmpty(fileNam)) {
                    actionDescription = ApplicationDelegate.getString(R.string.created_a_folder_, fileNam);
                } else {
                    actionDescription = ApplicationDelegate.getString(R.string.created_a_folder);
                }
                break;
            case 701:
                fileNam = feedObject.getFolderName();
                if (!StringUtils.isEmpty(fileNam)) {
                    actionDescription = ApplicationDelegate.getString(R.string.renamed_a_folder_to, fileNam);
                } else {
                    actionDescription = ApplicationDelegate.getString(R.string.renamed_a_folder);
                }
                break;
            case 702:
                fileNam = feedObject.getFolderName();
                if (!StringUtils.isEmpty(fileNam)) {
                    actionDescription = ApplicationDelegate.getString(R.string.recycled_a_folder_, fileNam);
                } else {
                    actionDescription = ApplicationDelegate.getString(R.string.recycled_a_folder, fileNam);
                }
                break;
            case 703:
                fileNam = feedObject.getFolderName();
                if (!StringUtils.isEmpty(fileNam)) {
                    actionDescription = ApplicationDelegate.getString(R.string.deleted_a_folder_, fileNam);
                } else {
                    actionDescription = ApplicationDelegate.getString(R.string.deleted_a_folder, fileNam);
                }
                break;
            case 800:
                // Start and end are formatted as time only, and AndroidUtils.getSystemHourFormat
                // ORs in the device's 12 or 24 hour flag. The two are joined as "start - end",
                // e.g. "9:00 AM - 10:00 AM".
                String strStartTime = DateUtils.formatDateTime(application, feedObject.getMeetScheduledStartTime(), DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(application));
                String strEndTime = DateUtils.formatDateTime(application, feedObject.getMeetScheduledEndTime(), DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(application));
                actionDescription = ApplicationDelegate.getString(R.string.scheduled_a_Meet_on, String.format("%s - %s", strStartTime, strEndTime));
                break;
            case 801:
                strStartTime = DateUtils.formatDateTime(application, feedObject.getMeetScheduledStartTime(), DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(application));
                strEndTime = DateUtils.formatDateTime(application, feedObject.getMeetScheduledEndTime(), DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(application));
                actionDescription = ApplicationDelegate.getString(R.string.updated_Meet_time, String.format("%s - %s", strStartTime, strEndTime));
                break;
            case 802:
                // Meeting cases 802 to 806 pass the meeting topic as the only format argument.
                actionDescription = ApplicationDelegate.getString(R.string.started_the_Meet, feedObject.getMeetTopic());
                break;
            case 803:
                actionDescription = ApplicationDelegate.getString(R.string.ended_the_Meet, feedObject.getMeetTopic());
                break;
            case 804:
                actionDescription = ApplicationDelegate.getString(R.string.Meet_recording_is_ready_for_the_Meet, feedObject.getMeetTopic());
                break;
            case 805:
                actionDescription = ApplicationDelegate.getString(R.string.canceled_the_Meet, feedObject.getMeetTopic());
                break;
            case 806:
                actionDescription = ApplicationDelegate.getString(R.string.updated_Meet_name, feedObject.getMeetTopic());
                break;
            case 900:
                // A pinned content type of 102 gives the pinned-message text. Otherwise
                // isWebUrlLFeed separates a pinned link (URL first page) from a pinned file.
                int pinFeedType = feedObject.getPinnedFeedContentType();
                if (pinFeedType == 102) {
                    actionDescription = ApplicationDelegate.getString(R.string.Pinned_a_message);
                } else {
                    if (isWebUrlLFeed(feedObject)) {
                        actionDescription = ApplicationDelegate.getString(R.string.Pinned_a_link);
                    } else {
                        actionDescription = ApplicationDelegate.getString(R.string.Pinned_a_file);
                    }
                }
                break;
            case 1100:
                // Builds the actor's first name, the affected members' first names joined with ",
                // ", and the delegate's first name. The delegate name is "" when there is no
                // delegate or no name.
                String actorName = getActorFirstName(feedObject);
                String effectorName = StringUtils.join(getEffectedUsersWithFirstName(feedObject)
                        , ", ");
                BinderMember delegate = feedObject.getDelegate();
                String delegateName = null;
                if (delegate != null) {
                    delegateName = UserNameUtil.getActorFirstName(delegate);
                }

                if (StringUtils.isEmpty(delegateName)) {
                    delegateName = "";
                }

                // Status 10 picks the waiting-approval text, and 20 or 30 the approved or rejected
                // text with the delegate name added. Any other status leaves "".
                int status = feedObject.getStatus();
                switch (status) {
                    case 10:
                        actionDescription = ApplicationDelegate.getString(R.string.FR_invite_waiting_approval, actorName, effectorName, BinderUtil.getDisplayTitle(board));
                        break;
                    case 20:
                        actionDescription = ApplicationDelegate.getString(R.string.FR_invite_approved, actorName, effectorName, BinderUtil.getDisplayTitle(board), delegateName);
                        break;
                    case 30:
                        actionDescription = ApplicationDelegate.getString(R.string.FR_invite_rejected, actorName, effectorName, BinderUtil.getDisplayTitle(board), delegateName);
                        break;
                    default:
                        break;
                }
                break;
            case 1110:
                // The actor name and the first affected member's name are format arguments, so
                // getLastFeedContent adds no prefix for this type.
                actorName = getActorFirstName(feedObject);
                actionDescription = ApplicationDelegate.getString(R.string.FR_Msg_remove_approval, actorName, getEffectedUser(feedObject), BinderUtil.getDisplayTitle(board));
                break;
            case 1200:
                SignatureFile file = feedObject.getSignatureFile();
                // The display file name comes from SignUtils.getSignatureFileName, and the sign
                // status picks the phrase. Status 0 gives text only when the signee has completed.
                // Status 30 splits on whether the feed is self-signed. Unmatched statuses leave
                // "".
                fileName = SignUtils.getSignatureFileName(feedObject);
                switch (file.getSignStatus()) {
                    case 20:
                        actionDescription = ApplicationDelegate.getString(R.string.created_a_document_to_sign_file_name, fileName);
                        break;
                    case 0:
                        BinderSignee signee = feedObject.getSignee();
                        if (signee.isCompleted())
                            actionDescription = ApplicationDelegate.getString(R.string.signed_a_document_file_name, fileName);
                        break;
                    case 30:
                        if (!feedObject.isSelfSigned()) {
                            actionDescription = ApplicationDelegate.getString(R.string.signature_completed_file_name, fileName);
                        } else {
                            actionDescription = ApplicationDelegate.getString(R.string.created_and_signed_a_document_file_name, fileName);
                        }
                        break;
                    case 40:
                        actionDescription = ApplicationDelegate.getString(R.string.declined_to_sign_a_document_file_name, fileName);
                        break;
                    default:
                        break;
                }
                break;
            case 1201:
                // Types 1201 and 1202 take the same signature file name and differ only in the
                // string resource.
                fileName = SignUtils.getSignatureFileName(feedObject);
                actionDescription = ApplicationDelegate.getString(R.string.deleted_a_document_file_name, fileName);
                break;
            case 1202:
                fileName = SignUtils.getSignatureFileName(feedObject);
                actionDescription = ApplicationDelegate.getString(R.string.renamed_a_document_file_name, fileName);
                break;
            default:
                // More than one page gives the plural viewed-pages text with the count, e.g. 3
                // pages gives the count 3. A null list, an empty list or a single page gives the
                // singular text.
                List<BinderPage> pages = feedObject.getPages();
                if (pages != null && pages.size() > 1) {
                    actionDescription = ApplicationDelegate.getString(R.string.viewed_pages_, Integer.valueOf(pages.size()));
                } else {
                    actionDescription = ApplicationDelegate.getString(R.string.viewed_page);
                }
        }
        return actionDescription;
    }
}
