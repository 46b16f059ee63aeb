package com.brivevio.caster.mediatypes;

import android.content.Context;

import com.brivevio.caster.R;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.media.MediaItem;

/**
 * Helpers for media item groups, icons and file extensions.
 */
public final class MediaTypes
{
	// VIDEO EXTENSIONS
	private static final String[] videoExtensions = new String[]{ "avi", "mkv", "asf", "wmv", "mp4", "3gp", "vro", "mpg", "mpeg", "ts", "tp", "trp", "divx" };

	private static final String[] imageExtensions = new String[]{ "jpg", "jpeg", "bmp", "png", "gif", "webp" };

	private static final String[] audioExtensions = new String[]{ "mp3", "wav", "wma", "aac", "flac" };

	/**
	 * Simple method to compare uri's to avoid repeat playback.
	 */
	private static boolean sameUri( MediaItem item1, MediaItem item2)
	{
		// False when either item or either path is null, so two items without paths are never the
		// same.
		return !(item1 == null || item2 == null) && item1.path != null && item2.path != null && item1.path.equals(item2.path);
	}

	/**
	 * Static method that accepts two media items and compares them
	 * as we don't want repeat playback if the two items are the same.
	 * Depending on the group, the paths or the ids are compared.
	 *
	 * @param item1 the first item to compare
	 * @param item2 the second item to compare
	 *
	 * @return if the two items are the same or not
	 */
	public static boolean isSameItem( MediaItem item1, MediaItem item2)
	{
		if (item1 == null || item2 == null)
		{
			// do nothing;
			return false;
		}

		if (item1.group != item2.group)
		{
			// do nothing
			return false;
		}

		// The field that identifies an item depends on its group: 3 compares albumId, 4 to 6
		// compare id, the listed path groups compare path, and any other group, such as 16, never
		// counts as the same.
		switch( item1.group )
		{
			case 0:
			case 1:
			case 2:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				// compare the paths
				return sameUri( item1, item2);

			case 3:
				// compare the album id
				return (item1.albumId == item2.albumId);

			case 4:
			case 5:
			case 6:
				// use id
				return (item1.id == item2.id);

			default:
				// do nothing, not a valid same state.
				return false;
		}
	}

	/**
	 * Convenience method that accepts a media item and makes a judgement on which type of image to return
	 * using ItemIcon, based on the item's thumbnails and group number.
	 *
	 * @param context the context used by the item
	 * @param item the media item passed in to study
	 *
	 * @return the image drawable
	 */
	public static ItemIcon getItemIcon( Context context, MediaItem item)
	{
		// validate item
		if (item == null)
		{
			// return favourites icon
			return new ItemIcon( "", R.color.full_white, R.drawable.vector_favourite_marked, (byte) 2);
		}

		byte layout = 1;

		String text = null;
		int drawable = R.drawable.vector_image;
		int color = R.color.full_black;

		// Precedence is thumbHD, then thumb, then the per-group fallback; a non-empty thumbnail
		// sets both drawable and color to 0.
		if (item.thumbHD != null && item.thumbHD.length() > 0)
		{
			text = item.thumbHD;
			drawable = 0;
			color = 0;
		}
		else if (item.thumb != null && item.thumb.length() > 0)
		{
			text = item.thumb;
			drawable = 0;
			color = 0;
		}
		else
		{
			switch (item.group)
			{
				case 0:
					drawable = R.drawable.vector_video;
					break;

				case 1:
					drawable = R.drawable.vector_video_album;
					break;

				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					// use the album art when there is one
					String image = null;
					// Without a context the album art lookup is skipped and the default album
					// drawable is used.
					if (context != null)
					{
						image = MusicLibrary.getInstance().getAlbumArt( context, item.albumId);
					}

					// Layout 2 is set for these groups whether or not album art is found.
					layout = 2;
					if (image != null && image.length() > 0)
					{
						text = image;
						drawable = 0;
						color = 0;
					}
					else
					{
						drawable = R.drawable.vector_audio_album;
						color = R.color.full_black;
					}
					break;

				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					drawable = R.drawable.vector_youtube;
					break;

				case 12:
				case 13:
				case 14:
				case 15:
					drawable = R.drawable.vector_vimeo;
					color = R.color.primary_vimeo;
					break;

				case 17:
					layout = 0;
					if (item.path != null)
					{
						text = item.path;
						drawable = 0;
						color = 0;
					}
					else
					{
						color = R.color.full_black;
					}
					break;

				// The path becomes the text, yet the album drawable is kept as well.
				case 18:
					drawable = R.drawable.vector_image_album;
					if (item.path != null)
					{
						text = item.path;
					}
					layout = 2;
					break;

				case 19:
					// keep the defaults
					layout = 0;
					break;

				case 20:
					drawable = R.drawable.vector_wifi;
					break;

				case 21:
					layout = 2;
					drawable = R.drawable.vector_wifi;
					break;

				case 22:
					drawable = R.drawable.vector_cloud;
					layout = 2;
					break;

				case 23:
					drawable = R.drawable.vector_onedrive;
					color = R.color.primary_white;
					break;

				case 24:
					drawable = R.drawable.vector_dropbox;
					color = R.color.primary_white;
					break;

				// Groups not listed, such as 16 and 25, get no drawable and no color, leaving
				// layout 1 and a null text.
				default:
					drawable = 0;
					color = 0;
					break;
			}
		}

		return new ItemIcon( text, color, drawable, layout);
	}

	/**
	 * Static media item icon holder.
	 */
	public static class ItemIcon
	{
		public final String text;
		public final int color;
		public final int drawable;
		public final byte layout;

		/**
		 * Simple holder for picture resources.
		 */
		public ItemIcon( String text, int color, int drawable, byte layout)
		{
			this.text = text;
			this.color = color;
			this.drawable = drawable;

			// viewing layout
			this.layout = layout;
		}
	}

	/**
	 * Convenience class for using media groups easily.
	 */
	public static class MediaGroup
	{
		public MediaItem[] entries;
		public final byte kind;

		/**
		 * Holds information about the type of group and the item entries.
		 */
		public MediaGroup( byte kind, MediaItem[] entries)
		{
			this.kind = kind;
			this.entries = entries;
		}
	}

	/**
	 * Return the video extensions list.
	 *
	 * @return the video extension lists.
	 */
	public static String[] videoExtensions()
	{
		// The shared array itself is returned, so a caller changing it changes what isVideo
		// accepts.
		return videoExtensions;
	}

	/**
	 * Return the image extensions list.
	 *
	 * @return the image extension lists.
	 */
	private static String[] imageExtensions()
	{
		return imageExtensions;
	}

	/**
	 * Return the audio extensions list.
	 *
	 * @return the audio extension lists.
	 */
	private static String[] audioExtensions()
	{
		return audioExtensions;
	}

	/**
	 * Supported media playable video extensions
	 */
	public static String[] playableVideoExtensions()
	{
		// Smaller than videoExtensions: asf, wmv, ts, tp and trp count as video but are not listed
		// here.
		return new String[]{ "avi", "mkv", "mp4", "3gp", "vro", "mpg", "mpeg", "divx" };
	}

	/**
	 * Determines if passed in file extension is a video file.
	 */
	public static boolean isVideo(String extension)
	{
		// Lower-casing makes the test case-insensitive, so "MP4" matches; a null extension becomes
		// an empty string, which no list contains.
		return contains(videoExtensions(), extension != null ? extension.toLowerCase() : "");
	}

	/**
	 * Determines if passed in file extension is an image file.
	 */
	public static boolean isImage(String extension)
	{
		return contains(imageExtensions(), extension != null ? extension.toLowerCase() : "");
	}

	/**
	 * Determines if passed in file extension is an audio file.
	 *
	 */
	public static boolean isAudio(String extension)
	{
		return contains(audioExtensions(), extension != null ? extension.toLowerCase() : "");
	}

	/**
	 * Determines if passed in file extension is a known media extension.
	 */
	public static boolean isMedia( String extension)
	{
		if (extension == null || extension.length() <= 0)
		{
			return false;
		}

		return isVideo( extension) || isAudio( extension) || isImage( extension);
	}

	/**
	 * Static guard to test string arrays for content.
	 *
	 * @param values the array we're testing
	 * @param value the string item for the test.
	 * @return if the item was found.
	 */
	public static boolean contains( String[] values, String value)
	{
		// run a null check
		if (values == null || value == null)
		{
			return false;
		}

		// ok, it's safe to loop now
		for (String str : values)
		{
			// skip null entries
			if (str != null && str.equals(value))
			{
				return true;
			}
		}
		return false;
	}
}
