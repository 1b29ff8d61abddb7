package com.belrazo.sdk.chat.controller;

/**
 * This is the search controller of one chat: the listeners of its search results.
 */
public interface ChatSearchController extends BaseSearchController {
}
