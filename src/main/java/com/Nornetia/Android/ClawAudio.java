/*
 * Streams 16-bit PCM from native code to an AudioTrack. The constructor sizes the track and a
 * sample array, and Start plays and writes the first block. Position notifications arrive on a
 * dedicated urgent-priority handler thread. Each one asks native code to refill the same array and
 * writes it to the track again.
 */
package com.Nornetia.Android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

public class ClawAudio implements AudioTrack.OnPlaybackPositionUpdateListener
{

  private int mBufferSize         = 0;
  private int mChannelsNumber     = 0;
  private short[] mSampleBuffer   = null;
  private HandlerThread handlerThread;
  private Handler handler;
  AudioTrack mAudioTrack = null;

  // Fills the buffer with the given number of bytes of 16-bit PCM samples
  private static native void nativeFillAudioBuffer(short[] buffer, int length);

  public ClawAudio(int samplingFrequency, int channelsNumber, int bufferSize)
  {
    int iMinBufSize = 0;
    int iRealBufferSize = 0;
    Log.i(getClass().getName(), "ClawAudio(" + samplingFrequency + ", " + channelsNumber + ")");

    mChannelsNumber = channelsNumber;

    int channelMask = ((mChannelsNumber == 1)?  AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO);

    
    // This is twice the platform minimum in bytes, and a larger requested bufferSize wins; for
    // example, a minimum of 4096 gives 8192, so a request of 6000 becomes 8192.
    iMinBufSize = 2 * (AudioTrack.getMinBufferSize(samplingFrequency, channelMask, AudioFormat.ENCODING_PCM_16BIT));
    if (bufferSize >= iMinBufSize)
      iRealBufferSize = bufferSize;
    else
      iRealBufferSize = iMinBufSize;

    Log.i(getClass().getName(), "mBufferSize=" + iRealBufferSize);
    mAudioTrack = new AudioTrack(
                                 AudioManager.STREAM_MUSIC,
                                 samplingFrequency,
                                 channelMask,
                                 AudioFormat.ENCODING_PCM_16BIT,
                                 iRealBufferSize,
                                 AudioTrack.MODE_STREAM
                                 );
    // Callbacks run on this thread rather than the main thread, at audio priority.
    handlerThread = new HandlerThread("audio thread",  Process.THREAD_PRIORITY_URGENT_AUDIO);
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
    mAudioTrack.setPlaybackRate(samplingFrequency);
    float fMaxVolume = AudioTrack.getMaxVolume();
    mAudioTrack.setStereoVolume(fMaxVolume, fMaxVolume);
    // There is one short per two bytes, so the array holds the whole track buffer.
    mSampleBuffer = new short[iRealBufferSize / 2];
    // The period in frames is half the buffer: bytes / 2 bytes per sample / channels / 2; for
    // example, 8192 bytes in stereo gives 1024 frames of a 2048-frame buffer.
    mAudioTrack.setPositionNotificationPeriod(iRealBufferSize / 2 / mChannelsNumber / 2);
    mAudioTrack.setPlaybackPositionUpdateListener(this, handler);
    Log.i(getClass().getName(), "ClawAudio finished");
  }

  public void Start()
  {
    Log.i(getClass().getName(), "Start");
    mAudioTrack.play();

    int iPeriod = mAudioTrack.getPositionNotificationPeriod();
    // iPeriod * 2 * channels shorts fills the whole array (1024 * 2 * 2 = 4096 in the example),
    // and the length given to native code is that count in bytes, doubled again.
    nativeFillAudioBuffer(mSampleBuffer, iPeriod * 2 * mChannelsNumber * 2);
    mAudioTrack.write(mSampleBuffer, 0, iPeriod * 2 * mChannelsNumber);
  }

  public void Stop()
  {
    Log.i(getClass().getName(), "Stop");
    mAudioTrack.stop();
  }

@Override
public void onMarkerReached(AudioTrack track) {
}

@Override
public void onPeriodicNotification(AudioTrack track) {
	int iPeriod = track.getPositionNotificationPeriod();
	nativeFillAudioBuffer(mSampleBuffer, iPeriod * 2 * mChannelsNumber * 2);
	track.write(mSampleBuffer, 0, iPeriod * 2 * mChannelsNumber);
}
  
}
