/*
 * Routes a notification intent to an app action chosen by the action key string in its extras.
 * process reads that key and tests it against several separate if-chains: chat keys go to
 * openChat, task keys to openTodo, and the MVA, BIA, CIA and TIA keys are gated by the static
 * bSDKBuild flag. openChat reads the board id and passes it to a listener registered on
 * MXUICustomizer, or to MXChatManager when no listener is set. processCallingUI is a narrower
 * entry point that acts only on the MIA key.
 */
package com.belrazo.integration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.sdk.MXException;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.sdk.MXChatManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MXNotificationHandler {
    private static Logger logger = LoggerFactory.getLogger(MXNotificationHandler.class);

    /**
     * Public, static and mutable, so every call to process sees the same value. While it is true,
     * which is the default, the MVA, BIA, CIA and TIA keys are only logged and never reach their
     * handlers.
     */
    public static boolean bSDKBuild = true;

    /**
     * Extras key whose string value selects the action in both process and processCallingUI.
     */
    public static final String ACTION_LOC_KEY = "action_loc_key";
    /**
     * Extras key for the binder id that openChat needs; if it is missing or empty, openChat does
     * nothing.
     */
    public static final String BOARD_ID = "board_id";

    /**
     * Private, so the class is used only through its static methods.
     */
    private MXNotificationHandler() {
    }

    /**
     * Unlike process, there is no null check on intent, so a null intent throws a
     * NullPointerException at getExtras.
     */
    public static void processCallingUI(Context context, Intent intent) {
        logger.debug("processCallingUI");
        Bundle extras = intent.getExtras();
        // Without extras there is no action key, so the method returns without logging an error,
        // as process would.
        if (extras == null) {
            return;
        }

        String loc_key = extras.getString(ACTION_LOC_KEY);
        if ("MIA".equals(loc_key)) {
            onMIA(context, extras);
        }
    }

    /**
     * Dispatches a notification intent by its action key.
     */
    public static void process(Context context, Intent intent) {
        logger.debug("process(), intent: " + intent);
        if (intent == null) {
            logger.error("process() invalid intent!");
            return;
        }
        Bundle extras = intent.getExtras();
        logger.debug("process(), extras = " + extras);
        if (extras == null) {
            logger.error("process(), extras = null");
            return;
        }

        // getString returns null when the key is absent. Every comparison puts the literal first,
        // so a null key matches no branch and no action runs.
        String loc_key = extras.getString(ACTION_LOC_KEY);
        // The chains below are separate if statements, but a key can equal only one literal, so at
        // most one branch runs per call. For example, "BCA" matches nothing until the chain that
        // starts with BCA, which calls openChat.
        if ("MIA".equals(loc_key)) {
            onMIA(context, extras);
        } else if ("MVA".equals(loc_key))
            if (bSDKBuild) {
                logger.debug("process(), should not have MVA");
            } else {
                onMVA(context, extras);
            }
        // With no braces, the first else pairs with the bSDKBuild test and the following else-if
        // pairs with the BIA test. Adding braces must keep that pairing.
        if ("BIA".equals(loc_key))
            if (bSDKBuild) {
                logger.debug("process(), should not have BIA");
            } else {
                onBIA(context, extras);
            }
        else if ("CIA".equals(loc_key))
            if (bSDKBuild) {
                logger.debug("process(), should not have CIA");
            } else {
                onCIA(context, extras);
            }
        if ("TIA".equals(loc_key))
            if (bSDKBuild) {
                logger.debug("process(), should not have TIA");
            } else {
                onTIA(context, extras);
            }
        // BDA, CDA and CLA need no action here
        if ("BDA".equals(loc_key)) {
        } else if ("CDA".equals(loc_key)) {
        } else if ("BJA".equals(loc_key))
            openChat(context, extras);
        else if ("BLA".equals(loc_key))
            openChat(context, extras);
        else if ("CLA".equals(loc_key)) {}
        // Each of these board keys calls openChat with the same extras, so each relies on board_id
        // being present.
        if ("BCA".equals(loc_key)) {
            openChat(context, extras);
        } else if ("BAA".equals(loc_key)) {
            openChat(context, extras);
        } else if ("BFA".equals(loc_key)) {
            openChat(context, extras);
        } else if ("BFDA".equals(loc_key)) {
            openChat(context, extras);
        } else if ("BPA".equals(loc_key)) {
            openChat(context, extras);
        } else if ("BVA".equals(loc_key)) {
            openChat(context, extras);
        } else if ("BMA".equals(loc_key))
            openChat(context, extras);
        else if ("BNA".equals(loc_key)) {
            openChat(context, extras);
        }else if ("BEA".equals(loc_key)) {
            openChat(context, extras);
        }
        if ("PA".equals(loc_key)) {
            openChat(context, extras);
        } else if ("PDA".equals(loc_key)) {
            openChat(context, extras);
        } else if ("PCA".equals(loc_key)) {
            openChat(context, extras);
        } else if ("PAA".equals(loc_key)) {
            openChat(context, extras);
        }
        // Each task key goes to openTodo with the unchanged extras.
        if ("TCRA".equals(loc_key)) {
            openTodo(context, extras);
        } else if ("TUPA".equals(loc_key)) {
            openTodo(context, extras);
        } else if ("TDLA".equals(loc_key)) {
            openTodo(context, extras);
        } else if ("TASA".equals(loc_key)) {
            openTodo(context, extras);
        } else if ("TDDA".equals(loc_key)) {
            openTodo(context, extras);
        } else if ("TCPA".equals(loc_key)) {
            openTodo(context, extras);
        } else if ("TCMA".equals(loc_key)) {
            openTodo(context, extras);
        } else if ("TATA".equals(loc_key)) {
            openTodo(context, extras);
        } else if ("TRMA".equals(loc_key)) {
            openTodo(context, extras);
        } else if ("TRPA".equals(loc_key)) {
            openTodo(context, extras);
        }
    }

    private static void openTodo(Context context, Bundle extras) {
    }

    private static void openChat(Context context, Bundle extras) {
        logger.debug("openChat(), " + extras );
        String binderId = extras.getString(BOARD_ID);
        // TextUtils.isEmpty treats both null and "" as empty, so a missing board id ends the call
        // here.
        if (TextUtils.isEmpty(binderId)) {
            logger.error("openChat(), binder id is empty");
            return;
        }
        // When a listener is registered, it gets the binder id with an empty Bundle and
        // MXChatManager is not called.
        if (MXUICustomizer.getOpenChatEventListener() != null) {
            Bundle args = new Bundle();
            MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(binderId, args);
        } else {
            logger.warn("openChat(), callback listener is null!");
            try {
                // If the account manager is not valid, the exception is caught and only printed,
                // so no chat opens and nothing is thrown to the caller.
                MXChatManager.getInstance().openChat(binderId, null);
            } catch (MXException.AccountManagerIsNotValid accountManagerIsNotValid) {
                accountManagerIsNotValid.printStackTrace();
            }
        }
    }

    private static void onTIA(Context context, Bundle extras) {
    }

    private static void onCIA(Context context, Bundle extras) {
    }

    private static void onBIA(Context context, Bundle extras) {
    }

    private static void onMIA(Context context, Bundle extras) {
    }

    private static void onMVA(Context context, Bundle extras) {
    }

    private static boolean isPushNotification(Intent intent) {
        // True whenever the key exists, whatever its value.
        return intent != null && intent.hasExtra("is_notification");
    }

}
