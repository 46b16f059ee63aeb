package com.brivevio.caster.files.model;

/**
 * Container representing local media file or network address.
 */
public class PlainFileInfo extends FileInfoBase {

    /**
     * Default constructor.
     */
    public PlainFileInfo() {
        // Adds nothing to FileInfoBase, so every field keeps its base default.
        super();
    }

}
