/*
 * Exports phone contacts as vCard files in the app's temp folder and opens vCards in a viewer.
 * getContactFilePath takes a picked contact uri, asks the contacts provider for that contact's
 * vCard, parses it with ez-vcard, shrinks a large photo and writes the card to <name>.vcf. If any
 * of those steps throws, writeContactToFile rebuilds a simpler card from provider rows using the
 * same cursor. saveContact writes a given VCard and hands it to an app that views text/x-vcard.
 * Files are named from the contact's formatted name, so contacts with the same name share one
 * file.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.util.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.parameter.VCardParameters;
import ezvcard.property.Address;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.Role;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ContactFileUtil {
    private static String logTag = ContactFileUtil.class.getCanonicalName();

    /**
     * Only the last path segment of name is kept, so "a/b.vcf" becomes <temp folder>/b.vcf.
     */
    private static String getTempFilePath(String name) {
        return ApplicationDelegate.getTempFolder() + File.separator + new File(name).getName();
    }

    /**
     * A null card is ignored. A failed write is only printed, and the viewer is still started with
     * the file's uri.
     */
    public static void saveContact(Activity activity, final VCard vcf) {
        if (vcf == null) {
            return;
        }

        String name = vcf.getFormattedName().getValue() + ".vcf";

        String filePath = getTempFilePath(name);
        File file = new File(filePath);

        try {
            vcf.write(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (filePath == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUriParser.fileToUri(activity, file), "text/x-vcard");
        // On Android N and later the viewer is granted read and write access to the uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        activity.startActivity(intent);

    }

    /**
     * Returns the path of the written .vcf, or null when the query gives no cursor or no rows. The
     * cursor stays open through the catch block because the fallback reads its first row; it is
     * closed only afterwards.
     */
    public static String getContactFilePath(Context context, Uri uri) {
        String filePath = null;
        ContentResolver reContentResolverol = context.getContentResolver();
        Cursor cursor = null;

        cursor = reContentResolverol.query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
            AssetFileDescriptor fd;
            // input stream from the descriptor 
            try {
                fd = reContentResolverol.openAssetFileDescriptor(vcardUri, "r");
                FileInputStream fis = fd.createInputStream();
                // The buffer is sized from the descriptor's declared length and filled by a single
                // read call.
                byte[] buf = new byte[(int) fd.getDeclaredLength()];
                fis.read(buf);
                String VCardStr = new String(buf);
                // Only the first card in the text is used.
                VCard card = Ezvcard.parse(VCardStr).first();
                filePath = card.getFormattedName().getValue() + ".vcf";
                filePath = getTempFilePath(filePath);

                List<Photo> photos = card.getPhotos();
                if (photos != null && !photos.isEmpty()) {
                    Photo photo = photos.get(0);
                    ImageType type = photo.getContentType();
                    byte[] bytes = photo.getData();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // A photo larger than 360 pixels in either dimension is passed to
                    // ImageUtil.zoomImage with 360 by 360 and re-encoded under its original
                    // content type; smaller photos are written unchanged.
                    if (bitmap.getWidth() > 360 || bitmap.getHeight() > 360) {
                        Bitmap resized = ImageUtil.zoomImage(bitmap, 360, 360);
                        photo.setData(ImageUtil.bitmap2Bytes(resized), type);
                        if (resized != null)
                            resized.recycle();
                    }
                    if (bitmap != null)
                        bitmap.recycle();
                }
                // Passing false truncates any existing file of the same name.
                FileOutputStream fos = new FileOutputStream(filePath, false);
                card.write(fos);
                fos.close();

                Log.d(logTag, VCardStr);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(logTag, "Upload contact error:", e);
                // while error occurs revert back to the old way
                filePath = writeContactToFile(context, cursor);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return filePath;
    }

    /**
     * Builds a vCard from the contacts provider for the contact on the cursor's current row, so
     * the cursor must already be positioned on a row. Writes it to <display name>.vcf in the temp
     * folder and returns that path whether or not the write succeeded.
     */
    public static String writeContactToFile(Context context, Cursor cursor) {
        String contactId = null;
        ContentResolver resolver = context.getContentResolver();
        int contactIdIndex = 0;
        int nameIndex = 0;

        int phoneNumberIndex = 0;
        int phoneNumTypeIndex = 0;

        int emailIndex = 0;
        int emailTypeIndex = 0;

        int addrIndex = 0;
        int addrTypeIndex = 0;

        // The column indexes stay 0 when the cursor is empty.
        if (cursor.getCount() > 0) {
            contactIdIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            nameIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
        }

        VCard vcf = new VCard();

        contactId = cursor.getString(contactIdIndex);
        String name = cursor.getString(nameIndex);
        // The whole display name goes into both the given-name part and the formatted name; it is
        // not split.
        StructuredName structuredName = new StructuredName();
        structuredName.setGiven(name);
        vcf.setStructuredName(structuredName);
        vcf.addFormattedName(new FormattedName(name));

        name += ".vcf";
        String filename = getTempFilePath(name);

        // photo
        Uri myUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO };
        String[] args = new String[] { String.valueOf(contactId) };
        Cursor photoCur = resolver
                .query(myUri,
                        projection,
                        ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
                                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", args, null);
        // Only the first photo row is used, and its bytes are labelled JPEG.
        if (photoCur != null) {
            if (photoCur.getCount() > 0) {
                photoCur.moveToFirst();
                byte[] photoBytes = photoCur.getBlob(photoCur.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                vcf.addPhoto(new Photo(photoBytes, ImageType.JPEG));
            }
            photoCur.close();
        }

        // organization
        String organ_work = ContactsContract.CommonDataKinds.Organization.COMPANY;
        String job_title = ContactsContract.CommonDataKinds.Organization.TITLE;
        String[] whereOrganParam = new String[] { contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
        Cursor cursor_organ = resolver.query(ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Organization.CONTACT_ID
                        + " = ? AND "
                        + ContactsContract.CommonDataKinds.Organization.MIMETYPE
                        + " = ?", whereOrganParam, null);

        // Only the first organization row is read: COMPANY becomes the organization value and
        // TITLE becomes the role.
        if (cursor_organ.moveToFirst()) {
            organ_work = cursor_organ
                    .getString(cursor_organ
                            .getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
            job_title = cursor_organ
                    .getString(cursor_organ
                            .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
            Organization organization = new Organization();
            organization.getValues().add(organ_work);
            vcf.addOrganization(organization);
            vcf.addRole(new Role(job_title));
            cursor_organ.close();
        }

        // phone no
        Cursor phones = resolver.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + contactId, null, null);

        if (phones.getCount() > 0) {
            phoneNumberIndex = phones.getColumnIndex(Phone.NUMBER);
            phoneNumTypeIndex = phones.getColumnIndex(Phone.TYPE);
        }
        // Each phone row adds one telephone. Types other than mobile, home and work are written as
        // CELL.
        while (phones.moveToNext()) {
            String number = phones.getString(phoneNumberIndex);

            int phoneNumType = phones.getInt(phoneNumTypeIndex);

            TelephoneType type = null;
            switch (phoneNumType) {
            case Phone.TYPE_MOBILE:
                type = TelephoneType.CELL;
                break;
            case Phone.TYPE_HOME:
                type = TelephoneType.HOME;
                break;
            case Phone.TYPE_WORK:
                type = TelephoneType.WORK;
                break;
            default:
                type = TelephoneType.CELL;
                break;
            }

            VCardParameters parameters = new VCardParameters();
            parameters.setType(type.getValue());
            Telephone telephone = new Telephone(number);
            telephone.setParameters(parameters);
            vcf.addTelephoneNumber(telephone);
        }
        phones.close();

        // email
        Cursor emails = resolver.query(Email.CONTENT_URI, null, Email.CONTACT_ID + "=" + contactId, null, null);

        if (emails.getCount() > 0) {
            emailIndex = emails.getColumnIndex(Email.DATA);
            emailTypeIndex = emails.getColumnIndex(Email.TYPE);
        }

        // Each email row adds one address. Types other than home are written as WORK.
        while (emails.moveToNext()) {
            String email = emails.getString(emailIndex);
            int emailType = emails.getInt(emailTypeIndex);

            EmailType type = EmailType.WORK;
            switch (emailType) {
            case Email.TYPE_HOME:
                type = EmailType.HOME;
                break;
            case Email.TYPE_WORK:
                type = EmailType.WORK;
                break;

            default:
                type = EmailType.WORK;
                break;
            }
            vcf.addEmail(email, type);
        }
        emails.close();

        // address
        Cursor addrs = resolver.query(StructuredPostal.CONTENT_URI, null,
                StructuredPostal.CONTACT_ID + "=" + contactId, null,
                null);
        if (addrs.getCount() > 0) {
            addrIndex = addrs.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS);
            addrTypeIndex = addrs.getColumnIndex(StructuredPostal.TYPE);
        }

        // The provider's formatted address goes whole into the street field. Types other than home
        // are written as WORK.
        while (addrs.moveToNext()) {
            String addr = addrs.getString(addrIndex);
            int addrType = addrs.getInt(addrTypeIndex);

            AddressType type = AddressType.WORK;
            switch (addrType) {
            case StructuredPostal.TYPE_HOME:
                type = AddressType.HOME;
                break;
            case StructuredPostal.TYPE_WORK:
                type = AddressType.WORK;
                break;

            default:
                type = AddressType.WORK;
                break;

            }

            VCardParameters parameters = new VCardParameters();
            parameters.setType(type.getValue());

            Address address = new Address();
            address.setParameters(parameters);
            address.setStreetAddress(addr);

            vcf.addAddress(address);
        }
        addrs.close();

        // Write errors are only printed, and the caller still receives the path.
        try {
            FileOutputStream writer = new FileOutputStream(filename, false);
            vcf.write(writer);
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return filename;

    }
}
