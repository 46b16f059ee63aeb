package com.brivevio.caster.localnetwork.model;

import jcifs.smb.SmbFile;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivevio.caster.files.model.LocalFileInfo;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;

import java.util.List;

/**
 * One entry of a network listing. The full path is fixed at construction, and the separator is
 * chosen by useBackslash.
 */
public class NetworkFile {
    /**
     * These differ only in separator. Both are directories with an empty name, so their full path
     * is "".
     */
    public static final NetworkFile EMPTY_UNIX = new NetworkFile("", true, "", 0, null, false);
    public static final NetworkFile EMPTY_WINDOWS =
            new NetworkFile("", true, "", 0, null, true);
    private final String name;
    private final String fileIndex;
    private final boolean isCurrentDir;
    private final boolean isParentDir;
    private final boolean isDirectory;
    private final long size;
    private final SmbFile smbFile;
    private final boolean useBackslash;
    private String fullPath;


    /**
     * Build from {@link FileIdBothDirectoryInformation} results
     *
     * @param info   {@link FileIdBothDirectoryInformation} instance after query
     * @param source full path to display
     */
    public NetworkFile(@NonNull FileIdBothDirectoryInformation info, String source) {
        this.name = info.getFileName();
        // The index is the decimal text of b(). The other constructors reuse the name instead.
        this.fileIndex = Long.toString(info.getFileIndex());
        this.isCurrentDir = (info.getFileName() != null && info.getFileName().equals(".") ? true : false);
        this.isParentDir = (info.getFileName() != null && info.getFileName().equals("..") ? true : false);
        // A directory when the directory attribute bit is set in e().
        this.isDirectory = ((info.getFileAttributes() &
                com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) > 0 ? true : false);
        this.size = info.getEndOfFile();
        this.smbFile = null;
        // Entries built this way always join with a backslash.
        this.useBackslash = true;
        buildFullPath(source);
    }


    /**
     * @param name         file or folder name
     * @param isDirectory  value to designate folder
     * @param source       full path to display
     * @param size         in bytes
     * @param smbFile      object for SMB
     * @param useBackslash indicator to use a backslash vs forward slash
     */
    private NetworkFile(String name, boolean isDirectory, String source, long size,
                        @Nullable SmbFile smbFile, boolean useBackslash) {
        this.name = name;
        // The index copies the name, and the current and parent flags are always false.
        this.fileIndex = name;
        this.isCurrentDir = false;
        this.isParentDir = false;
        this.isDirectory = isDirectory;
        this.size = size;
        this.smbFile = smbFile;
        this.useBackslash = useBackslash;
        buildFullPath(source);
    }


    /**
     * Build from an SMB file
     *
     * @param smbFile instance after connect
     * @param source  full path to display
     */
    public NetworkFile(@NonNull SmbFile smbFile, String source) {
        // A failing query does not throw here; it yields a non-directory of size 0.
        this(smbFile.getName(), checkDirectory(smbFile), source, readSize(smbFile), smbFile, false);
    }


    /**
     * @param file   {@link LocalFileInfo} model to iterate
     * @param source full path to display
     */
    public NetworkFile(@NonNull LocalFileInfo file, String source) {
        // The tag picks the separator: an SmbFile tag joins with '/', anything else with '\\'.
        this(file.uri, file.isDirectory, source, file.size,
                file.tag instanceof SmbFile ? (SmbFile) file.tag : null,
                !(file.tag instanceof SmbFile));
    }


    /**
     * Build from path
     *
     * @param path windows path to display
     * @return generated instance
     */
    public static NetworkFile fromPath(@Nullable String path) {
        String dirName = null;
        // Only backslash paths are split; any other path becomes the name with no parent. For
        // "a\\b\\c" the parent is "a\\b", the name "c" and the full path "a\\b\\c". For "\\share"
        // the parent is null and the name is "share".
        if (path != null && path.length() > 0 && path.contains("\\")) {
            final String[] splitPath = path.split("\\\\");
            final StringBuilder builder = new StringBuilder();
            final int last = splitPath.length - 1;
            for (int i = 0; i < last; i++) {
                builder.append(splitPath[i]);
                if (i < last - 1) {
                    builder.append("\\");
                }
            }
            if (builder.length() > 0) {
                dirName = builder.toString();
            }
            path = splitPath[splitPath.length - 1];
        }
        // Always a backslash directory of size 0.
        return new NetworkFile((path == null ? "" : path), true, dirName, 0, null, true);
    }


    /**
     * Build the full path from the parent path and the name
     *
     * @param source full path to display
     */
    private void buildFullPath(String source) {
        // With no parent the full path is just the name.
        if (source == null || source.length() == 0) {
            this.fullPath = this.name;
        } else {
            // A separator is added only if the source lacks one: with '/', both "x" and "x/"
            // joined with "y" give "x/y".
            final char pathChar = source.charAt(source.length() - 1);
            this.fullPath = source +
                    (pathChar == (this.useBackslash ? '\\' : '/') ? "" :
                            (this.useBackslash ? "\\" : "/")) + this.name;
        }
    }


    public SmbFile getSmbFile() {
        return this.smbFile;
    }


    public String getFileIndex() {
        return fileIndex;
    }


    public String getFullPath() {
        return fullPath;
    }


    public boolean isDirectory() {
        return isDirectory;
    }


    private static boolean checkDirectory(@NonNull SmbFile smbFile) {
        try {
            // Any exception is read as not a directory.
            return smbFile.isDirectory();
        } catch (Exception e) {
            return false;
        }
    }


    private static long readSize(@NonNull SmbFile smbFile) {
        try {
            // Any exception is read as size 0.
            return smbFile.length();
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Join and translate string paths for display
     *
     * @param directories multiple directories to concatenate
     * @return results
     */
    public static String joinPaths(List<LocalFileInfo> directories) {
        final StringBuilder builder = new StringBuilder();
        final int last = directories.size();
        for (int i = 0; i < last; i++) {
            final String value = directories.get(i).path;
            // Null, empty and the literal text "null" are skipped. For "a" and "b" the result is
            // "a\\b", and an empty list gives null.
            if (value != null && value.length() > 0 && !value.equals("null")) {
                builder.append(value);
                if (i < last - 1) {
                    builder.append("\\");
                }
            }
        }
        return (builder.length() > 0 ? builder.toString() : null);
    }


    /**
     * Translate the supplied list of files to the original info
     *
     * @param directories original file list
     * @param files       raw files received
     * @param flag        mode flag to show actions for translation
     * @return collection
     */
    public static LocalFileInfo[] toFileInfos(List<LocalFileInfo> directories,
                                              List<NetworkFile> files, int flag) {
        // The root is only needed in mode 2.
        final String rootPath = flag == 2 ? joinPaths(directories) : null;
        // A null list gives null, and an empty list gives an empty array.
        if (files != null) {
            LocalFileInfo[] results = new LocalFileInfo[files.size()];
            for (int i = 0, l = results.length; i < l; i++) {
                results[i] = new LocalFileInfo();
                results[i].isDirectory = files.get(i).isDirectory();
                // Mode 1 needs every file to carry an smbFile, because its extension is read from
                // it.
                results[i].uri = (flag == 1 ? files.get(i).fileIndex :
                        files.get(i).fullPath);
                if (flag == 1) {
                    results[i].extension = files.get(i).smbFile.getPath();
                } else {
                    // Otherwise the root is prefixed: root "a\\b" and full path "c" give
                    // "a\\b\\c".
                    results[i].extension = (rootPath != null && rootPath.length() > 0 ?
                            rootPath + "\\" : "") + files.get(i).fullPath;
                }
                results[i].path = files.get(i).fullPath;
                results[i].name = files.get(i).name;
                results[i].size = files.get(i).size;
                results[i].tag = files.get(i).getSmbFile();
                if (results[i].isDirectory) {
                    // Directories get type 4 without name detection.
                    results[i].fileType = 4;
                } else {
                    results[i].detectFileType(files.get(i).name);
                }
            }
            return results;
        }
        return null;
    }
}
