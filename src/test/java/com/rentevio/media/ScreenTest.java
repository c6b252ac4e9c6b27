/*
 * Exercises the screen media classes on Robolectric, using the fake codecs from Codecs and the
 * projection token from ScreenDevice: one H.264 screen stream shared by several listeners, how its
 * size and bitrate are chosen, a one-shot screen capture written to a file, the feed, decode and
 * render loop of the H.264 decoder, and the codec lookup helpers. Three nested shadows stand in
 * for the compositor. Screen posts one frame into the virtual display's Surface when
 * Screen.content is set, Reader keeps ImageReader's image setup in force on this SDK, and
 * ScreenImage hands out the pixels of Screen.content as the image's single plane. Every test
 * installs the codecs and the SDK 28 compat changes first, and tearDown clears the overrides and
 * the screen content.
 */
package com.rentevio.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.compat.Compatibility;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import com.rentevio.drawing.Touch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * These shadows replace MediaProjection, ImageReader and the SurfaceImage class for every test
 * here, so each capture or recording goes through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenTest.Screen.class, ScreenTest.Reader.class, ScreenTest.ScreenImage.class})
public class ScreenTest {

    /**
     * The system's compositor: a virtual display shows the screen in the Surface it is given.
     */
    @Implements(MediaProjection.class)
    public static class Screen {
        /**
         * The bitmap the fake screen shows. A test sets it before capturing, and tearDown resets
         * it. While it is null, no frame is posted and getPlanes has nothing to copy.
         */
        static volatile Bitmap content;

        /**
         * No display is built. Posting one untouched canvas to the given Surface is what makes the
         * ImageReader behind it see a frame, and the pixels of that frame come later from
         * ScreenImage.getPlanes. The caller gets null back in place of a VirtualDisplay.
         */
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // Locking and posting without drawing is enough to queue a frame. When content is null
            // nothing is posted, and a capture that waits for an image gets none.
            if (surface != null && content != null) surface.unlockCanvasAndPost(surface.lockCanvas(null));
            return null;
        }
    }

    /**
     * Robolectric's ImageReader shadow takes the one-argument nativeImageSetup only up to SDK 32,
     * but SDK 35's ImageReader calls it still; without it every acquire succeeds, for ever.
     */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @Override
        @Implementation
        protected int nativeImageSetup(Image image) {
            return super.nativeImageSetup(image);
        }
    }

    /**
     * An image of the ImageReader that the virtual display fills: the screen's pixels, RGBA.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ScreenImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The SurfaceImage this shadow belongs to. It is passed to the SurfacePlane constructor as
         * the enclosing instance.
         */
        @RealObject
        Object image;

        /**
         * Builds one RGBA plane from the current screen bitmap, with pixelStride 4 and rowStride
         * equal to the bitmap's row bytes. A reader that steps rows by rowStride therefore lands
         * on the ARGB_8888 pixels; for a 320-pixel-wide screen, rowStride is 1280.
         */
        @Implementation
        protected Image.Plane[] getPlanes() throws ClassNotFoundException {
            Bitmap screen = Screen.content;
            ByteBuffer pixels = ByteBuffer.allocateDirect(screen.getByteCount());
            screen.copyPixelsToBuffer(pixels);
            // copyPixelsToBuffer leaves the position at the end of the buffer. Rewinding it to 0
            // lets the plane's reader start at the first pixel.
            pixels.rewind();
            // SurfacePlane is a private inner class, so it is loaded by name and built by
            // reflection. Its first constructor argument is the enclosing image, because the class
            // is not static.
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object plane = ReflectionHelpers.callConstructor(planeClass,
                    ReflectionHelpers.ClassParameter.from(image.getClass(), image),
                    ReflectionHelpers.ClassParameter.from(int.class, screen.getRowBytes()),
                    ReflectionHelpers.ClassParameter.from(int.class, 4),
                    ReflectionHelpers.ClassParameter.from(ByteBuffer.class, pixels));
            return new Image.Plane[]{(Image.Plane) plane};
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers the fake AAC and AVC codecs for this test. The compat override then turns off
        // the rule that a projection needs a callback, as for an app targeting SDK 28.
        Codecs.install();
        ScreenDevice.compatChangesOfTargetSdk28();
    }

    @After
    public void tearDown() {
        // Clearing the overrides and the screen content keeps one test's compat changes and frames
        // from reaching the next.
        Compatibility.clearOverrides();
        Screen.content = null;
    }

    // Records every callback as a word, in order: "started", then "key" or "frame" for each
    // packet, then "stopped". Tests wait on the number of events and check their order. The list
    // is synchronized and the format is volatile because the test reads them while it waits for
    // callbacks.
    static class Client implements ScreenRecorder.OnStreamListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        volatile MediaFormat format;

        @Override
        public void onStreamStarted(ScreenRecorder recorder, MediaFormat format) {
            this.format = format;
            events.add("started");
        }

        @Override
        public void onStreamData(ScreenRecorder recorder, byte[] data, int offset, int size, long timestampUs, int flags) {
            events.add(ScreenRecorder.isKeyFrame(flags) ? "key" : "frame");
        }

        @Override
        public void onStreamStoped(ScreenRecorder recorder) {
            events.add("stopped");
        }
    }

    // Reaches through the recorder's private screenStream field, then that object's encoder field,
    // to the MediaCodec inside. A test can then queue encoded output by hand with Codecs.output.
    // Renaming either field breaks this helper.
    private static MediaCodec encoder(ScreenRecorder recorder) {
        Object stream = ReflectionHelpers.getField(recorder, "screenStream");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(stream, "encoder"), "encoder");
    }

    @Test
    public void screenRecorderSharesOneH264StreamAndPutsSpsPpsBeforeKeyFrames() throws Exception {
        ScreenRecorder recorder = ScreenRecorder.getInstance();
        Point display = Utils.getDisplayRealSize(app);
        recorder.setVideoSize(ScreenRecorder.VideoSize.Standard_720P);
        Client first = new Client(), late = new Client();
        recorder.start(app, ScreenDevice.projection(app), first);
        // a phone (not a pad): portrait, bitrate 2048 per pixel of the shorter side
        assertFalse(Utils.isPad(app));
        // With Standard_720P on a phone, the recorder is portrait at 720 x 1280. The bitrate is
        // 2048 x 720 = 1,474,560.
        assertEquals(720, recorder.getWidth());
        assertEquals(1280, recorder.getHeight());
        assertEquals(2048 * 720, recorder.getBitrate());
        assertTrue(display.x > 0 && display.y > 0);

        MediaCodec encoder = encoder(recorder);
        // The fake encoder's onConfigured stored SPS and PPS as csd-0 and csd-1. So this key frame
        // reaches the first client as two events: "started" with the output format, then "key".
        Codecs.output(encoder, new byte[]{0, 0, 0, 1, 0x65, 1}, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        Touch.await(() -> first.events.size() == 2);
        assertEquals("started", first.events.get(0));
        assertEquals(720, first.format.getInteger(MediaFormat.KEY_WIDTH));
        byte[] spspps = new byte[Codecs.SPS.length + Codecs.PPS.length];
        System.arraycopy(Codecs.SPS, 0, spspps, 0, Codecs.SPS.length);
        System.arraycopy(Codecs.PPS, 0, spspps, Codecs.SPS.length, Codecs.PPS.length);
        // getSPSPPS returns SPS followed by PPS, 8 + 8 = 16 bytes, each with its 4-byte start
        // code.
        assertArrayEquals(spspps, recorder.getSPSPPS());

        // a late client waits for the next key frame
        recorder.start(app, ScreenDevice.projection(app), late);
        // The first client receives this non-key frame as its third event, "frame". The late
        // client joined after the last key frame and receives nothing yet.
        Codecs.output(encoder, new byte[]{0, 0, 0, 1, 0x41, 2}, 33_000, 0);
        Touch.await(() -> first.events.size() == 3);
        assertTrue(late.events.isEmpty());
        // The next key frame starts the late client: it gets "started" and then "key" as its first
        // two events.
        Codecs.output(encoder, new byte[]{0, 0, 0, 1, 0x65, 3}, 66_000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        Touch.await(() -> late.events.size() == 2);
        assertEquals("started", late.events.get(0));
        assertEquals("key", late.events.get(1));

        byte[] frame = {0, 0, 0, 1, 0x65, 9};
        byte[] out = new byte[64];
        // With the key-frame flag, SPS and PPS are written ahead of the frame, 16 + 6 = 22 bytes.
        // out[4] is then the SPS NAL header 0x67 and out[20] is the frame's 0x65. Without the
        // flag, only the 6 frame bytes are copied, starting at out[0].
        assertEquals(spspps.length + frame.length, recorder.copyWithHeader(frame, 0, frame.length, MediaCodec.BUFFER_FLAG_KEY_FRAME, out));
        assertEquals(0x67, out[4]);
        assertEquals(0x65, out[spspps.length + 4]);
        assertEquals(frame.length, recorder.copyWithHeader(frame, 0, frame.length, 0, out));
        assertEquals(0, out[0]);
        assertEquals(0x65, out[4]);

        // Stopping one client sends it "stopped", but the recorder stays active while another
        // client is subscribed. Stopping the last client deactivates it.
        recorder.stop(first);
        assertEquals("stopped", first.events.get(first.events.size() - 1));
        assertTrue(recorder.isActivated());
        recorder.stop(late);
        assertEquals("stopped", late.events.get(late.events.size() - 1));
        assertFalse(recorder.isActivated());
    }

    @Test
    public void screenRecorderKeepsTheAspectRatioAndTakesLandscape() {
        ScreenRecorder recorder = ScreenRecorder.getInstance();
        recorder.setVideoSize(ScreenRecorder.VideoSize.Standard_1080P);
        recorder.setKeepAspectRatio(true);
        recorder.setDisplayOrientation(ScreenRecorder.Orientation.Landscape);
        // An explicit bitrate replaces the computed one; the width-based value is not used.
        recorder.setBitRate(500_000);
        Client client = new Client();
        recorder.start(app, ScreenDevice.projection(app), client);
        // 320 x 470 within 1920 x 1080 keeps its ratio; & ~1 makes each side even
        Point display = Utils.getDisplayRealSize(app);
        // Traced for the 320 x 470 display: w = min(1920, 320) = 320 and h = round(320 * 470 / 320
        // - 0.5) = round(469.5) = 470. Landscape puts the longer side first, so the recorder is
        // 470 x 320.
        int w = Math.min(1920, display.x), h = Math.round((float) w * display.y / display.x - 0.5f);
        assertEquals(Math.max(w & ~1, h & ~1), recorder.getWidth());
        assertEquals(Math.min(w & ~1, h & ~1), recorder.getHeight());
        assertEquals(500_000, recorder.getBitrate());
        recorder.stop(client);

        // with no H.264 encoder the start fails to its caller and leaves no subscriber
        ShadowMediaCodecList.reset();
        // After the reset the codec list is empty, so no H.264 encoder can be found. The start
        // throws IllegalStateException, and the recorder must not be left active.
        assertThrows(IllegalStateException.class, () -> recorder.start(app, ScreenDevice.projection(app), new Client()));
        assertFalse(recorder.isActivated());
    }

    @Test
    public void screenCaptureWritesACroppedScaledImage() throws Exception {
        Point display = Utils.getDisplayRealSize(app);
        Bitmap screen = Bitmap.createBitmap(display.x, display.y, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.BLUE);
        new android.graphics.Canvas(screen).drawRect(100, 100, 200, 150, paint(Color.RED));
        // A blue screen with a red 100 x 50 rectangle whose top-left corner is at (100,100).
        Screen.content = screen;

        File png = new File(app.getCacheDir(), "shots/capture.PNG");
        // The crop is exactly the red rectangle, 100 x 50. A maximum width of 50 scales it by 0.5
        // to 50 x 25, saved as PNG.
        File written = new ScreenCapture().setCropRect(new Rect(100, 100, 200, 150)).setMaxWidth(50)
                .setSaveFormat(Bitmap.CompressFormat.PNG).setSaveFile(png).capture(app, ScreenDevice.projection(app));
        // The extension of the returned file is in lower case: capture.PNG comes back as
        // capture.png in the same folder.
        assertEquals(new File(png.getParent(), "capture.png"), written);
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(written));
        assertEquals(50, saved.getWidth());
        assertEquals(25, saved.getHeight());
        // The crop is all red, so the middle pixel (25,12) of the scaled image is red too.
        assertEquals(Color.RED, saved.getPixel(25, 12));

        // Without settings, the capture is a JPEG in the Screenshots folder under the cache
        // directory.
        File jpeg = new ScreenCapture().capture(app, ScreenDevice.projection(app), false);
        assertTrue(jpeg.getName().endsWith(".jpg"));
        assertEquals(new File(app.getCacheDir(), "Screenshots"), jpeg.getParentFile());

        // no frame from the display within a second: no file
        Screen.content = null;
        // Waiting for the frame ends with a null result rather than an exception.
        assertNull(new ScreenCapture().capture(app, ScreenDevice.projection(app)));
    }

    private static android.graphics.Paint paint(int color) {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(color);
        return paint;
    }

    @Test
    public void hvDecoderFeedsH264AndRendersToTheSurfaceUntilTheEnd() throws Exception {
        // Duration and frame rate are set on the format so the decoder can report them back before
        // it starts.
        MediaFormat format = MediaFormat.createVideoFormat(Codecs.AVC, 640, 480);
        format.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        // A null Surface is accepted. render then releases the buffer without drawing anywhere
        // visible.
        HVDecoder decoder = new HVDecoder(format, null);
        assertEquals(2_000_000L, decoder.getDurationUs());
        assertEquals(25f, decoder.getFrameRate(), 0);
        decoder.start();
        byte[] frame = {0, 0, 0, 1, 0x65, 1, 2};
        // feedBuffer returns the number of bytes queued, and the current position becomes the
        // timestamp that was fed, 40,000 us.
        assertEquals(frame.length, decoder.feedBuffer(frame, 0, frame.length, 40_000));
        assertEquals(40_000, decoder.getCurrentPositionUs());
        // The first call only reports the output format change. The next call returns the index of
        // the frame that the pass-through decoder produced.
        assertEquals(MediaCodec.INFO_OUTPUT_FORMAT_CHANGED, decoder.decodeVideo());
        int index = decoder.decodeVideo();
        assertTrue(index >= 0);
        decoder.render(index);
        // Feeding null with size -1 marks the end of the stream and returns -1. The following
        // decodeVideo reports DECODE_OVER instead of a buffer.
        assertEquals(-1, decoder.feedBuffer(null, 0, -1, 0));
        assertEquals(HVDecoder.DECODE_OVER, decoder.decodeVideo());
        decoder.stop();
        // Once stopped, the decoder reports a duration of 0.
        assertEquals(0, decoder.getDurationUs());
    }

    @Test
    public void codecUtilPicksTheFirstOmxCodecsAndTheirFormats() {
        // The encoder listed first, under another prefix, is passed over in favour of the OMX one.
        assertEquals(Codecs.AVC_ENCODER, CodecUtil.findEncoder(Codecs.AVC).getName());
        assertEquals(Codecs.AVC_DECODER, CodecUtil.findDecoder(Codecs.AVC).getName());
        assertEquals(Codecs.AAC_ENCODER, CodecUtil.findEncoder(Codecs.AAC).getName());
        // No HEVC decoder is registered, so the lookup returns null rather than throwing.
        assertNull(CodecUtil.findDecoder("video/hevc"));
        MediaCodecInfo avc = CodecUtil.findEncoder(Codecs.AVC);
        // the semi-planar format is preferred over the first YUV one listed
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, CodecUtil.findSupportedColorFormat(avc, Codecs.AVC));
        // The AAC encoder lists no color formats, so the lookup falls back to 0.
        assertEquals(0, CodecUtil.findSupportedColorFormat(CodecUtil.findEncoder(Codecs.AAC), Codecs.AAC));
        // Baseline at level 3.1 is the only profile and level the AVC encoder lists, so High at
        // the same level is rejected.
        assertTrue(CodecUtil.isSupportedProfileLevel(avc, Codecs.AVC, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel31));
        assertFalse(CodecUtil.isSupportedProfileLevel(avc, Codecs.AVC, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel31));
        // this machine has no /system/etc/media_codecs.xml
        assertNull(CodecUtil.getEncoderMaxSize(Codecs.AVC));
        // Every feature bit other than 0x40 must be clear on this machine.
        assertEquals(0, CPU.getFeature() & ~0x40);
    }
}
