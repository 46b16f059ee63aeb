package com.brivevio.caster.cloud.files;

import com.brivevio.caster.cloud.auth.GoogleAccountManager;
import com.brivevio.caster.files.model.LocalFileInfo;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.List;

public class DriveFileMapper {

    public static LocalFileInfo[] toFileInfos(final FileList fileList,
            final boolean videoMode) {

        // A null list gives an empty array, never null, unlike CloudResolver.toFileInfos.
        if (fileList == null) {
            return new LocalFileInfo[0];
        }

        // get all files
        final List<File> files = fileList.getFiles();
        final int count = files.size();
        final List<LocalFileInfo> localInfos = new ArrayList<>();
        for (int i = 0; i < count; i++) {

            // get file
            final File file = files.get(i);
            final LocalFileInfo item = new LocalFileInfo();
            item.name = file.getName();
            item.uri = file.getId();
            // A missing size becomes 0.
            item.size = (file.getSize() != null ? file.getSize() : 0L);
            item.path = file.getId();
            // Folders are recognised only by the Drive folder mime type.
            item.isDirectory = file.getMimeType()
                    .contentEquals("application/vnd.google-apps.folder");
            item.thumbnailUrl = file.getThumbnailLink();
            item.streamUrl = getDownloadUrl(file);

            // Checks run in order and the first that holds wins. A folder gives 4, image metadata present
            // gives 2, video metadata present gives 1, and otherwise the file extension decides.
            if (item.isDirectory) {

                // is folder
                item.fileType = 4;

            } else if (file.getImageMediaMetadata() != null) {

                // is image
                item.fileType = 2;

            } else if (file.getVideoMediaMetadata() != null) {

                // is video
                item.fileType = 1;

            } else if (file.getFileExtension() != null) {

                // is another file type, may be audio because not yet listed
                item.fileType = DriveFileTypes.detectType(file.getFileExtension(), videoMode);

            } else {

                // is unknown
                item.fileType = 3;
            }

            // fall back to the mime type
            if (item.fileType == 3 && file.getMimeType() != null) {
                // Only audio mime types are recovered here. Anything else stays 3 and is dropped
                // below.
                item.fileType = DriveFileTypes.detectMimeType(file.getMimeType());
            }

            // add local item
            if (item.fileType != 3) {
                // Items still at 3 are left out, so the array can be shorter than the file list.
                item.tag = file;
                localInfos.add(item);
            }
        }

        int i = 0;
        final int infosSize = localInfos.size();
        final LocalFileInfo[] localInfosArray = new LocalFileInfo[infosSize];
        for (LocalFileInfo info : localInfos) {
            localInfosArray[i] = info;
            i++;
        }

        return localInfosArray;
    }

    public static String getDownloadUrl(final File file) {
        // The token is read at call time; a later token does not update URLs already built. A null
        // token is concatenated as the text "null".
        return "https://www.googleapis.com/drive/v3/files/" + file.getId() + "?alt=media&access_token=" + GoogleAccountManager
                .getInstance().getToken();
    }
}
