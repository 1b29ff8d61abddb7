package com.belrazo.binder.storage;

import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.BoardPageList;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Local files by path. The stream openers return null when the file cannot be opened, and the
 * callers check for it. An instance keeps each user's files under the session's data folder:
 * cached resources (named by hash) in userId/resources, their index in userId/resources.pb,
 * downloads in progress in userId/tmp, and local copies of media in userId/video. The last
 * signed-in user and the user whose server logout is still pending are kept as account files in
 * the data folder, the request cache's objects as boardId/key.pb.
 */
public class LocalStorage {

    private final String dataFolder;

    public LocalStorage(String dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File userDir(String userId, String name) {
        File dir = new File(new File(dataFolder, userId == null ? "" : userId), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public String getTmpDir(String userId) {
        return userDir(userId, "tmp").getAbsolutePath();
    }

    /**
     * A multipart upload has no hash of its own: its path is then the resources dir itself.
     */
    public String getResourcePath(String hash, String userId) {
        return new File(userDir(userId, "resources"), hash == null ? "" : hash).getAbsolutePath();
    }

    /**
     * The path a media file of the given name is kept at for the user, in userId/video.
     */
    public String getVideoPath(String name, String userId) {
        return new File(userDir(userId, "video"), name).getAbsolutePath();
    }

    /**
     * A fresh file name in the user's tmp dir for a download of the given hash.
     */
    public String newTmpPath(String hash, String userId) {
        return new File(getTmpDir(userId), hash + "_" + System.nanoTime()).getAbsolutePath();
    }

    /**
     * The cached resource files of the user, by hash (file name).
     */
    public Map<String, File> listResources(String userId) {
        Map<String, File> files = new HashMap<String, File>();
        File[] list = userDir(userId, "resources").listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isFile()) {
                    files.put(file.getName(), file);
                }
            }
        }
        return files;
    }

    /**
     * Null when no index was saved or it cannot be read.
     */
    public BoardPageList loadResources(String userId) {
        return readMessage(new File(userDir(userId, ""), "resources.pb"), BoardPageList.parser());
    }

    public void saveResources(BoardPageList list, String userId) {
        writeMessage(list, new File(userDir(userId, ""), "resources.pb").getAbsolutePath());
    }

    public boolean copyFile(String from, String to) {
        InputStream in = openInputStream(from);
        if (in == null) {
            return false;
        }
        OutputStream out = openOutputStream(to);
        if (out == null) {
            try {
                in.close();
            } catch (IOException e) {
            }
            return false;
        }
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                in.close();
                out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Renames when it can, else copies and deletes the source.
     */
    public boolean moveFile(String from, String to) {
        File target = new File(to);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (new File(from).renameTo(target)) {
            return true;
        }
        if (!copyFile(from, to)) {
            return false;
        }
        deleteFile(from);
        return true;
    }

    public boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    private AccountInfo readAccount(String name) {
        return readMessage(new File(dataFolder, name), AccountInfo.parser());
    }

    /**
     * Null when the file is missing or cannot be read.
     */
    private static <T> T readMessage(File file, Parser<T> parser) {
        if (!file.isFile()) {
            return null;
        }
        InputStream in = openInputStream(file.getAbsolutePath());
        if (in == null) {
            return null;
        }
        try {
            return parser.parseFrom(in);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * False when the file cannot be written.
     */
    private static boolean writeMessage(MessageLite message, String path) {
        OutputStream out = openOutputStream(path);
        if (out == null) {
            return false;
        }
        try {
            message.writeTo(out);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * A null account removes the file.
     */
    private void writeAccount(String name, AccountInfo account) {
        File file = new File(dataFolder, name);
        if (account == null) {
            file.delete();
            return;
        }
        writeMessage(account, file.getAbsolutePath());
    }

    public String getRootPath() {
        return new File(dataFolder).getAbsolutePath();
    }

    /**
     * Reads an object saved as root/boardId/key.pb (the folder "anonymous" without a board id).
     * Null when it was never saved or cannot be read.
     */
    public AccountInfo loadObject(String key, String boardId) {
        return readAccount((boardId == null || boardId.length() == 0 ? "anonymous" : boardId) + "/" + key + ".pb");
    }

    /**
     * Writes the object to a new file in the tmp dir of the board id and returns its path, which
     * the caller moves to its place; null when it cannot be written.
     */
    public String writeObject(AccountInfo object, String key, String boardId) {
        String path = new File(getTmpDir(boardId), key + "_" + System.nanoTime() + ".pb").getAbsolutePath();
        return writeMessage(object, path) ? path : null;
    }

    public AccountInfo getLastUser() {
        return readAccount("lastuser.pb");
    }

    public void setLastUser(AccountInfo account) {
        writeAccount("lastuser.pb", account);
    }

    public AccountInfo getLoggedOutUser() {
        return readAccount("logged_out_user.pb");
    }

    public void setLoggedOutUser(AccountInfo account) {
        writeAccount("logged_out_user.pb", account);
    }

    public void clearLoggedOutUser() {
        writeAccount("logged_out_user.pb", null);
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * 0 when the file does not exist.
     */
    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        return new File(path).length();
    }

    public static InputStream openInputStream(String path) {
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Creates the parent folders when they are missing, and replaces an existing file.
     */
    public static OutputStream openOutputStream(String path) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            return new FileOutputStream(file);
        } catch (IOException e) {
            return null;
        }
    }
}
