package com.lorvoto.music.widget;

/**
 * Provider of the standard music widget; MusicWidgetBaseProvider picks its layout by this class.
 */
public class MusicWidgetProvider extends MusicWidgetBaseProvider {
}
