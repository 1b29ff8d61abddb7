/*
 * Landing screen with a swipeable story pager, sign-in and sign-up buttons, and a ViewFlipper
 * whose child 1 holds the signup form and child 2 the login form. It takes the shared user-profile
 * service in onAttach and sets itself as listener, so a login result reported to it closes the HUD
 * and, on success, opens invite contacts. Page changes keep the pager off its placeholder ends and
 * refresh the indicator dots. Activity results are forwarded by hand to whichever form the flipper
 * is showing.
 */
package com.belrazo.binder.landingpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.animation.FlipperAnimator;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.UserProfileListener;
import com.belrazo.binder.board.UserProfileService;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.ProgressHud;

public class LandingPageFragment extends QueuedFragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener, UserProfileListener {

    private ViewPager pager;
    private GuidePagerAdapter pagerAdapter;
    private ImageView[] dotViews;
    private ViewFlipper flipper;
    protected UserProfileService loginPresenter = null;
    /**
     * Found in onViewCreated by layout id and used only to forward activity results.
     */
    private LoginFragment loginFragment;
    private SignupFragment signupFragment;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loginPresenter = ApplicationDelegate.getClient().getUserProfileService();
        // Cleaned up and cleared in onDestroy, alongside the views the adapter registered.
        loginPresenter.setListener(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_landing_page, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView signInBtn = (TextView) view.findViewById(R.id.btn_login);
        signInBtn.setOnClickListener(this);

        TextView signUpBtn = (TextView) view.findViewById(R.id.btn_signup);
        // The sign-up button may be missing from the layout; the sign-in button may not.
        if (signUpBtn != null) {
            signUpBtn.setOnClickListener(this);
        }

        LinearLayout groupView = (LinearLayout) view.findViewById(R.id.viewGroup);
        // One dot per child of the indicator layout, indexed directly by pager position in
        // updateDots.
        dotViews = new ImageView[groupView.getChildCount()];
        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i] = (ImageView)groupView.getChildAt(i);
        }

        pager = (ViewPager) view.findViewById(R.id.vp_pages);
        // One page is kept alive on each side of the current one, so at most three are
        // instantiated.
        pager.setOffscreenPageLimit(1);

        int pageMargin = getResources().getDimensionPixelSize(R.dimen.guide_page_margin);
        pager.setPageMargin(pageMargin);
        pager.setOnPageChangeListener(this);

        pagerAdapter = new GuidePagerAdapter(getActivity());
        pager.setAdapter(pagerAdapter);
        // Starts on position 1, the first story page, because 0 is an empty placeholder.
        pager.setCurrentItem(1);

        flipper = (ViewFlipper) view.findViewById(R.id.flipper);
        signupFragment = (SignupFragment) FragmentUtils.findFragment(getChildFragmentManager(), R.id.signup_fragment);
        loginFragment = (LoginFragment) FragmentUtils.findFragment(getChildFragmentManager(), R.id.login_fragment);
    }

    @Override
    public void onDestroy() {
        if (loginPresenter != null) {
            loginPresenter.cleanup();
            loginPresenter = null;
        }
        // Frees the story views GuidePagerAdapter registered under this adapter.
        ViewRecycler.releaseViews(pagerAdapter);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int viewId= v.getId();
        if (R.id.btn_signup == viewId) {
            showSignupPage();
        } else if (R.id.btn_login == viewId) {
            showLoginPage();
        }
    }

    protected void showLoginPage() {
        if(flipper != null) {
            // Index 2 matches the child read next, whose email field takes focus; showSignupPage
            // does the same with child 1 and the first-name field.
            FlipperAnimator.flip(flipper, FlipperAnimator.Direction.RIGHT_LEFT, 2, 200L);
            EditText emailField = (EditText) flipper.getChildAt(2).findViewById(R.id.edt_email);
            emailField.requestFocus();
        }
    }

    protected void showSignupPage() {
        if(flipper != null) {
            FlipperAnimator.flip(flipper, FlipperAnimator.Direction.RIGHT_LEFT, 1, 200L);
            EditText firstNameField = (EditText) flipper.getChildAt(1).findViewById(R.id.edit_firstname);
            firstNameField.requestFocus();
        }
    }

    @Override
    public void onLogoutSucceeded() {

    }

    @Override
    public void onLogoutFailed(int errorCode, String message) {

    }

    @Override
    public void onUpdateEmailFailed(int errorCode, String message) {

    }

    @Override
    public void onPictureUpdated(String picURL, String iconUrl, long expirationTs) {

    }

    @Override
    public void onResendSucceeded() {
        ProgressHud.dismiss2();
        SignedOutActivity.launchInviteContacts(getActivity());
    }

    @Override
    public void onResendFailed(int errorCode, String message) {
        ProgressHud.dismiss2();
    }

    @Override
    public void onJoinSucceeded() {
        // A join success shows the upgrade-required message and nothing else.
        MXAlertDialog.showSimpleMessage(getActivity(), getString(R.string.Application_Need_Upgrade), null);
    }

    @Override
    public void onCapLoaded(UserProfile userProfile) {

    }

    @Override
    public void onJoinFailed(int errorCode, String message) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // the first and last pages are placeholders, bounce back to the nearest story page
        if(position == 0) {
            // With six positions, landing on 0 moves to 1 and landing on 5 moves to 4; each move
            // calls onPageSelected again for the new page.
            pager.setCurrentItem(position + 1);
        } else if (position == (pagerAdapter.getCount() - 1)) {
            pager.setCurrentItem(position - 1);
        }

        // Uses the pager's current item after any correction rather than the position passed in.
        updateDots(pager.getCurrentItem());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void updateDots(int curPos) {
        // dotViews is null until onViewCreated has run.
        if (dotViews == null) {
            return;
        }

        // For curPos 2, dot 2 gets the selected image and every other dot the plain one.
        for (int i = 0; i < dotViews.length; i++) {
            dotViews[curPos].setImageResource(R.drawable.dot_selected);
            if (curPos != i)
                dotViews[i].setImageResource(R.drawable.dot);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flipper != null) {
            // The displayed child picks the receiver: 1 goes to the signup fragment, 2 to the
            // login fragment, anything else is dropped.
            int index = flipper.getDisplayedChild();
            if (index == 1) {
                if (signupFragment != null) {
                    signupFragment.onActivityResult(requestCode, resultCode, data);
                }
            } else if (index == 2) {
                if (loginFragment != null) {
                    loginFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
}
