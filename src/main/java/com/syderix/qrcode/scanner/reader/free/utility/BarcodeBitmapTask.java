package com.syderix.qrcode.scanner.reader.free.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import app.constants.BarcodeConstants;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Encodes content into a barcode bitmap off the main thread and hands the bitmap, or null on
 * failure, to the listener on the main thread.
 */
public class BarcodeBitmapTask extends AsyncTask<Void, Void, Bitmap> {

	/**
	 * These fields are static, so the size and colors apply to every task, including tasks already
	 * running. renderMatrix may raise imageWidth.
	 */
	public static int imageWidth = 1080;
	private static int barColor = Color.BLACK;
	private static int gradientStartColor = 0;
	private static int gradientEndColor = 0;
	private String format;
	private String content;

	public void setData(String content, String format) {
		// Removes a leading "barcode:" or "isbn:" type prefix. content must be non-null.
		content = content.replaceFirst("^barcode:","");
		content = content.replaceFirst("^isbn:","");
		this.content = content;
		this.format = format;
	}

	public BitMatrix encode(String format, String content) {
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result = null;

		try {
			// The 2D formats are encoded as an imageWidth square with UTF-8 text. Any other name,
			// including an unrecognised one, becomes a 1D format, CODE_128 by default.
			if (BarcodeConstants.qrCodeFormat.equals(format) || BarcodeConstants.dataMatrixFormat.equals(format) || BarcodeConstants.pdf417Format.equals(format) || BarcodeConstants.aztecFormat.equals(format)) {
				BarcodeFormat mFormat = BarcodeFormat.QR_CODE;
				if (format.equals(BarcodeConstants.pdf417Format)) {
					mFormat = BarcodeFormat.PDF_417;
				} else if (format.equals(BarcodeConstants.dataMatrixFormat)) {
					mFormat = BarcodeFormat.DATA_MATRIX;
				} else if (format.equals(BarcodeConstants.aztecFormat)) {
					mFormat = BarcodeFormat.AZTEC;
				}

				Hashtable<EncodeHintType, Object> hintMap = new Hashtable<>();
				hintMap.put(EncodeHintType.CHARACTER_SET, "utf-8");

				result = writer.encode(content, mFormat, imageWidth, imageWidth, hintMap);
			} else {
				BarcodeFormat mFormat = BarcodeFormat.CODE_128;
				if (format.equals(BarcodeConstants.code93Format)) {
					mFormat = BarcodeFormat.CODE_93;
				} else if (format.equals(BarcodeConstants.code39Format)) {
					mFormat = BarcodeFormat.CODE_39;
				} else if (format.equals(BarcodeConstants.codabarFormat)) {
					mFormat = BarcodeFormat.CODABAR;
				} else if (format.equals(BarcodeConstants.ean13Format)) {
					mFormat = BarcodeFormat.EAN_13;
				} else if (format.equals(BarcodeConstants.ean8Format)) {
					mFormat = BarcodeFormat.EAN_8;
				} else if (format.equals(BarcodeConstants.upcEFormat)) {
					mFormat = BarcodeFormat.UPC_E;
				} else if (format.equals(BarcodeConstants.upcAFormat)) {
					mFormat = BarcodeFormat.UPC_A;
				} else if (format.equals(BarcodeConstants.itfFormat)) {
					mFormat = BarcodeFormat.ITF;
				}
				// 1D content is percent-encoded first, so "a b" is encoded as "a%20b".
				content = Uri.encode(content);
				// One row is requested because renderLinear stretches row 0 down the full bitmap
				// height.
				result = writer.encode(content, mFormat, 1080, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private Bitmap renderLinear() {
		BitMatrix result = encode(format, content);

		if (result == null) {
			return null;
		}

		int width = result.getWidth();
		// Fixed 640 px height. Each column takes its color from row 0.
		int height = 640;
		Bitmap barcode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		for (int x = 0; x < width; x++) {
			int[] pixels = new int[height];
			Arrays.fill(pixels, result.get(x, 0) ? barColor : Color.WHITE);
			barcode.setPixels(pixels, 0, 1, x, 0, 1, height);
		}

		// Apply gradient if specified
		if (gradientStartColor != 0 && gradientEndColor != 0) {
			barcode = applyGradient(barcode);
		}

		return barcode;
	}

	private Bitmap renderMatrix() {
		BitMatrix result = encode(format, content);

		if (result == null) {
			return null;
		}

		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? barColor : Color.WHITE;
			}
		}
		if (width > imageWidth)
			imageWidth = width;
		Bitmap barcode = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		barcode.setPixels(pixels, 0, width, 0, 0, width, height);

		// Apply gradient if specified
		if (gradientStartColor != 0 && gradientEndColor != 0) {
			barcode = applyGradient(barcode);
		}

		return barcode;
	}

	/**
	 * Sets the solid color for the barcode bars
	 * @param color The color to use for barcode bars
	 */
	public static void setBarColor(int color) {
		barColor = color;
		// Clear gradient when solid color is set
		gradientStartColor = 0;
		gradientEndColor = 0;
	}

	/**
	 * Sets the gradient colors for the barcode
	 * @param startColor Starting color of the gradient
	 * @param endColor Ending color of the gradient
	 */
	public static void setGradient(int startColor, int endColor) {
		// Keep default black bar color when gradient is used
		barColor = Color.BLACK;
		gradientStartColor = startColor;
		gradientEndColor = endColor;
	}

	/**
	 * Applies a gradient effect to the barcode bitmap
	 * 
	 * @param source The source bitmap to apply gradient to
	 * @return A new bitmap with the gradient applied
	 */
	public Bitmap applyGradient(Bitmap source) {
		try {
			int width = source.getWidth();
			int height = source.getHeight();

			// Create a new bitmap with the same dimensions
			Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			// Create canvas and paint for drawing
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(source, 0, 0, null);

			// Create gradient paint
			Paint paint = new Paint();
			// The gradient runs diagonally from the top-left to the bottom-right corner. CLAMP
			// holds the end colors beyond it.
			LinearGradient shader = new LinearGradient(
					0, 0, // Start point
					width, height, // End point
					gradientStartColor,
					gradientEndColor,
					Shader.TileMode.CLAMP
			);

			// Screen blending leaves white pixels white and tints the dark bars
			paint.setShader(shader);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

			// Draw gradient over the whole bitmap
			canvas.drawRect(0, 0, width, height, paint);

			return result;
		} catch (Exception e) {
			Log.e("CodeGenerator", "Failed to add gradient: " + e.getMessage());
			return source; // Return original bitmap if gradient fails
		}
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {
			// This 2D format list must match the one in encode, or a format would be encoded one
			// way and rendered the other.
			if (BarcodeConstants.qrCodeFormat.equals(format) || BarcodeConstants.dataMatrixFormat.equals(format) || BarcodeConstants.pdf417Format.equals(format) || BarcodeConstants.aztecFormat.equals(format)) {
				return renderMatrix();
			} else {
				return renderLinear();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public interface BitmapReadyListener{
		void onBitmapReady(Bitmap bitmap);
	}

	private BitmapReadyListener listener;

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);

		// The listener must be set before the task finishes, otherwise the bitmap is dropped.
		if(listener!=null)
			listener.onBitmapReady(bitmap);
	}

	public void setListener(BitmapReadyListener listener){
		this.listener = listener;
	}
}
