// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.stream;

import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/**
 * The playable formats of one video, from YouTube's player API.
 */
public final class StreamInfo {

    private final String hlsUrl;
    private final List<AudioStream> audioStreams = new ArrayList<>();
    private final List<VideoStream> videoStreams = new ArrayList<>();

    private StreamInfo(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }

    public static StreamInfo getInfo(StreamingService service, String url)
            throws IOException, ReCaptchaException, JsonParserException, ContentNotAvailableException {
        var body = new JsonObject();
        // Only a v parameter is read, and a URL without one goes whole as the id; NewPipe
        // Extractor's link handler also takes other forms, such as youtu.be links.
        body.put("videoId", url.replaceFirst(".*[?&]v=([^&]*).*", "$1"));
        var reply = NewPipe.post("/youtubei/v1/player", body);
        var status = reply.getObject("playabilityStatus");
        if (!"OK".equals(status.getString("status"))) {
            throw new ContentNotAvailableException(status.getString("reason"));
        }

        var data = reply.getObject("streamingData");
        // With no manifest, hlsUrl is null here; NewPipe Extractor gives an empty string.
        var info = new StreamInfo(data.getString("hlsManifestUrl"));
        for (var value : data.getArray("formats")) {
            var format = (JsonObject) value;
            // A format without a direct URL carries only a signature cipher.
            var isUrl = format.has("url");
            var content = isUrl ? format.getString("url") : format.getString("signatureCipher");
            var bitrate = format.getInt("bitrate");
            var resolution = format.getString("qualityLabel");
            switch (format.getString("mimeType")) {
                case "audio/mp4" -> info.audioStreams.add(new AudioStream(content, isUrl, MediaFormat.M4A, bitrate));
                case "audio/webm" -> info.audioStreams.add(new AudioStream(content, isUrl, MediaFormat.WEBMA, bitrate));
                case "video/mp4" -> info.videoStreams.add(new VideoStream(content, isUrl, MediaFormat.MPEG_4, resolution));
                case "video/webm" -> info.videoStreams.add(new VideoStream(content, isUrl, MediaFormat.WEBM, resolution));
            }
        }
        return info;
    }

    public String getHlsUrl() {
        return hlsUrl;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }
}
