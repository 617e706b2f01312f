// Stand-in for the Google Drive resource client: a small Drive kept in the app's files folder under drive/
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Each item is a folder named by a random id inside its parent's folder (the root is files/drive itself). It
 * holds meta.properties (title, MIME type, creation time) and, for a file, its contents in "content". Titles
 * may repeat, as on Drive. Every call does its work at once and returns a completed task.
 */
public final class DriveResourceClient {
    private static final String META = "meta.properties", CONTENT = "content";

    private final File root;

    DriveResourceClient(Context context) {
        root = new File(context.getFilesDir(), "drive");
    }

    private interface Work<T> {
        T run() throws IOException;
    }

    private static <T> Task<T> run(Work<T> work) {
        try {
            return Tasks.forResult(work.run());
        } catch (IOException | RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private File folderOf(DriveResource resource) {
        String path = resource.getDriveId().path;
        return path.isEmpty() ? root : new File(root, path);
    }

    public Task<DriveFolder> getRootFolder() {
        return run(() -> {
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot make " + root);
            return new DriveFolder(new DriveId(""));
        });
    }

    /** Searches the whole store. */
    public Task<MetadataBuffer> query(Query query) {
        return run(() -> {
            List<Metadata> found = new ArrayList<>();
            collect(root, "", query, true, found);
            return new MetadataBuffer(found);
        });
    }

    /** Searches the folder's own items only. */
    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        return run(() -> {
            List<Metadata> found = new ArrayList<>();
            collect(folderOf(folder), folder.getDriveId().path, query, false, found);
            return new MetadataBuffer(found);
        });
    }

    private void collect(File folder, String path, Query query, boolean deep, List<Metadata> found) throws IOException {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            File meta = new File(child, META);
            if (!meta.isFile()) continue;
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(meta)) {
                properties.load(in);
            }
            String childPath = path.isEmpty() ? child.getName() : path + "/" + child.getName();
            Metadata metadata = new Metadata(new DriveId(childPath), properties);
            if (query.matches(metadata)) found.add(metadata);
            if (deep) collect(child, childPath, query, true, found);
        }
    }

    private DriveId create(DriveFolder parent, MetadataChangeSet changes, String defaultMimeType) throws IOException {
        File item = new File(folderOf(parent), UUID.randomUUID().toString());
        if (!item.mkdirs()) throw new IOException("Cannot make " + item);
        Properties properties = new Properties();
        if (changes.title != null) properties.setProperty(Metadata.TITLE, changes.title);
        String mimeType = changes.mimeType != null ? changes.mimeType : defaultMimeType;
        if (mimeType != null) properties.setProperty(Metadata.MIME_TYPE, mimeType);
        properties.setProperty(Metadata.CREATED, Long.toString(System.currentTimeMillis()));
        try (OutputStream out = new FileOutputStream(new File(item, META))) {
            properties.store(out, null);
        }
        String parentPath = parent.getDriveId().path;
        return new DriveId(parentPath.isEmpty() ? item.getName() : parentPath + "/" + item.getName());
    }

    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changes) {
        return run(() -> new DriveFolder(create(parent, changes, DriveFolder.MIME_TYPE)));
    }

    /** New, empty contents, kept in a scratch file until createFile takes them. */
    public Task<DriveContents> createContents() {
        return run(() -> {
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot make " + root);
            return new DriveContents(File.createTempFile("contents", ".tmp", root), true);
        });
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changes, DriveContents contents) {
        return run(() -> {
            contents.close();
            DriveFile file = new DriveFile(create(parent, changes, null));
            if (!contents.file.renameTo(new File(folderOf(file), CONTENT))) throw new IOException("Cannot store " + contents.file);
            return file;
        });
    }

    /**
     * The mode is ignored here, while Drive limits the contents' streams to the requested mode.
     */
    public Task<DriveContents> openFile(DriveFile file, int mode) {
        return run(() -> {
            File content = new File(folderOf(file), CONTENT);
            if (!content.isFile()) throw new IOException("No contents in " + file.getDriveId().encodeToString());
            return new DriveContents(content, false);
        });
    }

    /**
     * Writes already made to opened contents stay on disk here, while Drive drops changes that
     * were not committed.
     */
    public Task<Void> discardContents(DriveContents contents) {
        return run(() -> {
            contents.close();
            if (contents.scratch && contents.file.exists() && !contents.file.delete()) throw new IOException("Cannot delete " + contents.file);
            return null;
        });
    }

    /** Deletes the item, and for a folder everything in it. */
    public Task<Void> delete(DriveResource resource) {
        return run(() -> {
            File item = folderOf(resource);
            if (item.equals(root) || !new File(item, META).isFile()) throw new IOException("No item " + resource.getDriveId().encodeToString());
            deleteTree(item);
            return null;
        });
    }

    private static void deleteTree(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        if (!file.delete()) throw new IOException("Cannot delete " + file);
    }
}
