/*
 * Picasso wrappers for avatars, thumbnails, resources and general images. Every string-based
 * loader goes through loadImageWithOptions. That method wraps the location with FileType.FILE.wrap
 * and applies optional placeholder and error drawables, where 0 means none. It also applies
 * optional fade suppression and, when its resize flag is set, a resize to a width and height with
 * a scale mode. Avatars use ColorPalette.pageSizeMedium, thumbnails pageSizeSmall and general
 * images pageSizeLarge, each read as {width, height}.
 */
package com.belrazo.binder.util;

import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Picasso;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ColorPalette;
import com.belrazo.binder.R;
import com.belrazo.binder.image.FileType;

public class ImageLoader {

	public static void loadUserAvatar(ImageView imageView, String name) {
		loadUserAvatar(imageView, name, false);
	}

	/**
	 * Uses the same sizing as user avatars, with the attendee drawable as both placeholder and
	 * error image, and fading left on.
	 */
	public static void loadMeetAttendeeAvatar(ImageView imageView, String name) {
		loadImageWithOptions(name, R.drawable.meet_attendees_avatar,
				R.drawable.meet_attendees_avatar, ColorPalette.pageSizeMedium[0],
				ColorPalette.pageSizeMedium[1], imageView, false, true);
	}

	public static void loadUserAvatar(ImageView imageView, String name,
			boolean noFade) {
		loadImageWithOptions(name, R.drawable.user_default_avatar,
				R.drawable.user_default_avatar, ColorPalette.pageSizeMedium[0],
				ColorPalette.pageSizeMedium[1], imageView, noFade, true);
	}

	public static void loadSecondaryAvatar(ImageView imageView, String name) {
		loadSecondaryAvatar(imageView, name, false);
	}

	public static void loadSecondaryAvatar(ImageView imageView, String name,
			boolean noFade) {
		loadImageWithOptions(name, R.drawable.user_default_avatar2,
				R.drawable.user_default_avatar2, ColorPalette.pageSizeMedium[0],
				ColorPalette.pageSizeMedium[1], imageView, noFade, true);
	}

	public static void loadResource(ImageView imageView, int resId) {
		loadResource(imageView, resId, false);
	}

	/**
	 * Resource loads skip the FileType wrap and request no resize.
	 */
	public static void loadResource(ImageView imageView, int resId,
			boolean noFade) {
		RequestCreator c = Picasso.with(ApplicationDelegate.getContext()).load(resId);
		if (noFade) {
			c.noFade();
		}
		c.into(imageView);
	}

	public static void loadImage(ImageView imageView, String name) {
		loadImage(imageView, name, false, false);
	}

	/**
	 * Only CENTER_CROP, FIT_XY and CENTER_INSIDE request a resize; other scale types load
	 * unresized. Crops target the squareSize280 box and the others pageSizeLarge. No placeholder
	 * or error image is set.
	 */
	public static void loadImageScaled(ImageView imageView, String name,
			ScaleType type) {
		boolean resize = false;
		if (type == ScaleType.CENTER_CROP || type == ScaleType.FIT_XY
				|| type == ScaleType.CENTER_INSIDE) {
			resize = true;
		}
		boolean centerCrap = false;
		if (type == ScaleType.CENTER_CROP) {
			centerCrap = true;
		}
		loadImageWithOptions(name, 0, 0, centerCrap ? ColorPalette.squareSize280[0]
				: ColorPalette.pageSizeLarge[0],
				centerCrap ? ColorPalette.squareSize280[1] : ColorPalette.pageSizeLarge[1], imageView,
				false, resize, type);
	}

	/**
	 * Shows the placeholder while loading, but sets no error image and requests no resize.
	 */
	public static void loadImageWithPlaceholder(ImageView imageView,
			String url, int placeholder) {
		loadImageWithOptions(url, 0, placeholder, ColorPalette.pageSizeLarge[0],
				ColorPalette.pageSizeLarge[1], imageView, false, false);
	}

	public static void loadImage(ImageView imageView, String url, boolean noFade, boolean resize) {
		loadImageWithOptions(url, 0, 0, ColorPalette.pageSizeLarge[0],
				ColorPalette.pageSizeLarge[1], imageView, noFade, resize);
	}

	public static void loadThumbnail(ImageView imageView, String location,
			boolean isTeam) {
		loadThumbnail(imageView, location, isTeam, false);
	}

	/**
	 * Teams use default_team_cover as both placeholder and error image, and other locations use
	 * home_default_thumb_image. Both are resized to pageSizeSmall with center-inside.
	 */
	public static void loadThumbnail(ImageView imageView, String location,
			boolean isTeam, boolean noFade) {
		loadImageWithOptions(location,
				isTeam ? R.drawable.default_team_cover
						: R.drawable.home_default_thumb_image,
				isTeam ? R.drawable.default_team_cover
						: R.drawable.home_default_thumb_image,
				ColorPalette.pageSizeSmall[0], ColorPalette.pageSizeSmall[1], imageView, noFade, true);
	}

	public static void loadTeamThumbnail(ImageView imageView, String location,
			boolean isTeam) {
		loadTeamThumbnail(imageView, location, isTeam, false);
	}

	/**
	 * Like loadThumbnail, but a team uses home_team_thumb_image instead.
	 */
	public static void loadTeamThumbnail(ImageView imageView, String location,
			boolean isTeam, boolean noFade) {
		loadImageWithOptions(location,
				isTeam ? R.drawable.home_team_thumb_image
						: R.drawable.home_default_thumb_image,
				isTeam ? R.drawable.home_team_thumb_image
						: R.drawable.home_default_thumb_image,
				ColorPalette.pageSizeSmall[0], ColorPalette.pageSizeSmall[1], imageView, noFade, true);
	}

	/**
	 * Defaults the scale mode to CENTER_INSIDE, so a true fitCenter means resize and fit inside
	 * the box.
	 */
	public static void loadImageWithOptions(String url, int placeholder,
			int error, int fadeInFrom, int fadeInTo, ImageView target,
			boolean noFade, boolean fitCenter) {
		loadImageWithOptions(url, placeholder, error, fadeInFrom, fadeInTo,
				target, noFade, fitCenter, ScaleType.CENTER_INSIDE);
	}

	/**
	 * fadeInFrom and fadeInTo serve only as the resize width and height, and fitCenter only turns
	 * resizing on. A null target is logged and nothing is loaded.
	 */
	public static void loadImageWithOptions(String url, int placeholder,
			int error, int fadeInFrom, int fadeInTo, ImageView target,
			boolean noFade, boolean fitCenter, ScaleType scaleType) {
		if (target == null) {
			Logger.error("MXImageLoader", "target is null");
			return;
		}
		RequestCreator creator = Picasso.with(ApplicationDelegate.getContext()).load(
				FileType.FILE.wrap(url));

		if (placeholder != 0) {
			creator.placeholder(placeholder);
		}
		if (error != 0) {
			creator.error(error);
		}
		if (noFade) {
			creator.noFade();
		}
		if (fitCenter) {
			// CENTER_INSIDE keeps the whole image within width by height, CENTER_CROP fills that
			// box and trims the overflow, and FIT_XY stretches to exactly that size.
			if (scaleType == ScaleType.CENTER_INSIDE) {
				creator.resize(fadeInFrom, fadeInTo).centerInside().into(target);
			} else if (scaleType == ScaleType.CENTER_CROP) {
				creator.resize(fadeInFrom, fadeInTo).centerCrop().into(target);
			} else if (scaleType == ScaleType.FIT_XY) {
				creator.resize(fadeInFrom, fadeInTo).into(target);
			}

		} else {
			creator.into(target);
		}
	}
}
