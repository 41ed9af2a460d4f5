package com.lorvoto.music.widget;

/**
 * Provider of the music widget fixed to the light theme; MusicWidgetBaseProvider picks its layout by this class.
 */
public class MusicWidgetLightProvider extends MusicWidgetBaseProvider {
}
