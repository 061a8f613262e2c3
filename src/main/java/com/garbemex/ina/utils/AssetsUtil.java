/*
 * Reads files from the APK's assets folder as a raw stream, a decoded Bitmap or a prepared
 * MediaPlayer. getAssetsImage builds on getAssetsFile and closes the stream itself.
 */
package com.garbemex.ina.utils;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsUtil {
	
	private AssetsUtil() {}
	
	public static Bitmap getAssetsImage(Resources r, String filename){
		InputStream st = AssetsUtil.getAssetsFile(r, filename);
		if(st != null){
			try{
				// Returns null when the stream is not a decodable image. The finally block closes
				// the stream either way.
				return BitmapFactory.decodeStream(new BufferedInputStream(st));
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				try{
					st.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null when the asset cannot be opened. Otherwise the caller owns the stream and must
	 * close it.
	 */
	public static InputStream getAssetsFile(Resources r, String filename){
		AssetManager assets = r.getAssets();
		InputStream is = null;
		try {
			Log.e("filename", filename);
			is = assets.open(filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}
	
	public static MediaPlayer getAssetsMediaFile(Resources r, String filename){
		
		// The player is returned even if opening or preparing failed, in which case it is
		// unprepared. The caller must release it.
		MediaPlayer player = new MediaPlayer();
		try {
			AssetFileDescriptor afd = r.getAssets().openFd(filename);
			player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			// Closing the descriptor after setDataSource is fine, because the player keeps its own
			// reference to the data.
			afd.close();
			player.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return player;
	}

}
