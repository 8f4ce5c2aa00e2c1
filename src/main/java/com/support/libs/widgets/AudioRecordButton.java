/*
 * Turns a button into a hold-to-record voice control. A touch down marks the button pressed, and a
 * long press starts the shared VoiceRecorder. The recorder's start callback reaches uiHandler,
 * which shows the record dialog, sets recording and starts a timer thread that adds 0.1 s per 100
 * ms and requests volume updates. While recording, dragging outside the bounds switches to a
 * cancel state and dragging back restores it. On release the recording is discarded if it is too
 * short or in the cancel state, otherwise stopped and reported to the listener with its length and
 * file path, and resetRecording then clears all flags.
 */
package com.support.libs.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.libs.R;
import com.support.libs.audio.VoiceRecorder;

public class AudioRecordButton extends Button {
    /**
     * Record states handled by setRecordState; STATE_WAIT_CANCEL means a release will discard the
     * recording.
     */
    private static final int STATE_NORMAL = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_WAIT_CANCEL = 3;

    private int recordState = STATE_NORMAL;
    /**
     * Set only once the recorder reports that it started; it keeps the timer loop running, gates
     * drag handling and is cleared by resetRecording.
     */
    private boolean recording = false;
    /**
     * Seconds counted by the timer thread, set back to 0 after each release.
     */
    private float recordTime;
    /**
     * True once the long click has fired; without it a release is handled as an ordinary tap.
     */
    private boolean longPressed;
    private AudioFinishListener audioFinishListener;

    private ImageView volumeIcon;
    private TextView hintLabel;
    private Dialog recordDialog;

    private VoiceRecorder recorder;

    /**
     * Message codes for uiHandler; work coming from the recorder callback and the timer thread is
     * routed through them so the dialog and views are changed on the handler's thread.
     */
    private static final int MSG_RECORD_START = 0x110;
    private static final int MSG_VOICE_CHANGE = 0x111;
    private static final int MSG_DIALOG_DISMISS = 0x112;
    private static final int MSG_RECORD_WAIT = 0x113;

    public interface AudioFinishListener{
        void onAudioFinished(final float seconds, final String filePath);
    }

    // Counts the recording time in 0.1 s steps and asks the UI to refresh the volume level
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends only when recording turns false, which happens in resetRecording after
            // a release or a delayed cancel.
            while (recording) {
                try {
                    Thread.sleep(100);
                    recordTime += 0.1f;
                    uiHandler.sendEmptyMessage(MSG_VOICE_CHANGE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECORD_START:
                    showDialog();
                    recording = true;
                    new Thread(timerRunnable).start();
                    break;
                case MSG_VOICE_CHANGE:
                    // The recorder is asked for a level out of 3, matching setVoiceLevel's icons.
                    setVoiceLevel(recorder.getVoiceLevel(3));
                    break;
                case MSG_DIALOG_DISMISS:
                    dismissDialog();
                    break;
                // Delayed cleanup after ACTION_CANCEL: restores the idle background, discards the
                // recording, closes the dialog and clears the state.
                case MSG_RECORD_WAIT:
                    setBackgroundResource(R.drawable.btn_speak_normal);
                    recorder.cancel();
                    dismissDialog();
                    resetRecording();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    public AudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The recorder is shared, so each new button replaces its callback; the start notice
        // arrives here as MSG_RECORD_START.
        recorder = VoiceRecorder.getInstance();
        recorder.setRecordCallback(new VoiceRecorder.RecordCallback() {
            @Override
            public void onRecordStart() {
                uiHandler.sendEmptyMessage(MSG_RECORD_START);
            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Recording starts only on a long press, and the flag tells ACTION_UP that a
                // recording attempt was made.
                longPressed = true;
                recorder.startRecord();
                return false;
            }
        });

    }

    public AudioRecordButton(Context context) {
        this(context, null);
    }

    public void setAudioFinishListener(AudioFinishListener audioFinishListener) {
        this.audioFinishListener = audioFinishListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The state leaves normal here, but setRecordState shows no hint yet because
                // recording is still false.
                setRecordState(STATE_RECORDING);
                setBackgroundResource(R.drawable.btn_speak_pressed);
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags are ignored until the recorder has started.
                if (recording) {
                    if (isOutOfBounds(x, y)) {
                        setRecordState(STATE_WAIT_CANCEL);
                    } else {
                        setRecordState(STATE_RECORDING);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                setBackgroundResource(R.drawable.btn_speak_normal);

                // A short tap never started the recorder, so only the state is cleared and the
                // normal tap handling runs.
                if (!longPressed) {
                    resetRecording();
                    return super.onTouchEvent(event);
                }

                // The timer adds 0.1 per 100 ms, so a release after about one second leaves
                // recordTime near 1.0, below 1.5, and the take is discarded; the dialog stays up
                // one more second so the too-short hint can be read.
                if (!recording || recordTime < 1.5f) {//长按时间过短或者语音未开始就进行了Up事件
                    showTooShortHint();
                    recorder.cancel();
                    uiHandler.sendEmptyMessageDelayed(MSG_DIALOG_DISMISS, 1000);
                } else  if (recordState == STATE_RECORDING) {
                    dismissDialog();
                    recorder.stopRecord();
                    if(audioFinishListener!=null){
                        audioFinishListener.onAudioFinished(recordTime, recorder.getFilePath());
                    }
                } else if (recordState == STATE_WAIT_CANCEL) {
                    dismissDialog();
                    recorder.cancel();
                }
                // Runs after every long-press release, so the next touch starts from STATE_NORMAL
                // with a zero time.
                resetRecording();
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cleanup waits one second and is then done through MSG_RECORD_WAIT.
                uiHandler.sendEmptyMessageDelayed(MSG_RECORD_WAIT, 1000);
                break;
        }
        return super.onTouchEvent(event);
    }

    private void resetRecording() {
        recording = false;
        recordTime = 0;
        longPressed = false;
        setRecordState(STATE_NORMAL);
    }

    /**
     * Horizontal drift must stay within the view, but vertical drift has 50 pixels of slack: with
     * a height of 100, a y of -40 is inside while -60 or 160 is outside.
     */
    private boolean isOutOfBounds(int x, int y) {
        return (x < 0 || x > getWidth() || y < -50 || y > getHeight() + 50);
    }

    private void setRecordState(int state) {
        // Repeated moves within the same region do not redraw the hint, because nothing happens
        // when the state is unchanged.
        if (recordState != state) {
            recordState = state;
            switch (state) {
                case STATE_RECORDING:
                    if (recording) showSlideUpHint();
                    break;
                case STATE_WAIT_CANCEL:
                    showReleaseToCancelHint();
                    break;
            }
        }
    }


    public void showDialog(){
        // dismissDialog drops the dialog, so each recording inflates a fresh layout and rebinds
        // volumeIcon and hintLabel.
        if(recordDialog == null){
            recordDialog = new Dialog(getContext(), R.style.ThemeRequestDialog);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_recorder_layout, null);
            recordDialog.setContentView(view);
            volumeIcon = (ImageView)view.findViewById(R.id.id_recorder_dialog_icon);
            hintLabel = (TextView) view.findViewById(R.id.id_recorder_dialog_label);
        }
        recordDialog.show();
    }

    /**
     * The hint methods act only while the dialog is showing, so calls before MSG_RECORD_START or
     * after dismissal do nothing.
     */
    public void showSlideUpHint(){
        if (recordDialog != null && recordDialog.isShowing()) {
            volumeIcon.setVisibility(View.VISIBLE);
            hintLabel.setVisibility(View.VISIBLE);
            volumeIcon.setImageResource(R.drawable.audio_record_0);
            hintLabel.setText("手指上滑取消发送");
            hintLabel.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    public void showReleaseToCancelHint(){
        if(recordDialog!=null && recordDialog.isShowing()){
            volumeIcon.setVisibility(View.VISIBLE);
            hintLabel.setVisibility(View.VISIBLE);
            volumeIcon.setImageResource(R.drawable.audio_record_cancel);
            hintLabel.setText("松开手指取消发送");
            hintLabel.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        }
    }

    public void showTooShortHint(){
        if(recordDialog!=null && recordDialog.isShowing()){
            volumeIcon.setVisibility(View.VISIBLE);
            hintLabel.setVisibility(View.VISIBLE);
            hintLabel.setText("录音时间过短");
        }
    }

    public void dismissDialog(){
        if(recordDialog!=null && recordDialog.isShowing()){
            recordDialog.dismiss();
            recordDialog = null;
        }
    }

    public void setVoiceLevel(int level){
        // Skipped in the cancel state so that volume updates don't overwrite the cancel icon;
        // levels other than 1 to 3 show the level-0 icon.
        if(recordDialog!=null && recordDialog.isShowing() && recordState!=STATE_WAIT_CANCEL){
            int id = R.drawable.audio_record_0;
            switch (level){
                case 1:
                    id = R.drawable.audio_record_1;
                    break;
                case 2:
                    id = R.drawable.audio_record_2;
                    break;
                case 3:
                    id = R.drawable.audio_record_3;
                    break;
                default:
                    break;
            }
            volumeIcon.setImageResource(id);
        }
    }
}
