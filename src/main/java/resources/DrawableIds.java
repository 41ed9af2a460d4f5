/*
 * The drawable ids MusicWidgetBaseProvider reads, from the generated R.
 */
package resources;

import com.lorvoto.music.R;

public final class DrawableIds {
    public static final int ic_widget_play = R.drawable.ic_widget_play;
    public static final int ic_widget_pause = R.drawable.ic_widget_pause;
    public static final int ic_widget_prev = R.drawable.ic_widget_prev;
    public static final int ic_widget_next = R.drawable.ic_widget_next;
    public static final int ic_music_note = R.drawable.ic_music_note;

    private DrawableIds() {
    }
}
