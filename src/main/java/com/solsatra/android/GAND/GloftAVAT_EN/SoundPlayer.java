/*
 * Plays one sound through MediaPlayer, backed by an app-private file named tempFileName. The
 * constructor reuses that file if it opens, otherwise it copies the stream into it and prepares.
 * state moves between 0 (released or not prepared), 300 (prepared) and 400 (started). start
 * rebuilds or re-prepares the player as needed; with alwaysReload it rereads the file on every
 * start. close releases the player and deletes the file, while reset releases it but keeps the
 * file for a later start. deleteTempFiles clears leftover ".tmp" files.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundPlayer implements Player, ServiceProvider {
    /**
     * One static 4 KB copy buffer shared by every instance.
     */
    private static final byte[] readBuffer = new byte[4096];
    public static boolean alwaysReload = false;
    private String tempFileName;
    public int state = 0;
    public MediaPlayer player = null;
    protected boolean looping = false;

    protected SoundPlayer(String name, InputStream is) throws MediaException {
        this.tempFileName = name;
        this.player = new MediaPlayer();
        this.player.setOnCompletionListener(new MusicLoopListener(this));
        try {
            // An existing file is only attached here, not prepared, so state stays 0 and the first
            // start rebuilds and prepares through recreatePlayer.
            FileInputStream fis = AppContext.getContext().openFileInput(this.tempFileName);
            try {
                this.player.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            // Reached when the file is missing or cannot be attached; the stream is copied into a
            // new file.
            FileOutputStream fos = null;
            try {
                // The file is opened private to this app. If opening fails, construction fails
                // with MediaException.
                fos = AppContext.getContext().openFileOutput(this.tempFileName, Context.MODE_PRIVATE);
            } catch (Exception e2) {
                if (AppContext.debugLog) {
                }
                throw new MediaException("Cannot create temp file");
            }
            try {
                while (true) {
                    // Copies until read returns a negative count at end of stream.
                    int i = is.read(readBuffer);
                    if (i < 0) {
                        break;
                    }
                    fos.write(readBuffer, 0, i);
                }
                fos.close();
            } catch (IOException e3) {
                try {
                    fos.close();
                } catch (IOException e4) {
                }
                // On a copy error the partial file is removed, so the loadDataSource call below
                // finds no file and throws MediaException.
                AppContext.getContext().deleteFile(this.tempFileName);
                if (AppContext.debugLog) {
                }
            }
            loadDataSource(this.tempFileName);
            try {
                this.player.prepare();
                // A copied file leaves the constructor prepared, so start plays without
                // rebuilding.
                this.state = 300;
            } catch (Exception ex) {
                this.player = null;
                throw new MediaException("Unsupport this format!");
            }
        }
    }

    @Override
    public long seek(long l) {
        // Seeking works only once prepared; otherwise -1. Any other outcome returns 0, even if
        // seekTo failed.
        if (this.state < 300) {
            return -1;
        }
        try {
            // l is passed as milliseconds.
            this.player.seekTo((int) l);
        } catch (Exception e) {
            if (AppContext.debugLog) {
            }
        }
        return 0;
    }

    @Override
    public void setLoopCount(int i) {
        // A count above 1, or -1 (endless), turns on looping; 0 and 1 turn it off. MediaPlayer
        // loops without end, so a count above 1 loops until stopped.
        if (!this.looping || i <= 1) {
            if (i > 1 || i < 0) {
                this.looping = true;
                this.player.setLooping(true);
                return;
            }
            this.looping = false;
            this.player.setLooping(false);
        }
    }

    @Override
    public void close() {
        try {
            this.looping = false;
            this.player.release();
            this.state = 0;
            // Unlike reset, the backing file is deleted, so any later reload by this name finds no
            // file.
            AppContext.getContext().deleteFile(this.tempFileName);
            if (AppContext.debugLog) {
                new StringBuffer().append("Deleted temp file ").append(this.tempFileName).toString();
            }
        } catch (Exception e) {
            if (AppContext.debugLog) {
            }
        }
    }

    @Override
    public void prepare() {
    }

    @Override
    public void rewind() {
        try {
            // Prepares only when not yet prepared; it does not move the play position.
            if (this.state < 300) {
                this.player.prepare();
            }
            this.state = 300;
        } catch (Exception e) {
            if (AppContext.debugLog) {
            }
        }
    }

    @Override
    public void reset() {
        try {
            // A released player is not released twice. The file stays, so start can rebuild from
            // it at state 0.
            if (this.state != 0) {
                this.player.release();
            }
            this.looping = false;
            this.state = 0;
            if (AppContext.debugLog) {
                new StringBuffer().append("Not Deleted temp file ").append(this.tempFileName).toString();
            }
        } catch (Exception e) {
            if (AppContext.debugLog) {
            }
        }
    }

    @Override
    public int getState() {
        // A player nulled by a failed prepare reports 0.
        if (this.player != null) {
            return this.state;
        }
        return 0;
    }

    @Override
    public void start() {
        if (this.player != null) {
            try {
                if (!alwaysReload) {
                    if (this.state == 0) {
                        // State 0 means the player was released or never prepared, so a fresh
                        // MediaPlayer is built and prepared from the file. It gets a
                        // SoundLoopListener, not the MusicLoopListener the constructor set.
                        recreatePlayer();
                        this.state = 300;
                    } else if (this.state < 300) {
                        rewind();
                    }
                } else {
                    // Rereads the file and prepares on every start regardless of state.
                    this.player.reset();
                    loadDataSource(this.tempFileName);
                    this.player.prepare();
                }
                this.player.start();
                // Reached only if every step above succeeded; an exception leaves state as set
                // earlier, for example 300 after a rebuild.
                this.state = 400;
            } catch (Exception e) {
                if (AppContext.debugLog) {
                }
            }
        } else if (AppContext.debugLog) {
        }
    }

    @Override
    public void stop() {
        this.looping = false;
        // Nothing to stop when released or never prepared.
        if (this.state == 0) {
            return;
        }
        // A playing sound is paused, so the next start resumes where it stopped; otherwise the
        // position returns to 0. Either way state becomes 300, so start plays without preparing.
        if (this.player.isPlaying()) {
            this.player.pause();
        } else {
            seek(0);
        }
        this.state = 300;
    }

    @Override
    public Marker getService(String s) {
        if ("VolumeControl".equals(s)) {
            // Each call builds a new control over the system audio service.
            return new AudioVolumeControl(AppContext.getContext().getSystemService(Context.AUDIO_SERVICE));
        }
        return null;
    }

    private void recreatePlayer() {
        try {
            this.player.release();
            this.player = null;
            this.player = new MediaPlayer();
            this.player.setOnCompletionListener(new SoundLoopListener(this));
            loadDataSource(this.tempFileName);
            this.player.prepare();
        } catch (Exception e) {
            if (AppContext.debugLog) {
                new StringBuffer().append("Error ").append(e).toString();
            }
        }
    }

    private void loadDataSource(String name) throws MediaException {
        try {
            FileInputStream fis = AppContext.getContext().openFileInput(name);
            // The player reads through the file descriptor; any failure here becomes
            // MediaException, which aborts the constructor or the caller's try block.
            this.player.setDataSource(fis.getFD());
            fis.close();
        } catch (Exception e) {
            if (AppContext.debugLog) {
                new StringBuffer().append("setDataSource FAILED ").append(e).toString();
            }
            throw new MediaException("setDataSource FAILED");
        }
    }

    /**
     * Deletes every app-private file whose name ends in ".tmp"; other names are left alone.
     */
    public static void deleteTempFiles(Context context) {
        try {
            String[] files = context.fileList();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String message = new StringBuffer().append("file found: ").append(files[i]).toString();
                    String tempFile = files[i];
                    if (tempFile != null && tempFile.endsWith(".tmp") && context.deleteFile(tempFile)) {
                        String cleanMessage = new StringBuffer().append("Cleaning temp file ").append(tempFile).toString();
                    }
                }
            }
        } catch (Exception e) {
            String message = new StringBuffer().append("Error while cleaning temp files: ").append(e).toString();
            // Errors are printed and swallowed, so cleanup never throws to its caller.
            e.printStackTrace();
        }
    }
}
