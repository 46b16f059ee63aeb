/*
 * maps Cling UPnP objects into the app's own models: a remote device becomes a ServerDeviceInfo, a
 * device's ContentDirectory Browse action is found and filled in as an ActionInvocation, and
 * DIDL-Lite XML text is turned into a LocalFileInfo array. The class keeps no state and every
 * method is static. The invocation built here is not executed by this class, and parseContentList
 * works from XML text rather than from an invocation.
 */
package com.brivevio.caster.localnetwork.upnp;

import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.localnetwork.upnp.model.ServerDeviceInfo;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.fourthline.cling.support.model.item.MusicVideoClip;
import org.fourthline.cling.support.model.item.Photo;
import org.fourthline.cling.support.model.DIDLContent;

public final class UpnpUtils {
	// converts an H:MM:SS or MM:SS duration (fractions dropped) into seconds
	private static int parseDuration(String duration) {
		try {
			if (duration != null && duration.length() > 0) {
				if (duration.contains(".")) {
					String[] split = duration.split("\\.");
					duration = split[0];
				}

				if (duration.contains(":")) {
					String[] split = duration.split(":");

					if (split.length == 3) {
						return Integer.parseInt(split[2]) + Integer.parseInt(split[1]) * 60 + Integer.parseInt(split[0]) * 60 * 60;
					} else {
						return Integer.parseInt(split[1]) + Integer.parseInt(split[0]) * 60;
					}
				}
			}
		} catch (Exception e) {
			// do nothing
		}

		return 0;
	}

	/**
	 * returns null unless the device has an identity, details, a UDN and a friendly name; the UDN
	 * string is stored as deviceType. The icon is optional, so a device without one still yields
	 * an entry with location unset.
	 */
	public static ServerDeviceInfo toServerInfo(RemoteDevice device) {
		if (device != null) {
			ServerDeviceInfo info = new ServerDeviceInfo();
			RemoteDeviceIdentity details = (RemoteDeviceIdentity) device.getIdentity();
			DeviceDetails info2 = device.getDetails();

			if (details == null || info2 == null) {
				return null;
			} else {
				UDN type = details.getUdn();

				if (type == null) {
					return null;
				} else {
					String title = info2.getFriendlyName();
					String deviceType = type.toString();

					if (title == null || deviceType == null) {
						return null;
					} else {
						info.deviceType = deviceType;
						info.title = title;

						Icon[] icons = device.getIcons();

						if (icons != null && icons.length > 0 && icons[0] != null) {
							URI uri = icons[0].getUri();

							if (uri != null) {
								// only the first icon is used; its URI may be relative, so
								// normalizeURI resolves it against the device's base URL.
								URL url = device.normalizeURI(uri);

								if (url != null) {
									String location = url.toString();

									if (location != null) {
										info.location = location;
									}
								}
							}
						}

						return info;
					}
				}
			}
		}

		return null;
	}

	// finds the "browse" action of the device's ContentDirectory service
	private static org.fourthline.cling.model.meta.Action<RemoteService> findBrowseAction(RemoteDevice device) {
		// the first ContentDirectory service with a case-insensitive "browse" action wins, in the
		// order the device lists its services; the action is then fetched again by its exact name.
		for (RemoteService service : device.getServices()) {
			if (service.getServiceType().getType().equalsIgnoreCase("ContentDirectory")) {
				org.fourthline.cling.model.meta.Action<RemoteService>[] actions = service.getActions();

				if (actions.length > 0) {
					for (org.fourthline.cling.model.meta.Action<RemoteService> action : actions) {
						String title = action.getName();

						if (title.equalsIgnoreCase("browse")) {
							return service.getAction(title);
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * null when the device has no browse action. A null or empty objectId becomes "0", the
	 * ContentDirectory root container, and a null or empty filter becomes "*" for all properties;
	 * browseFlag and sortCriteria pass through unchanged.
	 */
	private static ActionInvocation<RemoteService> buildBrowseAction(RemoteDevice device, String objectId, String browseFlag, String filter, int startingIndex, int requestedCount, String sortCriteria) {
		org.fourthline.cling.model.meta.Action<RemoteService> action = findBrowseAction(device);

		if (action == null) {
			return null;
		} else {
			ActionInvocation<RemoteService> rootAction = new ActionInvocation<RemoteService>(action);
			UnsignedIntegerFourBytes start = new UnsignedIntegerFourBytes(startingIndex);
			UnsignedIntegerFourBytes limit = new UnsignedIntegerFourBytes(requestedCount);
			String parentId;
			String parentFilter;

			if (filter == null || filter.equals("")) {
				parentFilter = "*";
			} else {
				parentFilter = filter;
			}

			if (objectId == null || objectId.equals("")) {
				parentId = "0";
			} else {
				parentId = objectId;
			}

			rootAction.setInput("ObjectID", parentId);
			rootAction.setInput("BrowseFlag", browseFlag);
			rootAction.setInput("Filter", parentFilter);
			rootAction.setInput("StartingIndex", start);
			rootAction.setInput("RequestedCount", limit);
			rootAction.setInput("SortCriteria", sortCriteria);

			return rootAction;
		}
	}

	public static ActionInvocation<RemoteService> newBrowseAction(RemoteDevice device, String objectId, String browseFlag, String filter) {
		// starts at index 0 with a requested count of 0, which ContentDirectory treats as all
		// remaining entries, and with no sort order.
		return buildBrowseAction(device, objectId, browseFlag, filter, 0, 0, "");
	}

	/**
	 * folders come first, then playable items, each group in document order. An error on one item
	 * drops only that item, but an error while parsing the XML or reading a container makes the
	 * whole call return null.
	 */
	public static LocalFileInfo[] parseContentList(String xml) {
		try {
			ArrayList<LocalFileInfo> list = new ArrayList<LocalFileInfo>();
			DIDLContent contentList = new org.fourthline.cling.support.contentdirectory.DIDLParser().parse(xml);

			// parse folders
			for (org.fourthline.cling.support.model.container.Container container : contentList.getContainers()) {
				LocalFileInfo fileInfo = new LocalFileInfo();
				fileInfo.path = container.getId();
				fileInfo.name = container.getTitle();
				fileInfo.isDirectory = true;

				if (container.hasProperty(org.fourthline.cling.support.model.DIDLObject.Property.UPNP.ALBUM_ART_URI.class)) {
					fileInfo.thumbnailUrl = container.getFirstPropertyValue(org.fourthline.cling.support.model.DIDLObject.Property.UPNP.ALBUM_ART_URI.class).toString();
				}

				fileInfo.fileType = 4;
				list.add(fileInfo);
			}

			// parse items
			for (org.fourthline.cling.support.model.item.Item cont : contentList.getItems()) {
				try {
					LocalFileInfo fileInfo = new LocalFileInfo();
					boolean isContentType = false;

					// the item's class is compared with audio, image and video class constants; an
					// item matching none of them is skipped.
					if (MusicTrack.CLASS.equals(cont) || org.fourthline.cling.support.model.item.AudioBook.CLASS.equals(cont) || org.fourthline.cling.support.model.item.AudioBroadcast.CLASS.equals(cont) || org.fourthline.cling.support.model.item.AudioItem.CLASS.equals(cont)) {
						isContentType = true;
						fileInfo.fileType = 0;

						// for audio only, the first artist goes into directory and the album title
						// into displayName.
						if (cont.hasProperty(org.fourthline.cling.support.model.DIDLObject.Property.UPNP.ARTIST.class)) {
							fileInfo.directory = ((org.fourthline.cling.support.model.PersonWithRole) cont.getFirstPropertyValue(org.fourthline.cling.support.model.DIDLObject.Property.UPNP.ARTIST.class)).toString();
						}

						if (cont.hasProperty(org.fourthline.cling.support.model.DIDLObject.Property.UPNP.ALBUM.class)) {
							String tempTitle = (String) cont.getFirstPropertyValue(org.fourthline.cling.support.model.DIDLObject.Property.UPNP.ALBUM.class);
							fileInfo.displayName = tempTitle.toString();
						}
					} else if (org.fourthline.cling.support.model.item.ImageItem.CLASS.equals(cont) || Photo.CLASS.equals(cont)) {
						isContentType = true;
						fileInfo.fileType = 2;
					} else if (org.fourthline.cling.support.model.item.VideoItem.CLASS.equals(cont) || org.fourthline.cling.support.model.item.Movie.CLASS.equals(cont) || MusicVideoClip.CLASS.equals(cont) || org.fourthline.cling.support.model.item.VideoBroadcast.CLASS.equals(cont)) {
						isContentType = true;
						fileInfo.fileType = 1;
					}

					if (isContentType) {
						// each non-null resource overwrites sortIndex and uri, so with several
						// resources the last one wins; a missing or unparsable duration gives 0.
						for (org.fourthline.cling.support.model.Res res : cont.getResources()) {
							if (res != null) {
								try {
									fileInfo.sortIndex = parseDuration(res.getDuration());
								} catch (Exception e) {
									// ignore and continue
								}

								try {
									fileInfo.uri = res.getValue();
								} catch (Exception ex) {
									// ignore and continue
								}
							}
						}

						fileInfo.path = cont.getId();
						fileInfo.name = cont.getTitle();
						fileInfo.isDirectory = false;

						if (cont.hasProperty(org.fourthline.cling.support.model.DIDLObject.Property.UPNP.ALBUM_ART_URI.class)) {
							fileInfo.thumbnailUrl = cont.getFirstPropertyValue(org.fourthline.cling.support.model.DIDLObject.Property.UPNP.ALBUM_ART_URI.class).toString();
						}

						// items without a non-empty resource URI are left out.
						if (fileInfo.uri != null && fileInfo.uri.length() > 0) {
							list.add(fileInfo);
						}
					}
				} catch (Exception e) {
					// ignore and continue
				}
			}

			int count = list.size();
			LocalFileInfo[] contents = new LocalFileInfo[count];

			for (int i=0; i < count; i++) {
				contents[i] = list.get(i);
			}

			return contents;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * compared case-insensitively and regardless of device type version; every other device gets
	 * 0.
	 */
	public static byte getMediaServerType(RemoteDevice device) {
		org.fourthline.cling.model.types.DeviceType type = device.getType();

		if (type.getNamespace().equalsIgnoreCase("schemas-upnp-org") && type.getType().equalsIgnoreCase("MediaServer")) {
			return 2;
		}

		return 0;
	}
}
