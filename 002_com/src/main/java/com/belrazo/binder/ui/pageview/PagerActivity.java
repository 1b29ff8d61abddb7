/*
 * Builds launch intents for a paged binder viewer and, as the activity, hosts one pager fragment
 * that acts on one-shot flags carried in intent extras. Each static builder puts the binder id,
 * usually a Parceler-wrapped value object holding just the file or page ids, and mode flags,
 * adding FLAG_ACTIVITY_NEW_TASK when started from an Application context. onCreate passes every
 * extra to the fragment as its arguments. handleIntentExtras, run from onResume and onNewIntent,
 * reads each flag, removes it, and calls the fragment through the shared pagerFragment field. That
 * field is only assigned in onCreate, so the fragment exists by the time the resume path reads it.
 */
package com.belrazo.binder.ui.pageview;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

/**
 * Every fragment call below casts pagerFragment to PagerFragmentImpl, which matches what onCreate
 * instantiates.
 */
public class PagerActivity extends MXActivity {
    private static final String logTag = PagerActivity.class.getSimpleName();
    /**
     * Created on first launch or looked up again after recreation; several later calls dereference
     * it without a null check.
     */
    private AbsPagerFragment pagerFragment;

    /**
     * Only the signing builder and the three signing branches of handleIntentExtras use these
     * keys; every other builder stores the entity under "entity", which the refresh and web-edit
     * branches read.
     */
    public static final String ARG_ENTITY_FILE = "entity_file";
    public static final String ARG_ENTITY_PAGE = "entity_page";

    /**
     * Chooses which single boolean extra getSignAtPageStartIntent writes; a null stage writes none
     * of the three, so no signing branch runs.
     */
    public enum ViewSignStage {
        PREPARING, // prepare
        SIGN, // my turn to sign
        VIEW // view sign file
    }

    /**
     * start another instance of page view
     */
    public static Intent getStartIntent(Context context, BinderObject binder, EntityBase entity) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }

        Intent intent = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        intent.putExtra("binderId", binder.getObjectId());
        // Only objectId and id are copied into the value object; an entity that is neither
        // BinderFile nor BinderPage adds no "entity" extra at all.
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(entity.getObjectId());
                file.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (entity instanceof BinderPage) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(entity.getObjectId());
                page.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }

        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
        // Activity, such as the Application.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * start another instance of page view from a transaction
     */
    public static Intent getStartIntent(Context context, BinderObject binder, BinderTransaction transaction, EntityBase entity) {
        // Unlike the entity-only overload, a missing binder yields null instead of an exception.
        if (binder == null) {
            Log.w(logTag, "getStartIntent: no binder object!");
            return null;
        }

        if (transaction == null) {
            Log.w(logTag, "getStartIntent: no flow object!");
            return null;
        }

        // A null entity returns null, but an entity of any other type still yields an intent, just
        // one without an "entity" extra.
        if (entity == null) {
            // Currently only support BinderFileVO/BinderPageVO
            Log.w(logTag, "getStartIntent: no opened attachment!");
            return null;
        }

        Intent intent = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        intent.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(entity.getObjectId());
                file.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (entity instanceof BinderPage) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(entity.getObjectId());
                page.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }
        if (transaction != null) {
            // handleIntentExtras never reads "transaction"; it reaches the fragment only through
            // the arguments bundle built in onCreate.
            BinderTransactionVO transVO = new BinderTransactionVO();
            transVO.copyFrom(transaction);
            intent.putExtra("transaction", Parcels.wrap(transVO));
        }

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * start another instance of page view from a flow
     */
    public static Intent getStartIntent(Context context, BinderObject binder, BinderFlow flow, EntityBase entity) {
        if (binder == null) {
            Log.w(logTag, "getStartIntent: no binder object!");
            return null;
        }

        if (flow == null) {
            Log.w(logTag, "getStartIntent: no flow object!");
            return null;
        }

        if (entity == null) {
            // Currently only support BinderFileVO/BinderPageVO
            Log.w(logTag, "getStartIntent: no opened attachment!");
            return null;
        }

        Intent intent = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        intent.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(entity.getObjectId());
                file.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (entity instanceof BinderPage) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(entity.getObjectId());
                page.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }
        if (flow != null) {
            BinderFlowVO flowVO = new BinderFlowVO();
            flowVO.copyFrom(flow);
            // The "flow" key also makes onNewIntent relaunch the activity instead of applying the
            // extras to this instance.
            intent.putExtra("flow", Parcels.wrap(flowVO));
        }

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * start another instance of page view from todo
     */
    public static Intent getStartIntent(Context context, BinderObject binder, BinderTodo todo, EntityBase entity) {
        if (binder == null) {
            Log.w(logTag, "getStartIntent: no binder object!");
            return null;
        }

        if (todo == null) {
            Log.w(logTag, "getStartIntent: no todo object!");
            return null;
        }

        if (entity == null) {
            // Currently only support BinderFileVO/BinderPageVO
            Log.w(logTag, "getStartIntent: no opened attachment!");
            return null;
        }

        Intent intent = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        intent.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(entity.getObjectId());
                file.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (entity instanceof BinderPage) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(entity.getObjectId());
                page.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }
        if (todo != null) {
            BinderTodoVO todoVO = new BinderTodoVO();
            todoVO.copyFrom(todo);
            intent.putExtra("todo", Parcels.wrap(todoVO));
        }

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent getCommentAtPageStartIntent(Context context, BinderObject binder,
            BinderFolder binderFolder, EntityBase entity,
            Bundle callBackData) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }

        Intent intent = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        intent.putExtra("binderId", binder.getObjectId());
        // The folder is optional; when given, its full copy travels under "folder" alongside the
        // entity ids.
        if (binderFolder != null) {
            BinderFolderVO folder = new BinderFolderVO();
            folder.copyFrom(binderFolder);
            intent.putExtra("folder", Parcels.wrap(folder));
        }
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(entity.getObjectId());
                file.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (entity instanceof BinderPage) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(entity.getObjectId());
                page.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }
        // "autoEnableComment" is not read by handleIntentExtras; it reaches the fragment through
        // its arguments.
        boolean autoEnableComment = true;
        intent.putExtra("autoEnableComment", autoEnableComment);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // callBackData is merged last, so any key it shares with the extras above replaces them; a
        // "binderId" inside it would override the binder's id.
        if (callBackData != null)
            intent.putExtras(callBackData);

        return intent;
    }

    public static Intent getAnnotationAtPageStartIntent(Context context, BinderObject binder, EntityBase entity, boolean start_by_annotation_sdk) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }

        Intent intent = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        intent.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(entity.getObjectId());
                file.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (entity instanceof BinderPage) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(entity.getObjectId());
                page.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }
        boolean autoEnableComment = true;
        // Stored under "autoEnableAnno", the key handleIntentExtras consumes to open the
        // annotation tray.
        intent.putExtra("autoEnableAnno", autoEnableComment);
        intent.putExtra("caller_annotation_sdk", start_by_annotation_sdk);

        // When launched by the annotation SDK the transition animation is suppressed.
        if (start_by_annotation_sdk) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Builds a signing-view intent whose mode comes from stage, with an optional bundle merged at
     * the end.
     */
    public static Intent getSignAtPageStartIntent(Context context, BinderObject binder
            ,EntityBase entity,ViewSignStage stage,boolean start_by_annotation_sdk,boolean autoEnableComment,Bundle data) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }

        Intent intent = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        intent.putExtra("binderId", binder.getObjectId());
        // The key used here, entity_file or entity_page, later decides which startMySign variant
        // the fragment gets.
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(entity.getObjectId());
                file.setItemId(entity.getId());
                intent.putExtra("entity_file", Parcels.wrap(file));
            } else if (entity instanceof BinderPage) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(entity.getObjectId());
                page.setItemId(entity.getId());
                intent.putExtra("entity_page", Parcels.wrap(page));
            }
        }
        // Example: stage SIGN writes my_turn_to_sign=true; handleIntentExtras then calls
        // startMySign with toSignatureFile() for a file or toBinderPage() for a page. PREPARING
        // and VIEW only act when a file was passed.
        if (PagerActivity.ViewSignStage.PREPARING == stage) {
            intent.putExtra("continue_prep_sign", true);
        } else if (PagerActivity.ViewSignStage.SIGN == stage) {
            intent.putExtra("my_turn_to_sign", true);
        } else if (PagerActivity.ViewSignStage.VIEW == stage) {
            intent.putExtra("view_sign_file", true);
        }
        // Recorded regardless of its value so the fragment can read it from its arguments.
        intent.putExtra("caller_annotation_sdk", start_by_annotation_sdk);
        if (start_by_annotation_sdk) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        intent.putExtra("autoEnableComment", autoEnableComment);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Merged after all other extras, so data can override keys such as my_turn_to_sign or
        // binderId.
        if (data!=null) {
            intent.putExtras(data);
        }
        return intent;
    }
    /**
     * Opens the viewer so handleIntentExtras starts web-page editing on the entity's page.
     */
    public static Intent getEditAtPageStartIntent(Context context, BinderObject binder, EntityBase entity, boolean autoEditWebDoc) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }

        Intent intent = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        intent.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(entity.getObjectId());
                file.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (entity instanceof BinderPage) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(entity.getObjectId());
                page.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }
        // handleIntentExtras tests only whether this key is present, not its value.
        intent.putExtra("autoEditWebDoc", true);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent getAutoRecordingAtPageStartIntent(Context context, BinderObject binder, EntityBase entity) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }

        Intent intent = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        intent.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(entity.getObjectId());
                file.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (entity instanceof BinderPage) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(entity.getObjectId());
                page.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }
        boolean autoRecording = true;
        // "startRecording" is read by nothing in this activity; the fragment gets it through its
        // arguments.
        intent.putExtra("startRecording", autoRecording);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Takes a UserBinder, so the id comes from getBinderId, and no entity extra is added; the
     * fragment sees "binder-clip" and the optional folder.
     */
    public static Intent getBinderClipStartIntent(Context context, UserBinder binder, BinderFolder binderFolder) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }

        Intent intent = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        intent.putExtra("binderId", binder.getBinderId());
        intent.putExtra("binder-clip", true);
        if (binderFolder != null) {
            BinderFolderVO folder = new BinderFolderVO();
            folder.copyFrom(binderFolder);
            intent.putExtra("folder", Parcels.wrap(folder));
        }
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Android calls onResume after onNewIntent, so this can run twice for one intent; each branch
     * removes its key before or after acting, so the second pass finds nothing to repeat.
     */
    private void handleIntentExtras() {
        Intent intent = super.getIntent();
        if (intent == null) {
            return;
        }

        // A refresh rebuilds a page from the "entity" ids and jumps the fragment to it.
        if (intent.hasExtra("@pageview_refresh@") && intent.getBooleanExtra("@pageview_refresh@", false)) {
            BinderPage page = null;
            // For a file, a BinderFile is built from its ids and its first page becomes the jump
            // target; any other type leaves page null and skips the jump.
            Object entity = Parcels.unwrap(intent.getParcelableExtra("entity"));
            if (entity instanceof BinderPageVO) {
                BinderPageVO pageVO = (BinderPageVO) entity;
                page = new BinderPage();
                page.setId(pageVO.getItemId());
                page.setObjectId(pageVO.getObjectId());
            } else if (entity instanceof BinderFileVO) {
                BinderFileVO fileVO = (BinderFileVO) entity;
                BinderFile file = new BinderFile();
                file.setId(fileVO.getItemId());
                file.setObjectId(fileVO.getObjectId());
                page = file.getFirstPage();
            }

            if (page != null) {
                ((PagerFragmentImpl) pagerFragment).jumpToPage(page);
            }

            // Removed only inside the true branch, so a present but false refresh flag stays on
            // the intent.
            intent.removeExtra("@pageview_refresh@");
        }
        if (intent.hasExtra("autoEnableAnno")) {
            boolean autoEnableAnno = intent.getBooleanExtra("autoEnableAnno", false);
            // Removed before the fragment check, so the flag is dropped even when there is no
            // fragment to act on it.
            intent.removeExtra("autoEnableAnno");

            if (autoEnableAnno && pagerFragment != null) {
                ((PagerFragmentImpl) pagerFragment).switchToAnnotationTray(true);
            }
        }
        // Signing branches read the entity from the ARG_ENTITY_* keys written by
        // getSignAtPageStartIntent, converting a file with toSignatureFile and a page with
        // toBinderPage.
        if (intent.hasExtra("my_turn_to_sign")) {
            boolean b_my_turn_to_sign = intent.getBooleanExtra("my_turn_to_sign", false);
            intent.removeExtra("my_turn_to_sign");
            if (b_my_turn_to_sign && pagerFragment != null) {
                if (intent.hasExtra(ARG_ENTITY_FILE)) {
                    BinderFileVO binderFileVO = (BinderFileVO) Parcels.unwrap(intent.getParcelableExtra(ARG_ENTITY_FILE));
                    ((PagerFragmentImpl) pagerFragment).startMySign(binderFileVO.toSignatureFile());
                } else if (intent.hasExtra(ARG_ENTITY_PAGE)) {
                    BinderPageVO binderPageVO = (BinderPageVO) Parcels.unwrap(intent.getParcelableExtra(ARG_ENTITY_PAGE));
                    ((PagerFragmentImpl) pagerFragment).startMySign(binderPageVO.toBinderPage());
                }
            }
        }
        // Continuing preparation only handles a file; a page-only intent clears the flag and does
        // nothing.
        if (intent.hasExtra("continue_prep_sign")) {
            boolean b_continute_prep_sign = intent.getBooleanExtra("continue_prep_sign", false);
            intent.removeExtra("continue_prep_sign");
            if (b_continute_prep_sign && pagerFragment != null) {
				if (intent.hasExtra(ARG_ENTITY_FILE)) {
					BinderFileVO binderFileVO = (BinderFileVO) Parcels.unwrap(intent.getParcelableExtra(ARG_ENTITY_FILE));
					((PagerFragmentImpl) pagerFragment).startContinuePrepSign(binderFileVO.toSignatureFile());
				}
			}
        }
        // Viewing a signed file likewise needs ARG_ENTITY_FILE; without it the flag is cleared
        // with no call.
        if (intent.hasExtra("view_sign_file")) {
            boolean b_view_sign_file = intent.getBooleanExtra("view_sign_file", false);
            intent.removeExtra("view_sign_file");
            if (b_view_sign_file && pagerFragment != null) {
                if (intent.hasExtra(ARG_ENTITY_FILE)) {
                    BinderFileVO binderFileVO = (BinderFileVO) Parcels.unwrap(intent.getParcelableExtra(ARG_ENTITY_FILE));
                    ((PagerFragmentImpl) pagerFragment).startViewSignFile(binderFileVO.toSignatureFile());
                }
            }
        }
        // When this flag is present, the "entity" extra is read as a page, or a file's first page.
        if (intent.hasExtra("autoEditWebDoc")) {
            // The key is removed first so a later resume does not start editing again.
            intent.removeExtra("autoEditWebDoc");

            BinderPage page = null;
            // Here the value objects convert themselves with toBinderPage and toBinderFile instead
            // of being rebuilt by hand as in the refresh branch.
            Object entityObj = Parcels.unwrap(intent.getParcelableExtra("entity"));
            if (entityObj instanceof BinderPageVO) {
                BinderPageVO pageVO = (BinderPageVO) entityObj;
                page = pageVO.toBinderPage();
            } else if (entityObj instanceof BinderFileVO) {
                page = ((BinderFileVO) entityObj).toBinderFile().getFirstPage();
            }

            // An entity of neither type leaves page null, and editing is not started.
            if (page != null) {
                ((PagerFragmentImpl) pagerFragment).onWebPageEditStarted(page);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_page_detail);

        // On recreation the FragmentManager restores the fragment itself, so a new instance is
        // created only when there is no saved state, to avoid adding a second one.
        if (savedInstanceState == null) {
            Bundle args = null;
            pagerFragment = (AbsPagerFragment) Fragment.instantiate(this, PagerFragmentImpl.class.getName());
            Intent intent = getIntent();
            if (intent != null) {
                // All extras become the fragment's arguments, which is how keys this activity
                // never reads reach the fragment.
                args = intent.getExtras();
            }
            FragmentUtil.addFragment(getSupportFragmentManager(), pagerFragment, args, "PageView");
        } else {
            // After recreation the restored fragment is found by its container id and reassigned
            // to the field.
            pagerFragment = (AbsPagerFragment) FragmentUtil.findFragmentById(getSupportFragmentManager(),
                    R.id.layout_content_container);
        }
    }

    @Override
    protected boolean isAutoRotate() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate has set pagerFragment, so the fragment calls have a target.
        handleIntentExtras();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // handleIntentExtras reads getIntent(), so the new intent must be installed first or its
        // extras would be ignored.
        setIntent(intent);
        // An intent carrying "flow" is restarted as a fresh activity and this one finished; any
        // other intent is applied in place.
        if (intent == null || !intent.hasExtra("flow")) {
            handleIntentExtras();
        } else {
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first finishes any position comments, then closes an open comments view, and
        // swallows the press while editing.
        if (pagerFragment != null) {
            ((PagerFragmentImpl) pagerFragment).doneCreatePositionComments();

            if (((PagerFragmentImpl) pagerFragment).isCommentsViewShowing()) {
                ((PagerFragmentImpl) pagerFragment).hideCommentsView();
                return;
            } else if (pagerFragment.isEditingMode()) {
                return;
            }
        }
        // While recording is running the press is ignored and the activity stays open.
        if(!((PagerFragmentImpl) pagerFragment).isRecordingStarted())
            super.onBackPressed();
    }
}
