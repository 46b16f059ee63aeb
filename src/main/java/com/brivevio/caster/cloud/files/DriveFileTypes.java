package com.brivevio.caster.cloud.files;

import com.brivevio.caster.mediatypes.MediaTypes;

import java.util.Locale;

/** internal helper that determines media types from file extensions and
 * mime types.
 * */
public class DriveFileTypes {

    /**
     * detects file type based on reported file extension.
     * @param fileExtension file extension.
     * @param videoMode whether to match only playable video extensions.
     * @return file media type.
     */
    public static byte detectType(final String fileExtension,
                                  final boolean videoMode) {

        // attempt detection by extension if possible
        if (fileExtension != null && fileExtension.length() > 0) {

            // music types
            final String[] musicTypes = new String[] {
                    "mp3", "wma", "wav", "flac"
            };

            // video types
            final String[] videoTypes;
            // In videoMode only playableVideoExtensions match, so an extension listed only in
            // videoExtensions falls through to 3.
            if (videoMode) {
                videoTypes = MediaTypes.playableVideoExtensions();
            } else {
                videoTypes = MediaTypes.videoExtensions();
            }

            // photo types
            final String[] photoTypes = new String[] {
                    "jpeg", "jpg", "png"
            };

            final String fileExtensionComp =
                    fileExtension.toLowerCase(Locale.getDefault());
            // Result codes are 0 audio, 1 video, 2 photo and 3 unrecognised. Lists are checked in
            // that order, and the first match wins.
            byte found;

            // check audio
            for (String audioType : musicTypes) {
                if (fileExtensionComp.equalsIgnoreCase(audioType)) {
                    found = 0;
                    return found;
                }
            }

            // check video
            for (String videoType : videoTypes) {
                if (fileExtensionComp.equalsIgnoreCase(videoType)) {
                    found = 1;
                    return found;
                }
            }

            // check photo
            for (String photoType : photoTypes) {
                if (fileExtensionComp.equalsIgnoreCase(photoType)) {
                    found = 2;
                    return found;
                }
            }
        }

        // A null or empty extension also gives 3.
        return 3;
    }

    /** detects the file type by mime type.
     * @param mimeType file mime type.
     * @return file type base on mime.
     * */
    public static byte detectMimeType(final String mimeType) {

        // Only these audio types are recognised, and matching is exact and case-sensitive. Any
        // other mime type, or null, gives 3.
        if (mimeType != null) {
            switch (mimeType) {

                // music types
                case "audio/flac" :
                case "audio/mpeg" :
                case "audio/mp3" :
                case "audio/wav" :
                case "audio/x-ms-wma" : {
                    return 0;
                }
            }
        }

        return 3;
    }
}
