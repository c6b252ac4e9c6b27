/*
 * Finds platform media codecs through MediaCodecList and reports on them: which encoder or decoder
 * handles a MIME type, which YUV420 input color format to use, which profile/level pairs a codec
 * lists, and the largest frame size its XML configuration allows. findEncoder and findDecoder use
 * the same scan; for video on a CPU whose feature word has the Intel bit, they accept only names
 * starting "OMX.Intel", and otherwise any name starting "OMX". getDecoderMaxSize and
 * getEncoderMaxSize pick a codec that way and pass its name to getMediaCodecMaxSize. That method
 * reads /system/etc/media_codecs.xml, collects the files it includes, and parses each one with
 * MediaCodecConfigHandler until one yields a size limit. The private name helpers only format
 * constants for log lines.
 */
package com.rentevio.media;

import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class CodecUtil {

    /**
     * Log tag for every message in this class, the class's simple name.
     */
    private static final String TAG = CodecUtil.class.getSimpleName();

    /**
     * 查找指定MimeType的编码器
     *
     * @param mimeType Mime类型
     * @return 如果找到指定MimeType的编码器，返回编码器，否则返回<code>null</code>
     */
    public static MediaCodecInfo findEncoder(String mimeType) {
        // Any nonzero result of masking the feature word with FEATURE_INTEL counts as Intel.
        final boolean isIntel = (CPU.getFeature() & CPU.FEATURE_INTEL) > 0;
        String expected;
        // Only video MIME types get the stricter prefix. For example, "video/avc" on an Intel
        // device needs a name starting "OMX.Intel", while "audio/mp4a-latm" on the same device
        // accepts any name starting "OMX".
        if (isIntel && mimeType.startsWith("video")) {
            expected = "OMX.Intel";
        } else {
            expected = "OMX";
        }
        Log.i(TAG, String.format("Find encoder for mimeType : %s", mimeType));

        final int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo result = null;

        // Walks the whole codec list and logs every encoder that lists the exact MIME string. Only
        // the first one in list order whose name has the expected prefix is kept, so list order
        // decides between several candidates, and a codec without the prefix is never returned.
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            // Decoders are skipped, so only encoders can reach the MIME comparison.
            if (!codecInfo.isEncoder()) { // skip decoder
                continue;
            }
            final String[] types = codecInfo.getSupportedTypes();

            for (String type : types) {
                // The comparison is exact and case-sensitive; a type that differs only in case
                // does not match.
                if (type.equals(mimeType)) {
                    Log.d(TAG, String.format("Codec : %s", codecInfo.getName()));
                    if (result == null && codecInfo.getName().startsWith(expected)) {
                        result = codecInfo;
                    }
                }
            }
        }
        // A null result means that no encoder both lists the MIME type and has the prefix, so
        // callers must handle null.
        if (result == null) {
            Log.w(TAG, "没有找到mimeTyp=" + mimeType + "的编码器");
        } else {
            Log.i(TAG, "Using codec : " + result.getName());
        }
        return result;
    }

    /**
     * 查找指定MimeType的解码器
     *
     * @param mimeType Mime类型
     * @return 如果找到指定MimeType的解码器，返回解码器，否则返回<code>null</code>
     */
    public static MediaCodecInfo findDecoder(String mimeType) {
        // Uses the same prefix rule as findEncoder: "OMX.Intel" for video on an Intel CPU,
        // otherwise "OMX".
        final boolean isIntel = (CPU.getFeature() & CPU.FEATURE_INTEL) > 0;
        String expected;
        if (isIntel && mimeType.startsWith("video")) {
            expected = "OMX.Intel";
        } else {
            expected = "OMX";
        }
        Log.i(TAG, String.format("Find decoder for mimeType : %s", mimeType));

        final int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo result = null;

        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            // The encoder test is the inverse of findEncoder's, so only decoders are considered.
            if (codecInfo.isEncoder()) {
                continue;
            }
            final String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equals(mimeType)) {
                    Log.d(TAG, String.format("Codec : %s", codecInfo.getName()));
                    // The first decoder in list order that has the prefix wins; later matches are
                    // only logged.
                    if (result == null && codecInfo.getName().startsWith(expected)) {
                        result = codecInfo;
                    }
                }
            }
        }
        // Callers such as getDecoderMaxSize rely on null here to fall back to an empty codec name.
        if (result == null) {
            Log.w(TAG, "没有找到mimeTyp=" + mimeType + "的解码器");
        } else {
            Log.i(TAG, "Using codec : " + result.getName());
        }
        return result;
    }

    /**
     * 查找指定编码器的颜色格式
     *
     * @param codecInfo 编码器
     * @param mimeType  mime类型
     * @return 编码器支持的颜色格式
     */
    public static int findSupportedColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        // The result is 0 when the codec lists none of the five accepted YUV420 layouts; callers
        // must treat 0 as "no usable format".
        Log.d(TAG, String.format("Find supported color format for [codec : %s mimeType : %s]", codecInfo.getName(), mimeType));
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        // 0 marks "nothing found yet"; the loop keeps the first accepted format in the codec's own
        // order and ignores later ones.
        int result = 0;
        // try to find supported color format from codec
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar
                    || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                    || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar
                    || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
                // Only the first accepted format is kept, so the codec's listing order sets the
                // fallback choice.
                if (result == 0) {
                    result = colorFormat;
                }
            }
        }
        if (result == 0) {
            Log.w(TAG, "No supported color format");
        } else {
            // 优先使用此格式
            int preferredFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            // If SemiPlanar appears anywhere in the list, it replaces the first match. For
            // example, with a list of [Planar, SemiPlanar] the loop picks Planar, and this step
            // switches the result to SemiPlanar; with [Planar] alone, Planar stays.
            if (isSupportedColorFormat(codecInfo, mimeType, preferredFormat)) {
                result = preferredFormat;
                Log.d(TAG, "Using color format : " + colorFormatName(result));
            } else {
                Log.d(TAG, "Using color format : " + colorFormatName(result));
            }
        }
        return result;
    }

    /**
     * Linear search for an exact value in the codec's colorFormats for this MIME type; an empty
     * list gives false.
     */
    private static boolean isSupportedColorFormat(MediaCodecInfo codecInfo, String mimeType, int colorFormat) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            if (capabilities.colorFormats[i] == colorFormat) {
                return true;
            }
        }
        return false;
    }

    /**
     * 枚举编码器支持的Level
     *
     * @param codecInfo 编码器
     * @param mimeType  mime类型
     */
    public static void listSupportedProfileLevels(MediaCodecInfo codecInfo, String mimeType) {
        // Only logs; nothing is returned or stored.
        Log.d(TAG, String.format("List supported profile levels for [codec : %s mimeType : %s]", codecInfo.getName(), mimeType));
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        for (int i = 0; i < capabilities.profileLevels.length; i++) {
            int profile = capabilities.profileLevels[i].profile;
            int level = capabilities.profileLevels[i].level;
            // AVC pairs log both names, AAC logs a profile name with a raw level number, and any
            // other MIME type logs both values as raw numbers.
            if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                Log.d(TAG, String.format("profile : %s level : %s", avcProfileName(profile), avcLevelName(level)));
            } else if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                Log.d(TAG, String.format("profile : %s level : %d", aacProfileName(profile), level));
            } else {
                Log.d(TAG, String.format("profile : %d level : %d", profile, level));
            }
        }
    }

    /**
     * 指定的Level是否被支持
     *
     * @param codecInfo 编码器
     * @param mimeType  mime类型
     * @param profile   Profile
     * @param level     Level
     * @return true, 支持  false，不支持
     */
    public static boolean isSupportedProfileLevel(MediaCodecInfo codecInfo, String mimeType, int profile, int level) {
        // True only when one listed pair matches both values exactly; a codec that lists a higher
        // level for the same profile still gives false.
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        for (int i = 0; i < capabilities.profileLevels.length; i++) {
            MediaCodecInfo.CodecProfileLevel pl = capabilities.profileLevels[i];
            if (pl.profile == profile && pl.level == level) {
                return true;
            }
        }
        return false;
    }

    private static String aacProfileName(int profile) {
        String name = "";
        switch (profile) {
            case MediaCodecInfo.CodecProfileLevel.AACObjectMain:
                name = "";
                break;
            case MediaCodecInfo.CodecProfileLevel.AACObjectLC:
                name = "";
                break;
            case MediaCodecInfo.CodecProfileLevel.AACObjectSSR:
                name = "";
                break;
            case MediaCodecInfo.CodecProfileLevel.AACObjectLTP:
                name = "";
                break;
            case MediaCodecInfo.CodecProfileLevel.AACObjectHE:
                name = "";
                break;
            case MediaCodecInfo.CodecProfileLevel.AACObjectScalable:
                name = "";
                break;
            case MediaCodecInfo.CodecProfileLevel.AACObjectERLC:
                name = "";
                break;
            case MediaCodecInfo.CodecProfileLevel.AACObjectLD:
                name = "";
                break;
            case MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS:
                name = "";
                break;
            case MediaCodecInfo.CodecProfileLevel.AACObjectELD:
                name = "";
                break;
            default:
                name = "???";
                break;
        }
        // Appends the raw value in parentheses; a value outside the switch becomes "???", so the
        // number stays visible in the log.
        return name + "(" + profile + ")";
    }

    /**
     * Used only by listSupportedProfileLevels for AVC; it returns the constant's name followed by
     * the raw value, e.g. "AVCProfileHigh(8)" form, and "???(n)" for an unlisted profile.
     */
    private static String avcProfileName(int profile) {
        String name = "";
        switch (profile) {
            case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
                name = "AVCProfileBaseline";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
                name = "AVCProfileMain";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileExtended:
                name = "AVCProfileExtended";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
                name = "AVCProfileHigh";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10:
                name = "AVCProfileHigh10";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422:
                name = "AVCProfileHigh422";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444:
                name = "AVCProfileHigh444";
                break;
            default:
                name = "???";
                break;
        }
        return name + "(" + profile + ")";
    }

    /**
     * Levels not in this switch, such as AVCLevel52, print as "???" with their raw value.
     */
    private static String avcLevelName(int level) {
        String name = "";
        switch (level) {
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
                name = "AVCLevel1";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
                name = "AVCLevel1b";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel11:
                name = "AVCLevel11";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
                name = "AVCLevel12";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
                name = "AVCLevel13";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
                name = "AVCLevel2";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
                name = "AVCLevel21";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
                name = "AVCLevel22";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
                name = "AVCLevel3";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
                name = "AVCLevel31";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
                name = "AVCLevel32";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
                name = "AVCLevel4";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
                name = "AVCLevel41";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
                name = "AVCLevel42";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
                name = "AVCLevel5";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
                name = "AVCLevel51";
                break;
            default:
                name = "???";
                break;
        }
        return name + "(" + level + ")";
    }

    /**
     * Used only for logging in findSupportedColorFormat; any format not in the switch prints as
     * "???" with its number.
     */
    private static String colorFormatName(int colorFormat) {
        String name = "";
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_Format12bitRGB444:
                name = "COLOR_Format12bitRGB444";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitARGB1555:
                name = "COLOR_Format16bitARGB1555";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitARGB4444:
                name = "COLOR_Format16bitARGB4444";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitBGR565:
                name = "COLOR_Format16bitBGR565";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitRGB565:
                name = "COLOR_Format16bitRGB565";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format18BitBGR666:
                name = "COLOR_Format18BitBGR666";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format18bitARGB1665:
                name = "COLOR_Format18bitARGB1665";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format18bitRGB666:
                name = "COLOR_Format18bitRGB666";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format19bitARGB1666:
                name = "COLOR_Format19bitARGB1666";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24BitABGR6666:
                name = "COLOR_Format24BitABGR6666";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24BitARGB6666:
                name = "COLOR_Format24BitARGB6666";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitARGB1887:
                name = "COLOR_Format24bitARGB1887";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitBGR888:
                name = "COLOR_Format24bitBGR888";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB888:
                name = "COLOR_Format24bitRGB888";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format25bitARGB1888:
                name = "COLOR_Format25bitARGB1888";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888:
                name = "COLOR_Format32bitARGB8888";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitBGRA8888:
                name = "COLOR_Format32bitBGRA8888";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format8bitRGB332:
                name = "COLOR_Format8bitRGB332";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatCbYCrY:
                name = "COLOR_FormatCbYCrY";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatCrYCbY:
                name = "COLOR_FormatCrYCbY";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatL16:
                name = "COLOR_FormatL16";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatL2:
                name = "COLOR_FormatL2";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatL24:
                name = "COLOR_FormatL24";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatL32:
                name = "COLOR_FormatL32";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatL4:
                name = "COLOR_FormatL4";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatL8:
                name = "COLOR_FormatL8";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatMonochrome:
                name = "COLOR_FormatMonochrome";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatRawBayer10bit:
                name = "COLOR_FormatRawBayer10bit";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatRawBayer8bit:
                name = "COLOR_FormatRawBayer8bit";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatRawBayer8bitcompressed:
                name = "COLOR_FormatRawBayer8bitcompressed";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCbYCr:
                name = "COLOR_FormatYCbYCr";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCrYCb:
                name = "COLOR_FormatYCrYCb";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411PackedPlanar:
                name = "COLOR_FormatYUV411PackedPlanar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar:
                name = "COLOR_FormatYUV411Planar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                name = "COLOR_FormatYUV420Flexible";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                name = "COLOR_FormatYUV420PackedPlanar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                name = "COLOR_FormatYUV420PackedSemiPlanar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                name = "COLOR_FormatYUV420Planar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                name = "COLOR_FormatYUV420SemiPlanar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedPlanar:
                name = "COLOR_FormatYUV422PackedPlanar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedSemiPlanar:
                name = "COLOR_FormatYUV422PackedSemiPlanar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Planar:
                name = "COLOR_FormatYUV422Planar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422SemiPlanar:
                name = "COLOR_FormatYUV422SemiPlanar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Interleaved:
                name = "COLOR_FormatYUV444Interleaved";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                name = "COLOR_QCOM_FormatYUV420SemiPlanar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                name = "COLOR_TI_FormatYUV420PackedSemiPlanar";
                break;
            default:
                name = "???";
                break;
        }
        return name + "(" + colorFormat + ")";
    }

    /**
     * 获取解码器最大支持的分辨率
     */
    public static Point getDecoderMaxSize(String mimeType) {
        // When no decoder is found, name stays empty, and the empty string is still passed on, so
        // the XML search looks for a MediaCodec element whose name attribute is "".
        String name = "";
        MediaCodecInfo codecInfo = findDecoder(mimeType);
        if (codecInfo != null) {
            name = codecInfo.getName();
        }
        Log.i(TAG, "查找解码器【" + name + "】的支持特性");
        return getMediaCodecMaxSize(name);
    }

    /**
     * 获取编码器最大支持的分辨率
     */
    public static Point getEncoderMaxSize(String mimeType) {
        // Same flow as getDecoderMaxSize with findEncoder: an empty name when no encoder is found.
        String name = "";
        MediaCodecInfo codecInfo = findEncoder(mimeType);
        if (codecInfo != null) {
            name = codecInfo.getName();
        }
        Log.i(TAG, "查找编码器【" + name + "】的支持特性");
        return getMediaCodecMaxSize(name);
    }

    /**
     * Returns a Point with the longer side in x and the shorter in y, or null when the top-level
     * file is missing or when no parsed file gives a size limit for codecName. The first pass only
     * collects Include references; the second pass parses each collected file in order, looking
     * for the codec.
     */
    private static Point getMediaCodecMaxSize(String codecName) {
        List<String> xmlFiles = new ArrayList<>();
        // The top-level file goes first in the list, so its own MediaCodec entries are searched
        // before any included file.
        xmlFiles.add("/system/etc/media_codecs.xml");

        File config = new File("/system/etc/media_codecs.xml");
        // Without the top-level file, no included file can be found either, so the method returns
        // null at once.
        if (!config.isFile()) {
            Log.e(TAG, "文件不存在：" + "/system/etc/media_codecs.xml");
            return null;
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream("/system/etc/media_codecs.xml");
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // With namespace awareness on, SAX fills localName, which both handlers compare;
            // without it localName may be empty and no element would match.
            parserFactory.setNamespaceAware(true);
            SAXParser parser = parserFactory.newSAXParser();
            MediaCodecsHandler handler = new MediaCodecsHandler();

            // MediaCodecsHandler only gathers Include hrefs; it does not look at codec entries.
            parser.parse(in, handler);
            if (handler.configs != null) {
                for (String href : handler.configs) {
                    // Each href is taken as a path relative to /system/etc.
                    xmlFiles.add("/system/etc/" + href);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // 查找编解码器的特性
        for (String configFile : xmlFiles) {
            Log.i(TAG, configFile);
            try {
                in = new FileInputStream(configFile);
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                parserFactory.setNamespaceAware(true);
                SAXParser parser = parserFactory.newSAXParser();
                // A fresh handler per file keeps one file's state from leaking into the next.
                MediaCodecConfigHandler handler = new MediaCodecConfigHandler(codecName);
                parser.parse(in, handler);
                if (handler.maxSize != null) {
                    return handler.maxSize;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    // 编解码器配置信息 xml 解析器
    private static class MediaCodecConfigHandler extends DefaultHandler {

        /**
         * Exact value the name attribute of a MediaCodec element must equal.
         */
        final String codecName;
        /**
         * True from the start tag of the matching MediaCodec element until its end tag, so Limit
         * elements under other codecs are ignored.
         */
        private boolean found;
        /**
         * Stays null until a matching size Limit is parsed; getMediaCodecMaxSize reads it directly
         * after parsing.
         */
        private Point maxSize;

        MediaCodecConfigHandler(String codecName) {
            this.codecName = codecName;
        }

        @Override
        public void startDocument() {
            // Clears the result at the start of each document so the handler reports only what
            // that document holds.
            maxSize = null;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Only an element whose local name is exactly "MediaCodec" can start a match, and only
            // when its name attribute equals codecName.
            if (localName.equals("MediaCodec")) {
                if (codecName.equals(attributes.getValue("name"))) {
                    found = true;
                    Log.i(TAG, "查找到 " + codecName);
                }
            } else {
                // Elements outside a matching codec are ignored.
                if (!found)
                    return;
                // Only a Limit whose name attribute is "size" gives a size; its max attribute
                // holds the width-by-height text.
                if (localName.equals("Limit") && "size".equals(attributes.getValue("name"))) {
                    final String sizeStr = attributes.getValue("max");
                    Log.i(TAG, "最大支持 " + sizeStr);
                    if (sizeStr != null) {
                        // "1920x1080" splits to w=1920 and h=1080 and gives Point(1920, 1080);
                        // "1080x1920" gives the same Point, because the larger side goes to x.
                        // Text that does not split into exactly two parts is skipped, and a
                        // non-numeric part throws NumberFormatException out of parse, so that file
                        // is abandoned.
                        String[] item = sizeStr.split("x");
                        if (item.length == 2) {
                            int w = Integer.parseInt(item[0]);
                            int h = Integer.parseInt(item[1]);
                            maxSize = new Point(Math.max(w, h), Math.min(w, h));
                        }
                    }
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Closing the codec's element ends the match, so later Limit elements no longer count.
            if (localName.equals("MediaCodec")) {
                found = false;
            }
        }
    }

    // media_codecs.xml 中 Include 引用的配置文件解析器
    private static class MediaCodecsHandler extends DefaultHandler {

        /**
         * Include hrefs in document order, recreated at each startDocument; getMediaCodecsMaxSize
         * reads it after parse.
         */
        private List<String> configs;

        @Override
        public void startDocument() {
            configs = new ArrayList<>();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Only Include elements are recorded; every other element is ignored.
            if (localName.equals("Include")) {
                configs.add(attributes.getValue("href"));
            }
        }
    }
}
