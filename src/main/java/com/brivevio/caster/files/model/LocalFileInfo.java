package com.brivevio.caster.files.model;

import android.support.annotation.NonNull;

import com.brivevio.caster.mediatypes.MediaTypes;

public class LocalFileInfo extends FileInfoBase {

    public String directory;
    public String displayName;
    /** Last modification time in milliseconds. */
    public long lastModified;
    public String parentPath;
    /** File size in bytes. */
    public long size;
    public String extension;
    /** Whether or not file is a directory. */
    public boolean isDirectory = false;
    public boolean selected = false;
    /** Expected media type. */
    public byte fileType = -1;
    public int sortIndex = 0;
    public Object tag;
    /** Direct download or stream url of a cloud file. */
    public String streamUrl;

    /**
     * Starts at generic type 3, then sets 0, 1 or 2 for audio, video or image. The extension is
     * the text after the last dot, lowercased, so "/a/Song.MP3" is checked as "mp3".
     */
    public void detectFileType(@NonNull String absolutePath) {


        // default
        this.fileType = 3;

        // verify
        if(absolutePath.contains(".")) {

            // variable(s)
            String[] parts;
            String extension;

            // split
            parts = absolutePath.split("\\.");
            // split returns an empty array for a path made only of dots, and the length check
            // covers that.
            extension = parts.length > 0 ? parts[parts.length - 1] : "";

            // verify value
            if(extension != null) {


                // variable(s)
                String lowerCaseExtension = extension.toLowerCase();

                // detect type
                if(MediaTypes.isAudio(lowerCaseExtension)) {

                    // set file type
                    this.fileType = 0;

                } else if(MediaTypes.isVideo(lowerCaseExtension)) {

                    // set file type
                    this.fileType = 1;

                } else if(MediaTypes.isImage(lowerCaseExtension)) {

                    // set file type
                    this.fileType = 2;

                }

            }

        }

    }

}
