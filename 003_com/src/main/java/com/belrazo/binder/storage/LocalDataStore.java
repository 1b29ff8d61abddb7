package com.belrazo.binder.storage;

import com.belrazo.proto.Protocol.BoardRequestBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The BinderClient's local files: LocalStorage's counterpart over the websocket protocol's
 * messages (file copies and moves go through LocalStorage). Each user's files are kept under the data folder in a folder named by the user id
 * (videos in its video folder); the last signed-in user and the user whose server logout is still
 * pending are kept as message files in the data folder, and the chat ids of remote ids in
 * userId/remote_ids.properties.
 */
public class LocalDataStore {

    private static final String LAST_USER = "last_user_info.pb";
    private static final String PENDING_LOGOUT_USER = "pending_logout_user_info.pb";
    private static final String REMOTE_IDS = "remote_ids.properties";

    private final String dataFolder;
    private final LocalStorage files;

    public LocalDataStore(String dataFolder) {
        this.dataFolder = dataFolder;
        this.files = new LocalStorage(dataFolder);
    }

    private File userDir(String userId) {
        File dir = new File(dataFolder, userId == null ? "" : userId);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The user's folder, ending with the path separator, so a file name can be appended.
     */
    public String getValue(String userId) {
        return userDir(userId).getAbsolutePath() + File.separator;
    }

    public BoardRequestBuilder getLastUser() {
        return readUser(LAST_USER);
    }

    /**
     * A null user removes the saved one.
     */
    public void saveUser(BoardRequestBuilder user) {
        writeUser(LAST_USER, user);
    }

    public BoardRequestBuilder getPendingLogoutUser() {
        return readUser(PENDING_LOGOUT_USER);
    }

    public void savePendingLogoutUser(BoardRequestBuilder user) {
        writeUser(PENDING_LOGOUT_USER, user);
    }

    public void clearPendingLogoutUser() {
        writeUser(PENDING_LOGOUT_USER, null);
    }

    /**
     * Writes the text to the named file in the user's folder and returns the file's path, the key
     * that read and delete take; null when it cannot be written.
     */
    public String write(String content, String userId, String name) {
        File file = new File(userDir(userId), name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(content.getBytes("UTF-8"));
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            close(out);
        }
    }

    /**
     * The text of the file written under the key; null when it is missing or cannot be read.
     */
    public String read(String key) {
        if (key == null || !new File(key).isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(key);
            byte[] data = new byte[(int) new File(key).length()];
            int offset = 0;
            while (offset < data.length) {
                int count = in.read(data, offset, data.length - offset);
                if (count < 0) {
                    break;
                }
                offset += count;
            }
            return new String(data, 0, offset, "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    public boolean delete(String key) {
        return key != null && new File(key).delete();
    }

    public boolean renameFile(String from, String to) {
        return files.moveFile(from, to);
    }

    public boolean copyFile(String from, String to) {
        return files.copyFile(from, to);
    }

    /**
     * The path a session video of the given name is kept at for the user.
     */
    public String getVideoPath(String name, String userId) {
        File dir = new File(userDir(userId), "video");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * The chat id the remote id maps to for the user; null when there is none.
     */
    public String lookup(String userId, String remoteId) {
        if (remoteId == null) {
            return null;
        }
        return loadRemoteIds(new File(userDir(userId), REMOTE_IDS)).getProperty(remoteId);
    }

    /**
     * Drops the remote id's mapping for every user.
     */
    public void remove(String remoteId) {
        if (remoteId == null) {
            return;
        }
        File[] dirs = new File(dataFolder).listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            File file = new File(dir, REMOTE_IDS);
            if (!file.isFile()) {
                continue;
            }
            Properties ids = loadRemoteIds(file);
            if (ids.remove(remoteId) != null) {
                OutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    ids.store(out, null);
                } catch (IOException e) {
                    // the mapping stays as it was
                } finally {
                    close(out);
                }
            }
        }
    }

    private static Properties loadRemoteIds(File file) {
        Properties ids = new Properties();
        if (file.isFile()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                ids.load(in);
            } catch (IOException e) {
                // read as empty
            } finally {
                close(in);
            }
        }
        return ids;
    }

    /**
     * Null when the file is missing or cannot be read.
     */
    private BoardRequestBuilder readUser(String name) {
        File file = new File(dataFolder, name);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return BoardRequestBuilder.parseFrom(in);
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    private void writeUser(String name, BoardRequestBuilder user) {
        File file = new File(dataFolder, name);
        if (user == null) {
            file.delete();
            return;
        }
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            user.writeTo(out);
        } catch (IOException e) {
            file.delete();
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
