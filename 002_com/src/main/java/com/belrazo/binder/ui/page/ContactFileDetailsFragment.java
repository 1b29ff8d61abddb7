/*
 * Shows a contact card stored as a binder file. The file's URL is read from the fragment arguments
 * and loaded by a ContactFileLoadTask on a thread pool. The parsed VCard returns through
 * VCardLoadCallback into showContact, which fills the avatar, name, organization, phone, email and
 * address views. The VCard is then kept so the action bar's save button can store it. The views
 * must be bound in onViewCreated before the load starts, because showContact writes into them.
 */
package com.belrazo.binder.ui.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.task.ContactFileLoadTask;
import com.belrazo.binder.ui.util.ContactFileUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.util.List;

import org.parceler.Parcels;

public class ContactFileDetailsFragment extends MXFragment implements SimpleBarConfigurationFactory, View.OnClickListener {

    private MXAvatarImageView avatarView;
    private ImageView bigAvatarView;
    private TextView nameView;
    private TextView statusView;
    private LinearLayout phonesContainer;
    private LinearLayout emailsContainer;
    private LinearLayout addressContainer;
    private ProgressBar progressBar;
    private BinderFile binderFile;
    private VCard vCard;
    private ContactFileLoadTask loadTask;

    /**
     * Does nothing when there is no file, no original resource or no path. In those cases the
     * progress bar stays as the layout left it.
     */
    private void loadContactFile() {
        if (binderFile == null) {
            return;
        }
        BinderResource resource = binderFile.getOriginalResource();
        if (resource == null) {
            return;
        }
        String url = resource.getPath();
        if (url == null) {
            return;
        }
        // Content length is compared in bytes: 70000 gives true and 64000 gives false. The flag is
        // handed to the task unchanged.
        boolean isBig = resource.getContentLength() > 64000L;
        loadTask = new ContactFileLoadTask(isBig, new VCardLoadCallback(this));
        // Runs on the shared thread pool rather than the default serial executor, so it does not
        // wait behind other AsyncTasks. The task is kept so onDestroy can cancel it.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Entry point for VCardLoadCallback. A null card is ignored.
     */
    final void showContact(VCard vcard) {
        if (vcard == null) {
            return;
        }
        // Activity.isDestroyed exists only from API 17, so older devices skip this guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getActivity().isDestroyed()) {
            return;
        }

        // Kept for saveContact, which does nothing until this is set.
        vCard = vcard;

        String fullName = "";
        FormattedName name = vcard.getFormattedName();
        if (name != null) {
            fullName = name.getValue();
        }

        String firstName = "", lastName = "";
        StructuredName sName = vcard.getStructuredName();
        if (sName != null) {
            firstName = sName.getGiven();
            lastName = sName.getFamily();
        }

        // Only the first photo is used. When it has data, the raw bytes go to the small avatar and
        // a decoded bitmap to the large view. Otherwise the avatar gets no picture and falls back
        // to initials.
        List<Photo> photos = vcard.getPhotos();
        if (photos != null && !photos.isEmpty() && photos.get(0).getData() != null) {
            Photo photo = photos.get(0);
            byte[] data = photo.getData();
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (avatarView != null) {
                // Initials come from the structured given and family names, not the formatted
                // name. Both are empty strings when the card has no structured name.
                avatarView.setImageByte(data, UserNameUtil.getInitials(firstName, lastName));
            }
            if (bigAvatarView != null) {
                bigAvatarView.setImageBitmap(bm);
            }
        } else {
            if (avatarView != null) {
                avatarView.setAvatarPicture(null, UserNameUtil.getInitials(firstName, lastName));
            }
        }

        if (nameView != null) {
            nameView.setText(fullName);
        }

        Organization org = vcard.getOrganization();
        if (org != null) {
            List<String> org_strs = org.getValues();
            // Only the first organization value is shown, as the status line.
            if (org_strs != null && !org_strs.isEmpty() && statusView != null) {
                statusView.setText(org_strs.get(0).toString());
            }
        }

        List<Telephone> phones = vcard.getTelephoneNumbers();
        if (phones != null) {
            String title = "";
            for (Telephone p : phones) {
                // Phones without any type are skipped entirely, unlike emails and addresses, which
                // fall back to Other.
                if (p.getTypes() == null || p.getTypes().size() <= 0) {
                    continue;
                }
                // Only the first listed type picks the label. A number typed HOME then CELL is
                // labelled Home.
                if (p.getTypes().get(0) == TelephoneType.CELL) {
                    title = getString(R.string.Phone);
                } else if (p.getTypes().get(0) == TelephoneType.WORK) {
                    title = getString(R.string.Work_phone);
                } else if (p.getTypes().get(0) == TelephoneType.HOME) {
                    title = getString(R.string.Home_);
                } else {
                    title = getString(R.string.Other);
                }
                addContactRow(phonesContainer, title, p.getText());
            }
        }


        List<Email> emails = vcard.getEmails();
        if (emails != null) {
            String title = "";
            for (Email p : emails) {
                List<EmailType> types = p.getTypes();
                // A missing or empty type list becomes null, so the chain below falls to Other.
                EmailType type = types == null || types.isEmpty() ? null : types.get(0);
                if (type == EmailType.HOME) {
                    title = getString(R.string.Home_);
                } else if (type == EmailType.WORK) {
                    title = getString(R.string.Work);
                } else {
                    title = getString(R.string.Other);
                }
                addContactRow(emailsContainer, title, p.getValue());
            }
        }

        List<Address> addresses = vcard.getAddresses();
        if (addresses != null) {
            String title = "";
            for (Address p : addresses) {
                List<AddressType> types = p.getTypes();
                AddressType type = types == null || types.isEmpty() ? null : types.get(0);
                if (type == AddressType.HOME) {
                    title = getString(R.string.Home_);
                } else if (type == AddressType.WORK) {
                    title = getString(R.string.Work);
                } else {
                    title = getString(R.string.Other);
                }
                // Only the street part of each address is shown. Rows are appended in the card's
                // list order.
                addContactRow(addressContainer, title, p.getStreetAddress());
            }
        }
        // Hidden only after a non-null card has reached this point.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void addContactRow(ViewGroup container, String title, String value) {

        // Each row is a fresh copy of the item layout, with title and value filled in when those
        // views are found.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_contact_item, null, false);
        TextView titleTV = (TextView) view.findViewById(R.id.tv_title);
        TextView valueTV = (TextView) view.findViewById(R.id.tv_value);
        if (titleTV != null) {
            titleTV.setText(title);
        }
        if (valueTV != null) {
            valueTV.setText(value);
        }
        container.addView(view);
    }

    private void saveContact() {
        if (vCard == null) {
            return;
        }
        ContactFileUtil.saveContact(getActivity(), vCard);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments binderFile stays null, and loadContactFile then returns at once.
        if (getArguments() != null) {
            // Expects a Parceler-wrapped BinderFileVO under the key "BinderFileVO".
            BinderFileVO binderFileVO = Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
            binderFile = binderFileVO.toBinderFile();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in mRootView, which onViewCreated uses for every lookup.
        mRootView = inflater.inflate(R.layout.fragment_contact_file_details, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = (ProgressBar) mRootView.findViewById(R.id.progress);
        avatarView = (MXAvatarImageView) mRootView.findViewById(R.id.iv_avatar);
        bigAvatarView = (ImageView) mRootView.findViewById(R.id.iv_big_avatar);

        nameView = (TextView) mRootView.findViewById(R.id.tv_name);
        statusView = (TextView) mRootView.findViewById(R.id.tv_status);
        phonesContainer = (LinearLayout) mRootView.findViewById(R.id.layout_phones);
        emailsContainer = (LinearLayout) mRootView.findViewById(R.id.layout_emails);
        addressContainer = (LinearLayout) mRootView.findViewById(R.id.layout_address);

        // Started only after all the target views are bound.
        loadContactFile();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // Passing true lets a running task's thread be interrupted.
            loadTask.cancel(true);
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean landscape) {
        // Sets the bar title, a default back button and a "Save contact" right button.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Contact_Details);
                actionBar.showDefaultBackButton(R.string.Back);
                actionBar.showRightButtonAsNormal(R.string.Save_contact);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The right text button saves the loaded card and the left one closes the page.
        if (id == R.id.btn_right_text) {
            saveContact();
        } else if (R.id.btn_left_text == id) {
            onClose();
        }
    }

    protected void onClose() {
        // Closing is passed to UIDevice with the hosting activity.
        UIDevice.destroyAdaptiveUI(getActivity());
    }
}
