package com.brivevio.caster.localnetwork.upnp2;

import android.support.annotation.NonNull;

import com.brivevio.caster.files.model.FileItem;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * Handles device collection to file collection mapping.
 */
public class DeviceFileMapper {

    /**
     * Will never return null. Guaranteed to give either an empty list or an actual list with contents in it.
     */
    public static List<FileItem> toFiles(@NonNull List<RemoteDevice> devices) {

        // file list
        final List<FileItem> files = new ArrayList<>();

        // iterate
        for (RemoteDevice device : devices) {

            // map
            FileItem file = FileItem.fromRemoteDevice(device);

            // add
            files.add(file);
        }

        // return
        return files;
    }
}
