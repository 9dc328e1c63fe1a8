/*
 * Reads metadata for audio books and stores it in ItemData keys. Disk files are parsed as MP3
 * tags; stream files take their fields from the AudioFile made by AudioFileFactory. Any other file
 * gives an empty ItemData. getDurationOf opens a media player only to read the length, then
 * releases it.
 */
package com.mitabex.ebookengine.ebrentity;

import com.telderen.mp3.MP3;
import com.telderen.mp3.enums.PictureType;
import com.telderen.mp3.pojo.AttachedPicture;
import com.mitabex.ebookengine.audio.AudioFile;
import com.mitabex.ebookengine.audio.AudioFileFactory;
import com.mitabex.ebookengine.audio.AudioPlayer;
import com.mitabex.ebookengine.audio.IMediaPlayer;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.itemview2.ItemData;

import java.io.File;
import java.io.IOException;

public class MetaExtractorAudio extends MetaExtractorBase{

	MetaExtractorAudio(eFile file) {
		super(file);
	}
	MetaExtractorAudio(File file) {
		super(FileFactory.create(file));
	}
	@Override
	public ItemData extract() {
		
		ItemData info = new ItemData();
		if (getFile().isDiskFile())
		{
			try
			{
				// An IOException anywhere in this block is swallowed, and the keys put before it
				// stay in the returned info.
				MP3 mp3 = new MP3(getFile().toFile());
				String artist = mp3.getBand();
				String album = mp3.getAlbum();
				String songTitle = mp3.getTitle();
				
				AttachedPicture ap = mp3.getPicture(PictureType.FRONT_COVER);
				
				if(artist!=null)
					info.put("book_author1", artist);
				if(album!=null)
					info.put("book_title", album);
				if(songTitle!=null)
					info.put("book_chapter", songTitle);
					
				// The front cover goes through saveCovers, which fills book_cover_page and
				// book_cover_page_full from the image bytes.
				if(ap!=null && ap !=null)
					saveCovers(ap.getImage(), info);
					
				// The duration is stored as a decimal string, e.g. 215000 becomes "215000".
				info.put("overall_pos", ""+getDurationOf(getFile()));
			
			} catch (IOException e) {
			}
		}
		else if(getFile().isStream())
		{
			AudioFile af = 
					AudioFileFactory.getInstance().create(getFile());
			info.put("filename",af.getReadableFilename());
			info.put("book_title", af.getTitle());
			info.put("overall_pos", ""+af.getDuration());
			
			// A cover URI wins over a resource id, and both keys get the same value. Id 42 gives
			// "resid42", while -1 means there is no cover.
			if(af.getCoverUri()!=null)
			{
				info.put("book_cover_page", af.getCoverUri());
				info.put("book_cover_page_full", af.getCoverUri());
			}
			else if (af.getCoverResId()!=-1){
				info.put("book_cover_page", "resid"+af.getCoverResId());
				info.put("book_cover_page_full", "resid"+af.getCoverResId());
			}
			
		}
			
		return info;
	}

	public static long getDurationOf(eFile file)
	{
		IMediaPlayer mp = null;
		try
		{
			mp = AudioPlayer.createMediaPlayer(file.getAbsolutePath());
			mp.setDataSource(file.getAbsolutePath());
			mp.prepare();
			// The cast to long runs before the finally block, so the player is released after the
			// value is taken.
			return (long)mp.getDuration();
		}catch(IOException e){
			// On IOException the duration falls back to 1000; other exceptions propagate after the
			// release.
			return 1000;
		}
		finally{
			if(mp!=null)mp.release();
		}
	}

}
