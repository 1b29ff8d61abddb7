package com.belrazo.binder.ui.teams.profile;

/**
 * A team's profile shown in the right pane of a two-pane tab; its members open through the
 * OnTeamProfileListener of the tab.
 */
public class EmbedTeamProfileFragment extends TeamProfileFragment {
}
