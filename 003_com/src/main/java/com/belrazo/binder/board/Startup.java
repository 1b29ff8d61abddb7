/*
 * Holds one process-wide copy of a drawn signature, its points and canvas size, and persists it to
 * a data file under the application domain directory. init saves and drops any previous instance,
 * then builds a new one whose constructor loads the file; release saves and clears it.
 * setSignature writes to disk immediately. A separate PNG, whose name includes the user id read at
 * construction, backs hasSignature and the copy methods.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.BinderSession;
import com.belrazo.binder.util.FileUtils;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature.SignatureBezier.MXSignaturePoint;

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

public class Startup {

    private static Startup instance;
    private static String fileName = "belrazo_signature.data";

    public static void init() {
        if (instance != null) {
            release();
        }
        instance = new Startup();
    }

    public static Startup getInstance() {
        return instance;
    }

    /**
     * After release, getInstance returns null until init is called again.
     */
    public static void release() {
        if (instance != null) {
            instance.saveState();
        }
        instance = null;
    }

    private ArrayList<MXSignaturePoint> points = new ArrayList<MXSignaturePoint>();
    private int width = 0;
    private int height = 0;
    private String dataFile = ApplicationDelegate.getDomain() + fileName;
    /**
     * The user id is read once when the instance is built, so a different user needs a new init to
     * point at their own PNG.
     */
    private String signaturePath = ApplicationDelegate.getDomain() + BinderSession.getCurrentUserId() + "_sign.png";

    private Startup() {
        loadState();
    }

    private void loadState() {
        readSignatureData();
    }

    private void saveState() {
        writeSignatureData();
    }

    /**
     * A null or empty list is ignored, leaving the stored signature and size unchanged. Otherwise
     * the list's contents, not the list itself, are copied into points and saved at once.
     */
    public void setSignature(final ArrayList<MXSignaturePoint> target, final int width, final int height) {
        if (target == null || target.size() == 0) {
            return;
        }

        this.width = width;
        this.height = height;
        points.clear();
        points.addAll(target);
        writeSignatureData();
    }

    /**
     * Returns the live list, so changes made through it are written by the next save.
     */
    public ArrayList<MXSignaturePoint> getPoints() {
        return points;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Checks only for the PNG file; stored points do not count.
     */
    public boolean hasSignature() {
        File f = new File(signaturePath);
        if (f.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Copies the PNG to a new random name in the domain directory and returns that path.
     */
    public String copySignatureToTemp() {
        String dest = ApplicationDelegate.getDomain() + UUID.randomUUID()
                + ".png";
        FileUtils.copyFile(signaturePath, dest);
        return dest;
    }

    public void setSignatureFile(final String source) {
        FileUtils.copyFile(source, signaturePath);
    }

    /**
     * Layout: width, height and point count as ints, then for each point x and y as floats, time
     * as a long and the begin and end flags as booleans, 18 bytes per point. Two points give a
     * 12-byte header plus 36 bytes, 48 in all. The old file is deleted first, and IO errors are
     * only printed.
     */
    private void writeSignatureData() {
        FileOutputStream fileOutputStream = null;
        DataOutputStream outputStream = null;
        try {
            File file = new File(dataFile);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            outputStream = new DataOutputStream(fileOutputStream);
            outputStream.writeInt(width);
            outputStream.writeInt(height);
            outputStream.writeInt(points.size());

            for (MXSignaturePoint point : points) {
                outputStream.writeFloat(point.x);
                outputStream.writeFloat(point.y);
                outputStream.writeLong(point.time);
                outputStream.writeBoolean(point.isBeginPoint());
                outputStream.writeBoolean(point.isEndPoint());
            }
            outputStream.close();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the layout written by writeSignatureData; a missing file leaves the defaults. Points
     * are cleared only after the header is read. A file that ends early keeps the points read so
     * far, because EOFException is swallowed.
     */
    private void readSignatureData() {
        FileInputStream fileInputStream = null;
        DataInputStream dataInputStream = null;
        try {

            File file = new File(dataFile);
            if (!file.exists()) {
                return;
            }
            fileInputStream = new FileInputStream(file);
            dataInputStream = new DataInputStream(fileInputStream);

            width = dataInputStream.readInt();
            height = dataInputStream.readInt();
            Integer count = dataInputStream.readInt();
            points.clear();

            for (int i = 0; i < count; i++) {
                float x = dataInputStream.readFloat();
                float y = dataInputStream.readFloat();
                long time = dataInputStream.readLong();
                boolean begin = dataInputStream.readBoolean();
                boolean end = dataInputStream.readBoolean();

                MXSignaturePoint point = new MXSignaturePoint(x, y, time, begin, end);
                points.add(point);
            }

            dataInputStream.close();
            fileInputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (EOFException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
