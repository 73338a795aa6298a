/*
 * Stateless static bitmap helpers. loadBitmap, saveBitmap and deleteBitmap take bare file names in
 * the app's private files directory, and the url variant of loadBitmap downloads and caches on a
 * miss. For a picked photo, retrieveAlexHack measures the image and returns a power-of-two sample
 * size, readBitmap decodes with it, getExifOrientation with getRotatedBitmap turns the result
 * upright, and getCroppedBitmap squares it. The remaining helpers round corners, draw a red cross,
 * or animate views.
 */
package com.gartanor.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;

import com.pritetix.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Bitmaps of the app: files in its private files dir by bare name, crops, turns and animations.
 */
public class UtilsBitmap {

	/**
	 * Pixel limit for the longer side of a sampled image.
	 */
	private static final int MAX_SIDE = 400;

	/** Where the camera is asked to leave a photo. */
	public static class MyPhotoContentProvider {
		public static final Uri CONTENT_URI = Uri.parse("content://com.pritetix.photo/temp.jpg");
	}

	public static Bitmap loadBitmap(Context context, String file) {
		File f = context.getFileStreamPath(file);
		// Null when the file is missing; decodeFile can also yield null for a file it cannot
		// decode.
		return f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
	}

	/** The cached file, else the image downloaded from the url and cached under that file. */
	public static Bitmap loadBitmap(Context context, String file, String url) throws IOException {
		// A cached file returns at once, with no network access.
		Bitmap bitmap = loadBitmap(context, file);
		if (bitmap == null) {
			InputStream in = new URL(url).openStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// Only a decoded image is cached, so after a failed download the next call tries the
			// url again.
			if (bitmap != null)
				saveBitmap(context, bitmap, file);
		}
		return bitmap;
	}

	public static void saveBitmap(Context context, Bitmap bitmap, String file) throws IOException {
		FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
		// Always written as JPEG at quality 90, whatever the file name says, so any transparency
		// is lost.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	public static void deleteBitmap(Context context, String file) {
		context.deleteFile(file);
	}

	/** The centred square of the bitmap, scaled to size x size. */
	public static Bitmap getCroppedBitmap(Bitmap bitmap, int size) {
		// Example: a 400x300 bitmap gives side 300, a left offset of 50 and a top offset of 0.
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		return Bitmap.createScaledBitmap(square, size, size, true);
	}

	/** The turn in degrees that the file's EXIF orientation asks for; 0 when it has none. */
	public static int getExifOrientation(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			// Any other orientation value, flips included, falls through to 0.
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static Bitmap getRotatedBitmap(Bitmap bitmap, int degrees) {
		// Zero returns the same object rather than a copy.
		if (degrees == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** The bitmap with rounded corners (the unknown user's picture when there is none). */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, int pixels) {
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_user);
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The radius is at least a tenth of the width: a 200-wide bitmap with pixels 8 gets radius
		// 20.
		float radius = Math.max(pixels, bitmap.getWidth() / 10);
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was painted, leaving
		// the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** The picture of a flirt about to end: crossed out in red. */
	public static Bitmap setCrossFlirt(Context context, Bitmap bitmap) {
		// A mutable copy, so the caller's bitmap is left untouched.
		Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		// The stroke is a twelfth of the width; for example, 120 pixels wide gives 10.
		paint.setStrokeWidth(output.getWidth() / 12f);
		canvas.drawLine(0, 0, output.getWidth(), output.getHeight(), paint);
		canvas.drawLine(output.getWidth(), 0, 0, output.getHeight(), paint);
		return output;
	}

	/** The file behind a media store uri. */
	public static File convertImageUriToFile(Uri imageUri, Activity activity) {
		Cursor cursor = activity.getContentResolver().query(imageUri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		String path = null;
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(0);
			cursor.close();
		}
		// With no cursor or no row, the uri's own path part is used instead.
		return new File(path == null ? imageUri.getPath() : path);
	}

	/** The sample size that brings the image's longer side to MAX_SIDE or under. */
	public static int retrieveAlexHack(Uri uri, Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the size, without allocating pixels.
		options.inJustDecodeBounds = true;
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If opening or decoding failed, the size stays under MAX_SIDE and the result is 1.
		int sample = 1;
		// Halves until the longer side fits; for example, 1000x750 gives 1000, then 500, then 250,
		// so the result is 4.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE)
			sample *= 2;
		return sample;
	}

	public static Bitmap readBitmap(Uri uri, Context context, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample of 4 decodes at a quarter of the width and height; a failure gives null.
		options.inSampleSize = sampleSize;
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void AnimateFadeIn(View view) {
		AlphaAnimation fade = new AlphaAnimation(0f, 1f);
		fade.setDuration(500);
		view.startAnimation(fade);
	}

	public static void AnimateLike(View view) {
		// The pivot is the view's centre; before layout, width and height are 0 and the pivot
		// falls on the top-left corner.
		ScaleAnimation grow = new ScaleAnimation(1f, 1.5f, 1f, 1.5f, view.getWidth() / 2f, view.getHeight() / 2f);
		grow.setDuration(300);
		// One repeat in REVERSE grows the view to 1.5x and back, 600 ms in all.
		grow.setRepeatCount(1);
		grow.setRepeatMode(ScaleAnimation.REVERSE);
		view.startAnimation(grow);
	}
}
