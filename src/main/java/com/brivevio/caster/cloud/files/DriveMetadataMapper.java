package com.brivevio.caster.cloud.files;

import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.ThumbnailSet;
import com.brivevio.caster.files.model.LocalFileInfo;

/** map drive metadata to the LocalFileInfo object. */
public class DriveMetadataMapper {

    /**
     * Returns null when no type matches. source is still set on the discarded info in that case.
     */
    public static LocalFileInfo toFileInfo(final Item metadata) {

        // create local info object
        final LocalFileInfo info = new LocalFileInfo();

        // assign the type of object this is
        boolean invalid = false;
        // Checks run in order. folder set gives 4, audio gives 0, photo or image without video gives
        // photo 2, and video gives video 1.
        if (metadata.folder != null) {

            // folder object
            info.fileType = 4;
            info.path = metadata.id;
            info.isDirectory = true;

        } else if (metadata.audio != null) {

            // audio object
            info.fileType = 0;

        } else if ((metadata.photo != null || metadata.image != null) &&
                metadata.video == null) {

            // photo object
            info.fileType = 2;

        } else if (metadata.video != null) {

            // video object
            info.fileType = 1;

        } else {

            invalid = true;
        }

        // now time to set the local file info object
        if (!invalid) {

            // common areas
            info.name = metadata.name;
            info.uri = metadata.id;

            // not folder object
            if (info.fileType != 4) {

                // get file size
                info.size = metadata.size != null ? metadata.size : 0;

                // set the thumbnail url
                info.thumbnailUrl = getDownloadUrl(metadata);

                // set the download url
                info.path = metadata.getRawObject().get("@content.downloadUrl").getAsString();
                // Stream and location share the same @content.downloadUrl value.
                info.streamUrl = info.path;
            }
        }

        // assign the metadata object for reference if needed
        info.tag = metadata;
        return invalid ? null : info;
    }

    /** gets the url of the first thumbnail set of the metadata object.
     * @param metadata metadata item.
     * @return thumbnail url or null if not found.
     * */
    private static String getDownloadUrl(final Item metadata) {

        // Returns medium.url of the first entry in thumbnails. Null comes back if metadata, thumbnails, the list or
        // either field is missing, or the list is empty.
        return (metadata != null) &&
                (metadata.thumbnails != null) &&
                (metadata.thumbnails.getCurrentPage() != null) &&
                (!metadata.thumbnails.getCurrentPage().isEmpty()) &&
                (((ThumbnailSet) metadata.thumbnails.getCurrentPage().get(0)).medium != null) &&
                (((ThumbnailSet) metadata.thumbnails.getCurrentPage().get(0)).medium.url != null) ?
                ((ThumbnailSet) metadata.thumbnails.getCurrentPage().get(0)).medium.url :
                null;
    }
}
