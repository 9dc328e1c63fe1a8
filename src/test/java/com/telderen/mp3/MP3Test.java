/*
 * Round-trips an ID3 tag through MP3. A tagless file of plain bytes gets a band, an album and a
 * front cover; then a reopened file changes the band and the cover and saves twice. The final read
 * must show the new band, the album kept, and the new cover. The original bytes must still end the
 * file, with the length equal to one tag plus the audio.
 */
package com.telderen.mp3;

import com.telderen.mp3.enums.PictureType;
import com.telderen.mp3.pojo.AttachedPicture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Tags written by save() read back, later saves replace the tag, and the audio stays as it was. */
public class MP3Test {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFileWithoutATagGetsOneAndASecondSaveReplacesItKeepingTheAudio() throws Exception {
        byte[] audio = new byte[3000];
        // Each byte is i*7 cut to a byte, e.g. i = 40 gives 280, stored as 24, so any shift or
        // change of the audio shows up.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 7);
        File file = tmp.newFile("a.mp3");
        Files.write(file.toPath(), audio);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 0, 1};

        MP3 mp3 = new MP3(file);
        assertNull(mp3.getBand());
        mp3.setPicture(new AttachedPicture(PictureType.FRONT_COVER, "image/png", "cover", new byte[] {1, 2}));
        mp3.setBand("Автор");
        mp3.setAlbum("Книга");
        mp3.save();

        mp3 = new MP3(file);
        mp3.setBand("Другой");
        mp3.setPicture(new AttachedPicture(PictureType.FRONT_COVER, "image/png", "cover", png));
        mp3.save();
        mp3.save();  // again: the tag it has just written is replaced too

        mp3 = new MP3(file);
        assertEquals("Другой", mp3.getBand());
        assertEquals("Книга", mp3.getAlbum());
        AttachedPicture picture = mp3.getPicture(PictureType.FRONT_COVER);
        assertEquals("image/png", picture.getMimeType());
        assertArrayEquals(png, picture.getImage());
        byte[] saved = Files.readAllBytes(file.toPath());
        assertArrayEquals(audio, Arrays.copyOfRange(saved, saved.length - audio.length, saved.length));
        // The header stores the tag size in bytes 6 to 9 as four 7-bit groups; for example, bytes
        // 0, 0, 2, 1 give 2·128 + 1 = 257.
        int tag = (saved[6] << 21) | (saved[7] << 14) | (saved[8] << 7) | saved[9];
        assertEquals(saved.length, 10 + tag + audio.length);  // one tag: the first one was replaced
    }
}
