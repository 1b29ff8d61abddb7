/*
 * Loads the first vCard from a file on a background thread and hands it to a CallBack, passing
 * null on any failure. With parsePhotos off, the whole file is parsed by the library and its first
 * photo is shrunk if it exceeds 360 pixels on a side. With parsePhotos on, the file is read
 * through getNonEmptyLine, which unfolds continuation lines using the reader and pendingLine
 * fields; photo lines are split off so the library parses only the rest, and the Base64 photo is
 * decoded here, shrunk the same way and added back. The reader and lookahead fields belong to one
 * run, so an instance serves one load.
 */
package com.belrazo.binder.ui.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.belrazo.binder.ui.util.ImageUtil;
import com.belrazo.binder.ui.util.MXFileUtil;
import com.belrazo.util.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class ContactFileLoadTask extends AsyncTask<String, Void, VCard> {

    private static String TAG = ContactFileLoadTask.class.getName();

    private CallBack callBack;
    private boolean parsePhotos = false;

    private BufferedReader reader = null;
    /**
     * Holds the one line read ahead, which can only be returned once the next line shows it is not
     * continued.
     */
    private String pendingLine;

    public ContactFileLoadTask(boolean parsePhotos, CallBack callBack) {
        this.callBack = callBack;
        this.parsePhotos = parsePhotos;
    }


    @Override
    protected VCard doInBackground(String... params) {

        VCard vcard = null;
        // Only the first parameter is used; a null or empty path skips all work and yields null.
        String contactFilePath = params[0];
        if (contactFilePath != null && !contactFilePath.isEmpty()) {
            String vcardStr = null;
            boolean isphotoLine = false;
            StringBuilder sb = null;
            if (parsePhotos) {
                try {
                    reader = new BufferedReader(new FileReader(contactFilePath));
                    StringBuilder mainVSB = new StringBuilder();
                    String line = null;
                    // Stops at the first line containing END:VCARD or at end of file, so only the
                    // first card is collected.
                    do {
                        line = getNonEmptyLine();
                        if (line == null) {
                            break;
                        }
                        // After a PHOTO; line, later lines stay in the photo buffer until one with
                        // a colon appears. E.g. "PHOTO;ENCODING=BASE64:abc", "def", "END:VCARD"
                        // puts the first two in the photo buffer and END:VCARD in the main text. A
                        // parameterless "PHOTO:" line does not match and stays in the main text.
                        if (line.contains("PHOTO;")) {
                            isphotoLine = true;
                        } else if (line.contains(":")) {
                            isphotoLine = false;
                        }

                        if (isphotoLine) {
                            if (sb == null) {
                                sb = new StringBuilder();
                            }
                            sb.append(line);
                        } else {
                            // Newlines are restored because getNonEmptyLine strips them; photo
                            // lines are joined with no separator.
                            mainVSB.append(line + "\n");
                        }
                    } while (!line.contains("END:VCARD"));

                    reader.close();

                    vcardStr = mainVSB.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                    return vcard;
                }

            } else {
                vcardStr = MXFileUtil.readFileFromPath(contactFilePath);
            }

            if (vcardStr == null) {
                Log.e(TAG, "Can not get VCF file content.");
                return vcard;
            }

            // A text containing no card gives null here.
            vcard = Ezvcard.parse(vcardStr).first();
            if (vcard == null) {
                Log.e(TAG, "VCard is null, can not parse VCF file content.");
                return vcard;
            }

            // Without collected photo lines, the else branch handles any photo the library parsed
            // from the main text.
            if (parsePhotos && sb != null) {
                // The match is case-sensitive; a photo with any other encoding text is not added.
                if (sb.toString().contains("ENCODING=BASE64")
                        || sb.toString().contains("ENCODING=B")
                        || sb.toString().contains("ENCODING=base64")
                        || sb.toString().contains("ENCODING=b")) {
                    // Starts at the first colon, where the property value begins.
                    byte[] sourceByte = sb.substring(sb.indexOf(":"), sb.length()).getBytes();
                    byte[] bitmapByte = Base64.decodeBase64(sourceByte);

                    Bitmap bitma = BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length);
                    // Images over 360 pixels wide or tall are replaced by ImageUtil.zoomImage
                    // output at 360 by 360; smaller or undecodable images keep the decoded bytes
                    // as they are.
                    if (bitma != null && (bitma.getWidth() > 360 || bitma.getHeight() > 360)) {
                        Bitmap thumbmap = ImageUtil.zoomImage(bitma, 360, 360);
                        bitmapByte = ImageUtil.bitmap2Bytes(thumbmap);

                        if (thumbmap != null) {
                            thumbmap.recycle();
                        }
                    }

                    if (bitma != null) {
                        bitma.recycle();
                    }

                    // The photo is labelled JPEG whatever type the vCard named.
                    vcard.addPhoto(new Photo(bitmapByte, ImageType.JPEG));
                }
            } else {
                List<Photo> photos = vcard.getPhotos();
                if (photos != null && !photos.isEmpty()) {
                    // Only the first photo is shrunk, keeping its original content type.
                    Photo photo = photos.get(0);
                    ImageType contentType = photo.getContentType();
                    byte[] bitmapByte = photo.getData();
                    Bitmap bitma = bitmapByte == null ? null
                            : BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length);
                    if (bitma != null && (bitma.getWidth() > 360 || bitma.getHeight() > 360)) {
                        Bitmap thumbmap = ImageUtil.zoomImage(bitma, 360, 360);
                        bitmapByte = ImageUtil.bitmap2Bytes(thumbmap);
                        photo.setData(bitmapByte, contentType);

                        if (thumbmap != null) {
                            thumbmap.recycle();
                        }
                    }

                    if (bitma != null) {
                        bitma.recycle();
                    }
                }
            }


            return vcard;
        } else {
            Log.e(TAG, "Contact file path is empty.");
            return vcard;
        }
    }

    @Override
    protected void onPostExecute(VCard vcard) {
        super.onPostExecute(vcard);

        // Runs on the main thread; onLoadSuccess also receives null when loading failed.
        if (this.callBack != null) {
            callBack.onLoadSuccess(vcard);
        }
    }

    /**
     * Returns the next logical line with folding undone and blank lines skipped, or null at end of
     * file; reader must be open. For "A", " b", "C": the first call joins A and b and returns "Ab"
     * when C arrives, leaving C pending; the next returns "C"; a third returns null.
     */
    protected String getNonEmptyLine() throws IOException {
        StringBuilder strBuilder = null;
        String line = null;
        while (true) {
            line = reader.readLine();
            if (line == null) {
                if (strBuilder != null) {
                    return strBuilder.toString();
                } else if (pendingLine != null) {
                    String tmp = pendingLine;
                    pendingLine = null;
                    return tmp;
                } else {
                    return null;
                }
            } else if (line.length() == 0) {
                if (strBuilder != null) {
                    return strBuilder.toString();
                } else if (pendingLine != null) {
                    String tmp = pendingLine;
                    pendingLine = null;
                    return tmp;
                }
            } else if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
                // folded continuation line
                if (strBuilder != null) {
                    line = line.substring(1);
                    strBuilder.append(line);
                } else {
                    // The first continuation line seeds the builder with the pending line it
                    // belongs to, minus one leading space or tab.
                    strBuilder = new StringBuilder();
                    strBuilder.append(pendingLine);
                    pendingLine = null;
                    line = line.substring(1);
                    strBuilder.append(line);
                }
            } else {
                // A new property line completes the pending one, which is returned while the new
                // line becomes pending.
                if (pendingLine != null) {
                    String tmp = pendingLine;
                    pendingLine = line;
                    return tmp;
                } else {
                    pendingLine = line;
                    if (strBuilder != null) {
                        return strBuilder.toString();
                    }
                }
            }
        }
    }

    public interface CallBack {
        void onLoadSuccess(VCard vcard);
    }
}
