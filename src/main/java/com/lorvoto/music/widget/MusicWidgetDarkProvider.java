package com.lorvoto.music.widget;

/**
 * Provider of the music widget fixed to the dark theme; MusicWidgetBaseProvider picks its layout by this class.
 */
public class MusicWidgetDarkProvider extends MusicWidgetBaseProvider {
}
