/*
 * The view ids of the widget layouts that MusicWidgetBaseProvider binds, from the generated R.
 */
package resources;

import com.lorvoto.music.R;

public final class WidgetViewIds {
    public static final int widget_root = R.id.widget_root;
    public static final int widget_artwork = R.id.widget_artwork;
    public static final int widget_title = R.id.widget_title;
    public static final int widget_artist = R.id.widget_artist;
    public static final int widget_progress = R.id.widget_progress;
    public static final int widget_text_group = R.id.widget_text_group;
    public static final int btn_prev = R.id.btn_prev;
    public static final int btn_play_pause = R.id.btn_play_pause;
    public static final int btn_next = R.id.btn_next;

    private WidgetViewIds() {
    }
}
