/*
 * Resizes, crops, rotates, combines and saves Android bitmaps, and centres text on a canvas.
 * Decoding reads the image bounds first, picks a power-of-two sample size from them, then decodes
 * and rotates by the file's EXIF orientation. The fit and crop methods work out target sizes and
 * hand them to scaleBitmap, which builds a scaled copy through a Matrix. The scaling methods
 * recycle their input by default once a new bitmap exists, and createMosaic recycles each bitmap
 * it draws, so callers must not reuse those inputs. The paint and the two text rectangles are
 * static and shared by every call.
 */
package com.jaltanex.smoocci.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import com.jaltanex.smoocci.TheApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ImageUtils {

    private static final String LOG_TAG = "ImageUtils";

    /**
     * Shared anti-aliased paint used for every tile drawn by createMosaic.
     */
    private static Paint bmpPaint = new Paint(); static {
        bmpPaint.setAntiAlias(true);
    };
    /**
     * Scratch rectangles for drawTextCentred; each call overwrites both.
     */
    private static final Rect textBounds = new Rect();
    private static final Rect textDefBounds = new Rect();

    public static Bitmap scaleBitmap(Bitmap bmpIn, int newWidth, int newHeight) {
        return scaleBitmap(bmpIn, newWidth, newHeight, true);
    }

    public static Bitmap scaleBitmap(Bitmap bmpIn, int newWidth, int newHeight, boolean recycle) {
        int width = bmpIn.getWidth();
        int height = bmpIn.getHeight();
        // A zero side is treated as 1 so the scale factors below never divide by zero.
        if (width == 0) width = 1;
        if (height == 0) height = 1;
        // The two axes are scaled independently, so the aspect ratio is not kept: 200x100 to 50x50
        // gives factors 0.25 and 0.5.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleWidth, scaleHeight, 0, 0);
        // The last argument turns on filtering, which smooths the resampled pixels of the
        // transformed copy.
        Bitmap outBitmap = Bitmap.createBitmap(bmpIn, 0, 0, width, height, matrix, true);
        // createBitmap may return the source object itself, so only a different result lets the
        // input be recycled without breaking the returned bitmap.
        if (recycle && outBitmap != bmpIn) {
            bmpIn.recycle();
        }
        return outBitmap;
    }

    public static Bitmap scaleBitmapToFit(Bitmap bmpIn, int newWidth, int newHeight) {
        return scaleBitmapToFit(bmpIn, newWidth, newHeight, true);
    }

    public static Bitmap scaleBitmapToFit(Bitmap bmpIn, int newWidth, int newHeight, boolean recycle) {
        if (bmpIn == null) return null;
        int width = bmpIn.getWidth();
        int height = bmpIn.getHeight();
        if (width == 0 || height == 0) return bmpIn;
        // The larger shrink ratio makes both sides fit: 4000x3000 into 1000x1000 gives max(4, 3) =
        // 4 and a 1000x750 result.
        float scale = Math.max(1.0f*width/newWidth, 1.0f*height/newHeight);
        // Images already inside the bounds come back as is; this method only shrinks, never
        // enlarges.
        if (scale <= 1) {
            return bmpIn;
        }
        return scaleBitmap(bmpIn, (int) (width / scale), (int) (height / scale), recycle);
    }

    public static Bitmap scaleBitmapCrop(Bitmap bmpIn, int newWidth, int newheight) {
        return scaleBitmapCrop(bmpIn, newWidth, newheight, 0);
    }

    public static Bitmap scaleBitmapCrop(Bitmap bmpIn, int newWidth, int newheight, int margin) {
        return scaleBitmapCrop(bmpIn, newWidth, newheight, margin, true);
    }

    public static Bitmap scaleBitmapCrop(Bitmap bmpIn, int newWidth, int newheight, int margin, boolean recycle) {
        int oWidth = bmpIn.getWidth();
        int oHeight = bmpIn.getHeight();
        // The smaller ratio makes the scaled image cover the target on both sides: 4000x3000 into
        // 1000x1000 gives min(4, 3) = 3, so the image becomes 1333x1000 before cropping.
        float scale = Math.min(1.0f*oWidth/newWidth, 1.0f*oHeight/newheight);
        int newImageWidth = (int) (oWidth/scale);
        int newImageHeight = (int) (oHeight/scale);
        // The margin is added on every side, so the scaled bitmap is 2 * margin larger in each
        // direction, and the crop origin below is shifted by margin to skip it.
        Bitmap scaledBitmap = scaleBitmap(bmpIn, newImageWidth+margin+margin, newImageHeight+margin+margin, recycle);
        if (recycle && scaledBitmap != bmpIn) {
            bmpIn.recycle();
        }
        // Centre the crop: in the example, xOffset = (1333 - 1000) / 2 = 166 and yOffset = 0.
        int xOffset = (newImageWidth - newWidth)/2;
        int yOffset = (newImageHeight - newheight)/2;
        // Truncation to int can leave the scaled size a pixel short of the target, so the crop
        // size is clamped to it and the offset is zeroed when nothing is left to trim.
        newWidth = newWidth > newImageWidth ? newImageWidth : newWidth;
        xOffset = newWidth < newImageWidth ? xOffset : 0;
        newheight = newheight > newImageHeight ? newImageHeight : newheight;
        yOffset = newheight < newImageHeight ? yOffset : 0;
        Bitmap outBitmap = Bitmap.createBitmap(scaledBitmap, xOffset + margin, yOffset + margin, newWidth, newheight);
        // The intermediate scaled bitmap is freed once the crop is a separate bitmap, unless
        // recycling is off and the intermediate is the caller's own input.
        if ((recycle || scaledBitmap != bmpIn) && outBitmap != scaledBitmap) {
            scaledBitmap.recycle();
        }
        return outBitmap;
    }

    /**
     * Fits the bitmap inside a squareSize square by delegating to scaleBitmapToFit, which recycles
     * the input when it makes a new bitmap.
     */
    public static Bitmap scaleBitmapToFitBigger(Bitmap bitmap, int squareSize, int borderSize) {
        return scaleBitmapToFit(bitmap, squareSize, squareSize);
    }

    /**
     * @brief Decode a bitmap from an image file.
     *
     * The decoded bitmap is rotated according to the EXIF orientation of the file.
     *
     * @param pathName The filename of the image file we wish to load.
     * @return The decoded bitmap, or null if the file could not be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String pathName) {
        return decodeSampledBitmapFromFile(pathName, -1, -1);
    }

    public static Bitmap decodeSampledBitmapFromFile(String pathName, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        // For a 4000x3000 file and a 1000x1000 request the sample size is 4, so a 1000x750 bitmap
        // is decoded.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        Log.i(LOG_TAG, "decodeSampledBitmapFromFile pathName=" + pathName + " options.outWidth=" + options.outWidth + " options.outHeight=" + options.outHeight + " reqWidth=" + reqWidth + " reqHeight=" + reqHeight + " inSampleSize=" + options.inSampleSize);
        options.inJustDecodeBounds = false;
        Bitmap src = null;
        Bitmap dest = null;
        try {
            src = BitmapFactory.decodeFile(pathName, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On running out of memory a 1x1 placeholder is returned instead of the image; src
            // stays null, so the rotation step is skipped.
            dest = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        }
        if (src != null) {
            // A 90 or 270 degree rotation swaps the result's width and height; the decoded bitmap
            // is recycled once a new rotated one replaces it.
            int orientation = readExif(pathName);
            if (orientation == 0){
                dest = src;
            } else {
                Matrix m = new Matrix();
                m.preRotate(orientation);
                dest = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
                if ( dest != src ) {
                    src.recycle();
                }
            }
        }
        return dest;
    }

    /**
     * Takes the larger of the integer size ratios and rounds it up to a power of two: 4000x3000
     * against 800x800 gives ratios 3 and 5, so 5 becomes 8 and the image decodes at 500x375.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        Log.e(LOG_TAG, "calculateInSampleSize width="+width+" "+"height="+height);
        int inSampleSize = 1;
        // outWidth and outHeight are -1 when the bounds pass could not read the file, so no
        // subsampling is asked for.
        if (width == -1 || height == -1) {
            return 1;
        }
        // With the -1 request from the one-argument overload the ratios come out negative,
        // getNextHighestPO2 turns them into 0, and BitmapFactory treats any sample size of 1 or
        // less as full size; an image already within the request keeps 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = height / reqHeight;
            final int widthRatio = width / reqWidth;

            // Choose the largest ratio as inSampleSize value, so that both
            // dimensions of the final image fit within the requested size.
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }
        return getNextHighestPO2(inSampleSize);
    }

    /**
     * @brief Returns the next highest power of 2.
     * @return Returns the next highest power of 2.
     * @param k Any integer.
     */
    private static int getNextHighestPO2( int k )
    {
        // Decrementing first makes an exact power of two map to itself: 4 becomes 3, stays 3 after
        // filling, and returns 4.
        k--;
        for (int i=1; i<Integer.SIZE; i<<=1)
        {
            // Shifts of 1, 2, 4, 8 and 16 copy the highest set bit into every lower bit, so 5 - 1
            // = 4 becomes 7 and the method returns 8.
            k = k | k>>i;
        }
        return k+1;
    }

    /**
     * Returns the rotation in degrees from the file's EXIF orientation, or 0 when the tag is
     * absent or the file cannot be read, leaving the image unrotated.
     */
    private static int readExif(String srcImgPath) {
        try {
            ExifInterface exifReader = new ExifInterface(srcImgPath);
            int orientationTag = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            return exifToDegrees(orientationTag);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Builds one image with the size and config of the first bitmap; an empty list gives null and
     * a single bitmap is returned as is, without recycling, while with two or more every bitmap
     * drawn is recycled.
     */
    public static Bitmap createMosaic(List<Bitmap> bitmaps) {
        if (bitmaps.size() == 0) return null;
        if (bitmaps.size() == 1) return bitmaps.get(0);
        return createMosaic(bitmaps, 0, bitmaps.get(0).getWidth(), bitmaps.get(0).getHeight(), bitmaps.get(0).getConfig());
    }

    private static void recycle(Bitmap src) {
        src.recycle();
    }

    /**
     * Lays out the bitmaps from startBitmapIdx onwards: two share left and right halves, three put
     * the first on the left and stack the others on the right, and four fill the quarters in the
     * order top-left, bottom-left, top-right, bottom-right. With five or more, the first takes the
     * left half, the second the top-right quarter, and the rest go into a half-size nested mosaic
     * in the bottom-right quarter, so six bitmaps end with a 2x2 grid there.
     */
    private static Bitmap createMosaic(List<Bitmap> bitmaps, int startBitmapIdx, int width, int height, Bitmap.Config config)
    {
        Bitmap src;
        Bitmap dest;
        if (bitmaps.size() - startBitmapIdx == 1) {
            return bitmaps.get(startBitmapIdx);
        } else if (bitmaps.size() - startBitmapIdx == 2) {
            dest = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(dest);
            src = bitmaps.get(startBitmapIdx + 0);
            int srcWidth = src.getWidth();
            int srcHeight = src.getHeight();
            // Half-width tiles draw a centred slice from getSrcRect that matches the tile's aspect
            // ratio.
            canvas.drawBitmap(src, getSrcRect(srcWidth, srcHeight, width / 2, height), new Rect(0, 0, width / 2, height), bmpPaint);
            // Each source is recycled as soon as it is drawn, so the caller's bitmaps are unusable
            // afterwards.
            recycle(src);
            src = bitmaps.get(startBitmapIdx + 1);
            if (src != null) {
                srcWidth = src.getWidth();
                srcHeight = src.getHeight();
                canvas.drawBitmap(src, getSrcRect(srcWidth, srcHeight, width / 2, height), new Rect(width / 2, 0, width, height), bmpPaint);
                recycle(src);
            }
        } else if (bitmaps.size() - startBitmapIdx == 3) {
            dest = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(dest);
            src = bitmaps.get(startBitmapIdx + 0);
            if (src != null) {
                int srcWidth = src.getWidth();
                int srcHeight = src.getHeight();
                canvas.drawBitmap(src, getSrcRect(srcWidth, srcHeight, width / 2, height), new Rect(0, 0, width / 2, height), bmpPaint);
                recycle(src);
            }
            src = bitmaps.get(startBitmapIdx + 1);
            if (src != null) {
                // Quarter tiles use the whole source rectangle, so the image is scaled into the
                // tile without cropping.
                canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(width / 2, 0, width, height / 2), bmpPaint);
                recycle(src);
            }
            src = bitmaps.get(startBitmapIdx + 2);
            if (src != null) {
                canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(width / 2, height / 2, width, height), bmpPaint);
                recycle(src);
            }
        } else if (bitmaps.size() - startBitmapIdx == 4) {
            dest = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(dest);
            src = bitmaps.get(startBitmapIdx + 0);
            if (src != null) {
                canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, width / 2, height / 2), bmpPaint);
                recycle(src);
            }
            src = bitmaps.get(startBitmapIdx + 1);
            if (src != null) {
                canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, height / 2, width / 2, height), bmpPaint);
                recycle(src);
            }
            src = bitmaps.get(startBitmapIdx + 2);
            if (src != null) {
                canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(width / 2, 0, width, height / 2), bmpPaint);
                recycle(src);
            }
            src = bitmaps.get(startBitmapIdx + 3);
            if (src != null) {
                canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(width / 2, height / 2, width, height), bmpPaint);
                recycle(src);
            }
        } else {
            dest = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(dest);
            src = bitmaps.get(startBitmapIdx + 0);
            if (src != null) {
                int srcWidth = src.getWidth();
                int srcHeight = src.getHeight();

                canvas.drawBitmap(src, getSrcRect(srcWidth, srcHeight, width / 2, height), new Rect(0, 0, width / 2, height), bmpPaint);
                recycle(src);
            }
            src = bitmaps.get(startBitmapIdx + 1);
            if (src != null) {
                canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(width / 2, 0, width, height / 2), bmpPaint);
                recycle(src);
            }

            // The nested mosaic has half the width and height and has already recycled its own
            // inputs; it is recycled in turn once drawn below.
            src = createMosaic(bitmaps, startBitmapIdx + 2, width / 2, height / 2, config);
            if (src != null) {
                canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(width / 2, height / 2, width, height), bmpPaint);
                recycle(src);
            }
        }
        return dest;
    }
    /**
     * Picks a full-height, horizontally centred slice of the source with the destination's aspect
     * ratio: 1000x800 into 500x1000 gives ratio 0.5, a slice 400 wide, and Rect(300, 0, 700, 800).
     */
    private static Rect getSrcRect(int srcWidth, int srcHeight, int destWidth, int destHeight) {
        float scaleFactorRect = ((float)destWidth)/destHeight;
        float centreFactor = ((float)srcWidth - scaleFactorRect * srcHeight)/2;
        int left = (int) centreFactor;
        int right = (int) (left + scaleFactorRect * srcHeight);
        // When the source is too narrow for that slice its full width is used; the height is never
        // cropped.
        if (scaleFactorRect * srcHeight > srcWidth) {
            left = 0;
            right = srcWidth;
        }
        return new Rect(left, 0, right, srcHeight);
    }

    /**
     * Finds the box around pixels whose colour int is not 0, that is, not fully transparent black,
     * searching inside an inset of margin on each side and then widening the found box by margin,
     * clamped to the bitmap.
     */
    public static Rect getCropRect(Bitmap bitmap, int margin) {
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        if (srcWidth == 0 || srcHeight == 0) {
            return new Rect(0, 0, 0, 0);
        }
        int top = 0 + margin;
        int bottom = srcHeight - 1 - margin;
        int left = 0 + margin;
        int right = srcWidth - 1 - margin;

        // Pixels are copied row by row, so pixel (x, y) sits at x + y * srcWidth; the array needs
        // 4 bytes per pixel.
        int srcArr[] = new int[srcWidth * srcHeight];
        bitmap.getPixels(srcArr, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        boolean foundPixel = false;
        // right
        for(int x=right; x>=left; x--) {
            for(int y=top; y<=bottom; y++) {
                if (srcArr[x + y * srcWidth] != 0) {
                    right = x+1;
                    if (right >= srcWidth) {
                        right = srcWidth-1;
                    }
                    foundPixel = true;
                    break;
                }
            }
            if (foundPixel) {
                break;
            }
        }
        // left
        foundPixel = false;
        // Later scans are bounded by the edges already found, so left never passes right and the
        // row scans cover only the found columns.
        for(int x=left; x<=right; x++) {
            for(int y=top; y<=bottom; y++) {
                if (srcArr[x + y * srcWidth] != 0) {
                    left = x-1;
                    if (left < 0) {
                        left = 0;
                    }
                    foundPixel = true;
                    break;
                }
            }
            if (foundPixel) {
                break;
            }
        }
        // bottom
        foundPixel = false;
        for(int y=bottom; y>=top; y--) {
            for(int x=left; x<=right; x++) {
                if (srcArr[x + y * srcWidth] != 0) {
                    bottom = y+1;
                    if (bottom >= srcHeight) {
                        bottom = srcHeight-1;
                    }
                    foundPixel = true;
                    break;
                }
            }
            if (foundPixel) {
                break;
            }
        }
        // top
        foundPixel = false;
        for(int y=top; y<=bottom; y++) {
            for(int x=left; x<=right; x++) {
                if (srcArr[x + y * srcWidth] != 0) {
                    top = y-1;
                    if (top < 0) {
                        top = 0;
                    }
                    foundPixel = true;
                    break;
                }
            }
            if (foundPixel) {
                break;
            }
        }

        // For a 100x100 bitmap with margin 0 and content in columns 20 to 59 and rows 10 to 49,
        // the scans give right 60, left 19, bottom 50 and top 9, so Rect(19, 9, 60, 50).
        return new Rect(Math.max(left-margin, 0), Math.max(top-margin, 0), Math.min(right+margin, srcWidth-1), Math.min(bottom+margin, srcHeight-1));
    }

    /**
     * Writes JPEG at quality 80; any exception, such as the file failing to open, is logged and
     * gives false, and the finally block closes the stream on every path.
     */
    public static boolean BitmapToJpgFile(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean BitmapToPngFile(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Drawn text will be drawn centered at the specified x,y.
     * The specified Paint is used to measure the text.
     */
    public static void drawTextCentred(Canvas canvas, String text, float x, float y, Paint paint) {
        // The text's own bounds centre it horizontally, while the vertical offset comes from a
        // fixed sample string, so every string lands on the same baseline for a given y whatever
        // its letters.
        paint.getTextBounds(text, 0, text.length(), textBounds);
        paint.getTextBounds("WWWWWWWWW", 0, "WWWWWWWWW".length(), textDefBounds);
        canvas.drawText(text, x - textBounds.exactCenterX(), y - textDefBounds.exactCenterY(), paint);
    }

    /**
     * Outside testing the bitmap is returned untouched; otherwise a mutable ARGB_8888 copy gets
     * its width and height drawn at (50, 50) and the input is left unchanged.
     */
    public static Bitmap debugMarkBitmap(Bitmap bitmap) {
        if (!TheApp.isTesting()) {
            return bitmap;
        }
        Bitmap debugBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(debugBitmap);
        Paint paint = new Paint();
        paint.setTextSize(30);
        String text = "" + debugBitmap.getWidth() + " * " + debugBitmap.getHeight();
        canvas.drawText(text, 50, 50, paint);
        return debugBitmap;
    }

    /**
     * Converts exif rotation to degrees.
     */
    private static int exifToDegrees(int exifOrientation) {
        // Only the three plain rotations are mapped; normal, mirrored, transposed and unknown
        // values all give 0.
        if ( exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 ) { return 90; }
        else if ( exifOrientation == ExifInterface.ORIENTATION_ROTATE_180 ) { return 180; }
        else if ( exifOrientation == ExifInterface.ORIENTATION_ROTATE_270 ) { return 270; }
        return 0;
    }
}
