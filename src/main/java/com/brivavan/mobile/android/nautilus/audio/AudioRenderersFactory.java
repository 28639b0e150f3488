/*
 * Builds the renderer set that ExoPlayer asks for. It holds one MediaCodecAudioRenderer on the
 * application context with the default codec selector, and audio events go through the given
 * handler and listener.
 */
package com.brivavan.mobile.android.nautilus.audio;

import android.os.Handler;

import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import app.nautilus.NautilusApp;

/**
 * The player plays audio only, so it gets a single audio renderer.
 */
public class AudioRenderersFactory implements RenderersFactory {
    @Override
    public Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoListener,
            AudioRendererEventListener audioListener, TextOutput textOutput, MetadataOutput metadataOutput) {
        // A fresh renderer is built on each call. The video listener and the text and metadata
        // outputs are accepted but never wired to anything.
        return new Renderer[] {
            new MediaCodecAudioRenderer(NautilusApp.getInstance(), MediaCodecSelector.DEFAULT, eventHandler, audioListener)
        };
    }
}
