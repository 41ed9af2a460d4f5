package com.lorvoto.music.widget;

/**
 * Provider of the music widget on a transparent background; MusicWidgetBaseProvider picks its layout by this class.
 */
public class MusicWidgetTransparentProvider extends MusicWidgetBaseProvider {
}
