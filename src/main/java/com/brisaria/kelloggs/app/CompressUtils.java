package com.brisaria.kelloggs.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/** Writes a smaller JPEG of a camera picture beside it. */
public class CompressUtils {

	private static final int MAX_WIDTH = 816;
	private static final int MAX_HEIGHT = 612;
	private static final int QUALITY = 80;

	/** The path of the smaller copy of the picture at path, or path itself when it can't be read. */
	public String compressImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Halve until both sides fit 816x612; a 4000x3000 picture ends at sample 8 and is decoded
		// as 500x375.
		while (options.outWidth / sample > MAX_WIDTH || options.outHeight / sample > MAX_HEIGHT) {
			sample *= 2;
		}
		// Fresh options turn inJustDecodeBounds off, so this decode returns pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return path;
		}
		File original = new File(path);
		File compressed = new File(original.getParent(), "compressed_" + original.getName());
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(compressed);
			bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
		} catch (Exception e) {
			e.printStackTrace();
			return path;
		} finally {
			Utils.closeTheResorceStream(out);
			// The bitmap is recycled whether or not the write worked.
			bitmap.recycle();
		}
		return compressed.getAbsolutePath();
	}
}
