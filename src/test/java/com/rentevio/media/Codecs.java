package com.rentevio.media;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

/**
 * The device's codecs for the tests: an AAC encoder and decoder and an AVC encoder and decoder
 * named as a device names them (OMX...), on Robolectric's fake codecs. The encoders and the video
 * decoder pass their bytes through; the AAC decoder turns each packet into PCM of four times its
 * size (each byte four times).
 */
public final class Codecs {
    public static final String AAC = MediaFormat.MIMETYPE_AUDIO_AAC;
    public static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    public static final String AAC_ENCODER = "OMX.test.aac.encoder";
    public static final String AVC_ENCODER = "OMX.test.avc.encoder";
    public static final String AVC_DECODER = "OMX.test.avc.decoder";

    public static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f};
    public static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    private Codecs() {
    }

    private static MediaCodecInfo info(String name, boolean encoder, MediaFormat format, int[] colorFormats, MediaCodecInfo.CodecProfileLevel... levels) {
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(encoder).setColorFormats(colorFormats).setProfileLevels(levels).build())
                .build();
    }

    static MediaCodecInfo.CodecProfileLevel level(int profile, int level) {
        MediaCodecInfo.CodecProfileLevel pl = new MediaCodecInfo.CodecProfileLevel();
        pl.profile = profile;
        pl.level = level;
        return pl;
    }

    /**
     * The format the AAC decoder was last configured with, as a device's decoder reads it.
     */
    static volatile MediaFormat aacDecoderFormat;

    public static void install() {
        MediaFormat aac = MediaFormat.createAudioFormat(AAC, 48000, 2);
        MediaFormat avc = MediaFormat.createVideoFormat(AVC, 1920, 1088);
        int[] yuv = {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface};
        // a codec of another maker comes first and is passed over
        ShadowMediaCodecList.addCodec(info("c2.other.avc.encoder", true, avc, yuv));
        ShadowMediaCodecList.addCodec(info(AAC_ENCODER, true, aac, new int[0],
                level(MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0)));
        ShadowMediaCodecList.addCodec(info(AVC_ENCODER, true, avc, yuv,
                level(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel31)));
        ShadowMediaCodecList.addCodec(info(AVC_DECODER, false, avc, yuv));
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder(AAC_ENCODER, new ShadowMediaCodec.CodecConfig(16384, 16384, copy));
        // the same encoders made by type
        ShadowMediaCodec.addEncoder(AAC, new ShadowMediaCodec.CodecConfig(16384, 16384, copy));
        ShadowMediaCodec.addEncoder(AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, copy));
        ShadowMediaCodec.addEncoder(AVC_ENCODER, new ShadowMediaCodec.CodecConfig(65536, 65536, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            /**
             * Like a device's H.264 encoder, its output format carries the SPS and the PPS.
             */
            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
            }
        }));
        ShadowMediaCodec.addDecoder(AVC_DECODER, new ShadowMediaCodec.CodecConfig(65536, 65536, copy));
        ShadowMediaCodec.addDecoder(AAC, new ShadowMediaCodec.CodecConfig(4096, 16384, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                while (in.hasRemaining()) {
                    byte b = in.get();
                    for (int i = 0; i < 4; i++) out.put(b);
                }
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                aacDecoderFormat = format;
            }
        }));
    }

    /**
     * Encoded bytes coming out of a device's encoder fed from a Surface, queued as its output.
     */
    public static void output(android.media.MediaCodec encoder, byte[] data, long presentationTimeUs, int flags) {
        int index = encoder.dequeueInputBuffer(1_000_000);
        ByteBuffer buffer = encoder.getInputBuffer(index);
        buffer.put(data);
        encoder.queueInputBuffer(index, 0, data.length, presentationTimeUs, flags);
    }
}
