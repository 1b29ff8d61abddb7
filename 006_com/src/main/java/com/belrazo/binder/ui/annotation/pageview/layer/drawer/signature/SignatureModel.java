/*
 * Keeps the last saved signature strokes and their pen color and width, mirrored to a binary data
 * file, and manages the user's signature PNG. The constructor loads the data file right away, so
 * getPoints and the stroke getters reflect the disk as soon as the object exists. savePoints
 * replaces the in-memory list and rewrites the file. saveSignatureImage and getCloneSignatureFile
 * copy PNGs to and from a fixed per-user path. Paths are built by plain string concatenation onto
 * tempFolderPath, so the folder path needs its trailing separator for the files to land inside it.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class SignatureModel {
    private static final String TAG = "SignatureModel";
    /**
     * The data file name does not include the user id, unlike the image path, so every user shares
     * it.
     */
    private static String CACHEFILE_SIGNATURE = "belrazo_signature.data";

    private String mSignatureFilePath;
    private String mSignatureImgFile;

    private ArrayList<SignatureBezier.MXSignaturePoint> mCachePoints = new ArrayList<>();
    private String mTempFolderPath;

    private int mLastStrokeColor = 0;

    /**
     * Stays zero until a save or load sets it; SignatureView treats 0 as meaning no saved style.
     */
    private int mLastStrokeWidth = 0;

    public SignatureModel(String tempFolderPath, String userId) {
        mTempFolderPath = tempFolderPath;
        mSignatureFilePath = tempFolderPath + CACHEFILE_SIGNATURE;

        // For tempFolderPath "/tmp/" and user "u1", this gives "/tmp/_u1_sign.png".
        mSignatureImgFile = tempFolderPath + "_" + userId + "_sign.png";
        initialize();
    }

    private void initialize() {
        loadFromDiskForPoints();
    }

    private void release() {
        saveToDiskForPoints();
    }

    public void clearAllTags() {
        mCachePoints.clear();
    }

    public void savePoints(ArrayList<SignatureBezier.MXSignaturePoint> points, int strokeColor,
                           int strokeWidth) {
        // A null or empty list leaves the memory, the style fields and the file unchanged, so
        // saving an empty pad keeps the previous strokes.
        if (points == null || points.size() == 0)
            return;
        this.mLastStrokeColor = strokeColor;
        this.mLastStrokeWidth = strokeWidth;
        mCachePoints.clear();
        mCachePoints.addAll(points);
        saveToDiskForPoints();
    }

    public ArrayList<SignatureBezier.MXSignaturePoint> getPoints() {
        // Returns the live list, not a copy, so clearAllTags or a later load changes what callers
        // hold.
        return mCachePoints;
    }

    public int getStrokeColor() {
        return mLastStrokeColor;
    }

    public int getStrokeWidth() {
        return mLastStrokeWidth;
    }

    public boolean isSignatureImageExist() {
        File file = new File(mSignatureImgFile);
        return file.exists();
    }

    public String getSignatureImageFile() {
        return mSignatureImgFile;
    }

    /**
     * Copies the per-user image to a new random-named PNG. A failed copy is only logged and the
     * new path is still returned, so the file there may not exist.
     */
    public String getCloneSignatureFile() {
        String tempFile = mTempFolderPath + UUID.randomUUID() + ".png";
        copyFile(mSignatureImgFile, tempFile);
        return tempFile;
    }

    public void saveSignatureImage(String newFile) {
        copyFile(newFile, mSignatureImgFile);
    }

    private void copyFile(String from, String dest) {
        try {
            FileUtils.copyFile(new File(from), new File(dest));
        } catch (IOException e) {
            Log.e(TAG, "Error when copy file.", e);
        }
    }

    /**
     * Record layout: int color, int width and int count, then for each point float x, float y,
     * long time and two booleans, which is 18 bytes per point. Three points make a 12 + 54 =
     * 66-byte file.
     */
    private void saveToDiskForPoints() {
        try {
            File fCache = new File(mSignatureFilePath);

            if (fCache.exists())
                fCache.delete();

            fCache.createNewFile();

            FileOutputStream fos = new FileOutputStream(fCache);
            DataOutputStream dos = new DataOutputStream(fos);

            dos.writeInt(mLastStrokeColor);
            dos.writeInt(mLastStrokeWidth);

            Integer tagsCnt = mCachePoints.size();
            dos.writeInt(tagsCnt);

            for (SignatureBezier.MXSignaturePoint p : mCachePoints) {
                dos.writeFloat(p.x);
                dos.writeFloat(p.y);
                dos.writeLong(p.time);
                dos.writeBoolean(p.isBeginPoint());
                dos.writeBoolean(p.isEndPoint());

            }

            dos.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the fields in exactly the order saveToDiskForPoints writes them, so a change to one
     * must be mirrored in the other. With no file, the defaults stay: color 0, width 0 and an
     * empty list.
     */
    private void loadFromDiskForPoints() {
        try {
            File fCache = new File(mSignatureFilePath);

            if (!fCache.exists())
                return;

            FileInputStream fis = new FileInputStream(fCache);
            DataInputStream dis = new DataInputStream(fis);

            this.mLastStrokeColor = dis.readInt();
            this.mLastStrokeWidth = dis.readInt();

            Integer tagsCnt = dis.readInt();

            mCachePoints.clear();
            // On a truncated file, the loop ends with an EOFException that is swallowed. The
            // points read so far stay in the list, along with the color and width already read.
            for (int i = 0; i < tagsCnt.intValue(); i++) {
                float x = dis.readFloat();
                float y = dis.readFloat();
                long time = dis.readLong();
                boolean isBegin = dis.readBoolean();
                boolean isEnd = dis.readBoolean();
                SignatureBezier.MXSignaturePoint p = new SignatureBezier.MXSignaturePoint(x,
                        y, time, isBegin, isEnd);
                mCachePoints.add(p);
            }

            dis.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (EOFException e) {
            // Currently ignore all end..

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
