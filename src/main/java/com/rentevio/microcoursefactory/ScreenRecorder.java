/*
 * Records the screen from a MediaProjection into an MP4 file on a dedicated thread. Video is
 * encoded as H.264, and microphone PCM is optionally encoded as AAC. run() prepares the encoders,
 * opens a MediaMuxer and creates a virtual display. That display renders either straight into the
 * video encoder's input surface or, when a crop rectangle is set, into a SurfaceTexture whose
 * frames drawFrame redraws with OpenGL ES onto the encoder surface. recordVirtualDisplay then
 * loops, draining both encoders into the muxer and feeding queued PCM, until quit() raises the
 * flag and joins. configureVoice and setCropRect only take effect if called before the thread
 * starts, because prepareEncoder reads their fields once.
 */
package com.rentevio.microcoursefactory;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.android.grafika.gles.Drawable2d;
import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.GlUtil;
import com.android.grafika.gles.Sprite2d;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;
import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.media.AudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The recording loop runs on this thread, while PCM callbacks, frame-available callbacks and
 * pause, freeze and quit requests can arrive from other threads. That is why the shared state is
 * held in volatile fields, atomics and concurrent queues.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecorder extends Thread implements AudioRecord.OnReadPcmDataListener, SurfaceTexture.OnFrameAvailableListener
{
    private static final String TAG = "ScreenRecorder";
    private static final String VIDEO_MIME_TYPE = "video/avc";
    private static final String AUDIO_MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * Key-frame interval in seconds. It also bounds how long a resume after a pause can wait,
     * since video output restarts only on a sync frame.
     */
    private static final int IFRAME_INTERVAL = 2;

    private Context mContext;
    private int mDpi;
    /**
     * Longer and shorter side of the real display, so the pair is in landscape order whatever the
     * device rotation.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Size of the virtual display, the video encoder and the SurfaceTexture buffer.
     */
    private int mWidth;
    private int mHeight;
    private int mBitRate;
    private int mFrameRate;
    private String mDstPath;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private MediaMuxer mMuxer;
    /**
     * Becomes true once every active track has been added and the muxer started; run() checks it
     * to decide whether to delete the output file.
     */
    private volatile boolean mMuxerStarted;
    /**
     * -1 means the track is not yet added; the loop keeps draining an encoder before the muxer
     * starts only while its index is -1.
     */
    private int mVideoTrackIndex = -1;
    private int mAudioTrackIndex = -1;
    /**
     * mRequestPaused is what callers ask for; mPaused is the state the loop applies, changed only
     * when a non-empty video sample is handled.
     */
    private AtomicBoolean mRequestPaused = new AtomicBoolean(false);
    private AtomicBoolean mQuit = new AtomicBoolean(false);
    private MediaCodec mVideoEncoder;
    private MediaCodec mAudioEncoder;
    private Surface mSurface;
    private Rect mCropRect;
    /**
     * PCM chunks waiting for the audio encoder; mBufferQueue holds arrays the loop has consumed,
     * for reuse by OnReadPcmData. Both exist only after configureVoice.
     */
    private ConcurrentLinkedQueue<byte[]> mQueue;
    private ConcurrentLinkedQueue<byte[]> mBufferQueue;
    private volatile boolean mPaused;
    private int mSampleRate;
    private int mChannels;
    private AudioRecord mAudioRecord;
    /**
     * Timestamp of the last written video sample, shifted so that paused spans leave no gap;
     * getPts returns it.
     */
    private volatile long mPresentationTimeUs;

    private int watermarkWidth;
    private int watermarkHeight;

    private SurfaceTexture mSurfaceTexture;
    private EglCore mEglCore;
    private WindowSurface mEncoderSurface;
    private FullFrameRect mFullFrameBlit;
    private Texture2dProgram mTexture2dProgram;
    private int mTextureId;
    private Sprite2d mStaticFrame;
    /**
     * Slot 1 holds the texture of the frozen frame; uninitCore deletes both slots.
     */
    private int[] mTextures = new int[2];
    private final float[] mTmpMatrix = new float[16];
    /**
     * Set by initCore on the main thread; prepareEncoder waits for it and drawFrame ignores frames
     * until it is true.
     */
    private final AtomicBoolean mEglCoreInit = new AtomicBoolean(false);
    /**
     * Request to freeze the output on the current picture; mStaticFramePrepared records that the
     * freeze texture has been captured for the current freeze.
     */
    private final AtomicBoolean mKeepStaticFrame = new AtomicBoolean(false);
    private final AtomicBoolean mStaticFramePrepared = new AtomicBoolean(false);

    /**
     * Stores the encoding settings and reads the display density and size; super(TAG) names the
     * thread.
     */
    ScreenRecorder(
            @NonNull Context context
            , @NonNull MediaProjection mediaProjection
            , int width
            , int height
            , int frameRate
            , int bitRate
            , String dstPath
    )
    {
        super(TAG);
        mContext = context;
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mBitRate = bitRate;
        mMediaProjection = mediaProjection;
        mDstPath = dstPath;
        {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null)
            {
                DisplayMetrics metrics = new DisplayMetrics();
                Point point = new Point();
                Display display = windowManager.getDefaultDisplay();
                display.getMetrics(metrics);
                display.getRealSize(point);

                mDpi = metrics.densityDpi;
                // For example, a real size of 1080x2340 gives mScreenWidth 2340 and mScreenHeight
                // 1080.
                mScreenWidth = Math.max(point.x, point.y);
                mScreenHeight = Math.min(point.x, point.y);
            }
            else
            {
                // Without a WindowManager, the resource display metrics are used instead of the
                // real display size.
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                mDpi = metrics.densityDpi;
                mScreenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
                mScreenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
            }
        }
    }

    /**
     * Only the first call creates the AudioRecord; later calls are ignored even with other
     * parameters. The audio encoder is built in prepareEncoder only if this recorder then reports
     * that it is recording.
     */
    public void configureVoice(int sampleRate, int channels)
    {
        if (mAudioRecord == null)
        {
            mAudioRecord = new AudioRecord(sampleRate, channels);
            mAudioRecord.setOnReadPcmDataListener(this);
            mQueue = new ConcurrentLinkedQueue<>();
            mBufferQueue = new ConcurrentLinkedQueue<>();
            mSampleRate = sampleRate;
            mChannels = channels;
        }
    }

    /**
     * A non-null rectangle makes prepareEncoder take the OpenGL path; drawFrame reads it on every
     * frame.
     */
    public void setCropRect(Rect cropRect)
    {
        mCropRect = cropRect;
    }

    public File getMediaFile()
    {
        return new File(mDstPath);
    }

    public long getPts()
    {
        return mPresentationTimeUs;
    }

    /**
     * Sets the flag, then waits for run() to finish, including release() in its finally block. If
     * interrupted, it returns without waiting. Calling it from the recorder thread itself would
     * join on the current thread and wait forever.
     */
    public final void quit()
    {
        mQuit.set(true);
        try
        {
            join();
        }
        catch (InterruptedException e)
        {
        }
    }

    public final boolean isPaused()
    {
        return mPaused;
    }

    /**
     * Only records the request, and is ignored after quit. The loop applies it at the next
     * non-empty video sample.
     */
    public final void setPause(boolean pause)
    {
        if (!mQuit.get())
        {
            mRequestPaused.set(pause);
        }
    }

    /**
     * Copies each chunk into an array of its own, because the array is queued for later encoding.
     * Chunks are dropped while paused. Reuse relies on chunks keeping one size: arraycopy needs
     * the recycled array to hold data.length bytes, and the whole recycled array is later passed
     * to the encoder.
     */
    @Override
    public void OnReadPcmData(byte[] data)
    {
        if (isPaused()) return;
        byte[] bytes;
        if (mBufferQueue.size() > 0)
        {
            bytes = mBufferQueue.remove();
        }
        else
        {
            bytes = new byte[data.length];
        }
        System.arraycopy(data, 0, bytes, 0, data.length);
        mQueue.add(bytes);
    }

    /**
     * Order matters: prepareEncoder produces mSurface, the muxer must exist before the loop adds
     * tracks, and the virtual display renders into mSurface. release() runs whether or not a step
     * throws.
     */
    @Override
    public void run()
    {
        try
        {
            prepareEncoder();
            mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mVirtualDisplay = mMediaProjection.createVirtualDisplay(
                    TAG + "-display",
                    mWidth, mHeight, mDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    mSurface,
                    null, null
            );
            recordVirtualDisplay();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // No sample was written: no empty file is left to be taken for a recording.
            if (!mMuxerStarted)
            {
                new File(mDstPath).delete();
            }
        }
        finally
        {
            release();
        }
    }

    /**
     * Each pass drains one video output buffer, feeds at most one PCM chunk, and drains one audio
     * output buffer. The pass repeats until quit is requested.
     */
    private void recordVirtualDisplay()
    {
        ByteBuffer[] outputBuffers = null;
        ByteBuffer[] outputBuffers2 = null;
        ByteBuffer[] inputBuffers2 = null;

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // The buffer arrays serve only the branch where useGetBuffers is false; otherwise buffers
        // are fetched per index.
        outputBuffers = mVideoEncoder.getOutputBuffers();
        if (mAudioEncoder != null)
        {
            outputBuffers2 = mAudioEncoder.getOutputBuffers();
        }
        if (mAudioEncoder != null)
        {
            inputBuffers2 = mAudioEncoder.getInputBuffers();
        }

        boolean useGetBuffers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        int input2Index = 0;
        // pausePts is the shifted timestamp reached when pausing; startPTS is the encoder
        // timestamp at which output last resumed, with 0 meaning not yet chosen.
        long pausePts = 0;
        long startPTS = 0;

        while (!mQuit.get())
        {
            // Video output is drained before its track exists so the format change can be seen.
            // Once the track is added, draining waits for the muxer to start, so samples are not
            // pulled before they can be written.
            if (mMuxerStarted || mVideoTrackIndex == -1)
            {
                int encoderIndex = mVideoEncoder.dequeueOutputBuffer(bufferInfo, 10);
                if (encoderIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    // Each encoder reports its output format once; a second report is treated as
                    // an error.
                    if (mVideoTrackIndex >= 0) throw new IllegalStateException("output format already changed!");
                    mVideoTrackIndex = mMuxer.addTrack(mVideoEncoder.getOutputFormat());
                    Log.i(TAG, "videoIndex=" + mVideoTrackIndex);
                    // Without active audio, the video track alone starts the muxer. Otherwise the
                    // muxer starts only after the audio track has already been added.
                    if (mAudioRecord == null || !mAudioRecord.isRecording() || mAudioTrackIndex >= 0)
                    {
                        mMuxer.start();
                        mMuxerStarted = true;
                        Log.i(TAG, "started media muxer");
                    }
                }
                else if (encoderIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    outputBuffers = mVideoEncoder.getOutputBuffers();
                }
                else if (encoderIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
                {
                    // wait 10ms
                    if (mAudioEncoder == null)
                    {
                        // The sleep happens only without audio, because otherwise the 5 ms audio
                        // dequeue timeouts already pace the loop.
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                }
                else if (encoderIndex >= 0)
                {
                    // A sample can only be written after the muxer starts, which the gating above
                    // should ensure.
                    if (!mMuxerStarted)
                    {
                        throw new IllegalStateException("MediaMuxer dose not call addTrack(format) ");
                    }
                    ByteBuffer encodedData = null;
                    if (useGetBuffers)
                    {
                        encodedData = mVideoEncoder.getOutputBuffer(encoderIndex);
                    }
                    else
                    {
                        encodedData = outputBuffers[encoderIndex];
                    }
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    {
                        // The codec config data was pulled out and fed to the muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                        bufferInfo.size = 0;
                    }
                    else if (bufferInfo.size > 0)
                    {
                        // The first sample after a pause request marks the pause, remembers the
                        // timestamp reached and clears startPTS so the resume point is chosen
                        // afresh.
                        if (mRequestPaused.get())
                        {
                            if (!mPaused)
                            {
                                pausePts = mPresentationTimeUs;
                                mPaused = true;
                                startPTS = 0;
                            }
                        }
                        else if (mPaused)
                        {
                            // resume only on a key frame
                            mPaused = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 1;
                        }
                        // After a resume request, mPaused stays true until a sync frame arrives,
                        // so every written stretch starts with a decodable frame.
                        if (!mPaused)
                        {
                            // Example: pausePts 5,000,000 and first resumed key frame at 9,000,000
                            // µs give startPTS 9,000,000. That frame is written at 5,000,000 and
                            // one at 9,033,333 at 5,033,333. At the very start both are 0, so the
                            // first frame is written at 0.
                            if (startPTS == 0)
                            {
                                startPTS = bufferInfo.presentationTimeUs;
                            }
                            mPresentationTimeUs = pausePts + bufferInfo.presentationTimeUs - startPTS;
                            bufferInfo.presentationTimeUs = mPresentationTimeUs;

                            // Restricts the buffer to the valid payload that the muxer reads.
                            encodedData.position(bufferInfo.offset);
                            encodedData.limit(bufferInfo.offset + bufferInfo.size);
                            mMuxer.writeSampleData(mVideoTrackIndex, encodedData, bufferInfo);
                        }
                    }
                    // The buffer goes back to the codec in every case, including samples dropped
                    // while paused or emptied as config data.
                    mVideoEncoder.releaseOutputBuffer(encoderIndex, false);
                }
            }
            // Video-only recording skips the audio steps.
            if (mAudioEncoder == null)
            {
                continue;
            }
            // An input buffer is requested only when PCM is waiting, with a wait of at most 5 ms.
            if (mQueue.size() > 0)
            {
                // feed the input buffer
                int input2BufferIndex = mAudioEncoder.dequeueInputBuffer(5000);
                if (input2BufferIndex >= 0)
                {
                    byte[] bytes = mQueue.remove();
                    // While paused the chunk is not encoded, but its array is still recycled
                    // below.
                    if (!mPaused)
                    {
                        ByteBuffer buffer = null;
                        if (useGetBuffers)
                        {
                            buffer = mAudioEncoder.getInputBuffer(input2BufferIndex);
                        }
                        else
                        {
                            buffer = inputBuffers2[input2BufferIndex];
                        }
                        buffer.clear();
                        buffer.put(bytes);
                        // Timestamps come from the count of sample frames fed so far. For example,
                        // at 44,100 Hz after 1,024 frames the next chunk gets 1,024 × 1,000,000 /
                        // 44,100 = 23,219 µs.
                        long presentationTimeUs = input2Index * 1_000_000L / mSampleRate;
                        mAudioEncoder.queueInputBuffer(input2BufferIndex, 0, bytes.length, presentationTimeUs, 0);
                        // Frames are bytes divided by channels and by 2, i.e. 16-bit samples. For
                        // example, 4,096 bytes in stereo is 1,024 frames.
                        input2Index += bytes.length / mChannels / 2;
                    }
                    mBufferQueue.add(bytes);
                }
                else if (input2BufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    inputBuffers2 = mAudioEncoder.getInputBuffers();
                }
            }
            // Same gating as for video: drain before the track exists, then only once the muxer
            // runs.
            if (mMuxerStarted || mAudioTrackIndex == -1)
            {
                int output2BufferIndex = mAudioEncoder.dequeueOutputBuffer(bufferInfo, 5000);
                if (output2BufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    if (mAudioTrackIndex != -1) throw new IllegalStateException("output format already changed!");
                    MediaFormat newFormat = mAudioEncoder.getOutputFormat();
                    mAudioTrackIndex = mMuxer.addTrack(newFormat);
                    Log.i(TAG, "audioIndex=" + mAudioTrackIndex);
                    // If video is not yet added, the video branch starts the muxer later, since it
                    // sees mAudioTrackIndex >= 0.
                    if (mVideoTrackIndex >= 0)
                    {
                        mMuxer.start();
                        mMuxerStarted = true;
                        Log.i(TAG, "started media muxer");
                    }
                }
                else if (output2BufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    outputBuffers2 = mAudioEncoder.getOutputBuffers();
                }
                else if (output2BufferIndex >= 0)
                {
                    if (!mMuxerStarted)
                    {
                        throw new IllegalStateException("MediaMuxer dose not call addTrack(format) ");
                    }
                    ByteBuffer encodedData = null;
                    if (useGetBuffers)
                    {
                        encodedData = mAudioEncoder.getOutputBuffer(output2BufferIndex);
                    }
                    else
                    {
                        encodedData = outputBuffers2[output2BufferIndex];
                    }
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    {
                        // The codec config data was pulled out and fed to the muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                        bufferInfo.size = 0;
                    }
                    else if (bufferInfo.size > 0)
                    {
                        encodedData.position(bufferInfo.offset);
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);
                        mMuxer.writeSampleData(mAudioTrackIndex, encodedData, bufferInfo);
                    }
                    mAudioEncoder.releaseOutputBuffer(output2BufferIndex, false);
                }
            }
        }
    }

    /**
     * In crop mode, each new virtual-display frame is redrawn onto the encoder surface.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        drawFrame();
    }

    /**
     * While enabled, every new frame is replaced by a picture captured once, with the live
     * timestamps kept.
     */
    public void setKeepStaticFrame(boolean enable)
    {
        mKeepStaticFrame.set(enable);
    }

    /**
     * Frames after quit or before initCore has finished are ignored. updateTexImage is called even
     * when frozen, so the newest frame is always consumed.
     */
    private void drawFrame()
    {
        if (mQuit.get())
        {
            Log.d(TAG, "Skipping drawFrame after shutdown");
            return;
        }
        if (mEglCoreInit.get())
        {
            mSurfaceTexture.updateTexImage();
            if (mKeepStaticFrame.get())
            {
                if (!mStaticFramePrepared.get())
                {
                    // The freeze picture is captured only once per freeze; the old texture is
                    // deleted first.
                    mStaticFramePrepared.set(true);
                    // copy pixels from back buffer.
                    if (mTextures[1] != 0)
                    {
                        GLES20.glDeleteTextures(1, mTextures, 1);
                        mTextures[1] = 0;
                    }

                    // Reads back the encoder surface, which at this point still holds the last
                    // frame drawn, as RGBA.
                    int width = mEncoderSurface.getWidth();
                    int height = mEncoderSurface.getHeight();
                    ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                    GlUtil.checkGlError("glReadPixels");
                    buffer.rewind();

                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    if (bitmap != null)
                    {
                        bitmap.copyPixelsFromBuffer(buffer);
                        // The helper may return the same bitmap or a new one; the original is
                        // recycled only when a different one came back. The returned size is used
                        // for the upload.
                        Bitmap texBmp = BitmapUtil.createTextureBitmap(bitmap);
                        if (texBmp != bitmap)
                        {
                            bitmap.recycle();
                        }
                        if (texBmp != null)
                        {
                            width = texBmp.getWidth();
                            height = texBmp.getHeight();
                            buffer = ByteBuffer.allocateDirect(width * height * 4);
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                            texBmp.copyPixelsToBuffer(buffer);
                            texBmp.recycle();
                            buffer.rewind();

                            mTextures[1] = GlUtil.createImageTexture(buffer, width, height, GLES20.GL_RGBA);
                        }
                    }
                }
                // 绘制截图
                mEncoderSurface.makeCurrent();
                // Draws the frozen texture over the whole output with the identity matrix, stamped
                // with the live frame's timestamp so the encoded timeline keeps advancing.
                GLES20.glViewport(0, 0, mWidth, mHeight);
                GLES20.glDisable(GLES20.GL_BLEND);
                mStaticFrame.setScale(1, 1);
                mStaticFrame.setPosition(0, 0);
                mStaticFrame.setTexture(mTextures[1]);
                mStaticFrame.draw(mTexture2dProgram, GlUtil.IDENTITY_MATRIX);
                mEncoderSurface.setPresentationTime(mSurfaceTexture.getTimestamp());
                mEncoderSurface.swapBuffers();
            }
            else
            {
                // Clearing this makes the next freeze capture a fresh picture.
                mStaticFramePrepared.set(false);
                mEncoderSurface.makeCurrent();
                // Worked example: a 1280x720 output with crop (320,180,960,540) gives scale 2 and
                // 2. The viewport is then (-640,-360,2560,1440), so crop x 320..960 maps to
                // 0..1280 and the crop's bottom edge (GL y 180) to y 0. The crop is in
                // top-left-origin pixels of the mWidth x mHeight frame.
                float scaleX = (float) mWidth / mCropRect.width();
                float scaleY = (float) mHeight / mCropRect.height();
                int viewportX = -Math.round(mCropRect.left * scaleX);
                int viewportY = -Math.round((mHeight - mCropRect.bottom) * scaleY);
                int viewportW = Math.round(scaleX * mWidth);
                int viewportH = Math.round(scaleY * mHeight);
                GLES20.glViewport(viewportX, viewportY, viewportW, viewportH);
                GLES20.glDisable(GLES20.GL_BLEND);
                // The SurfaceTexture's matrix corrects the orientation and region of the latched
                // frame.
                mSurfaceTexture.getTransformMatrix(mTmpMatrix);
                mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
                if (mTextures[0] != 0)
                {
                    GLES20.glViewport(viewportX, viewportY, mScreenWidth, mScreenHeight); // screen size
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    mStaticFrame.setPosition(1, 1);
                    mStaticFrame.setScale(1.0f * watermarkWidth / mScreenWidth, -1.0f * watermarkHeight / mScreenHeight);
                    mStaticFrame.setTexture(mTextures[0]);
                    mStaticFrame.draw(mTexture2dProgram, GlUtil.IDENTITY_MATRIX);
                }
                mEncoderSurface.setPresentationTime(mSurfaceTexture.getTimestamp());
                mEncoderSurface.swapBuffers();
            }
        }
    }

    /**
     * Posted to the main looper by prepareEncoder, so the EGL context is current on that thread.
     * The encoder's input surface is created after configure and before start, as MediaCodec
     * requires. The SurfaceTexture on an external texture becomes mSurface for the virtual
     * display. The flag is set last, so the waiting thread only proceeds once everything exists.
     */
    private void initCore()
    {
        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        mEncoderSurface = new WindowSurface(mEglCore, mVideoEncoder.createInputSurface(), true);
        mEncoderSurface.makeCurrent();
        mFullFrameBlit = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT)
        );
        mTextureId = mFullFrameBlit.createTextureObject();
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);

        mTexture2dProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
        mStaticFrame = new Sprite2d(new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE));
        mEglCoreInit.set(true);
    }

    /**
     * Flags are cleared first, so drawFrame stops using objects as they are released. Texture
     * slots that are zero are ignored by glDeleteTextures.
     */
    private void uninitCore()
    {
        mEglCoreInit.set(false);
        mStaticFramePrepared.set(false);
        if (mTexture2dProgram != null)
        {
            mTexture2dProgram.release();
            mTexture2dProgram = null;
        }
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
        mTextures[0] = mTextures[1] = 0;
        if (mSurfaceTexture != null)
        {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mEncoderSurface != null)
        {
            mEncoderSurface.release();
            mEncoderSurface = null;
        }

        if (mFullFrameBlit != null)
        {
            mFullFrameBlit.release(false);
            mFullFrameBlit = null;
        }

        if (mEglCore != null)
        {
            mEglCore.release();
            mEglCore = null;
        }
    }

    /**
     * Audio is set up first because its bit rate is taken from the total. For example, 2,000,000
     * bps in stereo gives 128,000 for audio and 1,872,000 for video, never below 256,000.
     */
    private void prepareEncoder() throws IOException
    {
        int videoBitRate = mBitRate;
        if (mAudioRecord != null)
        {
            try
            {
                mAudioRecord.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // If the AudioRecord failed to start, no audio encoder is created and the recording is
            // video-only.
            if (mAudioRecord.isRecording())
            {
                int audioBitRate = 64_000 * mChannels;
                videoBitRate = Math.max(videoBitRate - audioBitRate, 256_000);

                MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, mSampleRate, mChannels);
                format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitRate);
                mAudioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
                mAudioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mAudioEncoder.start();
            }
        }
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        mVideoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
        mVideoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The GL objects are created on the main thread, and this thread polls every 10 ms until
        // they are ready or quit is requested.
        if (mCropRect != null)
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // After a quit, release() may already have dropped the encoder.
                    if (!mQuit.get())
                    {
                        initCore();
                    }
                }
            });
            while (!mQuit.get() && !mEglCoreInit.get())
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                }
            }
            // The encoder starts only when the GL path is ready; after an early quit it stays
            // unstarted.
            if (mEglCoreInit.get())
            {
                mVideoEncoder.start();
            }
        }
        else
        {
            // Without cropping, the virtual display draws directly into the encoder's input
            // surface.
            mSurface = mVideoEncoder.createInputSurface();
            mVideoEncoder.start();
        }
    }

    /**
     * Releases codecs, display, projection, surface, audio source and muxer, then resets the
     * indices, flags, queues and timestamp. Muxer errors are only logged, so the finally block in
     * run() does not throw. GL teardown is posted to the main looper, where initCore created those
     * objects.
     */
    private void release()
    {
        if (mVideoEncoder != null)
        {
            mVideoEncoder.stop();
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
        if (mAudioEncoder != null)
        {
            mAudioEncoder.stop();
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
        if (mVirtualDisplay != null)
        {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaProjection != null)
        {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        if (mSurface != null)
        {
            mSurface.release();
            mSurface = null;
        }
        if (mAudioRecord != null)
        {
            mAudioRecord.stop();
            mAudioRecord = null;
        }
        if (mMuxer != null)
        {
            try
            {
                mMuxer.release();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            mMuxer = null;
        }
        mVideoTrackIndex = -1;
        mAudioTrackIndex = -1;
        mMuxerStarted = false;
        mQueue = null;
        mBufferQueue = null;
        mPresentationTimeUs = 0;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                uninitCore();
            }
        });
    }
}
