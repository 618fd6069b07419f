package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;

public class SYUtils {
	/**
	 * 旋转270（顺时针旋转270度）
	 *
	 * @param src    原始数据
	 * @param dst    旋转后的数据的存放数组
	 * @param width  旋转前的宽
	 * @param height 旋转前的高
	 * @return 旋转后的数据
	 */
	public static byte[] rotateYUV420Degree270(byte[] src, byte[] dst, int width, int height) {
		int wh = width * height;

		// 旋转Y
		int k = 0;
		// Each output row is one source column taken right to left, so the result is height wide
		// and width tall.
		for (int i = width - 1; i >= 0; i--) {
			for (int j = 0; j < height; j++) {
				dst[k] = src[j * width + i];
				k++;
			}
		}

		// 旋转UV
		k = wh;
		// Chroma is read as (V,U) pairs stepping two columns leftward; i > 0 assumes an even
		// width. dst must hold width*height*3/2 bytes.
		for (int i = width - 1; i > 0; i -= 2) {
			for (int j = 0; j < height / 2; j++) {
				dst[k] = src[wh + j * width + i - 1];
				k++;
				dst[k] = src[wh + j * width + i];
				k++;
			}
		}
		return dst;
	}

	/**
	 * 旋转180（顺时针旋转180度）
	 *
	 * @param src    原始数据
	 * @param dst    旋转后的数据的存放数组
	 * @param width  旋转前的宽
	 * @param height 旋转前的高
	 * @return 旋转后的数据
	 */
	public static byte[] rotateYUV420Degree180(byte[] src, byte[] dst, int width, int height) {
		int i = 0;
		int count = 0;
		for (i = width * height - 1; i >= 0; i--) {
			dst[count++] = src[i];
		}

		// Pairs are reversed, but each pair keeps V before U, so [V0 U0 V1 U1] becomes [V1 U1 V0
		// U0].
		for (i = width * height * 3 / 2 - 1; i >= width * height; i -= 2) {
			dst[count++] = src[i - 1];
			dst[count++] = src[i];
		}
		return dst;
	}

	/**
	 * 旋转90（顺时针旋转90度）
	 *
	 * @param src    原始数据
	 * @param dst    旋转后的数据的存放数组
	 * @param width  旋转前的宽
	 * @param height 旋转前的高
	 * @return 旋转后的数据
	 */
	public static byte[] rotateYUV420Degree90(byte[] src, byte[] dst, int width, int height) {
		// 旋转Y
		int k = 0;
		for (int i = 0; i < width; i++) {
			for (int j = height - 1; j >= 0; j--) {
				dst[k++] = src[j * width + i];
			}
		}

		// 旋转UV，从末尾倒序写入
		int wh = width * height;
		int u = wh * 3 / 2 - 1;
		for (int i = width - 1; i > 0; i -= 2) {
			for (int j = 0; j < height / 2; j++) {
				// Writing backward puts U at the higher index first, so each pair still ends up V
				// then U.
				dst[u--] = src[wh + j * width + i];
				dst[u--] = src[wh + j * width + (i - 1)];
			}
		}
		return dst;
	}

	/**
	 * 对位图进行yuv420sp格式编码
	 *
	 * @param bitmap 位图
	 * @param width  编码后的宽
	 * @param height 编码后的高
	 * @param nv21   存放编码结果的数组
	 * @param pixels 位图色值
	 * @return yuv420sp数据
	 */
	public static byte[] bitmapToNv21(Bitmap bitmap, int width, int height, byte[] nv21, int[] pixels) {
		// Also null when the bitmap is smaller than the requested area. Only the top-left
		// width×height region is read, and pixels must hold that many ints.
		if (bitmap == null || bitmap.getWidth() < width || bitmap.getHeight() < height) {
			return null;
		}
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return argbToNv21(pixels, width, height, nv21);
	}

	/**
	 * 对位图进行yuv420sp格式编码
	 *
	 * @param pixels 位图色值
	 * @param width  编码后的宽
	 * @param height 编码后的高
	 * @param nv21   存放编码结果的数组
	 * @return yuv420sp数据
	 */
	public static byte[] argbToNv21(int[] pixels, int width, int height, byte[] nv21) {
		int G;
		int R;
		int B;
		int yIndex = 0;
		int uvIndex = width * height;
		int j = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				R = (pixels[j] & 0xff0000) >> 16;
				G = (pixels[j] & 0xff00) >> 8;
				B = pixels[j] & 0xff;
				// These are integer BT.601 studio-range coefficients scaled by 256, so Y lands in
				// 16..235. Alpha is ignored.
				int yValue = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
				int uValue = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
				int vValue = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
				nv21[yIndex++] = (byte) (yValue < 0 ? 0 : yValue > 255 ? 255 : yValue);

				// NV21 的色度按 V、U 交替存放
				if (y % 2 == 0 && j % 2 == 0 && uvIndex <= nv21.length - 2) {
					nv21[uvIndex++] = (byte) (vValue < 0 ? 0 : vValue > 255 ? 255 : vValue);
					nv21[uvIndex++] = (byte) (uValue < 0 ? 0 : uValue > 255 ? 255 : uValue);
				}
				j++;
			}
		}
		return nv21;
	}

	/**
	 * NV21格式转I420格式
	 *
	 * @param ydata   格式：nv21
	 * @param ndata   格式：I420
	 * @param width   宽
	 * @param height  高
	 */
	public static void NV21toI420SemiPlanar(byte[] ydata, byte[] ndata, int width, int height)
	{

		System.arraycopy(ydata, 0, ndata, 0, width * height);
		int index = width * height;

		// Swapping each byte pair turns NV21's V,U order into U,V. The chroma length past
		// width*height must be even.
		for(int i = index; i < ydata.length; i += 2)
		{
			ndata[i] = ydata[i + 1]; // 先存间隔为2的U
			ndata[i + 1] = ydata[i]; // 再存间隔为2的V
		}

	}

}
