package com.brivevio.caster.localnetwork.upnp;

import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.localnetwork.upnp.model.ServerDeviceInfo;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import org.fourthline.cling.c.a.e;
import org.fourthline.cling.c.d.d;
import org.fourthline.cling.c.d.f;
import org.fourthline.cling.c.d.l;
import org.fourthline.cling.c.d.m;
import org.fourthline.cling.c.d.n;
import org.fourthline.cling.c.h.ae;
import org.fourthline.cling.c.h.ag;
import org.fourthline.cling.f.b.b.g;
import org.fourthline.cling.f.b.b.h;
import org.fourthline.cling.f.b.b.i;
import org.fourthline.cling.f.b.b_2;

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
	 * Returns null unless the device, its details, its type and its title are all present.
	 * Location comes only from the first icon and stays unset if that icon has no URI.
	 */
	public static ServerDeviceInfo toServerInfo(l device) {
		if (device != null) {
			ServerDeviceInfo info = new ServerDeviceInfo();
			m details = (m) device.a();
			d info2 = device.d();

			if (details == null || info2 == null) {
				return null;
			} else {
				ae type = details.a();

				if (type == null) {
					return null;
				} else {
					String title = info2.b();
					String deviceType = type.toString();

					if (title == null || deviceType == null) {
						return null;
					} else {
						info.deviceType = deviceType;
						info.title = title;

						f[] icons = device.e();

						if (icons != null && icons.length > 0 && icons[0] != null) {
							URI uri = icons[0].e();

							if (uri != null) {
								URL url = device.a(uri);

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
	private static org.fourthline.cling.c.d.a_2<n> findBrowseAction(l device) {
		// The first ContentDirectory service with a "browse" action wins; both names are matched
		// ignoring case.
		for (n service : device.q()) {
			if (service.e().b().equalsIgnoreCase("ContentDirectory")) {
				org.fourthline.cling.c.d.a_2<n>[] actions = service.h();

				if (actions.length > 0) {
					for (org.fourthline.cling.c.d.a_2<n> action : actions) {
						String title = action.a();

						if (title.equalsIgnoreCase("browse")) {
							return service.a(title);
						}
					}
				}
			}
		}

		return null;
	}

	private static e<n> buildBrowseAction(l device, String objectId, String browseFlag, String filter, int startingIndex, int requestedCount, String sortCriteria) {
		org.fourthline.cling.c.d.a_2<n> action = findBrowseAction(device);

		if (action == null) {
			return null;
		} else {
			e<n> rootAction = new e<n>(action);
			ag start = new ag(startingIndex);
			ag limit = new ag(requestedCount);
			String parentId;
			String parentFilter;

			// An empty filter becomes "*", which in ContentDirectory asks for all properties.
			if (filter == null || filter.equals("")) {
				parentFilter = "*";
			} else {
				parentFilter = filter;
			}

			// An empty object id falls back to "0", the ContentDirectory root.
			if (objectId == null || objectId.equals("")) {
				parentId = "0";
			} else {
				parentId = objectId;
			}

			rootAction.a("ObjectID", parentId);
			rootAction.a("BrowseFlag", browseFlag);
			rootAction.a("Filter", parentFilter);
			rootAction.a("StartingIndex", start);
			rootAction.a("RequestedCount", limit);
			rootAction.a("SortCriteria", sortCriteria);

			return rootAction;
		}
	}

	public static e<n> newBrowseAction(l device, String objectId, String browseFlag, String filter) {
		// A RequestedCount of 0 asks the server for all children from index 0, with no sort order.
		return buildBrowseAction(device, objectId, browseFlag, filter, 0, 0, "");
	}

	/**
	 * Returns null if the whole document fails to parse. A bad item is skipped without losing the
	 * rest.
	 */
	public static LocalFileInfo[] parseContentList(String xml) {
		try {
			ArrayList<LocalFileInfo> list = new ArrayList<LocalFileInfo>();
			b_2 contentList = new org.fourthline.cling.f.a.a_2().a(xml);

			// parse folders
			for (org.fourthline.cling.f.b.a.b_2 container : contentList.a()) {
				LocalFileInfo fileInfo = new LocalFileInfo();
				fileInfo.path = container.a();
				fileInfo.name = container.c();
				fileInfo.isDirectory = true;

				if (container.a(org.fourthline.cling.f.b.c_2.b_2.d.c_3.class)) {
					fileInfo.thumbnailUrl = container.c(org.fourthline.cling.f.b.c_2.b_2.d.c_3.class).toString();
				}

				// Containers are always listed, even without a URI.
				fileInfo.fileType = 4;
				list.add(fileInfo);
			}

			// parse items
			for (org.fourthline.cling.f.b.b.e cont : contentList.b()) {
				try {
					LocalFileInfo fileInfo = new LocalFileInfo();
					boolean isContentType = false;

					if (g.k.a(cont) || org.fourthline.cling.f.b.b.a_2.k.a(cont) || org.fourthline.cling.f.b.b.b_2.k.a(cont) || org.fourthline.cling.f.b.b.c_2.l.a(cont)) {
						isContentType = true;
						fileInfo.fileType = 0;

						if (cont.a(org.fourthline.cling.f.b.c_2.b_2.d.d_2.class)) {
							fileInfo.directory = ((org.fourthline.cling.f.b.f) cont.c(org.fourthline.cling.f.b.c_2.b_2.d.d_2.class)).toString();
						}

						if (cont.a(org.fourthline.cling.f.b.c_2.b_2.d.b_3.class)) {
							String tempTitle = (String) cont.c(org.fourthline.cling.f.b.c_2.b_2.d.b_3.class);
							fileInfo.displayName = tempTitle.toString();
						}
					} else if (org.fourthline.cling.f.b.b.d.k.a(cont) || i.l.a(cont)) {
						isContentType = true;
						fileInfo.fileType = 2;
					} else if (org.fourthline.cling.f.b.b.m.l.a(cont) || org.fourthline.cling.f.b.b.f.k.a(cont) || h.k.a(cont) || org.fourthline.cling.f.b.b.l.k.a(cont)) {
						isContentType = true;
						fileInfo.fileType = 1;
					}

					if (isContentType) {
						// Each non-null resource overwrites the previous one, so the last resource
						// sets both fields. One without a readable duration resets sortIndex to 0.
						for (org.fourthline.cling.f.b.i res : cont.g()) {
							if (res != null) {
								try {
									fileInfo.sortIndex = parseDuration(res.a());
								} catch (Exception e) {
									// ignore and continue
								}

								try {
									fileInfo.uri = res.b();
								} catch (Exception ex) {
									// ignore and continue
								}
							}
						}

						fileInfo.path = cont.a();
						fileInfo.name = cont.c();
						fileInfo.isDirectory = false;

						if (cont.a(org.fourthline.cling.f.b.c_2.b_2.d.c_3.class)) {
							fileInfo.thumbnailUrl = cont.c(org.fourthline.cling.f.b.c_2.b_2.d.c_3.class).toString();
						}

						// Items without a URI are dropped.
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

	public static byte getMediaServerType(l device) {
		org.fourthline.cling.c.h.l type = device.c();

		// Both parts are matched ignoring case. Any other device type gives 0.
		if (type.a().equalsIgnoreCase("schemas-upnp-org") && type.b().equalsIgnoreCase("MediaServer")) {
			return 2;
		}

		return 0;
	}
}
