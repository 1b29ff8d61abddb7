package com.belrazo.binder.ui.meet;

/**
 * The sharing area of a live meet: the page, screen or whiteboard being shared, with its
 * annotation tools, as AbsLiveSharingFragment shows it.
 */
public class LiveSharingFragment extends AbsLiveSharingFragment {
}
