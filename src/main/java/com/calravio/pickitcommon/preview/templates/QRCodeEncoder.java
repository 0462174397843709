package com.calravio.pickitcommon.preview.templates;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text as a square barcode, black on white. Only the text type ("TEXT_TYPE") is used, whose
 * data is the text itself, so the bundle is not read.
 */
public class QRCodeEncoder {
	String contents;
	BarcodeFormat format;
	int dimension;

	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
		this.contents = data;
		// An unknown format name throws IllegalArgumentException.
		this.format = BarcodeFormat.valueOf(format);
		this.dimension = dimension;
	}

	public Bitmap encodeAsBitmap() throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// Anything above 0x7f is outside ASCII and needs the UTF-8 hint; ASCII-only text is left
		// to the writer's default.
		if (contents.chars().anyMatch(c -> c > 0x7f))
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
		// The matrix size can differ from the requested dimension, so the width and height are
		// read from it.
		int w = matrix.getWidth(), h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}
}
