/*
 * Hosts the page pager screen. Static builders make launch intents whose extras name a binder,
 * optionally a file or page, and mode flags. On each resume or new intent the activity reads those
 * flags, removes them, and moves the pager fragment into comments, annotation, a sign flow or web
 * editing. The fragment is created once from the intent extras and found again in its container
 * after a recreation. Back presses go first to the fragment's comments view, edit mode or
 * recording, and only then to the default behaviour.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;

import org.parceler.Parcels;

public class PagerActivity extends MXActivity {
    /**
     * Created as a PagerFragmentImpl in onCreate, which the casts in processIntentActions and
     * onBackPressed rely on.
     */
    private AbsPagerFragment pagerFragment;
    /**
     * Within this class only the sign intent builder and the sign branches of processIntentActions
     * use these keys; every other builder puts its VO under "entity".
     */
    public static final String ARG_ENTITY_FILE = "entity_file";
    public static final String ARG_ENTITY_PAGE = "entity_page";

    /**
     * Chooses which single flag getSignAtPageStartIntent sets: PREPARING sets
     * "continue_prep_sign", SIGN sets "my_turn_to_sign", VIEW sets "view_sign_file".
     */
    public enum ViewSignStage {
                               PREPARING,
                               SIGN,
                               VIEW;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_page_detail);
        // On a first launch the fragment is created with the intent extras as its arguments; after
        // a recreation the FragmentManager has already restored it, so it is only looked up in the
        // content container to refill the field.
        if (savedInstanceState == null) {
            pagerFragment = (AbsPagerFragment) Fragment.instantiate(this, PagerFragmentImpl.class.getName());
            Bundle args = null;
            Intent i = getIntent();
            if (i != null) {
                // A missing intent leaves args null, so the fragment is added without arguments.
                args = i.getExtras();
            }
            FragmentUtil.addFragment(getSupportFragmentManager(), pagerFragment, args, "PageView");
        } else {
            pagerFragment = (AbsPagerFragment) FragmentUtil.findFragmentById(getSupportFragmentManager(), R.id.layout_content_container);
        }
    }

    @Override
    protected boolean isAutoRotate() {
        return true;
    }

    /**
     * A null binder throws IllegalArgumentException. The entity is stored under "entity" as a
     * BinderFileVO or BinderPageVO holding only its objectId and id, and a null or other entity
     * adds no entity extra. The builders below repeat this pattern and add their own mode flags.
     */
    public static Intent getStartIntent(Context context, BinderObject binder, EntityBase entity) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }

        // The target activity class comes from Navigator, not from this class directly.
        Intent i = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        i.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            // BinderFile is tested first, so a SignatureFile, which is a BinderFile subtype, also
            // lands in this branch.
            if (entity instanceof BinderFile) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setObjectId(entity.getObjectId());
                fileVO.setItemId(entity.getId());
                i.putExtra("entity", Parcels.wrap(fileVO));
            } else if (entity instanceof BinderPage) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setObjectId(entity.getObjectId());
                pageVO.setItemId(entity.getId());
                i.putExtra("entity", Parcels.wrap(pageVO));
            }
        }
        return i;
    }

    public static Intent getCommentAtPageStartIntent(Context context, BinderObject binder, BinderFolder folder, EntityBase entity) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }

        Intent i = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        i.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setObjectId(entity.getObjectId());
                fileVO.setItemId(entity.getId());
                i.putExtra("entity", Parcels.wrap(fileVO));
            } else if (entity instanceof BinderPage) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setObjectId(entity.getObjectId());
                pageVO.setItemId(entity.getId());
                i.putExtra("entity", Parcels.wrap(pageVO));
            }
        }
        // processIntentActions reads this the next time it runs and opens the pager's comments
        // once.
        i.putExtra("autoEnableComment", true);
        return i;
    }

    public static Intent getAnnotationAtPageStartIntent(Context context, BinderObject binder, EntityBase entity, boolean callFromAnnotationSDK) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }

        Intent i = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        i.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setObjectId(entity.getObjectId());
                fileVO.setItemId(entity.getId());
                i.putExtra("entity", Parcels.wrap(fileVO));
            } else if (entity instanceof BinderPage) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setObjectId(entity.getObjectId());
                pageVO.setItemId(entity.getId());
                i.putExtra("entity", Parcels.wrap(pageVO));
            }
        }
        // Read by processIntentActions to switch the fragment to its annotation tray.
        i.putExtra("autoEnableAnno", true);
        // callFromAnnotationSDK is stored as "caller_annotation_sdk" and, when true, also turns
        // off the launch animation through FLAG_ACTIVITY_NO_ANIMATION.
        i.putExtra("caller_annotation_sdk", callFromAnnotationSDK);
        if (callFromAnnotationSDK) {
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        return i;
    }

    public static Intent getSignAtPageStartIntent(Context context, BinderObject binder, EntityBase entity, ViewSignStage stage, boolean callFromAnnotationSDK) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        // Delegates to the String overload with the binder's objectId, after its own null check.
        return getSignAtPageStartIntent(context, binder.getObjectId(), entity, stage, callFromAnnotationSDK);
    }

    public static Intent getSignAtPageStartIntent(Context context, String binderId, EntityBase entity, ViewSignStage stage, boolean callFromAnnotationSDK) {
        // Rejects any binderId that StringUtils.isEmpty reports as empty. Unlike the other
        // builders, this one puts the VO under ARG_ENTITY_FILE or ARG_ENTITY_PAGE instead of
        // "entity", which is where the sign branches of processIntentActions look.
        if (StringUtils.isEmpty(binderId)) {
            throw new IllegalArgumentException("<binderId> must not be null!");
        }

        Intent i = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        i.putExtra("binderId", binderId);
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setObjectId(entity.getObjectId());
                fileVO.setItemId(entity.getId());
                i.putExtra(ARG_ENTITY_FILE, Parcels.wrap(fileVO));
            } else if (entity instanceof BinderPage) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setObjectId(entity.getObjectId());
                pageVO.setItemId(entity.getId());
                i.putExtra(ARG_ENTITY_PAGE, Parcels.wrap(pageVO));
            }
        }

        // A null stage sets none of the three flags, so no sign flow starts for this intent.
        // Example: stage SIGN with a SignatureFile gives "binderId", ARG_ENTITY_FILE and
        // "my_turn_to_sign"=true, and the next pass calls startMySign with the VO turned back into
        // a SignatureFile.
        if (stage == ViewSignStage.PREPARING) {
            i.putExtra("continue_prep_sign", true);
        } else if (stage == ViewSignStage.SIGN) {
            i.putExtra("my_turn_to_sign", true);
        } else if (stage == ViewSignStage.VIEW) {
            i.putExtra("view_sign_file", true);
        }

        i.putExtra("caller_annotation_sdk", callFromAnnotationSDK);
        if (callFromAnnotationSDK) {
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        return i;
    }

    /**
     * For "autoEditWebDoc", processIntentActions edits the page, or a file's first page.
     */
    public static Intent getEditAtPageStartIntent(Context context, BinderObject binder, EntityBase entity, boolean callFromAnnotationSDK) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }

        Intent i = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        i.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setObjectId(entity.getObjectId());
                fileVO.setItemId(entity.getId());
                i.putExtra("entity", Parcels.wrap(fileVO));
            } else if (entity instanceof BinderPage) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setObjectId(entity.getObjectId());
                pageVO.setItemId(entity.getId());
                i.putExtra("entity", Parcels.wrap(pageVO));
            }
        }
        i.putExtra("autoEditWebDoc", true);

        return i;
    }

    public static Intent getAutoRecordingAtPageStartIntent(Context context, BinderObject binder, EntityBase entity) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }

        Intent i = new Intent(context, Navigator.getActivity(Navigator.PAGER_ACTIVITY));
        i.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setObjectId(entity.getObjectId());
                fileVO.setItemId(entity.getId());
                i.putExtra("entity", Parcels.wrap(fileVO));
            } else if (entity instanceof BinderPage) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setObjectId(entity.getObjectId());
                pageVO.setItemId(entity.getId());
                i.putExtra("entity", Parcels.wrap(pageVO));
            }
        }
        i.putExtra("startRecording", true);
        return i;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so each flag it handles is removed from the intent; the action
        // then happens once and not again each time the user returns to the screen.
        processIntentActions();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because processIntentActions reads getIntent and would
        // otherwise still see the launch intent.
        setIntent(intent);
        processIntentActions();
    }

    private void processIntentActions() {
        Intent intent = super.getIntent();
        if (intent != null) {

            // Each block checks its own flag on its own, so an intent carrying several would run
            // them in this order: comments, annotation, sign, continue preparing, view signed
            // file, web edit.
            if (intent.hasExtra("autoEnableComment")) {
                boolean bSwitchToComments = intent.getBooleanExtra("autoEnableComment", false);
                // Removed before acting, so the flag is used up even when pagerFragment is null
                // and the comments view is not opened.
                intent.removeExtra("autoEnableComment");
                if (bSwitchToComments && pagerFragment != null) {
                    ((PagerFragmentImpl)pagerFragment).onPageCommentsClick(null);
                }
            }
            if (intent.hasExtra("autoEnableAnno")) {
                boolean bSwitchToAnnotation = intent.getBooleanExtra("autoEnableAnno", false);
                intent.removeExtra("autoEnableAnno");
                if (bSwitchToAnnotation && pagerFragment != null) {
                    ((PagerFragmentImpl)pagerFragment).switchToAnnotationTray(true);
                }
            }
            if (intent.hasExtra("my_turn_to_sign")) {
                boolean bSwitchToSign = intent.getBooleanExtra("my_turn_to_sign", false);
                intent.removeExtra("my_turn_to_sign");
                if (bSwitchToSign && pagerFragment != null) {
                    // The file key wins when both are present. A file VO becomes a SignatureFile
                    // and a page VO becomes a BinderPage; with neither key, nothing starts.
                    if (intent.hasExtra(ARG_ENTITY_FILE) ) {
                        BinderFileVO binderFileVO = Parcels.unwrap(intent.getParcelableExtra(ARG_ENTITY_FILE));
                        ((PagerFragmentImpl)pagerFragment).startMySign(binderFileVO.toSignatureFile());
                    } else if (intent.hasExtra(ARG_ENTITY_PAGE)) {
                        BinderPageVO binderPageVO = Parcels.unwrap(intent.getParcelableExtra(ARG_ENTITY_PAGE));
                        ((PagerFragmentImpl)pagerFragment).startMySign(binderPageVO.toBinderPage());
                    }
                }
                intent.removeExtra("my_turn_to_sign");
            }

            // Only a file entity is handled here; a PREPARING intent built with a page drops the
            // flag without starting anything.
            if (intent.hasExtra("continue_prep_sign")) {
                boolean bContinuePrep = intent.getBooleanExtra("continue_prep_sign", false);
                if (bContinuePrep && pagerFragment != null) {
                    if (intent.hasExtra(ARG_ENTITY_FILE) ) {
                        BinderFileVO binderFileVO = Parcels.unwrap(intent.getParcelableExtra(ARG_ENTITY_FILE));
                        ((PagerFragmentImpl)pagerFragment).startContinuePrepSign(binderFileVO.toSignatureFile());
                    }

                }
                intent.removeExtra("continue_prep_sign");
            }

            if (intent.hasExtra("view_sign_file")) {
                boolean bContinuePrep = intent.getBooleanExtra("view_sign_file", false);
                if (bContinuePrep && pagerFragment != null) {
                    if (intent.hasExtra(ARG_ENTITY_FILE) ) {
                        BinderFileVO binderFileVO = Parcels.unwrap(intent.getParcelableExtra(ARG_ENTITY_FILE));
                        ((PagerFragmentImpl)pagerFragment).startViewSignFile(binderFileVO.toSignatureFile());
                    }

                }
                intent.removeExtra("view_sign_file");
            }

            // Unlike the sign branches, this reads the VO from "entity", as
            // getEditAtPageStartIntent stores it. A value of any other type, or a file whose
            // getFirstPage returns null, leaves binderPage null and no editing starts.
            if (intent.hasExtra("autoEditWebDoc")) {
                intent.removeExtra("autoEditWebDoc");
                BinderPage binderPage = null;
                Object vo = Parcels.unwrap(intent.getParcelableExtra("entity"));
                if (vo instanceof BinderPageVO) {
                    binderPage = ((BinderPageVO) vo).toBinderPage();
                } else if (vo instanceof BinderFileVO) {
                    binderPage = ((BinderFileVO) vo).toBinderFile().getFirstPage();
                }
                if (binderPage != null) {
                    ((PagerFragmentImpl)pagerFragment).onWebPageEditStarted(binderPage);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (pagerFragment != null) {
            // An open comments view takes the back press and is only closed, so leaving the screen
            // needs a second press.
            if (((PagerFragmentImpl)pagerFragment).isCommentsViewShowing()) {
                ((PagerFragmentImpl)pagerFragment).hideCommentsView();
                return;
            }
            if (pagerFragment.isEditingMode()) {
                // do not handle back key in edit mode.
                return;
            }
        }
        if (((PagerFragmentImpl)pagerFragment).isRecordingStarted()) {
            // do not handle back key when recording.
            return;
        }

        // Reached only when no comments view, edit mode or recording has taken the back press.
        super.onBackPressed();
    }

}
