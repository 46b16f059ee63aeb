package com.brivevio.caster.cloud.files;

import com.b.a.d.p;
import com.b.a.d.z;
import com.brivevio.caster.files.model.LocalFileInfo;

/** map drive metadata to the LocalFileInfo object. */
public class DriveMetadataMapper {

    /**
     * Returns null when no type matches. source is still set on the discarded info in that case.
     */
    public static LocalFileInfo toFileInfo(final p metadata) {

        // create local info object
        final LocalFileInfo info = new LocalFileInfo();

        // assign the type of object this is
        boolean invalid = false;
        // Checks run in order. e set gives folder 4, d gives audio 0, g or f without h gives photo
        // 2, and h gives video 1.
        if (metadata.e != null) {

            // folder object
            info.mediaType = 4;
            info.location = metadata.a;
            info.isFolder = true;

        } else if (metadata.d != null) {

            // audio object
            info.mediaType = 0;

        } else if ((metadata.g != null || metadata.f != null) &&
                metadata.h == null) {

            // photo object
            info.mediaType = 2;

        } else if (metadata.h != null) {

            // video object
            info.mediaType = 1;

        } else {

            invalid = true;
        }

        // now time to set the local file info object
        if (!invalid) {

            // common areas
            info.name = metadata.b;
            info.id = metadata.a;

            // not folder object
            if (info.mediaType != 4) {

                // get file size
                info.size = metadata.c != null ? metadata.c : 0;

                // set the thumbnail url
                info.thumbnailUrl = getDownloadUrl(metadata);

                // set the download url
                info.location = metadata.a().b("@content.downloadUrl").c();
                // Stream and location share the same @content.downloadUrl value.
                info.streamUrl = info.location;
            }
        }

        // assign the metadata object for reference if needed
        info.source = metadata;
        return invalid ? null : info;
    }

    /** gets the url of the first thumbnail set of the metadata object.
     * @param metadata metadata item.
     * @return thumbnail url or null if not found.
     * */
    private static String getDownloadUrl(final p metadata) {

        // Returns a.a of the first entry in l.b(). Null comes back if metadata, l, the list or
        // either field is missing, or the list is empty.
        return (metadata != null) &&
                (metadata.l != null) &&
                (metadata.l.b() != null) &&
                (!metadata.l.b().isEmpty()) &&
                (((z) metadata.l.b().get(0)).a != null) &&
                (((z) metadata.l.b().get(0)).a.a != null) ?
                ((z) metadata.l.b().get(0)).a.a :
                null;
    }
}
