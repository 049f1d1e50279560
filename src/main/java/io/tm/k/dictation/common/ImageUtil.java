/*
 * Decodes, scales, downloads and converts bitmaps, and captures the screen, as static helpers.
 * Decoding from a file or resource first reads only the bounds, then picks a power-of-two
 * subsample from the width ratio. It decodes at that size, scales the result to fit the requested
 * box and recycles the intermediate bitmap. The URL helpers either run an AsyncTask subclass and
 * block on its result, or open the connection on the calling thread. The URL, thumbnail and
 * byte-array decode helpers print exceptions and return null instead of throwing.
 */
package io.tm.k.dictation.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ImageUtil
{
	/**
	 * Clears the view's drawable before recycling the bitmap, so the view never draws a recycled
	 * bitmap. A drawable that is present must be a BitmapDrawable, or the cast throws.
	 */
	public static void recycleImageView(ImageView imageView)
	{
		if(imageView == null)
		{
			return;
		}
		BitmapDrawable bd = null;
		if(imageView.getDrawable() != null)
		{
			bd = (BitmapDrawable)imageView.getDrawable();
		}
		
		imageView.setImageDrawable(null);

		if(bd != null && bd.getBitmap() != null)
		{
			bd.getBitmap().recycle();
		}
	}

	
	public static Bitmap resizeBitmap(String filePath)
	{
		// Non-positive sizes make the overload decode at full size.
		return resizeBitmap(filePath, -1, -1);
	}
	
	public static Bitmap resizeBitmap(String filePath, int reqWidth, int reqHeight)
	{
		// A non-positive dimension skips scaling and returns the full-size decode.
		if(reqWidth <= 0 || reqHeight <= 0)
		{
			return BitmapFactory.decodeFile(filePath);
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This bounds-only pass fills outWidth without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		
		final int width = options.outWidth;
		// Only the width ratio sets the subsample, truncated to int. For example, 4000 wide with
		// 900 requested gives ratio 4 and sample 4, so the decode is 1000 wide and the final step
		// shrinks it to fit.
		int inSampleSize = getInSampleSize((int) ((float) width / (float) reqWidth));

		// A fresh Options object clears inJustDecodeBounds, so this pass returns real pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		return resizeBitmap(BitmapFactory.decodeFile(filePath, options), reqWidth, reqHeight);
	}
	
	public static Bitmap resizeBitmap(Resources res, int resid)
	{
		return resizeBitmap(res, resid, -1, -1);
	}
	
	/**
	 * Uses the same two-pass decode as the file overload, but reads a drawable resource instead.
	 */
	public static Bitmap resizeBitmap(Resources res, int resid, int reqWidth, int reqHeight)
	{
		if(reqWidth <= 0 || reqHeight <= 0)
		{
			return BitmapFactory.decodeResource(res, resid);
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resid, options);
		
		final int width = options.outWidth;
		int inSampleSize = getInSampleSize((int) ((float) width / (float) reqWidth));

		options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		return resizeBitmap(BitmapFactory.decodeResource(res, resid, options), reqWidth, reqHeight);
	}
	
	/**
	 * Scales to fit inside reqWidth by reqHeight while keeping the aspect ratio, and returns null
	 * for a null input. The caller's bitmap is recycled unless the scaler hands back the same
	 * object.
	 */
	private static Bitmap resizeBitmap(Bitmap bitmap, int reqWidth, int reqHeight)
	{
		if(bitmap == null)
		{
			return null;
		}
		int originalWidth = bitmap.getWidth();
		int originalHeight = bitmap.getHeight();
		
		// keep the aspect ratio, fitting the wider side to the requested size
		int resizedWidth;
    	int resizedHeight;
		// For example, 1000x500 (ratio 2.0) into 800x800 (ratio 1.0) takes this branch and yields
		// 800x400, while a relatively taller source fills the height instead.
		if(originalWidth / (float) originalHeight >= reqWidth / (float) reqHeight)
		{
			resizedWidth = reqWidth;
			resizedHeight = (int) (originalHeight * (reqWidth / (float) originalWidth));
		}
		else
		{
			resizedHeight = reqHeight;
			resizedWidth = (int) (originalWidth * (reqHeight / (float) originalHeight));
		}

		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true);
		if(resizedBitmap != bitmap)
		{
			bitmap.recycle();
		}
		return resizedBitmap;
	}
	
	/**
	 * Returns the largest power of two not above ratio, and at least 1. Ratio 5 loops through 1,
	 * 2, 4 and 8 and returns 4; ratio 0 or 1 returns 1.
	 */
	private static int getInSampleSize(int ratio)
	{
		int inSampleSize = 1;
		while(inSampleSize <= ratio)
		{
			inSampleSize *= 2;
		}

		return Math.max(inSampleSize / 2, 1);
	}
	
	/**
	 * Extracts a frame from a local media file, returning null for a bad path or unreadable
	 * source. The retriever is released whenever it was created.
	 */
	public static Bitmap getThumbnailFromFilepath(String filePath)
	{
		Bitmap bitmap = null;
		MediaMetadataRetriever media = null;
		try
		{
			media = new MediaMetadataRetriever();
			media.setDataSource(filePath);
			bitmap = media.getFrameAtTime();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(media != null)
			{
				try
				{
					media.release();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	
		return bitmap;
	}
	
	/**
	 * Blocks the caller until the background frame grab finishes, then writes the frame as a
	 * quality-100 JPEG to path. Nothing is written when the grab yields null, and the bitmap is
	 * returned even if the file write fails.
	 */
	public static Bitmap saveThumbnailFromURL(String url, String path)
	{
		Bitmap thumbnail = null;
		try
		{
			thumbnail = new ThumbnailImageLoader().execute(url).get();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(thumbnail != null)
		{
			File file = new File(path);
			OutputStream out = null;
			try
			{
				out = new FileOutputStream(file);
		        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
		        out.flush();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(out != null)
				{
					try
					{
						out.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return thumbnail;
	}
	
	/**
	 * Blocks the calling thread on the task's get(), so it waits as long as the remote frame grab
	 * takes.
	 */
	public static Bitmap getThumbnailFromURL(String url)
	{
		try
		{
			return new ThumbnailImageLoader().execute(url).get();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The download runs on a background thread, but get() still blocks the caller until it ends.
	 * Any failure returns null.
	 */
	public static Bitmap getImageFromURL(String url)
	{
		try
		{
			return new ImageDownloadTask().execute(url).get();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Opens the connection on the calling thread. On Android's main thread this throws, is caught
	 * and returns null, so it must be called from a worker thread.
	 */
	public static Bitmap getImageFromURLNonTask(String url)
	{
		HttpURLConnection connection = null;
		Bitmap bitmap = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(connection != null)
			{
				// Disconnecting in finally releases the connection whether or not decoding
				// succeeded.
				connection.disconnect();
			}
		}
		return bitmap;
	}
	
	/**
	 * PNG encoding ignores the quality value. A null bitmap throws here.
	 */
	public static byte[] getImageBytes(Bitmap bitmap)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		if(stream.toByteArray() == null)
		{
			return null;
		}
		return stream.toByteArray();
	}
	
	/**
	 * OutOfMemoryError is an Error, not an Exception, so it needs its own catch. A null array
	 * throws on length and also ends in a null return.
	 */
	public static Bitmap getImage(byte[] image)
	{
		try
		{
			return BitmapFactory.decodeByteArray(image, 0, image.length);
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads the stream to its end in 1024-byte chunks. The caller keeps ownership and must close
	 * the stream, and read errors propagate as IOException.
	 */
	public static byte[] getBytes(InputStream is) throws IOException
	{
		int len;
        int size = 1024;
        byte[] buf;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        buf = new byte[size];

        while((len = is.read(buf)) != -1)
        {
            bos.write(buf, 0, len);
        }

        buf = bos.toByteArray();
        return buf;
	}
	
	/**
	 * Copies the root view's drawing cache starting below the status bar, at full width. The
	 * height is cut with the integer division done first: 1400 gives 1400/7*6 = 1200. Any failure,
	 * including a region past the cache edge, returns null.
	 */
	public static Bitmap getScreenShot(Context context, View view)
	{
		Bitmap bitmap = null;
		try
		{  
		  	View rootView = view.getRootView();
		  	rootView.setDrawingCacheEnabled(true);
		  	bitmap = Bitmap.createBitmap(rootView.getDrawingCache(), 0, getStatusBarSize(context), rootView.getWidth(),
		  			rootView.getHeight() / 7 * 6);
		  	// Turns caching off again, so the root view is left with its drawing cache disabled.
		  	rootView.setDrawingCacheEnabled(false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Returns null when the capture fails; otherwise it returns the capture as a JPEG at quality
	 * 80.
	 */
	public static byte[] getScreenShotByteArray(Context context, View view)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Bitmap bitmap = getScreenShot(context, view);
		if(bitmap == null)
		{
			return null;
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		return stream.toByteArray();
	}
	
	public static int getStatusBarSize(Context context)
	{
		int statusBarHeight = 0;
		// Looks up the platform dimension by name. getIdentifier returns 0 when the dimension is
		// absent, which leaves the height at 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if(resourceId > 0)
		{
			statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		}
		return statusBarHeight;
	}
	
	/**
	 * Grabs a frame from a remote media URL off the main thread. The empty header map selects the
	 * setDataSource overload that accepts a URL.
	 */
	private static class ThumbnailImageLoader extends AsyncTask<String, Void, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(String... files)
		{
			String filePath = files[0];
			Bitmap bitmap = null;
			MediaMetadataRetriever media = null;
			try
			{
				media = new MediaMetadataRetriever();
				media.setDataSource(filePath, new HashMap<String, String>());
				bitmap = media.getFrameAtTime();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(media != null)
				{
					try
					{
						media.release();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			super.onPostExecute(bitmap);
		}
	}
	
	/**
	 * Downloads and decodes one image from urls[0] off the main thread, returning null on any
	 * failure.
	 */
	private static class ImageDownloadTask extends AsyncTask<String, Void, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(String... urls)
		{
			HttpURLConnection connection = null;
			Bitmap bitmap = null;
			try
			{
				connection = (HttpURLConnection) new URL(urls[0]).openConnection();
				InputStream in = connection.getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(connection != null)
				{
					connection.disconnect();
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			super.onPostExecute(bitmap);
		}
	}
}
