/*
 * Records microphone audio as AMR narrowband into a fresh file under AppConfig.voiceDirPath,
 * through one shared instance. startRecord opens a new MediaRecorder, stopRecord ends it and keeps
 * the file path for getFilePath, and cancel ends it and deletes the file.
 */
package com.support.libs.audio;

import android.media.MediaRecorder;

import com.support.libs.storage.AppConfig;

import java.io.File;

/**
 * One MediaRecorder for the app; each recording goes to a new file in AppConfig.voiceDirPath.
 */
public class VoiceRecorder {

    public interface RecordCallback {
        void onRecordStart();
    }

    private static VoiceRecorder instance;

    private MediaRecorder recorder;
    private String filePath;
    private RecordCallback recordCallback;

    public static synchronized VoiceRecorder getInstance() {
        if (instance == null) {
            instance = new VoiceRecorder();
        }
        return instance;
    }

    public void setRecordCallback(RecordCallback callback) {
        recordCallback = callback;
    }

    public void startRecord() {
        try {
            File dir = new File(AppConfig.voiceDirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Named by the current time in milliseconds, so each recording gets its own file.
            filePath = new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath();
            recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, format, encoder, output file, then prepare
            // and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
            // The callback fires only after start succeeds; any failure releases the recorder
            // instead.
            if (recordCallback != null) {
                recordCallback.onRecordStart();
            }
        } catch (Exception e) {
            release();
        }
    }

    /**
     * The current loudness scaled to 1..max; 1 while nothing is recorded.
     */
    public int getVoiceLevel(int max) {
        if (recorder != null) {
            try {
                // Amplitude runs 0 to 32767, so the result stays in 1..max: with max 7 and
                // amplitude 16384, 7 * 16384 / 32768 = 3, plus 1 gives 4.
                return max * recorder.getMaxAmplitude() / 32768 + 1;
            } catch (Exception e) {
            }
        }
        return 1;
    }

    public void stopRecord() {
        release();
    }

    public void cancel() {
        release();
        if (filePath != null) {
            new File(filePath).delete();
            filePath = null;
        }
    }

    private void release() {
        if (recorder != null) {
            try {
                // stop can throw, for example when almost nothing was recorded; the error is
                // swallowed so release still frees the recorder.
                recorder.stop();
            } catch (Exception e) {
            }
            recorder.release();
            recorder = null;
        }
    }

    public String getFilePath() {
        return filePath;
    }
}
