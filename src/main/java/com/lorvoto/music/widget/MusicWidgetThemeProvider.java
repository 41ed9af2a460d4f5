package com.lorvoto.music.widget;

/**
 * Provider of the music widget that follows the app's dark or light theme; MusicWidgetBaseProvider picks its layout by this class.
 */
public class MusicWidgetThemeProvider extends MusicWidgetBaseProvider {
}
