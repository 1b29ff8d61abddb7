package com.belrazo.sdk.appearance.model;

/**
 * The appearance of the meet screens.
 */
public class MeetAppearance extends Appearance {
}
