/*
 * Declares no members of its own and only extends CallEvents.
 */
package com.belrazo.sdk2.call;

public interface CallEventListener extends CallEvents {
}
