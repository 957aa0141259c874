// FFmpegEncoder's native methods: H.264 + AAC MP4 files made with FFmpeg's libraries.
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/channel_layout.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

#define SAMPLE_RATE 44100

typedef struct {
    AVFormatContext *oc;
    AVCodecContext *venc, *aenc;
    AVStream *vst, *ast;
    AVFrame *vframe;
    struct SwsContext *sws;
    AVAudioFifo *fifo;
    int64_t apts;        // audio samples sent to the encoder
    int64_t vlast;       // last video pts sent, in venc->time_base
    int64_t vdur;        // duration given to each written video packet, in venc->time_base
    int header;
    AVPacket **pkts;     // video packets kept until free() (init/writeFrame/free only)
    int npkts, cap;
} Out;

// One encoding at a time: init, writeFrame and free share this state.
static Out g_out;
static AVFormatContext *g_audio;
static int64_t g_seconds, g_frames;

static int write_pkt(Out *o, AVPacket *pkt, AVRational tb, AVStream *st) {
    pkt->stream_index = st->index;
    av_packet_rescale_ts(pkt, tb, st->time_base);
    return av_interleaved_write_frame(o->oc, pkt);
}

static int open_out(Out *o, const char *path, int w, int h, AVRational tb, AVRational fps) {
    const AVCodec *vc = avcodec_find_encoder_by_name("libx264");
    const AVCodec *ac = avcodec_find_encoder(AV_CODEC_ID_AAC);
    AVChannelLayout stereo = AV_CHANNEL_LAYOUT_STEREO;
    int ret;
    memset(o, 0, sizeof(*o));
    if (!vc) vc = avcodec_find_encoder(AV_CODEC_ID_MPEG4);
    if ((ret = avformat_alloc_output_context2(&o->oc, NULL, "mp4", path)) < 0) return ret;
    // Everything is buffered until each stream has a packet, so the streams end up interleaved
    // even though video is written before audio.
    o->oc->max_interleave_delta = 0;

    o->venc = avcodec_alloc_context3(vc);
    o->venc->width = w;
    o->venc->height = h;
    o->venc->pix_fmt = AV_PIX_FMT_YUV420P;
    o->venc->time_base = tb;
    o->venc->framerate = fps;
    // No B-frames: dts = pts, so the mp4's video lasts exactly up to its last frame's end.
    o->venc->max_b_frames = 0;
    if (vc->id == AV_CODEC_ID_MPEG4) o->venc->bit_rate = 4000000;
    av_opt_set(o->venc->priv_data, "preset", "veryfast", 0);
    if (o->oc->oformat->flags & AVFMT_GLOBALHEADER) o->venc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if ((ret = avcodec_open2(o->venc, vc, NULL)) < 0) return ret;

    o->aenc = avcodec_alloc_context3(ac);
    o->aenc->sample_fmt = AV_SAMPLE_FMT_FLTP;
    o->aenc->sample_rate = SAMPLE_RATE;
    av_channel_layout_copy(&o->aenc->ch_layout, &stereo);
    o->aenc->bit_rate = 128000;
    o->aenc->time_base = (AVRational){1, SAMPLE_RATE};
    if (o->oc->oformat->flags & AVFMT_GLOBALHEADER) o->aenc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if ((ret = avcodec_open2(o->aenc, ac, NULL)) < 0) return ret;

    o->vst = avformat_new_stream(o->oc, NULL);
    o->ast = avformat_new_stream(o->oc, NULL);
    if (!o->vst || !o->ast) return AVERROR(ENOMEM);
    avcodec_parameters_from_context(o->vst->codecpar, o->venc);
    avcodec_parameters_from_context(o->ast->codecpar, o->aenc);
    o->vst->time_base = tb;
    o->ast->time_base = o->aenc->time_base;

    o->fifo = av_audio_fifo_alloc(o->aenc->sample_fmt, o->aenc->ch_layout.nb_channels, 1024);
    o->vframe = av_frame_alloc();
    o->vframe->width = w;
    o->vframe->height = h;
    o->vframe->format = AV_PIX_FMT_YUV420P;
    if ((ret = av_frame_get_buffer(o->vframe, 0)) < 0) return ret;
    o->vlast = AV_NOPTS_VALUE;
    return avio_open(&o->oc->pb, path, AVIO_FLAG_WRITE);
}

static void close_out(Out *o) {
    if (o->oc) {
        if (o->oc->pb) avio_closep(&o->oc->pb);
        avformat_free_context(o->oc);
    }
    avcodec_free_context(&o->venc);
    avcodec_free_context(&o->aenc);
    av_frame_free(&o->vframe);
    sws_freeContext(o->sws);
    if (o->fifo) av_audio_fifo_free(o->fifo);
    for (int i = 0; i < o->npkts; i++) av_packet_free(&o->pkts[i]);
    av_free(o->pkts);
    memset(o, 0, sizeof(*o));
}

// Sends one frame (NULL flushes) and writes or keeps the packets that come out.
static int send_video(Out *o, AVFrame *f, int keep) {
    AVPacket *pkt = av_packet_alloc();
    int ret = avcodec_send_frame(o->venc, f);
    while (ret >= 0) {
        if ((ret = avcodec_receive_packet(o->venc, pkt)) < 0) break;
        if (keep) {
            if (o->npkts == o->cap) {
                o->cap = o->cap ? o->cap * 2 : 256;
                o->pkts = av_realloc_array(o->pkts, o->cap, sizeof(AVPacket *));
            }
            o->pkts[o->npkts] = av_packet_alloc();
            av_packet_move_ref(o->pkts[o->npkts++], pkt);
        } else {
            pkt->duration = o->vdur;
            ret = write_pkt(o, pkt, o->venc->time_base, o->vst);
        }
    }
    av_packet_free(&pkt);
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

// Scales an image of any size and pixel format to the output frame and encodes it at pts.
static int put_image(Out *o, const uint8_t *const *data, const int *linesize, int w, int h,
                     enum AVPixelFormat fmt, int64_t pts, int keep) {
    int ret;
    if (o->vlast != AV_NOPTS_VALUE && pts <= o->vlast) pts = o->vlast + 1;
    o->vlast = pts;
    o->sws = sws_getCachedContext(o->sws, w, h, fmt, o->venc->width, o->venc->height,
                                  AV_PIX_FMT_YUV420P, SWS_BICUBIC, NULL, NULL, NULL);
    if (!o->sws) return AVERROR(EINVAL);
    if ((ret = av_frame_make_writable(o->vframe)) < 0) return ret;
    sws_scale(o->sws, data, linesize, 0, h, o->vframe->data, o->vframe->linesize);
    o->vframe->pts = pts;
    return send_video(o, o->vframe, keep);
}

// Encodes n samples from the fifo as the next audio frame (n == 0 flushes) and writes the packets.
static int send_audio(Out *o, int n) {
    AVFrame *f = NULL;
    AVPacket *pkt = av_packet_alloc();
    int ret;
    if (n) {
        f = av_frame_alloc();
        f->nb_samples = n;
        f->format = o->aenc->sample_fmt;
        f->sample_rate = o->aenc->sample_rate;
        av_channel_layout_copy(&f->ch_layout, &o->aenc->ch_layout);
        if ((ret = av_frame_get_buffer(f, 0)) < 0) goto end;
        av_audio_fifo_read(o->fifo, (void **)f->data, n);
        f->pts = o->apts;
        o->apts += n;
    }
    ret = avcodec_send_frame(o->aenc, f);
    while (ret >= 0) {
        if ((ret = avcodec_receive_packet(o->aenc, pkt)) < 0) break;
        ret = write_pkt(o, pkt, o->aenc->time_base, o->ast);
    }
end:
    av_frame_free(&f);
    av_packet_free(&pkt);
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

static int drain_fifo(Out *o) {
    int ret = 0;
    while (ret >= 0 && av_audio_fifo_size(o->fifo) >= o->aenc->frame_size)
        ret = send_audio(o, o->aenc->frame_size);
    return ret;
}

// Resamples n input samples (in == NULL flushes the resampler) into the fifo, at most room of them.
static int64_t resample(Out *o, SwrContext *swr, const uint8_t **in, int n, int64_t room) {
    uint8_t **buf = NULL;
    int cap = swr_get_out_samples(swr, n), m;
    if (cap <= 0) return 0;
    av_samples_alloc_array_and_samples(&buf, NULL, o->aenc->ch_layout.nb_channels, cap,
                                       o->aenc->sample_fmt, 0);
    m = swr_convert(swr, buf, cap, in, n);
    if (m > room) m = (int)room;
    if (m > 0) av_audio_fifo_write(o->fifo, (void **)buf, m);
    av_freep(&buf[0]);
    av_freep(&buf);
    return m > 0 ? m : 0;
}

static AVCodecContext *open_decoder(AVStream *st) {
    const AVCodec *c = avcodec_find_decoder(st->codecpar->codec_id);
    AVCodecContext *dec = c ? avcodec_alloc_context3(c) : NULL;
    if (!dec) return NULL;
    avcodec_parameters_to_context(dec, st->codecpar);
    dec->pkt_timebase = st->time_base;
    if (avcodec_open2(dec, c, NULL) < 0) avcodec_free_context(&dec);
    return dec;
}

// Sends the decoder the next packet of stream idx, or the end of the stream; returns 1 at the end.
static int feed(AVFormatContext *in, AVCodecContext *dec, int idx, AVPacket *pkt) {
    int ret;
    while ((ret = av_read_frame(in, pkt)) >= 0 && pkt->stream_index != idx) av_packet_unref(pkt);
    avcodec_send_packet(dec, ret < 0 ? NULL : pkt);
    av_packet_unref(pkt);
    return ret < 0;
}

// Appends exactly want samples of audio: in's audio (if it has any), cut, then silence.
static int audio_append(Out *o, AVFormatContext *in, int64_t want) {
    int64_t got = 0;
    int idx = in ? av_find_best_stream(in, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0) : -1;
    AVCodecContext *dec = idx >= 0 ? open_decoder(in->streams[idx]) : NULL;
    int ret = 0;
    if (dec) {
        SwrContext *swr = NULL;
        AVPacket *pkt = av_packet_alloc();
        AVFrame *f = av_frame_alloc();
        int eof = 0;
        while (got < want && !eof && ret >= 0) {
            eof = feed(in, dec, idx, pkt);
            while (got < want && ret >= 0 && avcodec_receive_frame(dec, f) >= 0) {
                if (!swr) {
                    AVChannelLayout l;
                    if (f->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
                        av_channel_layout_default(&l, f->ch_layout.nb_channels);
                    else
                        av_channel_layout_copy(&l, &f->ch_layout);
                    swr_alloc_set_opts2(&swr, &o->aenc->ch_layout, o->aenc->sample_fmt,
                                        o->aenc->sample_rate, &l, f->format, f->sample_rate, 0, NULL);
                    av_channel_layout_uninit(&l);
                    if (!swr || swr_init(swr) < 0) ret = AVERROR(EINVAL);
                }
                if (ret >= 0) {
                    got += resample(o, swr, (const uint8_t **)f->extended_data, f->nb_samples, want - got);
                    ret = drain_fifo(o);
                }
                av_frame_unref(f);
            }
        }
        if (swr && got < want) got += resample(o, swr, NULL, 0, want - got);
        swr_free(&swr);
        av_frame_free(&f);
        av_packet_free(&pkt);
        avcodec_free_context(&dec);
    }
    while (ret >= 0 && got < want) {
        uint8_t **buf = NULL;
        int n = want - got > 4096 ? 4096 : (int)(want - got);
        av_samples_alloc_array_and_samples(&buf, NULL, o->aenc->ch_layout.nb_channels, n,
                                           o->aenc->sample_fmt, 0);
        av_samples_set_silence(buf, 0, n, o->aenc->ch_layout.nb_channels, o->aenc->sample_fmt);
        av_audio_fifo_write(o->fifo, (void **)buf, n);
        av_freep(&buf[0]);
        av_freep(&buf);
        got += n;
        ret = drain_fifo(o);
    }
    return ret;
}

// Encodes what the fifo still holds, flushes the audio encoder and writes the trailer.
static int finish(Out *o) {
    int ret = 0, n = av_audio_fifo_size(o->fifo);
    if (n > 0) ret = send_audio(o, n);
    if (ret >= 0) ret = send_audio(o, 0);
    if (ret >= 0) ret = av_write_trailer(o->oc);
    return ret;
}

static AVFormatContext *open_in(const char *path) {
    AVFormatContext *in = NULL;
    if (avformat_open_input(&in, path, NULL, NULL) < 0) return NULL;
    if (avformat_find_stream_info(in, NULL) < 0) avformat_close_input(&in);
    return in;
}

JNIEXPORT jstring JNICALL Java_com_solnevik_rhythm_FFmpegEncoder_getVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, av_version_info());
}

JNIEXPORT jstring JNICALL Java_com_solnevik_rhythm_FFmpegEncoder_listAllCodec(JNIEnv *env, jclass cls) {
    const AVCodec *c;
    void *it = NULL;
    size_t len = 0, cap = 4096;
    char *s = malloc(cap);
    jstring r;
    s[0] = 0;
    while ((c = av_codec_iterate(&it))) {
        size_t n = strlen(c->name);
        if (!av_codec_is_encoder(c)) continue;
        if (len + n + 2 > cap) s = realloc(s, cap *= 2);
        memcpy(s + len, c->name, n);
        len += n;
        s[len++] = '\n';
        s[len] = 0;
    }
    r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}

// init(audioPath, prefixVideoPath, outputPath, width, height, durationSeconds), as
// SaveVideoActivity calls it: the prefix video is not used here (muxing joins it); the MP4 at
// outputPath gets a width x height H.264 stream and, at free(), durationSeconds of audioPath's
// audio.
JNIEXPORT jint JNICALL Java_com_solnevik_rhythm_FFmpegEncoder_init(JNIEnv *env, jobject thiz,
        jstring audio, jstring prefix, jstring output, jint width, jint height, jlong seconds) {
    const char *a, *p;
    int ret;
    close_out(&g_out);
    avformat_close_input(&g_audio);
    if (!audio || !output || width <= 0 || height <= 0 || seconds <= 0) return AVERROR(EINVAL);
    a = (*env)->GetStringUTFChars(env, audio, NULL);
    g_audio = open_in(a);
    (*env)->ReleaseStringUTFChars(env, audio, a);
    if (!g_audio) return AVERROR(ENOENT);
    // The number of frames is only known at free(): frames are encoded at a nominal 25 fps,
    // kept, and at free() their timestamps are spread so that N frames fill the duration
    // (frame i at i * duration / N), i.e. the file's frame rate is N / duration.
    p = (*env)->GetStringUTFChars(env, output, NULL);
    ret = open_out(&g_out, p, width, height, (AVRational){1, 25}, (AVRational){25, 1});
    (*env)->ReleaseStringUTFChars(env, output, p);
    if (ret < 0) {
        close_out(&g_out);
        avformat_close_input(&g_audio);
        return ret;
    }
    g_seconds = seconds;
    g_frames = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_solnevik_rhythm_FFmpegEncoder_writeFrame(JNIEnv *env, jobject thiz,
        jobject bitmap) {
    jclass cls;
    jint w, h, ret;
    jintArray arr;
    jint *px;
    int linesize;
    if (!g_out.oc || !bitmap) return AVERROR(EINVAL);
    // No libjnigraphics: the pixels are read through Bitmap.getPixels as ARGB ints.
    cls = (*env)->GetObjectClass(env, bitmap);
    w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    if (w <= 0 || h <= 0) return AVERROR(EINVAL);
    arr = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           arr, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return AVERROR(EINVAL);
    px = (*env)->GetIntArrayElements(env, arr, NULL);
    linesize = w * 4;
    // An ARGB int in native byte order is AV_PIX_FMT_RGB32.
    ret = put_image(&g_out, (const uint8_t *const *)&px, &linesize, w, h, AV_PIX_FMT_RGB32,
                    g_frames++, 1);
    (*env)->ReleaseIntArrayElements(env, arr, px, JNI_ABORT);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cls);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_solnevik_rhythm_FFmpegEncoder_free(JNIEnv *env, jobject thiz) {
    Out *o = &g_out;
    int ret;
    int64_t n;
    if (!o->oc) return AVERROR(EINVAL);
    ret = send_video(o, NULL, 1);
    n = g_frames > 0 ? g_frames : 1;
    // Time base 1/N with frame i at i * duration: N frames last exactly the duration.
    o->vst->time_base = (AVRational){1, (int)n};
    o->vst->avg_frame_rate = (AVRational){(int)n, (int)g_seconds};
    if (ret >= 0) ret = avformat_write_header(o->oc, NULL);
    for (int i = 0; ret >= 0 && i < o->npkts; i++) {
        AVPacket *pkt = o->pkts[i];
        if (pkt->pts != AV_NOPTS_VALUE) pkt->pts *= g_seconds;
        if (pkt->dts != AV_NOPTS_VALUE) pkt->dts *= g_seconds;
        pkt->duration = g_seconds;
        ret = write_pkt(o, pkt, (AVRational){1, (int)n}, o->vst);
    }
    if (ret >= 0) ret = audio_append(o, g_audio, g_seconds * SAMPLE_RATE);
    if (ret >= 0) ret = finish(o);
    close_out(o);
    avformat_close_input(&g_audio);
    return ret < 0 ? ret : 0;
}

// Appends in's video, scaled to the output size, from offset on; returns its length in *len.
static int video_append(Out *o, AVFormatContext *in, int64_t offset, int64_t *len) {
    AVRational tb = o->venc->time_base;
    int idx = av_find_best_stream(in, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0), ret = 0;
    AVStream *st = idx >= 0 ? in->streams[idx] : NULL;
    AVCodecContext *dec = st ? open_decoder(st) : NULL;
    AVPacket *pkt;
    AVFrame *f;
    int64_t start;
    if (!dec) return AVERROR(EINVAL);
    *len = st->duration > 0 ? av_rescale_q(st->duration, st->time_base, tb)
                            : av_rescale_q(in->duration, AV_TIME_BASE_Q, tb);
    start = st->start_time != AV_NOPTS_VALUE ? st->start_time : 0;
    pkt = av_packet_alloc();
    f = av_frame_alloc();
    for (int eof = 0; !eof && ret >= 0;) {
        eof = feed(in, dec, idx, pkt);
        while (ret >= 0 && avcodec_receive_frame(dec, f) >= 0) {
            int64_t ts = f->best_effort_timestamp != AV_NOPTS_VALUE ? f->best_effort_timestamp : start;
            ret = put_image(o, (const uint8_t *const *)f->data, f->linesize, f->width, f->height,
                            f->format, offset + av_rescale_q(ts - start, st->time_base, tb), 0);
            av_frame_unref(f);
        }
    }
    av_frame_free(&f);
    av_packet_free(&pkt);
    avcodec_free_context(&dec);
    return ret;
}

// muxing(prefixVideo, video, output), startMuxer's use: output is prefixVideo followed by video,
// both re-encoded at video's size and frame rate; each part keeps its own audio (silence where it
// has none) for the length of its video.
JNIEXPORT void JNICALL Java_com_solnevik_rhythm_FFmpegEncoder_muxing(JNIEnv *env, jclass cls,
        jstring first, jstring second, jstring output) {
    AVFormatContext *in[2] = {NULL, NULL};
    jstring paths[2] = {first, second};
    int64_t len[2] = {0, 0};
    AVStream *st;
    AVRational fps, tb = {1, 30000};
    const char *p;
    int ret = 0, idx;
    Out o;
    memset(&o, 0, sizeof(o));
    for (int i = 0; i < 2; i++) {
        if (!paths[i]) goto end;
        p = (*env)->GetStringUTFChars(env, paths[i], NULL);
        in[i] = open_in(p);
        (*env)->ReleaseStringUTFChars(env, paths[i], p);
        if (!in[i]) goto end;
    }
    if ((idx = av_find_best_stream(in[1], AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0)) < 0) goto end;
    st = in[1]->streams[idx];
    fps = st->avg_frame_rate.num > 0 ? st->avg_frame_rate : (AVRational){25, 1};
    p = (*env)->GetStringUTFChars(env, output, NULL);
    ret = open_out(&o, p, st->codecpar->width, st->codecpar->height, tb, fps);
    (*env)->ReleaseStringUTFChars(env, output, p);
    o.vdur = av_rescale_q(1, av_inv_q(fps), tb);
    if (ret >= 0) ret = avformat_write_header(o.oc, NULL);
    if (ret >= 0) ret = video_append(&o, in[0], 0, &len[0]);
    if (ret >= 0) ret = video_append(&o, in[1], len[0], &len[1]);
    if (ret >= 0) ret = send_video(&o, NULL, 0);
    // The demuxers are rewound to read the audio from the start.
    for (int i = 0; i < 2 && ret >= 0; i++) {
        avformat_seek_file(in[i], -1, INT64_MIN, 0, 0, 0);
        ret = audio_append(&o, in[i], av_rescale_q(len[i], tb, o.aenc->time_base));
    }
    if (ret >= 0) ret = finish(&o);
end:
    close_out(&o);
    avformat_close_input(&in[0]);
    avformat_close_input(&in[1]);
}
