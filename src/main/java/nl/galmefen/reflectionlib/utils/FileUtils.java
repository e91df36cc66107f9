/*
 * Manages media files on device storage: copying, creating temporary capture files, writing
 * preview images and deleting media with its database records. Folders are named after the
 * MediaType enum constant, under app-specific external storage or the internal files directory.
 * createTempFile picks a per-type creator, and each creator puts a timestamped file in the
 * matching external folder. The preview generators decode or extract a bitmap, reshape it, write
 * it as a PNG with a random UUID name through saveBitmap and return its absolute path.
 */
package nl.galmefen.reflectionlib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import nl.galmefen.reflectionlib.R;
import nl.galmefen.reflectionlib.db.DatabaseAdapter;
import nl.galmefen.reflectionlib.model.MediaVO;

public class FileUtils {
    /**
     * Streams sourceFile into destFile, creating the destination's parent directories first. Open,
     * read and write errors propagate to the caller, and the finally block closes whichever
     * streams were opened.
     */
    public static void copyFile(String sourceFile, String destFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;

        File outfile = new File(destFile);
        File dir = outfile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        } else if (!dir.isDirectory() && dir.canWrite()) {
            dir.delete();
            dir.mkdirs();
        }

        if (outfile.exists()) {
            outfile.delete();
        }

        try {
            is = new FileInputStream(sourceFile);
            os = new FileOutputStream(outfile);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in chunks of up to 1024 bytes; the loop ends when read returns -1 at end of
            // stream.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Returns the per-type folder in app-specific external storage, creating it if needed; for
     * example, MediaType.PHOTO maps to a folder named "PHOTO". Temporary captures and generated
     * previews are placed here.
     */
    public static File getTempFilesFolder(Context context, MediaVO.MediaType type) {
        File storageDir = context.getExternalFilesDir(type.name());
        storageDir.mkdirs();

        return storageDir;
    }

    /**
     * Same per-type layout as getTempFilesFolder, but under the internal files directory.
     */
    public static File getFileStorageFolder(Context context, MediaVO.MediaType type) {
        File storageDir = new File(context.getFilesDir(), type.name());
        storageDir.mkdirs();

        return storageDir;
    }

    public static File createTempImageFile(Context context) throws IOException {
        // The timestamp has one-second resolution; File.createTempFile adds random digits between
        // prefix and suffix, so two calls in the same second still get distinct names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getTempFilesFolder(context, MediaVO.MediaType.PHOTO);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    public static File createTempAudioFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_";
        File storageDir = getTempFilesFolder(context, MediaVO.MediaType.AUDIO);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".m4a",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    public static File createTempVideoFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_";
        File storageDir = getTempFilesFolder(context, MediaVO.MediaType.VIDEO);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    private static File createTempNoteFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String nodeFileName = timeStamp + "_";
        File storageDir = getTempFilesFolder(context, MediaVO.MediaType.NOTE);
        File file = File.createTempFile(
                nodeFileName,  /* prefix */
                ".txt",        /* suffix */
                storageDir     /* directory */
        );

        return file;
    }

    /**
     * Chooses the creator that sets the extension (.m4a, .jpg, .mp4, .txt); a MediaType constant
     * without a case here leaves the result null.
     */
    public static File createTempFile(Context context, MediaVO.MediaType type) throws IOException {
        File file = null;
        switch (type) {
            case AUDIO:
                file = createTempAudioFile(context);
                break;
            case PHOTO:
                file = createTempImageFile(context);
                break;
            case VIDEO:
                file = createTempVideoFile(context);
                break;
            case NOTE:
                file = createTempNoteFile(context);
                break;
        }
        return file;
    }

    /**
     * Writes the bitmap as PNG, which is lossless, so compress ignores the quality value 10.
     * Failures are only logged, so the caller gets no signal and a partly written file may remain.
     */
    public static void saveBitmap(Bitmap bitmap, File outFile) {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(outFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 10, out);

        } catch (Exception e) {
            Log.e(FileUtils.class.getSimpleName(), e.getMessage(), e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(FileUtils.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }

    /**
     * Takes a MINI_KIND frame from the video, centres the play icon on it through overlay, and
     * saves the result as a new PNG in the VIDEO temp folder.
     */
    public static String generateVideoPreviewImage(Context context, File filePath) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath.getAbsolutePath(),
                MediaStore.Images.Thumbnails.MINI_KIND);

        Drawable d = context.getResources().getDrawable(R.drawable.ic_play);
        // The cast requires ic_play to resolve to a BitmapDrawable.
        Bitmap playBitmap = ((BitmapDrawable) d).getBitmap();

        File thumbnailsFile = new File(FileUtils.getTempFilesFolder(context, MediaVO.MediaType.VIDEO),
                UUID.randomUUID().toString() + ".png");

        Bitmap overlayedBitmap = overlay(bitmap, playBitmap);

        FileUtils.saveBitmap(overlayedBitmap, thumbnailsFile);
        return thumbnailsFile.getAbsolutePath();
    }

    public static String generateImagePreview(Context context, File filePath) {
        // Target height is 100dp in pixels; at a display density of 2.0 this gives pxs = 200.
        float pxs = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f,
                context.getResources().getDisplayMetrics());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath.getAbsolutePath(), options);

        // Keeps the aspect ratio at a fixed height: a 4000x3000 photo with pxs 200 gives
        // heightRatio 15, width 266 (truncated from 266.67) and height 200.
        float heightRatio = (float) bitmap.getHeight() / pxs;
        int width = (int) (bitmap.getWidth() / heightRatio);
        int height = (int) pxs;

        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, width, height, true);

        File thumbPhotoFile = new File(FileUtils.getTempFilesFolder(context, MediaVO.MediaType.PHOTO),
                UUID.randomUUID().toString() + ".png");

        FileUtils.saveBitmap(thumbnail, thumbPhotoFile);
        return thumbPhotoFile.getAbsolutePath();
    }

    /**
     * Returns a new bitmap sized and configured like bmp1, with bmp1 drawn unscaled at the origin
     * and bmp2 centred on top.
     */
    private static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        // Offsets use integer division before widening to float: widths 320 and 75 give left =
        // 122. A larger bmp2 gives negative offsets, and its edges are clipped.
        float left = (bmp1.getWidth() - bmp2.getWidth()) / 2;
        float top = (bmp1.getHeight() - bmp2.getHeight()) / 2;
        canvas.drawBitmap(bmp2, left, top, null);
        return bmOverlay;
    }

    /**
     * For each record from getMediaFiles(null), deletes the media file and its preview from disk
     * unless the type is NOTE, then deletes the database row by id for every record, notes
     * included.
     */
    public static void removeAllMediaFiles(DatabaseAdapter dbAdapter) {
        List<MediaVO> mediaFiles = dbAdapter.getMediaFiles(null);
        for (MediaVO mediaFile : mediaFiles) {

            if (!MediaVO.MediaType.NOTE.equals(mediaFile.getType())) {
                deleteFile(mediaFile.getFile());
                deleteFile(mediaFile.getPreviewFile());
            }
            dbAdapter.deleteMedia(mediaFile.getId());
        }
    }

    /**
     * Skips null names and paths that do not exist; the result of delete is ignored.
     */
    public static void deleteFile(String fileName) {
        if (fileName != null) {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
